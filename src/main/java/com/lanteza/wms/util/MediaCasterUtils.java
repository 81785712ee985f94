/*
 * Resolves alias files in an application's stream storage folder to the name they point to, and
 * loads media caster definitions from an XML config into a virtual host. The three alias handlers
 * share one pattern. If the lowercased name ends with the handler's suffix and the file exists
 * inside the storage folder, the first usable line of that file replaces the name. In every other
 * case the input name is returned unchanged. loadConfigFile parses the document, updates the
 * host's media caster settings and host-port config, then passes the root element to
 * loadMediaCasterList, which builds each entry through loadMediaCaster and stores it on the host
 * under its name.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaCasterUtils
{
    public static final String STREAMALIASEXTENSION = "";
    public static final String REPEATALIASEXTENSION = "";
    public static final String PLAYALIASEXTENSION = "";
    
    /**
     * Both paths are made absolute and normalized before comparing, so ".." segments collapse
     * first. For example, storage path /data/content and file /data/content/../conf/x give
     * /data/conf/x, which does not start with /data/content, so the result is false.
     * Path.startsWith compares whole name elements, so /data/contentX does not count as inside
     * /data/content. A null storage path is treated as an empty one, which resolves against the
     * working directory.
     */
    private static boolean isInStorageFolder(String storagePath, File file) {
    	Path base = new File(storagePath == null ? "" : storagePath).getAbsoluteFile().toPath().normalize();
    	Path target = file.getAbsoluteFile().toPath().normalize();
    	return target.startsWith(base);
    }
    
    /**
     * Returns streamName unchanged unless an alias file was found and one of its lines was taken.
     * Any exception inside the try, including one caused by a null argument, is logged and the
     * input name is returned, so callers never see an exception from here.
     */
    public static String handlePlayAliasFile(IApplicationInstance appInstance, String streamName) {
    	BufferedReader reader = null;
    	String mediaName = streamName;
        try {
            if(streamName.toLowerCase().endsWith(FileChunk.toString(53 * 51, ""))) {
    	    	// The alias file path is built from the application's stream storage path and the
    	    	// requested name.
    	    	String aliasFile = appInstance.getStreamStoragePath()+""+streamName;
    	    	File file = new File(aliasFile);
    	    	// The file must exist and must lie under the storage folder after normalization,
    	    	// so a name whose ".." segments climb out of the folder is never opened.
    	    	if (file.exists() && isInStorageFolder(appInstance.getStreamStoragePath(), file)) {
    	    		reader = new BufferedReader(new FileReader(file));
    	    		String line;
    	    		boolean foundName = false;
    	    		// the first usable line of the alias file holds the real name
    	    		while ((line = reader.readLine()) != null) {
    	    			// Trimming first makes whitespace-only lines count as empty, and the name
    	    			// returned carries no surrounding spaces.
    	    			line = line.trim();
    	    			// Lines that are empty or match the skip test are passed over; the loop
    	    			// stops at the first other line.
    	    			if (line.startsWith("") || line.length() == 0)
    	    				continue;
    	    			foundName = true;
    	    			mediaName = line;
    	    			break;
    	    		}
    	    		// Closing and nulling the reader here tells the cleanup block below that
    	    		// nothing is left open. If readLine throws, reader stays set and that block
    	    		// closes it instead.
    	    		reader.close();
    	    		reader = null;
    	    		// An alias file with no usable line only triggers a warning; the caller still
    	    		// gets the original name.
    	    		if (!foundName) {
    	    			WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterUtils.class);
    	    			logger.warn(Base64.getChars("",68 + 27) + streamName + FileChunk.toString(-42 - 23, "") + aliasFile);
    	    		}
    	    	}
            }
    	}
    	catch (Exception e) {
    		WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterUtils.class);
    		logger.error(FileChunk.toString(-16 - 1, "") + streamName + Base64.getChars("",1244 / 250) + e.toString());
    	}
    	// Runs only when an exception left the reader open; a failure while closing is logged and
    	// not thrown.
    	if (reader != null) {
    		try {
				reader.close();
			} catch (Exception e) {
				WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterUtils.class);
	    		logger.error(FileChunk.toString(78 + 12, "") + streamName + Base64.getChars("",41 * 19) + e.toString());
			}
    		reader = null;
    	}
    	return mediaName;
    }
    
    /**
     * Same steps as handlePlayAliasFile with its own suffix and log messages. It returns the first
     * usable line of the matching alias file, or streamAliasName unchanged when there is no match,
     * no file, a file outside the storage folder, or an error.
     */
    public static String handleStreamAliasFile(IApplicationInstance appInstance, String streamAliasName) {
    	BufferedReader reader = null;
    	String streamName = streamAliasName;
    	try
    	{
            if(streamAliasName.toLowerCase().endsWith(FileChunk.toString(55 * 5, ""))) {
    	    	String aliasFile = appInstance.getStreamStoragePath()+""+streamAliasName;
    	    	File file = new File(aliasFile);
    	    	if (file.exists() && isInStorageFolder(appInstance.getStreamStoragePath(), file)) {
    	    		reader = new BufferedReader(new FileReader(file));
    	    		String line;
    	    		boolean foundName = false;
    	    		// the first usable line of the alias file holds the real name
    	    		while ((line = reader.readLine()) != null) {
    	    			line = line.trim();
    	    			if (line.startsWith("") || line.length() == 0)
    	    				continue;
    	    			foundName = true;
    	    			streamName = line;
    	    			break;
    	    		}
    	    		// Nulling after a successful close keeps the cleanup block from closing the
    	    		// same reader twice.
    	    		reader.close();
    	    		reader = null;
    	    		if (!foundName) {
    	    			WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterUtils.class);
    	    			logger.warn(Base64.getChars("",442 / 100) + streamAliasName + Base64.getChars("",480 / 77) + aliasFile);
    	    		}
    	    	}
            }
    	}
    	catch (Exception e) {
    		WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterUtils.class);
    		logger.error(FileChunk.toString(31 * 3, "") + streamAliasName + FileChunk.toString(63 - 47, "") + e.toString());
    	}
    	if (reader != null) {
    		try {
				reader.close();
			} catch (Exception e) {
				WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterUtils.class);
	    		logger.error(FileChunk.toString(87 + 52, "") + streamAliasName + Base64.getChars("",3 * 7) + e.toString());
			}
    		reader = null;
    	}
    	
    	return streamName;
    }
    
    /**
     * Same steps as handleStreamAliasFile but keyed on a different suffix. With no match, a
     * missing or out-of-folder file, or any error, streamAliasName itself is returned.
     */
    public static String handleRepeatAliasFile(IApplicationInstance appInstance, String streamAliasName) {
    	BufferedReader reader = null;
    	String streamName = streamAliasName;
    	try
    	{
            if(streamAliasName.toLowerCase().endsWith(Base64.getChars("",63 - 49))) {
    	    	String aliasFile = appInstance.getStreamStoragePath()+""+streamAliasName;
    	    	File file = new File(aliasFile);
    	    	if (file.exists() && isInStorageFolder(appInstance.getStreamStoragePath(), file)) {
    	    		reader = new BufferedReader(new FileReader(file));
    	    		String line;
    	    		boolean foundName = false;
    	    		// the first usable line of the alias file holds the real name
    	    		while ((line = reader.readLine()) != null) {
    	    			line = line.trim();
    	    			if (line.startsWith("") || line.length() == 0)
    	    				continue;
    	    			foundName = true;
    	    			streamName = line;
    	    			break;
    	    		}
    	    		reader.close();
    	    		reader = null;
    	    		if (!foundName) {
    	    			WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterUtils.class);
    	    			logger.warn(FileChunk.toString(-34 - 45, "") + streamAliasName + FileChunk.toString(45 * 57, "") + aliasFile);
    	    		}
    	    	}
            }
    	}
    	catch (Exception e) {
    		WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterUtils.class);
    		logger.error(FileChunk.toString(110 - 81, "") + streamAliasName + FileChunk.toString(5 * 51, "") + e.toString());
    	}
    	if (reader != null) {
    		try {
				reader.close();
			} catch (Exception e) {
				WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterUtils.class);
	    		logger.error(FileChunk.toString(305 / 90, "") + streamAliasName + FileChunk.toString(28 - 25, "") + e.toString());
			}
    		reader = null;
    	}
    	
    	return streamName;
    }
    
	/**
	 * Builds one item from a media caster element. The name, connection string and stream name
	 * children are all required; if any is missing, an error is logged and null is returned. The
	 * properties XPath is compiled before that check, so a compile failure also yields null. An
	 * exception thrown after the item is constructed still returns that item, with whatever had
	 * been set so far.
	 */
	public static MediaCasterItem loadMediaCaster(Element obj) {
		MediaCasterItem mediaCasterItem = null;
		try {
			Element mediaCasterObj = obj;
			
			Node nameNode = XMLUtils.getNodeByTagName(mediaCasterObj, Base64.getChars("",31 * 5));
			Node connectionStringNode = XMLUtils.getNodeByTagName(mediaCasterObj, FileChunk.toString(-40 - 52, ""));
			Node streamNameNode = XMLUtils.getNodeByTagName(mediaCasterObj, Base64.getChars("",5 + 27));
			Node connectionTimeoutNode = XMLUtils.getNodeByTagName(mediaCasterObj, Base64.getChars("",24 - -34));
			Node keepaliveNode = XMLUtils.getNodeByTagName(mediaCasterObj, FileChunk.toString(692 / 101, ""));

	    	XPathFactory factory = XMLUtils.newXPathFactory();
	        XPath xpath = factory.newXPath();

	        String propertiesXPath = Base64.getChars("",61 - 48);
	        
	        XPathExpression expProperties = xpath.compile(propertiesXPath);
	        
			if (nameNode != null && connectionStringNode != null && streamNameNode != null) {
				String mediaCasterName = XMLUtils.getNodeValue(nameNode);
				String connectionString = XMLUtils.getNodeValue(connectionStringNode);
				String streamName = XMLUtils.getNodeValue(streamNameNode);
				
				mediaCasterItem = new MediaCasterItem(mediaCasterName, connectionString, streamName);
				
				// Connection timeout and keep-alive are optional integers. A value that
				// Integer.parseInt rejects, such as "10s", is logged, the item keeps its existing
				// setting, and loading continues.
				if (connectionTimeoutNode != null) {
					String connectionTimeout = XMLUtils.getNodeValue(connectionTimeoutNode);
					try
					{
						int timeout = Integer.parseInt(connectionTimeout);
						mediaCasterItem.setConnectionTimeout(timeout);
					}
					catch(Exception e)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterUtils.class);
						logger.error(FileChunk.toString(5 + 105, "") + e.toString());
					}
				}
				
				if (keepaliveNode != null) {
					String keepAlive = XMLUtils.getNodeValue(keepaliveNode);
					try
					{
						int timeout = Integer.parseInt(keepAlive);
						mediaCasterItem.setKeepAliveTime(timeout);
					}
					catch(Exception e)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterUtils.class);
						logger.error(Base64.getChars("",116 - 1) + e.toString());
					}
				}
				
				// The description is optional; when the element is absent, the item's description
				// is left as constructed.
				Element descObj = (Element)XMLUtils.getNodeByTagName(mediaCasterObj,  Base64.getChars("",20 + 63));
				if (descObj != null)
					mediaCasterItem.setDescription(XMLUtils.getNodeValue(descObj));

				WMSProperties props = mediaCasterItem.getProperties();
				
		        // The expression is evaluated against this element, so only this entry's
		        // properties are read; they are added into the item's own property set.
		        NodeList propertyNodes = (NodeList)expProperties.evaluate(mediaCasterObj, XPathConstants.NODESET);
		        if (propertyNodes != null)
		        	XMLUtils.loadConfigProperies(propertyNodes, props);
				
				WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterUtils.class);
				logger.debug(mediaCasterItem.toString());
			}
			else
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterUtils.class);
				logger.error(FileChunk.toString(29 * 11, ""));
			}
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterUtils.class);
			logger.error(FileChunk.toString(8 - -9, "") + e.toString());
			e.printStackTrace();
		}
		return mediaCasterItem;
	}
	
	/**
	 * Evaluates mediaCasterXPath against obj and registers each complete entry in the host's media
	 * caster definitions under its name. An exception stops the loop, for example a bad XPath or a
	 * matched node that is not an Element, but entries stored before it stay registered.
	 */
	public static void loadMediaCasterList(Element obj, String mediaCasterXPath, IVHost vhost) {
		try {
	    	XPathFactory xpathFactory = XMLUtils.newXPathFactory();
	        XPath xpath = xpathFactory.newXPath();

	        XPathExpression mediaCasterXPathExp = xpath.compile(mediaCasterXPath);

	        NodeList mediaCastersList = (NodeList)mediaCasterXPathExp.evaluate(obj, XPathConstants.NODESET);
	        if (mediaCastersList != null) {
	        	for(int j=0;j<mediaCastersList.getLength();j++) {
	        		MediaCasterItem mediaCasterItem = loadMediaCaster((Element)mediaCastersList.item(j));
	        		// incomplete entries were already logged by loadMediaCaster
	        		if (mediaCasterItem == null)
	        			continue;
	        		vhost.getMediaCasterList().getMediaCasterDefs().put(mediaCasterItem.getName(), mediaCasterItem);
	        	}
			}
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterUtils.class);
			logger.error(FileChunk.toString(1324 / 215, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses configFile with external general and parameter entities turned off, then applies it
	 * to the host in a fixed order: processor count, host ports, then media casters. Errors are
	 * logged with the file name and not rethrown, so a file that fails partway leaves the steps
	 * already applied in place.
	 */
	public static void loadConfigFile(IVHost vhost, String configFile) {
		WMSLogger logger = WMSLoggerFactory.getLogger(ApplicationUtils.class);
		logger.debug(FileChunk.toString(29 - -49, "") + configFile);
		try {
			DocumentBuilderFactory showDomFactory = DocumentBuilderFactory.newInstance();
			showDomFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			showDomFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    DocumentBuilder parser = showDomFactory.newDocumentBuilder();
		    Document document = parser.parse(configFile);

	    	XPathFactory xpathFactory = XMLUtils.newXPathFactory();
	        XPath xpath = xpathFactory.newXPath();

	        if (document != null) {
				Element docobj = document.getDocumentElement();

				MediaCasterSettings mediaCasterSettings = vhost.getMediaCasterSettings();
				
				String mediaCasterProcessorCountXPath = Base64.getChars("",553 / 91);
				// The current processor count is passed as the default, so a config without that
				// value keeps the host's existing setting.
				int mediaCasterProcessorCount = XMLUtils.getXMLPropertyInt(xpath, mediaCasterProcessorCountXPath, docobj, mediaCasterSettings.getMediaCasterProcessorCount());
				mediaCasterSettings.setMediaCasterProcessorCount(mediaCasterProcessorCount);
		        
				String hostPortsXPath = Base64.getChars("",7 + 123);
				
				Node hostPortsNode = (Node)xpath.compile(hostPortsXPath).evaluate(docobj, XPathConstants.NODE);
				// Host-port config is optional; when present, it is loaded into the settings' own
				// host-port config object rather than into a new one.
				if (hostPortsNode != null) {
					VHostUtils.loadHostPortConfig((Element)hostPortsNode, vhost, mediaCasterSettings.getMediaCasterHostPortConfig());
				}
		        
				String mediaCascersXPath = Base64.getChars("",59 * 29);
		        loadMediaCasterList(docobj, mediaCascersXPath, vhost);
			}
		} catch (Exception e) {
			logger = WMSLoggerFactory.getLogger(MediaCasterUtils.class);
			logger.error(FileChunk.toString(212 / 70, "") + configFile + Base64.getChars("",-27 - -38) + e.toString());
			e.printStackTrace();
		}		
	}
		
}
