/*
 * Assembles one audio or video frame from RTP payload fragments and writes it to a track's media
 * stream as an FLV-style tag. Depacketizers add fragments and set the type, codec, frame type and
 * timecodes. write() joins the fragments, repairs mixed H.264 start codes and length prefixes when
 * enabled, prepends the codec header from createHeader, and hands the header and payload to the
 * stream. size is the payload length that getData uses; addFragment, incSize and setData keep it
 * in step.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One frame rebuilt from the payloads of RTP packets: the payload pieces (fragments) in order, with the
 * packet type (8 audio, 9 video), codec id and frame type of the FLV tag it is written as.
 */
public class RTPPacket
{
	private int type = 9;
	private int codec = 0;
	private int frameType = 0;
	private long timecode = 0;
	private long timecodeMillis = 0;
	private long timeoffset = 0;
	/**
	 * Payload byte count: getData copies at most this many bytes and leaves zeros if the fragments
	 * hold fewer.
	 */
	private int size = 0;
	private boolean debugLog = false;
	private boolean fixH264WrappingProblems = true;
	private List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();

	public void addFragment(IPacketFragment fragment)
	{
		fragments.add(fragment);
		size += fragment.getLen();
	}

	public void clearFragments()
	{
		fragments.clear();
		size = 0;
	}

	public List<IPacketFragment> getFragments()
	{
		return fragments;
	}

	public IPacketFragment getLastFragment()
	{
		if (fragments.size() == 0)
			return null;
		return fragments.get(fragments.size() - 1);
	}

