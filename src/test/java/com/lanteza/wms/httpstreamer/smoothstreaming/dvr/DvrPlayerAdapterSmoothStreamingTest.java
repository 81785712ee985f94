/*
 * Builds a repeater stream store with two 2 s video chunks and an application context proxy that
 * answers only getProperties. It checks that a smooth streaming fragment lookup at a time away
 * from the recorded chunks returns null. The store needs createManifest before entries can be
 * added.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import static org.junit.Assert.assertNull;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.impl.DvrLiveStreamManager;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The smooth streaming fragments a DVR player gets from a stream store.
 */
public class DvrPlayerAdapterSmoothStreamingTest
{
	@Test
	public void fragmentAskedForByATimeWithNoChunkNearItIsNone()
	{
		final WMSProperties properties = new WMSProperties();
		// Only getProperties gets an answer, an empty property set; every other context method
		// returns null.
		IHTTPStreamerApplicationContext appContext = (IHTTPStreamerApplicationContext)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{IHTTPStreamerApplicationContext.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				return method.getName().equals("getProperties") ? properties : null;
			}
		});

		// two recorded video chunks of 2 s
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		// Chunk 0 spans 0 to 2000 and chunk 1 spans 2000 to 4000, on matching packet times and UTC
		// from 1000000.
		for (int i = 0; i < 2; i++)
			entries.add(new DvrManifestChunkEntry(9, i, i * 2000L, i * 2000L + 2000, i * 2000L, 1000000L + i * 2000L, new DvrChunkArtifact("g0", "9_" + i, 100)));
		DvrRepeaterStreamStore store = new DvrRepeaterStreamStore(new DvrLiveStreamManager(), "s");
		store.createManifest();
		store.addManifestEntries(entries);

		// The lookup at 600000 must give null, not a fragment from either recorded chunk.
		assertNull(new DvrPlayerAdapterSmoothStreaming().getDvrSmoothStreamingFragmentsByTime(appContext, store, 9, 600000L));
	}
}
