/*
 * Sends MP3 audio from FLV-style AMF packets as RTP packets with a four-byte MPEG audio payload
 * header. handleAMFPacket emits RTCP first, drops the FLV audio tag byte, splits the remaining MP3
 * data into fragments that each record their byte offset within the frame, then queues them and
 * writes them in one call. getDescribeInfo decodes the first MP3 header of a sample packet to find
 * the clock rate and channel count it reports in the SDP, storing both in fields.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPPacketizerRFC2250MP3 extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * With the four-byte payload header each fragment holds up to 1356 data bytes, plus the
	 * 12-byte RTP header on top.
	 */
	protected int maxPacketSize = 1360;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	
	/**
	 * Both are set in getDescribeInfo and read back there for the SDP and the returned
	 * description; they hold -1 until that first call.
	 */
	protected int timescale = -1;
	protected int channels = -1; 

	public RTPPacketizerRFC2250MP3()
	{
		super();
		// 14 is the static RTP payload type for MPEG audio.
		this.sdpTypeId = 14;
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
			
			// only MP3 audio (codec 2)
			if (FLVUtils.getAudioCodec(packetHead) != 2)
				return writes;

			byte[] data = packet.getData();

			// Length of the MP3 data without the FLV tag byte.
			int packetSize = packet.getSize()-1;
			
			int timeScale = rtpTrack.getTimescale();
			long ts = (delta*timeScale)/1000L;

			int offset = 0;

			int headSize = 4;
			int dataSize = 0;
			int maxFrameData = 0;
			
			// Source reads start one byte in, past the FLV tag byte, while offset counts from the
			// start of the MP3 data.
			int mp3HeaderOffset = 1; 			
			
			do
			{
				maxFrameData = maxPacketSize-headSize;
				dataSize = maxFrameData>packetSize-offset?packetSize-offset:maxFrameData;

				int rtpPacketSize = 12 + headSize + dataSize;
				byte[] rtpPacketBuffer = new byte[rtpPacketSize];

				// queue the packets to be written later
				this.addPendingBlock(new PendingBlock(rtpPacketBuffer, rtpPacketSize, ts));
				// Writes the fragment offset into bytes 14-15 of the payload header; bytes 12-13
				// stay zero from array creation. A 3000-byte frame gives fragments of 1356, 1356
				// and 288 bytes at offsets 0, 1356 and 2712.
				BufferUtils.intToByteArray(offset, rtpPacketBuffer, 12+2, 2);
				System.arraycopy(data, offset+mp3HeaderOffset, rtpPacketBuffer, 12+headSize, dataSize);
				offset+=dataSize;
			}
			while (offset<packetSize);
			
			writes += writePendingBlocks(outputStream, rtpTrack, this.sdpTypeId);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.toString(30 - 56, "")+e.toString());
			e.printStackTrace();
		}

		return writes;
	}

	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		return 0;
	}
	
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket audioPacket, AMFPacket videoPacket, int audioHeaderLen, int videoHeaderLen)
	{
		StringBuffer sdp = new StringBuffer();
		channels = 0; //mono 1, stereo 2
		
		// The clock rate comes from videoHeaderLen first and falls back to the MP3 header
		// frequency only when that is not positive; without a usable audio packet it can stay
		// non-positive.
		this.timescale = videoHeaderLen;
		try
		{
			if(audioPacket != null){
				byte[] data = audioPacket.getData();
				int packetSize = audioPacket.getSize()-1;
				byte[] configData = new byte[4];
				// Copies the four bytes after the FLV tag byte, expected to hold an MP3 frame
				// header; a packet shorter than five bytes throws here, which skips the SDP append
				// below and leaves the SDP string empty.
				System.arraycopy(data, 1, configData, 0, configData.length);
				MP3HeaderData mp3HeaderData = new MP3HeaderData();
				int mp3head = MP3BufferedDecoder.syncHeader((byte)0, configData, mp3HeaderData);
				// A zero result means no header sync was found, so channels stays 0 and the
				// timescale is not replaced.
				if(mp3head != 0){			
					MP3BufferedDecoder.decodeHeader(mp3head, 0, mp3HeaderData);
					if(this.timescale <=0) 
						this.timescale = MP3BufferedDecoder.frequency(mp3HeaderData);
					
					channels = 0; //mono 1, stereo 2
					// Modes 0 to 2 all map to two channels and mode 3 to one; any other value
					// leaves 0.
					switch(mp3HeaderData.h_mode){
						case 0: //L,R independ (stereo)
							channels = 2;
							break;
						case 1: //Joint
							channels = 2;
							break;
						case 2: //L,R independ (dual channel)
							channels = 2;
							break;
						case 3: //single channel (mono)
							channels = 1;
							break;
					}
				}
			} 
			
			sdp.append(Base64.getChars("", 151 / 31)+sdpTypeId+FileChunk.toString(808 / 138, "")+this.timescale+""+channels+FileChunk.toString(24 + 14, ""));
			
			// the codec configuration is implicit in mp3 (embedded in the access unit)
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2250MP3.class).error(Base64.getChars("", -45 - 41)+e.toString());
		}
		
		RTPDescribeInfo rtpDescribeInfo = new RTPDescribeInfo();
    	rtpDescribeInfo.setSDPStr(sdp.toString());
    	rtpDescribeInfo.setTimescale(this.timescale);
    	rtpDescribeInfo.setChannels(channels);
    	rtpDescribeInfo.setSDPTypeId(sdpTypeId);
    	
    	return rtpDescribeInfo;
	}
}
