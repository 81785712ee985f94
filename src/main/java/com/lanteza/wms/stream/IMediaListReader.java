/*
 * Reader that produces a MediaList. It has setup calls (setProperties, setMediaReaderItem, and
 * init taking the instance, stream, read type, base path, media name and HTTP streamer session),
 * plus open, getMediaList and close. The session given to init can later be read or replaced
 * through its own getter and setter.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;

public interface IMediaListReader
{
	public void setProperties(WMSProperties properties);
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReadType, String basePath, String mediaName, IHTTPStreamerSession httpStreamerSession);
	public void open(String basePath, String mediaName);
	public MediaList getMediaList();
	public void close();
	public IHTTPStreamerSession getHTTPStreamerSession();
	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession);
}
