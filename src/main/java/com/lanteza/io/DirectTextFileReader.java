/*
 * Reads characters from a file found by joining basePath and mediaName, through a FileReader that
 * open creates and close releases. fileLock guards that reader, so read, ready, open and close do
 * not overlap across threads. init must run first; before open, read returns 0 and ready returns
 * false.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class DirectTextFileReader implements ITextReader
{
	private static final Class<DirectTextFileReader> CLASS = DirectTextFileReader.class;
	protected IApplicationInstance appInstance;
	protected IMediaStream stream;
	protected String basePath;
	protected String mediaName;
	protected File file;
	protected String fullPath;
	protected Object fileLock = new Object();
	protected FileReader fileReader = null;

	public DirectTextFileReader()
	{
			
	}
	
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		// Unlike the random-access classes, the file comes straight from basePath and mediaName;
		// appInstance and stream are only stored.
		this.file = new File(basePath, mediaName);
		this.fullPath = this.file.getAbsolutePath();
	}
	
	public void open() throws IOException
	{
		synchronized(fileLock)
		{
			if (fileReader != null)
				close();
			
			// FileReader decodes bytes with the platform's default charset.
			fileReader = new FileReader(file);
		}
	}
	
	public int read(char buf[], int off, int len) throws IOException
	{
		synchronized(fileLock)
		{
			// A closed reader returns 0 here, while FileReader returns -1 at end of input, so
			// callers need isOpen to tell these cases apart.
			if (fileReader == null)
				return 0;
				
			return fileReader.read(buf, off, len);
		}
	}
	
	public boolean ready() throws IOException
	{
		synchronized(fileLock)
		{
			if (fileReader == null)
				return false;
				
			return fileReader.ready();
		}
	}
	
	public void close() throws IOException
	{
		synchronized(fileLock)
		{
			if (fileReader != null)
				fileReader.close();
			// If closing throws, fileReader stays set and isOpen still reports true.
			fileReader = null;
		}
	}
	
	public boolean isOpen()
	{
		synchronized(fileLock)
		{
			return fileReader != null;
		}
	}
	
	public String getBasePath()
	{
		return this.basePath;
	}

	public String getMediaName()
	{
		return this.mediaName;
	}
	
	public boolean exists()
	{
		return this.file.exists();
	}
	
	public long lastModified()
	{
		try
		{
			return this.file.lastModified();
		}
		catch(Exception e)
		{
			// lastModified and length log a failed query and return 0.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars("", 59 * 29)+e.toString());
		}
		return 0;
	}
	
	public long length()
	{
		try
		{
			return this.file.length();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars("", 27 * 39)+e.toString());
		}
		return 0;
	}

	public String getPath()
	{
		return this.fullPath;
	}

}
