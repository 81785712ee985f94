package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrStreamManagerUtils 
{
	private static final Class<DvrStreamManagerUtils> loggerClass = DvrStreamManagerUtils.class;
	private static final Object lock = FileChunk.toString(95 - 94, "");
	
	/**
	 * Retrieve assigned stream store
	 * @param appInstance
	 * @param externalStreamName
	 * @param streamName
	 * @return IDvrStreamStore
	 */
	public static IDvrStreamStore getDvrStore(IApplicationInstance appInstance, String externalStreamName, String streamName)
	{
		IDvrStreamManager dvrMgr = getStreamManager(appInstance, externalStreamName, streamName, false);
		if(dvrMgr == null)
			return null;
		
		return dvrMgr.getStreamStore(streamName);
	}

	/**
	 * Retrieve IDvrStreamManger for stream. streamName may contain a version, in which case the base name is used
	 * @param appInstance
	 * @param externalStreamName
	 * @param streamName
	 * @param checkVersioning passed on to the stream map lookup
	 * @return IDvrStreamManger - may be null
	 */
	public static IDvrStreamManager getStreamManager(IApplicationInstance appInstance, String externalStreamName, String streamName, boolean checkVersioning)
	{
		String baseStreamName = null;
		
		MediaStreamMap streamMap = appInstance.getStreams();
		
		baseStreamName = DvrStreamManagerUtils.parseVersionedStreamForBase(streamName);
		if(baseStreamName == null)
			baseStreamName = streamName;
		
		
		IDvrStreamManager dvrMgr = getDvrManagerByStreamName(streamMap, externalStreamName, baseStreamName, checkVersioning);
		return dvrMgr;

	}
	
	/**
	 * Get an IDvrStreamManager by stream name
	 * @param streamMap
	 * @param externalStreamName
	 * @param streamName
	 * @param isStream
	 * @return The specified IDvrStreamManager or null
	 */
	public static IDvrStreamManager getDvrManagerByStreamName(MediaStreamMap streamMap, String externalStreamName, String streamName, boolean isStream)
	{
		IDvrStreamManager dvrMgr = null;
		
		if(streamName != null)
		{
			ILiveStreamPacketizer streamPacketizer = streamMap.getLiveStreamPacketizer(streamName, externalStreamName, isStream);
			if(streamPacketizer instanceof IDvrStreamManager)
				dvrMgr = (IDvrStreamManager)streamPacketizer;
		}
		
		return dvrMgr;
	}
	
	

	/**
	 * Get the default streaming store for a base stream name without version
	 * @param appInstance
	 * @param externalStreamName
	 * @param baseStreamName
	 * @return the default streaming store or null
	 */
	public static IDvrStreamStore getDefaultStreamingStore(IApplicationInstance appInstance, String externalStreamName, String baseStreamName)
	{
		IDvrStreamStore dvrStore = null;

		// get stream map
		MediaStreamMap streamMap = appInstance.getStreams();
		if (streamMap == null)
			return null;
		
		// get the stream manager
		IDvrStreamManager dvrMgr = getStreamManager(appInstance, externalStreamName, baseStreamName, true);
		if(dvrMgr != null && baseStreamName != null)
		{
			dvrStore = dvrMgr.getDefaultStreamingStore();
		}
		
		return dvrStore;
	}
	
	/**
	 * Determines the base stream name for a name appended with a version
	 * @param versionedStreamName Stream name with version
	 * @return baseStreamName without version or null if the name passed isn't a versioned stream name
	 */
	public static String parseVersionedStreamForBase(String versionedStreamName)
	{
		int versionPeriodPos = versionedStreamName.lastIndexOf('.');
		if(versionPeriodPos == -1)
			return null;
			
		if(versionedStreamName.length() <= versionPeriodPos+1)
			return null;
			
		String version = versionedStreamName.substring(versionPeriodPos+1);
		if(!version.matches(Base64.getChars("", 61 * 25)))
			return null;
		
		String baseStreamName = versionedStreamName.substring(0, versionPeriodPos);
		return baseStreamName;
	}
	
	/**
	 * Determines the version for a name appended with a version
	 * @param versionedStreamName Stream name with version
	 * @return version Integer (>= 0) or -1 if invalid
	 */
	public static int parseVersionedStreamForVersion(String versionedStreamName)
	{
		int version = -1;
		
		int versionPeriodPos = versionedStreamName.lastIndexOf('.');
		if(versionPeriodPos != -1)
		{
			String version_str = versionedStreamName.substring(versionPeriodPos+1);
			try 
			{
				version = Integer.parseInt(version_str);
			}
			catch (Exception ex)
			{
				version = -1;
			}
		}		
		
		return version;
	}
	
}
