/*
 * Publishes a named stream from a playlist on a background daemon thread. On each pass, about
 * every 50 ms, the thread opens a provider for the next playlist item if none is active and asks
 * it to play into the publisher. It closes the provider once play returns false. Items with a
 * negative start come from a live source, the others from a media reader. One lock guards all
 * playlist and provider state, shared by play, setRepeat and the thread. closeAndWait stops the
 * loop, joins the thread, then closes the provider and the publisher.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class Stream implements Runnable
{
	/**
	 * Sleep between passes in milliseconds, so an active provider is asked to play about 20 times
	 * a second.
	 */
	private static final long PLAY_INTERVAL = 50;

	private Publisher publisher = null;
	private String name = null;
	private List<PlaylistItem> playlist = new ArrayList<PlaylistItem>();
	/**
	 * Index of the item last opened; -1 means the next open takes item 0.
	 */
	private int playIndex = -1;
	private boolean repeat = false;
	private boolean running = true;
	private IPublishingProvider provider = null;
	private Thread thread = null;
	private Object lock = new Object();

	public static Stream createInstance(IVHost vhost, String appName, String streamName)
	{
		Publisher publisher = Publisher.createInstance(vhost, appName);
		// Returns null when no publisher can be made for the application.
		if (publisher == null)
			return null;

		Stream stream = new Stream(publisher, streamName);
		publisher.publish(streamName);
		stream.thread = new Thread(stream);
		// A daemon thread, so it alone does not keep the JVM running.
		stream.thread.setDaemon(true);
		stream.thread.start();
		return stream;
	}

	private Stream(Publisher publisher, String name)
	{
		this.publisher = publisher;
		this.name = name;
	}

	public Publisher getPublisher()
	{
		return publisher;
	}

	public String getName()
	{
		return name;
	}

	public void setRepeat(boolean repeat)
	{
		synchronized (lock)
		{
			this.repeat = repeat;
		}
	}

	public void play(String itemName, int start, int length, boolean reset)
	{
		synchronized (lock)
		{
			// reset empties the list and closes the current provider, so the thread opens the new
			// item on its next pass.
			if (reset)
			{
				playlist.clear();
				closeProvider();
				playIndex = -1;
			}
			// The item's index is its list position at insertion, e.g. 0 right after a reset.
			playlist.add(new PlaylistItem(itemName, start, length, playlist.size()));
		}
	}

	public void closeAndWait()
	{
		synchronized (lock)
		{
			running = false;
		}

		try
		{
			// A join from the stream's own thread would wait on itself forever, so that case skips
			// the join.
			if (thread != null && thread != Thread.currentThread())
				thread.join();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}

		// Closing after the join means the thread has stopped using the provider.
		synchronized (lock)
		{
			closeProvider();
		}

		publisher.unpublish();
		publisher.close();
	}

	public void run()
	{
		while (true)
		{
			synchronized (lock)
			{
				if (!running)
					break;

				if (provider == null)
					provider = openNextProvider();

				// A false return means the item has ended. Clearing provider makes the next pass
				// open the following item.
				if (provider != null && !provider.play(publisher))
					closeProvider();
			}

			try
			{
				Thread.sleep(PLAY_INTERVAL);
			}
			catch (InterruptedException e)
			{
				// An interrupt ends the loop without closing the provider; closeAndWait does that.
				break;
			}
		}
	}

	private IPublishingProvider openNextProvider()
	{
		if (playlist.size() == 0)
			return null;

		int nextIndex = playIndex + 1;
		// Past the end, nothing opens without repeat, and playIndex stays put, so items appended
		// later are still picked up. With repeat, the index wraps: with 3 items and playIndex 2,
		// next is 3 >= 3, so it becomes 0.
		if (nextIndex >= playlist.size())
		{
			if (!repeat)
				return null;
			nextIndex = 0;
		}
		playIndex = nextIndex;

		PlaylistItem item = playlist.get(playIndex);
		// Each provider is offset by the publisher's highest timecode so far, so timecodes keep
		// rising across items.
		long timeOffset = publisher.getMaxTimecode();

		IPublishingProvider nextProvider = null;
		try
		{
			if (item.getStart() < 0)
				nextProvider = new PublishingProviderLive(publisher, timeOffset, item.getName());
			else
			{
				nextProvider = new PublishingProviderMediaReader(publisher, timeOffset, item.getName());
				if (item.getStart() > 0)
					nextProvider.seek(item.getStart() * 1000L);
			}

			if (item.getLength() > 0)
				nextProvider.setDuration(item.getLength() * 1000L);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Stream.class).error(e.toString());
			nextProvider = null;
		}
		return nextProvider;
	}

	private void closeProvider()
	{
		if (provider != null)
			provider.close();
		provider = null;
	}
}
