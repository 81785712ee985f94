/*
 * Reads media writer settings in two ways: a property lookup that layers a default, per-writer
 * properties and application-level media writer properties, and a loader that parses an XML config
 * file into MediaWriterItem entries. The loader selects writer elements with one XPath expression
 * and reads each one's name, class, optional description and file extension tags. It fills each
 * item's properties from a second XPath expression evaluated against that writer element. Items go
 * into the list's definition map, keyed by writer name.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;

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

public class MediaWriterUtils
{
	/**
	 * Shortcut for the layered lookup with no writer item, so only the application's media writer
	 * properties can override defValue.
	 */
	public static String getPropertyString(IMediaStream stream, String propName, String defValue)
	{
		return getPropertyString(null, stream, propName, defValue);
	}
	
	/**
	 * Each step passes the value found so far as the default of the next lookup, so later sources
	 * win: first defValue, then the item's own properties, then the application instance's media
	 * writer properties. A null item or null stream just skips that source.
	 */
	public static String getPropertyString(MediaWriterItem mediaWriterItem, IMediaStream stream, String propName, String defValue)
	{
		String value = defValue;
		if (mediaWriterItem != null)
			value = mediaWriterItem.getProperties().getPropertyStr(propName, value);
		if (stream != null)
			value = stream.getStreams().getAppInstance().getMediaWriterProperties().getPropertyStr(propName, value);		
		return(value);
	}
	
	
	public static void loadConfigFile(MediaWriterList mediaWriterList, String configFileName)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.getChars("", 117 + 92) + configFileName);		
		try
		{
			// External general and parameter entities are turned off before the builder is
			// created, so the parser does not resolve entity references to outside resources while
			// reading the config file.
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = domFactory.newDocumentBuilder();
			Document doc = db.parse(configFileName);
			
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xPathFactory.newXPath();
			String xPathStr = FileChunk.toString(505 / 165, "");
			String propXPathStr = Base64.getChars("", 7 * 39);
			
			if (doc != null)
			{
				Node rootNode = doc.getDocumentElement();
				
				// Both expressions are compiled once and reused for every writer node in the loop.
				XPathExpression xPathExpMediaWriter = xPath.compile(xPathStr);
				XPathExpression xPathExpProperties = xPath.compile(propXPathStr);

				NodeList mediaWriterNodeList = (NodeList) xPathExpMediaWriter.evaluate(rootNode, XPathConstants.NODESET);
				
				if (mediaWriterNodeList != null)
				{
					for (int i=0; i < mediaWriterNodeList.getLength(); i++)
					{
						Node mediaWriterNode = mediaWriterNodeList.item(i);
						Element currentMediaWriter = (Element)mediaWriterNode;
						
						Node mediaWriterNameNode = XMLUtils.getNodeByTagName(currentMediaWriter, FileChunk.toString(-41 - -56, ""));
						Node mediaWriterClassNode = XMLUtils.getNodeByTagName(currentMediaWriter, FileChunk.toString(62 + 104, ""));
						// An element that lacks either the name tag or the class tag is passed
						// over without any log entry.
						if (mediaWriterNameNode != null && mediaWriterClassNode != null)
						{
							String mediaWriterName = XMLUtils.getNodeValue(mediaWriterNameNode);
							String mediaWriterClassName = XMLUtils.getNodeValue(mediaWriterClassNode);
							MediaWriterItem mediaWriterItem = new MediaWriterItem(mediaWriterName, mediaWriterClassName);
							// The item is put in the map before its description, extension and
							// properties are filled in, so if a later step throws, the partly
							// configured item stays registered.
							mediaWriterList.getMediaWriterDefs().put(mediaWriterName, mediaWriterItem);
							
							Element descriptionEl = (Element)XMLUtils.getNodeByTagName(currentMediaWriter, Base64.getChars("", 17 - -55));
							if (descriptionEl != null)
								mediaWriterItem.setDescription(XMLUtils.getNodeValue(descriptionEl));
							
							Element fileExtensionEl = (Element)XMLUtils.getNodeByTagName(currentMediaWriter, FileChunk.toString(23 * 25, ""));
							if (fileExtensionEl != null)
								mediaWriterItem.setFileExtension(XMLUtils.getNodeValue(fileExtensionEl));
							
							WMSProperties properties = mediaWriterItem.getProperties();
	
							NodeList propertyNodeList = null;
							// Evaluated against this writer's node rather than the root, so each
							// writer picks up only its own property elements.
							propertyNodeList = (NodeList) xPathExpProperties.evaluate(mediaWriterNode, XPathConstants.NODESET);
							if (propertyNodeList != null)
								XMLUtils.loadConfigProperies(propertyNodeList, properties);
	
							WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(mediaWriterItem.toString());							
						}
					}						
				}
				else
				{
					WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.getChars("", 23 + 116) + configFileName + Base64.getChars("", 30 + 111) + xPathStr + Base64.getChars("", -8 - -51));										
				}
			}
		}
		catch(Exception e)
		{
			// Any parse, XPath or cast failure ends the whole load, and writers added before the
			// failure remain in the list.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.getChars("", 55 * 7) + configFileName + FileChunk.toString(595 / 106, "") + e.toString());					
			e.printStackTrace();
		}
	}
}
