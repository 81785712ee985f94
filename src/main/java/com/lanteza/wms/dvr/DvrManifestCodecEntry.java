/*
 * Represents a codec entry in a DVR manifest that carries the video and audio codec descriptions
 * in force from a given start point. It always uses type 999 and sets stop equal to start, so its
 * duration is zero. serialize writes a binary record that the 999 branch of
 * DvrManifestEntryFactory.deserialize reads back in the same order. getManifestRepresentation
 * builds a text line from the base class prefix and the Base64-encoded codec bytes.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.DataOutputStream;

public class DvrManifestCodecEntry extends DvrManifestEntry
{
	private transient static final Class<DvrManifestCodecEntry> LOG_CLASS = DvrManifestCodecEntry.class;
	
	private MediaCodecInfoVideo videoCodec = null;
	private MediaCodecInfoAudio audioCodec = null;
	
	/**
	 * Passes startTimecode as both start and stop, so getDuration returns 0 and the stop value
	 * needs no room in the binary record.
	 */
	public DvrManifestCodecEntry(int index, long startTimecode, long packetStartTime, long utcStartTime, MediaCodecInfoAudio audioCodec, MediaCodecInfoVideo videoCodec)
	{
		// 999 is the codec entry type
		super(999, index, startTimecode, startTimecode, packetStartTime, utcStartTime);
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
	}
	
	public MediaCodecInfoVideo getVideoCodec()
	{
		return videoCodec;
	}
	
	public MediaCodecInfoAudio getAudioCodec()
	{
		return audioCodec;
	}
	
	@Override
	public void serialize(DataOutputStream dos)
	{
		try
		{
			dos.writeByte(SERIALIZE_CURRENT_VERSION);

			dos.writeInt(type);
			dos.writeInt(index);
			dos.writeLong(dvrStart); // startTimecode
			// Stop is not written; on read the factory rebuilds it from the start timecode through
			// this class's constructor.
			dos.writeLong(packetTime);
			dos.writeLong(utcTime);
			
			if (videoCodec == null)
			{
				dos.writeInt(0);
			}
			else
			{
				// The codec is sized first, serialized into an exact-size array, and then written
				// as a length plus the bytes; a null codec writes length 0, which the factory
				// reads back as null.
				int videoCodecSerializedSize = videoCodec.getSerializeSize();
				byte[] videoCodecSerialized = new byte[videoCodecSerializedSize];
				videoCodec.serialize(videoCodecSerialized, 0);
				dos.writeInt(videoCodecSerializedSize);
				dos.write(videoCodecSerialized);
			}
			
			// Video is written before audio, and the factory reads them in that order, even though
			// the constructor takes audio first.
			if (audioCodec == null)
			{
				dos.writeInt(0);
			}
			else
			{
				int audioCodecSerializedSize = audioCodec.getSerializeSize();
				byte[] audioCodecSerialized = new byte[audioCodecSerializedSize];
				audioCodec.serialize(audioCodecSerialized, 0);
				dos.writeInt(audioCodecSerializedSize);
				dos.write(audioCodecSerialized);
			}
		}
		catch(Exception e)
		{
			// Errors are logged and not rethrown, leaving the stream with only the fields written
			// before the failure.
			WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.getChars("", 73 + 98) + e.toString());
			e.printStackTrace();
		}
	}

	
	@Override
	public String getManifestRepresentation() {
		
		
		// encodeBytes turns a null codec or an empty serialization into an empty string, so a
		// missing codec leaves its value empty instead of failing.
		String strAudioCodec = encodeBytes(audioCodec == null ? null :  audioCodec.serialize());
		String strVideoCodec = encodeBytes(videoCodec == null ? null : videoCodec.serialize());
		String strCodec = String.format(FileChunk.toString(653 / 125, ""), FileChunk.toString(17 + 35, ""), strAudioCodec, FileChunk.toString(10 - -43, ""), strVideoCodec);
		
		String strCommonInitial = getCommonInitialTextRepString();
		return strCommonInitial + strCodec + Base64.getChars("", 21 - 5);
	}
	
	@Override
	public String toString()
	{
		return  String.format(FileChunk.toString(495 / 84, ""),
				Base64.getChars("", 562 / 95),
				type,
				index,
				dvrStart,
				dvrStop,
				videoCodec,
				audioCodec);
	}
	
}
