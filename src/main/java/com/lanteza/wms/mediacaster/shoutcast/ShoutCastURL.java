/*
 * Mutable holder for a server address, port, path and optional query, which it renders either as
 * path plus query or as a full address string.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;

public class ShoutCastURL
{

	private String ip = null;
	private int port = -1;
	private String path = null;
	private String query = null;

	public ShoutCastURL(String ip, int port, String path)
	{
		this.ip = ip;
		this.port = port;
		this.path = path;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public String getPath()
	{
		return path;
	}
	
	public String getPathWithQuery()
	{
		// The query and its '?' are added only when query is not null, so an empty query still
		// yields a trailing '?'.
		return path+(query==null?"":"?"+query); 
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}
	
	public String toString()
	{
		return FileChunk.toString(-45 - 17, "")+ip+":"+port+path+(query==null?"":"?"+query);
	}

	public String getQuery()
	{
		return query;
	}

	public void setQuery(String query)
	{
		this.query = query;
	}
}
