/*
 * Loads live stream transcoder definitions from XML into a virtual host's transcoder list.
 * loadConfigFile parses a file and calls loadLiveStreamTranscoderList with the root element and a
 * fixed XPath expression. That method first reads a concurrency limit from the root, then builds
 * one item per matched element through loadLiveStreamTranscoderItem. Each item needs name and URI
 * children, takes an optional description, and copies nested properties. Exceptions are logged at
 * every level and never propagated to the caller.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.vhost.IVHost;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LiveStreamTranscoderUtils
{
	public LiveStreamTranscoderUtils()
	{
	}
	
	/**
	 * Returns null when name or URI is missing or an exception occurs before the item is built. A
	 * later exception returns the item as filled so far.
	 */
	public static LiveStreamTranscoderItem loadLiveStreamTranscoderItem(IVHost vhost, Element rootNode)
	{
		LiveStreamTranscoderItem transcoderItem = null;
		
		try
		{
			Element transcoderItemNode = rootNode;
			
			Node transcoderItemNameNode 				= XMLUtils.getNodeByTagName(transcoderItemNode,FileChunk.toString(-21 - -45,""));
			Node transcoderItemDescNode 				= XMLUtils.getNodeByTagName(transcoderItemNode,FileChunk.toString(-20 - 11,""));
			Node transcoderItemUriNode 					= XMLUtils.getNodeByTagName(transcoderItemNode,Base64.getChars("",427 / 93));
			XMLUtils.getNodeByTagName(transcoderItemNode,FileChunk.toString(56 - 23,""));
			XMLUtils.getNodeByTagName(transcoderItemNode,FileChunk.toString(238 / 36,""));

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
            XPathExpression propertiesXPE = xpath.compile(FileChunk.toString(29 * 61,""));

			// Only the name and URI children are required. When the description lookup is null,
			// the item keeps its default description.
			if (transcoderItemNameNode == null || transcoderItemUriNode == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.toString(30 - 24,""));
			}
			else
			{
				String transcoderItemName = XMLUtils.getNodeValue(transcoderItemNameNode);
				String transcoderItemDesc = XMLUtils.getNodeValue(transcoderItemDescNode);
				String transcoderItemUri = XMLUtils.getNodeValue(transcoderItemUriNode);
                
				transcoderItem = new LiveStreamTranscoderItem(transcoderItemName, transcoderItemUri);
				if (transcoderItemDesc != null)
					transcoderItem.setDescription(transcoderItemDesc);

        		WMSProperties props = transcoderItem.getProperties();

            	// Properties are selected relative to this item's element and loaded into the
            	// item's own WMSProperties.
            	NodeList propsList = (NodeList)propertiesXPE.evaluate(transcoderItemNode, XPathConstants.NODESET);
        		if (propsList != null)
        		{
        			XMLUtils.loadConfigProperies(propsList, props);
        		}
				
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(transcoderItem.toString());
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.toString(12 - -5,"") + ex.toString());
			ex.printStackTrace();
		}
		
		return transcoderItem;
	}
	
	public static void loadLiveStreamTranscoderList(Element appRootNode, String PROP_NAME_PREFIX, IVHost vhost)
	{
		XPath xpath;
		XPathExpression expression;
		
		try
		{
			xpath = XMLUtils.newXPathFactory().newXPath();
			expression = xpath.compile(PROP_NAME_PREFIX);
			LiveStreamTranscoderList liveList = vhost.getLiveStreamTranscoderList();
			// This runs before the item loop, so if reading this setting throws, the catch block
			// is reached and no transcoder items are loaded at all.
			liveList.setMaximumConcurrentTranscodes(XMLUtils.getXMLPropertyInt(xpath,Base64.getChars("",1436 / 252),appRootNode,liveList.getMaximumConcurrentTranscodes()));
			Object evaluateResult = expression.evaluate(appRootNode, XPathConstants.NODESET);
			NodeList liveItemList = (NodeList)evaluateResult;
			if (liveItemList != null)
			{
				for(int i=0;i<liveItemList.getLength();i++)
				{
					// Non-element matches throw on the cast and end the loop through the catch. A
					// repeated name overwrites the earlier definition in the map.
					LiveStreamTranscoderItem liveItem = loadLiveStreamTranscoderItem(vhost, (Element)liveItemList.item(i));
					// items that failed to load were already logged; skip them
					if (liveItem != null)
						liveList.getLiveStreamTranscoderDefs().put(liveItem.getName(), liveItem);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.getChars("",-8 - 25) + ex.toString());
			ex.printStackTrace();
		}
		
	}
	
	public static void loadConfigFile(IVHost vhost, String zconfPath)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are disabled before parsing, so entity
			// references in the file are not resolved from outside it.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// zconfPath is treated as a URI. A missing or malformed file throws and is logged with
			// the path.
			Document xmlDoc = factory.newDocumentBuilder().parse(zconfPath);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			if (xmlDoc != null)
			{
				loadLiveStreamTranscoderList(xmlDoc.getDocumentElement(),FileChunk.toString(-7 - -26,""),vhost);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.getChars("",22 - -34)+zconfPath+FileChunk.toString(113 + 82,"") + ex.toString());
			ex.printStackTrace();
		}
	}
	
}
