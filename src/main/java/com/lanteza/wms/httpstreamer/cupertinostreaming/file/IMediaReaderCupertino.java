/*
 * Contract for a media reader that builds a Cupertino index from a file and then fills chunks from
 * it. fillChunk gets the streaming context, the index, the item to fill, the target chunk, a
 * buffer-clearing flag, and the current and previous ID3 frames; close releases the reader.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

public interface IMediaReaderCupertino
{
	public void indexFile(IHTTPStreamerCupertinoIndex index);

	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer streamContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean clearBuffers, ID3Frames currentID3Frames, ID3Frames prevID3Frames);

	public boolean isOnChunkStartResetCounter();

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter);

	public void close();
}
