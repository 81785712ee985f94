/*
 * Holds the settings for one listening endpoint: the port, an optional host name or IP resolved to
 * an InetAddress, a processor count, SSL settings, socket tuning through an owned HostPortConfig,
 * and the HTTP providers and streamer adapter IDs attached to it. The address setters resolve the
 * name at once, and an empty string clears the address. When no address is set, the string
 * accessors return a fixed placeholder in place of a name. Acceptor setup is delegated to the
 * HostPortConfig, and the suspended flag is only stored here.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

public class HostPort
{
	private int port = 0;
	private String sslFactoryClass = "";
	private HostPortSSLConfig sslConfig = null;
	/**
	 * A null address means no specific address; either setter puts it back to null when given an
	 * empty string.
	 */
	private InetAddress address = null;
	private int processorCount = 1;
	private String domainName = null;
	private String ipAddress = null;
	private HostPortConfig configuration = new HostPortConfig();
	private List<IHTTPProvider> httpProviders = new ArrayList<IHTTPProvider>();
	private List<String> httpStreamerAdapterIDs = null;
	private boolean suspended = false;
 
	/**
	 * The text is stored before resolution, so domainName keeps it even if the lookup fails. On
	 * failure the error is logged and address keeps its previous value. A null argument makes
	 * equals throw; that is caught and logged the same way.
	 */
	public void setDomainName(String domainName)
	{
		try
		{
			this.domainName = domainName;        	
			if (domainName.equals(""))
			{
				address = null;
			}
			else
			{
				address = InetAddress.getByName(domainName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(Base64.getChars("",(18-26))+e.toString());
		}
	}
	
	 
	public InetAddress getAddress()
	{
		return address;
	}
	
	 
	public String getAddressStr()
	{
		String address = "";
		
		if (this.address == null)
		{
			address = FileChunk.toString((13*35),"");
		}
		else if (domainName != null)
		{
			address = domainName;
		}
		else if (ipAddress != null)
		{
			address = ipAddress;
		}
		
		return address;
	}
	
	 
	public String getAddressRawStr()
	{
		String address = "";
		
		if (this.address == null)
		{
			address = FileChunk.toString((45*47),"");
		}
		else if (domainName != null)
		{
			address = domainName;
		}
		else if (ipAddress != null)
		{
			address = ipAddress;
		}
		
		return address;
	}
	 
	/**
	 * Resolution works as in setDomainName, but from the IP text. A null argument makes equals
	 * throw, which is caught and logged, leaving ipAddress null and address unchanged.
	 */
	public void setIpAddress(String ipAddress)
	{
		try
		{
			this.ipAddress = ipAddress;        	
			if (ipAddress.equals(""))
			{
				address = null;
			}
			else if (ipAddress != null) 
			{
				address = InetAddress.getByName(ipAddress);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(FileChunk.toString((-18-5),"")+e.toString());
		}
	}
	
	 
	public int getPort()
	{
		return port;
	}
	
	 
	public void setPort(int port)
	{
		this.port = port;
	}
	
	
	public String getSslFactoryClass()
	{
		return sslFactoryClass;
	}


	 
	public void setSslFactoryClass(String sslFactoryClass)
	{
		this.sslFactoryClass = sslFactoryClass;
	}

	 
	public int getProcessorCount()
	{
		return this.processorCount;
	}
	
	 
	public void setProcessorCount(int processorCount)
	{
		this.processorCount = processorCount;
	}

	/**
	 * Both branches choose the address the same way as getAddressStr and concatenate the port with
	 * no separator, so domain "myhost" and port 8080 give "myhost8080".
	 */
	public String toString(boolean showIP)
	{
		String out = "";
		if (showIP)
		{
			String address = "";
			
			if (this.address == null)
			{
				address = FileChunk.toString((12-2),"");
			}
			else if (domainName != null)
			{
				address = domainName;
			}
			else if (ipAddress != null)
			{
				address = ipAddress;
			}
			
			out = address+""+port;
		}
		else
		{
			String address = "";
			
			if (this.address == null)
			{
				address = FileChunk.toString((37*63),"");
			}
			else if (domainName != null)
			{
				address = domainName;
			}
			else if (ipAddress != null)
			{
				address = ipAddress;
			}
			
			out = address+""+port;
		}
		return out;
	}
	
	@Override
	public String toString()
	{
		return toString(false);
	}

	/**
	 * Returns the owned config object itself, so changes to it affect later
	 * configureSocketAcceptor calls.
	 */
	public HostPortConfig getConfiguation()
	{
		return configuration;
	}
	
	public void configureSocketAcceptor(SocketAcceptorConfig acceptorConfig)
	{
		configuration.configureSocketAcceptor(acceptorConfig);
	}
	
	/**
	 * Returns the internal list rather than a copy, so callers that add to or remove from it
	 * change this endpoint's providers.
	 */
	public List<IHTTPProvider> getHttpProviders()
	{
		return httpProviders;
	}
	
	public void addHttpProvider(IHTTPProvider httpProvider)
	{
		httpProviders.add(httpProvider);
	}

	/**
	 * The IHTTPProvider2 instance goes into the same IHTTPProvider list, which compiles only
	 * because IHTTPProvider2 is assignable to IHTTPProvider.
	 */
	public void addHttpProvider(IHTTPProvider2 httpProvider)
	{
		httpProviders.add(httpProvider);
	}
	
	
	public boolean isSuspended() 
	{
		return suspended;
	}

	public void setSuspended(boolean suspended) 
	{
		this.suspended = suspended;
	}

	/**
	 * Returns null until the first ID is added, so callers must handle null rather than expect an
	 * empty list.
	 */
	public List<String> getHTTPStreamerAdapterIDs()
	{
		return httpStreamerAdapterIDs;
	}
	
	/**
	 * The list is created on first use, and duplicate IDs are not filtered out.
	 */
	public void addHTTPStreamerAdapterID(String httpAdapterID)
	{
		if(httpStreamerAdapterIDs == null)
			httpStreamerAdapterIDs = new ArrayList<String>();		
		httpStreamerAdapterIDs.add(httpAdapterID);
	}

	public HostPortSSLConfig getSSLConfig()
	{
		return sslConfig;
	}

	public void setSSLConfig(HostPortSSLConfig sslConfig)
	{
		this.sslConfig = sslConfig;
	}
}
