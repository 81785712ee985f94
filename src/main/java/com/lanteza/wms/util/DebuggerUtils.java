/*
 * Reads an XML configuration file and copies its property nodes into a DebugServer's properties.
 * The file is parsed with external entities disabled, and a fixed XPath expression selects
 * property nodes under the root element. XMLUtils.loadConfigProperies then merges those nodes into
 * the server's WMSProperties. Any failure is logged and printed rather than rethrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.debugger.DebugServer;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DebuggerUtils
{
	public static void loadConfigFile(DebugServer debugServer, File configFile)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			Document doc = factory.newDocumentBuilder().parse(configFile);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			String propPaths = Base64.getChars("",111 - 106);
			
			if (doc != null)
			{
				Element rootElem = doc.getDocumentElement();
				XPathExpression propExp = xpath.compile(propPaths);

				WMSProperties props = debugServer.getProperties();
				// The expression is evaluated against the root element, so its path is resolved
				// from there.
				NodeList propList = (NodeList)propExp.evaluate(rootElem, XPathConstants.NODESET);
				if (propList != null)
					XMLUtils.loadConfigProperies(propList, props);

			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PerformanceUtils.class).error(Base64.getChars("",31)+configFile+FileChunk.toString(476 / 118,"")+e.toString());
			e.printStackTrace();
		}		
	}
}
