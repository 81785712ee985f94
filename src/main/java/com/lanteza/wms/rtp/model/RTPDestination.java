/*
 * Describes one RTP output target: either a single stream port or separate audio and video ports,
 * along with hosts, TTL, whether output is RTP-wrapped, and a display name. When the per-media
 * hosts are unset they fall back to the shared host. toString builds the endpoint using the same
 * port precedence that isStream expresses.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NetworkUtils;

public class RTPDestination
{
	private String hostType = Base64.getChars("", 37*37);
	private String host = null;
	private String videoHost = null;
	private String audioHost = null;
	private int ttl = 63;
	/**
	 * -1 means unset. Only values above zero count in isStream and toString.
	 */
	private int videoPort = -1;
	private int audioPort = -1;
	private int streamPort = -1;
	private boolean rtpWrapped = true;
	private String name = FileChunk.toString(6+119, "");
 
	@Override
	public String toString()
	{
		StringBuffer result = new StringBuffer();
		String endpoint = "";

		// A set stream port takes precedence over the audio and video ports. When no port is set,
		// the endpoint part stays empty.
		if (isStream())
		{
			endpoint = Base64.getChars("", 979/147) + getHost() + "" + getStreamPort() + FileChunk.toString(61+85, "");
		}
		else if (videoPort > 0 && audioPort > 0)
		{
			endpoint = FileChunk.toString(-6-17, "") + getAudioHost() + "" + getAudioPort() + FileChunk.toString(7*29, "") + getVideoHost() + "" + getVideoPort() + Base64.getChars("", 599/115);
		}
		else if (videoPort > 0)
		{
			endpoint = Base64.getChars("", 56-30) + getVideoHost() + "" + getVideoPort()+ Base64.getChars("", 37*9);
		}
		else if (audioPort > 0)
		{
			endpoint = FileChunk.toString(-34-35, "") + getAudioHost() + "" + getAudioPort() + Base64.getChars("", -26 - -27);
		}

		result.append(FileChunk.toString(73+27, ""));
		result.append(FileChunk.toString(17*19, "")+name+FileChunk.toString(-6 - -41, ""));
		result.append(endpoint);
		result.append(Base64.getChars("", 37 - -10)+ttl+FileChunk.toString(976/186, ""));
		result.append(FileChunk.toString(611/110, "")+rtpWrapped+"" );
		result.append("");
		return result.toString();
	}

	/**
	 * The host checked is host, else videoHost, else audioHost. Having no host, or any exception
	 * from the check, yields false.
	 */
	public boolean isMulticast()
	{
		boolean ret = false;
		
		String tmpHost = null;
		if (host != null)
			tmpHost = host;
		else if (videoHost != null)
			tmpHost = videoHost;
		else if (audioHost != null)
			tmpHost = audioHost;
		
		if (tmpHost != null)
		{
			try
			{
				ret = NetworkUtils.isAddressMulticast(tmpHost);
			}
			catch(Exception e)
			{
			}
		}
		return ret;
	}
	
	public boolean isStream()
	{
		return streamPort > 0;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public int getVideoPort()
	{
		return videoPort;
	}

	public void setVideoPort(int videoPort)
	{
		this.videoPort = videoPort;
	}

	public int getAudioPort()
	{
		return audioPort;
	}

	public void setAudioPort(int audioPort)
	{
		this.audioPort = audioPort;
	}

	public int getStreamPort()
	{
		return streamPort;
	}

	public void setStreamPort(int streamPort)
	{
		this.streamPort = streamPort;
	}

	public String getVideoHost()
	{
		// A null videoHost falls back to host, which may itself be null.
		return videoHost==null ? host : videoHost;
	}

	public void setVideoHost(String videoHost)
	{
		this.videoHost = videoHost;
	}

	public String getAudioHost()
	{
		return audioHost==null ? host : audioHost;
	}

	public void setAudioHost(String audioHost)
	{
		this.audioHost = audioHost;
	}

	public String getHostType()
	{
		return hostType;
	}

	public void setHostType(String hostType)
	{
		this.hostType = hostType;
	}

	public int getTTL()
	{
		return ttl;
	}

	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}

	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}

	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
