/*
 * Describes one rendition of a San Jose index: its stream name, media metadata and a list of
 * per-chunk index items. open resolves the stream name, asks MediaReaderFactory for a reader and
 * keeps it only if it implements IMediaReaderSanJose. indexFile then hands this item to that
 * reader, and getChunk uses one stored item and the reader to fill a
 * LiveStreamPacketizerSanJoseChunk. close releases the reader, and open calls it first when a
 * reader is still held. Exceptions in open, close and getChunk are logged rather than thrown.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSanJoseIndexItem
{
	protected String metaData = null;
	/**
	 * The four size fields start at -1 until a setter gives them a value.
	 */
	protected int width = -1;
	protected int height = -1;
	protected int displayWidth = -1;
	protected int displayHeight = -1;
	
	/**
	 * Starts at -1; getTrimmedDuration returns it when no items exist.
	 */
	protected long duration = -1;
	protected long bitrate = 0;
	protected long calculatedBitrate = 0;
	protected int avcLevel = 0;
	protected int avcProfile = 0;
	
	protected String streamName = null;
	protected String mimeType = FileChunk.toString(429/114, "");

	/**
	 * Per-chunk entries in chunk order; getChunk maps chunk ID n to entry n-1.
	 */
	protected List<IHTTPStreamerSanJoseIndexItem> items = new ArrayList<IHTTPStreamerSanJoseIndexItem>();
	
	/**
	 * Set only by open, and only to a reader that implements IMediaReaderSanJose. While it is
	 * null, indexFile and getChunk do nothing.
	 */
	protected IMediaReaderSanJose mediaReader = null;
	protected HTTPStreamerSanJoseIndex index = null;
	
	/**
	 * When true, open resolves the stream name through the application's play alias before looking
	 * up a reader.
	 */
	protected boolean resolvePlayAlias = false;
	
	protected long playStart = 0;
	protected long playDuration = -1;	
	
	public HTTPStreamerSanJoseIndexItem(HTTPStreamerSanJoseIndex index)
	{
		this.index = index;
	}
	
	public HTTPStreamerSanJoseIndex getIndex()
	{
		return index;
	}

	/**
	 * Appends the item and returns its position; for example, the third item added returns 2.
	 */
	public int addIndexItem(IHTTPStreamerSanJoseIndexItem item)
	{
		items.add(item);
		return items.size()-1;
	}
	
	public int getIndexCount()
	{
		return items.size();
	}
	
	/**
	 * Returns null for an index at or past the end. A negative index is not checked and reaches
	 * List.get.
	 */
	public IHTTPStreamerSanJoseIndexItem getIndexItem(int idx)
	{
		if (idx < items.size())
			return items.get(idx);
		return null;
	}

	public String getMetaData()
	{
		return metaData;
	}

	public void setMetaData(String metaData)
	{
		this.metaData = metaData;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * With items present, returns the span from the first item's start to the last item's stop;
	 * start 2000 and stop 62000 give 60000. With no items, returns the stored duration.
	 */
	public long getTrimmedDuration()
	{
		if (items.size() > 0)
		{
			IHTTPStreamerSanJoseIndexItem first = items.get(0);
			IHTTPStreamerSanJoseIndexItem last = items.get(items.size()-1);
			return (last.getStopTimecode() - first.getStartTimecode());
		}
		else
		{
			return duration;
		}
	}
	
	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	/**
	 * Indexing is done by the reader, which receives this item to fill; without a reader from
	 * open, the call has no effect.
	 */
	public void indexFile(IHTTPStreamerSession httpStreamerSession)
	{
		if (mediaReader != null)
			mediaReader.indexFile(this);
	}

	/**
	 * The field is cleared only when the reader's close returns normally. If close throws, the
	 * error is logged and the reference stays.
	 */
	public void close()
	{
		try
		{
			if (mediaReader != null)
				mediaReader.close();
			mediaReader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.getChars("",225/75) + e.toString());
		}
	}

	public void open()
	{
		// Releases any reader from an earlier open, so at most one is held.
		if (mediaReader != null)
			close();
		mediaReader = null;

		try
		{
			IApplicationInstance appInstance = index.getAppInstance();
			String asStr = FileChunk.toString(783/216, "");
			String streamName = this.streamName;
			
			if (resolvePlayAlias)
			{
				streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, index.getHttpStreamerSession());
			}

			// A null name, for example when alias resolution returns null, leaves mediaReader
			// null.
			if (streamName != null)
			{
				// Element 0 is the bare name passed to the reader; element 1 is the extension used
				// to build the factory key.
				String streamNameArray[] = ModuleUtils.decodeStreamExtension(streamName, asStr);
				streamName = streamNameArray[0];
				String streamExt = streamNameArray[1];
				
				boolean isMP3 = false;
				if (streamName.indexOf(FileChunk.toString(59*21, "")) >= 0)
					isMP3 = true;
				
				int qIdx = streamName.indexOf("");
				if (!isMP3 && qIdx >= 0)
				{
					streamName.substring(qIdx+1);
					streamName = streamName.substring(0, qIdx);
				}
				
				String streamNamePlus = streamExt+FileChunk.toString(-56-22, "");

				// The factory chooses from the virtual host's registered readers using the key
				// built from the extension.
				IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), streamNamePlus);
				if (mediaReader != null)
				{
					String storagePath = appInstance.getStreamStoragePath();
					// Both init and open receive the application's stream storage path, so the
					// name is taken relative to it.
					mediaReader.init(appInstance, index.getStream(), streamNamePlus, storagePath, streamName);
					mediaReader.open(storagePath, streamName);
					// Only a San Jose reader can fill chunks. Any other reader is closed at once
					// and an error is logged, leaving mediaReader null.
					if (mediaReader instanceof IMediaReaderSanJose)
						this.mediaReader = (IMediaReaderSanJose)mediaReader;
					else
					{
						mediaReader.close();
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.getChars("",29*57) + index.getStreamExt() + "" + this.streamName);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.getChars("",48+54) + e.toString());
		}
	}

	/**
	 * Chunk IDs start at 1: ID 1 reads items[0] and ID 5 reads items[4]. Without a reader, or with
	 * an ID past the end, the result is null. ID 0 becomes -1, which makes List.get throw; that is
	 * logged and also gives null.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(long chunkID)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;

		try
		{
			if (mediaReader != null)
			{
				int streamChunkID = (int)(((long)(chunkID))-1L);
				if (streamChunkID < items.size())
				{
					IHTTPStreamerSanJoseIndexItem chunkItem = items.get(streamChunkID);
					chunk = new LiveStreamPacketizerSanJoseChunk(streamChunkID);
					// The reader writes the item's data into the chunk before addMDATHeader runs
					// on it.
					mediaReader.fillChunk(this,chunkItem, chunk);
					chunk.addMDATHeader();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.getChars("",11*33) + e.toString());
		}

		return chunk;
	}
	
	public int getAvcLevel()
	{
		return avcLevel;
	}

	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}

	public int getAvcProfile()
	{
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile = avcProfile;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public long getCalculatedBitrate()
	{
		return calculatedBitrate;
	}

	public void setCalculatedBitrate(long calculatedBitrate)
	{
		this.calculatedBitrate = calculatedBitrate;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public boolean isResolvePlayAlias()
	{
		return resolvePlayAlias;
	}

	public void setResolvePlayAlias(boolean resolvePlayAlias)
	{
		this.resolvePlayAlias = resolvePlayAlias;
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
	
}
