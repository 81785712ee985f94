/*
 * Loads media reader definitions from an XML config file into a MediaReaderList. Each reader
 * element with both a name and a class name becomes a MediaReaderItem stored under its name. Its
 * description, file extension, content type and properties are then filled in from whichever
 * optional children are present.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;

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

public class MediaReaderUtils
{
	
	/**
	 * Parses configFile with external general and parameter entities turned off. Any exception is
	 * logged with the file name and not rethrown; readers registered before the failure remain in
	 * readerList.
	 */
	public static void loadConfigFile(MediaReaderList readerList, String configFile)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(ApplicationUtils.class);
		logger.debug(Base64.getChars("",95 + 62) + configFile);
		try
		{
			DocumentBuilderFactory showDomFactory = DocumentBuilderFactory.newInstance();
			showDomFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			showDomFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder parser = showDomFactory.newDocumentBuilder();
			Document document = parser.parse(configFile);

			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			String readersXPath = Base64.getChars("",757 / 250);
			String propertiesXPath = Base64.getChars("",-45 - 2);
			
			if (document != null)
			{
				Element docobj = document.getDocumentElement();

				XPathExpression expReaders = xpath.compile(readersXPath);
				XPathExpression expProperties = xpath.compile(propertiesXPath);

				NodeList readerNodes = (NodeList)expReaders.evaluate(docobj, XPathConstants.NODESET);
				if (readerNodes != null)
				{
					for(int i=0;i<readerNodes.getLength();i++)
					{
						Node node = readerNodes.item(i);
						Element readerObj = (Element)node;

						Node nameNode = XMLUtils.getNodeByTagName(readerObj, FileChunk.toString(1137 / 163, ""));
						Node classNameNode = XMLUtils.getNodeByTagName(readerObj, Base64.getChars("",119 + 90));

						// An element lacking either the name or the class name child is skipped
						// without any log entry.
						if (nameNode != null && classNameNode != null)
						{

							String readerName = XMLUtils.getNodeValue(nameNode);
							String className = XMLUtils.getNodeValue(classNameNode);
							MediaReaderItem readerItem = new MediaReaderItem(readerName,className);

							// The item is stored before its optional fields are set; the setters
							// below change that same stored object.
							readerList.getMediaReaderDefs().put(readerName, readerItem);

							Element descObj = (Element)XMLUtils.getNodeByTagName(readerObj, FileChunk.toString(877 / 193, ""));
							if (descObj != null)
								readerItem.setDescription(XMLUtils.getNodeValue(descObj));

							Element fileExtensionObj = (Element)XMLUtils.getNodeByTagName(readerObj, Base64.getChars("",39 * 47));
							if (fileExtensionObj != null)
								readerItem.setFileExtension(XMLUtils.getNodeValue(fileExtensionObj));

							Element contentTypeObj = (Element)XMLUtils.getNodeByTagName(readerObj, Base64.getChars("",215 / 57));
							if (contentTypeObj != null)
							{
								String contentTypeText = XMLUtils.getNodeValue(contentTypeObj);
								// Content type defaults to 1 and becomes 2 only when the text
								// matches one specific value, ignoring case; any other text leaves
								// it at 1.
								int contentType = 1;
								if (contentTypeText.equalsIgnoreCase(FileChunk.toString(600 / 117, "")))
									contentType = 2;
								readerItem.setContentType(contentType);
							}

							WMSProperties props = readerItem.getProperties();

							// Evaluated against this reader's own node, so each item receives only
							// the properties nested under its element.
							NodeList propertyNodes = (NodeList)expProperties.evaluate(node, XPathConstants.NODESET);
							if (propertyNodes != null)
								XMLUtils.loadConfigProperies(propertyNodes, props);

							WMSLogger logger1 = WMSLoggerFactory.getLogger(MediaReaderUtils.class);
							logger1.debug(readerItem.toString());
						}

					}
				}
				else
				{
					// Logged when the readers query yields no node list; the message includes the
					// file and the XPath that was used.
					WMSLogger logger1 = WMSLoggerFactory.getLogger(StreamUtils.class);
					logger1.error(Base64.getChars("",23 - -23) + configFile + FileChunk.toString(1503 / 254, "") + readersXPath + Base64.getChars("",47 * 39));
				}
			}
		}
		catch (Exception e)
		{
			WMSLogger logger1 = WMSLoggerFactory.getLogger(StreamUtils.class);
			logger1.error(FileChunk.toString(74 - 72, "") + configFile + Base64.getChars("",105 - 15) + e.toString());
			e.printStackTrace();
		}
	}

}
