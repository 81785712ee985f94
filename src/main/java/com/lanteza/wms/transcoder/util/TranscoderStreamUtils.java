/*
 * Reads transcoder template XML into the transcoder's stream model, and converts between
 * configuration strings and the numeric ids the model stores. loadTemplate parses the template
 * file and walks its stream entries through loadTemplateStream, which builds a destination and
 * fills its video and audio parts. It then walks the name groups and their members and renditions,
 * and finally the source video settings, overlays and property maps. Each loader catches and logs
 * its own exceptions, so one malformed entry does not stop its siblings from loading. Separate
 * helpers publish a WebM-style AMF metadata packet and convert a native BGRA frame into a
 * BufferedImage.
 */
package com.lanteza.wms.transcoder.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.plugin.test.serverlistener.ServerListenerWebMDemoPublisher;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayProvider;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoOverlayFrame;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.VHostUtils;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The <code>TranscoderStreamUtils</code> class provides utilities for the configuration of the {@link ILiveStreamTranscoder} class.
 */
public class TranscoderStreamUtils
{
	/**
	 * Unpacks a fourcc integer into four bytes with the lowest byte first, then decodes them with
	 * the platform default charset. For example, 0x34333231 gives the bytes 0x31, 0x32, 0x33, 0x34
	 * in that order. Zero or negative input (a high bit set) returns the preset string without
	 * decoding, and so does a failed decode.
	 */
	public static String fourccToString(int fourcc)
	{
		String fccStr = FileChunk.toString(8, "");
		byte[] fccBytes = new byte[4];
		
		if (fourcc > 0)
		{
			fccBytes[3] = ((byte)((fourcc >> 24) & 0xff)); 
			fccBytes[2] = ((byte)((fourcc >> 16) & 0xff)); 
			fccBytes[1] = ((byte)((fourcc >> 8) & 0xff)); 
			fccBytes[0] = ((byte)((fourcc) & 0xff)); 
			try
			{
				fccStr = new String(fccBytes);
			}
			catch(Exception e)
			{
			}
		}
		return fccStr;
	}
	
	/**
	 * Case-insensitive match against two profile strings, giving 2 or 5. Any other value,
	 * including an empty one, returns 0; null input throws on the equalsIgnoreCase call.
	 */
	public static int videoProfileToId(String videoProfile)
	{
		int id = 0;
		if (videoProfile.equalsIgnoreCase(Base64.getChars("", 9)))
			id = 2;
		else if (videoProfile.equalsIgnoreCase(Base64.getChars("", 5)))
			id = 5;
		return id;
	}

	/**
	 * Maps a fit-mode string to ids 1 to 6 by case-insensitive comparison, and the first branch
	 * that matches wins. A result of 0 means no match, which loadTemplateStreamVideo treats as
	 * invalid and warns about.
	 */
	public static int frameSizeFitModeToId(String frameSizeFitModeStr)
	{
		int id = 0;
		if (frameSizeFitModeStr.equalsIgnoreCase(Base64.getChars("", -25)))
			id = 1;
		else if (frameSizeFitModeStr.replace("", "").equalsIgnoreCase(FileChunk.toString(89, "")))
			id = 2;
		else if (frameSizeFitModeStr.replace("", "").equalsIgnoreCase(Base64.getChars("", 3)))
			id = 3;
		else if (frameSizeFitModeStr.replace("", "").equalsIgnoreCase(FileChunk.toString(6, "")))
			id = 6;
		else if (frameSizeFitModeStr.equalsIgnoreCase(Base64.getChars("", 1683)))
			id = 4;
		else if (frameSizeFitModeStr.equalsIgnoreCase(FileChunk.toString(90, "")))
			id = 5;
		return id;
	}

	/**
	 * Turns a fit-mode id back into its configuration string. Ids outside 1 to 6 leave the preset
	 * default string. loadTemplateStreamVideo uses this to turn the current mode into the fallback
	 * value for the XML lookup.
	 */
	public static String frameSizeFitModeToString(int frameSizeFitMode)
	{
		String str = FileChunk.toString(1591, "");
		
		switch(frameSizeFitMode)
		{
			case 1: str = FileChunk.toString(559, ""); break;
			case 2: str = Base64.getChars("", 7); break;
			case 3: str = FileChunk.toString(98, ""); break;
			case 4: str = Base64.getChars("", 3); break;
			case 5: str = FileChunk.toString(-13, ""); break;
			case 6: str = Base64.getChars("", -30); break;
		}
		
		return str;
	}

	/**
	 * The implementation string is lowercased first, so the prefix tests are case-insensitive.
	 * Only codec 7 has mappings, and the first prefix that matches wins. Several prefixes share
	 * ids 1 and 2. Every other codec, including -1 and -2 from loadTemplateStreamVideo, returns 0.
	 */
	public static int videoEncoderImplementationStringToId(int codec, String videoImplementation)
	{
		int id = 0;
		
		videoImplementation = videoImplementation.toLowerCase();
		
		switch (codec)
		{
			case 7:
				if (videoImplementation.startsWith(Base64.getChars("", 1953)))
					id = 4;
				else if (videoImplementation.startsWith(FileChunk.toString(6, "")))
					id = 1;
				else if (videoImplementation.startsWith(Base64.getChars("", 63)))
					id = 1;
				else if (videoImplementation.startsWith(Base64.getChars("", 3)))
					id = 1;
				else if (videoImplementation.startsWith(FileChunk.toString(-25, "")))
					id = 5;
				else if (videoImplementation.startsWith(Base64.getChars("", 37)))
					id = 2;
				else if (videoImplementation.startsWith(FileChunk.toString(5, "")))
					id = 2;
				else if (videoImplementation.startsWith(Base64.getChars("", -1)))
					id = 3;
				break;
		}
		
		return id;
	}

