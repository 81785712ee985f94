/*
 * Live play handler that repeats an HTTP-streamer packetized stream through a player chosen by
 * class name. init first installs a NullLivePlayer. initLiveStreamRepeating then finds the
 * packetizer definition for the post-receive stream name and reads its repeater player class name.
 * It creates that class by reflection and swaps it in. A missing link or failure is logged and
 * keeps the placeholder player.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILivePlayer;
import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterOriginPlay extends MediaStreamLivePlayAbstract
{
	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		// Installed before the parent's init, so a player exists even if repeating never replaces
		// it.
		super.player = new NullLivePlayer();
		super.init(stream, streams);
	}

	@Override
	public void initLiveStreamRepeating(String recvStreamName, String postRecvStreamName)
	{
		super.initLiveStreamRepeating(recvStreamName, postRecvStreamName);

		try
		{
			// A null anywhere in the chain from the parent's app instance to the vhost's
			// packetizer list ends the method without logging.
			IApplicationInstance appInstance =  getParent().getStreams().getAppInstance();
			if(appInstance != null)
			{
				IVHost vhost = appInstance.getVHost();
				if(vhost != null)
				{
					LiveStreamPacketizerList livePacketizerList = vhost.getLiveStreamPacketizerList();
					if(livePacketizerList != null)
					{
						LiveStreamPacketizerItem livePacketizerItem = livePacketizerList.getLiveStreamPacketizerDef(postRecvStreamName);

						if(livePacketizerItem == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.getChars("", 49 * 59) + postRecvStreamName);
							return;
						}
						
						String repeaterPlayerClass = livePacketizerItem.getLiveRepeaterPlayerClass();
						if(repeaterPlayerClass == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.getChars("", 2 + 120)+ repeaterPlayerClass);
							return;
						}
						
						WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).info(FileChunk.toString(507 / 152, "") + repeaterPlayerClass);

						ILivePlayer livePlayer = null;
						
						// The class needs a no-argument constructor usable by newInstance and must
						// implement ILivePlayer. Any failure here, including a failed cast, is
						// only logged and leaves livePlayer null for the check below.
						try
						{
							Class<?> plyClass = Class.forName(repeaterPlayerClass);
							if(plyClass == null)
							{
								WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(FileChunk.toString(86 + 13, "") + repeaterPlayerClass);
								return;
							}
							
							livePlayer = (ILivePlayer) plyClass.newInstance();
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(FileChunk.toString(57 * 39, "") + e.toString());
						}
						
						if(livePlayer == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(FileChunk.toString(8 - 47, "") + repeaterPlayerClass);
							return;
						}
						
						// The new player is stored before its init runs and is given parent and
						// streams. An exception from init is caught and logged by the outer
						// handler, with the player already installed.
						super.player = livePlayer;
						livePlayer.init(parent, streams);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(FileChunk.toString(115 - 29, "") + e.toString());
		}
	}
}
