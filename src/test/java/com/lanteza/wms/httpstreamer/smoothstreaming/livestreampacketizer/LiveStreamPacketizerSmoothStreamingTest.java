package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationTestSupport;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * A live stream through the smooth packetizer: where it cuts video and audio fragments (100 ns units), as the
 * start, end and time of each fragment reach the edge repeater list. The fragment boxes themselves are not
 * written: MP4FragmentWriter.stopAtom copies a hidden box code.
 */
public class LiveStreamPacketizerSmoothStreamingTest
{
	private static final String VHOST = "smoothlive";
	private static final long SECOND = 10000000L;

	private static final byte[] SPS = {0x67, 0x42, (byte)0xC0, 0x1E, (byte)0xDA, 0x02, (byte)0x80, (byte)0xBF, (byte)0xE5, (byte)0xC0, 0x44, 0x00, 0x00, 0x03, 0x00, 0x04, 0x00, 0x00, 0x03, 0x00, (byte)0xC8, 0x3C, 0x58, (byte)0xBA, (byte)0x80};
	private static final byte[] PPS = {0x68, (byte)0xCE, 0x3C, (byte)0x80};

	private static AMFPacket packet(int type, long timecode, byte[] body)
	{
		AMFPacket packet = new AMFPacket(type, 1, body.length);
		System.arraycopy(body, 0, packet.getData(), 0, body.length);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	private static byte[] avcConfig()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[]{0x17, 0, 0, 0, 0, 1, 0x42, (byte)0xC0, 0x1E, (byte)0xFF, (byte)0xE1, 0, (byte)SPS.length}, 0, 13);
		out.write(SPS, 0, SPS.length);
		out.write(new byte[]{1, 0, (byte)PPS.length}, 0, 3);
		out.write(PPS, 0, PPS.length);
		return out.toByteArray();
	}

	// start and end of each ended fragment (repeater type 4), in list order
	private static List<long[]> endedFragments(List<SmoothStreamingRepeaterHolder> items)
	{
		List<long[]> fragments = new ArrayList<long[]>();
		for (SmoothStreamingRepeaterHolder holder : items)
			if (holder.getRepeaterType() == 4)
				fragments.add(new long[]{holder.getStartTime(), holder.getEndTime()});
		return fragments;
	}

	@After
	public void stopVHost()
	{
		VHostSingleton.shutdown(VHOST);
	}

	@Test
	public void liveStreamIsCutIntoFragmentsAtKeyFramesAndAudioTarget() throws Exception
	{
		IApplicationInstance appInstance = ApplicationTestSupport.appInstance(VHOST);

		MediaStreamLive stream = new MediaStreamLive();
		stream.init(appInstance.getStreams(), 1, new WMSProperties());
		stream.setName("camera");
		stream.setPublishVideoCodecId(7);
		stream.setPublishAudioCodecId(10);

		// as MediaStreamMap.getLiveStreamPacketizer creates it; no properties: 2 s audio target, 2 fragments read ahead
		LiveStreamPacketizerSmoothStreaming packetizer = new LiveStreamPacketizerSmoothStreaming();
		packetizer.init("camera", "smooth", appInstance, null);
		packetizer.startStream(stream);

		// 25 fps H.264 with a key frame every 2 s, AAC-LC 44.1 kHz (1024 samples a frame), 32 s
		packetizer.handlePacket(stream, packet(9, 0, avcConfig()));
		packetizer.handlePacket(stream, packet(8, 0, new byte[]{(byte)0xAF, 0, 0x12, 0x10}));
		int audioFrame = 0;
		for (int frame = 0; frame < 32 * 25; frame++)
		{
			long videoTimecode = frame * 40L;
			long audioTimecode;
			while ((audioTimecode = Math.round(audioFrame * 1024 * 1000.0 / 44100)) < videoTimecode)
			{
				packetizer.handlePacket(stream, packet(8, audioTimecode, new byte[]{(byte)0xAF, 1, 0x21, 0x10, 0x04, 0x60, (byte)0x8C, 0x1C}));
				audioFrame++;
			}
			boolean key = frame % 50 == 0;
			packetizer.handlePacket(stream, packet(9, videoTimecode, new byte[]{(byte)(key ? 0x17 : 0x27), 1, 0, 0, 0, 0, 0, 0, 4, (byte)(key ? 0x65 : 0x41), (byte)0x88, 0x11, 0x22}));
		}

		// video: one fragment per key frame, 2 s each, back to back, the last ending where the one at 30 s begins
		List<SmoothStreamingRepeaterHolder> items = new ArrayList<SmoothStreamingRepeaterHolder>();
		packetizer.getRepeaterVideoItems(items, 0);
		List<long[]> video = endedFragments(items);
		assertTrue(video.size() >= 10);
		for (int i = 0; i < video.size(); i++)
		{
			assertEquals(0, video.get(i)[0] % (2 * SECOND));
			assertEquals(2 * SECOND, video.get(i)[1] - video.get(i)[0]);
			if (i > 0)
				assertEquals(video.get(i - 1)[1], video.get(i)[0]);
		}
		assertEquals(30 * SECOND, video.get(video.size() - 1)[1]);
		long lastStart = -1;
		for (SmoothStreamingRepeaterHolder holder : items)
			if (holder.getRepeaterType() == 1)
				lastStart = holder.getStartTime();
		assertEquals(30 * SECOND, lastStart);

		// audio: back to back, each ends with the first frame past its 2 s target
		items.clear();
		packetizer.getRepeaterAudioItems(items, 0);
		List<long[]> audio = endedFragments(items);
		assertTrue(audio.size() >= 10);
		long frameDuration = 1024 * SECOND / 44100;
		for (int i = 0; i < audio.size(); i++)
		{
			long duration = audio.get(i)[1] - audio.get(i)[0];
			assertTrue("audio fragment " + i + " lasts " + duration, duration > 2 * SECOND && duration <= 2 * SECOND + frameDuration + SECOND / 1000);
			if (i > 0)
				assertEquals(audio.get(i - 1)[1], audio.get(i)[0]);
		}
	}
}
