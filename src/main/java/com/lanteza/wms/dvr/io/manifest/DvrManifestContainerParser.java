/*
 * Reads the manifest file inside one DVR container and turns it into a list of DvrEntryHolder
 * records. retrieveContainerManifest is the entry point. It loads the file's full text through an
 * IDvrTextReader, wraps that text between a fixed prefix and suffix, and parses the result as XML
 * with external entities and DTD loading switched off. Each matching element becomes one holder
 * through parseEntryNode, and an element that cannot be parsed is logged and dropped. The
 * optional-attribute helpers are protected so that subclasses can reuse them.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrManifestContainerParser
{
	private static final Class<DvrManifestContainerParser> logClass = DvrManifestContainerParser.class;
	
	private IDvrFileSystem fileSystem;
	protected String contextStr = "";
	protected IApplicationInstance appInstance;
	/**
	 * Names the reader implementation passed to DvrTextReaderFactory; the three-argument
	 * constructor replaces this default.
	 */
	protected String readerClass = Base64.getChars("", 1277 / 241);
	
	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;	
		// A null application instance leaves contextStr empty, so log messages then carry no
		// context.
		if (this.appInstance != null)
			this.contextStr = this.appInstance.getContextStr();
	}
	
	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass)
	{
		this(appInstance, fileSystem);
		this.readerClass = readerClass;
	}

	/**
	 * Returns the whole manifest text as one array. It returns null when no reader can be created,
	 * when the file is absent, or when a single read returns fewer chars than the reported length.
	 */
	private final char[] loadContainerText(String containerPath)
	{
		char[] contentAsTextChar = null;
		String containerHrefPath = null;
		try
		{
			// The manifest lives inside the container, and its file name is built from the
			// container path itself.
			containerHrefPath = containerPath + IDvrFileSystem.separator + DvrManifestUtils.createContainerManifestName(containerPath);		
			IDvrTextReader reader = DvrTextReaderFactory.createInstance(this.appInstance, this.readerClass, this.fileSystem, containerHrefPath, null);
			if (reader == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 57 * 15), Base64.getChars("", -9 - -28), this.contextStr, this.readerClass));
				return null;
			}
			if (!reader.exists())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 978 / 160), Base64.getChars("", 3 * 17), this.contextStr, containerHrefPath));
				return null;
			}
			reader.open();
			// The array is sized to the reader's full length so the whole file comes back in one
			// read call; the cast assumes the length fits in an int.
			contentAsTextChar = new char[(int)reader.length()];
			int cnt = reader.read(contentAsTextChar, 0, contentAsTextChar.length);
			if (cnt != contentAsTextChar.length)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(-1 - 50, ""), FileChunk.toString(1103 / 254, ""), this.contextStr, cnt, contentAsTextChar.length));
				return null;
			}
			try
			{
				// Close errors are ignored because the content has already been fully read.
				reader.close(); reader = null;
			} catch (Exception ce){}
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars("", 32 - -48), FileChunk.toString(63 - 11, ""), containerPath), e);
			e.printStackTrace();
		}
		return contentAsTextChar;
	}

	/**
	 * Returns null when the file could not be loaded, which lets callers tell that case apart from
	 * a container whose manifest holds no entries.
	 */
	public List<DvrEntryHolder> retrieveContainerManifest(String manifestPath)
	{
		List<DvrEntryHolder> retList = new ArrayList<DvrEntryHolder>();
		
		try
		{
			char[] manifestTxtLines = loadContainerText(manifestPath);
			if (manifestTxtLines == null)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars("", 70 - 18), Base64.getChars("", 19 * 61)));
				return null;
			}
			retList = parseContainerXml(manifestTxtLines);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(83 + 105, ""), Base64.getChars("", 549 / 104)), e);
			e.printStackTrace();
		}
		return retList;
	}

	private final List<DvrEntryHolder> parseContainerXml(char[] manifestTxtLines)
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(Boolean.FALSE);
		List<DvrEntryHolder> retList = new ArrayList<DvrEntryHolder>();
		
		// The loaded text is wrapped in a fixed prefix and suffix so that it parses as one XML
		// document.
		String docval = FileChunk.toString(-54 - -45, "") + new String(manifestTxtLines) + Base64.getChars("", 1225 / 192);
		try
		{
			// do not resolve external entities or DTDs from the manifest content
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// getBytes uses the platform default charset, so the parser sees the text re-encoded
			// in that charset.
			Document xmldoc = builder.parse(new ByteArrayInputStream(docval.getBytes()));
			// getElementsByTagName returns every element with this tag at any depth, in document
			// order, so the list keeps the file's order.
			NodeList livestreamnodes = xmldoc.getElementsByTagName(FileChunk.toString(-10 - -26, ""));
			if (livestreamnodes != null && livestreamnodes.getLength() > 0)
			{
				for (int n = 0; n < livestreamnodes.getLength(); n++)
				{
					DvrEntryHolder tmpEntry = parseEntryNode(livestreamnodes.item(n));
					// A null result means that element lacked a required attribute or held a bad
					// number, and it was already logged.
					if (tmpEntry == null)
						continue;
					retList.add(tmpEntry);
				}
			}
		}
		catch (Exception e)
		{
			// On a parse failure the entries built so far are returned and the rest are lost.
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars("", 106 - 6), FileChunk.toString(68 + 26, "")), e);
		}
		
		return retList;
	}

	/**
	 * Three attributes are required: a missing one makes getNamedItem return null, and the
	 * resulting exception makes this method return null. The other attributes fall back to 0 or
	 * null.
	 */
	private final DvrEntryHolder parseEntryNode(Node node)
	{
		DvrEntryHolder tmpEntry = null;
		try
		{
			NamedNodeMap nattribs = node.getAttributes();

			// Integer.decode accepts hex and octal as well as decimal, so "0x1F" gives 31 and
			// "010" gives 8.
			int index = Integer.decode(nattribs.getNamedItem(FileChunk.toString(-39 - 23, "")).getTextContent());
			int type = Integer.decode(nattribs.getNamedItem(Base64.getChars("", -29 - -52)).getTextContent());
			long start = Long.decode(nattribs.getNamedItem(Base64.getChars("", 19 * 47)).getTextContent());
			long stop = parseOptionalLongItem(nattribs,  FileChunk.toString(-48 - -34, ""), 0);
			int size = parseOptionalIntItem(nattribs,  Base64.getChars("", 61 * 17), 0);
			String path = parseOptionalStringItem(nattribs,  FileChunk.toString(99 - 27, ""), null);
			String audioCodec = parseOptionalStringItem(nattribs,  Base64.getChars("", 594 / 120), null);
			String videoCodec  = parseOptionalStringItem(nattribs,  Base64.getChars("", 72 + 32), null);
			String meta = parseOptionalStringItem(nattribs,  Base64.getChars("", 23 * 13), null);
			long dvrTime = parseOptionalLongItem(nattribs,  FileChunk.toString(17 * 59, ""), 0);
			long packetTime = parseOptionalLongItem(nattribs,  FileChunk.toString(61 * 47, ""), 0);
			int chunkIndex = parseOptionalIntItem(nattribs,  FileChunk.toString(41 * 33, ""), 0);
			long utcTime = parseOptionalLongItem(nattribs,  Base64.getChars("", 53 * 51), 0);
			String name = parseOptionalStringItem(nattribs,  FileChunk.toString(121 - 68, ""), null);
			String encBase64 = parseOptionalStringItem(nattribs,  FileChunk.toString(-53 - 41, ""), null);
			tmpEntry = new DvrEntryHolder(index, type, start, stop, size, path, audioCodec, videoCodec, meta, dvrTime, packetTime, chunkIndex, utcTime, name, encBase64);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(14 - -28, ""),  FileChunk.toString(-17 - 31, ""), node.getTextContent()), e);
		}
		
		return tmpEntry;
	}
	
	/**
	 * An absent attribute yields defaultVal silently; only a failure while reading a present
	 * attribute is logged.
	 */
	protected String parseOptionalStringItem(NamedNodeMap attribs, String nodeName, String defaultVal)
	{
		String retVal = defaultVal;
		Node attribsNode = attribs.getNamedItem(nodeName);
		try
		{
			if (attribsNode != null)
				retVal = attribsNode.getTextContent();
		}
		catch (Exception e)
		{
			retVal = defaultVal;
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(57 * 41, ""), FileChunk.toString(339 / 100, ""), nodeName, attribsNode == null ? Base64.getChars("", 229 / 74) : attribsNode.getTextContent()), e);
		}
		
		return retVal;
	}
	
	protected long parseOptionalLongItem(NamedNodeMap attribs, String nodeName, long defaultVal)
	{
		long retVal = defaultVal;
		Node attribsNode = attribs.getNamedItem(nodeName);
		try
		{
			// A value Long.decode rejects, such as "12ms", falls back to defaultVal and is logged;
			// it does not abort the entry.
			if (attribsNode != null)
				retVal = Long.decode(attribsNode.getTextContent());
		}
		catch (Exception e)
		{
			retVal = defaultVal;
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars("", 889 / 239), Base64.getChars("", 1053 / 196), nodeName, attribsNode == null ? Base64.getChars("", 116 - 57) : attribsNode.getTextContent()), e);
		}
		
		return retVal;
	}
	
	protected int parseOptionalIntItem(NamedNodeMap attribs, String nodeName, int defaultVal)
	{
		int retVal = defaultVal;
		Node attribsNode = attribs.getNamedItem(nodeName);
		try
		{
			if (attribsNode != null)
				retVal = Integer.decode(attribsNode.getTextContent());
		}
		catch (Exception e)
		{
			retVal = defaultVal;
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(31 * 33, ""), Base64.getChars("", -52 - 55), nodeName, attribsNode == null ? Base64.getChars("", 55 * 7) : attribsNode.getTextContent()), e);
		}
		
		return retVal;
	}

}
