/*
 * Describes one connected client as seen by the rest of the server. It gives the client's id,
 * virtual host, application and instance, connection details (ip, uri, query string, referrer,
 * page url, protocol, server host and port, SSL and encryption) and timing. It also exposes the
 * per-stream AMFObj chunk stream state for audio, video, data and responses, the response
 * functions, and I/O counters for all traffic and for media. Access strings for shared objects and
 * streams, live packetizer and transcoder lists, and subscribe calls can be read or set.
 */
package com.lanteza.wms.client;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

public interface IClient
{
	/**
	 * Moves the client under another virtual host.
	 */
	public void reparentClient(IVHost vHost);

	public int getClientId();

	/**
	 * These three return the AMFObj for the given stream for audio, video and data in turn.
	 */
	public AMFObj getRespAMFAudioObj(IMediaStream stream);

	public AMFObj getRespAMFVideoObj(IMediaStream stream);

	public AMFObj getRespAMFDataObj(IMediaStream stream);

	public String getFlashVer();

	public ResponseFunctions getRespFunctions();

	public IOPerformanceCounter getTotalIOPerformanceCounter();

	public IOPerformanceCounter getMediaIOPerformanceCounter();

	public IApplicationInstance getAppInstance();

	public IApplication getApplication();

	public void touch();

	public boolean isConnected();

	public WMSProperties getProperties();

	public String getStreamType();

	public void setStreamType(String streamType);

	/**
	 * Sets whether the client's connection is to be accepted.
	 */
	public void setAcceptConnection(boolean acceptConnection);

	public IVHost getVHost();

	public void call(String method);

	public String getIp();

	public FastPlaySettings getFastPlaySettings();

	public void clearFastPlaySettings();

	public long getLastValidateTime();

	public long getConnectTime();

	public String getDateStarted();

	public double getTimeRunningSeconds();

	public int getBufferTime();

	public AMFObj getResponseAMFObj(int streamId);

	public String getQueryStr();

	public String getReferrer();

	public String getPageUrl();

	public String getUri();

	public int getProtocol();

	public HostPort getServerHostPort();

	public boolean isSSL();

	public void setIdleFrequency(int idleFrequency);

	/**
	 * The read and write access settings below are plain strings, each with its own getter and
	 * setter.
	 */
	public String getSharedObjectReadAccess();

	public void setSharedObjectReadAccess(String sharedObjectReadAccess);

	public String getSharedObjectWriteAccess();

	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess);

	public String getStreamVideoSampleAccess();

	public void setStreamVideoSampleAccess(String streamVideoSampleAccess);

	public String getStreamAudioSampleAccess();

	public void setStreamAudioSampleAccess(String streamAudioSampleAccess);

	public String getStreamReadAccess();

	public void setStreamReadAccess(String streamReadAccess);

	public String getStreamWriteAccess();

	public void setStreamWriteAccess(String streamWriteAccess);

	public String getRepeaterOriginUrl();

	public void setRepeaterOriginUrl(String repeaterOriginUrl);

	public int getPingTimeout();

	public boolean isFlashVersion90115();

	public int testFlashVersion(int[] compareTo);

	public int getObjectEncoding();

	public boolean isEncrypted();

	public String getLiveStreamPacketizerList();

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList);

	public String getLiveStreamTranscoderList();

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList);

	public int getLiveRepeaterCapabilities();

	public void fcSubscribe(String streamName);

	/**
	 * Same as the one-argument form but also names a media caster.
	 */
	public void fcSubscribe(String streamName, String mediaCasterName);

	public void fcUnSubscribe(String streamName);

	public void setValidateFMLEConnections(boolean validateFMLEConnections);
}
