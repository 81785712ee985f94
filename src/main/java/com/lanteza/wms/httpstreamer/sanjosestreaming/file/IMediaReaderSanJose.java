/*
 * Reader used to split a media file into fragments with indexFile, then to write one fragment's
 * samples into a chunk with fillChunk; close ends its use.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;

public interface IMediaReaderSanJose
{
	public void indexFile(HTTPStreamerSanJoseIndexItem item);

	public void fillChunk(HTTPStreamerSanJoseIndexItem item, IHTTPStreamerSanJoseIndexItem indexItem, LiveStreamPacketizerSanJoseChunk chunk);

	public void close();
}
