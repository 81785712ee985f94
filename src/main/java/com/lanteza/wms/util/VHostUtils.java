/*
 * Turns XML configuration into settings on a virtual host and its listener objects, reading
 * elements through XMLUtils and XPath and passing each value to the target's setters.
 * loadConfigFile is the main path: it parses one file and hands its root element to
 * loadHostPortList, loadHostPort, loadHTTPStreamerAdapters, loadDatagramConfig and
 * loadHostPortConfig, then reads the remaining scalar settings. loadStartupStreams, loadMP3TagMap,
 * doesApplicationExist and getApplicationFolders each parse a file of their own. loadHostPort
 * builds one listener and calls loadHostPortSSLConfig, loadHostPortConfig and loadHTTPProvider for
 * its nested elements. Most settings fall back to the target's current value, so an absent element
 * leaves that value unchanged. Every loader catches and logs Exception instead of throwing, so a
 * failure part-way keeps whatever was already applied.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortConfig;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StartupStream;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stateless helpers; every member is static and works only on the objects passed in, so callers
 * own the vhost, host port and config objects that are filled.
 */
public class VHostUtils
{
	/**
	 * Resets per-thread context held by the server's worker threads. It can be called from any
	 * thread: a thread of another type is left alone and nothing happens.
	 */
	static public void clearLoggingContext()
	{
		Thread curThread = Thread.currentThread();
		if(curThread != null && curThread instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).clear();		
	}
	
