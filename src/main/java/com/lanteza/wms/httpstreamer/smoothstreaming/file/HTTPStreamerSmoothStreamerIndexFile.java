/*
 * Indexes a single source by creating one audio entry and one video entry for the same stream name
 * and extension, each given this index's play start and duration, registering both under fixed
 * keys and then running the base class indexing.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class HTTPStreamerSmoothStreamerIndexFile extends HTTPStreamerSmoothStreamerIndexBase
{
	public HTTPStreamerSmoothStreamerIndexFile()
	{
	}
	
	@Override
	public void indexFile()
	{
		HTTPStreamerSmoothStreamerIndexEntry audioEntry = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, Base64.getChars("", 13 * 3)); 		
		HTTPStreamerSmoothStreamerIndexEntry videoEntry = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, FileChunk.toString(697 / 142, ""));

		audioEntry.setPlayStart(playStart);
		audioEntry.setPlayDuration(playDuration);
		videoEntry.setPlayStart(playStart);
		videoEntry.setPlayDuration(playDuration);
		
		addAudioEntry(Base64.getChars("", -13 - 8), audioEntry);
		addVideoEntry(FileChunk.toString(120 + 74, ""), videoEntry);

		super.indexFile();
	}

}
