/*
 * Contract for turning AMF media packets into RTP output for one track. After init binds it to an
 * application and session, handleAMFPacket and flushPackets write to the output stream.
 * extractStreamInfo and getDescribeInfo derive codec and SDP details from a packet and its config
 * packet. The packet and octet counters are what RTPPacketizerRTCPSender puts into its sender
 * reports.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public interface IRTPPacketizer
{
	public void init(IApplicationInstance appInstance, RTPSession rtpSession);
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket packet, long absTimecode);
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack);
	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket packet, AMFPacket configPacket);
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket packet, AMFPacket configPacket, int channels, int timescale);
	public boolean isRTPWrapped();
	public void setRTPWrapped(boolean isRTPWrapped);
	public void resetSequence();
	public int getNextSequence();
	public long getPacketCount();
	public long getByteCount();
	public long getRTCPOctetCount();
	public int getSDPTypeId();
	public void setSDPTypeId(int sdpTypeId);
}
