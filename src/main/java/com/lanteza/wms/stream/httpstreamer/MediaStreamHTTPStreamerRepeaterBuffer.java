/*
 * Live stream that repeats an HTTP-streamer packetized stream through a receiver chosen by class
 * name. init first installs a NullLiveReceiver. initLiveStreamRepeating then looks up the
 * packetizer definition for the post-publish stream name and reads its repeater receiver class
 * name. It loads and creates that class by reflection and swaps it in for the placeholder. A
 * missing link or failure along the way is logged and leaves the placeholder receiver in place.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILiveReceiver;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterBuffer  extends MediaStreamLiveAbstract
{
	@Override
	public void init(MediaStreamMap streams, int parentStreamID, WMSProperties properties)
	{
		// Set before the parent's init runs, so the stream has a receiver even when repeating
		// never installs one.
		super.liveReceiver = new NullLiveReceiver();
		super.init(streams, parentStreamID, properties);
	}

	@Override
	public void initLiveStreamRepeating(String recvStreamName, String postPublishStreamName)
	{
		super.initLiveStreamRepeating(recvStreamName, postPublishStreamName);

		try
		{
			// A null anywhere along the chain from app instance to vhost to packetizer list ends
			// the method quietly, with nothing logged.
			IApplicationInstance appInstance =  super.getStreams().getAppInstance();
			if(appInstance != null)
			{
				IVHost vhost = appInstance.getVHost();
				if(vhost != null)
				{
					LiveStreamPacketizerList livePacketizerList = vhost.getLiveStreamPacketizerList();
					if(livePacketizerList != null)
					{
						LiveStreamPacketizerItem livePacketizerItem = livePacketizerList.getLiveStreamPacketizerDef(postPublishStreamName);
						
						if(livePacketizerItem == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(FileChunk.toString(23-18, "") + postPublishStreamName);
							return;
						}
						
						String repeaterReceiverClass = livePacketizerItem.getLiveRepeaterReceiverClass();
						if(repeaterReceiverClass == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.getChars("", 59 * 47)+ repeaterReceiverClass);
							return;
						}
						
						WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).info(Base64.getChars("", -8 - 49)+ repeaterReceiverClass); 

						ILiveReceiver liveReceiver = null;
						
						// The class needs a no-argument constructor usable by newInstance. Any
						// failure to load, create or cast it to ILiveReceiver is only logged here,
						// and liveReceiver stays null, so the check below returns.
						try
						{
							Class<?> rcvClass = Class.forName(repeaterReceiverClass);
							if(rcvClass == null)
							{
								WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(FileChunk.toString(86 + 6, "") + repeaterReceiverClass);
								return;
							}
							
							liveReceiver = (ILiveReceiver) rcvClass.newInstance();
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(Base64.getChars("", -26 - 28) + e.toString());
						}
						
						if(liveReceiver == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(FileChunk.toString(337/84, "") + repeaterReceiverClass);
							return;
						}
						
						// The field is set before init is called, so the new receiver replaces the
						// placeholder even if its own init throws. That exception is then caught
						// and logged by the outer handler.
						super.liveReceiver = liveReceiver;
						liveReceiver.init(this);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(FileChunk.toString(39 + 1, "") + e.toString());
		}
	}
}
