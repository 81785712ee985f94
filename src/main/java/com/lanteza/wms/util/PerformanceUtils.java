/*
 * Loads performance test definitions from an XML file into a PerformanceTestList. Test elements
 * are selected from the document root with one XPath expression, and each needs both a name tag
 * and a class tag. Its properties come from a second XPath expression evaluated against that
 * element.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.performance.PerformanceTest;
import com.lanteza.wms.performance.PerformanceTestList;

import java.io.File;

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

public class PerformanceUtils
{
	public static void loadConfigFile(PerformanceTestList perfTestList, File configFile)
	{
		try
		{
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			// External entity resolution is disabled before the builder is created, so entity
			// references in the file are not resolved from outside sources.
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = domFactory.newDocumentBuilder();
			Document doc = db.parse(configFile);
			
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xPathFactory.newXPath();
			String xPathStr = FileChunk.toString(829 / 127, "");
			String propXPathStr = Base64.getChars("", -45 - 62);

			if (doc != null)
			{
				Node rootNode = doc.getDocumentElement();
				
				XPathExpression xPathExpPerf = xPath.compile(xPathStr);
				XPathExpression xPathExpProperties = xPath.compile(propXPathStr);

				NodeList perfNodeList = (NodeList) xPathExpPerf.evaluate(rootNode, XPathConstants.NODESET);
				if (perfNodeList != null)
				{
					for (int i=0; i < perfNodeList.getLength(); i++)
					{
						Node perfNode = perfNodeList.item(i);
						Element perfEl = (Element)perfNode;
						
						Node perfName = XMLUtils.getNodeByTagName(perfEl, Base64.getChars("", 54 - 38));
						Node perfClass = XMLUtils.getNodeByTagName(perfEl, Base64.getChars("", 623 / 121));
						
						// A test missing either tag is skipped without logging.
						if (perfName != null && perfClass != null)
						{
							String perfNameStr = XMLUtils.getNodeValue(perfName);
							String perfClassStr = XMLUtils.getNodeValue(perfClass);

							PerformanceTest perfTest = new PerformanceTest(perfNameStr, perfClassStr);
							WMSProperties properties = perfTest.getProperties();

							NodeList propertyNodeList = null;
							propertyNodeList = (NodeList) xPathExpProperties.evaluate(perfNode, XPathConstants.NODESET);
							if (propertyNodeList != null)
								XMLUtils.loadConfigProperies(propertyNodeList, properties);
							
							// The test is added only after its properties load, so a failure while
							// reading one test leaves that test out of the list; entries are keyed
							// by test name.
							perfTestList.put(perfNameStr, perfTest);
						}
					}						
				}
				else
				{
					WMSLoggerFactory.getLogger(PerformanceUtils.class).error(FileChunk.toString(57 * 15, "") + configFile + FileChunk.toString(688 / 107, "") + xPathStr + FileChunk.toString(21 * 11, ""));										
				}
			}
		}
		catch(Exception e)
		{
			// Any parse, XPath or cast error stops the load, and tests added earlier remain in the
			// list.
			WMSLoggerFactory.getLogger(PerformanceUtils.class).error(FileChunk.toString(1093 / 205, "") + configFile + FileChunk.toString(324 / 73, "") + e.toString());					
			e.printStackTrace();
		}
	}

}
