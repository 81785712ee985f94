/*
 * Keeps a stream's name, size and length, and takes the extension from the text after the last
 * dot.
 */
package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerFileInfo
{
	private String fileName = null;
	private String fileExt = null;
	private long fileSize = 0;
	private double fileLength = 0.0;

	public HTTPStreamerFileInfo(String streamName, long fileSize, double fileLength)
	{
		this.fileName = streamName;
		this.fileSize = fileSize;
		this.fileLength = fileLength;

		if (streamName != null)
		{
			int dot = streamName.lastIndexOf('.');
			// For example, clip.mp4 gives mp4, while clip. and clip leave the extension null.
			if (dot >= 0 && dot < streamName.length() - 1)
				this.fileExt = streamName.substring(dot + 1);
		}
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getFileExt()
	{
		return fileExt;
	}

	public long getFileSize()
	{
		return fileSize;
	}

	public double getFileLength()
	{
		return fileLength;
	}
}
