/*
 * Callback contract for a listener on VOD Cupertino indexes. The create, init, open and index
 * callbacks carry the index, the application context, the session, the stream path, an appInstance
 * string and the query string. The chunk-fill start and end callbacks carry the index item, the
 * chunk and a fill flag. onDestroy carries only the index.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public interface IHTTPStreamerCupertinoVODActionNotify
{
	public void onCreate(IHTTPStreamerCupertinoIndex vodIndex, IHTTPStreamerApplicationContext vodAppCtx, IHTTPStreamerSession session, String streamNamePath, String appInstance, String queryString);

	public void onInit(IHTTPStreamerCupertinoIndex vodIndex, IHTTPStreamerApplicationContext vodAppCtx, IHTTPStreamerSession session, String streamNamePath, String appInstance, String queryString);

	public void onOpen(IHTTPStreamerCupertinoIndex vodIndex, IHTTPStreamerApplicationContext vodAppCtx, IHTTPStreamerSession session, String streamNamePath, String appInstance, String queryString);

	public void onIndex(IHTTPStreamerCupertinoIndex vodIndex, IHTTPStreamerApplicationContext vodAppCtx, IHTTPStreamerSession session, String streamNamePath, String appInstance, String queryString);

	/**
	 * Start and end take the same arguments, so a listener can pair them by index item and chunk.
	 */
	public void onFillChunkStart(IHTTPStreamerCupertinoIndex vodIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunkItem, boolean fill);

	public void onFillChunkEnd(IHTTPStreamerCupertinoIndex vodIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunkItem, boolean fill);

	public void onDestroy(IHTTPStreamerCupertinoIndex vodIndex);
}
