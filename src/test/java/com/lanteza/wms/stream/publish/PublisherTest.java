package com.lanteza.wms.stream.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.ApplicationTestSupport;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;


import org.junit.Test;

/**
 * The Publisher publishes a live stream that a player of its name finds; the packets it adds meet the live receiver's
 * licence counter at the first packet, which, with no licence, holds them back from the stream's packet list.
 */
public class PublisherTest
{
	@Test
	public void publishedStreamIsFoundByItsPlayerAndItsPacketsWaitOnTheLicence() throws Exception
	{
		IApplicationInstance appInstance = ApplicationTestSupport.appInstance("publisher");
		IVHost vhost = appInstance.getVHost();
		// a live stream type as the stream types config file defines one (its element names are hidden)
		vhost.getStreamTypes().getStreamDefs().put("published", new StreamItem("published", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));

		Publisher publisher = Publisher.createInstance(appInstance);
		publisher.setStreamType("published");
		publisher.publish("camera");
		IMediaStream published = publisher.getStream();
		assertTrue(published instanceof MediaStreamLive);
		assertSame(published, appInstance.getStreams().getStream("camera"));

		// a client's play stream of that name finds it
		MediaStreamLive playing = new MediaStreamLive();
		playing.init(appInstance.getStreams(), 2, new WMSProperties());
		MediaStreamLivePlay player = new MediaStreamLivePlay();
		player.init(playing, appInstance.getStreams());
		playing.setPlayer(player);
		playing.setPlay(true);
		playing.setOpen(true);
		playing.setName("camera");
		assertTrue(player.play());

		RuntimeException refused = null;
		try
		{
			publisher.addVideoData(new byte[]{0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x65, 0x10}, 0);
		}
		catch (RuntimeException e)
		{
			// the counter's warning of a refused licence decodes a hidden name, as its code does
			refused = e;
		}
		assertNotNull("the first packet passed the licence counter", refused);
		boolean atCounter = false;
		for (StackTraceElement e : refused.getStackTrace())
			atCounter |= e.getClassName().equals(RTMPRequestAdapter.class.getName()) && e.getMethodName().equals("fN");
		assertTrue("the first packet failed before the licence counter: " + refused, atCounter);
		publisher.addAudioData(new byte[]{(byte)0xAF, 1, 0x21, 0x10}, 0);
		publisher.flush();
		assertEquals(0, published.getPlayPackets().size());

		publisher.unpublish();
		assertEquals(null, appInstance.getStreams().getStream("camera"));
		publisher.close();
	}
}
