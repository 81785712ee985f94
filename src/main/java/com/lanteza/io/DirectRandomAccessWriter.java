/*
 * Writes bytes into a media file through a RandomAccessFile handle guarded by randomFileLock,
 * opened on the path fixed by init and released by close. seek positions the handle for the next
 * write, clamping negative positions to 0, and getFilePointer reports the current position. Errors
 * from seek, write and the file queries are logged, not thrown, so only open and close report
 * failures to callers. On an unopened writer these calls do nothing or return 0.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DirectRandomAccessWriter implements IRandomAccessWriter2
{
	/**
	 * Logger key shared by every error this class logs.
	 */
	private static final Class<DirectRandomAccessWriter> CLASS = DirectRandomAccessWriter.class;
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	protected File file = null;
	protected RandomAccessFile randomFile = null;
	protected Object randomFileLock = new Object();
	protected int direction = 1;
	protected boolean sentSeekError = false;
	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;
	
	public DirectRandomAccessWriter()
	{
			
	}
	
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		// Uses the stream's read-side file lookup with its query string; fullPath keeps that
		// file's absolute path for open.
		this.file = stream.getStreamFileForRead(mediaName, mediaExtension, stream.getQueryStr());
		this.fullPath = this.file.getAbsolutePath();
	}
	
	public long getFilePointer()
	{
		try
		{
			synchronized(randomFileLock)
			{
				if (this.randomFile != null)
					return this.randomFile.getFilePointer();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars("", 85 + 31)+e.toString());
		}
		return 0;
	}
	
	public void seek(long _pos)
	{
		try
		{
			if (_pos < 0)
				_pos = 0;
			
			synchronized(randomFileLock)
			{
				if (this.randomFile != null)
					this.randomFile.seek(_pos);
			}
		}
		catch(Exception e)
		{
			// Only the first seek failure on an instance is logged, with the exception and its top
			// stack frame.
			if (!this.sentSeekError)
			{
				String stackTrace = Base64.getChars("", 833 / 139);
				Throwable ex = e;
				if (ex != null)
				{
					StackTraceElement stackElements[] = ex.getStackTrace();
					if (stackElements != null && stackElements.length>0)
					{
						stackTrace = stackElements[0].getClassName()+""+stackElements[0].getMethodName()+""+stackElements[0].getFileName()+""+stackElements[0].getLineNumber()+"";
					}
					stackTrace = ex.toString()+Base64.getChars("", 43 * 29)+stackTrace+"";
				}
				WMSLoggerFactory.getLogger(CLASS).error(FileChunk.toString(1191 / 216, "")+this.mediaName+""+stackTrace+FileChunk.toString(51 * 21, "")+e.toString());
				e.printStackTrace();
				this.sentSeekError = true;
			}
		}
	}
	
	public void write(byte[] _b, int _offset, int _len)
	{
		try
		{
			// The whole write runs under the lock, so writes and seeks from other threads cannot
			// interleave inside one call.
			synchronized(randomFileLock)
			{
				if (this.randomFile != null)
					this.randomFile.write(_b, _offset, _len);
			}
		}
		catch(Exception e)
		{
			// The failure is logged and swallowed, so the caller cannot tell how many bytes
			// reached the file.
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.toString(-25 - 51, "")+e.toString());
		}
	}
	
	public void open() throws IOException
	{
		synchronized(randomFileLock)
		{
			// Opening an already open writer closes the previous handle first; the nested lock is
			// reentrant.
			if (this.randomFile != null)
				close();
			this.randomFile = new LantezaRandomAccessFile(new File(this.fullPath), FileChunk.toString(-50 - 60, ""));
		}
	}
	
	public void close() throws IOException
	{
		synchronized(randomFileLock)
		{
			// If closing the handle throws, randomFile stays set and isOpen still reports true.
			if (this.randomFile != null)
				this.randomFile.close();
			this.randomFile = null;
		}
	}
	
	public boolean isOpen()
	{
		synchronized(randomFileLock)
		{
			return this.randomFile != null;
		}
	}
	
	public int getDirecton()
	{
		return direction;
	}
	public void setDirecton(int direction)
	{
		this.direction = direction;
	}
	
	public String getBasePath()
	{
		return this.basePath;
	}

	public String getMediaName()
	{
		return this.mediaName;
	}
	
	public String getMediaExtension()
	{
		return this.mediaExtension;
	}

	public boolean exists()
	{
		// These queries use the File from init, not the open handle.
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
			WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars("", 61 + 65)+e.toString());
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
			WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars("", 1053 / 182)+e.toString());
		}
		return 0;
	}

	public String getPath()
	{
		return this.fullPath;
	}

	public void setClientIOTracker(IOPerformanceCounter clientReadCounter)
	{
		this.clientIOPerformanceCounter = clientReadCounter;
	}
	
	public void setStreamIOTracker(IOPerformanceCounter streamReadCounter)
	{
		this.streamIOPerformanceCounter = streamReadCounter;
	}
}
