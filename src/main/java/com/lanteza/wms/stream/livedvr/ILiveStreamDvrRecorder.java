/*
 * Declares a DVR recorder for a live stream. It is set up with a stream name, a recorder name, an
 * application instance and a definition. It is then given the stream and receives its packets one
 * by one until shutdown.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamDvrRecorder
{
	public void init(String streamName, String dvrRecorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem);
	public void startStream(IMediaStream stream);
	public void resetStream(IMediaStream stream);
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public IMediaStream getStream();
	public void setDvrRecorderId(int id);
	public LicenseHolder getLicenseHolder();
	public void shutdown();
}
