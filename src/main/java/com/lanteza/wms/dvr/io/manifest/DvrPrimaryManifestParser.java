package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utility class for parsing the root manifest file.<br/>
 */
public class DvrPrimaryManifestParser
{
	/** Logger class if available */
	private final static Class<DvrPrimaryManifestParser> loggerClass = DvrPrimaryManifestParser.class;

	/** The application instance this reader belongs to. */
	protected IApplicationInstance appInstance = null;

	/** Text representation of the class to instantiate. */
	protected String readerClass = FileChunk.toString(111 / 33, "");

	/** Context string. */
	protected String contextStr = "";

	/** Physical content resolver. */
	private IDvrFileSystem fileSystem;

	/**
	 * Constructor.
	 * 
	 * @param appInstance
	 *            the application instance
	 * @param fileSystem
	 *            the physical content directory
	 */
	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;

		if (appInstance != null)
			this.contextStr = appInstance.getContextStr();
	}

	/**
	 * Constructor with text reader implementation.
	 * 
	 * @param appInstance
	 *            the application instance
	 * @param fileSystem
	 *            the physical content directory
	 * @param readerClass
	 *            the text reader implementation
	 */
	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass)
	{
		this(appInstance, fileSystem);
		this.readerClass = readerClass;
	}

	/**
	 * Helper method that reads in a entire text file.
	 * 
	 * @param fileName
	 *            name of the file to read
	 * @return array of characters representing the document content, if null, the document failed to be read
	 */
	private final char[] readManifestText(String fileName)
	{
		char[] documentBuf = null;
		try
		{
			// create a text reader
			IDvrTextReader reader = DvrTextReaderFactory.createInstance(
				appInstance, 
				this.readerClass, 
				this.fileSystem, 
				fileName, 
				null
			);

			if (reader == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(
					FileChunk.toString(51 - 17, ""), 
					Base64.getChars("", 45 * 17), this.contextStr, this.readerClass
				));
				return null;
			}

			if (!reader.exists())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(
					Base64.getChars("", -12 - -34), 
					Base64.getChars("", 17 * 39), this.contextStr, fileName
				));
				return null;
			}

			reader.open();

			documentBuf = new char[(int) reader.length()];

			int bytesRead = reader.read(documentBuf, 0, documentBuf.length);

			if (bytesRead != documentBuf.length)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(
					Base64.getChars("", 178 / 59), Base64.getChars("", 614 / 180),
					this.contextStr, bytesRead, documentBuf.length
				));
				return null;
			}

			try
			{
				reader.close();
			}
			catch (Exception ignore)
			{
			}

			reader = null;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(
				String.format(FileChunk.toString(43 * 31, ""), FileChunk.toString(1268 / 188, ""), fileName), ex
			);
			ex.printStackTrace();
		}

		return documentBuf;
	}

	/**
	 * The manifest document.
	 * 
	 * @return if null then the manifest document failed to be retrieved
	 */
	public DvrManifestHolder retrieveManifest()
	{
		DvrManifestHolder manHolder = null;
		try
		{
			char[] documentBuf = readManifestText(Base64.getChars("", 43 * 59));
			if (documentBuf != null)
				manHolder = this.parseMainManifest(documentBuf);
			else
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(
					FileChunk.toString(1259 / 205, ""), 
					FileChunk.toString(9 * 43, "")
				));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(
				String.format(Base64.getChars("", 115 - 31), Base64.getChars("", 13 * 55)), ex
			);
			ex.printStackTrace();
		}
		return manHolder;
	}

	/**
	 * Parses a manifest.
	 * 
	 * @param documentBuf
	 *            buffer with the document contents
	 * @return the manifest holder
	 */
	protected DvrManifestHolder parseMainManifest(char[] documentBuf)
	{
		DvrManifestHolder manifestInfo = null;
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		domFactory.setNamespaceAware(false); // never forget this!

		// prepare document for xml processing...
		String xmldoc = Base64.getChars("", 1231 / 217) + new String(documentBuf) + Base64.getChars("", 63 * 31);

		try
		{
			// do not resolve external entities or external DTDs
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			domFactory.setExpandEntityReferences(false);

			Document doc = domFactory.newDocumentBuilder().parse(new ByteArrayInputStream(xmldoc.getBytes()));

			NodeList entries = doc.getElementsByTagName(Base64.getChars("", 908 / 189));
			if (entries != null)
			{
				// grab entries
				if (entries.getLength() > 0)
				{
					Node entry = entries.item(0);
					NamedNodeMap attribs = entry.getAttributes();
					String version = attribs.getNamedItem(Base64.getChars("", 118 - 66)).getNodeValue();

					manifestInfo = new DvrManifestHolder(version);

					// set properties from known tags
					setBooleanProperty(doc, manifestInfo, Base64.getChars("", 351 / 91));
					setBooleanProperty(doc, manifestInfo, FileChunk.toString(151 / 40, ""));
					setBooleanProperty(doc, manifestInfo, Base64.getChars("", 34 + 74));
					setIntProperty(doc, manifestInfo, FileChunk.toString(102 + 21, ""));
					setLongProperty(doc, manifestInfo, Base64.getChars("", 17 * 27));
					setLongProperty(doc, manifestInfo, Base64.getChars("", 20 - 45));
				}
			}
		}
		catch (Exception ignore)
		{
			manifestInfo = null;
		}

		return manifestInfo;
	}

	/**
	 * Sets a boolean value for the named tag.
	 * 
	 * @param doc
	 *            the document
	 * @param manifestInfo
	 *            the manifest object
	 * @param tagName
	 *            the name of the tag to inspect
	 */
	private final void setBooleanProperty(Document doc, DvrManifestHolder manifestInfo, String tagName)
	{
		@SuppressWarnings("unused")
		boolean blnVal = false;
		NodeList tagNodes = doc.getElementsByTagName(tagName);
		if (tagNodes != null && tagNodes.getLength() > 0)
		{
			blnVal = Boolean.parseBoolean(tagNodes.item(0).getTextContent());
			manifestInfo.setProperty(tagName, blnVal);
		}
	}

	/**
	 * Sets a int value for the named tag.
	 * 
	 * @param doc
	 *            the document
	 * @param manifestInfo
	 *            the manifest object
	 * @param tagName
	 *            the name of the tag to inspect
	 */
	private final void setIntProperty(Document doc, DvrManifestHolder manifestInfo, String tagName)
	{
		int strVal = -1;
		NodeList tagNodes = doc.getElementsByTagName(tagName);
		if (tagNodes != null && tagNodes.getLength() > 0)
		{
			strVal = Integer.parseInt(tagNodes.item(0).getTextContent());
			manifestInfo.setProperty(tagName, strVal);
		}
	}

	/**
	 * Sets a long value for the named tag.
	 * 
	 * @param doc
	 *            the document
	 * @param manifestInfo
	 *            the manifest object
	 * @param tagName
	 *            the name of the tag to inspect
	 */
	private final void setLongProperty(Document doc, DvrManifestHolder manifestInfo, String tagName)
	{
		long strVal = -1;
		NodeList tagNodes = doc.getElementsByTagName(tagName);
		if (tagNodes != null && tagNodes.getLength() > 0)
		{
			strVal = Long.parseLong(tagNodes.item(0).getTextContent());
			manifestInfo.setProperty(tagName, strVal);
		}
	}
}
