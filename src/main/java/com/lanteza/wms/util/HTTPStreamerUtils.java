/*
 * Builds HTTP streamer definitions from XML configuration and registers them on a virtual host.
 * loadConfigFile parses a file into a DOM, then passes its root element and a fixed XPath
 * expression to loadHTTPStreamerList. That method evaluates the expression and hands each matched
 * element to loadHTTStreamerItem. The item loader reads child elements into a new
 * HTTPStreamerItem, applies optional fields only when they are present, and copies property
 * entries selected by a second XPath expression. Failures are logged and swallowed at every level,
 * so a bad item yields null and is skipped, while a bad file leaves the host's lists unchanged.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HTTPStreamerUtils
{
	public HTTPStreamerUtils()
	{
	}
	
	/**
	 * Returns a populated item, or null when the name or URI child is missing or an exception is
	 * thrown before construction. If an exception happens after the item is built, such as during
	 * property evaluation, the partly configured item is returned. Callers must check for null.
	 */
	public static HTTPStreamerItem loadHTTStreamerItem(Element rootNode)
	{
		HTTPStreamerItem httpstreamerItem = null;
		
		try
		{
			Element httpstreamerItemNode = rootNode;
			
			// Each lookup returns null for an absent child. Only the name and URI nodes are
			// required, as checked below; the rest feed optional setters.
			Node httpstreamerItemNameNode = XMLUtils.getNodeByTagName(httpstreamerItemNode,Base64.getChars("",47 - -47));
			Node httpstreamerItemDescNode = XMLUtils.getNodeByTagName(httpstreamerItemNode,FileChunk.toString(-45 - -62,""));
			Node httpstreamerItemUriNode = XMLUtils.getNodeByTagName(httpstreamerItemNode,Base64.getChars("",21 * 59));
			Node httpstreamerItemAppContextClsNode = XMLUtils.getNodeByTagName(httpstreamerItemNode,FileChunk.toString(47 + 126,""));
			Node httpstreamerItemIdleFreqNode = XMLUtils.getNodeByTagName(httpstreamerItemNode,Base64.getChars("",51 - -6));
			Node httpstreamerItemRequestFilterNode = XMLUtils.getNodeByTagName(httpstreamerItemNode,FileChunk.toString(7 - 26,""));
            Node httpstreamerItemLiveStreamPacketizerNode = XMLUtils.getNodeByTagName(httpstreamerItemNode,FileChunk.toString(27 - -28,""));
            Node httpstreamerItemLiveStreamRepeaterNode = XMLUtils.getNodeByTagName(httpstreamerItemNode,Base64.getChars("",-42 - 30));

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
            // This is compiled before the required-node check, so a compile failure goes to the
            // catch block and the method returns null even for an otherwise complete element.
            XPathExpression propertiesXPE = xpath.compile(FileChunk.toString(13 * 11,""));

			if (httpstreamerItemNameNode == null || httpstreamerItemUriNode == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.getChars("",55 * 51));
			}
			else
			{
				String httpstreamerItemName = XMLUtils.getNodeValue(httpstreamerItemNameNode);
				String httpstreamerItemDesc = XMLUtils.getNodeValue(httpstreamerItemDescNode);
				String httpstreamerItemUri = XMLUtils.getNodeValue(httpstreamerItemUriNode);
				String httpstreamerItemAppContectCls = XMLUtils.getNodeValue(httpstreamerItemAppContextClsNode);
				String httpstreamerItemRequestFilter = XMLUtils.getNodeValue(httpstreamerItemRequestFilterNode);
                String httpstreamerItemLiveStreamPacketizer = XMLUtils.getNodeValue(httpstreamerItemLiveStreamPacketizerNode);
                String httpstreamerItemLiveStreamRepeater = XMLUtils.getNodeValue(httpstreamerItemLiveStreamRepeaterNode);
				String httpstreamerItemIdleFrequency = XMLUtils.getNodeValue(httpstreamerItemIdleFreqNode);
				
				// Name and URI go to the constructor. Every other field is applied only when its
				// value is non-null, so the item's defaults stay in place otherwise.
				httpstreamerItem = new HTTPStreamerItem(httpstreamerItemName, httpstreamerItemUri);
				if (httpstreamerItemAppContectCls != null)
					httpstreamerItem.setApplicationContextClass(httpstreamerItemAppContectCls);
				if (httpstreamerItemDesc != null)
					httpstreamerItem.setDescription(httpstreamerItemDesc);
				if (httpstreamerItemRequestFilter != null)
					httpstreamerItem.setRequestFilter(httpstreamerItemRequestFilter);
				if (httpstreamerItemLiveStreamPacketizer != null)
                    httpstreamerItem.setLiveStreamPacketizer(httpstreamerItemLiveStreamPacketizer);
                if (httpstreamerItemLiveStreamRepeater != null)
                    httpstreamerItem.setLiveStreamRepeater(httpstreamerItemLiveStreamRepeater);
                if (httpstreamerItemIdleFrequency != null)
                {
					// The value starts at -1, so an unparsable string such as "abc" stays -1. With
					// the positive check below, "0" or "-5" is also ignored; only a value like
					// "250" reaches setIdleFrequency.
					int idleFreq = -1;
					try { idleFreq = Integer.parseInt(httpstreamerItemIdleFrequency); } catch (Exception ex) {};
					if (idleFreq > 0)
						httpstreamerItem.setIdleFrequency(idleFreq);
                }

				WMSProperties props = httpstreamerItem.getProperties();

            	// The expression is evaluated relative to this item's element, so only property
            	// entries nested under it are loaded into the item's own WMSProperties.
            	NodeList propsList = (NodeList)propertiesXPE.evaluate(httpstreamerItemNode, XPathConstants.NODESET);
        		if (propsList != null)
        		{
        			XMLUtils.loadConfigProperies(propsList, props);
        		}
				
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(httpstreamerItem.toString());
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.getChars("",1142 / 241) + ex.toString());
			ex.printStackTrace();
		}
		
		return httpstreamerItem;
	}

	
	/**
	 * Compiles the caller-supplied string as a complete XPath expression, evaluates it against the
	 * root, and loads each match in document order.
	 */
	public static void loadHTTPStreamerList(Element appRootNode, String PROP_NAME_PREFIX, IVHost vhost)
	{
		XPath xpath;
		XPathExpression expression;
		
		try
		{
			xpath = XMLUtils.newXPathFactory().newXPath();
			expression = xpath.compile(PROP_NAME_PREFIX);
			Object evaluateResult = expression.evaluate(appRootNode, XPathConstants.NODESET);
			NodeList httpstreamerList = (NodeList)evaluateResult;
			if (httpstreamerList != null)
			{
				for(int i=0;i<httpstreamerList.getLength();i++)
				{
					// The cast assumes every match is an element. A non-element match throws
					// ClassCastException, which the outer catch logs, so items after it are not
					// loaded.
					HTTPStreamerItem httpstreamerItem = loadHTTStreamerItem((Element)httpstreamerList.item(i));
					// items that failed to load were already logged; skip them
					if (httpstreamerItem != null)
					{
						// The map is keyed by name and the order list records insertion order. A
						// repeated name replaces the earlier definition in the map but is appended
						// to the order list again.
						vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(httpstreamerItem.getName(), httpstreamerItem);
						vhost.getHTTPStreamerList().getOrder().add(httpstreamerItem.getName());
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.getChars("",978 / 152) + ex.toString());
			ex.printStackTrace();
		}
		
	}
	
	public static void loadConfigFile(IVHost vhost, String zconfPath)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Together with the next line, this stops the parser from resolving external general
			// and parameter entities while reading the file.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// parse(String) treats zconfPath as a URI. A missing or malformed file throws, and the
			// error is logged below together with the path.
			Document xmlDoc = factory.newDocumentBuilder().parse(zconfPath);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			if (xmlDoc != null)
			{
				loadHTTPStreamerList(xmlDoc.getDocumentElement(),Base64.getChars("",61 * 63),vhost);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.toString(37 * 35,"")+zconfPath+Base64.getChars("",51 * 11) + ex.toString());
			ex.printStackTrace();
		}
	}
	
}