	public void incSize(int len)
	{
		size += len;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	/**
	 * The payload as one byte array.
	 */
	public byte[] getData()
	{
		byte[] data = new byte[size];
		int pos = 0;
		for (IPacketFragment fragment : fragments)
		{
			// E.g. size 10 with two 6-byte fragments copies 6 bytes, then 4; the loop stops once
			// size bytes are copied.
			int len = Math.min(fragment.getLen(), size - pos);
			if (len <= 0)
				break;
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), data, pos, len);
			pos += len;
		}
		return data;
	}

	/**
	 * Replaces all fragments with one fragment that covers data, so later getData calls copy these
	 * bytes back unchanged.
	 */
	private final void setData(byte[] data)
	{
		fragments.clear();
		fragments.add(new PacketFragment(data, 0, data.length));
		size = data.length;
	}

	/**
	 * Turns the start code delimited NAL units of an H.264 frame into NAL units with 4 byte lengths.
	 */
	public void h264StartCodesToLengths()
	{
		byte[] data = getData();
		// A frame that is not start code delimited is left unchanged.
		if (!H264Utils.isStartCodeDelimited(data, 0, data.length))
			return;
		setData(H264Utils.fixH264VideoNALLenStartcodeMix(data, 0, data.length, 0x01));
	}

	/**
	 * The SPS and PPSs an H.264 frame carries, or null.
	 */
	public RTPPacketCodecConfigInfo getH264CodecConfigInfo(RTPTrack rtpTrack)
	{
		byte[] data = getData();
		byte[] sps = null;
		List<byte[]> ppss = new ArrayList<byte[]>();
		for (int[] nal : h264NALUnits(data))
		{
			// The low 5 bits of the first NAL byte give the type; only the first SPS is kept, and
			// every PPS is collected.
			int nalType = data[nal[0]] & 0x1F;
			if (nalType == H264Utils.NALTYPE_SPS && sps == null)
				sps = Arrays.copyOfRange(data, nal[0], nal[0] + nal[1]);
			else if (nalType == H264Utils.NALTYPE_PPS)
				ppss.add(Arrays.copyOfRange(data, nal[0], nal[0] + nal[1]));
		}
		// An SPS and at least one PPS are both required.
		if (sps == null || ppss.size() == 0)
			return null;
		RTPPacketCodecConfigInfo codecConfigInfo = new RTPPacketCodecConfigInfo();
		codecConfigInfo.sps = sps;
		codecConfigInfo.ppss = ppss;
		return codecConfigInfo;
	}

	/**
	 * The NAL units (offset, length) of an H.264 frame: read with 4 byte lengths when these add up to the
	 * frame (a length can look like a start code), else split at start codes.
	 */
	private static final List<int[]> h264NALUnits(byte[] data)
	{
		List<int[]> nalUnits = H264Utils.splitLengthPrefixedNALUnits(data, 0, data.length, 4);
		// A null result from the length parse falls back to splitting at start codes.
		if (nalUnits == null)
			nalUnits = H264Utils.splitStartCodeNALUnits(data, 0, data.length);
		return nalUnits;
	}

	/**
	 * FLV frame type of an H.264 frame: 1 with an IDR slice, 3 when its slices are not referenced, else 2; -1 without slices.
	 */
	private static final int h264FrameType(byte[] data)
	{
		int frameType = -1;
		for (int[] nal : h264NALUnits(data))
		{
			int nalHeader = data[nal[0]] & 0xFF;
			int nalType = nalHeader & 0x1F;
			// An IDR slice anywhere makes the frame a key frame (1) at once.
			if (nalType == H264Utils.NALTYPE_IDR)
				return 1;
			// Only the first non-IDR slice decides: nal_ref_idc bits (0x60) of zero give 3,
			// otherwise 2.
			if (nalType >= H264Utils.NALTYPE_SLICE && nalType < H264Utils.NALTYPE_IDR && frameType < 0)
				frameType = ((nalHeader & 0x60) == 0) ? 3 : 2;
		}
		return frameType;
	}

	private final byte[] createHeader(byte[] data)
	{
		byte[] header = null;
		if (type == 8)
		{
			// Audio uses codec in the high nibble and frameType in the low nibble; codec 10 adds a
			// second byte of 1.
			if (codec == 10)
			{
				header = new byte[2];
				header[1] = 0x01;
			}
			else
				header = new byte[1];
			header[0] = (byte)(((codec & 0x0F) << 4) | (frameType & 0x0F));
		}
		else
		{
			int videoFrameType = frameType;
			if (codec == 7)
			{
				// For codec 7 the frame type read from the NAL units overrides the one that was
				// set, unless no slices are found (-1).
				int h264FrameType = h264FrameType(data);
				if (h264FrameType > 0)
					videoFrameType = h264FrameType;
			}

			// Codecs 7, 10 and 11 get 5 bytes: the first byte, then 1, then timeoffset as a 3-byte
			// big-endian composition offset; e.g. timeoffset 66 gives 00 00 42.
			if (codec == 7 || codec == 10 || codec == 11)
			{
				header = new byte[5];
				header[1] = 0x01;
				int compositionOffset = (int)timeoffset;
				header[2] = (byte)((compositionOffset >> 16) & 0xFF);
				header[3] = (byte)((compositionOffset >> 8) & 0xFF);
				header[4] = (byte)(compositionOffset & 0xFF);
			}
			else
				header = new byte[1];
			// Frame type in the high nibble, codec in the low nibble; e.g. a key frame of codec 7
			// gives 0x17.
			header[0] = (byte)(((videoFrameType & 0x0F) << 4) | (codec & 0x0F));
		}
		return header;
	}

	public void write(RTPTrack rtpTrack, long timecode)
	{
		write(rtpTrack, timecode, false);
	}

	/**
	 * Writes the frame to the stream of the track as an FLV audio or video tag at timecode (milliseconds);
	 * flush hands what the stream holds on to its players at once.
	 */
	public void write(RTPTrack rtpTrack, long timecode, boolean flush)
	{
		IMediaStream stream = rtpTrack.getRTPStream().getStream();
		// No stream or an empty payload means nothing is written.
		if (stream == null || size <= 0)
			return;

		byte[] data = getData();
		if (type == 9 && codec == 7 && fixH264WrappingProblems)
		{
			// start codes where NAL unit lengths belong: the whole frame, or inside length prefixed NAL units
			boolean lengthPrefixed = H264Utils.splitLengthPrefixedNALUnits(data, 0, data.length, 4) != null;
			data = H264Utils.fixH264VideoNALLenStartcodeMix(data, 0, data.length, lengthPrefixed ? 0x02 : 0x01);
			// The repaired bytes replace the fragments, so later getData calls see the repaired
			// frame.
			setData(data);
		}

		byte[] header = createHeader(data);
		// The size given to the stream includes the header; e.g. a 5-byte header and 1000 payload
		// bytes give 1005.
		int packetLen = header.length + data.length;

		if (type == 8)
		{
			// Timecode and size are set before the packet starts, then header and payload are
			// added in that order.
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(packetLen);
			stream.startAudioPacket();
			stream.addAudioData(header, 0, header.length);
			stream.addAudioData(data, 0, data.length);
		}
		else
		{
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(packetLen);
			stream.startVideoPacket();
			stream.addVideoData(header, 0, header.length);
			stream.addVideoData(data, 0, data.length);
		}

		if (flush)
			stream.flush();
	}

	public RTPPacket clone()
	{
		RTPPacket packet = new RTPPacket();
		packet.type = type;
		packet.codec = codec;
		packet.frameType = frameType;
		packet.timecode = timecode;
		packet.timecodeMillis = timecodeMillis;
		packet.timeoffset = timeoffset;
		packet.debugLog = debugLog;
		packet.fixH264WrappingProblems = fixH264WrappingProblems;
		// getData copies into a new array, so the clone shares no buffer or fragment list with
		// this packet; setData sets its size.
		packet.setData(getData());
		return packet;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getTimecodeMillis()
	{
		return timecodeMillis;
	}

	public void setTimecodeMillis(long timecodeMillis)
	{
		this.timecodeMillis = timecodeMillis;
	}

	public long getTimeoffset()
	{
		return timeoffset;
	}

	public void setTimeoffset(long timeoffset)
	{
		this.timeoffset = timeoffset;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public void setFixH264WrappingProblems(boolean fixH264WrappingProblems)
	{
		this.fixH264WrappingProblems = fixH264WrappingProblems;
	}
}
