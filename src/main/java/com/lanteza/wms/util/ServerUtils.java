/*
 * Reads a server configuration file and applies its settings to an IServer. loadConfigFile parses
 * the XML with external entities turned off. It sets the thread pool sizes, the command interface
 * host and port, and the JMX remote settings through loadJMXRemoteConfiguration. It then applies
 * user agents, admin interface types and properties, creates server and vhost listeners by
 * reflection through loadServerListener and loadVHostListener, and finishes with UDP port
 * settings. Each method catches and logs its own exceptions instead of throwing, so settings
 * already applied stay in place.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServerUtils
{

    /**
     * Finds one child node of the listener element and reads its trimmed text as a fully qualified
     * class name. The class is loaded, built with its no-argument constructor and registered with
     * the given server. The inner catch logs a class that cannot be found, instantiated or cast.
     * The outer catch covers failures while reading the node itself.
     */
    public static void loadServerListener(IServer server, Element element)
    {
        try
        {
            Node nodeValue = (Node)XMLUtils.getNodeByTagName(element, FileChunk.toString(76 - 9, ""));
            if (nodeValue != null)
            {
                // If the node value comes back null, trim throws a NullPointerException, which the
                // outer catch logs.
                String className = XMLUtils.getNodeValue(nodeValue).trim();
                try
                {
                    Class<?> objectClass = Class.forName(className);
                    if (objectClass != null) 
                    {
                        // newInstance needs an accessible no-argument constructor. A class that
                        // does not implement IServerNotify throws ClassCastException here, which
                        // the inner catch logs so the caller can go on to the next listener.
                        IServerNotify serverListener = (IServerNotify)objectClass.newInstance();
                        if (serverListener != null)
                            server.addServerListener(serverListener);
                        else
                            WMSLoggerFactory.getLogger(ServerUtils.class).warn(Base64.getChars("", -32 + 41) + className + FileChunk.toString(-23 - -7, ""));
                    }
                    else
                    {
                        WMSLoggerFactory.getLogger(ServerUtils.class).warn(FileChunk.toString(3 + 19, "") + className + Base64.getChars("", 11 * 49));
                    }
                }
                catch (Exception e) 
                {
                    WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.toString(10 - 2, "") + className + Base64.getChars("", 729 / 179)  + e.toString());
                }
            }
            else
            {
            	WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.getChars("", -40 - 40));
            }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.toString(13 * 63, "") + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Works like loadServerListener, but the instance must implement IVHostNotify. It is
     * registered on the static VHostSingleton, not on a particular server. Most log messages here
     * go to the VHostUtils logger.
     */
    public static void loadVHostListener(Element element)
    {
        try
        {
            Node nodeValue = (Node)XMLUtils.getNodeByTagName(element, FileChunk.toString(64 + 3, ""));
            if (nodeValue != null)
            {
                String className = XMLUtils.getNodeValue(nodeValue).trim();
                try 
                {
                    Class<?> objectClass = Class.forName(className);
                    if (objectClass != null)
                    {
                        IVHostNotify vhostlListener = (IVHostNotify)objectClass.newInstance();
                        if (vhostlListener != null)
                        {
                            // Registration is global, so every vhost listener loaded from any
                            // configuration ends up in the same singleton registry.
                            VHostSingleton.addVHostListener(vhostlListener);
                        }
                        else
                            WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(21 + 122, "") + className + Base64.getChars("", 489 / 78));
                    }
                    else
                    {
                        WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars("", 15 * 37) + className + FileChunk.toString(34 - 49, ""));
                    }
                }
                catch (Exception e) 
                {
                    WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.toString(1034 / 210, "")  + className + FileChunk.toString(234 / 53, "") + e.toString());
                }
            }
            else
            {
            	WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(-35 - -51, ""));
            }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars("", 78 + 97) + e.toString());
            e.printStackTrace();
        }
    }
    
	/**
	 * Each setting is looked up separately, and only the nodes that are present overwrite the
	 * values already held in jmxRemoteConfig. Absent nodes leave the current values untouched, so
	 * callers can preset defaults before calling.
	 */
	public static void loadJMXRemoteConfiguration(JMXRemoteConfig jmxRemoteConfig, Element element)
	{
        try
        {
            Node enabledNode = XMLUtils.getNodeByTagName(element, FileChunk.toString(586 / 147, ""));
            Node ipAddressNode = XMLUtils.getNodeByTagName(element, Base64.getChars("", 36 - -13));
            Node connectionPortNode = XMLUtils.getNodeByTagName(element, FileChunk.toString(51 * 25, ""));
            Node registryPortNode = XMLUtils.getNodeByTagName(element, Base64.getChars("", 785 / 204));
            Node hostNameNode = XMLUtils.getNodeByTagName(element, FileChunk.toString(-56 - -16, ""));
            Node authenticateNode = XMLUtils.getNodeByTagName(element, FileChunk.toString(48 - -35, ""));
            Node passwordFileNode = XMLUtils.getNodeByTagName(element, Base64.getChars("", 41 * 13));
            Node accessFileNode = XMLUtils.getNodeByTagName(element, FileChunk.toString(64 + 54, ""));
            Node sslNode = XMLUtils.getNodeByTagName(element, Base64.getChars("", 124 + 57));

            // The flag is a substring test on the lowercased text, not an exact match, so any
            // value that contains the fixed token enables it and anything else disables it.
            if (enabledNode != null)
            	jmxRemoteConfig.setEnabled(XMLUtils.getNodeValue(enabledNode).toLowerCase().contains(FileChunk.toString(35 * 13, "")));
            
            if (sslNode != null)
            	jmxRemoteConfig.setSSL(XMLUtils.getNodeValue(sslNode).toLowerCase().contains(FileChunk.toString(54 + 76, "")));
            
            if (authenticateNode != null)
            	jmxRemoteConfig.setAuthenticate(XMLUtils.getNodeValue(authenticateNode).toLowerCase().contains(Base64.getChars("", 1233 / 179)));
            
            if (connectionPortNode != null)
            {
                String portStr = XMLUtils.getNodeValue(connectionPortNode);
                // Starts from the current port so that an unparsable value such as "80a" is logged
                // and the old port is written back unchanged.
                int port = jmxRemoteConfig.getRmiConnectionPort();
                try 
                {
                    port = Integer.parseInt(portStr);
                }
                catch (Exception e) 
                {
                    WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.toString(24 + 59, "")  + portStr);
                }
                // No range check is made, so any int that parses, including negative numbers or
                // values above 65535, is stored.
                jmxRemoteConfig.setRmiConnectionPort(port);
            }
            if (registryPortNode != null)
            {
                String portStr = XMLUtils.getNodeValue(registryPortNode);
                // Same fallback as the connection port: a bad value keeps the registry port that
                // was already configured.
                int port = jmxRemoteConfig.getRmiRegistryPort();
                try 
                {
                    port = Integer.parseInt(portStr);
                }
                catch (Exception e) 
                {
                    WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.toString(9 * 57, "") + portStr);
                }
                jmxRemoteConfig.setRmiRegistryPort(port);
            }
            if (passwordFileNode != null)
            {
            	// Environment variables in the path are expanded before it is stored, so the file
            	// location can depend on the host's environment.
            	jmxRemoteConfig.setPasswordFile(SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(passwordFileNode)));
            }
            if (accessFileNode != null)
            {
            	jmxRemoteConfig.setAccessFile(SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(accessFileNode)));
            }
            if (ipAddressNode != null)
            {
            	String ipAddress = XMLUtils.getNodeValue(ipAddressNode); 
            	if (ipAddress != null)
            		ipAddress = SystemUtils.expandEnvironmentVariables(ipAddress);
            	// Unlike the host name below, the address is stored even when it is empty or null.
            	jmxRemoteConfig.setIpAddress(ipAddress);
            }
            
            if (hostNameNode != null)
            {
            	String hostName = XMLUtils.getNodeValue(hostNameNode);
            	if (hostName != null)
            	{
            		hostName = SystemUtils.expandEnvironmentVariables(hostName);
            		// An empty host name after expansion leaves the previously configured RMI
            		// server host name in place.
            		if (hostName.length() > 0)
            			jmxRemoteConfig.setRmiServerHostName(hostName);
            	}
            }
            
        }
        catch (Exception e)
        {
        	// An exception part way through leaves the settings assigned before it applied, and
        	// the rest unset.
        	WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.toString(-49 - 44, "")+e.toString());
            e.printStackTrace();
        }
	}	
	
	/**
	 * Applies the steps in a fixed order. A failure in any step is caught at the end, which skips
	 * every later step but keeps the earlier ones.
	 */
	public static void loadConfigFile(IServer server, String filePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.getChars("", 55 - -41)+filePath);
		try
		{
            DocumentBuilderFactory d = DocumentBuilderFactory.newInstance();
            // do not resolve external entities while reading the configuration
            d.setFeature("http://xml.org/sax/features/external-general-entities", false);
            d.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder b = d.newDocumentBuilder();
            // DocumentBuilder.parse(String) treats its argument as a URI, so filePath must be a
            // form the parser can resolve.
            Document document = b.parse(filePath);

	        XPathFactory xpFactory = XMLUtils.newXPathFactory();
	        XPath xpath = xpFactory.newXPath();
	        
			if (document != null)
			{
				Element documentElement = document.getDocumentElement();
				
				// When the combined pool size property exists, it is split evenly between handler
				// and transport pools using integer division: 9 gives 4 and 4. An unreadable value
				// falls back to 0 and sets both pools to 0.
				if (XMLUtils.getXMLPropertyExists(xpath, Base64.getChars("", 691 / 128), documentElement))
				{
					int coreSize = XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(125 + 100, ""),documentElement, 0);
					server.setCoreHandlerPoolSize(coreSize/2);
					server.setCoreTransportPoolSize(coreSize/2);
				}
				else
				{
					// Otherwise each pool size is read on its own, with the server's current size
					// as the default.
					server.setCoreTransportPoolSize(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars("", 59 + 68), documentElement, server.getCoreTransportPoolSize()));
					server.setCoreHandlerPoolSize(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars("", -39 - -41), documentElement, server.getCoreHandlerPoolSize()));
				}

				server.setCommandInterfaceHostPort(VHostUtils.loadHostPort(documentElement, null, FileChunk.toString(62 - -3, "")));
				
                Node jmxRemoteNode = (Node)xpath.compile(FileChunk.toString(41 + 98, "")).evaluate(documentElement, XPathConstants.NODE);
                if (jmxRemoteNode != null)
                {
                	// The cast requires server to be a Server. Any other IServer implementation
                	// throws ClassCastException here, which skips the user agent, listener and UDP
                	// steps.
                	loadJMXRemoteConfiguration(((Server)server).getJmxRemoteConfig(), (Element)jmxRemoteNode);
                }
                
                String userAgents = XMLUtils.getXMLPropertyStr(xpath, FileChunk.toString(102 + 8, ""), documentElement, null);
                // String.split takes a regular expression, so the separator string is interpreted
                // as a regex.
                if (userAgents != null)
                	server.setUserAgents(userAgents.split(Base64.getChars("", 51 * 57)));
                
                String cmdIFTypes = XMLUtils.getXMLPropertyStr(xpath, FileChunk.toString(35 * 25, ""), documentElement, null);
                if (cmdIFTypes != null)
                {
                	String[] cmdIFTypesArray = cmdIFTypes.split(Base64.getChars("", 28 + 65));
                	// The list returned by the server is cleared and refilled, so a configured
                	// value replaces the defaults instead of adding to them.
                	List<String> cmdIFDefaultTypes = server.getAdminInterfaceObjectList();
                    cmdIFDefaultTypes.clear();
                	for(int i=0;i<cmdIFTypesArray.length;i++)
                	{
                		// Entries are trimmed and lowercased, and blank ones from doubled or
                		// trailing separators are dropped. Duplicates are kept, and a value made
                		// only of separators leaves the list empty.
                		String key = cmdIFTypesArray[i].trim().toLowerCase();
                		if (key.length() > 0)
                		{
                			cmdIFDefaultTypes.add(key);
                		}
                	}
                }
                
                // Copies the properties found under the root element into the server's own
                // properties object.
                XMLUtils.loadConfigProperies(documentElement, Base64.getChars("", 505 / 162), server.getProperties());
				
                // Each matched node is cast to Element, so the expression must select element
                // nodes only. Each listener logs its own failures, so one bad class does not stop
                // the rest from loading.
                NodeList serverListenersList = (NodeList)xpath.compile(Base64.getChars("", -2 - -24)).evaluate(documentElement, XPathConstants.NODESET);
                if (serverListenersList != null)
                {
                    for (int i = 0; i < serverListenersList.getLength(); i++)
                    {
                    	loadServerListener(server, (Element)serverListenersList.item(i));
                    }
                }

                // Vhost listeners go to the global VHostSingleton, so loading two configuration
                // files registers both sets.
                NodeList vhostListenersList = (NodeList)xpath.compile(Base64.getChars("", 664 / 121)).evaluate(documentElement, XPathConstants.NODESET);
                if (vhostListenersList != null)
                {
                    for (int i = 0; i < vhostListenersList.getLength(); i++)
                    {
                    	loadVHostListener((Element)vhostListenersList.item(i));
                    }
                }
                
        		UDPPortManager udpManager = server.getUDPPortManager();
        		// Both UDP settings default to the manager's current values when the properties
        		// are absent or unreadable.
        		udpManager.setDatagramStaringPort(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars("", -22 - -5), documentElement, udpManager.getDatagramStartingPort()));
        		udpManager.setDatagramPortSharing(XMLUtils.getXMLPropertyBool(xpath, Base64.getChars("", 3 + 23), documentElement, udpManager.isDatagramPortSharing()));
			}
		}
		catch (Exception e)
		{
			// Logs the file path with the exception and prints the stack trace; the server keeps
			// whatever was applied before the failure.
			WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.toString(63 - 14, "") + filePath + Base64.getChars("", -5 - -8)  + e.toString());
			e.printStackTrace();
		}
	}
}
