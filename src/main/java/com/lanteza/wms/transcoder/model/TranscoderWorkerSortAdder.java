/*
 * Delivers packets handed back by the packet sorter to one destination's publisher. Holders are
 * queued under the session-data lock and drained in FIFO order by run. Each holder is dispatched
 * by its packetType to the data, audio or video path. Each path writes through the publisher's
 * start call followed by one incremental call per fragment, all under the destination's lock. init
 * must run first, since it resolves the destination by name and picks up the shared lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.List;

public class TranscoderWorkerSortAdder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	/**
	 * Queue of sorted packets waiting to be published; guarded by lock.
	 */
	List<TranscoderPacketSorterHolder> holders = new ArrayList<TranscoderPacketSorterHolder>();
	String destinationName = null;
    private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestination streamDestination)
	{
		super.init(liveStreamTranscoder);
        
        destinationName = streamDestination.getName();
        sessionData = transcodingSession.getSessionData();
        sessionDestination = transcodingSession.getSessionDestination(destinationName);
        // The same session-data lock the data encoder uses, so queue access is serialized with the
        // other workers of this session.
        lock = sessionData.getLock();
	}
    
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;
			return holders.size() > 0;
		}
	}
    
    /**
     * Only appends; unlike the other workers' add methods, it does not call runIfNeeded here.
     */
    public void addSorterPacket(TranscoderPacketSorterHolder holder)
    {
        synchronized(lock)
        {
            holders.add(holder);
        }
    }
    
    public boolean addVideo(TranscoderPacketSorterHolder holder)
    {
        boolean result = false;
        
        try
        {
            // The start call and all incremental adds happen under one hold of the destination
            // lock, so another writer cannot interleave its bytes between this packet's fragments.
            synchronized(sessionDestination.getLock())
            {
                Publisher publisher = sessionDestination.getPublisher();
                if (publisher != null)
                {
                	// The start call is given the fragment count and the packet timecode, then
                	// each fragment's buffer, offset and length is appended in list order.
                	publisher.startVideoData(holder.fragmentList.size(),holder.packetTimecode);
                	for(IPacketFragment fragment : (List<IPacketFragment>)(List)holder.fragmentList.getFragmentsInternal())
                		publisher.addVideoDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
                }
            }
            
            // A null publisher drops the packet but still yields true. Failures return false, and
            // in this method and addAudio they are only logged, without a stack trace.
            result = true;
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(FileChunk.toString(25 * 23, "")+destinationName+Base64.getChars("", -22 + 24)+e.toString());
        }
        
        return result;
    }
    
    
    public boolean addAudio(TranscoderPacketSorterHolder holder)
    {
        boolean result = false;
        
        try
        {
            synchronized(sessionDestination.getLock())
            {
                Publisher publisher = sessionDestination.getPublisher();
                if (publisher != null)
                {
                	publisher.startAudioData(holder.fragmentList.size(),holder.packetTimecode);
                	for(IPacketFragment fragment : (List<IPacketFragment>)(List)holder.fragmentList.getFragmentsInternal())
                		publisher.addAudioDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
                	

                }
            }
            
            result = true;
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(Base64.getChars("", 63 - 22)+destinationName+FileChunk.toString(39 * 17, "")+e.toString());
        }
        
        return result;
    }
    
    public boolean addData(TranscoderPacketSorterHolder holder)
    {
        boolean result = false;
        
        try
        {
        	synchronized(sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
                	// Same start-then-increment sequence as the audio and video paths, using the
                	// data variants of the publisher calls.
                	publisher.startDataData(holder.fragmentList.size(),holder.packetTimecode);
                	for(IPacketFragment fragment : (List<IPacketFragment>)(List)holder.fragmentList.getFragmentsInternal())
					publisher.addDataDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
				}
			}
            
            result = true;
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(FileChunk.toString(35 * 33, "")+destinationName+Base64.getChars("", 31 - -53)+e.toString());
            e.printStackTrace();
        }
        
        return result;
    }
	
	public void run()
	{
		// There is no cycle limit and no try/catch here, so a run drains the queue completely, and
		// an exception escaping a case would end the run.
		while(true)
		{
			TranscoderPacketSorterHolder bundleFrame = null;
			
			boolean doExit = false;
			
			synchronized(lock)
			{
				// The holder is removed under the lock, but publishing happens after the lock is
				// released.
				if ( holders.size() > 0)
					bundleFrame = holders.remove(0);
				else
					doExit = true;

				if (doExit)
				{
					isRunning = false;
					return;
				}
			}
            
            // packet types: 18 data, 8 audio, 9 video
            switch(bundleFrame.packetType)
            {
            // Return values are ignored, and holders with any other packetType are discarded
            // without a log.
            case 18:
                addData(bundleFrame);
                break;
            case 8:
                addAudio(bundleFrame);
                break;
            case 9:
                addVideo(bundleFrame);
                break;
            }
		}
	}
}
