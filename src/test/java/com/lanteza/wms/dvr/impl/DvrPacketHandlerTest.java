/*
 * Drives a DvrPacketHandler with proxy stubs for the live stream and the chunk writer. The stream
 * stub exposes only a metadata provider; the writer stub records each sendOnMetadata timecode.
 * After a start, two data packets, a reset and one more packet, metadata must have gone out once
 * per start, each time with the first data timecode.
 */
package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The DVR packet handler between a live stream and the recorder that writes its chunks.
 */
public class DvrPacketHandlerTest
{
	/**
	 * Builds a dynamic proxy of the interface whose every call goes to the given handler.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, InvocationHandler handler)
	{
		return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, handler);
	}

	/**
	 * The same timecode goes into the AMF packet and into its DVR wrapper.
	 */
	private static DvrAMFPacket data(long timecode)
	{
		AMFPacket packet = new AMFPacket(18, 0, 4);
		System.arraycopy(new byte[]{2, 0, 1, 'x'}, 0, packet.getData(), 0, 4);
		packet.setAbsTimecode(timecode);
		return new DvrAMFPacket(packet, timecode);
	}

	@Test
	public void dataOfAStreamStartedAgainIsRecordedFromItsNewTimecodes()
	{
		// the stream's metadata, which the writer gets before the first data after a start or reset
		final IMediaStreamMetaDataProvider metaData = new IMediaStreamMetaDataProvider()
		{
			@SuppressWarnings({"rawtypes", "unchecked"})
			public void onStreamStart(List metaDataList, long timecode)
			{
				metaDataList.add(new AMFPacket(18, 0, 1));
			}
		};
		IMediaStream stream = proxy(IMediaStream.class, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				// Every method but getMetaDataProvider returns null here.
				return method.getName().equals("getMetaDataProvider") ? metaData : null;
			}
		});
		final List<Long> metaDataSent = new ArrayList<Long>();
		IDvrPacketWriter writer = proxy(IDvrPacketWriter.class, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("sendOnMetadata"))
					metaDataSent.add((Long)args[0]);
				// A proxy that returns null from a method with a primitive return type throws
				// NullPointerException, so boolean methods get TRUE.
				return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
			}
		});

		DvrPacketHandler handler = new DvrPacketHandler();
		handler.setChunkWriter(writer);
		handler.initCapabilities(false, false, true);
		handler.startStream(stream);
		handler.handlePacket(stream, data(60000));
		// The second packet sends no further metadata: only 60000 is recorded before the reset.
		handler.handlePacket(stream, data(61000));

		handler.resetStream(stream);
		handler.handlePacket(stream, data(40));
		// After the reset, metadata is sent again at 40, though 40 is below the last timecode of
		// 61000, so the new timeline is accepted, not dropped as going backwards.
		assertEquals(Arrays.asList(60000L, 40L), metaDataSent);
	}
}
