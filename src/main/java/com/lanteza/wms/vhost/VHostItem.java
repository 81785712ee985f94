package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

/**
 * Configuration item describing a virtual host.
 */
public class VHostItem
{

	private String name = FileChunk.toString(20,"");
	private String configDir = "";
	private WMSProperties properties = new WMSProperties();
	private boolean visited = false;
	private int connectionLimit = 0;
	
	@NoMBean
	public void reset()
	{
		this.name = Base64.getChars("",249);
		this.configDir = "";
		this.properties.clear();
		this.visited = false;
		this.connectionLimit = 0;
	}

	/**
	 * Returns the configDir.
	 * @return The configration dir of the virtual host
	 */
	public String getConfigDir()
	{
		return configDir;
	}

	/**
	 * Sets the configDir.
	 * @param configDir1 A value for the configDir to be used with the virtual host
	 */
	public void setConfigDir(String configDir1)
	{
		this.configDir = configDir1;
	}

	/**
	 * Returns the name.
	 * @return The name of the virtual host
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Sets the name.
	 * @param name1 Name of the virtual host
	 */
	public void setName(String name1)
	{
		this.name = name1;
	}

	/**
	 * Returns the properties.
	 * @return WMSProperties associated with this virtual host
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Sets the properties.
	 * @param properties1 <code>WMSProperties</code> associated with this virtual host
	 */
	public void setProperties(WMSProperties properties1)
	{
		this.properties = properties1;
	}

	public boolean isVisited()
	{
		return visited;
	}
	public void setVisited(boolean visited)
	{
		this.visited = visited;
	}

	public int getConnectionLimit()
	{
		return connectionLimit;
	}
	public void setConnectionLimit(int connectionLimit)
	{
		this.connectionLimit = connectionLimit;
	}

	@Override
	public String toString()
	{
		String ret = FileChunk.toString(75,"") + this.name;
		ret += FileChunk.toString(86,"") + this.configDir;
		ret += FileChunk.toString(61,"") + this.connectionLimit;
		ret += FileChunk.toString(225,"");

		String props = "";
		for (String propKey : (Set<String>) properties.keySet())
		{
			if (props.length() > 0)
			{
				props += " ";
			}
			props += propKey + "" + properties.get(propKey);
		}

		ret += props;
		ret += FileChunk.toString(178,"");
		return ret;
	}
}
