/*
 * Maps stream names to files under the application instance's stream storage path. getPath
 * sanitizes each name segment and can create parent directories. The read variant probes several
 * file name forms, while the write variant always creates directories and appends a dot and the
 * extension.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;

import java.io.File;

public class MediaStreamFileMapperBase implements IMediaStreamFileMapper
{
	/**
	 * A null extension is replaced by the file extension of the reader definition that the virtual
	 * host registers for the stream's own lower-cased extension; a non-null value is returned as
	 * given.
	 */
	private final String resolveExtension(IMediaStream stream, String ext)
	{
		if (ext == null)
		{
			String streamExt = stream.getExt().toLowerCase();
			MediaReaderItem extRdr = stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(streamExt);
			return extRdr.getFileExtension();
		}
		return ext;
	}
	
	public String getPath(IMediaStream stream, String streamName, boolean create)
	{
		// Backslashes become forward slashes first, so names with either separator are handled the
		// same way.
		streamName = streamName.replace("\\", "/");
		
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String streamStoragePath = appInstance.getStreamStoragePath();
		// Names that contain a fixed marker are sanitized as a single file name with no
		// subdirectories; other names are split into segments.
		if (streamName.indexOf(Base64.getChars(");:", -52 - 25)) >= 0)
			streamStoragePath += File.separatorChar+FileUtils.toValidFilename(streamName);
		else
		{
			
			String pathParts[] = streamName.split(FileChunk.toString(57 - -24, ""));
			
			for (int i = 0; i < pathParts.length; i++)
			{
				streamStoragePath += File.separatorChar+FileUtils.toValidFilename(pathParts[i]);
				// Only segments before the last one become directories; for three segments, two
				// directories are created and the third is the file name, and mkdir failures are
				// ignored.
				if (create && i < pathParts.length-1)
				{
					File dir = new File (streamStoragePath);
					if (!dir.exists())
					{
						try
						{
							dir.mkdir();
						}
						catch (Exception e)
						{}
					}	
				}
			}
		}
		return streamStoragePath;
	}
	
	public File streamToFileForRead(IMediaStream stream)
	{
		return streamToFileForRead(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}
	
	/**
	 * Candidates are tried in this order: the bare path, the path plus a dot and the extension,
	 * then the path plus the extension with no dot; the first that exists and is not a directory
	 * wins.
	 */
	public File streamToFileForRead(IMediaStream stream, String streamName, String ext, String query)
	{
		String fullFilePath = getPath(stream, streamName, false);
		
		File file = null;
		
		file = new File(fullFilePath);
		
		if (!file.exists() || file.isDirectory())
		{
			String ext2 = resolveExtension(stream, ext);
			file = new File(fullFilePath + "."+ext2);
			if (!file.exists() || file.isDirectory())
			{
				file = new File(fullFilePath + ext2);
				if (!file.exists() || file.isDirectory())
				{			
					// When no candidate exists, the bare path is returned, except for two fixed
					// extensions, which get a dot and the extension appended unless the path
					// already ends with them.
					if (!ext2.equalsIgnoreCase(Base64.getChars("", 406 / 100)) && !ext2.equalsIgnoreCase(Base64.getChars("", 795 / 130)))
						file = new File(fullFilePath);
					else if (fullFilePath.toLowerCase().endsWith("."+ext2.toLowerCase()))
						file = new File(fullFilePath);				
					else
						file = new File(fullFilePath + "."+ext2);				
				}
			}
		}		
		return file;
	}
	
	public File streamToFileForWrite(IMediaStream stream)
	{
		return streamToFileForWrite(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}
	
	/**
	 * Passes create = true, so missing parent directories are made before the file is returned.
	 */
	public File streamToFileForWrite(IMediaStream stream, String streamName, String ext, String query)
	{
		String fullFilePath =  getPath(stream, streamName, true) + "."+resolveExtension(stream, ext);
		return new File(fullFilePath);
	}
}
