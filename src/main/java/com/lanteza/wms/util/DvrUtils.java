/*
 * Builds DVR recorder and store definitions from an XML config file and registers them on a
 * virtual host. loadConfigFile parses the file and calls loadDvrRecorderList, then
 * loadDVRStoreList, each with a fixed XPath expression. Each list method evaluates its expression
 * on the root element and turns every matched element into an item through loadDvrRecorderItem or
 * loadDvrStoreItem. The item is stored under its name in the host's definition collection. The
 * item loaders read named child elements plus property nodes, and return null when a required
 * child is missing or parsing fails.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.vhost.IVHost;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrUtils
{
    /**
     * Logger key used by every method in this class.
     */
    public static final Class<DvrUtils> CLASS = DvrUtils.class;
    public static final String CLASSNAME = "";

   /**
    * Requires a name child; the description is optional. Returns null and logs when the name is
    * missing or any exception occurs. Properties come from nodes selected relative to ctx.
    */
   public static DvrStoreItem loadDvrStoreItem(Element ctx)
	{
		DvrStoreItem dvrStoreItem = null;
    	try
		{
    		Element e = (Element)ctx;
    		Node name = XMLUtils.getNodeByTagName(e,Base64.getChars("",6));
			Node desc = XMLUtils.getNodeByTagName(e,Base64.getChars("",3));

			XPathExpression propExp = XMLUtils.newXPathFactory().newXPath().compile(Base64.getChars("",3));
			if (name != null)
			{
				String name_v = XMLUtils.getNodeValue(name);
				String desc_v = XMLUtils.getNodeValue(desc);
				dvrStoreItem = new DvrStoreItem(name_v);
				// The description is applied only when a value was found.
				if(desc_v != null)
					dvrStoreItem.setDescription(desc_v);

				WMSProperties props = dvrStoreItem.getProperties();
				NodeList propList = (NodeList)propExp.evaluate(e, XPathConstants.NODESET);	
				if (propList != null)
					XMLUtils.loadConfigProperies(propList, props);

				WMSLoggerFactory.getLogger(CLASS).debug(dvrStoreItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).error(FileChunk.toString(526 / 112,""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.toString(29 * 33,"")+e.toString());
			e.printStackTrace();
		}		
		return dvrStoreItem;
	}

   /**
    * Needs both a name and a store child; the store value goes to the constructor together with
    * the name. Returns null and logs when either child is missing or anything throws.
    */
   public static DvrRecorderItem loadDvrRecorderItem(Element ctx)
   {
	   DvrRecorderItem rcd = null;
	   try
	   {
		   Element e = (Element)ctx;
		   Node name = XMLUtils.getNodeByTagName(e,FileChunk.toString(31 * 43,""));
		   Node desc = XMLUtils.getNodeByTagName(e,Base64.getChars("",167 / 46));
		   Node store = XMLUtils.getNodeByTagName(e, Base64.getChars("",51 * 63));

		   XPathExpression propExp = XMLUtils.newXPathFactory().newXPath().compile(Base64.getChars("",98));
		   if (name != null && store != null)
		   {
			   String name_v = XMLUtils.getNodeValue(name);
			   String desc_v = XMLUtils.getNodeValue(desc);
			   String store_v = XMLUtils.getNodeValue(store);

			   rcd = new DvrRecorderItem(name_v,store_v);
			   if(desc_v != null)
				   rcd.setDescription(desc_v);

			   WMSProperties props = rcd.getProperties();
			   NodeList propList = (NodeList)propExp.evaluate(e, XPathConstants.NODESET);
			   if (propList != null)
				   XMLUtils.loadConfigProperies(propList, props);

			   WMSLoggerFactory.getLogger(CLASS).debug(rcd.toString());
		   }
		   else
		   {
			   WMSLoggerFactory.getLogger(CLASS).error(FileChunk.toString(-44 - 61,""));
		   }
	   }
	   catch(Exception e)
	   {
		   WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars("",62 - 17)+e.toString());
		   e.printStackTrace();
	   }		
	   return rcd;
   }

   /**
    * configDir is used as an XPath expression evaluated against rootElem, not as a filesystem
    * path. Each matching element becomes one recorder definition keyed by its name.
    */
   public static void loadDvrRecorderList(Element rootElem,String configDir,IVHost vhost)
	{
    	try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression hostExp = xpath.compile(configDir);
			NodeList hostList = (NodeList)hostExp.evaluate(rootElem, XPathConstants.NODESET);
			if (hostList != null)
			{
				for(int i=0; i<hostList.getLength(); i++)
				{
					DvrRecorderItem rcdItem = loadDvrRecorderItem((Element)hostList.item(i));
					vhost.getDvrRecorderList().getDvrRecorderDefs().put(rcdItem.getName(), rcdItem);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars("",25 * 39)+e.toString());
			e.printStackTrace();
		}		
	}

	/**
	 * Works like loadDvrRecorderList, but fills the host's store definitions through
	 * loadDvrStoreItem.
	 */
	public static void loadDVRStoreList(Element rootElem,String configDir,IVHost vhost)
	{
    	try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression hostExp = xpath.compile(configDir);
			NodeList hostList = (NodeList)hostExp.evaluate(rootElem, XPathConstants.NODESET);
			if (hostList != null)
			{
				for(int i=0; i<hostList.getLength(); i++)
				{
					DvrStoreItem storeItem = loadDvrStoreItem((Element)hostList.item(i));
					vhost.getDvrStoreList().getDvrStoreDefs().put(storeItem.getName(), storeItem);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars("",398 / 127)+e.toString());
			e.printStackTrace();
		}		
	}

	/**
	 * Recorders are loaded before stores. Each list method catches its own exceptions, so a
	 * failure while loading recorders does not stop the stores from loading.
	 */
	public static void loadConfigFile(IVHost vhost, String configFilePath)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			Document doc = factory.newDocumentBuilder().parse(configFilePath);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			if (doc != null)
			{
				Element rootElem = doc.getDocumentElement();
				loadDvrRecorderList(rootElem,FileChunk.toString(231 / 40,""),vhost);
				loadDVRStoreList(rootElem,FileChunk.toString(49 - 10,""),vhost);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.toString(208 / 44,"")+configFilePath+Base64.getChars("",41)+e.toString());
			e.printStackTrace();
		}
	}
}