	/**
	 * Reverse lookup for codec 7 ids 1 to 5. Any other codec or id returns the default string set
	 * on the first line.
	 */
	public static String videoEncoderImplementationIdToString(int codec, int implementation)
	{
		String str = Base64.getChars("", 81);
		
		switch (codec)
		{
			case 7:

				switch (implementation)
				{
					case 1: str = Base64.getChars("", 12); break;
					case 2: str = FileChunk.toString(69, ""); break;
					case 3: str = FileChunk.toString(63, ""); break;
					case 4: str = Base64.getChars("", 7); break;
					case 5: str = FileChunk.toString(-37, ""); break;
				}
				break;
		}
		
		return str;		
	}

	/**
	 * Builds one overlay from an overlay element and registers it under its index. Each simple
	 * field is read with the overlay's current value as the default, so a missing element keeps
	 * the constructor value. The usedIndexes set is shared by every overlay in one loadOverlays
	 * pass and is used to spot repeated indexes.
	 */
	public static void loadConfigOverlay(Element listenerConfig, ITranscoderOverlayProvider transcoderVideo, Set<Integer> usedIndexes)
	{
		TranscoderVideoOverlayFrame overlay = new TranscoderVideoOverlayFrame();
		
		try
		{
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xpath = xpf.newXPath();
			
			overlay.setIndex(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars("", 1739), listenerConfig, overlay.getIndex()));
			overlay.setEnabled(XMLUtils.getXMLPropertyBool(xpath, Base64.getChars("", 111), listenerConfig, overlay.isEnabled()));
			overlay.setImagePath(XMLUtils.getXMLPropertyStr(xpath, Base64.getChars("", 3), listenerConfig, overlay.getImagePath()));
			overlay.setOpacity(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars("", -40), listenerConfig, overlay.getOpacity()));
			overlay.setDstX(XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(81, ""), listenerConfig, overlay.getDstX()));
			overlay.setDstY(XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(3, ""), listenerConfig, overlay.getDstY()));
			
			String dstWidthStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.toString(216, ""), listenerConfig);
			if (dstWidthStr != null)
			{
				dstWidthStr = dstWidthStr.trim();
				if (!dstWidthStr.startsWith(""))
				{
					// A width that fails to parse is stored as -1 rather than being skipped, so a
					// value that is present but malformed overwrites the default.
					int dstWidth = -1;
					try
					{
						dstWidth = Integer.parseInt(dstWidthStr);
					}
					catch(Exception e)
					{

					}
					overlay.setDstWidth(dstWidth);						
				}
			}
	
			String dstHeightStr = XMLUtils.getXMLPropertyStr(xpath, Base64.getChars("", 215), listenerConfig);
			if (dstHeightStr != null)
			{
				dstHeightStr = dstHeightStr.trim();
				if (!dstHeightStr.startsWith(""))
				{
					// Same rule as the width: text that does not parse is stored as -1.
					int dstHeight = -1;
					try
					{
						dstHeight = Integer.parseInt(dstHeightStr);
					}
					catch(Exception e)
					{

					}
					overlay.setDstHeight(dstHeight);
				}
			}
			
			String alignStr = XMLUtils.getXMLPropertyStr(xpath, Base64.getChars("", 115), listenerConfig);
			
			if (alignStr != null)
			{
				// Each token adds a bit to the alignment mask, and tokens that are blank or
				// unknown add nothing. For example, tokens that match the first and fourth names
				// give 1 | 0x10 = 0x11. Because the mask starts at 0 and is always set when the
				// element exists, an element with no recognised tokens stores 0.
				String[] alignValues = alignStr.trim().split("");
				
				int align = 0;
				
				for(int i=0; i<alignValues.length;i++)
				{
					alignStr = alignValues[i].trim();
					if (alignStr.length() > 0)
					{
						if (alignStr.equalsIgnoreCase(FileChunk.toString(114, "")))
							align |= 1;
						else if (alignStr.equalsIgnoreCase(FileChunk.toString(-6, "")))
							align |= 4;
						else if (alignStr.equalsIgnoreCase(Base64.getChars("", 1677)))
							align |= 2;
						else if (alignStr.equalsIgnoreCase(Base64.getChars("", 697)))
							align |= 0x10;
						else if (alignStr.equalsIgnoreCase(FileChunk.toString(5, "")))
							align |= 0x40;
						else if (alignStr.equalsIgnoreCase(FileChunk.toString(4, "")))
							align |= 0x20;
					}
				}
				overlay.setDstAlign(align);
			}
			
			int index = overlay.getIndex();
			
			Integer indexInt = new Integer(index);
			
			// A repeated index only logs a warning. The overlay is still added under that index,
			// and what happens to the earlier one is left to addOverlay.
			if (usedIndexes.contains(indexInt))
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.toString(91, "") + overlay.getImagePath() + Base64.getChars("", 3) + index);
			}
			
			usedIndexes.add(indexInt);
			
			transcoderVideo.addOverlay(index, overlay);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(793, "") + e.toString());			
		}
	
	}

	/**
	 * Evaluates the XPath relative to parent and loads each matching element as an overlay. A
	 * fresh usedIndexes set is created per call, so duplicate detection covers only the overlays
	 * from this one expression. An exception stops the remaining overlays, but the ones already
	 * added stay.
	 */
	private static void loadOverlays(Element parent, String xpathStr, ITranscoderOverlayProvider transcoderVideo)
	{
		try
		{
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xpath = xpf.newXPath();
			
			XPathExpression compiledExpr = xpath.compile(xpathStr);
			
			Set<Integer> usedIndexes = new HashSet<Integer>();
			
			NodeList overlayNodeList = (NodeList) compiledExpr.evaluate(parent, XPathConstants.NODESET);
			if (overlayNodeList != null)
			{
				Element overlayNode = null;
				for (int i = 0; i < overlayNodeList.getLength(); i++)
				{
					overlayNode = (Element) overlayNodeList.item(i);
					loadConfigOverlay(overlayNode, transcoderVideo, usedIndexes);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(FileChunk.toString(4, "") + e.toString());
		}
	}

	/**
	 * Fills a new video part of the destination from the video element. Order matters: the codec
	 * is read first because it sets bitrateIsString and feeds the implementation lookup. init runs
	 * last, after every field, encoding parameter and overlay has been set. Any exception is
	 * logged with the template and destination name, and fields already set stay on the video
	 * object.
	 */
	public static void loadTemplateStreamVideo(TranscoderStreamDestination transcoderStreamDestination, Element videoNode, String templateText)
	{
		try
		{
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xpath = xpf.newXPath();
			
			TranscoderStreamDestinationVideo transcoderVideo = transcoderStreamDestination.addVideo();
			
			// Stays -1 when there is no codec element, so the implementation lookup then returns
			// 0.
			int codec = -1;
			
			boolean bitrateIsString = false;
			
			String codecStr = XMLUtils.getXMLPropertyStr(xpath, Base64.getChars("", 117), videoNode);
			if (codecStr != null)
			{
				codecStr = codecStr.trim();
				// The first prefix marks a bitrate-as-string codec: it seeds a bitrate string and
				// keeps codec at -1. The second prefix stores -2. Anything else goes through
				// FLVUtils, where -1 means unrecognised and only causes a warning.
				if (codecStr.toLowerCase().startsWith(Base64.getChars("", 39)))
				{
					bitrateIsString = true;
					transcoderVideo.setBitrateStr(FileChunk.toString(6, ""));
					codec = -1;
				}
				else if (codecStr.toLowerCase().startsWith(Base64.getChars("", 3721)))
				{
					codec = -2;
				}
				else
				{
					codec = FLVUtils.videoCodecStringToId(codecStr);
					if (codec == -1)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.toString(-40, "") + templateText + "" + transcoderStreamDestination.getName() + Base64.getChars("", 4) + codecStr);
					}					
					
				}
				transcoderVideo.setCodec(codec);
			}
			
			String videoImplementation = XMLUtils.getXMLPropertyStr(xpath, Base64.getChars("", 31), videoNode);
			if (videoImplementation != null)
			{
				int videoImplementationId = videoEncoderImplementationStringToId(codec, videoImplementation);
				transcoderVideo.setImplementation(videoImplementationId);
			}
			
			// The current mode, converted to a string, serves as the XML default. When the element
			// is absent, the existing mode round-trips through frameSizeFitModeToId unchanged.
			String frameSizeFitMode = frameSizeFitModeToString(transcoderVideo.getFrameSizeFitMode());
			frameSizeFitMode = XMLUtils.getXMLPropertyStr(xpath, Base64.getChars("", 97), videoNode, frameSizeFitMode);
			if (frameSizeFitMode != null)
			{
				frameSizeFitMode = frameSizeFitMode.trim().toLowerCase();
				
				int frameSizeFitModeId = frameSizeFitModeToId(frameSizeFitMode);
				// Id 0 means the string matched no mode, so the previous mode is kept and a
				// warning is logged.
				if (frameSizeFitModeId > 0)
				{
					transcoderVideo.setFrameSizeFitMode(frameSizeFitModeId);
				}
				else
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.toString(79, "") + templateText + "" + transcoderStreamDestination.getName() + FileChunk.toString(10, "") + frameSizeFitMode);										
				}
				
			}
			
			String bitrateStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.toString(-3, ""), videoNode);
			if (bitrateStr != null)
			{
				bitrateStr = bitrateStr.trim();
				// For a non-string codec this branch falls back to a fixed 250000 and warns; for a
				// string-bitrate codec the raw text is stored instead. The other branch parses an
				// integer, and text that fails to parse stores 0. Both numeric paths clear the
				// bitrate string so only the integer applies.
				if (bitrateStr.startsWith(""))
				{
					if (!bitrateIsString)
					{
						int bitrate = 250000;
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.getChars("", 107) + templateText + "" + transcoderStreamDestination.getName() + Base64.getChars("", 96) + Base64.getChars("", 3) + FileChunk.toString(187, "") + bitrate);

						transcoderVideo.setBitrate(bitrate);
						transcoderVideo.setBitrateStr(null);						
					}
					else
					{
						transcoderVideo.setBitrateStr(bitrateStr);						
					}
				}
				else
				{
					int bitrate = 0;
					try
					{
						bitrate = Integer.parseInt(bitrateStr);
					}
					catch(Exception e)
					{

					}
					
					transcoderVideo.setBitrate(bitrate);
					transcoderVideo.setBitrateStr(null);							
				}
			}
			else
			{
				// With no bitrate element, a string-bitrate codec still gets a default bitrate
				// string.
				if (bitrateIsString)
					transcoderVideo.setBitrateStr(Base64.getChars("", 4));
			}
			
			transcoderVideo.setGPUID(XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(-43, ""), videoNode, transcoderVideo.getGPUID()));

			transcoderVideo.setFrameSizeWidth(XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(11, ""), videoNode, transcoderVideo.getFrameSizeWidth()));
			transcoderVideo.setFrameSizeHeight(XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(6, ""), videoNode, transcoderVideo.getFrameSizeHeight()));
			transcoderVideo.setProfile(XMLUtils.getXMLPropertyStr(xpath, FileChunk.toString(81, ""), videoNode, transcoderVideo.getProfile()));

			transcoderVideo.setKeyFrameIntervalFollowSource(XMLUtils.getXMLPropertyBool(xpath, FileChunk.toString(3, ""), videoNode, transcoderVideo.isKeyFrameIntervalFollowSource()));
			transcoderVideo.setKeyFrameIntervalMaxInterval(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars("", 3), videoNode, transcoderVideo.getKeyFrameIntervalMaxInterval()));
			transcoderVideo.setKeyFrameIntervalMinInterval(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars("", 100), videoNode, transcoderVideo.getKeyFrameIntervalMinInterval()));
			transcoderVideo.setKeyFrameIntervalInterval(XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(2809, ""), videoNode, transcoderVideo.getKeyFrameIntervalInterval()));
			transcoderVideo.setSkipFrameCount(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars("", 150), videoNode, transcoderVideo.getSkipFrameCount()));
			
			String cropStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.toString(3, ""), videoNode);
			if (cropStr != null)
			{
				// At least four parts are needed or the crop is left unset. Only the first four
				// are used, and any part that fails to parse becomes 0. For example, four parts
				// where the third is not a number give {a, b, 0, d}.
				String[] xcropStr = cropStr.trim().split("");
				if (xcropStr.length >= 4)
				{
					int[] crop = new int[4];
					for (int i = 0; i < 4; i++)
					{
						crop[i] = 0;
						try
						{
							crop[i] = Integer.parseInt(xcropStr[i].trim());
						}
						catch(Exception e)
						{

						}
					}
					transcoderVideo.setCrop(crop);
				}			
			}

			String srcRectStr = XMLUtils.getXMLPropertyStr(xpath, Base64.getChars("", 333), videoNode);
			if (srcRectStr != null)
			{
				// Same parsing rule as the crop: at least four parts, the first four used, and 0
				// for any part that does not parse.
				String[] xsrcRectStr = srcRectStr.trim().split("");
				if (xsrcRectStr.length >= 4)
				{
					int[] srcRect = new int[4];
					for (int i = 0; i < 4; i++)
					{
						srcRect[i] = 0;
						try
						{
							srcRect[i] = Integer.parseInt(xsrcRectStr[i].trim());
						}
						catch(Exception e)
						{
							
						}
					}
					transcoderVideo.setSrcRect(srcRect);
				}			
			}
			
			loadProperties(videoNode, Base64.getChars("", 1581), transcoderVideo.getEncodingParameters());
			loadOverlays(videoNode, FileChunk.toString(164, ""), transcoderVideo);
	
			transcoderVideo.init(transcoderStreamDestination);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars("", 98) + templateText + "" + transcoderStreamDestination.getName() + FileChunk.toString(8, "") + e.toString());
		}
	}

	/**
	 * Fills a new audio part of the destination. It follows the same codec-then-bitrate rules as
	 * loadTemplateStreamVideo, with a fallback of 96000 instead of 250000, and init runs last.
	 */
	public static void loadTemplateStreamAudio(TranscoderStreamDestination transcoderStreamDestination, Element audioNode, String templateText)
	{
		try
		{
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xpath = xpf.newXPath();
			
			TranscoderStreamDestinationAudio transcoderAudio = transcoderStreamDestination.addAudio();
			
			boolean bitrateIsString = false;
			
			// The codec is found by tag name rather than XPath. An empty codec node is trimmed
			// before the prefix tests, so a null value from getNodeValue would be caught by the
			// outer handler.
			Node codecNode = XMLUtils.getNodeByTagName(audioNode, FileChunk.toString(3, ""));
			if (codecNode != null)
			{
				int codecId = -1;

				String codecStr = XMLUtils.getNodeValue(codecNode).trim();
				if (codecStr.toLowerCase().startsWith(FileChunk.toString(99, "")))
				{
					bitrateIsString = true;
					transcoderAudio.setBitrateStr(FileChunk.toString(-15, ""));
					codecId = -1;
				}
				else if (codecStr.toLowerCase().startsWith(FileChunk.toString(83, "")))
				{
					codecId = -2;
				}
				else
				{
					codecId = FLVUtils.audioCodecStringToId(codecStr);
					if (codecId == -1)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.toString(2709, "") + templateText + "" + transcoderStreamDestination.getName() + FileChunk.toString(98, "") + codecStr);
					}
				}
				transcoderAudio.setCodec(codecId);
			}
			
			Node audioImplementationNode = XMLUtils.getNodeByTagName(audioNode, Base64.getChars("", 123));
			// When an implementation node is present, the implementation is set to 0 whatever its
			// text says.
			if (audioImplementationNode != null)
			{
				transcoderAudio.setImplementation(0);
			}

			String bitrateStr = XMLUtils.getXMLPropertyStr(xpath, Base64.getChars("", 5), audioNode);
			if (bitrateStr != null)
			{
				bitrateStr = bitrateStr.trim();
				// Same two-way rule as the video bitrate: a fixed fallback with a warning for
				// non-string codecs, the raw text for string codecs, and otherwise an integer
				// parse where a failure stores 0.
				if (bitrateStr.startsWith(""))
				{
					if (!bitrateIsString)
					{
						int bitrate = 96000;
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.getChars("", 6) + templateText + "" + transcoderStreamDestination.getName() + FileChunk.toString(3, "") + FileChunk.toString(429, "") + Base64.getChars("", -20) + bitrate);

						transcoderAudio.setBitrate(bitrate);
						transcoderAudio.setBitrateStr(null);						
					}
					else
					{
						transcoderAudio.setBitrateStr(bitrateStr);						
					}
				}
				else
				{
					int bitrate = 0;
					try
					{
						bitrate = Integer.parseInt(bitrateStr);
					}
					catch(Exception e)
					{

					}
					
					transcoderAudio.setBitrate(bitrate);
					transcoderAudio.setBitrateStr(null);							
				}
			}
			else
			{
				if (bitrateIsString)
					transcoderAudio.setBitrateStr(FileChunk.toString(108, ""));
			}
			
			transcoderAudio.setSampleRate(XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(165, ""), audioNode, transcoderAudio.getSampleRate()));
			
			transcoderAudio.init(transcoderStreamDestination);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(3, "") + templateText + "" + transcoderStreamDestination.getName() + FileChunk.toString(-98, "") + e.toString());
		}
	}
	
	public static void loadTemplateStreamData(TranscoderStreamDestination transcoderStreamDestination, Element dataNode, String templateText)
	{
	}
	
	/**
	 * A stream entry needs a name node, a source node and at least one of video or audio;
	 * otherwise it is skipped with a warning. The destination is registered in the stream before
	 * its video and audio are loaded, and those loaders add to the same destination object.
	 */
	public static void loadTemplateStream(TranscoderStream transcoderStream, Element streamNode, String templateText)
	{
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(streamNode, Base64.getChars("", -28));
			Node sourceNode = XMLUtils.getNodeByTagName(streamNode, Base64.getChars("", 1715));
			Node videoNode = XMLUtils.getNodeByTagName(streamNode, Base64.getChars("", 23));
			Node audioNode = XMLUtils.getNodeByTagName(streamNode, FileChunk.toString(1711, ""));
			Node dataNode = XMLUtils.getNodeByTagName(streamNode, Base64.getChars("", 35));
			Node enableNode = XMLUtils.getNodeByTagName(streamNode, FileChunk.toString(275, ""));
			
			if (nameNode != null && sourceNode  != null && (videoNode != null || audioNode != null))
			{
				String transcodeName = XMLUtils.getNodeValue(nameNode);
				String sourceStreamName = XMLUtils.getNodeValue(sourceNode);

				TranscoderStreamDestination transcoderStreamDestination = new TranscoderStreamDestination();
				transcoderStreamDestination.setName(transcodeName);
				transcoderStreamDestination.setStreamName(sourceStreamName);
				
				// Name clash handling: a counter starting at 1 is appended to the base name and
				// raised until getDestination returns null. For example, when the base name and
				// its "1" variant are both taken, the new destination gets the "2" variant.
				if (transcoderStream.getDestination(transcodeName) != null)
				{
					String baseName = transcodeName;
					int nameIdx = 1;
					while(transcoderStream.getDestination(baseName + "" + nameIdx) != null)
						nameIdx++;
					
					transcodeName = baseName + "" + nameIdx;
					
					transcoderStreamDestination.setName(transcodeName);
					
				}
				
				// With no enable node the destination keeps its default enable state. When the
				// node is present, the trimmed, lowercased text is tested against two prefixes.
				if (enableNode  != null)
				{
					String enabledStr = XMLUtils.getNodeValue(enableNode);
					if (enabledStr != null)
					{
						enabledStr = enabledStr.trim().toLowerCase();
						boolean enabled = (enabledStr.startsWith("") || enabledStr.startsWith(""));
						transcoderStreamDestination.setEnable(enabled);
					}
				}
				
				XMLUtils.loadConfigProperies(streamNode, FileChunk.toString(3, ""), transcoderStreamDestination.getProperties());
				
				transcoderStream.putDestination(transcodeName, transcoderStreamDestination);
				
				if (videoNode != null)
					loadTemplateStreamVideo(transcoderStreamDestination, (Element) videoNode, templateText);
				if (audioNode != null)
					loadTemplateStreamAudio(transcoderStreamDestination, (Element) audioNode, templateText);
				if (dataNode != null)
					loadTemplateStreamData(transcoderStreamDestination, (Element) dataNode, templateText);
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.getChars("", 4) + templateText + FileChunk.toString(3, ""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(3213, "") + templateText + FileChunk.toString(5, "") + e.toString());
		}
	}
	
	/**
	 * A property needs both a name child and a value child, or it is ignored. A repeated name
	 * replaces the earlier value through Map.put.
	 */
	private static void loadProperty(Element propertyNode, Map<String, String> properties)
	{
		Node nameNode = XMLUtils.getNodeByTagName(propertyNode, Base64.getChars("", 89));
		Node valueNode = XMLUtils.getNodeByTagName(propertyNode, FileChunk.toString(111, ""));
		
		if (nameNode == null || valueNode == null)
			return;
		
		String propName = XMLUtils.getNodeValue(nameNode);
		String propValue = XMLUtils.getNodeValue(valueNode);
		
		properties.put(propName, propValue);
	}
	
	/**
	 * Evaluates the XPath relative to parent and stores each matching property into the caller's
	 * map. An exception ends the loop, but entries already put stay in the map.
	 */
	private static void loadProperties(Element parent, String xpathStr, Map<String, String> properties)
	{
		try
		{
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xpath = xpf.newXPath();
			
			XPathExpression compiledExpr = xpath.compile(xpathStr);
			
			NodeList propertyNodeList = (NodeList) compiledExpr.evaluate(parent, XPathConstants.NODESET);
			if (propertyNodeList != null)
			{
				Element propertyNode = null;
				for (int i = 0; i < propertyNodeList.getLength(); i++)
				{
					propertyNode = (Element) propertyNodeList.item(i);
					loadProperty(propertyNode, properties);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(FileChunk.toString(1281, "") + e.toString());
		}
	}

	
	/**
	 * Copies each rendition field only when the element is present, so missing fields keep their
	 * current values. Integer fields default to -1 and are applied only when greater than 0, which
	 * means 0 or a negative number in the XML is also ignored. The type string maps to 8, 9 or 18;
	 * an unknown type leaves the type unchanged.
	 */
	public static void loadTemplateStreamNameGroupMemberRendition(MediaListRendition mediaListRendition, Element renditionNode, String templateText)
	{
		XPathFactory xpf = XMLUtils.newXPathFactory();
		XPath xpath = xpf.newXPath();
	
		try
		{
			String nameStr = XMLUtils.getXMLPropertyStr(xpath, Base64.getChars("", 32), renditionNode, null);
			if (nameStr != null)
				mediaListRendition.setName(nameStr);
	
			String typeStr = XMLUtils.getXMLPropertyStr(xpath, Base64.getChars("", 122), renditionNode, null);
			if (typeStr != null)
			{
				if (typeStr.equalsIgnoreCase(Base64.getChars("", 163)))
					mediaListRendition.setType(8);
				else if (typeStr.equalsIgnoreCase(FileChunk.toString(69, "")))
					mediaListRendition.setType(9);
				else if (typeStr.equalsIgnoreCase(Base64.getChars("", 1505)))
					mediaListRendition.setType(18);
			}
			
			int nVal = XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(5, ""), renditionNode, -1);
			if (nVal > 0)
			{
				mediaListRendition.setBitrateTotal(nVal);
			}
	
			nVal = XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(71, ""), renditionNode, -1);
			if (nVal > 0)
			{
				mediaListRendition.setBitrateAudio(nVal);
			}
			
			nVal = XMLUtils.getXMLPropertyInt(xpath, Base64.getChars("", 4), renditionNode, -1);
			if (nVal > 0)
			{
				mediaListRendition.setBitrateVideo(nVal);
			}
			
			String videoCodecId = XMLUtils.getXMLPropertyStr(xpath, FileChunk.toString(539, ""), renditionNode, null);
			if (videoCodecId != null)
				mediaListRendition.setVideoCodecId(videoCodecId);
			
			String audioCodecId = XMLUtils.getXMLPropertyStr(xpath, FileChunk.toString(113, ""), renditionNode, null);
			if (audioCodecId != null)
				mediaListRendition.setAudioCodecId(audioCodecId);
			
			String audioOnlyStr = XMLUtils.getXMLPropertyStr(xpath, Base64.getChars("", -98), renditionNode, null);
			if (audioOnlyStr != null)
			{
				mediaListRendition.setWowzaAudioOnly(audioOnlyStr.toLowerCase().startsWith("") || audioOnlyStr.toLowerCase().startsWith(""));
			}
	
			nVal = XMLUtils.getXMLPropertyInt(xpath, Base64.getChars("", 2079), renditionNode, -1);
			if (nVal > 0)
			{
				mediaListRendition.setWidth(nVal);
			}
			
			nVal = XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(129, ""), renditionNode, -1);
			if (nVal > 0)
			{
				mediaListRendition.setHeight(nVal);
			}			

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(56, "") + templateText + FileChunk.toString(1505, "") + e.toString());
		}	
	}

	
	/**
	 * A member without a name node is skipped with a warning. Every rendition element is loaded
	 * into the object returned by the member's getMediaListRendition, and the member is added to
	 * the group only after all its renditions are processed.
	 */
	public static void loadTemplateStreamNameGroupMember(TranscoderStream transcoderStream, TranscoderStreamNameGroup transcoderStreamNameGroup, Element nameGroupMember, String templateText)
	{
		XPathFactory xpf = XMLUtils.newXPathFactory();
		XPath xpath = xpf.newXPath();
	
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(nameGroupMember, Base64.getChars("", 150));
			if (nameNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				TranscoderStreamNameGroupMember transcodeStreamNameGroupMember = new TranscoderStreamNameGroupMember();
				transcodeStreamNameGroupMember.setName(name);
			
				NodeList renditionNodeList = null;
				Element mediaNode = null;

				renditionNodeList = (NodeList) xpath.compile(FileChunk.toString(64, "")).evaluate(nameGroupMember, XPathConstants.NODESET);
				if (renditionNodeList != null)
				{
					// loadTemplateStreamNameGroupMemberRendition catches its own exceptions, so a
					// bad rendition does not stop the rest of this loop.
					for (int i = 0; i < renditionNodeList.getLength(); i++)
					{
						mediaNode = (Element) renditionNodeList.item(i);
						loadTemplateStreamNameGroupMemberRendition(transcodeStreamNameGroupMember.getMediaListRendition(), mediaNode, templateText);
					}
				}
				
				transcoderStreamNameGroup.addMember(transcodeStreamNameGroupMember);
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.toString(1025, "") + templateText + Base64.getChars("", -8));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars("", 1395) + templateText + FileChunk.toString(125, "") + e.toString());
		}	
	}

	/**
	 * A group without a name node is skipped with a warning. Members are loaded first and the
	 * group is added to the stream's name groups last, so it is registered with every member that
	 * loaded.
	 */
	public static void loadTemplateStreamNameGroup(TranscoderStream transcoderStream, Element nameGroup, String templateText)
	{
		XPathFactory xpf = XMLUtils.newXPathFactory();
		XPath xpath = xpf.newXPath();
	
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(nameGroup, FileChunk.toString(6, ""));
			if (nameNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				TranscoderStreamNameGroup transcodeStreamNameGroup = new TranscoderStreamNameGroup();
				transcodeStreamNameGroup.setName(name);
			
				NodeList memberNodeList = null;
				Element mediaMemberNode = null;
				
				memberNodeList = (NodeList) xpath.compile(Base64.getChars("", 3)).evaluate(nameGroup, XPathConstants.NODESET);
				if (memberNodeList != null)
				{
					// Each member load handles its own errors, so one failing member does not
					// prevent the group from being added.
					for (int i = 0; i < memberNodeList.getLength(); i++)
					{
						mediaMemberNode = (Element) memberNodeList.item(i);
						loadTemplateStreamNameGroupMember(transcoderStream, transcodeStreamNameGroup, mediaMemberNode, templateText);
					}
				}
				
				transcoderStream.getNameGroups().addNameGroup(transcodeStreamNameGroup);
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.getChars("", 167) + templateText + Base64.getChars("", 114));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars("", 765) + templateText + Base64.getChars("", 4) + e.toString());
		}	
	}
	
	/**
	 * Loads information from the template file for the {@link ILiveStreamTranscoder} transcoder instance
	 * @param transcoder the {@link ILiveStreamTranscoder} transcoder instance
	 * @param transcoderStream the {@link TranscoderStream} transcoderStream the transcoder stream instance
	 * @param templateText the template source (file path)
	 */
	public static void loadTemplate(ILiveStreamTranscoder transcoder, TranscoderStream transcoderStream, String templateText)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.getChars("", 4) + templateText);

		DocumentBuilderFactory factory;
		
		try
		{
			factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// Parsing is the only step that reads the file. A parse failure lands in the outer
			// catch and leaves the stream untouched.
			Document doc = factory.newDocumentBuilder().parse(templateText);

			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xpath = xpf.newXPath();
			
			if (doc != null)
			{
				Element docElem = doc.getDocumentElement();
				
				Element streamElement = null;
				NodeList streamNodeList = null;

				XPathExpression streamXPath = xpath.compile(Base64.getChars("", 621));
				streamNodeList = (NodeList) streamXPath.evaluate(docElem, XPathConstants.NODESET);
				if (streamNodeList != null)
				{
					// loadTemplateStream logs and swallows its own exceptions, so each stream
					// entry is tried even when an earlier one fails.
					for (int i = 0; i < streamNodeList.getLength(); i++)
					{
						streamElement = (Element) streamNodeList.item(i);
						loadTemplateStream(transcoderStream, streamElement, templateText);
					}
				}
				
				XPathExpression nameGroupXPath = xpath.compile(Base64.getChars("", 29));
				NodeList nameGroupNodeList = (NodeList) nameGroupXPath.evaluate(docElem, XPathConstants.NODESET);
				if (nameGroupNodeList != null)
				{
					for (int i = 0; i < nameGroupNodeList.getLength(); i++)
					{
						Element nameGroupElement = (Element) nameGroupNodeList.item(i);
						loadTemplateStreamNameGroup(transcoderStream, nameGroupElement, templateText);
					}
				}
				
				// Source settings load after the destinations and name groups. init on the source
				// runs last, once its encoding parameters, deinterlace flag, overlays and
				// properties have all been applied.
				TranscoderStreamSourceVideo sourceVideo = transcoderStream.getSource().getVideo();
				loadProperties(docElem, FileChunk.toString(1435, ""), sourceVideo.getEncodingParameters());
				sourceVideo.setDeinterlace(XMLUtils.getXMLPropertyBool(xpath, Base64.getChars("", 175), docElem, sourceVideo.isDeinterlace()));				
				loadOverlays(docElem, Base64.getChars("", 6), transcoderStream.getSource().getVideo());
				XMLUtils.loadConfigProperies(docElem, FileChunk.toString(91, ""), transcoderStream.getSource().getProperties());
				XMLUtils.loadConfigProperies(docElem, FileChunk.toString(525, ""), transcoder.getProperties());
				
				transcoderStream.getSource().init(transcoderStream);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(6, "") + templateText + FileChunk.toString(1539, "") + e.toString());
		}
	}
	
	/**
	 * Builds an AMF data message made of a name string followed by a mixed array of codec fields
	 * and a track array, serialises it, and hands it to the publisher at the given timecode. The
	 * video fields and track are added only when width is greater than 0, and the audio fields and
	 * track only when audioChannels is greater than 0. So with both at 0 the array holds just the
	 * empty track list.
	 */
	public static void publishWEBMMetadata(Publisher publisher, long width, long height, byte[] trackBytes, long audioChannels, long audioDepth, double audioSampleRate, long timecode)
	{
		try
		{
			AMFDataMixedArray item1 = new AMFDataMixedArray();
			AMFDataArray item2 = new AMFDataArray();
			
			if (width > 0)
			{
				AMFDataObj videoTrack = new AMFDataObj();
				videoTrack.put(Base64.getChars("", 29), new AMFDataItem(height));
				videoTrack.put(Base64.getChars("", 435), new AMFDataItem(FileChunk.toString(144, "")));
				
				AMFDataArray trackEntryArray = new AMFDataArray();
				
				AMFDataObj trackEntry = new AMFDataObj();
				trackEntry.put(Base64.getChars("", -62), new AMFDataItem(Base64.getChars("", 6)));
				trackEntryArray.add(trackEntry);
				
				videoTrack.put(FileChunk.toString(-44, ""), "");
				
				int codecWidth = (int)width;
				int codecHeight = Math.round(height);
				
				String codecId = Base64.getChars("", 106);
				// The track bytes are stored as a hex string, and only when they are present;
				// otherwise the key is omitted.
				if (trackBytes != null)
					videoTrack.put(FileChunk.toString(4, ""), BufferUtils.encodeHexString(trackBytes));
				
				item1.put(FileChunk.toString(36, ""), new AMFDataItem(codecWidth));
				item1.put(FileChunk.toString(5, ""), new AMFDataItem(codecHeight));
				item1.put(Base64.getChars("", 5), new AMFDataItem(codecId));
				
				item2.add(videoTrack);				
			}
			
			if (audioChannels > 0)
			{
				AMFDataObj audioTrack = new AMFDataObj();
				audioTrack.put(Base64.getChars("", 64), "");

				int audioSamplesPerDataFrame = (int)audioChannels;
				int bitsPerSample = (int)audioDepth;
				String audioCodecId = FileChunk.toString(-41, "");
				
				item1.put(Base64.getChars("", -6), new AMFDataItem(audioCodecId));
				item1.put(Base64.getChars("", 87), new AMFDataItem(audioSamplesPerDataFrame));
				item1.put(Base64.getChars("", 54), new AMFDataItem(bitsPerSample));
				item1.put(Base64.getChars("", 279), new AMFDataItem(audioSampleRate));
				
				item2.add(audioTrack);				
			}
			
			// The track array is stored after both optional blocks so it includes whichever tracks
			// were added.
			item1.put(FileChunk.toString(48, ""), item2);
			AMFDataList dataList = new AMFDataList();
			dataList.add(new AMFDataItem(Base64.getChars("", 75)));
			dataList.add(item1);
			byte[] data = dataList.serialize();
			
			WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).info(FileChunk.toString(149, "") + publisher.getAppInstance().getContextStr() + Base64.getChars("", 297));
			publisher.addDataData(data, data.length, timecode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).error(FileChunk.toString(6, "") + e.toString());
		}
	}

	/**
	 * Returns null unless width and height are positive and the byte array holds at least
	 * width*height*4 bytes. For example, a 2x2 frame needs 16 bytes. Pixels are read as 4-byte
	 * BGRA groups in row order, and the alpha byte is never read.
	 */
	public static BufferedImage nativeImageToBufferedImage(TranscoderNativeVideoFrame nativeImage)
	{
	    BufferedImage bufferedImage = null;
	    		
		try
		{
		    if (nativeImage.width > 0 && nativeImage.height > 0 && nativeImage.bytes != null && nativeImage.bytes.length >= ((nativeImage.width * nativeImage.height) << 2))
		    {
			    bufferedImage = new BufferedImage(nativeImage.width, nativeImage.height, BufferedImage.TYPE_INT_RGB);
			    
			    if (bufferedImage != null)
			    {
				    int width = nativeImage.width;
				    int height = nativeImage.height;
					byte[] pixelsBGRA = nativeImage.bytes;
				    int[] pixelsRGB = new int[width * height];
					int i=0;
					for(int y=0; y<height; y++)
					{
						for(int x=0; x<width; x++)
						{
							// Red comes from byte offset 2, green from 1 and blue from 0 of each
							// group. For pixel i = 3 that means bytes 14, 13 and 12, packed into
							// one int with red in the highest of the three bytes.
							pixelsRGB[i]--;
							pixelsRGB[i] = (pixelsRGB[i]) << 8;
							pixelsRGB[i] += (pixelsBGRA[(i<<2)+2] & 0xff);
							pixelsRGB[i] = (pixelsRGB[i]) << 8;
							pixelsRGB[i] += (pixelsBGRA[(i<<2)+1] & 0xff);
							pixelsRGB[i] = (pixelsRGB[i]) << 8;
							pixelsRGB[i] += (pixelsBGRA[(i<<2)+0] & 0xff);
							i++;
						}
					}
				    // The scan stride equals the width, matching the row-order packing of
				    // pixelsRGB with no row padding.
				    bufferedImage.setRGB(0, 0, nativeImage.width, nativeImage.height, pixelsRGB, 0, nativeImage.width);			    	
			    }
		    }		    
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars("", -11) + e.toString());
		}
		
		return bufferedImage;
	}

	/**
	 * Parses the template and returns a boolean property read from the root element. It returns
	 * false when the property is absent or when parsing or reading fails. A failure is both logged
	 * and printed as a stack trace.
	 */
	public static boolean doesTemplateExist(String templateText)
	{
		boolean foundElement = false;
		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.toString(3, "") + templateText);

		DocumentBuilderFactory factory;
		try
		{
			factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = factory.newDocumentBuilder().parse(templateText);

			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xpath = xpf.newXPath();
			
			if (doc != null)
			{
				Element docElem = doc.getDocumentElement();
				
				foundElement = XMLUtils.getXMLPropertyBool(xpath, Base64.getChars("", 115), docElem, false);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderStreamUtils.class).error(FileChunk.toString(6, "") + templateText + Base64.getChars("", 25) + e.toString());
			e.printStackTrace();
		}
		
		return foundElement;
	}
	

}
