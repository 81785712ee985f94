/*
 * Serves a stored media file as a segmented HTTP stream, with optional encryption of each chunk.
 * init binds a disconnected stream to the session and reads the encryption settings. open creates
 * a media reader chosen by the stream extension. indexFile has that reader index the file, works
 * out the encryption info and stamps it on every index item; fillChunk later has the reader fill
 * each chunk and encrypts it with that item's info. The reader field is shared by open, indexFile,
 * fillChunk and close, and stays null when open fails, in which case indexing and filling skip the
 * reader.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;

public class HTTPStreamerCupertinoIndexFile extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Set only by open, and only when the factory's reader implements IMediaReaderCupertino; null
	 * otherwise and after close.
	 */
	private IMediaReaderCupertino mediaReader = null;
	private String encKeyUrlPrefix = null;
	private String encKeyServerUrl = null;
	/**
	 * Header and footer frame sets for video chunks and for audio-only chunks; fillChunk passes
	 * one pair to the reader and getID3Bitrate measures the same pair.
	 */
	private ID3Frames id3HeaderFrames = new ID3Frames();
	private ID3Frames id3FooterFrames = new ID3Frames();
	private ID3Frames id3HeaderAudioFrames = new ID3Frames();
	private ID3Frames id3FooterAudioFrames = new ID3Frames();
	/**
	 * When true, the module callback decides the encryption info for the file and for each chunk,
	 * and the key URL prefix is not used.
	 */
	private boolean encKeyCallbackEnabled = false;
	private String requestPath = null;

	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean isAudio)
	{
		((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnFillChunkStart(this, item, chunk, isAudio);
		
		ID3Frames id3FramesHeader = isAudio?id3HeaderAudioFrames:id3HeaderFrames;
		ID3Frames id3FramesFooter = isAudio?id3FooterAudioFrames:id3FooterFrames;

		if (mediaReader != null)
			mediaReader.fillChunk((HTTPStreamerApplicationContextCupertinoStreamer)appContext, this, item, chunk, isAudio, id3FramesHeader, id3FramesFooter);
		
		// encrypt the chunk		
		CupertinoEncInfo chunkEncInfo = item.getEncInfo();			
		// Items get their info in indexFile, so a null here sends the chunk unencrypted; the mode
		// 3 callback runs before encryptChunk so the module sees the info that will be used.
		if (chunkEncInfo != null)
		{
			if (encKeyCallbackEnabled)
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk(((HTTPStreamerSessionCupertino)httpStreamerSession), this, chunkEncInfo, chunk.getChunkIndex(), 3);
			LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk,chunkEncInfo);
		}

		((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnFillChunkEnd(this, item, chunk, isAudio);
	}

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String streamName, String streamExt, String streamFileName, long length, long endMarker)
	{
		// super.init runs first; appInstance, read below, is not assigned in this class.
		super.init(appContext, httpStreamerSession, streamName, streamExt, streamFileName, length, endMarker);
		
        // A disconnected stream has no live source; it gives the media reader a stream bound to
        // the application's stream map, the file name and the session.
        stream = new MediaStreamDisconnected();

        MediaStreamMap streams = appInstance.getStreams();
        stream.init(streams, 0, new WMSProperties());
        stream.setName(streamFileName, null, streamExt, null, 0, -1, 1);
        
        stream.setHTTPStreamerSession(httpStreamerSession);
        
    	// Kept because indexFile URL-encodes it into the key URL.
    	this.requestPath = streamName;
    	
		// pull in any module parameters related to encryption
		WMSProperties props = appContext.getProperties();
		WMSProperties appProps = appInstance.getProperties();		
		
		// Each setting is read from the context properties, then from the application properties
		// with the context value as default, so the application value wins when both are set and
		// the field's initial value stays when neither is.
		encKeyUrlPrefix = props.getPropertyStr(Base64.getChars("", -33 - -41),encKeyUrlPrefix);
		encKeyUrlPrefix = appProps.getPropertyStr(Base64.getChars("", 110 - 42),encKeyUrlPrefix);
		
		encKeyServerUrl = props.getPropertyStr(FileChunk.toString(346 / 96, ""),encKeyServerUrl);
		encKeyServerUrl = appProps.getPropertyStr(Base64.getChars("", 29 - 19),encKeyServerUrl);
		
		encKeyCallbackEnabled = props.getPropertyBoolean(FileChunk.toString(70 + 54, ""),encKeyCallbackEnabled);
		encKeyCallbackEnabled = appProps.getPropertyBoolean(FileChunk.toString(1146 / 166, ""),encKeyCallbackEnabled);

	}

	public void indexFile(IHTTPStreamerSession httpSession)
	{
		if (mediaReader != null)
			mediaReader.indexFile(this);

		// Used only by the log lines below.
		String streamKey = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
			
		// encryption handling 
		if (encKeyCallbackEnabled)
		{
			CupertinoEncInfo newEncInfo = new CupertinoEncInfo();
			// Mode 1 asks for file-level info with chunk index -1; encInfo is replaced only if the
			// module made the info valid.
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk(((HTTPStreamerSessionCupertino)httpSession), this, newEncInfo, -1, 1);
			if(newEncInfo.isValid())
			{
				this.encInfo = newEncInfo;
			}
		}		
		else
		{
			// Without a prefix, the info comes from the utility lookup by stream name; with a
			// prefix, the key comes from the virtual host's streamer context and the URL is built
			// from the prefix, application name, instance name and encoded request path.
			if(this.encKeyUrlPrefix == null)
			{
				this.encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			}		
			else
			{
				byte[] encKey= appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName) ;
				if (encKey != null)
				{					
					// Without a session the create callback is skipped, but the key is still used.
					if(httpSession != null)
					{
						appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateVOD(((HTTPStreamerSessionCupertino)httpSession), encKey);
					}
					
			    	String encUrlPrefix = encKeyUrlPrefix;
			    	if (!encUrlPrefix.endsWith(""))
			    		encUrlPrefix = encUrlPrefix + "";
			    	String liveEncKeyUrl = encUrlPrefix + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(requestPath) + Base64.getChars("", 677 / 100);
			    	
			    	encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, liveEncKeyUrl);
			    	encInfo.setInternal(true);
				}
			}			
		}
						
		if(encInfo != null)
		{
			if(encInfo.getEncKey() != null)
			{		    	
	           	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars("", 35 * 17)+streamKey+Base64.getChars("", 32 + 50)+encInfo.getEncKey().substring(28));
			}
			
			if(encInfo.getEncUrl() != null)
			{
	           	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars("", 94 - 42)+streamKey+FileChunk.toString(74 + 92, "")+encInfo.getEncUrl());
			}
		}	
		
		// Every item gets an info; without the callback all items share encInfo, which may be
		// null.
		Iterator<IHTTPStreamerCupertinoIndexItem> iter = items.iterator();
		long chunkCount = 0;
		CupertinoEncInfo currentEncInfo = encInfo;
		while(iter.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem nextItem = iter.next();
			
			if (encKeyCallbackEnabled)
			{
				CupertinoEncInfo nextEncInfo = null;
				if(encInfo == null)
				{
					nextEncInfo = new CupertinoEncInfo();
				}
				else
				{
					// Each mode 2 callback works on its own copy, with chunk indexes counted from
					// 1, so module edits never touch encInfo.
					nextEncInfo = (CupertinoEncInfo)encInfo.clone();
				}
			
				chunkCount++;
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk(((HTTPStreamerSessionCupertino)httpSession), this, nextEncInfo, chunkCount, 2);
				
				// An invalid result keeps the previous chunk's info: if chunk 2 gets a valid new
				// key and chunk 3's result is invalid, chunk 3 reuses chunk 2's; an equal result
				// keeps the same instance.
				if(nextEncInfo.isValid() && !nextEncInfo.equals(currentEncInfo))
				{
					currentEncInfo = nextEncInfo;
				}
			}
			
			nextItem.setEncInfo(currentEncInfo);
		}
	}
	
	@Override
	public void close()
	{
		super.close();

		try
		{
			if (mediaReader != null)
				mediaReader.close();
			mediaReader = null;
		}
		catch (Exception e)
		{
	       	WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(FileChunk.toString(94 + 20, "")+e.toString());
		}
	}

	@Override
	public void open()
	{
		super.open();

		// A reader from an earlier open is closed first, through close(), which also runs
		// super.close().
		if (mediaReader != null)
			close();
		mediaReader = null;

		try
		{
			// The reader type is the stream extension plus a fixed suffix, looked up in the
			// virtual host's reader registry.
			String mediaReaderType = streamExt+FileChunk.toString(27 * 3, "");
			
			IMediaReader ms = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), mediaReaderType);
			if (ms != null)
			{
				IApplicationInstance appInstance = stream.getStreams().getAppInstance();
				String root = appInstance.getStreamStoragePath();
				
				ms.init(appInstance, stream, mediaReaderType, root, streamName);
				ms.open(root, streamName);

				// A reader that cannot fill chunks is closed and logged, and mediaReader stays
				// null.
				if (ms instanceof IMediaReaderCupertino)
					mediaReader = (IMediaReaderCupertino)ms;
				else
				{
					ms.close();
			       	WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.getChars("", 13 * 49)+streamExt+""+streamName);
				}
			}
		}
		catch (Exception e)
		{
	       	// Failures while creating or opening the reader are logged, so open does not throw
	       	// them.
	       	WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.getChars("", 3 - 9)+e.toString());
		}
	}

	@Override
	public int getID3Bitrate(boolean isAudio)
	{
		int bitrate = 0;
		ID3Frames id3FramesHeader = isAudio?id3HeaderAudioFrames:id3HeaderFrames;
		ID3Frames id3FramesFooter = isAudio?id3FooterAudioFrames:id3FooterFrames;
		
		// Adds the bits of header and footer frames per chunk spread over the target duration;
		// long math prevents overflow. Example: 500 and 250 bytes with a target of 10000 give
		// 500*8*1000/10000 = 400 plus 200, so 600. A target of zero or less returns 0, avoiding a
		// division by zero.
		if (chunkDurationTarget > 0)
		{
			bitrate += (int)(id3FramesHeader.getSize() * 8L * 1000L / chunkDurationTarget);
			bitrate += (int)(id3FramesFooter.getSize() * 8L * 1000L / chunkDurationTarget);
		}
			
		return bitrate;
	}
	
	public IMediaReaderCupertino getMediaReader()
	{
		return mediaReader;
	}

	/**
	 * Returns the same objects fillChunk hands to the reader, so changes made through them show in
	 * later chunks and in getID3Bitrate.
	 */
	@Override
	public ID3Frames getID3FramesHeader()
	{
		return id3HeaderFrames;
	}

	@Override
	public ID3Frames getID3FramesFooter()
	{
		return id3FooterFrames;
	}

	@Override
	public ID3Frames getID3FramesHeaderAudio()
	{
		return id3HeaderAudioFrames;
	}

	@Override
	public ID3Frames getID3FramesFooterAudio()
	{
		return id3FooterAudioFrames;
	}
}
