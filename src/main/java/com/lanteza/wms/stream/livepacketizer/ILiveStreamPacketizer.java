/*
 * Defines a live packetizer: init binds it to stream and packetizer names, an application instance
 * and a definition. startStream or resetStream then sets its source stream, and handlePacket feeds
 * it packets one at a time until shutdown. It also carries a numeric id and a property set.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamPacketizer
{
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem);
	public void startStream(IMediaStream stream);
	public void resetStream(IMediaStream stream);
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public IMediaStream getStartStream();
	public long getRepeaterLastSeqence();
	public void setRepeaterEdge(boolean isRepeaterEdge);
	public int getLiveStreamPacketizerId();
	public void setLiveStreamPacketizerId(int id);
	public WMSProperties getProperties();
	public void shutdown();
}
