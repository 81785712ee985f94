/*
 * Repackages Sorenson Spark video carried in FLV-style AMF packets as H.263 RTP packets.
 * handleAMFPacket first lets the RTCP sender emit reports, rewrites the Spark picture header as a
 * standard H.263 header, copies the rest of the bitstream unchanged, then splits the result into
 * RTP-sized blocks that are queued and written in one call. getDescribeInfo supplies the matching
 * SDP description and clock rate.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BitWriter;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.media.h263.H263Utils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC2190H263 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Upper bound on payload header plus data per packet; the 12-byte RTP header comes on top, so
	 * a packet is at most 1450 bytes.
	 */
	protected int maxPacketSize = 1438;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	
	protected boolean isBalanced = true;
	
	public RTPPacketizerRFC2190H263()
	{
		super();
		// 96 is the first dynamic RTP payload type, so the SDP built in getDescribeInfo must
		// announce the mapping.
		this.sdpTypeId = 96;
	}
	
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket packet, long delta)
	{
		int writes = 0;
		writes+=rtcpSender.sendRTCP(outputStream,this,stream,rtpTrack,packet,delta);

		try
		{
			if (packet.getSize()<2)
				return writes;

			int packetHead = packet.getFirstByte();
			// The second byte is read only to advance past it; its value is not used.
			packet.getSecondByte();

			// only Sorenson H.263 (codec 2), skipping info frames (type 3)
			if (FLVUtils.getVideoCodec(packetHead) != 2)
				return writes;
			
			if (FLVUtils.getFrameType(packetHead) == 3)
				return writes;

			byte[] data = packet.getData();

			int packetSize = packet.getSize()-1;
			byte[] buff = new byte[packetSize+20];
			
			BitReader reader = new BitReader(data,1+packetSize);
			BitWriter writer = new BitWriter(buff);

			// Skips the FLV video tag byte so decoding starts at the Spark header; the reader's
			// limit of 1+packetSize covers the whole packet.
			reader.skip(8);

			H263Frame fields = H263Utils.decodeSorensonSparkHeader(reader);

			H263Utils.encodeH263Header(writer, fields);
			
			// Copies 32 bits at a time, with a shorter final chunk, so the payload keeps its bit
			// alignment after the rewritten header.
			while (reader.remaining()>0)
			{
				int copyBits = 32;
				if (copyBits>reader.remaining())
					copyBits=reader.remaining();
				writer.putInt(copyBits, reader.getInt(copyBits));
			}
			
			int timeScale = rtpTrack.getTimescale();
			// Converts the millisecond delta to RTP clock ticks, e.g. 40 ms at 90000 Hz gives
			// 3600.
			long ts = (delta*timeScale)/1000L;
			
			int bitsWritten = writer.count();
	    	// Rounds the bit count up to whole bytes, e.g. 8001 bits gives 1001 bytes.
	    	int dataLen = (bitsWritten/8)+((bitsWritten%8)>0?1:0);

			int offset = 0;

			int headSize = 2;
			int dataSize = 0;
			int maxFrameData = 0;
			
			do
			{
				// Each packet carries up to 1436 data bytes; a 3000-byte frame becomes fragments
				// of 1436, 1436 and 128 bytes.
				maxFrameData = maxPacketSize-headSize;
				dataSize = maxFrameData>dataLen-offset?dataLen-offset:maxFrameData;

				int rtpPacketSize = 12 + headSize + dataSize;
				byte[] rtpPacketBuffer = new byte[rtpPacketSize];

				// queue the packets to be written later
				this.addPendingBlock(new PendingBlock(rtpPacketBuffer, rtpPacketSize, ts));
				// Only the first fragment of a frame gets 4 in the first payload-header byte;
				// later fragments keep 0, and the second header byte stays 0. Filling after
				// queuing works because the queued block holds this same array.
				rtpPacketBuffer[12] = (byte)(offset==0?4:0);
				System.out.println(Base64.getChars("", 53 * 33)+offset+""+dataSize+""+dataLen+""+buff.length);
				System.arraycopy(buff, offset, rtpPacketBuffer, 12+headSize, dataSize);
				offset+=dataSize;
			}
			while (offset<dataLen);
			
			// All fragments of the frame are written here, so nothing stays queued between calls.
			writes += writePendingBlocks(outputStream, rtpTrack, this.sdpTypeId);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(FileChunk.toString(61 * 27, "")+e.toString());
			e.printStackTrace();
		}

		return writes;
	}

	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		// Nothing to flush, since handleAMFPacket writes every queued block before returning.
		return 0;
	}
	
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket audioPacket, AMFPacket videoPacket, int audioHeaderLen, int videoHeaderLen)
	{
		StringBuffer sdp = new StringBuffer();
		// The videoHeaderLen argument is taken as the clock rate, defaulting to 90000 when not
		// positive.
		int timeScale = videoHeaderLen;
		if (timeScale <= 0)
			timeScale = 90000;

		try
		{
			sdp.append(FileChunk.toString(22 - 7, "")+sdpTypeId+FileChunk.toString(56 + 112, "")+timeScale+FileChunk.toString(853 / 178, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(Base64.getChars("", -33 - 42)+e.toString());
		}
		
		RTPDescribeInfo rtpDescribeInfo = new RTPDescribeInfo();
    	rtpDescribeInfo.setSDPStr(sdp.toString());
    	rtpDescribeInfo.setTimescale(timeScale);
    	rtpDescribeInfo.setSDPTypeId(sdpTypeId);
    	
    	return rtpDescribeInfo;
	}
}
