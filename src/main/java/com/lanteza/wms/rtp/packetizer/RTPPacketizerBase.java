/*
 * Shared RTP packetizing core. Subclasses build complete packets that leave a 12-byte header gap
 * at the front and queue them as pending blocks. writePendingBlocks then stamps each header with
 * the next sequence number, the track's SSRC and the block's timecode, sends the packet through
 * the track and empties the queue. The sequence number and the packet and byte counters persist
 * across calls. init must run before any subclass sends data, because it creates the RTCP sender
 * they call, and resetSequence restarts the numbering.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class RTPPacketizerBase implements IRTPPacketizer
{
	/**
	 * One outgoing packet: data holds the header room plus the payload, length is how many bytes
	 * of data are sent, and timecode goes into the header's timestamp field.
	 */
	protected class PendingBlock
	{
		byte[] data = null;
		int length = 0;
		long timecode = 0;

		public PendingBlock(byte[] d, int l, long tc)
		{
			data = d;
			length = l;
			timecode = tc;
		}
	}

	/**
	 * Fixed header length: a version byte, a marker/payload-type byte, a 2-byte sequence number, a
	 * 4-byte timestamp and a 4-byte SSRC.
	 */
	public	static final int RTPHEADERSIZE = 12;
	public	static final int UDPOVERHEAD = 28;

	protected List<PendingBlock> pendingBlocks = new ArrayList<PendingBlock>();
	protected long sequence = 0;
	protected IRTPPacketizerRTCPSender rtcpSender = null;
	
	protected AtomicLong packetCount = new AtomicLong();
	protected AtomicLong byteCount = new AtomicLong();
	
	protected boolean isRTPWrapped = false;
	protected String baseType = Base64.getChars("", 16 + 12);
	protected int sdpTypeId = 0;

	public RTPPacketizerBase()
	{
	}
	
	public void init(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		rtcpSender = RTPPacketizerRTCPSenderFactory.getInstance(appInstance, rtpSession, this);
	}

	protected void addPendingBlock(PendingBlock b)
	{
		pendingBlocks.add(b);
	}

	/**
	 * Overwrites bytes 0-11 of data in place. 0x80 sets RTP version 2 with no padding, extension
	 * or CSRCs. payloadTypeId is added to the marker bit rather than masked, so it must stay below
	 * 128.
	 */
	protected void fillHeader(byte[] data, boolean appendBit, long sequence, long timecode, long ssrc, int payloadTypeId)
	{
		data[0] = (byte) 0x80;

		data[1] = (byte) ((appendBit ? 0x80 : 0) + payloadTypeId);

		// Offset: 2, Length: 2
		BufferUtils.longToByteArray(sequence, data, 2, 2);

		// Offset: 4, Length: 4
		BufferUtils.longToByteArray(timecode, data, 4, 4);

		// Offset: 8, Length: 4
		BufferUtils.longToByteArray(ssrc, data, 8, 4);

	}

	public long getPacketCount()
	{
		return this.packetCount.get();
	}

	public long getByteCount()
	{
		return this.byteCount.get();
	}
	
	/**
	 * Sender reports count payload octets only, so 12 header bytes are subtracted for each packet
	 * sent; for example, 10 packets totalling 1,120 bytes give 1,000.
	 */
	public long getRTCPOctetCount()
	{
		return this.byteCount.get() - (this.packetCount.get() * RTPHEADERSIZE);
	}

	/**
	 * Sends the queued blocks in order and returns their summed length, or 0 when the queue is
	 * empty. Only the last block of the batch gets the marker bit, and the counters grow with each
	 * send.
	 */
	protected int writePendingBlocks(OutputStream outputStream, RTPTrack rtpTrack, int payloadTypeId)
	{
		int size=0;
		int numBlocks = pendingBlocks.size();
		PendingBlock block = null;
		
		long ssrc = rtpTrack.getSSRC();
		
		if (numBlocks>0)
		{
			for(int i=0;i<numBlocks;i++)
			{
				block = pendingBlocks.get(i);

				// The sequence number is incremented before use, so the first packet after
				// resetSequence carries 1.
				sequence++;
				
				fillHeader(block.data, i == numBlocks-1, sequence, block.timecode, ssrc, payloadTypeId);

				rtpTrack.sendRTPMessage(outputStream, block.data, 0, block.length);

				size+=block.length;
				
				// track counters
				this.packetCount.incrementAndGet();
				this.byteCount.addAndGet(block.length);
			}
			pendingBlocks.clear();			
		}

		return size;
	}
	
	
	public boolean isRTPWrapped()
	{
		return isRTPWrapped;
	}
	
	public void setRTPWrapped(boolean isRTPWrapped)
	{
		this.isRTPWrapped = isRTPWrapped;
	}

	public void resetSequence()
	{
		sequence = 0;
	}
	
	/**
	 * Wraps to 16 bits, so after sequence 65535 this returns 0.
	 */
	public int getNextSequence()
	{
		return (int) ((sequence + 1) & 0xFFFF);
	}

	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket audioPacket, AMFPacket videoPacket)
	{
		// Implement in subclasses
	}
	
	public int getSDPTypeId()
	{
		return this.sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}
}
