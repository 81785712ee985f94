/*
 * Builds a media stream for a stream type name. It reads the type's definition from the virtual
 * host, instantiates the named class, gives it the application instance's packetizer, transcoder
 * and DVR recorder lists, and initializes it. If the definition names a play class, it then
 * creates a player, initializes it and attaches it to the stream.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.StreamItem;

public class MediaStreamFactory 
{
	public static IMediaStream createStream(String streamType, MediaStreamMap streams, int extendedStreamId) 
	{    
		IMediaStream newStream = null;
		IApplicationInstance appInstance = streams.getAppInstance();
		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		
		if(streamDef == null)
		{
			// An unknown stream type is only logged, and the method returns null.
			WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.getChars("", -44 - 34)+streamType);
		}
		else
		{
			try 
			{  
				Class streamClass = Class.forName(streamDef.getBaseClass());
				if(streamClass == null)
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.getChars("", 12 + 41)+streamDef.getBaseClass());
				else
				{
					newStream = (IMediaStream)streamClass.newInstance();
					if(newStream == null)
						WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.getChars("", 120 + 15)+streamDef.getBaseClass());
					else
					{
						// The type and lists are set before init, so init can already use them.
						newStream.setStreamType(streamType);
						newStream.setLiveStreamPacketizerList(appInstance.getLiveStreamPacketizerList());
						newStream.setLiveStreamTranscoderList(appInstance.getLiveStreamTranscoderList());
						newStream.setDvrRecorderList(appInstance.getDvrRecorderList());
						
						newStream.init(streams, extendedStreamId, streamDef.getProperties());
							
						// A null or empty play class leaves the stream without a player.
						String strPlay = streamDef.getPlayClass();
						if(strPlay != null && strPlay.length() != 0)
						{
							Class playClass = Class.forName(strPlay);
							if(playClass == null)
								WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.toString(468 / 109, "")+strPlay);
							else
							{
								IMediaStreamPlay player = (IMediaStreamPlay)playClass.newInstance();
								if(player == null)
									WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.getChars("", -44 - 4)+strPlay);
								else
								{
									player.init(newStream, streams);
									newStream.setPlayer(player);
								}	
							}
						}
					}
				}
			}
			catch (Exception e) 
			{
				// An exception thrown after the stream was created, such as a missing play class,
				// is logged with its stack trace, and the stream is still returned, without a
				// player.
				WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.toString(229 / 61, "")+streamType + FileChunk.toString(292 / 72, "")+e.toString());
				e.printStackTrace();
			}    
		}
		
		return newStream;
	}
 
}
