/*
 * Sits in front of another depacketizer and reassembles MPEG-TS carried over RTP, so the wrapped
 * depacketizer receives only whole 188-byte transport packets, in continuity-counter order.
 * Incoming payloads are queued. Once the queue passes its threshold, each call releases one
 * payload, found by following sync bytes (0x47) and the 4-bit continuity counter kept in
 * expectedContinuity. When that chain is lost, it restarts from the oldest payload. A transport
 * packet split across two payloads is held in pendingChunk until the next chosen payload completes
 * it. Every other interface method forwards to the wrapped depacketizer, so setDePacketizer must
 * be called before any of them.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

public class RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption implements IRTPDePacketizerWrapper
{
	class PacketHolder
	{
		public byte bytes[] = null;
		public int offset = 0;
		public int len = 0;
		
		public PacketHolder(byte[] bytes, int offset, int len)
		{
			this.bytes = bytes;
			this.offset = offset;
			this.len = len;
		}
	}
	
	/**
	 * soffset is how many leading bytes of the next payload complete a packet that was split
	 * across payloads. continuity is the 4-bit counter expected in the next packet header.
	 */
	class NextContinuity
	{		
		public int soffset = 0;
		public int continuity = 0;
		
		public NextContinuity(int soffset, int continuity)
		{
			this.soffset = soffset;
			this.continuity = continuity;
		}
		
		public boolean isSame(NextContinuity nc)
		{
			if (this.soffset != nc.soffset || this.continuity != nc.continuity)
				return false;
			return true;
		}
	}
	
	private IRTPDePacketizer wrappedDePacketizer = null;
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	private NextContinuity expectedContinuity = null;
	/**
	 * Processing starts when more than 40 payloads are queued. After that, each call removes
	 * exactly one payload, so the queue holds at 40 between calls.
	 */
	private int queueThreshold = 40;
	/**
	 * Holds the tail of a split packet in a 188-byte buffer. pendingFill is how many bytes the
	 * next payload must supply to finish it.
	 */
	private byte pendingChunk[] = null; 
	private int pendingFill = 0;

	public WMSProperties getProperties()
	{
		return wrappedDePacketizer.getProperties();
	}

	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		wrappedDePacketizer = dePacketizer;
	}
	
	public boolean canHandle(RTPTrack track)
	{
		return wrappedDePacketizer.canHandle(track);
	}

	public void handleRTCPPacket(SocketAddress addr, RTPTrack track, byte[] packetBuffer, int offset, int len)
	{
		wrappedDePacketizer.handleRTCPPacket(addr, track, packetBuffer, offset, len);
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		wrappedDePacketizer.init(rtpContext, dePacketizerItem);
	}

	public void setProperties(WMSProperties properties)
	{
		wrappedDePacketizer.setProperties(properties);
	}

	public void shutdown(RTPTrack track)
	{
		wrappedDePacketizer.shutdown(track);
	}

	public void startup(RTPTrack track)
	{
		wrappedDePacketizer.startup(track);
	}
	
	/**
	 * A length that is an exact multiple of 188 is accepted without reading any bytes. For other
	 * lengths, each 188-byte boundary must hold 0x47; for example, len 400 checks offsets 0 and
	 * 188.
	 */
	public boolean isStart(byte[] bytes, int offset, int len)
	{
		if (len < 188)
			return false;
		if (len%188 == 0)
			return true;
		if (bytes[offset] != 0x47)
			return false;
		int max = len/188;
		if (max == 0)
			return false;
		for(int i = 0; i < max; i++)
		{
			if (bytes[offset+(i*188)] != 0x47)
				return false;
		}
		return true;
	}
	
	public boolean isNext(byte[] bytes, int offset, int len, int soffset, int continuity)
	{
		if (len == soffset)
			return true;
		if (len < 188+soffset)
			return false;
		
		if (bytes[offset+soffset] != 0x47)
			return false;
		
		int remaining = 188 - soffset;
		
		if (remaining > 3)
		{
			if ((bytes[offset+soffset+3]&0x0F) == continuity)
				return true;
		}
		else
		{
			if ((bytes[offset-remaining+3]&0x0F) == continuity)
				return true;
		}
		
		return false;
	}
	
	/**
	 * With soffset 0 and len 1000, the payload holds 5 whole packets plus 60 bytes, so the next
	 * soffset is 128. The counter is read from the header of the split packet at 5*188+3, and a
	 * counter of 15 wraps to 0. Returns null when the payload cannot hold one packet past soffset.
	 */
	public NextContinuity getNextContinuity(byte[] bytes, int offset, int len, int soffset, int continuity)
	{
		NextContinuity nc = null;
		
		if (len == soffset)
		{
			int nextContinuity = (continuity + 1)%16;
			nc = new NextContinuity(0, nextContinuity);
		}
		else if (len < 188+soffset)
		{
			return null;
		}
		else
		{
			int packets = (len - soffset)/188;
			int remaining = (len - soffset)%188;
			int nsoffset = 188 - remaining;
 			int pn = 0; 
			
			if (remaining > 3)
				pn = packets - 0;
			else
				pn = packets - 1;

			int lastContinuity = bytes[offset+soffset+(pn*188)+3]&0x0F;

			int nextContinuity = (lastContinuity + 1)%16;
			
			nc = new NextContinuity(nsoffset, nextContinuity);
		}
		
		return nc;
	}
	
	/**
	 * Let remaining = 188 - soffset. Checks whether the packet that starts remaining bytes before
	 * the payload's end begins with 0x47 and carries the expected counter. When remaining is three
	 * or less, it checks the packet 188 bytes earlier instead.
	 */
	public boolean isLookingForSame(byte[] bytes, int offset, int len, int soffset, int continuity)
	{
		int remaining = 188 - soffset;
		
		if (len < remaining)
			return false;
		
		if (continuity < 0)
			continuity = 15;
		
		if (remaining > 3)
		{
			if (bytes[offset+len-remaining] != 0x47)
				return false;
			if ((bytes[offset+len-remaining+3]&0x0F) == continuity)
				return true;
		}
		else
		{
			if (len < remaining+188)
				return false;
			
			if (bytes[offset+len-188-remaining] != 0x47)
				return false;
			if ((bytes[offset+len-188-remaining+3]&0x0F) == continuity)
				return true;

		}
		
		return false;
	}

	public void handleRTPPacket(SocketAddress addr, RTPTrack track, byte[] packetBuffer, int offset, int len)
	{
		packetQueue.add(new PacketHolder(packetBuffer, offset, len));
		
		if (packetQueue.size() > queueThreshold)
		{
			PacketHolder ph = null;
			
			boolean needToLookForStart = true;
			
			if (expectedContinuity != null)
			{
				int found = -1;
				int i = 0;
				
				System.out.println(Base64.getChars("", 164/45));
				
				for(PacketHolder pph : packetQueue)
				{
					boolean found2 = isNext(pph.bytes, pph.offset, pph.len, expectedContinuity.soffset, expectedContinuity.continuity);
					System.out.println(FileChunk.toString(16+84, "")+i+""+found2);
					
					if (found2)
					{
						found = i;
						break;
					}
					if (isLookingForSame(pph.bytes, pph.offset, pph.len, expectedContinuity.soffset, expectedContinuity.continuity))
					{
						break;
					}
					
					i++;
				}
					
				if (found >= 0)
				{
					ph = packetQueue.remove(found);
					expectedContinuity = getNextContinuity(ph.bytes, ph.offset, ph.len, expectedContinuity.soffset, expectedContinuity.continuity);
					needToLookForStart = false;
				}
				else
				{
					// No continuation was found, either because the scan stopped at a payload that
					// matched isLookingForSame or because it reached the end of the queue.
					// Tracking is dropped, and the oldest payload is tried as a new start.
					expectedContinuity = null;
				}
			}
			
			if (needToLookForStart)
			{
				// The oldest payload is consumed in either branch. If it is not a valid start, it
				// is dropped together with any pending partial packet.
				ph = packetQueue.remove(0);

				if (isStart(ph.bytes, ph.offset, ph.len))
				{
					expectedContinuity = getNextContinuity(ph.bytes, ph.offset, ph.len, 0, 0);
					pendingChunk = null;
					pendingFill = 0;
				}
				else
				{
					System.out.println(FileChunk.toString(351/76, ""));
					ph = null;
					pendingChunk = null;
					pendingFill = 0;
				}
			}
			
			if (ph != null)
			{
				// fill out pending chunk and process it
				if (pendingChunk != null)
				{
					System.arraycopy(ph.bytes, ph.offset, pendingChunk, pendingChunk.length-pendingFill, pendingFill);
					wrappedDePacketizer.handleRTPPacket(addr, track, pendingChunk, 0, pendingChunk.length);
					
					ph.offset += pendingFill;
					ph.len -= pendingFill;
					pendingChunk = null;
					pendingFill = 0;
				}
				
				if (ph.len > 0)
				{
					// save partial chunk for processing later
					int remaining = ph.len % 188;
					// Example: 1000 bytes leave 60 over. Those 60 bytes go to the front of a new
					// pendingChunk, pendingFill becomes 128, and 940 bytes (five packets) are
					// delivered now.
					if (remaining > 0)
					{
						pendingChunk = new byte[188];
						pendingFill = 188-remaining;
						System.arraycopy(ph.bytes, ph.offset+ph.len-remaining, pendingChunk, 0, remaining);
						ph.len -= remaining;
					}
					// process only 188 byte chunks
					if (ph.len > 0)
					{
						wrappedDePacketizer.handleRTPPacket(addr, track, ph.bytes, ph.offset, ph.len);
					}
				}
			}
		}
		
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return wrappedDePacketizer.getReceiverReportHandler();
	}

}
