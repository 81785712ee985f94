/*
 * Ties a live stream's playback to a media caster source. init picks the caster type (a default,
 * replaced by a parent property when properties exist), then fetches the application instance's
 * caster stream map and the virtual host's caster definition for that type. startPlay and
 * switchPlay register this player with the caster stream map before delegating to the live-play
 * superclass. close delegates first and unregisters afterwards; all three touch the map only when
 * the parent is a media caster play. Both play overloads find the real stream under a caster id
 * and hand it to the superclass.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;

public class MediaStreamMediaCasterPlay extends MediaStreamLivePlay
{
	/**
	 * Default caster type, kept when the parent has no properties or lacks the property read in
	 * init.
	 */
	protected String mediaCasterType = FileChunk.toString(297, "");
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);
		WMSProperties wmsProperties = getParent().getProperties();
		if (wmsProperties != null)
			mediaCasterType = wmsProperties.getPropertyStr(FileChunk.toString(663, ""), mediaCasterType);

		IApplicationInstance appInstance = streams.getAppInstance();
		mediaCasterStreams = appInstance.getMediaCasterStreams();
		// Stays null when no definition matches the type; the error is only logged, and later
		// register and unregister calls pass that null definition on.
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		if (mediaCasterDef == null)
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(FileChunk.toString(165, "") + mediaCasterType);
	}

	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.getChars("", 215 / 58));
		// Registration comes before super.startPlay, so the caster stream map holds this player by
		// the time playback starts.
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);

		super.startPlay();
	}

	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.toString(41, ""));
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);

		super.switchPlay();
	}

	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.toString(14, ""));
		// Unregistering runs after super.close, the reverse of the start order.
		super.close();

		if (parent.isMediaCasterPlay())
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
	}

	// this is used for live mediacaster streams
	// it looks in our real streams for the mediacaster name
	public int play(OutputStream outstream, AMFObj dser, AMFObj header, AMFObj metaData, long[] udpType)
	{
		IMediaStream stream = getParent();
		// The lookup key joins the parent's name with its packetizer and repeater settings through
		// getIdString.
		String streamName = MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
		IMediaStream mediaStream = getParent().getStreams().getStream(streamName);

		if (mediaStream != null)
			return super.play(mediaStream, outstream, dser, header, metaData, udpType);

		// With no matching stream the superclass is skipped and 0 is returned.
		return 0;
	}

	// this is used for live mediacaster streams
	// it looks in our real streams for the mediacaster name
	public boolean play()
	{
		IMediaStream stream = getParent();
		String streamName = MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
		IMediaStream mediaStream = getParent().getStreams().getStream(streamName);

		if (mediaStream != null)
			return super.play(mediaStream);

		// False when no stream exists under the caster id.
		return false;
	}

}
