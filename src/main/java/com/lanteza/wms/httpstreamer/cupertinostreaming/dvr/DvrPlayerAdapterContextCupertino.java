/*
 * Holds per-player playlist and gzip settings. Each field starts from its declared default and,
 * when a non-empty property set is passed, is replaced by the matching configured value; the
 * application context argument is not read.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextCupertino
{
	public boolean forceLivePlaylist = false;
	public boolean forceNonLivePlaylist = false;
	public boolean useGzip = true;
	public int gzipThreshold = 4000;
	public boolean onChunkStartResetCounter = false;

	public DvrPlayerAdapterContextCupertino(WMSProperties mediaProps, IHTTPStreamerApplicationContext appCtx)
	{
		// Each lookup passes the current field as its default, so any property that is absent
		// keeps the value declared on the field.
		if (mediaProps != null && !mediaProps.isEmpty())
		{
			forceLivePlaylist = mediaProps.getPropertyBoolean(Base64.getChars("",61*49), forceLivePlaylist);
			forceNonLivePlaylist = mediaProps.getPropertyBoolean(FileChunk.toString(40-3, ""), forceNonLivePlaylist);
			useGzip = mediaProps.getPropertyBoolean(Base64.getChars("",18-(-34)), useGzip);
			gzipThreshold = mediaProps.getPropertyInt(Base64.getChars("",1650/246), gzipThreshold);
			onChunkStartResetCounter = mediaProps.getPropertyBoolean(Base64.getChars("",851/122), onChunkStartResetCounter);
		}
	}
}
