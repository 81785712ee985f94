package com.lanteza.wms.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.nio.file.Files;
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
		// the vhost and application instance as the start builds them behind the licence gate
		String home = Files.createTempDirectory("streams").toFile().getPath();
		Bootstrap.init(home, null, null);
		Server server = Server.getInstance();
		server.startThreadPools();
		VHostSingleton.setServer(server);
		IVHost vhost = VHostSingleton.getInstance("streams", true);
		VHostSingleton.init("streams", home);
		IApplicationInstance appInstance = new Application("app", vhost).getAppInstance("instance");
		vhost.getStreamTypes().getStreamDefs().put("published", new StreamItem("published", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));

		final List<IMediaStream> created = new ArrayList<IMediaStream>();
		MediaStreamMap streams = appInstance.getStreams();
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
		assertSame(stream, streams.getStreamClientless(7, "published"));
		assertEquals(1, created.size());
		assertSame(stream, created.get(0));
	}
}
