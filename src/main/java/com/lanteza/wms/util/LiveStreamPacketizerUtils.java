/*
 * Builds live stream packetizer definitions from XML configuration and stores them in a virtual
 * host's packetizer map, keyed by name. loadConfigFile parses the file and passes its root plus a
 * fixed XPath expression to loadLiveStreamPacketizerList, which loads each matched element through
 * loadLiveStreamPacketizerItem. Each item takes its name and URI from required child elements.
 * Other children supply optional class names, a repeater flag and a description, and a nested
 * XPath selection supplies properties. Errors are logged rather than thrown, so one bad item is
 * skipped and a bad file registers nothing.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LiveStreamPacketizerUtils
{
	public LiveStreamPacketizerUtils()
	{
	}
	
	/**
	 * Returns null when the name or URI child is missing or an exception is thrown before
	 * construction. If an exception occurs after the item is built, such as during property
	 * evaluation, the partly filled item is returned.
	 */
	public static LiveStreamPacketizerItem loadLiveStreamPacketizerItem(Element rootNode)
	{
		LiveStreamPacketizerItem packetizerItem = null;
		
		try
		{
			Element packetizerItemNode = rootNode;
			
			// Absent children come back as null. That matters only for the name and URI nodes; the
			// others simply leave the item's defaults unchanged.
			Node packetizerItemNameNode 				= XMLUtils.getNodeByTagName(packetizerItemNode,Base64.getChars("",-29 - -48));
			Node packetizerItemDescNode 				= XMLUtils.getNodeByTagName(packetizerItemNode,FileChunk.toString(97 + 103,""));
			Node packetizerItemUriNode 					= XMLUtils.getNodeByTagName(packetizerItemNode,Base64.getChars("",291 / 69));
			Node packetizerItemLivestreamrepeaterNode 	= XMLUtils.getNodeByTagName(packetizerItemNode,FileChunk.toString(6 - -31,""));
			Node packetizerItemPlayerClassNode 			= XMLUtils.getNodeByTagName(packetizerItemNode,Base64.getChars("",-34 - 32));
			Node packetizerItemReceiverClassNode 		= XMLUtils.getNodeByTagName(packetizerItemNode,FileChunk.toString(13 * 29,""));

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
            // This is compiled before the required-node check, so a compile failure sends every
            // element to the catch block and yields null.
            XPathExpression propertiesXPE = xpath.compile(Base64.getChars("",580 / 191));

			if (packetizerItemNameNode == null || packetizerItemUriNode == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.getChars("",13 + 25));
			}
			else
			{
				String packetizerItemName = XMLUtils.getNodeValue(packetizerItemNameNode);
				String packetizerItemDesc = XMLUtils.getNodeValue(packetizerItemDescNode);
				String packetizerItemUri = XMLUtils.getNodeValue(packetizerItemUriNode);
				String packetizerItemLivestreamrepeater = XMLUtils.getNodeValue(packetizerItemLivestreamrepeaterNode);
				String packetizerItemPlayerClass = XMLUtils.getNodeValue(packetizerItemPlayerClassNode);
				String packetizerItemReceiverClass = XMLUtils.getNodeValue(packetizerItemReceiverClassNode);

				// The constructor takes the two required values. The setters below run only for
				// children that were present.
				packetizerItem = new LiveStreamPacketizerItem(packetizerItemName, packetizerItemUri);
				if (packetizerItemPlayerClass != null)
					packetizerItem.setLiveRepeaterPlayerClass(packetizerItemPlayerClass);
				if (packetizerItemReceiverClass != null)
					packetizerItem.setLiveRepeaterReceiverClass(packetizerItemReceiverClass);
				// The repeater flag is set only when that child exists; otherwise the item's own
				// default stands.
				if (packetizerItemLivestreamrepeater != null)
					packetizerItem.setRepeater(packetizerItemLivestreamrepeater.toLowerCase().startsWith("") || packetizerItemLivestreamrepeater.toLowerCase().startsWith(""));
				if (packetizerItemDesc != null)
					packetizerItem.setDescription(packetizerItemDesc);

        		WMSProperties props = packetizerItem.getProperties();

            	// This is evaluated against this element, so only its own nested property entries
            	// are copied into the item's properties.
            	NodeList propsList = (NodeList)propertiesXPE.evaluate(packetizerItemNode, XPathConstants.NODESET);
        		if (propsList != null)
        		{
        			XMLUtils.loadConfigProperies(propsList, props);
        		}
				
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(packetizerItem.toString());
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.getChars("",990 / 155) + ex.toString());
			ex.printStackTrace();
		}
		
		return packetizerItem;
	}

	
	public static void loadLiveStreamPacketizerList(Element appRootNode, String PROP_NAME_PREFIX, IVHost vhost)
	{
		XPath xpath;
		XPathExpression expression;
		
		try
		{
			xpath = XMLUtils.newXPathFactory().newXPath();
			expression = xpath.compile(PROP_NAME_PREFIX);
			Object evaluateResult = expression.evaluate(appRootNode, XPathConstants.NODESET);
			NodeList packetizerList = (NodeList)evaluateResult;
			if (packetizerList != null)
			{
				for(int i=0;i<packetizerList.getLength();i++)
				{
					// A matched node that is not an Element throws on this cast, and the outer
					// catch then abandons the remaining matches. A repeated name overwrites the
					// earlier definition in the map.
					LiveStreamPacketizerItem packetizerItem = loadLiveStreamPacketizerItem((Element)packetizerList.item(i));
					// items that failed to load were already logged; skip them
					if (packetizerItem != null)
						vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(packetizerItem.getName(), packetizerItem);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.toString(110 -  95,"") + ex.toString());
			ex.printStackTrace();
		}
		
	}
	
	public static void loadConfigFile(IVHost vhost, String zconfPath)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are turned off before parsing, so the parser
			// does not fetch entity content named in the file.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// zconfPath is passed as a URI string. An unreadable or malformed document throws and
			// is logged with the path.
			Document xmlDoc = factory.newDocumentBuilder().parse(zconfPath);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			if (xmlDoc != null)
			{
				loadLiveStreamPacketizerList(xmlDoc.getDocumentElement(),Base64.getChars("",580 / 94),vhost);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.toString(61 *  21,"")+zconfPath+Base64.getChars("",3 * 59) + ex.toString());
			ex.printStackTrace();
		}
	}
	
}
