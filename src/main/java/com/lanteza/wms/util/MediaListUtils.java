/*
 * Builds a media list for a stream name by choosing a list reader for the stream type and reading
 * the list from the application's stream storage folder.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.stream.IMediaListReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

public class MediaListUtils
{
    /**
     * Returns null when the factory has no reader for streamType. Otherwise it gives the reader a
     * disconnected placeholder stream bound to the application's streams and the HTTP streamer
     * session. The reader is initialized before open, and the list is taken before close.
     */
    public static MediaList parseMediaList(IApplicationInstance appInstance, String streamName, String streamType, IHTTPStreamerSession streamerSession)
    {
		MediaList mediaList = null;
		IVHost vhost = appInstance.getVHost();		
		MediaStreamMap mediaStreams = appInstance.getStreams();
		IMediaListReader mediaListReader = MediaListReaderFactory.getInstance(appInstance, vhost.getMediaReaders(), streamType);
		
		if(mediaListReader!=null)
		{		
			IMediaStream originStream = new MediaStreamDisconnected();
			originStream.init(mediaStreams, 0, new WMSProperties());			
			originStream.setHTTPStreamerSession(streamerSession);
			originStream.setName(streamName, null, streamType, null, 0.0, -1.0, 1);
		
			String fileRootPath = appInstance.getStreamStoragePath();
			mediaListReader.init(appInstance, originStream, streamType, fileRootPath, streamName, streamerSession);
			mediaListReader.open(fileRootPath, streamName);
			mediaList = mediaListReader.getMediaList();
			mediaListReader.close();
		}	
		
		return mediaList;
	}    
}
