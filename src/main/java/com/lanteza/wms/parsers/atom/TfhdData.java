/*
 * Holds the fields of a track fragment header box as read by AtomDetailParser.parseTfhdAtom, in
 * the layout shown in the comment below. Each optional field keeps -1 when its flag bit is clear.
 * toString builds one piece per optional field, leaving out any whose value is -1, then formats
 * the pieces together with version, flags and track id.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class TfhdData
{
	/*aligned(8) class TrackFragmentHeaderBox
	extends FullBox(`tfhd`, 0, tf_flags){
		unsigned int(32) track_ID;
		// all the following are optional fields	
		unsigned int(64) base_data_offset;
		unsigned int(32) sample_description_index;
		unsigned int(32) default_sample_duration;
		unsigned int(32) default_sample_size;
		unsigned int(32) default_sample_flags
	}*/

	public int version = -1;
	public int flags = 0;
	public int trackId = -1;
	/**
	 * These optional fields have package access, so only code in this package reads them directly.
	 * baseDataOffset is a long because the box stores it in 64 bits.
	 */
	long baseDataOffset = -1L;
	int sampleDescriptionIndex = -1;
	int defaultSampleDuration = -1;
	int defaultSampleSize = -1;
	int defaultSampleFlags = -1;
	
	public TfhdData(int version, int flags, int trackId, long baseDataOffset, int sampleDescriptionIndex, int defaultSampleDuration, int defaultSampleSize, int defaultSampleFlags)
	{
		this.version = version;
		this.flags = flags;
		this.trackId = trackId;
		this.baseDataOffset = baseDataOffset;
		this.sampleDescriptionIndex = sampleDescriptionIndex;
		this.defaultSampleDuration = defaultSampleDuration;
		this.defaultSampleSize = defaultSampleSize;
		this.defaultSampleFlags = defaultSampleFlags;
	}
	
	public String toString()
	{
		// Each of the first four pieces is a prefix, the value and a trailing space, so an absent
		// field leaves no gap in the formatted result.
		String baseDataStr = baseDataOffset == -1 ? "" : FileChunk.toString(61 * 15, "") + baseDataOffset + " ";
		String sampleDescStr = sampleDescriptionIndex == -1 ?  "" : FileChunk.toString(61 * 17, "") + sampleDescriptionIndex + " ";
		String defaultSampleDurStr = defaultSampleDuration == -1 ? "" : FileChunk.toString(929 / 142, "") + defaultSampleDuration + " ";
		String defaultSampleSizeStr = defaultSampleSize == -1 ? "" : FileChunk.toString(51 * 45, "") + defaultSampleSize + " ";
		String defaultSampleFlagsStr = defaultSampleFlags == -1 ? "" : String.format(Base64.getChars("", 73 - 49), defaultSampleFlags);
		return String.format(FileChunk.toString(30 + 82, ""), version, flags, trackId, 
				baseDataStr, sampleDescStr, defaultSampleDurStr, defaultSampleSizeStr, defaultSampleFlagsStr);
	}
}
