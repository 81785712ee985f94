/*
 * Queues pass-through data packets and onMetadata packets for one stream destination, and drains
 * them one at a time on a worker run. Packets go either to the session's packet sorter or straight
 * to the destination's publisher, and onMetadata packets go to the session destination. init must
 * be called first: it resolves the destination name, the session objects keyed by that name, and
 * the session-data lock, which guards the queue. Producers add under that lock and call
 * runIfNeeded. run takes frames under the lock but sends them outside it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.LinkedList;
import java.util.List;

public class TranscoderWorkerDataEncoder extends TranscoderWorkerBase
{
	private String name = null;
    private TranscoderStreamDestinationData streamDestinationData = null;
	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;
    
	private long lastTimecode = -1;

	/**
	 * FIFO of work items, guarded by lock: adds append at the tail and run removes from the head.
	 */
	private List<TranscoderEncodeFrameHolder> pendingFrames = new LinkedList<TranscoderEncodeFrameHolder>();

	/**
	 * Overwritten by init from the stream destination data; only read back through isPassThrough.
	 */
	private boolean passThrough = true;
	
    private ITranscoderWorkerSorterSender sortAdder = null;

	/**
	 * Initialize object
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationData streamDestinationData)
	{
		super.init(liveStreamTranscoder);
		
		// The name must be set before the next lines, because it is the key used to look up the
		// session destination and the sort-adder worker.
		name = streamDestinationData.getDestination().getName();
		sessionData = transcodingSession.getSessionData();
		sessionDestination = transcodingSession.getSessionDestination(name);
		sortAdder = transcodingSession.getSortAdderWorker(name);		
		// The lock is taken from the shared session data rather than created here, so every worker
		// using the same session data serializes on it.
		lock = sessionData.getLock();
		passThrough = streamDestinationData.isPassThrough();
		this.streamDestinationData = streamDestinationData;
	}
	
	public void addPassThroughOnMetadataPacket(AMFPacket packet, long packetTimecode, boolean isStartPacket)
	{
		synchronized(lock)
		{
			pendingFrames.add(new TranscoderEncodeFrameHolder(packet, packetTimecode, isStartPacket));
			runIfNeeded();
		}
	}
	
	
	
	public void addPassThroughOnMetadataUpdate(AMFPacket packet)
	{
		synchronized(lock)
		{
			pendingFrames.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}	

	public void addPassThroughPacket(AMFPacket packet)
	{
		// onMetadata packets are dropped here, so they reach the queue only through the two
		// onMetadata add methods.
		if (!FLVUtils.isOnMetadataPacket(packet))
		{
			synchronized(lock)
			{
				pendingFrames.add(new TranscoderEncodeFrameHolder(packet));
				runIfNeeded();
			}
		}
	}
	
	/**
	 * Determine whether more work needs to be done
	 * 
	 * @return true if the queue size is > 0
	 * @see com.lanteza.wms.transcoder.model.TranscoderWorkerBase#isWorkWaiting()
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;
			return pendingFrames.size() > 0;
		}
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public boolean sendPassThroughOnMetadataPacket(AMFPacket onMetadataPacket, long packetTimecode, boolean isStartSend)
	{
		boolean result = false;
		try
		{
			// Any exception is logged and turned into a false result; run ignores that result and
			// moves on.
			sessionDestination.updateOnMetadata(onMetadataPacket,packetTimecode, isStartSend);
			result = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(16 + 46, "")+name+FileChunk.toString(10 + 119, "")+e.toString());
			e.printStackTrace();
		}

		return result;
	}
	
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean result = false;
		
		try
		{
            TranscoderPacketSorterSession sorterSession = transcodingSession.getPacketSorter();
            if (sorterSession != null)
            {
                // Wraps the packet as a type-18 (data) holder stamped with its absolute timecode,
                // with the whole buffer as one fragment. The sorter can then order it against
                // audio and video and hand it back through sortAdder.
                TranscoderPacketSorterHolder bundleFrame = new TranscoderPacketSorterHolder(sortAdder, 18, packet.getAbsTimecode());
                bundleFrame.addFragment(packet.getData(), 0, packet.getSize());
                sorterSession.addDataPacket(name, bundleFrame);
            }
            else
            {
			
    			// With no sorter, the packet is written directly while holding the destination's
    			// lock. A null publisher drops the packet, yet the result is still true.
    			synchronized(sessionDestination.getLock())
    			{
    				Publisher publisher = sessionDestination.getPublisher();
    				if (publisher != null)
    				{
    					publisher.addDataData(packet.getData(), 0, packet.getSize(),packet.getAbsTimecode());
    				}
    			}    
            }
			
			result = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars("", 341 / 106)+name+Base64.getChars("", 46 + 127)+e.toString());
			e.printStackTrace();
		}

		return result;
	}
	
	public void run()
	{
		int cycleCount = 0;
		
		while(true)
		{
			try
			{
				TranscoderEncodeFrameHolder frameInfo = null;

				boolean doExit = false;
				
				synchronized(lock)
				{
					// The cycle check runs before cycleCount is incremented, so one run handles at
					// most maxCycleCount + 1 frames. With maxCycleCount 2, frames are taken at
					// counts 0, 1 and 2, then 3 > 2 exits.
					if (!active || (cycleCount > maxCycleCount))
					{
						doExit = true;
					}
					else
					{
						if (pendingFrames.size() > 0)
						{
							cycleCount++;
							frameInfo = pendingFrames.remove(0);
						}
						else
							doExit = true;
					}

					if (doExit)
					{
						// isRunning is cleared and runIfNeeded called while still holding the
						// lock, so no add can slip in between the empty-queue check and the flag
						// reset.
						isRunning = false;
						runIfNeeded();
						return;
					}
				}
				
				// Sending happens outside the lock so producers can keep queueing while a packet
				// is published.
				if (frameInfo.packet != null)
				{
					sendPassThroughPacket(frameInfo.packet);
				}

				if (frameInfo.onMetadataPacket != null)
				{
					sendPassThroughOnMetadataPacket(frameInfo.onMetadataPacket, frameInfo.timecode, frameInfo.isSetDataFrame);
				}

				// Called after every work item, whether or not it carried metadata.
				sessionDestination.sendOnMetadataUpdate();
			}
			catch(Exception e)
			{
				// A failure on one item is logged and the loop continues with the next item.
				// cycleCount was already incremented, so the failed item still counts toward the
				// limit.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.toString(74 + 32, "")+e.toString());
				e.printStackTrace();
			}
		}
	}
	
	public boolean isPassThrough()
	{
		return passThrough;
	}
}
