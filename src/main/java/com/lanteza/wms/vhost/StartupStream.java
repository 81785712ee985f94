package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;

/**
 * The Class StartupStream.
 */
public class StartupStream
{
	
	/** The application name. */
	private String applicationName = Base64.getChars("",183);
	
	/** The media caster type. */
	private String mediaCasterType = Base64.getChars("",114);
	
	/** The stream name. */
	private String streamName = "";
	
	/**
	 *
	 * @return the applicationName
	 */
	public String getApplicationName()
	{
		return applicationName;
	}
	
	/**
	 *
	 * @param applicationName1 the applicationName to set
	 */
	public void setApplicationName(String applicationName1)
	{
		this.applicationName = applicationName1;
	}
	
	/**
	 *
	 * @return the mediaCasterType
	 */
	public String getMediaCasterType()
	{
		return mediaCasterType;
	}
	
	/**
	 *
	 * @param mediaCasterType1 the mediaCasterType to set
	 */
	public void setMediaCasterType(String mediaCasterType1)
	{
		this.mediaCasterType = mediaCasterType1;
	}
	
	/**
	 *
	 * @return the streamName
	 */
	public String getStreamName()
	{
		return streamName;
	}
	
	/**
	 *
	 * @param streamName1 the streamName to set
	 */
	public void setStreamName(String streamName1)
	{
		this.streamName = streamName1;
	}
}
