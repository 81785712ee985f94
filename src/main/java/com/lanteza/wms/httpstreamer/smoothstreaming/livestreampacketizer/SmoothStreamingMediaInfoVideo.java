/*
 * Carries a video track description (bitrate, duration, coded and display size, four-character
 * code and codec private data) and converts it to and from a byte form through DataOutputStream
 * and DataInputStream. serialize and deserialize must stay in step, reading and writing the same
 * fields in the same order, so a new field has to be added to both at the same position. Both log
 * exceptions instead of throwing them.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoVideo
{
	/**
	 * Bitrate and sizes start at -1 until set or deserialized; the duration has no setter and is
	 * filled only by deserialize.
	 */
	private int videoBitrate = -1;
	private long videoTrackDuration = 0;
	private byte[] videoCodecPrivateData = null;
	private int videoWidth = -1;
	private int videoHeight = -1;
	private int displayWidth = -1;
	private int displayHeight = -1;
	private String videoFourCC = "";

	public int getVideoBitrate()
	{
		return videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}

	public long getVideoTrackDuration()
	{
		return videoTrackDuration;
	}

	public byte[] getVideoCodecPrivateData()
	{
		return videoCodecPrivateData;
	}

	public void setVideoCodecPrivateData(byte[] videoCodecPrivateData)
	{
		this.videoCodecPrivateData = videoCodecPrivateData;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public String getVideoFourCC()
	{
		return videoFourCC;
	}

	public void setVideoFourCC(String videoFourCC)
	{
		this.videoFourCC = videoFourCC;
	}

	/**
	 * Reads len bytes from offset; on a short or broken buffer the error is logged and the object
	 * comes back with the fields read so far and defaults for the rest, never null.
	 */
	public static SmoothStreamingMediaInfoVideo deserialize(byte[] data, int offset, int len)
	{
		SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();

		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, len));
			// Skips the leading byte that serialize always writes as 1; its value is not checked.
			in.readByte();
			mediaInfoVideo.videoBitrate = in.readInt();
			mediaInfoVideo.videoTrackDuration = in.readLong();
			mediaInfoVideo.videoWidth = in.readInt();
			mediaInfoVideo.videoHeight = in.readInt();
			mediaInfoVideo.displayWidth = in.readInt();
			mediaInfoVideo.displayHeight = in.readInt();
			mediaInfoVideo.videoFourCC = in.readUTF();
			short privateDataSize = in.readShort();
			// A stored size of 0 leaves the private data null, so both empty and null private data
			// come back as null.
			if (privateDataSize > 0)
			{
				mediaInfoVideo.videoCodecPrivateData = new byte[privateDataSize];
				in.readFully(mediaInfoVideo.videoCodecPrivateData);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(e.toString());
		}
		return mediaInfoVideo;
	}

	public byte[] serialize()
	{
		byte[] data = null;
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			out.writeByte(1);
			out.writeInt(videoBitrate);
			out.writeLong(videoTrackDuration);
			out.writeInt(videoWidth);
			out.writeInt(videoHeight);
			out.writeInt(displayWidth);
			out.writeInt(displayHeight);
			// A null four-character code is written as an empty string, so it deserializes as ""
			// rather than null.
			out.writeUTF(videoFourCC == null ? "" : videoFourCC);
			// Example: fourCC "avc1" with no private data gives 1 + 4 + 8 + 4*4 + (2 + 4) + 2 = 37
			// bytes.
			if (videoCodecPrivateData != null)
			{
				out.writeShort((short)videoCodecPrivateData.length);
				out.write(videoCodecPrivateData);
			}
			else
				out.writeShort(0);
			data = bos.toByteArray();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(e.toString());
		}
		return data;
	}
}
