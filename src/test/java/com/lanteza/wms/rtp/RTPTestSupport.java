package com.lanteza.wms.rtp;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the RTP tests share: the published stream an RTP stream writes its frames to (recording them),
 * an RTP stream with one track as RTSP SETUP leaves it, and RTP packet building and reading.
 */
public class RTPTestSupport
{
	public static class Frame
	{
		public int type;
		public long timecode;
		public ByteArrayOutputStream data = new ByteArrayOutputStream();

		public byte[] bytes()
		{
			return data.toByteArray();
		}
	}

	/** The frames a published stream got, in order (and the audio codec config it plays out). */
	public static class Frames implements InvocationHandler
	{
		public List<Frame> frames = new ArrayList<Frame>();
		public AMFPacket audioCodecConfig = null;
		private long audioTC = 0;
		private long videoTC = 0;
		private Frame current = null;
		private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();

		public Object invoke(Object proxy, Method method, Object[] args)
		{
			String name = method.getName();
			if (name.equals("setAudioTC"))
				audioTC = ((Long)args[0]).longValue();
			else if (name.equals("setVideoTC"))
				videoTC = ((Long)args[0]).longValue();
			else if (name.equals("startAudioPacket") || name.equals("startVideoPacket"))
			{
				current = new Frame();
				current.type = name.equals("startAudioPacket") ? 8 : 9;
				current.timecode = current.type == 8 ? audioTC : videoTC;
				frames.add(current);
			}
			else if (name.equals("addAudioData") || name.equals("addVideoData"))
				current.data.write((byte[])args[0], ((Integer)args[1]).intValue(), ((Integer)args[2]).intValue());
			else if (name.equals("getMediaIOPerformance"))
				return ioPerformance;
			else if (name.equals("getAudioCodecConfigPacket"))
				return audioCodecConfig;
			else if (name.equals("equals"))
				return Boolean.valueOf(proxy == args[0]);
			else if (name.equals("hashCode"))
				return Integer.valueOf(System.identityHashCode(proxy));
			return defaultValue(method.getReturnType());
		}

		public IMediaStream stream()
		{
			return (IMediaStream)Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class[]{IMediaStream.class}, this);
		}
	}

	static Object defaultValue(Class<?> type)
	{
		if (type == boolean.class)
			return Boolean.FALSE;
		if (type == int.class)
			return Integer.valueOf(0);
		if (type == long.class)
			return Long.valueOf(0);
		if (type == double.class)
			return Double.valueOf(0);
		if (type == float.class)
			return Float.valueOf(0);
		if (type == short.class)
			return Short.valueOf((short)0);
		if (type == byte.class)
			return Byte.valueOf((byte)0);
		if (type == char.class)
			return Character.valueOf((char)0);
		return null;
	}

	/** An application instance whose RTP properties are the defaults (the RTCP sender factory reads them). */
	public static IApplicationInstance appInstance()
	{
		final WMSProperties rtpProperties = new WMSProperties();
		return (IApplicationInstance)Proxy.newProxyInstance(IApplicationInstance.class.getClassLoader(), new Class[]{IApplicationInstance.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("getRTPProperties"))
					return rtpProperties;
				return defaultValue(method.getReturnType());
			}
		});
	}

	/**
	 * An RTP stream of one session, publishing into the stream of frames, with one track of the given type
	 * and clock rate, interleaved on channels 0 (RTP) and 1 (RTCP), timed by its RTP timestamps.
	 */
	public static RTPTrack track(final Frames frames, int trackType, int timescale)
	{
		return track(frames, "trackID=" + trackType, trackType, timescale);
	}

	public static RTPTrack track(final Frames frames, String trackId, int trackType, int timescale)
	{
		final IMediaStream stream = frames.stream();
		RTPStream rtpStream = new RTPStream(null, "rtpStream")
		{
			public IMediaStream getStream()
			{
				return stream;
			}
		};
		rtpStream.setSession(new RTPSession("rtpSession"));
		rtpStream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		RTPTrack track = new RTPTrack(trackId);
		rtpStream.addTrack(track);
		track.setTrackType(trackType);
		track.setTimescale(timescale);
		track.setInterleaved(true);
		track.setRTPOutPortNum(0);
		track.setRTCPOutPortNum(1);
		return track;
	}

	/** An RTP packet (RFC 3550 5.1) without CSRCs or extension. */
	public static byte[] rtp(int payloadType, boolean marker, int sequence, long timestamp, long ssrc, byte[] payload, int offset, int len)
	{
		byte[] packet = new byte[12 + len];
		packet[0] = (byte)0x80;
		packet[1] = (byte)((marker ? 0x80 : 0) | payloadType);
		packet[2] = (byte)(sequence >> 8);
		packet[3] = (byte)sequence;
		for (int i = 0; i < 4; i++)
		{
			packet[4 + i] = (byte)(timestamp >> (24 - 8 * i));
			packet[8 + i] = (byte)(ssrc >> (24 - 8 * i));
		}
		System.arraycopy(payload, offset, packet, 12, len);
		return packet;
	}

	/** The packets of an interleaved RTSP byte stream ('$', channel, 16 bit length), as {channel, bytes...}. */
	public static List<byte[]> interleaved(byte[] data, List<Integer> channels)
	{
		List<byte[]> packets = new ArrayList<byte[]>();
		int pos = 0;
		while (pos + 4 <= data.length)
		{
			if (data[pos] != '$')
				throw new IllegalStateException("not interleaved at " + pos);
			int channel = data[pos + 1] & 0xFF;
			int len = ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
			byte[] packet = new byte[len];
			System.arraycopy(data, pos + 4, packet, 0, len);
			packets.add(packet);
			channels.add(Integer.valueOf(channel));
			pos += 4 + len;
		}
		return packets;
	}

	public static byte[] concat(byte[] a, byte[] b)
	{
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	public static byte[] bytes(int len, int seed)
	{
		byte[] b = new byte[len];
		for (int i = 0; i < len; i++)
			b[i] = (byte)(seed + i * 7);
		return b;
	}
}