	// config files are parsed without resolving external entities
	private static DocumentBuilderFactory newDocumentBuilderFactory() throws ParserConfigurationException
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Both are standard SAX feature URIs. If the parser does not support one, setFeature
		// throws ParserConfigurationException; the file-parsing callers catch it, log it and fall
		// back to their defaults.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return factory;
	}
	
	/**
	 * Creates one HTTP provider by reflection from the class name in hostPortEl and attaches it to
	 * hostport. Steps run in a fixed order: properties, then the request filters and
	 * authentication method for IHTTPProvider2, then registration on the host port, then init(),
	 * so init() sees a fully configured, already registered provider. The deprecated no-argument
	 * Class.newInstance is the reason for the warning suppression. The vhost argument is not read.
	 */
	@SuppressWarnings("deprecation")
	public static void loadHTTPProvider(Element hostPortEl, IVHost vhost, HostPort hostport)
	{
		try
		{
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xp = xpf.newXPath();
			
			Node httpproviderClassNode = XMLUtils.getNodeByTagName(hostPortEl, FileChunk.toString(275 / 40, ""));
			if (httpproviderClassNode != null)
			{
				String httpproviderClass = XMLUtils.getNodeValue(httpproviderClassNode);
				if(httpproviderClass != null)
				{
					// Trimming lets the class name sit on its own indented line in the XML; a
					// missing or blank value skips the provider without logging anything.
					httpproviderClass = httpproviderClass.trim();
					if(httpproviderClass.length() > 0)
					{
						// An unknown name makes Class.forName throw ClassNotFoundException, and a
						// class that does not implement IHTTPProvider makes the cast below throw
						// ClassCastException. Both land in the outer catch, which logs them, and
						// no provider is added.
						Class httpProviderClass = Class.forName(httpproviderClass);
						if (httpProviderClass != null)
						{
							IHTTPProvider httpProvider = (IHTTPProvider)httpProviderClass.newInstance();
							if (httpProvider != null)
							{
								// This inner try keeps a property-loading failure from stopping
								// registration: the error is logged and the provider is still
								// configured and added, only without those properties.
								try
								{
									String propertyPrefix = Base64.getChars("", 31 * 57);
									WMSProperties httpProviderProperties = new WMSProperties();
									// Fills a fresh WMSProperties from hostPortEl using the prefix
									// built above, so each provider gets its own property set
									// rather than one shared with the host port.
									XMLUtils.loadConfigProperies(hostPortEl, propertyPrefix, httpProviderProperties);
									httpProvider.setProperties(httpProviderProperties);
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(59 * 45, "")+e.toString());
									e.printStackTrace();
								}
								
								// Each value is read with the provider's current getter as the
								// default, so when the XML lacks the element the provider keeps
								// what its own constructor set.
								if(httpProvider instanceof IHTTPProvider2)
								{
									((IHTTPProvider2)httpProvider).setRequestFilters(XMLUtils.getXMLPropertyStr(xp, Base64.getChars("", 1 - 13), hostPortEl, ((IHTTPProvider2)httpProvider).getRequestFilters()));
									((IHTTPProvider2)httpProvider).setAuthenticationMethod(XMLUtils.getXMLPropertyStr(xp, FileChunk.toString(268 / 66, ""), hostPortEl, ((IHTTPProvider2)httpProvider).getAuthenticationMethod()));
								}
								
								// Registration comes before init(); a provider that is not an
								// IHTTPProvider2 is only registered and gets no init call.
								hostport.addHttpProvider(httpProvider);
	
								//call initialize() if its an IHTTPProvider2
								if(httpProvider instanceof IHTTPProvider2)
									((IHTTPProvider2)httpProvider).init();								
							}
							else
							{
								WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.toString(209 / 33, "") + httpproviderClass + Base64.getChars("", 51 * 61));
								
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.getChars("", -4 - -38) + httpproviderClass + FileChunk.toString(36 - -23, ""));
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Reached for reflection failures and anything thrown outside the inner try; the
			// provider, if created, is not added in that case.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars("", 17 + 8)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies UDP socket options from child elements of xmlNode onto datagramConfig, which is
	 * changed in place. All eight lookups happen first, then each present element is applied on
	 * its own, inside its own try, so one bad value is logged with the offending text and the rest
	 * still apply. Absent elements leave the config's existing values untouched.
	 */
	public static void loadDatagramConfig(Element xmlNode, RTPUDPDatagramConfig datagramConfig)
	{
		try
		{
			Node reuseAddressNode = XMLUtils.getNodeByTagName(xmlNode, Base64.getChars("", -46 - 55));
			Node multicastBindToAddressNode = XMLUtils.getNodeByTagName(xmlNode, FileChunk.toString(31 * 29, ""));
			Node multicastInterfaceAddressNode = XMLUtils.getNodeByTagName(xmlNode, FileChunk.toString(99 + 78, ""));
			Node receiveBufferSizeNode = XMLUtils.getNodeByTagName(xmlNode, Base64.getChars("", 29 * 35));
			Node sendBufferSizeNode = XMLUtils.getNodeByTagName(xmlNode, Base64.getChars("", 520 / 173));
			Node trafficClassNode = XMLUtils.getNodeByTagName(xmlNode, FileChunk.toString(1206 / 186, ""));
			Node multicastTimeoutNode = XMLUtils.getNodeByTagName(xmlNode, FileChunk.toString(20 - 45, ""));
			Node datagramMaximumPacketSizeNode = XMLUtils.getNodeByTagName(xmlNode, Base64.getChars("", 49 + 5));
			
			if (reuseAddressNode != null)
			{
				String nvStr = XMLUtils.getNodeValue(reuseAddressNode);
				try
				{
					// Boolean.parseBoolean does not throw: only the text "true", in any case,
					// gives true, and any other value, including null, gives false. A misspelled
					// value therefore silently turns the option off instead of reaching the catch.
					datagramConfig.setReuseAddress(Boolean.parseBoolean(nvStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars("", 61 * 15)+nvStr + FileChunk.toString(116 - 3, "") + e.toString());
				}
			}

			if (multicastBindToAddressNode != null)
			{
				String nvStr = XMLUtils.getNodeValue(multicastBindToAddressNode);
				try
				{
					datagramConfig.setMulticastBindToAddress(Boolean.parseBoolean(nvStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars("", 39 - -34)+nvStr + FileChunk.toString(847 / 195, "") + e.toString());
				}
			}

			// Unlike the other options this one is a plain string: it is trimmed, and an empty
			// element is ignored so the previous address is kept.
			if (multicastInterfaceAddressNode != null)
			{
				String nvStr = XMLUtils.getNodeValue(multicastInterfaceAddressNode);
				if (nvStr != null)
				{
					nvStr = nvStr.trim();
					if (nvStr.length() > 0)
						datagramConfig.setMulticastInterfaceAddress(nvStr);
				}
			}

			if (receiveBufferSizeNode != null)
			{
				String nvStr = XMLUtils.getNodeValue(receiveBufferSizeNode);
				try
				{
					// Integer.parseInt needs a plain decimal within int range: "65536" sets 65536,
					// while "64k", an empty value or "3000000000" throws NumberFormatException,
					// which is logged with the value and leaves the old size in place.
					datagramConfig.setReceiveBufferSize(Integer.parseInt(nvStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(30 + 70, "")+nvStr + Base64.getChars("", -74 + 82) + e.toString());
				}
			}

			if (sendBufferSizeNode != null)
			{
				String nvStr = XMLUtils.getNodeValue(sendBufferSizeNode);
				try
				{
					datagramConfig.setSendBufferSize(Integer.parseInt(nvStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars("", 894 / 143)+nvStr + FileChunk.toString(492 / 99, "") + e.toString());
				}
			}

			if (trafficClassNode != null)
			{
				String nvStr = XMLUtils.getNodeValue(trafficClassNode);
				try
				{
					// Parsed as a decimal int; the value is handed on to the config without any
					// range check here.
					datagramConfig.setTrafficClass(Integer.parseInt(nvStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(-23 - 61, "")+nvStr + FileChunk.toString(52 - 11, "") + e.toString());
				}
			}

			if (multicastTimeoutNode != null)
			{
				String nvStr = XMLUtils.getNodeValue(multicastTimeoutNode);
				try
				{
					// Same rule as the buffer sizes: a value that cannot be parsed is logged and
					// the previous timeout stays.
					datagramConfig.setMulticastTimeout(Integer.parseInt(nvStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars("", 846 / 141)+nvStr + FileChunk.toString(17 + 98, "") + e.toString());
				}
			}
			
			if (datagramMaximumPacketSizeNode != null)
			{
				String nvStr = XMLUtils.getNodeValue(datagramMaximumPacketSizeNode);
				try
				{
					// Last of the optional settings; an error here still does not undo the
					// settings already applied above.
					datagramConfig.setDatagramMaximumPacketSize(Integer.parseInt(nvStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(61 - 3, "")+nvStr + FileChunk.toString(29 - -1, "") + e.toString());
				}
			}

		}
		catch (Exception e)
		{
			// Catches failures outside the per-setting tries, such as errors raised by the node
			// lookups; settings applied before the failure remain.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars("", 84 + 60)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies TCP socket and acceptor options from child elements of xmlNode onto hostPortConfig,
	 * which is changed in place and shared with whatever object owns it, such as a HostPort or the
	 * vhost's NetConnection config. It follows the same per-element pattern as loadDatagramConfig:
	 * each present element is parsed and applied inside its own try, and absent ones leave
	 * existing values. The vhost argument is not read.
	 */
	public static void loadHostPortConfig(Element xmlNode, IVHost vhost, HostPortConfig hostPortConfig)
	{
		try
		{
			Node reuseAddressNode = XMLUtils.getNodeByTagName(xmlNode, FileChunk.toString(53 - -35, ""));
			Node receiveBufferSizeNode = XMLUtils.getNodeByTagName(xmlNode, FileChunk.toString(-8 - 39, ""));
			Node sendBufferSizeNode = XMLUtils.getNodeByTagName(xmlNode, Base64.getChars("", 84 - 21));
			Node trafficClassNode = XMLUtils.getNodeByTagName(xmlNode, FileChunk.toString(43 * 35, ""));
			Node keepAliveNode = XMLUtils.getNodeByTagName(xmlNode, Base64.getChars("", 19 * 45));
			Node oobInlineNode = XMLUtils.getNodeByTagName(xmlNode, FileChunk.toString(43 * 35, ""));
			Node soLingerNode = XMLUtils.getNodeByTagName(xmlNode, Base64.getChars("", -44 - 10));
			Node tcpNoDelayNode = XMLUtils.getNodeByTagName(xmlNode, Base64.getChars("", -66 - -4));
			Node acceptorBackLogNode = XMLUtils.getNodeByTagName(xmlNode, FileChunk.toString(35 + 102, ""));
			Node connectionTimeoutNode = XMLUtils.getNodeByTagName(xmlNode, Base64.getChars("", 40 - 25));

			// The backlog is applied first, but the settings do not depend on one another, so
			// their order carries no meaning.
			if (acceptorBackLogNode != null)
			{
				String nvStr = XMLUtils.getNodeValue(acceptorBackLogNode);
				try
				{
					hostPortConfig.setAcceptorBackLog(Integer.parseInt(nvStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars("", 31 - 54)+nvStr + Base64.getChars("", 19 * 47) + e.toString());
				}
			}

			if (reuseAddressNode != null)
			{
				String nvStr = XMLUtils.getNodeValue(reuseAddressNode);
				try
				{
					// As with every boolean option here, any text other than "true" sets false
					// rather than raising an error.
					hostPortConfig.setReuseAddress(Boolean.parseBoolean(nvStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars("", -15 - -14)+nvStr + Base64.getChars("", 24 - 1) + e.toString());
				}
			}

			if (receiveBufferSizeNode != null)
			{
				String nvStr = XMLUtils.getNodeValue(receiveBufferSizeNode);
				try
				{
					hostPortConfig.setReceiveBufferSize(Integer.parseInt(nvStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars("", 13 + 66)+nvStr + Base64.getChars("", 1113 / 218) + e.toString());
				}
			}

			if (sendBufferSizeNode != null)
			{
				String nvStr = XMLUtils.getNodeValue(sendBufferSizeNode);
				try
				{
					hostPortConfig.setSendBufferSize(Integer.parseInt(nvStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars("", 116 - 2)+nvStr + Base64.getChars("", 33 - 39) + e.toString());
				}
			}

			if (trafficClassNode != null)
			{
				String nvStr = XMLUtils.getNodeValue(trafficClassNode);
				try
				{
					hostPortConfig.setTrafficClass(Integer.parseInt(nvStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(-52 - 3, "")+nvStr + Base64.getChars("", 407 / 85) + e.toString());
				}
			}

			if (keepAliveNode != null)
			{
				String nvStr = XMLUtils.getNodeValue(keepAliveNode);
				try
				{
					// A value such as "yes" or "1" disables keep-alive, because parseBoolean
					// accepts only "true".
					hostPortConfig.setKeepAlive(Boolean.parseBoolean(nvStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(196 / 34, "")+nvStr + Base64.getChars("", 27 * 17) + e.toString());
				}
			}

			if (oobInlineNode != null)
			{
				String nvStr = XMLUtils.getNodeValue(oobInlineNode);
				try
				{
					hostPortConfig.setOobInline(Boolean.parseBoolean(nvStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(-28 - -44, "")+nvStr + Base64.getChars("", 267 / 55) + e.toString());
				}
			}

			if (soLingerNode != null)
			{
				String nvStr = XMLUtils.getNodeValue(soLingerNode);
				try
				{
					// Parsed as a decimal int and passed to the config without a range check; an
					// unparseable value is logged and ignored.
					hostPortConfig.setSoLinger(Integer.parseInt(nvStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(31 * 15, "")+nvStr + Base64.getChars("", 59 - 29) + e.toString());
				}
			}

			if (tcpNoDelayNode != null)
			{
				String nvStr = XMLUtils.getNodeValue(tcpNoDelayNode);
				try
				{
					hostPortConfig.setTcpNoDelay(Boolean.parseBoolean(nvStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars("", 983 / 194)+nvStr + FileChunk.toString(35 * 41, "") + e.toString());
				}
			}

			if (connectionTimeoutNode != null)
			{
				String nvStr = XMLUtils.getNodeValue(connectionTimeoutNode);
				try
				{
					// Final option; after it the method returns with every successfully parsed
					// value applied.
					hostPortConfig.setConnectionTimeout(Integer.parseInt(nvStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(44 - -60, "")+nvStr + Base64.getChars("", 20 - -20) + e.toString());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(-16 - 21, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds SSL settings from child elements of XMLHostPort. It returns null unless both the key
	 * store path element and the key store password element exist; only then is a
	 * HostPortSSLConfig created and the optional settings applied. The vhost argument and the
	 * XPath object are not used.
	 */
	public static HostPortSSLConfig loadHostPortSSLConfig(Element XMLHostPort, IVHost vhost)
	{
		HostPortSSLConfig hostPortSSLConfig = null;
		
		try
		{
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xp = xpf.newXPath();

			// SSL Options
			Node keyStoreNode = XMLUtils.getNodeByTagName(XMLHostPort, FileChunk.toString(74 + 115, ""));					
			Node keyStorePassNode = XMLUtils.getNodeByTagName(XMLHostPort, FileChunk.toString(49 * 27, ""));					
			Node keyStoreTypeNode = XMLUtils.getNodeByTagName(XMLHostPort, Base64.getChars("", -47 + 58));					
			Node sslProtocolNode = XMLUtils.getNodeByTagName(XMLHostPort, FileChunk.toString(47 * 29, ""));					
			Node algorithmNode = XMLUtils.getNodeByTagName(XMLHostPort, Base64.getChars("", 41 * 45));					
			Node cipherSuitesNode = XMLUtils.getNodeByTagName(XMLHostPort, Base64.getChars("", 225 / 34));					
			Node sslProtocolsNode = XMLUtils.getNodeByTagName(XMLHostPort, FileChunk.toString(27 * 37, ""));					
			
			// Requiring both elements means a key store path alone, with no password element,
			// yields no SSL config at all, and the caller then leaves the host port without SSL.
			if (keyStoreNode != null && keyStorePassNode != null)
			{
				hostPortSSLConfig = new HostPortSSLConfig();			
				String keyStoreFilePath = XMLUtils.getNodeValue(keyStoreNode);
				String keyStorePassword = XMLUtils.getNodeValue(keyStorePassNode);
				hostPortSSLConfig.setKeyStorePath(keyStoreFilePath);
				hostPortSSLConfig.setKeyStorePass(keyStorePassword);
				
				if (keyStoreTypeNode != null)
				{
					String nvStr = XMLUtils.getNodeValue(keyStoreTypeNode);
					// Type, protocol and algorithm are stored as read, without trimming or
					// checking.
					hostPortSSLConfig.setKeyStoreType(nvStr);
				}
	
				if (sslProtocolNode != null)
				{
					String nvStr = XMLUtils.getNodeValue(sslProtocolNode);
					hostPortSSLConfig.setSSLProtocol(nvStr);
				}
	
				if (algorithmNode != null)
				{
					String nvStr = XMLUtils.getNodeValue(algorithmNode);
					hostPortSSLConfig.setAlgorithm(nvStr);
				}
				
				if (cipherSuitesNode != null)
				{
					String nvStr = XMLUtils.getNodeValue(cipherSuitesNode);
					if (nvStr.length() > 0)
					{
						String[] cipherList = nvStr.split("");
						List<String> finalList = new ArrayList<String>();
						// Entries are trimmed and empty ones dropped, so stray whitespace or
						// repeated separators do not produce blank cipher names.
						for (int c = 0; c < cipherList.length; c++)
						{
							String cipherName = cipherList[c].trim();
							if (cipherName.length() > 0)
								finalList.add(cipherName);
						}
		
						// The array is set only when at least one non-empty entry remains, so an
						// all-blank value keeps the config's default suites.
						if (finalList.size() > 0)
						{
							String ciphers[] = finalList.toArray(new String[finalList.size()]);
							hostPortSSLConfig.setCipherSuites(ciphers);
						}
					}
				}
				
				if (sslProtocolsNode != null)
				{
					String nvStr = XMLUtils.getNodeValue(sslProtocolsNode);
					if (nvStr.length() > 0)
					{
						String[] protocolList = nvStr.split("");
						List<String> finalList = new ArrayList<String>();
						for (int p = 0; p < protocolList.length; p++)
						{
							String protocolName = protocolList[p].trim();
							if (protocolName.length() > 0)
								finalList.add(protocolName);
						}
		
						// Same rule as the cipher suites: no usable entry means the default
						// protocols are kept.
						if (finalList.size() > 0)
						{
							String protocols[] = finalList.toArray(new String[finalList.size()]);
							hostPortSSLConfig.setProtocols(protocols);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// If the failure happens after the config object was created, the partly filled config
			// is still returned.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(1341 / 250, "")+e.toString());
			e.printStackTrace();
		}
	
		return hostPortSSLConfig;
	}
	
	/**
	 * Builds one HostPort from XMLHostPort. An address element (IP address or domain name) and a
	 * port element must both exist, otherwise the error is logged and null is returned. _port
	 * overrides the port element when it is zero or more; callers pass -1 to use the XML value.
	 * Nested SSL, socket config and HTTP provider elements are loaded by the other helpers, with
	 * hostport passed in so they attach to it directly.
	 */
	public static HostPort loadHostPort(Element XMLHostPort, IVHost vhost, int _port)
	{
		HostPort hostport = null;
		try
		{
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xp = xpf.newXPath();
			// Each lookup returns null for a missing element, and the values below are read from
			// these nodes even when a node is null; only the address and port nodes are required.
			Node domainNameNode = XMLUtils.getNodeByTagName(XMLHostPort, Base64.getChars("", 51 - -57));
			Node ipAddressNode = XMLUtils.getNodeByTagName(XMLHostPort, Base64.getChars("", 265 / 41));
			Node portNode = XMLUtils.getNodeByTagName(XMLHostPort, Base64.getChars("", 3 * 33));
			Node sslFactoryClassNode = XMLUtils.getNodeByTagName(XMLHostPort, FileChunk.toString(79 + 79, ""));
			Node sslNode = XMLUtils.getNodeByTagName(XMLHostPort, FileChunk.toString(45 * 5, ""));
			Node processorCountNode = XMLUtils.getNodeByTagName(XMLHostPort, Base64.getChars("", 1105 / 192));
			Node httpstramersIDListNode = XMLUtils.getNodeByTagName(XMLHostPort, FileChunk.toString(-36 - 20, ""));
			
			if ((domainNameNode == null && ipAddressNode == null) || portNode == null)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars("", 92 - 80));
			}
			else
			{
				String name = XMLUtils.getNodeValue(domainNameNode);
				String ipaddress = XMLUtils.getNodeValue(ipAddressNode);
				String port = XMLUtils.getNodeValue(portNode);
				String sslFactoryClass = XMLUtils.getNodeValue(sslFactoryClassNode);
				String processorCount = XMLUtils.getNodeValue(processorCountNode);
				String httpstramersIDList = XMLUtils.getNodeValue(httpstramersIDListNode);
	
				hostport = new HostPort();

				// The IP address wins when both are present: the domain name is then ignored
				// entirely, not set alongside it.
				if(ipAddressNode !=null)
				{
					// Environment variable references in the address are expanded before storing,
					// so the same file can bind different addresses on different machines.
					if(ipaddress != null)
						ipaddress = SystemUtils.expandEnvironmentVariables(ipaddress);

					hostport.setIpAddress(ipaddress);
				}
				else if (domainNameNode !=null)
				{
					if(name != null)
						name = SystemUtils.expandEnvironmentVariables(name);
					hostport.setDomainName(name);
				}
				
                if (httpstramersIDList != null)
                {
                    httpstramersIDList = httpstramersIDList.replace("", "");
					httpstramersIDList = httpstramersIDList.replace("", "");
                    String[] httpstreamerIDs = httpstramersIDList.split(Base64.getChars("", 1275 / 236));

                    // Each ID is trimmed and empty ones skipped, so blank entries do not register
                    // an adapter ID.
                    for (int h = 0; h < httpstreamerIDs.length; h++)
                    {
                        String streamerID = httpstreamerIDs[h].trim();
                        if (streamerID.length() > 0)
                            hostport.addHTTPStreamerAdapterID(streamerID);
                    }
                }

				// Example: loadHostPortList finds ports 80 and 443 for one element and calls this
				// twice, with 80 and then 443, producing two HostPorts that differ only in port.
				// With -1 the port element's text is parsed, and a non-numeric value throws into
				// the catch below.
				if (_port >= 0)
					hostport.setPort(_port);
				else
					hostport.setPort(Integer.parseInt(port));
				hostport.setSslFactoryClass(sslFactoryClass);
				
				if(sslNode != null)
				{
					// The cast assumes the matched node is an element; the SSL config is attached
					// only when both key store elements were present.
					HostPortSSLConfig hostPortSSLConfig = loadHostPortSSLConfig((Element)sslNode, vhost);
					if (hostPortSSLConfig != null)
						hostport.setSSLConfig(hostPortSSLConfig);
				}
				
				// Parsed only when non-empty; a non-numeric count throws into the outer catch and
				// the hostport is returned without the settings that follow.
				if (processorCount != null && processorCount.length() > 0)
					hostport.setProcessorCount(Integer.parseInt(processorCount));
				
				Element hostPortConfigEl = (Element) XMLUtils.getNodeByTagName(XMLHostPort, FileChunk.toString(332 / 57, ""));
				// The HostPort's own config object is filled in place by loadHostPortConfig, so no
				// setter call is needed afterwards.
				HostPortConfig hostPortConfig = hostport.getConfiguation();
	
				if(hostPortConfigEl != null)
				{
					if (hostPortConfig != null)
						loadHostPortConfig(hostPortConfigEl, vhost, hostPortConfig);
				}

				// The XPath expression is evaluated relative to XMLHostPort, so only providers
				// nested under this host port element are found, in document order.
				XPathExpression expr = xp.compile(Base64.getChars("", 49 * 49));
				NodeList httpProviderList = (NodeList) expr.evaluate(XMLHostPort, XPathConstants.NODESET);

				if(httpProviderList != null)
				{					
					for (int i = 0; i < httpProviderList.getLength(); i++)
					{
						// A matched node that is not an element would throw ClassCastException
						// here and skip the remaining providers, since the catch is outside the
						// loop.
						Element httpProviderNode = (Element)httpProviderList.item(i);
						loadHTTPProvider(httpProviderNode, vhost, hostport);
					}
				}
			}
		}
		catch (Exception e)
		{
			// The hostport is created before most settings are read, so after a failure here the
			// caller can receive a partly configured object rather than null.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(57 * 7, "")+e.toString());
			e.printStackTrace();
		}

		return hostport;
	}

	/**
	 * Finds the first node matching the XPath tag under XMLHostPort and builds a single HostPort
	 * from it, using the port element's own value. The vhost argument is not forwarded; the
	 * helpers reached through loadHostPort do not read it. Returns null when nothing matches or
	 * building fails before the HostPort exists.
	 */
	public static HostPort loadHostPort(Element XMLHostPort, IVHost vhost, String tag)
	{
		HostPort hostport = null;
		try
		{
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xp = xpf.newXPath();
			XPathExpression expr = xp.compile(tag);
			Node XMLHostPortX = (Node) expr.evaluate(XMLHostPort, XPathConstants.NODE);
			if (XMLHostPortX != null)
			{
				hostport = loadHostPort((Element) XMLHostPortX, null, -1);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(961 / 174, "")+e.toString());
			e.printStackTrace();
		}

		return hostport;
	}

	/**
	 * Builds HostPorts for every element matching tag under XMLHostPort and appends them to the
	 * vhost's host port list. A port element may carry several ports, and each valid one produces
	 * its own HostPort from the same element. The catch wraps the whole loop, so an exception
	 * stops all remaining elements and ports.
	 */
	public static void loadHostPortList(Element XMLHostPort, String tag, IVHost vhost) 
	{
		try
		{
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xp = xpf.newXPath();
			XPathExpression expr = xp.compile(tag);
			Object result = expr.evaluate(XMLHostPort, XPathConstants.NODESET);
			NodeList nodes = (NodeList) result;
			if (nodes != null)
			{
				for (int i = 0; i < nodes.getLength(); i++)
				{
					Element XMLHostPortX = (Element) nodes.item(i);
					Node portNode = XMLUtils.getNodeByTagName(XMLHostPortX, FileChunk.toString(113 - 60, ""));
					if (portNode != null)
					{
						String portNodeStr = XMLUtils.getNodeValue(portNode);
						String portList[] = portNodeStr.split("");
						for (int p = 0; p < portList.length; p++)
						{
							String port = portList[p].trim();
							if (port.length() > 0)
							{
								// -1 marks a parse failure: an unparseable entry keeps -1 and is
								// skipped silently, as is any negative number, while 0 is
								// accepted.
								int porti = -1;
								try
								{
									porti = Integer.parseInt(port);
								}
								catch (Exception e)
								{
								}
								if (porti >= 0)
								{
									// Passing porti makes loadHostPort ignore the port element's
									// full text and use this one entry instead.
									HostPort hostPort = loadHostPort(XMLHostPortX, null, porti);
									vhost.getHostPortsList().add(hostPort);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e) {WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars("", 1247 / 216)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Parses the given XML file and returns a boolean property read relative to its root element,
	 * defaulting to false when the property is absent. A parse failure or missing file is logged
	 * and also gives false, so false does not distinguish "disabled" from "unreadable".
	 */
	public static boolean doesApplicationExist(String applicationXMLFilePath)
	{
		boolean doesExist = false;

		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.toString(-8 - -52, "") + applicationXMLFilePath);
		try
		{
			Document doc = newDocumentBuilderFactory().newDocumentBuilder().parse(applicationXMLFilePath);
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xp = xpf.newXPath();

			if (doc != null)
			{
				Element root = doc.getDocumentElement();
				doesExist = XMLUtils.getXMLPropertyBool(xp, FileChunk.toString(5 * 11, ""), root, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars("", -96 + 126) + applicationXMLFilePath + Base64.getChars("", 17 * 35) + e.toString());
			e.printStackTrace();
		}

		return doesExist;
	}

	/**
	 * Parses the given XML file and returns the value of each node matched by a fixed XPath
	 * expression, in document order. The list is created before parsing, so the caller gets an
	 * empty list rather than null on failure, or the folders gathered before an error.
	 */
	public static List getApplicationFolders(String applicationXMLFilePath)
	{
		List appFolders = new ArrayList();

		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.toString(54 - 34, "") + applicationXMLFilePath);
		try
		{
			Document doc = newDocumentBuilderFactory().newDocumentBuilder().parse(applicationXMLFilePath);
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xp = xpf.newXPath();

			if (doc != null)
			{
				Element root = doc.getDocumentElement();
				XPathExpression expr = xp.compile(FileChunk.toString(113 + 107, ""));
				NodeList appFolderList = (NodeList) expr.evaluate(root, XPathConstants.NODESET);
				if (appFolderList != null)
				{
					for(int i=0;i<appFolderList.getLength();i++)
					{
						Node nextFolder = appFolderList.item(i);
						String nextfolderStr = XMLUtils.getNodeValue(nextFolder);
						// Values are added as getNodeValue returns them, without trimming or
						// filtering duplicates.
						appFolders.add(nextfolderStr);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars("", 1233 / 245) + applicationXMLFilePath + Base64.getChars("", 1015 / 175) + e.toString());
			e.printStackTrace();
		}

		return appFolders;
	}

	
	/**
	 * Creates one HTTP streamer adapter from an element that names the adapter ID and a streamer
	 * type. The type is looked up in the vhost's streamer definitions, whose base class is
	 * instantiated reflectively and then given the ID, the definition, the vhost and two property
	 * sets. Returns null when an element is missing, the type is unknown, or the class cannot be
	 * loaded or instantiated.
	 */
	public static IHTTPStreamerAdapter loadHTTPStreamerAdapter(Element httpStreamerXML, IVHost vhost)
	{
		IHTTPStreamerAdapter httpStreamer = null;
		
		try
		{
			Node httpstreamerNode = XMLUtils.getNodeByTagName(httpStreamerXML, Base64.getChars("", 46 - -53));
			Node httpstreamerTypeNode = XMLUtils.getNodeByTagName(httpStreamerXML, FileChunk.toString(1421 / 209, ""));
			if (httpstreamerNode == null || httpstreamerTypeNode == null)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(37 * 27, ""));
			}
			else
			{
				String httpstreamerAdapterID = XMLUtils.getNodeValue(httpstreamerNode);
				String httpstreamerType = XMLUtils.getNodeValue(httpstreamerTypeNode);
				// Resolves the type text to a definition held by the vhost; the definitions must
				// be loaded before this is called, or every adapter is reported as an unknown
				// type.
				HTTPStreamerItem httpstreamerItem = vhost.getHTTPStreamerList().getHTTPStreamerDef(httpstreamerType);
				if (httpstreamerItem != null)
				{
					String httpstreamerBaseClassName = httpstreamerItem.getBaseClass();
					try
					{
						// A failure here, such as ClassNotFoundException or a class that does not
						// implement IHTTPStreamerAdapter, is logged with the class name and leaves
						// httpStreamer null.
						Class httpstreamerBaseClass = Class.forName(httpstreamerBaseClassName);
						if (httpstreamerBaseClass != null)
						{
							httpStreamer = (IHTTPStreamerAdapter)httpstreamerBaseClass.newInstance();
						}
						else
						{
							WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(17 - -53, "") + httpstreamerBaseClassName);
						}
					}
					catch (Exception e) {WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars("", 10 - -22) + httpstreamerBaseClassName + FileChunk.toString(-64 - 33, "") + e.toString());}
					
					if (httpStreamer != null)
					{
						String propertyPrefix = FileChunk.toString(1296 / 206, "");
						WMSProperties httpstreamerProperties = new WMSProperties();

						XMLUtils.loadConfigProperies(httpStreamerXML, propertyPrefix, httpstreamerProperties);

						httpStreamer.setID(httpstreamerAdapterID);
						httpStreamer.setHTTPStreamerItem(httpstreamerItem);
						httpStreamer.setVHost(vhost);
						// The definition's shared properties are applied before this element's own
						// ones; swapping the two calls changes which set is applied last.
						httpStreamer.setProperties(httpstreamerItem.getProperties());
						httpStreamer.setProperties(httpstreamerProperties);															
					}    					
					
				}
				else
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(66 + 83, "")+httpstreamerType);
				}
				
				
			}
			
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars("", 430 / 112)+e.toString());
			e.printStackTrace();
		}
		
		return httpStreamer;
		
	}
	
	/**
	 * Creates an adapter for every element matching tag and registers each one that loads under
	 * the ID read from its element. Adapters that fail to load are skipped, but an exception
	 * escaping the loop, such as a non-element match failing the cast, stops the remaining
	 * elements.
	 */
	public static void loadHTTPStreamerAdapters(Element XMLMediaCastRootIn, String tag, IVHost vhost) 
	{
		try
		{
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xp = xpf.newXPath();
			XPathExpression expr = xp.compile(tag);
			Object result = expr.evaluate(XMLMediaCastRootIn, XPathConstants.NODESET);
			NodeList httpStreamerNodes = (NodeList) result;
			if (httpStreamerNodes != null)
			{
				for (int i = 0; i < httpStreamerNodes.getLength(); i++)
				{
					Element XMLHttpStreamer = (Element) httpStreamerNodes.item(i);
					IHTTPStreamerAdapter httpStreamerAdapter = loadHTTPStreamerAdapter(XMLHttpStreamer,vhost);
					if(httpStreamerAdapter != null)
						vhost.putHTTPStreamerAdapter(httpStreamerAdapter.getID(), httpStreamerAdapter);
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars("", 1078 / 198)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Builds a StartupStream from three required child elements: application name, media caster
	 * type and stream name. If any of them is missing the error is logged and null is returned;
	 * values are stored as read, without trimming. The vhost argument is not read.
	 */
	public static StartupStream loadStartupStream(Element xml, IVHost vhost)
	{
		StartupStream startStream = null;
		
		try
		{
			Node applicationNameNode = XMLUtils.getNodeByTagName(xml, FileChunk.toString(-45 - 39, ""));
			Node mediaCasterTypeNode = XMLUtils.getNodeByTagName(xml, FileChunk.toString(47 - -14, ""));
			Node streamNameNode = XMLUtils.getNodeByTagName(xml, Base64.getChars("", 25 * 3));
			if (applicationNameNode == null || mediaCasterTypeNode == null || streamNameNode == null)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars("", 43 * 19));
			}
			else
			{
				String applicationName = XMLUtils.getNodeValue(applicationNameNode);
				String mediaCasterType = XMLUtils.getNodeValue(mediaCasterTypeNode);
				String streamName = XMLUtils.getNodeValue(streamNameNode);
				startStream = new StartupStream();
				startStream.setApplicationName(applicationName);
				startStream.setMediaCasterType(mediaCasterType);
				startStream.setStreamName(streamName);
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars("", 464 / 93)+e.toString());
			e.printStackTrace();
		}
		
		return startStream;
	}
	
	
	/**
	 * Parses the given file and adds a StartupStream to the vhost for each matched element that
	 * has all three required fields. Incomplete elements are skipped, while a parse error stops
	 * the whole file and is logged with its path.
	 */
	public static void loadStartupStreams(IVHost vhost, String XMLfilePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.toString(85 + 48, "") + XMLfilePath);
		try
		{
			Document doc = newDocumentBuilderFactory().newDocumentBuilder().parse(XMLfilePath);
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xp = xpf.newXPath();

			if (doc != null)
			{
				Element root = doc.getDocumentElement();
				XPathExpression expr = xp.compile(Base64.getChars("", 25 * 23));
				NodeList startupStreamList = (NodeList) expr.evaluate(root, XPathConstants.NODESET);
				if(startupStreamList != null)
				{
					for(int i=0;i<startupStreamList.getLength();i++)
					{
						Element XMLStartupStream = (Element)startupStreamList.item(i);
						StartupStream startStream = loadStartupStream(XMLStartupStream, vhost);
						if(startStream != null)
							vhost.addStartupStream(startStream);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(13 * 35, "") + XMLfilePath + FileChunk.toString(11 * 3, "") + e.toString());
			e.printStackTrace();
		}

	}

	
	/**
	 * Main vhost loader: parses the file and applies its settings in a fixed order: vhost
	 * properties, host port list, admin host port, HTTP streamer adapters, RTP datagram configs,
	 * NetConnection settings, then the scalar pool, timeout and UDP settings. Most values are read
	 * with the vhost's current value as the default, so absent elements keep existing settings. An
	 * exception stops the remaining steps, but anything already applied stays.
	 */
	public static void loadConfigFile(IVHost vhost, String XMLfilePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.toString(215 / 36, "") + XMLfilePath);

		try
		{
			Document doc = newDocumentBuilderFactory().newDocumentBuilder().parse(XMLfilePath);
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xp = xpf.newXPath();

			if (doc != null)
			{
				Element root = doc.getDocumentElement();
				String vhostPropPrefix = Base64.getChars("", 25 * 35);
				
				// Property elements matching the prefix are loaded straight into the vhost's own
				// property object rather than a new one.
				XMLUtils.loadConfigProperies(root, vhostPropPrefix, vhost.getProperties());
				
				// HostPort(s)

				loadHostPortList(root, Base64.getChars("", 32 - 11), vhost);

				// Admin HostPort
				
				HostPort adminInterfaceHostPort = loadHostPort(root, vhost, Base64.getChars("", 840 / 138));
				// Whatever loadHostPort returns is stored, including null when no admin element
				// matches.
				vhost.setAdminInterfaceHostPort(adminInterfaceHostPort);

				// HTTPStreamerAdapter(s)

				loadHTTPStreamerAdapters(root, FileChunk.toString(68 - 59, ""), vhost);

				// RTP Configuration
				
				vhost.getRTPContext(); 
				
				RTPUDPDatagramConfig rtpDatagramConfigIncoming = null;
				RTPUDPDatagramConfig rtpDatagramConfigOutgoing = null;
				
				// The incoming and outgoing datagram configs are fetched from the vhost and
				// changed in place; the two locals only hold references and each is filled only if
				// its element exists.
				Node rtpConfig = (Node) xp.compile(FileChunk.toString(-13 - -39, "")).evaluate(root, XPathConstants.NODE);
				if(rtpConfig != null)
				{
					rtpDatagramConfigIncoming = vhost.getRTPDatagramConfigIncoming();
					loadDatagramConfig((Element)rtpConfig, rtpDatagramConfigIncoming);
				}
				
				rtpConfig = (Node) xp.compile(Base64.getChars("", 58 - -22)).evaluate(root, XPathConstants.NODE);
				if(rtpConfig != null)
				{
					rtpDatagramConfigOutgoing = vhost.getRTPDatagramConfigOutgoing();
					loadDatagramConfig((Element)rtpConfig, rtpDatagramConfigOutgoing);
				}
				
								
				// NetConnection Configuration
				
				vhost.setNetConnectionProcessorCount(XMLUtils.getXMLPropertyInt(xp, FileChunk.toString(45 * 9, ""), root, vhost.getNetConnectionProcessorCount()));
				vhost.setNetConnectionIdleFrequency(XMLUtils.getXMLPropertyInt(xp, Base64.getChars("", 59 * 31), root, vhost.getNetConnectionIdleFrequency()));

				// The vhost's NetConnection socket config is filled in place from this node when
				// present; it uses the same reader as per-port socket settings.
				Node netConnectionConfigNode = (Node) xp.compile(Base64.getChars("", 454 / 151)).evaluate(root, XPathConstants.NODE);
				if(netConnectionConfigNode != null)
				{
					loadHostPortConfig((Element)netConnectionConfigNode, vhost, vhost.getNetConnectionHostPortConfig());
				}
				
				// ByteArrayOutputStream base class
				
				String baosPath = XMLUtils.getXMLPropertyStr(xp, FileChunk.toString(96 - 80, ""), root);
				// The cast requires the vhost to be a VHost, not just an IVHost; any other
				// implementation throws ClassCastException and skips every setting after this
				// point.
				if(baosPath != null)
					((VHost)vhost).setByteArrayOutputStreamBaseClassPath(baosPath);
				
				
				
				// vhost properties

				int keepAliveTimeout = XMLUtils.getXMLPropertyInt(xp, FileChunk.toString(-58 + 71, ""), root, vhost.getKeepAliveTimeout());
				vhost.setKeepAliveTimeout(keepAliveTimeout);

				
				// When the combined thread count element exists, it is split evenly between the
				// handler and transport pools by integer division: 9 gives 4 and 4, and the odd
				// thread is dropped. The default passed here is 0 rather than the current pool
				// sizes. Only when the element is absent are the two pool sizes read separately.
				if (XMLUtils.getXMLPropertyExists(xp, Base64.getChars("", -23 - 59), root))
				{
					int unicastThreadCount = XMLUtils.getXMLPropertyInt(xp, Base64.getChars("", -21 - -30), root, 0);
					vhost.setCoreHandlerPoolSize(unicastThreadCount / 2);
					vhost.setCoreTransportPoolSize(unicastThreadCount / 2);
				}
				else
				{
					int coreTransportPoolSize = XMLUtils.getXMLPropertyInt(xp, Base64.getChars("", 103 - 64), root, vhost.getCoreTransportPoolSize());
					vhost.setCoreTransportPoolSize(coreTransportPoolSize);
	
					int coreHandlerPoolSize = XMLUtils.getXMLPropertyInt(xp, Base64.getChars("", 26 - 9), root, vhost.getCoreHandlerPoolSize());
					vhost.setCoreHandlerPoolSize(coreHandlerPoolSize);
				}
				
				int fileIOPoolSize = XMLUtils.getXMLPropertyInt(xp, FileChunk.toString(-62 - 47, ""), root, vhost.getFileIOPoolSize());
				vhost.setFileIOPoolSize(fileIOPoolSize);
				
				int idleCheckFrequency = XMLUtils.getXMLPropertyInt(xp, FileChunk.toString(-50 - 2, ""), root, vhost.getIdleCheckFrequency());
				vhost.setIdleCheckFrequency(idleCheckFrequency);

				int idleWorkerCount = XMLUtils.getXMLPropertyInt(xp, FileChunk.toString(81 - 15, ""), root, vhost.getIdleWorkerCount());
				vhost.setIdleWorkerCount(idleWorkerCount);

				int idleMinimumWaitTime = XMLUtils.getXMLPropertyInt(xp, FileChunk.toString(-64 - -21, ""), root, vhost.getIdleMinimumWaitTime());
				vhost.setIdleMinimumWaitTime(idleMinimumWaitTime);

				int clientTimeout = XMLUtils.getXMLPropertyInt(xp, Base64.getChars("", 23 + 48), root, vhost.getClientTimeout());
				vhost.setClientTimeout(clientTimeout);
				
				int clientIdleFrequency = XMLUtils.getXMLPropertyInt(xp, FileChunk.toString(22 + 9, ""), root, vhost.getClientIdleFrequency());
				vhost.setClientIdleFrequency(clientIdleFrequency);
				
				int rtpIdleFrequency = XMLUtils.getXMLPropertyInt(xp, FileChunk.toString(218 / 70, ""), root, vhost.getRTPIdleFrequency());
				vhost.setRTPIdleFrequency(rtpIdleFrequency);
				
				int applicationTimeout = XMLUtils.getXMLPropertyInt(xp, FileChunk.toString(23 * 3, ""), root, vhost.getApplicationTimeout());
				vhost.setApplicationTimeout(applicationTimeout);

				int pingTimeout = XMLUtils.getXMLPropertyInt(xp, FileChunk.toString(-15 - 16, ""), root, vhost.getPingTimeout());
				vhost.setPingTimeout(pingTimeout);

				int validationFrequency = XMLUtils.getXMLPropertyInt(xp, FileChunk.toString(11 + 33, ""), root, vhost.getValidationFrequency());
				vhost.setValidationFrequency(validationFrequency);
				
				int maximumPendingWriteBytes = XMLUtils.getXMLPropertyInt(xp, FileChunk.toString(1139 / 163, ""), root, vhost.getMaximumPendingWriteBytes());
				vhost.setMaximumPendingWriteBytes(maximumPendingWriteBytes);

				int maximumPendingReadBytes = XMLUtils.getXMLPropertyInt(xp, Base64.getChars("", 56 + 25), root, vhost.getMaximumPendingReadBytes());
				vhost.setMaximumPendingReadBytes(maximumPendingReadBytes);

				int maximumSetBufferTime = XMLUtils.getXMLPropertyInt(xp, FileChunk.toString(98 - 97, ""), root, vhost.getMaximumSetBufferTime());
				vhost.setMaximumSetBufferTime(maximumSetBufferTime);

				// Read with the current flag as the default; the flag is stored here and not acted
				// on in this method.
				boolean startStarupStreams = XMLUtils.getXMLPropertyBool(xp, FileChunk.toString(9 * 21, ""), root, vhost.isStartStarupStreams());	
				vhost.setStartStarupStreams(startStarupStreams);
				
				// The same local holds the incoming count and then the outgoing count; each read
				// defaults to the UDP manager's current value for that setting.
				UDPTransportManager udpManager = vhost.getUDPTransportManager();
				int outgoingProcessorCount = 0;
				outgoingProcessorCount = XMLUtils.getXMLPropertyInt(xp, FileChunk.toString(461 / 113, ""), root, udpManager.getUnicastIncomingProcessorCount());
				udpManager.setUnicastIncomingProcessorCount(outgoingProcessorCount);
				outgoingProcessorCount = XMLUtils.getXMLPropertyInt(xp, FileChunk.toString(30 - 12, ""), root, udpManager.getUnicastOutgoingProcessorCount());
				udpManager.setUnicastOutgoingProcessorCount(outgoingProcessorCount);

				int mcProcessorCount = 0;
				// Multicast incoming and outgoing processor counts follow the same read-then-set
				// pattern, each defaulting to the manager's current value.
				mcProcessorCount = XMLUtils.getXMLPropertyInt(xp, Base64.getChars("", 101 + 101), root, udpManager.getMulticastIncomingProcessorCount());
				udpManager.setMulticastIncomingProcessorCount(mcProcessorCount);
				mcProcessorCount = XMLUtils.getXMLPropertyInt(xp, Base64.getChars("", 54 - 22), root, udpManager.getMulticastOutgoingProcessorCount());
				udpManager.setMulticastOutgoingProcessorCount(mcProcessorCount);
			}
		}
		catch (Exception e)
		{
			// Logged together with the file path; settings applied before the failure are not
			// rolled back.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(393 / 61, "") + XMLfilePath + Base64.getChars("", 25 * 55) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Parses the given file and fills mp3tagMap, keyed by each entry's meta key, with a small map
	 * holding that entry's tag key and meta key under two fixed keys. Entries lacking either key
	 * element are skipped, and a meta key already in the caller's map, from this file or earlier,
	 * is left unchanged.
	 */
	public static void loadMP3TagMap(Map mp3tagMap, String XMLfilePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.toString(-56 - -35, "") + XMLfilePath);

		try
		{
			Document doc = newDocumentBuilderFactory().newDocumentBuilder().parse(XMLfilePath);
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xp = xpf.newXPath();

			String tag = FileChunk.toString(27 + 66, "");
			
			if (doc != null)
			{
				Element root = doc.getDocumentElement();
				XPathExpression expr = xp.compile(tag);
				NodeList tagMapList = (NodeList) expr.evaluate(root, XPathConstants.NODESET);
				
				if(tagMapList != null)
				{
					for(int i =0;i<tagMapList.getLength();i++)
					{
						Element tagMap = (Element)tagMapList.item(i);
						Node mp3TagKeyNode = XMLUtils.getNodeByTagName(tagMap, FileChunk.toString(462 / 86, ""));
						Node metaKeyNode = XMLUtils.getNodeByTagName(tagMap, Base64.getChars("", 66 - 37));
						if(mp3TagKeyNode != null && metaKeyNode !=null)
						{
							String mp3TagKeyStr = XMLUtils.getNodeValue(mp3TagKeyNode);
							String metaKeyStr = XMLUtils.getNodeValue(metaKeyNode);
							// A new map per entry, so stored entries share no state and the caller
							// can change one without affecting another.
							Map<String,String> mp3TagMap = new HashMap<String,String>();
							mp3TagMap.put(Base64.getChars("", 98 - 22), mp3TagKeyStr);
							mp3TagMap.put(FileChunk.toString(126 / 39, ""), metaKeyStr);
							if(!mp3tagMap.containsKey(metaKeyStr))
							{
								// first mapping wins
								WMSLoggerFactory.getLogger(VHostUtils.class).debug(FileChunk.toString(-49 - 22, "") + mp3TagKeyStr + "" + metaKeyStr);
								mp3tagMap.put(metaKeyStr, mp3TagMap);
							}
						}
					}
					
				}
				else
				{
					// Logs the file path and the XPath expression used, which helps trace an
					// expression that matched nothing.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.getChars("", 41 * 7) + XMLfilePath + FileChunk.toString(5 * 43, "") + tag + Base64.getChars("", 39 * 27));
				}				
				
			}
		}
		catch (Exception e)
		{
			// Parse and XPath failures end here; entries added to mp3tagMap before the failure
			// stay in it.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.getChars("", 123 - 65) + XMLfilePath + Base64.getChars("", 52 - 44) + e.toString());
			e.printStackTrace();
		}
	}	

	
}
