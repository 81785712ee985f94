/*
 * Live player that ties itself to a media caster. init chooses the media caster type, which
 * defaults to a built-in name that a property of the parent stream can override. It then looks up
 * that type's definition in the vhost's media caster list. When the parent is a media caster play,
 * starting or switching registers this player with the application's media caster streams, and
 * closing unregisters it.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterPlay;

public class MediaStreamHTTPStreamerRepeaterEdgePlay extends MediaStreamLivePlay
{
	protected String mediaCasterType = FileChunk.toString(27 * 3, "");
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;

	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);

		WMSProperties streamProperties = getParent().getProperties();

		if (streamProperties != null)
		{
			mediaCasterType = streamProperties.getPropertyStr(Base64.getChars("", -22 + 116), mediaCasterType);
		}

		IApplicationInstance appInstance = streams.getAppInstance();
		mediaCasterStreams = appInstance.getMediaCasterStreams();
		// A missing definition is logged as an error, and init carries on with mediaCasterDef left
		// null.
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		if (mediaCasterDef == null)
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(Base64.getChars("", 41 * 33) + mediaCasterType);
	}

	@Override
	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.getChars("", 43 * 15));
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		super.startPlay();
	}

	@Override
	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.toString(77 + 60, ""));
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		super.switchPlay();
	}

	@Override
	public void close()
	{
		// Unregistering comes after the parent's close, the reverse of start and switch, where
		// registering comes before the parent call. The same isMediaCasterPlay check keeps each
		// register paired with its unregister.
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.getChars("", 49 + 92));
		super.close();
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
	}
}
