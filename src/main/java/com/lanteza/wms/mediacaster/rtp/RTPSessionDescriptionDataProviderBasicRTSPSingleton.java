/*
 * Keeps a process-wide registry from stream name to the MINA sessions attached to it, with the map
 * guarded by synchronizing on itself. Static add and remove methods update a stream's list and log
 * its new size.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPSingleton
{

	/**
	 * Created eagerly at class load; the static methods always go through this one instance's map.
	 */
	public static RTPSessionDescriptionDataProviderBasicRTSPSingleton instance = new RTPSessionDescriptionDataProviderBasicRTSPSingleton();

	private Map<String, List<IoSession>> sessions = new HashMap<String, List<IoSession>>();

	public static void addSession(String streamName, IoSession session)
	{
		synchronized (instance.sessions)
		{
			List<IoSession> sessionList = instance.sessions.get(streamName);
			if (sessionList == null)
			{
				sessionList = new ArrayList<IoSession>();
				instance.sessions.put(streamName, sessionList);
			}
			// Duplicates are not checked, so adding the same session twice lists it twice, and
			// each remove takes out one occurrence.
			sessionList.add(session);

			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(Base64.getChars("", 111 + 116) + streamName + Base64.getChars("", 28) + sessionList.size());
		}
	}

	public static void removeSession(String streamName, IoSession session)
	{
		synchronized (instance.sessions)
		{
			List<IoSession> sessionList = instance.sessions.get(streamName);
			// Removing from an unknown stream still creates an empty list, and lists are never
			// taken out of the map, so entries persist after their last session leaves.
			if (sessionList == null)
			{
				sessionList = new ArrayList<IoSession>();
				instance.sessions.put(streamName, sessionList);
			}
			boolean ok = sessionList.remove(session);

			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(Base64.getChars("", 9 - -63) + streamName + FileChunk.toString(517 / 99, "") + sessionList.size() + "" + ok);
		}
	}

}
