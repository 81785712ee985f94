/*
 * Maps a stream to a path string, or to a File for reading or writing, built either from the
 * stream alone or from an explicit name, extension and query.
 */
package com.lanteza.wms.stream;

import java.io.File;

public interface IMediaStreamFileMapper
{
	public String getPath(IMediaStream stream, String streamName, boolean create);
	public File streamToFileForRead(IMediaStream stream);
	public File streamToFileForRead(IMediaStream stream, String name, String ext, String query);
	public File streamToFileForWrite(IMediaStream stream);
	public File streamToFileForWrite(IMediaStream stream, String name, String ext, String query);
}
