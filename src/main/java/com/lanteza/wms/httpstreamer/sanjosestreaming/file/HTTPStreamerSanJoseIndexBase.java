/*
 * Holds the per-request state that San Jose index implementations share: the application context
 * and instance, stream name and extension, HTTP streamer session, play window and chunk-duration
 * target. A caller first runs the seven-argument init to record the request, then the no-argument
 * init. That second call reads the chunk duration from properties once, guarded by the init flag.
 * Subclasses set the stream and transcoder session. adjustStreamName turns a stored item name into
 * a play name by resolving the play alias and keeping the name part of the decoded extension.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.ModuleUtils;

public abstract class HTTPStreamerSanJoseIndexBase implements IHTTPStreamerSanJoseIndex
{
	/**
	 * Stays true until the no-argument init has read the properties, then turns false so that
	 * later calls change nothing.
	 */
	protected boolean init = true;
	
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;

	/**
	 * Target chunk length, 10000 unless the no-argument init finds a property for it.
	 */
	protected int chunkDurationTarget = 10000;
	/**
	 * Default returned by getMaxSMILFileSize: 65536 + 1024 = 66560, until setMaxSMILFileSize
	 * replaces it.
	 */
	protected long maxFileSize = 65536L+1024L;

	protected long playStart = 0;
	/**
	 * Starts at -1; the seven-argument init overwrites both play fields with the caller's values.
	 */
	protected long playDuration = -1;
	protected TranscoderVODSession transcoderSession = null;
	
	public HTTPStreamerSanJoseIndexBase()
	{
	}
	
	/**
	 * Copies the arguments into fields and takes the application instance from the context, so
	 * appContext must not be null; absPath is not stored.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String absPath, String streamExt, String streamName, long numberPlayStart, long numberPlayDuration)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = numberPlayStart;
		this.playDuration = numberPlayDuration;
	}

	/**
	 * Resolving the alias casts appInstance to ApplicationInstance, so it must be that class. A
	 * null alias result is returned as null. Otherwise ModuleUtils.decodeStreamExtension splits
	 * the name, and only element 0, the name part, is carried on.
	 */
	protected String adjustStreamName(String streamName)
	{
		String asStr = FileChunk.toString(415/69, "");
		String adjustedStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
		if (adjustedStreamName != null)
		{
			String adjustedStreamNameArray[] = ModuleUtils.decodeStreamExtension(adjustedStreamName, asStr);
			adjustedStreamName = adjustedStreamNameArray[0];
			
			boolean isMP3 = false;
			if (adjustedStreamName.indexOf(FileChunk.toString(72+110, "")) >= 0)
				isMP3 = true;
			
			int qIdx = adjustedStreamName.indexOf("");
			if (!isMP3 && qIdx >= 0)
			{
				adjustedStreamName.substring(qIdx+1);
				adjustedStreamName = adjustedStreamName.substring(0,qIdx);
			}
		}
		
		return adjustedStreamName;
	}
	
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}

	/**
	 * The four lookups run in order and each takes the previous result as its default. The last
	 * key that is present wins, and the 10000 default stays if none is set. For example, if only
	 * the third key holds 4000, the result is 4000.
	 */
	public void init()
	{
		if (init)
		{
			WMSProperties properties = appContext.getProperties();
			WMSProperties httpStreamerProperties = appContext.getAppInstance().getHTTPStreamerProperties();
			
			// Application properties are read first, then the HTTP streamer properties, and the
			// pair is repeated with a second set of keys.
			chunkDurationTarget = properties.getPropertyInt(Base64.getChars("",47*5), chunkDurationTarget);
			chunkDurationTarget = httpStreamerProperties.getPropertyInt(Base64.getChars("",99-48),chunkDurationTarget);
			chunkDurationTarget = properties.getPropertyInt(FileChunk.toString(74+87, ""),chunkDurationTarget);
			chunkDurationTarget = httpStreamerProperties.getPropertyInt(FileChunk.toString(123+84, ""),chunkDurationTarget);

			init = false;
		}
	}
	
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public long getMaxSMILFileSize()
	{
		return maxFileSize;
	}

	public void setMaxSMILFileSize(long maxFileSize)
	{
		this.maxFileSize = maxFileSize;
	}
	
	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public String xmlCleanStr(String s)
	{
		return s;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	public TranscoderVODSession getTranscoderSession()
	{
		return transcoderSession;
	}
	
	/**
	 * Pairs an int with a string, both set only through the constructor.
	 */
	class ABSTCacheItem
	{
		int number = 0;
		String text = null;
		
		public ABSTCacheItem(int number, String text)
		{
			this.number = number;
			this.text = text;
		}
	}
}
