package com.lanteza.wms.stream.live;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationTestSupport;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * A live stream's packets, as its receiver hands them on behind the licence counter of the first packet, played to a
 * client that plays the stream.
 */
public class LivePlayerTest
{
	private static long seq = 0;

	// as LiveReceiver's flush puts a received packet on the stream's packet list
	private static AMFPacket add(MediaStreamLive stream, int type, long timecode, int... bytes)
	{
		byte[] body = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			body[i] = (byte)bytes[i];
		AMFPacket packet = new AMFPacket(type, 1, body.length);
		packet.addData(body, 0, body.length);
		packet.setTimecodes(0, timecode);
		packet.setSeq(++seq);
		stream.getPlayPackets().add(packet);
		return packet;
	}

	// the audio and video message bodies of an RTMP chunk stream, in order
	private static List<byte[]> mediaMessages(byte[] rtmp, int chunkSize)
	{
		List<byte[]> messages = new ArrayList<byte[]>();
		Map<Integer, int[]> headers = new HashMap<Integer, int[]>(); // csid: length, type
		Map<Integer, ByteArrayOutputStream> partial = new HashMap<Integer, ByteArrayOutputStream>();
		int p = 0;
		while (p < rtmp.length)
		{
			int fmt = (rtmp[p] >> 6) & 3;
			int csid = rtmp[p++] & 0x3F;
			if (csid == 0)
				csid = 64 + (rtmp[p++] & 0xFF);
			else if (csid == 1)
			{
				csid = 64 + (rtmp[p] & 0xFF) + ((rtmp[p + 1] & 0xFF) << 8);
				p += 2;
			}
			if (fmt <= 1)
			{
				int length = ((rtmp[p + 3] & 0xFF) << 16) | ((rtmp[p + 4] & 0xFF) << 8) | (rtmp[p + 5] & 0xFF);
				headers.put(csid, new int[]{length, rtmp[p + 6] & 0xFF});
			}
			p += fmt == 0 ? 11 : fmt == 1 ? 7 : fmt == 2 ? 3 : 0;
			int[] header = headers.get(csid);
			ByteArrayOutputStream body = partial.get(csid);
			if (body == null)
				partial.put(csid, body = new ByteArrayOutputStream());
			int n = Math.min(chunkSize, header[0] - body.size());
			body.write(rtmp, p, n);
			p += n;
			if (body.size() == header[0])
			{
				if ((header[1] == 8 || header[1] == 9) && header[0] > 0)
					messages.add(body.toByteArray());
				partial.remove(csid);
			}
		}
		return messages;
	}

	@Test
	public void packetsOfALiveStreamReachItsPlayerInOrder() throws Exception
	{
		IApplicationInstance appInstance = ApplicationTestSupport.appInstance("liveplay");
		IVHost vhost = appInstance.getVHost();

		// the published stream, under its name
		MediaStreamLive live = new MediaStreamLive();
		live.init(appInstance.getStreams(), 1, new WMSProperties());
		live.setName("camera");

		// the playing client's stream with the live play class, as the stream factory and the play command set it up
		Client client = new Client(vhost, 7);
		MediaStreamLive playing = new MediaStreamLive();
		playing.init(appInstance.getStreams(), 2, new WMSProperties());
		playing.setClient(client);
		MediaStreamLivePlay player = new MediaStreamLivePlay();
		player.init(playing, appInstance.getStreams());
		playing.setPlayer(player);
		playing.setPlay(true);
		playing.setOpen(true);
		playing.setName("camera");
		client.addPlayStreams(playing);

		List<AMFPacket> sent = new ArrayList<AMFPacket>();
		sent.add(add(live, 9, 0, 0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x65, 0x10));
		sent.add(add(live, 8, 0, 0xAF, 1, 0x21, 0x10));
		sent.add(add(live, 8, 23, 0xAF, 1, 0x21, 0x20));
		sent.add(add(live, 9, 40, 0x27, 1, 0, 0, 0, 0, 0, 0, 2, 0x41, 0x11));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		long[] counts = new long[8];
		player.play(out, client.getRespAMFAudioObj(playing), client.getRespAMFVideoObj(playing), client.getRespAMFDataObj(playing), counts);

		// the next flush: only the new packets follow
		sent.add(add(live, 8, 46, 0xAF, 1, 0x21, 0x30));
		sent.add(add(live, 9, 80, 0x27, 1, 0, 0, 0, 0, 0, 0, 2, 0x41, 0x12));
		player.play(out, client.getRespAMFAudioObj(playing), client.getRespAMFVideoObj(playing), client.getRespAMFDataObj(playing), counts);

		List<byte[]> played = mediaMessages(out.toByteArray(), client.getSendChunkSize());
		assertEquals(sent.size(), played.size());
		for (int i = 0; i < sent.size(); i++)
			assertArrayEquals("packet " + i, sent.get(i).getData(), played.get(i));
	}
}
