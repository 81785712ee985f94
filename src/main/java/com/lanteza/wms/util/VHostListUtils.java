/*
 * Reads a virtual-host list from an XML file and merges each entry into the map held by the given
 * VHostList, creating or refreshing a VHostItem and firing a create or update notification for it.
 * The file is parsed into a DOM with loading of external entities and DTDs turned off. An XPath
 * node-set query then selects the entries, and child elements of each entry supply the name, the
 * config directory and an optional connection limit. Any exception during parsing or processing is
 * logged and swallowed, so callers get no failure signal beyond the log.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;

import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VHostListUtils
{
	/**
	 * configDirPath goes straight to DocumentBuilder.parse as a URI string, so it must name the
	 * XML file itself.
	 */
	public static void loadConfigFile(VHostList vhostList, String configDirPath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.getChars("",(64+86))+configDirPath);
		try
		{
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs while parsing the config file
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			domFactory.setExpandEntityReferences(false);
			DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
			Document doc = domBuilder.parse(configDirPath);

			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			
			// This map is the VHostList's own map, so lookups and insertions below lock on it.
			Map<String,VHostItem> vhostMap = vhostList.getVHostMap();

			if (doc != null)
			{
				Element root = doc.getDocumentElement();

				Object result = xpath.compile(Base64.getChars("",(93+123))).evaluate(root, XPathConstants.NODESET);
				NodeList vhosts = (NodeList) result;
				if (vhosts != null)
				{
					for (int i=0;i<vhosts.getLength();i++)
					{
						Element vhost = (Element)vhosts.item(i);
						Node vhostNameNode = XMLUtils.getNodeByTagName(vhost, Base64.getChars("",(61-8)));
						Node vhostDirNode = XMLUtils.getNodeByTagName(vhost, Base64.getChars("",(-2-31)));
						Node vhostConnLimitNode = XMLUtils.getNodeByTagName(vhost, FileChunk.toString((39*37),""));
						
						// An entry lacking either the name or the directory element is logged as
						// an error and skipped, and the loop continues with the next entry.
						if (vhostNameNode != null && vhostDirNode != null)
						{
							String vhosName = XMLUtils.getNodeValue(vhostNameNode);
							String vhostDir = XMLUtils.getNodeValue(vhostDirNode);
							String vhostConnLimit = null;
							if (vhostConnLimitNode != null)
								vhostConnLimit = XMLUtils.getNodeValue(vhostConnLimitNode);
		
							boolean isNewVHostItem = false; 
							VHostItem vhostItem = null;
							// Get-or-create happens under the map lock, so two concurrent loads
							// cannot insert two items for one name; the item's fields are then set
							// outside the lock.
							synchronized(vhostMap)
							{
								vhostItem = vhostMap.get(vhosName);
								if (vhostItem == null)
								{
									isNewVHostItem = true;
									vhostItem = new VHostItem();
									vhostMap.put(vhosName, vhostItem);
								}
							}
							if (vhostItem != null)
							{
								// An existing item is updated in place rather than replaced, so
								// references held elsewhere see the new values.
								vhostItem.reset();
								vhostItem.setVisited(true);
								vhostItem.setName(vhosName);
								if (vhostConnLimit != null)
									vhostItem.setConnectionLimit(Integer.parseInt(vhostConnLimit));
								vhostItem.setConfigDir(SystemUtils.expandEnvironmentVariables(vhostDir));
								
								// The notification kind follows from whether the locked lookup
								// above had to create the item.
								if (isNewVHostItem)
									vhostList.notifyVHostItemCreate(vhostItem);
								else
									vhostList.notifyVHostItemUpdate(vhostItem);
							}
							WMSLoggerFactory.getLogger(StreamUtils.class).debug(vhostItem.toString());
						}
						else
						{
							WMSLoggerFactory.getLogger(VHostListUtils.class).error(Base64.getChars("",(1169/254))+configDirPath+Base64.getChars("",(1037/210)));
						}
					}
				}
			}				
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostListUtils.class).error(FileChunk.toString((1188/189),"")+configDirPath+FileChunk.toString((21*35),"")+e.toString());
			e.printStackTrace();
		}
	}
}
