/*
 * Checks that MediaStreamMap.getStreamClientless returns the same stream for repeated requests and
 * tells registered listeners only once. The test registers a stream type, adds a listener that
 * records created streams, asks twice and compares the results.
 */
package com.lanteza.wms.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.application.ApplicationTestSupport;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The streams of an application instance: a stream made without a client, as publishers and casters ask for one.
 */
public class MediaStreamMapTest
{
	@Test
	public void clientlessStreamIsAnnouncedOnceWhenItIsMade() throws Exception
	{
		IApplicationInstance appInstance = ApplicationTestSupport.appInstance("streams");
		IVHost vhost = appInstance.getVHost();
		// Maps the type name to the live stream class and its live play class, so the map can
		// instantiate the stream.
		vhost.getStreamTypes().getStreamDefs().put("published", new StreamItem("published", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));

		final List<IMediaStream> created = new ArrayList<IMediaStream>();
		MediaStreamMap streams = appInstance.getStreams();
		// Only creation is recorded; destroy events are ignored.
		streams.addMediaStreamListener(new IMediaStreamNotify()
		{
			public void onMediaStreamCreate(IMediaStream stream)
			{
				created.add(stream);
			}

			public void onMediaStreamDestroy(IMediaStream stream)
			{
			}
		});

		IMediaStream stream = streams.getStreamClientless(7, "published");
		// A second request with the same id and type must return the existing stream, not make a
		// new one.
		assertSame(stream, streams.getStreamClientless(7, "published"));
		assertEquals(1, created.size());
		assertSame(stream, created.get(0));
	}
}
