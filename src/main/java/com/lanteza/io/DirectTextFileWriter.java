/*
 * Writes characters to a file found by joining basePath and mediaName, through a FileWriter that
 * open creates and close releases. The append flag is read only when open runs, so setAppend must
 * come before open to take effect. Every char and String write goes through fileLock and is
 * dropped while the writer is closed; failures are logged and printed rather than thrown. The
 * convenience overloads pass the whole array or string to the ranged forms.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class DirectTextFileWriter implements ITextWriter
{
	private static final Class<DirectTextFileWriter> CLASS = DirectTextFileWriter.class;
	protected IApplicationInstance appInstance;
	protected IMediaStream stream;
	protected String basePath;
	protected String mediaName;
	protected File file;
	protected String fullPath;
	protected Object fileLock = new Object();
	protected FileWriter fileWriter = null;
	/**
	 * false makes open truncate an existing file; true makes it write after the existing content.
	 */
	protected boolean append = false;
	
	public DirectTextFileWriter()
	{
			
	}
	
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.file = new File(basePath, mediaName);
		this.fullPath = this.file.getAbsolutePath();
	}
	
	public void open() throws IOException
	{
		synchronized(fileLock)
		{
			if (fileWriter != null)
				close();
			
			// Opens by absolute path, using the append mode in force at this moment.
			fileWriter = new FileWriter(file.getAbsolutePath(), append);
		}
	}
	
	public void close() throws IOException
	{
		synchronized(fileLock)
		{
			if (fileWriter != null)
				fileWriter.close();
			fileWriter = null;
		}
	}
	
	public boolean isOpen()
	{
		synchronized(fileLock)
		{
			return fileWriter != null;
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
			WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars("", 46 + 66)+e.toString());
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
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.toString(31 * 49, "")+e.toString());
		}
		return 0;
	}

	public String getPath()
	{
		return this.fullPath;
	}

	public void write(byte b[], int off, int len)
	{
		
	}

	public boolean isAppend()
	{
		return append;
	}

	public void setAppend(boolean append)
	{
		this.append = append;
	}

	public void write(char[] cbuf) throws IOException
	{
		// A null array throws here, before the ranged write's catch can log it.
		write(cbuf, 0, cbuf.length);
	}

	public void write(char[] cbuf, int off, int len) throws IOException
	{
		try
		{
			synchronized(fileLock)
			{
				if (fileWriter != null)
					fileWriter.write(cbuf, off, len);
			}
		}
		catch(Exception e)
		{
			// IOException and runtime errors alike are logged and printed, so this method does not
			// throw once it has reached the try block.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars("", 47 * 43)+e.toString());
			e.printStackTrace();
		}
	}

	public void write(String str) throws IOException
	{
		// A null string throws here, outside the ranged write's try.
		write(str, 0, str.length());
	}

	public void write(String str, int off, int len) throws IOException
	{
		try
		{
			synchronized(fileLock)
			{
				if (fileWriter != null)
					fileWriter.write(str, off, len);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.toString(123 - 111, "")+e.toString());
			e.printStackTrace();
		}
	}
}
