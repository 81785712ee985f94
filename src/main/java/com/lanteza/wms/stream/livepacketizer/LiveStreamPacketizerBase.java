/*
 * Shared base for live packetizers. Subclasses supply the start, reset and packet-handling steps,
 * while this class records the start stream, keeps the properties and watches for an idle timeout.
 * init registers the object with the virtual host's idle workers, whose onIdle calls drive
 * checkTimeout. Every handled packet refreshes the last-update time under timeoutLock. When too
 * long passes without a packet, the packetizer asks the application's streams to remove it, and
 * shutdown unregisters it from the idle workers.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.IIdleNotify;

public abstract class LiveStreamPacketizerBase implements ILiveStreamPacketizer, IIdleNotify
{
	protected IApplicationInstance appInstance = null;
	protected String streamName = null;
	protected String packetizerName = null;
	protected WMSProperties properties = new WMSProperties();
	protected int liveStreamPacketizerId = 0;

	protected boolean isRepeater = false;
	protected boolean isRepeaterEdge = false;

	protected boolean packetizeAudio = true;
	protected boolean packetizeVideo = true;
	protected boolean packetizeData = true;
	protected boolean isActive = true;

	/**
	 * Both timeouts are in milliseconds (60000 is one minute). They are compared against
	 * differences of the systemClock values handed to touch and onIdle.
	 */
	protected int streamTimeout = 60000;
	protected int streamStartupTimeout = 60000;
	/**
	 * -1 means not yet set. lastStreamUpdate stays -1 until the first packet, and
	 * lastStreamStartTime stays -1 until the first idle check that finds no packet.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	/**
	 * Guards both timestamps, which are written from the packet path and from the idle-worker
	 * path.
	 */
	protected Object timeoutLock = new Object();

	protected IMediaStream startStream = null;

	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		this.streamName = streamName;
		this.packetizerName = packetizerName;
		this.appInstance = appInstance;

		if (packetizerItem != null)
		{
			// Item properties are merged into the property set. A null item leaves the properties
			// as constructed and isRepeater false.
			properties.putAll(packetizerItem.getProperties());
			isRepeater = packetizerItem.isRepeater();
		}

		// Needs a non-null appInstance. From here on, onIdle calls checkTimeout.
		appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	public abstract void internalStartStream(IMediaStream stream);
	public abstract void internalResetStream(IMediaStream stream);
	public abstract void internalHandlePacket(IMediaStream stream, AMFPacket packet);

	public void startStream(IMediaStream stream)
	{
		this.startStream = stream;
		internalStartStream(stream);
	}

	public void resetStream(IMediaStream stream)
	{
		this.startStream = stream;
		internalResetStream(stream);
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// The timeout clock is refreshed before the subclass handles the packet.
		touch(System.currentTimeMillis());
		internalHandlePacket(stream, packet);
	}

	public IMediaStream getStartStream()
	{
		return startStream;
	}

	public void touch(long systemClock)
	{
		synchronized (timeoutLock)
		{
			lastStreamUpdate = systemClock;
		}
	}

	public void onIdle(long systemClock)
	{
		checkTimeout(systemClock);
	}

	protected void checkTimeout(long systemClock)
	{
		boolean foundTimeout = false;
		synchronized (timeoutLock)
		{
			// Startup phase: while no packet has been seen, the first idle check stamps the start
			// time and later checks measure against streamStartupTimeout. Example: the start is
			// stamped at 1000 and a check runs at 62000, giving 61000 > 60000, so this is a
			// timeout.
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
					lastStreamStartTime = systemClock;
				else if ((systemClock - lastStreamStartTime) > streamStartupTimeout)
					foundTimeout = true;
			}
			else if ((systemClock - lastStreamUpdate) > streamTimeout)
				foundTimeout = true;
		}

		// Removal runs after timeoutLock is released, so the lock is not held while calling into
		// the streams collection.
		if (foundTimeout)
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
	}

	public void shutdown()
	{
		isActive = false;
		// appInstance is null if init never ran; then there is no registration to undo.
		if (appInstance != null)
			appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	public boolean isActive()
	{
		return isActive;
	}

	public void setRepeaterEdge(boolean isRepeaterEdge)
	{
		this.isRepeaterEdge = isRepeaterEdge;
	}

	public boolean isPacketizeAudio()
	{
		return packetizeAudio;
	}

	public boolean isPacketizeVideo()
	{
		return packetizeVideo;
	}

	public boolean isPacketizeData()
	{
		return packetizeData;
	}

	public int getLiveStreamPacketizerId()
	{
		return liveStreamPacketizerId;
	}

	public void setLiveStreamPacketizerId(int liveStreamPacketizerId)
	{
		this.liveStreamPacketizerId = liveStreamPacketizerId;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getContextStr()
	{
		// Joins the application name, instance name and stream name with no separator. Without
		// appInstance, only the stream name is returned.
		String contextStr = "";
		if (appInstance != null)
			contextStr = appInstance.getApplication().getName() + "" + appInstance.getName();
		return contextStr + "" + streamName;
	}
}
