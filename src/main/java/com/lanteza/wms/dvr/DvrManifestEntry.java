/*
 * Abstract base for DVR manifest entries, holding the type, index, start and stop timecodes,
 * packet time and UTC time that every entry kind shares. Subclasses supply the binary form through
 * serialize(DataOutputStream) and the text form through getManifestRepresentation. This class
 * wraps the binary form into a byte array and offers subclasses a common text prefix and a Base64
 * helper.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public abstract class DvrManifestEntry 
{
	/**
	 * Key names used when entries are written in text form.
	 */
	public final static String MANIFESTFILE_KEY_INDEX = "index";
	public final static String MANIFESTFILE_KEY_TYPE = "type";
	public final static String MANIFESTFILE_KEY_START = "start";
	public final static String MANIFESTFILE_KEY_STOP = "stop";
	public final static String MANIFESTFILE_KEY_SIZE = "size";
	public final static String MANIFESTFILE_KEY_ARTIFACT = "artifact";
	public final static String MANIFESTFILE_KEY_DVRTIME = "";
	public final static String MANIFESTFILE_KEY_CHUNKINDEX = "chunkIndex";
	public final static String MANIFESTFILE_KEY_PACKETTIME = "packetTime";
	public final static String MANIFESTFILE_KEY_UTCTIME = "utcTime";
	public final static String MANIFESTFILE_KEY_NAME = "name";
	public final static String MANIFESTFILE_KEY_AUDIO_CODEC = "aCodec";
	public final static String MANIFESTFILE_KEY_VIDEO_CODEC = "vCodec";
    public final static String MANIFESTFILE_KEY_ENCRYPTIONS = "";
	public final static String MANIFESTFILE_KEY_METADATA = "metadata";
	
	/**
	 * Written as the first byte of each entry record; DvrManifestEntryFactory reads packet and UTC
	 * times only when this byte is greater than 1, so records carrying version 1 come back with
	 * both at 0.
	 */
	protected static final byte SERIALIZE_CURRENT_VERSION = 2;

	protected int type;
	protected int index;
	protected long dvrStart;
	protected long dvrStop;
	protected long packetTime;
	protected long utcTime;
	
	public DvrManifestEntry(int type, int index, long dvrStart, long dvrStop, long packetTime, long utcTime)
	{
		this.type = type;
		this.index = index;
		this.dvrStart = dvrStart;
		this.dvrStop = dvrStop;
		this.packetTime = packetTime;
		this.utcTime = utcTime;
	}

	public long getStartTimecode()
	{
		return dvrStart;
	}
	
	public long getStopTimecode()
	{
		return dvrStop;
	}
	
	public long getPacketStartTime()
	{
		return packetTime;
	}
	
	public long getUtcStartTime()
	{
		return utcTime;
	}
	
	/**
	 * Stop minus start; it is 0 for codec entries, whose stop equals their start.
	 */
	public long getDuration()
	{
		return dvrStop-dvrStart;
	}
	
	public int getType()
	{
		return type;
	}

	public int getIndex()
	{
		return index;
	}
	
	public abstract void serialize(DataOutputStream dos);
	
	/**
	 * Runs the subclass writer against an in-memory stream; because the subclasses shown catch
	 * their own exceptions, a failed write still returns the bytes written up to that point.
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		serialize(dos);
		return baos.toByteArray();
	}
	
	public abstract String getManifestRepresentation();
	
	/**
	 * Common text prefix holding index, type, start, packet time and UTC time; stop is not part of
	 * it, so subclasses add it where they need it.
	 */
	protected String getCommonInitialTextRepString()
	{
		return String.format(FileChunk.toString(56 + 115, ""),
				FileChunk.toString(41 * 13, ""),
				index,
				FileChunk.toString(522 / 99, ""),
				type,
				Base64.getChars("", 41 - -22),
				dvrStart,
				FileChunk.toString(41 * 29, ""),
				packetTime,
				FileChunk.toString(-60 - -3, ""),
				utcTime);
	}
	
	protected String encodeBytes(byte[] bytes) {
	
		// Null and zero-length arrays both map to an empty string instead of being passed to the
		// encoder.
		return bytes == null || bytes.length == 0 ? "" :  Base64.encodeBytes(bytes);
	}
}
