package com.lanteza.wms.stream.monitor;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The health a stream monitor gives from the timecodes of the packets a stream brought since its last look.
 */
public class MediaStreamMonitorTest
{
	private final List<AMFPacket> playPackets = new ArrayList<AMFPacket>();
	private long seq = 0;

	private MediaStreamMonitor monitor()
	{
		MediaStreamMonitor monitor = new MediaStreamMonitor();
		monitor.init((IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IMediaStream.class }, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("getPlayPackets"))
					return new ArrayList<AMFPacket>(playPackets);
				return null;
			}
		}));
		return monitor;
	}

	// packets of the given type (9 video, 8 audio) and timecodes, appended to the stream's play buffer
	private int look(MediaStreamMonitor monitor, int... typeAndTimecode)
	{
		for (int i = 0; i < typeAndTimecode.length; i += 2)
		{
			AMFPacket packet = new AMFPacket(typeAndTimecode[i], 1, 0);
			packet.setSeq(++seq);
			packet.setAbsTimecode(typeAndTimecode[i + 1]);
			playPackets.add(packet);
		}
		monitor.monitor();
		return monitor.getHealthState();
	}

	@Test
	public void timecodeJumpsAndAVSyncOutOfTolerance()
	{
		MediaStreamMonitor video = monitor();
		video.setStreamMonitorVideoTCToleranceEnable(true);
		assertEquals(MediaStreamMonitor.MONITORSTATE_HEALTHY, look(video, 9, 0, 8, 0, 9, 40, 8, 40));
		// only the packets new since the last look count: 40 -> 2000 is within +3000
		assertEquals(MediaStreamMonitor.MONITORSTATE_HEALTHY, look(video, 9, 2000));
		assertEquals(MediaStreamMonitor.MONITORSTATE_VIDEOOUTOFPOSTOLERANCE, look(video, 9, 5001));
		assertEquals(MediaStreamMonitor.MONITORSTATE_VIDEOOUTOFNEGTOLERANCE, look(video, 9, 4000));

		playPackets.clear();
		MediaStreamMonitor avSync = monitor();
		avSync.setStreamMonitorAVSyncToleranceEnable(true);
		assertEquals(MediaStreamMonitor.MONITORSTATE_HEALTHY, look(avSync, 9, 0, 8, 0, 9, 1500, 8, 100));
		assertEquals(MediaStreamMonitor.MONITORSTATE_AVSYNCOUTOFTOLERANCE, look(avSync, 9, 1700));
	}

	@Test
	public void publisherRestartingItsSequenceNumbersIsNoStreamTimeout() throws Exception
	{
		MediaStreamMonitor monitor = monitor();
		monitor.setStreamMonitorStreamTimeout(1);
		assertEquals(MediaStreamMonitor.MONITORSTATE_HEALTHY, look(monitor, 9, 0, 8, 0, 9, 40, 8, 40));

		// the publisher starts again: its packets number from 1 again
		playPackets.clear();
		seq = 0;
		Thread.sleep(20);
		assertEquals(MediaStreamMonitor.MONITORSTATE_HEALTHY, look(monitor, 9, 0, 8, 0));
	}
}
