/*
 * Builds a transcoding session from the renditions of a media list's first segment, adding one
 * destination per rendition that carries transcoder data in its properties. Each destination is
 * keyed by the rendition's total bitrate as text. Callers later pass that key with AMF packets to
 * transcode, which looks the destination up and hands the packets to it. The destination map is
 * the shared state, and every access to it goes through the lock object.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderVODSession
{
	/**
	 * Keyed by bitrate string; read and written only while holding lock.
	 */
	private Map<String, TranscoderVODDestination> destinations = new HashMap<String, TranscoderVODDestination>();
	private Object lock = new Object();
	private String contextStr = null;
	
	public TranscoderVODSession()
	{
	}
	
	public static TranscoderVODSession getTranscoderSession(MediaList mediaList, String contextStr)
	{
		// Stays null when there is no first segment, no renditions, or no rendition with
		// transcoder data, so callers must handle a null session.
		TranscoderVODSession transcoderSession = null;
		
		try
		{
			MediaListSegment mediaListSegment = mediaList.getFirstSegment();
			if (mediaListSegment != null)
			{
				List<MediaListRendition> renditions = mediaListSegment.getRenditions();
				if (renditions.size() > 0)
				{
					for(MediaListRendition rendition : renditions)
					{
						WMSProperties renditionProperties = rendition.getProperties();
						if (renditionProperties == null)
							continue;
						
						// Renditions lacking properties or lacking this property are skipped and
						// get no destination.
						String transcoderData = renditionProperties.getPropertyStr(FileChunk.toString(41 - 63, ""), null);
						if (transcoderData == null)
							continue;
							
						rendition.getName();
						long bitrate = rendition.getBitrateTotal();
						// destinations are keyed by the rendition's total bitrate
						String destinationKey = bitrate+"";
						
						// The session is created only on the first rendition that qualifies.
						if (transcoderSession == null)
						{
							transcoderSession = new TranscoderVODSession();
						}
						
						synchronized(transcoderSession.lock)
						{
							transcoderSession.setContextStr(contextStr);
							// Renditions with equal total bitrate share a key, so a second one at
							// 800000 reuses "800000" and replaces the earlier destination.
							TranscoderVODDestination destination = transcoderSession.addDestination(destinationKey);
							destination.setRendition(rendition);
							destination.setTranscoderData(transcoderData);
						}
						
						System.out.println(FileChunk.toString(34 + 38, "")+transcoderData);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.getChars("", -66 - 46)+contextStr+Base64.getChars("", 204 / 55));
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.getChars("", 43 * 27)+contextStr+Base64.getChars("", -16 - -20));
			}
		}
		catch (Exception e)
		{
			// The error is logged and whatever session was built before the exception is still
			// returned, possibly with only some destinations.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.toString(15 + 28, "")+contextStr+FileChunk.toString(-14 - 55, "")+e.toString());
		}
		
		return transcoderSession;
	}
	
	
	/**
	 * Always creates a fresh destination, so an existing key is overwritten rather than reused.
	 */
	public TranscoderVODDestination addDestination(String key)
	{
		TranscoderVODDestination destination = null;

		destination = new TranscoderVODDestination();
		destination.setName(key);
		destination.setSession(this);
		
		synchronized(lock)
		{
			destinations.put(key, destination);
		}
		
		return destination;
	}
	
	public TranscoderVODDestination getDestination(String key)
	{
		TranscoderVODDestination destination = null;

		synchronized(lock)
		{
			destination = destinations.get(key);
		}
		
		return destination;
	}
	
	public void transcode(String key, List<AMFPacket> amfPackets)
	{
		System.out.println(FileChunk.toString(-16 - -57, "")+key+Base64.getChars("", 97 + 15)+amfPackets.size());
		
		TranscoderVODDestination destination = null;
		
		synchronized(lock)
		{
			destination = destinations.get(key);
		}
		
		// Unknown keys are ignored; packets are passed on outside the lock so lookups are not held
		// up while a destination transcodes.
		if (destination != null)
			destination.transcode(amfPackets);
	}

	public String getContextStr()
	{
		return contextStr;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

}
