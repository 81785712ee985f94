/*
 * Builds a transcoder for a stream from a definition. It loads the named class by reflection,
 * creates it with its no-argument constructor, and surrounds init with the application's create
 * and init notifications.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamTranscoderFactory
{
	public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		ILiveStreamTranscoder transcoderInstance = null;

		try
		{
			String streamName = stream.getName();
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();

			// The class needs an accessible no-argument constructor and must implement
			// ILiveStreamTranscoder, or the cast fails.
			transcoderInstance = (ILiveStreamTranscoder)Class.forName(liveStreamTranscoderItem.getBaseClass()).newInstance();

			appInstance.notifyLiveStreamTranscoderCreate(transcoderInstance, stream);
			transcoderInstance.init(streamName, stream, liveStreamTranscoderItem.getName(), appInstance, liveStreamTranscoderItem);
			appInstance.notifyLiveStreamTranscoderInit(transcoderInstance, stream);
		}
		catch (Exception e)
		{
			// Any failure is logged and null returned: a missing class, a bad cast, or an
			// exception from init or a listener. Listeners may already have seen the create
			// notification by then.
			WMSLoggerFactory.getLogger(LiveStreamTranscoderFactory.class).error(e.toString());
			transcoderInstance = null;
		}

		return transcoderInstance;
	}
}
