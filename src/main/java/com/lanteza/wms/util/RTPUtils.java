/*
 * Static helpers that move RTP/RTSP media between SDP text, XML configuration and the server's
 * session model. One method rewrites ports and connection lines of existing SDP for a destination,
 * and another parses SDP into an RTPStream with its RTPTrack objects and stream-level info. The
 * pull path builds an RTPDestination, creates and registers an RTPSession and RTPStream, sets up
 * and plays tracks and registers an idle handler; stopRTPPull removes that handler and shuts the
 * session down. Other helpers write codec config packets, load depacketizers from XML and build
 * H.264 configuration records.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPIdleHandler;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RTPUtils
{
	/**
	 * Rewrites SDP for a destination line by line: lines with one prefix are dropped, lines with
	 * another get their port replaced and are each followed by a freshly built line naming the
	 * destination host type, host and, for multicast, TTL.
	 */
	public static String updateSDPDestination(RTPDestination destination, String sdp)
	{
		// Starts as the input so that a null sdp, or an exception part-way through, returns the
		// SDP unchanged rather than a half-built rewrite.
		String outSDP = sdp;
		try
		{
			if(sdp != null)
			{
				// Each element becomes one SDP line; lines are trimmed and empty ones skipped, so
				// runs of separators leave no blank lines in the output.
				String[] sdpBuffArray = sdp.split(Base64.getChars("",13*63));
				StringBuffer newSDPBuff = new StringBuffer();
				String newConnLine = null;
	
				// A single-stream destination carries all media on its stream port, so that port
				// replaces the video port for every non-audio media line.
				int videoPort = destination.isStream() ? destination.getStreamPort() : destination.getVideoPort();
				int audioPort = destination.getAudioPort();
	
				boolean isMulticast = destination.isMulticast();
	
				for (int i = 0; i < sdpBuffArray.length; i++)
				{
					String s = sdpBuffArray[i].trim();
					if (s.length() > 0)
					{
						boolean isValidLine = true;
						// Lines with this prefix are left out of the output; isValidLine stays
						// true for every other line.
						if(s.startsWith(FileChunk.toString(-4-57, "")))
							isValidLine = false;
						else if(s.startsWith(FileChunk.toString(63-(-16), "")))
						{
							// A narrower prefix marks the audio variant; any other line in this
							// branch uses videoPort and the video host.
							boolean isAudioTrack = s.startsWith(Base64.getChars("",25+99));
							int port = isAudioTrack ? audioPort : videoPort;
							int index = s.indexOf(Base64.getChars("",62-56));
							// When the marker is found, the three characters starting at it are
							// replaced by the port with a space on each side; without it the line
							// keeps its original text but still queues a new line.
							if (index >= 0)
								s = s.substring(0, index) + " " + port + " " + s.substring(index+3);
	
							if (isAudioTrack)
								newConnLine = Base64.getChars("",119-50)+destination.getHostType()+" "+destination.getAudioHost()+(isMulticast ? ""+destination.getTTL() : "");
							else
								newConnLine = Base64.getChars("",19*53)+destination.getHostType()+" "+destination.getVideoHost()+(isMulticast ? ""+destination.getTTL() : "");
						}
	
						if (isValidLine)
						{
							// Each kept line gets a terminator appended, so the result ends with
							// one even if the input did not.
							newSDPBuff.append(s + Base64.getChars("",27*45));
							// The queued line goes right after the line that created it and is
							// then cleared, so it is written once per matching line and never
							// carried to a later one.
							if(newConnLine != null)
							{
								newSDPBuff.append(newConnLine + Base64.getChars("",915/183));
								newConnLine = null;
							}
						}
					}
				}
	
				outSDP = newSDPBuff.toString();
			}
		}
		catch (Exception e)
		{
			// Only an error is logged here; outSDP still holds the original input at this point.
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.toString(21*21, "") + e.toString());
		}

		return outSDP;
	}

	/**
	 * Parses a Range header into {start, end} seconds. Both entries stay -1.0 when the header is
	 * null, lacks the expected prefix, has a start part with a second prefix, or holds text
	 * Double.parseDouble rejects. Example: a remainder whose start part is 12.5 and whose end part
	 * is empty yields {12.5, -1.0}.
	 */
	public static double[] decodeRangeHeader(String rangeHeader)
	{
		double[] rangeRet = new double[2];
		rangeRet[0] = -1.0;
		rangeRet[1] = -1.0;

		if (rangeHeader != null)
		{
			if (rangeHeader.startsWith(FileChunk.toString(-25-(-30), "")))
			{
				// Drops the first four characters and surrounding whitespace before splitting the
				// rest into start and end.
				rangeHeader = rangeHeader.substring(4).trim();

				String startTime = null;
				String endTime = null;

				int dashPos = rangeHeader.indexOf("");
				// With a separator, text before it is the start and text after it the end; an
				// empty end becomes null so only the start is parsed. Without one, the whole
				// remainder is the start.
				if (dashPos >= 0)
				{
					endTime = rangeHeader.substring(dashPos + 1).trim();
					startTime = rangeHeader.substring(0, dashPos).trim();
					if (endTime.length() <= 0)
						endTime = null;
				}
				else
					startTime = rangeHeader.trim();

				// A start with this prefix skips parsing of both values, leaving the result at
				// {-1.0, -1.0}.
				if (!startTime.startsWith(FileChunk.toString(37+22, "")))
				{
					try
					{
						// Parse failures are swallowed; the entry keeps -1.0 and the end value is
						// still tried on its own.
						rangeRet[0] = Double.parseDouble(startTime);
					}
					catch (Exception e)
					{
					}

					if (endTime != null)
					{
						try
						{
							rangeRet[1] = Double.parseDouble(endTime);
						}
						catch (Exception e)
						{
						}
					}
				}
			}
			else
			{
				// A header without the expected prefix is only logged, and the caller gets {-1.0,
				// -1.0}.
				WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.toString(788/182, "") + rangeHeader);
			}
		}

		return rangeRet;
	}

	/**
	 * Tears down a session started by startRTPPull: the idle handler is unregistered from the
	 * vhost's idle workers before the RTPSession is shut down, so idle processing stops first.
	 * Nothing happens when the push session has no RTPSession or that session has no application
	 * instance. Exceptions are logged and printed, not thrown.
	 */
	public static void stopRTPPull(RTPPushPublishSession session)
	{
		try
		{
			RTPSession rtpSession = session.getRTPSession();
			if (rtpSession != null)
			{
				IApplicationInstance appInstance = rtpSession.getAppInstance();
				if (appInstance != null)
				{
					IVHost vhost = appInstance.getVHost();
					RTPIdleHandler idleHandler = rtpSession.getIdleHandler();
					if (idleHandler != null)
						vhost.getIdleWorkers().unregisterIdleClient(idleHandler);
					
					// A fresh status object collects the shutdown result; nothing reads it
					// afterwards.
					RTPRequestStatus requestStatus = new RTPRequestStatus();
					if(rtpSession != null)
						rtpSession.shutdown(requestStatus);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.getChars("",411/103) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Overload without a second port: port1 is the stream port when isHost is true, otherwise the
	 * audio port with the video port left at -1.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isHost, String host, int port1, boolean rtpWrapped)
	{
		return startRTPPull(appInstance, streamName, isHost, host, port1, -1, rtpWrapped);
	}

	/**
	 * Same as the overload above with rtpWrapped defaulting to true.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isHost, String host, int port1)
	{
		return startRTPPull(appInstance, streamName, isHost, host, port1, -1, true);
	}

	/**
	 * Takes both ports and defaults rtpWrapped to true; port2 only matters when isHost is false.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isHost, String host, int port1, int port2)
	{
		return startRTPPull(appInstance, streamName, isHost, host, port1, port2, true);
	}

	/**
	 * Packs the arguments into an RTPDestination: isHost selects a single stream port, otherwise
	 * port1 is audio and port2 video. Only the plain host is set, so the audio and video hosts
	 * fall back to it in the overload below.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isHost, String host, int port1, int port2, boolean rtpWrapped)
	{
		RTPDestination destRec = new RTPDestination();
		destRec.setHost(host);

		if (isHost)
			destRec.setStreamPort(port1);
		else
		{
			destRec.setAudioPort(port1);
			destRec.setVideoPort(port2);
		}

		destRec.setRTPWrapped(rtpWrapped);

		return startRTPPull(appInstance, streamName, destRec);
	}

	/**
	 * Pulls RTP into the application as streamName. In order: create and register an RTPSession,
	 * attach an RTPStream, describe it for SDP, create the stream if still missing, set up tracks
	 * on the destination ports, play every track then the stream, register an idle handler. A
	 * push-publish session is returned whenever the RTPSession was created, even if a later step
	 * threw; it is then already in the sessions list and may carry null SDP. Null comes back only
	 * when setup failed before the session existed.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, RTPDestination destRec)
	{
		RTPPushPublishSession newSession = null;

		int streamPort = destRec.getStreamPort();
		int audioPort = destRec.getAudioPort();
		int videoPort = destRec.getVideoPort();
		String host = destRec.getHost();
		String audioHost = destRec.getAudioHost();
		String videoHost = destRec.getVideoHost();
		// sdpType is 1 for a single-stream destination and -1 for separate audio and video ports;
		// it is passed to describe.
		int sdpType = destRec.isStream() ? 1 : -1;
		boolean rtpWrapped = destRec.isRTPWrapped();
		boolean isMulticast = destRec.isMulticast();
		int ttl = destRec.getTTL();

		// Host fallback: the plain host, else the video host, else the audio host; missing audio
		// or video hosts then take the resolved host. Example: with only videoHost set, host,
		// audioHost and videoHost all end up equal to it.
		if (host == null)
			host = videoHost;
		if (host == null)
			host = audioHost;

		if (audioHost == null)
			audioHost = host;
		if (videoHost == null)
			videoHost = host;

		RTPSession rtpSession = null;
		String sdp = null;

		try
		{
			IVHost vhost = appInstance.getVHost();
			RTPContext rtpContext = vhost.getRTPContext();
			RTPSessions rtpSessions = rtpContext.getSessions();

			// The session joins the shared sessions list before the stream is configured, so it is
			// visible even if later setup fails.
			String sessionID = rtpSessions.getNextSessionId();
			rtpSession = new RTPSession(sessionID);
			rtpSessions.addSession(rtpSession);
			// The stream key combines application name, instance name and stream name, so equal
			// stream names in different instances get distinct keys.
			String uniqueName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
			RTPStream rtpStream = new RTPStream(rtpContext, uniqueName);
			rtpStream.setRTSP(true);
			rtpStream.setMode(1);
			rtpStream.setOutHost(host);
			rtpSession.addRTSPStream(rtpStream);
			rtpSession.setAppInstance(appInstance);
			rtpStream.setAppName(appInstance.getApplication().getName());
			rtpStream.setAppInstanceName(appInstance.getName());
			
			// Splits off a stream-name extension; the bare name is used for the stream and for
			// logging, the extension is stored separately.
			String[] nameInfo = ModuleUtils.decodeStreamExtension(streamName, FileChunk.toString(615/112, ""));
			String streamNameNoExt = nameInfo[0];
			String streamExt = nameInfo[1];
			rtpStream.setStreamName(streamNameNoExt);
			rtpStream.setStreamNameLogging(streamNameNoExt);
			
			rtpStream.setStreamExt(streamExt);
			// SSRC checking is off and source-address checking on for incoming packets of this
			// stream.
			rtpStream.setCheckSSRC(false);
			rtpStream.setCheckIpAddr(true);
			rtpSessions.notifySessionCreate(appInstance, rtpSession);

			RTPRequestStatus requestStatus = new RTPRequestStatus();
			rtpSession.setDescribe(true);
			// describe must run before the streamExists checks; its SDP text is what the returned
			// session carries.
			sdp = rtpStream.describe(rtpSession, sdpType, requestStatus);

			if (!rtpStream.streamExists())
				rtpStream.createStream(requestStatus);

			// Track setup, playback and idle registration happen only when a stream exists after
			// describe or createStream; otherwise the session is returned without them.
			if (rtpStream.streamExists())
			{
				// setup the tracks
				RTPTrack rTPTrack = rtpStream.getStreamTrack();
				// The transport text given to each track's setup starts with a prefix chosen by
				// whether a single stream track exists and continues with a part chosen by
				// multicast.
				String inClientHost = (rTPTrack != null) ? FileChunk.toString(349/56, "") : FileChunk.toString(-49-(-31), "");
				inClientHost += ""+(isMulticast ? Base64.getChars("",-57-36) : Base64.getChars("",2183));
				inClientHost += "";

				if (rTPTrack != null)
				{
					// A single stream track gets the stream port and the next port up, e.g.
					// streamPort 5000 gives 5000 and 5001.
					rTPTrack.setup(requestStatus, inClientHost + Base64.getChars("",-38-49) + streamPort + "" + (streamPort + 1));
					rTPTrack.setRTPWrapped(rtpWrapped);
					// For multicast the outgoing host and both RTP and RTCP TTLs come from the
					// destination; unicast tracks keep their defaults.
					if (isMulticast)
					{
						rTPTrack.setOutHost(host);
						rTPTrack.setRTPTTL(ttl);
						rTPTrack.setRTCPTTL(ttl);
					}
				}
				else
				{
					// Without a stream track, video and audio are set up separately, each with its
					// own port pair (port and port + 1) and, for multicast, its own host.
					rTPTrack = rtpStream.getVideoTrack();
					if (rTPTrack != null)
					{
						rTPTrack.setup(requestStatus, inClientHost + FileChunk.toString(12+50, "") + videoPort + "" + (videoPort + 1));
						rTPTrack.setRTPWrapped(rtpWrapped);
						if (isMulticast)
						{
							rTPTrack.setOutHost(videoHost);
							rTPTrack.setRTPTTL(ttl);
							rTPTrack.setRTCPTTL(ttl);
						}
					}

					rTPTrack = rtpStream.getAudioTrack();
					if (rTPTrack != null)
					{
						rTPTrack.setup(requestStatus, inClientHost + FileChunk.toString(682/127, "") + audioPort + "" + (audioPort + 1));
						rTPTrack.setRTPWrapped(rtpWrapped);
						if (isMulticast)
						{
							rTPTrack.setOutHost(audioHost);
							rTPTrack.setRTPTTL(ttl);
							rTPTrack.setRTCPTTL(ttl);
						}
					}
				}

				// Every named track is played before the stream itself.
				Iterator<String> it = rtpStream.getTrackNames().iterator();
				while (it.hasNext())
				{
					String trackName = it.next();
					RTPTrack track = rtpStream.getTrack(trackName);
					track.play(requestStatus, false);
				}
				rtpStream.play(requestStatus);

				rtpStream.getMetadataPacket();
				
				// Registered last, so the idle workers only see sessions that reached playback;
				// stopRTPPull unregisters this same handler.
				RTPIdleHandler idleHandler = new RTPIdleHandler(rtpSession);
				rtpSession.setIdleHandler(idleHandler);
				vhost.getIdleWorkers().registerIdleClient(idleHandler);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.getChars("",765/191) + e.toString());
			e.printStackTrace();
		}

		// return
		if (rtpSession != null)
		{
			// Wraps the session with the SDP from describe, which is still null if describe threw.
			newSession = new RTPPushPublishSession();
			newSession.setRTPSession(rtpSession);
			newSession.setSDPData(sdp);
		}

		return newSession;
	}

	/**
	 * Writes a codec config packet into the track's media stream. Audio uses a 2-byte header with
	 * frameType in the high nibble and 0xF in the low nibble; video uses 5 bytes with 0x10 |
	 * frameType first, then zeros. Example: audio frameType 10 gives 0xAF and video frameType 7
	 * gives 0x17, the fixed values of the overload below. Nothing is written when the track has no
	 * stream; exceptions, including a null codecHeader, are logged.
	 */
	public static void writeCodecConfig(RTPTrack track, int frameType, long timecode, byte[] codecHeader)
	{
		try
		{
			byte[] videoHeader = null;

			if (track.isAudio())
			{
				videoHeader = new byte[2];
				videoHeader[0] = (byte) ((frameType << 4) | 0xf);
				videoHeader[1] = 0x00; // Config
			}
			else
			{
				videoHeader = new byte[5];

				videoHeader[0] = (byte) (0x10 | frameType);
				videoHeader[1] = 0x00; // Config
				videoHeader[2] = 0x00;
				videoHeader[3] = 0x00;
				videoHeader[4] = 0x00;
			}

			// The declared size covers header plus payload, so it must be set before the packet is
			// started and match the two add calls that follow.
			int packetLen = videoHeader.length + codecHeader.length;

			IMediaStream stream = track.getRTPStream().getStream();
			if (stream != null)
			{
				// Order matters: timecode, then size, then start, then header bytes, then codec
				// bytes.
				if (track.isAudio())
				{
					stream.setAudioTC(timecode, true);
					stream.setAudioSize(packetLen);
					stream.startAudioPacket();
					stream.addAudioData(videoHeader, 0, videoHeader.length);
					stream.addAudioData(codecHeader, 0, codecHeader.length);
				}
				else
				{
					stream.setVideoTC(timecode, true);
					stream.setVideoSize(packetLen);
					stream.startVideoPacket();
					stream.addVideoData(videoHeader, 0, videoHeader.length);
					stream.addVideoData(codecHeader, 0, codecHeader.length);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.getChars("",-17-39)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Same as the frameType overload with the first header byte fixed: 0xAF for audio and 0x17 for
	 * video.
	 */
	public static void writeCodecConfig(RTPTrack track, long timecode, byte[] codecHeader)
	{
		try
		{
			byte[] videoHeader = null;

			if (track.isAudio())
			{
				videoHeader = new byte[2];
				videoHeader[0] = (byte) 0xAF;
				videoHeader[1] = 0x00; // Config
			}
			else
			{
				videoHeader = new byte[5];

				videoHeader[0] = 0x17;
				videoHeader[1] = 0x00; // Config
				videoHeader[2] = 0x00;
				videoHeader[3] = 0x00;
				videoHeader[4] = 0x00;
			}

			int packetLen = videoHeader.length + codecHeader.length;

			IMediaStream stream = track.getRTPStream().getStream();
			if (stream != null)
			{
				if (track.isAudio())
				{
					stream.setAudioTC(timecode, true);
					stream.setAudioSize(packetLen);
					stream.startAudioPacket();
					stream.addAudioData(videoHeader, 0, videoHeader.length);
					stream.addAudioData(codecHeader, 0, codecHeader.length);
				}
				else
				{
					stream.setVideoTC(timecode, true);
					stream.setVideoSize(packetLen);
					stream.startVideoPacket();
					stream.addVideoData(videoHeader, 0, videoHeader.length);
					stream.addVideoData(codecHeader, 0, codecHeader.length);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.getChars("",-47-(-17))+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads depacketizer entries under docNode into the context's list. Three XPath expressions
	 * are compiled once: one selects entry elements, two select property nodes inside each entry.
	 * An entry needs both a name and a class element; a description is optional. A null node set
	 * logs an error, and any exception stops loading of the remaining entries.
	 */
	private static void loadDePacketizers(RTPContext rtpContext, Element docNode)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expr = null;

			String xpathStr = Base64.getChars("",99-70);
			expr = xpath.compile(xpathStr);
			XPathExpression configXPath = xpath.compile(FileChunk.toString(270/57, ""));
			XPathExpression configPropXPath = xpath.compile(FileChunk.toString(232/68, ""));

			NodeList depacketizers = (NodeList) expr.evaluate(docNode, XPathConstants.NODESET);

			if (depacketizers != null)
			{
				for (int i = 0; i < depacketizers.getLength(); i++)
				{
					Element record = (Element) depacketizers.item(i);

					Node nameNode = XMLUtils.getNodeByTagName(record, Base64.getChars("",51+40));
					Node classNode = XMLUtils.getNodeByTagName(record, FileChunk.toString(116+110, ""));
					Node descNode = XMLUtils.getNodeByTagName(record, Base64.getChars("",373/93));

					RTPDePacketizerList dePacketizerList = rtpContext.getDePacketizerList();

					if (nameNode != null && classNode != null)
					{
						String name = XMLUtils.getNodeValue(nameNode);
						String className = XMLUtils.getNodeValue(classNode);
						String description = null;
						if (descNode != null)
							description = XMLUtils.getNodeValue(descNode);

						// A taken name gets a counter j added, starting at 1 and rising until the
						// result is free; if the name and its j = 1 form both exist, the entry is
						// registered under the j = 2 form.
						if (dePacketizerList.exists(name))
						{
							int j = 1;
							while (true)
							{
								String newName = name + ""+j+"";
								if (!dePacketizerList.exists(newName))
								{
									name = newName;
									break;
								}
								else
									j++;
							}
						}

						RTPDePacketizerItem dePacketizerItem = new RTPDePacketizerItem(name, className);
						if (description != null)
							dePacketizerItem.setDescription(description);

						WMSProperties dePacketizerProps = dePacketizerItem.getProperties();

						// Properties come from two property-node sets, loaded in this order into
						// the same WMSProperties.
						NodeList configProps = (NodeList) configPropXPath.evaluate(record, XPathConstants.NODESET);
						if (configProps != null)
							XMLUtils.loadConfigProperies(configProps, dePacketizerProps);

						configProps = (NodeList) configXPath.evaluate(record, XPathConstants.NODESET);
						if (configProps != null)
							XMLUtils.loadConfigProperies(configProps, dePacketizerProps);
						
						// The instance is stored on the item even when null, but only a non-null
						// instance puts the item into the list, under the possibly renamed name.
						IRTPDePacketizer dePacketizerInstance = RTPDePacketizerFactory.createInstance(rtpContext, dePacketizerItem);
						dePacketizerItem.setInstance(dePacketizerInstance);
						if (dePacketizerInstance != null)
						{
							dePacketizerList.put(name, dePacketizerItem);
							if (WMSLoggerFactory.getLogger(MediaWriterUtils.class).isDebugEnabled())
								WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(dePacketizerItem.toString());
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.toString(801/217, "") + xpathStr + Base64.getChars("",1813));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.getChars("",668/113) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Parses the XML file at xmlPath and hands its root element to loadDePacketizers. Parse or
	 * load errors are logged with the path and printed but never thrown, so the caller gets no
	 * signal of failure.
	 */
	public static void loadConfigFile(RTPContext rtpContext, String xmlPath)
	{
		try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// external entities and DTDs are not resolved
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(xmlPath);

			XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
				loadDePacketizers(rtpContext, doc.getDocumentElement());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.toString(5-6, "") + xmlPath + FileChunk.toString(57*53, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Parses SDP text into a new RTPStream. Lines are read in order with one current track: a
	 * track-start line closes the previous track and opens a new one, and later lines attach to
	 * that track if one is open, otherwise to the stream. A session-level TTL only reaches tracks
	 * created after it. After the loop the last track is closed, an audio fallback applied and
	 * codec configs extracted.
	 */
	public static RTPStream decodeStreamInfo(RTPContext rtpContext, String streamName, String sdpData)
	{
		RTPStream rtpStream = new RTPStream(rtpContext, streamName);

		// The logger is kept only when debug is enabled, so each per-line debug call is skipped
		// cheaply otherwise.
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;

		RTPTrack rTPTrack = null;
		String trackData = "";
		// -1 means no session-level TTL; a positive value from a session connection line is copied
		// into each later track.
		int defaultTTL = -1;

		sdpData = sdpData.replace(FileChunk.toString(43-(-21), ""), "\n");
		// Carriage returns become newlines so CR-only and CRLF sources split the same way as LF
		// ones.
		sdpData = sdpData.replace("\r", "\n");

		String[] sdpInfo = sdpData.split("\n");

		for (int i = 0; i < sdpInfo.length; i++)
		{
			String sdpLine = sdpInfo[i].trim();

			if (logger != null)
				logger.debug(FileChunk.toString(527/91, "") + sdpLine);

			// Track-start line: finish the current track first, then open a new one.
			if (sdpLine.startsWith(Base64.getChars("",27*43)))
			{
				// Closing stores the lines gathered for the track as announce data, and an id
				// still equal to the given value is replaced by a video or audio id. trackData is
				// reset only here, so the first track's announce data also holds every
				// session-level line before it.
				if (rTPTrack != null)
				{
					rTPTrack.setAnnounceData(trackData);
					if (rTPTrack.getTrackId().equals(Base64.getChars("",3*37)))
					{
						if (rTPTrack.isVideo())
							rTPTrack.setTrackId(FileChunk.toString(23-(-44), ""));

						if (rTPTrack.isAudio())
							rTPTrack.setTrackId(Base64.getChars("",29*25));
					}
					rtpStream.addTrack(rTPTrack);
					
					trackData = "";
				}

				rTPTrack = null;

				// A new track starts with a fixed id that an id line can override later; a
				// positive session TTL becomes its RTP and RTCP TTL.
				rTPTrack = new RTPTrack(FileChunk.toString(87-83, ""));
				rTPTrack.setStream(rtpStream);

				if(defaultTTL > 0)
				{
					rTPTrack.setRTPTTL(defaultTTL);
					rTPTrack.setRTCPTTL(defaultTTL);
				}

				// The first two characters are skipped and the rest split into fields: field 0 is
				// the media type, field 1 the port, field 3 the map type.
				String[] nameInfo = sdpLine.substring(2).split(FileChunk.toString(11*57, ""));
				String type = nameInfo[0].trim().toLowerCase();

				// The media type sets track type 8 or 9, or for a third type turns RTCP off; other
				// types leave the track as created.
				if (type.startsWith(Base64.getChars("",2+70)))
					rTPTrack.setTrackType(8);
				else if (type.startsWith(FileChunk.toString(768/238, "")))
					rTPTrack.setTrackType(9);
				else if (type.startsWith(FileChunk.toString(53*45, "")))
					rTPTrack.setRTCP(false);

				if (nameInfo.length > 1)
				{
					try
					{
						String portStr = nameInfo[1].split("")[0];
						int port = Integer.parseInt(portStr);
						// A positive port sets the RTP input port and the next one as RTCP, e.g.
						// 6970 gives 6970 and 6971; 0 or unparseable text leaves both unset.
						if (port > 0)
						{
							rTPTrack.setRTPInPortNum(port);
							rTPTrack.setRTCPInPortNum(port + 1);
						}
					}
					catch (Exception e)
					{
					}
				}

				if (nameInfo.length > 3)
				{
					int mMapType = -1;

					try
					{
						mMapType = Integer.parseInt(nameInfo[3].trim());
					}
					catch (Exception e)
					{
					}

					// Only a non-negative map type is stored; unparseable text leaves mMapType at
					// -1 and the track untouched.
					if (mMapType >= 0)
						rTPTrack.setMMapType(mMapType);
				}
			}
			else if (sdpLine.startsWith(Base64.getChars("",583/171)))
			{
				// MPEG-TS audio language for the stream, taken from the text after the separator.
				String language = null;

				int spacePos = sdpLine.indexOf("");
				if (spacePos >= 0)
				{
					language = sdpLine.substring(spacePos + 1).trim();
				}

				if(language != null)
					rtpStream.setMPEGTSAudioLanguage(language);				
			}
			else if (sdpLine.startsWith(Base64.getChars("",715/158)))
			{
				int bitrate = -1;

				int spacePos = sdpLine.indexOf("");
				if (spacePos >= 0)
				{
					try
					{
						bitrate = Integer.parseInt(sdpLine.substring(spacePos + 1).trim());
					}
					catch (Exception e)
					{
					}
				}

				// Bitrates are stored only when positive; unparseable values stay -1 and are
				// ignored.
				if(bitrate > 0)
					rtpStream.setMPEGTSAudioBitrate(bitrate);				
			}
			else if (sdpLine.startsWith(Base64.getChars("",6-(-55))))
			{
				int bitrate = -1;

				int spacePos = sdpLine.indexOf("");
				if (spacePos >= 0)
				{
					try
					{
						bitrate = Integer.parseInt(sdpLine.substring(spacePos + 1).trim());
					}
					catch (Exception e)
					{
					}
				}

				if(bitrate > 0)
					rtpStream.setMPEGTSVideoBitrate(bitrate);				
			}
			else if (!sdpLine.startsWith(FileChunk.toString(63*47, "")) &&
					!sdpLine.startsWith(Base64.getChars("",-6-52)) &&
					!sdpLine.startsWith(Base64.getChars("",113+35)))
			{
				// Payload-map line for the current track: the first field is the map type and the
				// last field, split again, gives sample type, timescale and, for audio, channel
				// count.
				if (sdpLine.startsWith(FileChunk.toString(1117/248, "")))
				{
					if (rTPTrack != null)
					{					
						int spacePos = sdpLine.indexOf("");
						if (spacePos >= 0)
							sdpLine = sdpLine.substring(spacePos + 1);

						String[] rtpMapInfo = sdpLine.split(" ");

						if (rtpMapInfo.length > 0)
						{
							int rtpMapType = -1;

							try
							{
								rtpMapType = Integer.parseInt(rtpMapInfo[0].trim());
							}
							catch (Exception e)
							{
							}

							// The map type is set even when parsing failed, leaving it at -1.
							rTPTrack.setRTPMapType(rtpMapType);
						}

						if (rtpMapInfo.length > 1)
						{
							String[] codecInfo = rtpMapInfo[rtpMapInfo.length - 1].trim().split(FileChunk.toString(53+22, ""));

							if (codecInfo.length > 0)
							{
								// info attributes
								rTPTrack.addTrackInfo(Base64.getChars("",55*21), codecInfo[0]);
								rTPTrack.setSampleType(codecInfo[0]);

								// Sample types with this prefix turn RTCP off for the track.
								if (codecInfo[0].startsWith(FileChunk.toString(57*49, "")))
									rTPTrack.setRTCP(false);
							}

							if (codecInfo.length > 1)
							{
								// The timescale is stored as info text first, so a non-numeric
								// value is still kept there even though setTimescale is skipped.
								rTPTrack.addTrackInfo(FileChunk.toString(7*49, ""), codecInfo[1]);

								try
								{
									rTPTrack.setTimescale(Integer.parseInt(codecInfo[1]));
								}
								catch (Exception e)
								{
								}
							}

							if (rTPTrack.isAudio())
							{
								if (codecInfo.length > 2)
								{
									rTPTrack.addTrackInfo(FileChunk.toString(-55-(-39), ""), codecInfo[2]);

									try
									{
										rTPTrack.setChannelCount(Integer.parseInt(codecInfo[2]));
									}
									catch (Exception e)
									{
									}
								}
							}
						}
					}
				}
				else if (sdpLine.startsWith(FileChunk.toString(1164/183, "")))
				{
					if (rTPTrack != null)
					{
						int start = sdpLine.indexOf(" ");
						if (start >= 0)
						{
							sdpLine = sdpLine.substring(start + 1).trim();

							String[] tmp = sdpLine.split(FileChunk.toString(537/177, ""));

							for (int j = 0; j < tmp.length; j++)
							{
								String str = tmp[j].trim();
								if (str.length() == 0)
									continue;
								int colonPos = str.indexOf("");
								if (colonPos >= 0)
								{
									String name = str.substring(0, colonPos).trim().toLowerCase();
									rTPTrack.addTrackInfo(name, str.substring(colonPos + 1).trim());
								}
							}
						}
					}
				}
				else if (sdpLine.startsWith(Base64.getChars("",-26-60)))
				{
					if (rTPTrack != null)
					{
						int start = sdpLine.indexOf("");
						if (start >= 0)
							rTPTrack.setTrackId(sdpLine.substring(start + 1));
					}
				}
				else if (sdpLine.startsWith(Base64.getChars("",4-45)))
				{
					if (rTPTrack != null)
					{
						int start = sdpLine.indexOf("");
						if (start >= 0)
						{
							String data = sdpLine.substring(start + 1).trim();
							rTPTrack.addTrackInfo(FileChunk.toString(15*11, ""), data);
						}
					}
				}
				else if (sdpLine.startsWith(Base64.getChars("",8-(-20))))
				{
					if (rTPTrack != null)
					{
						int start = sdpLine.indexOf("");
						if (start >= 0)
						{
							String data = sdpLine.substring(start + 1).trim();
							String[] sizeStr = data.split(Base64.getChars("",-26-56));
							if (sizeStr.length >= 2)
							{
								sizeStr = sizeStr[1].split(FileChunk.toString(5*3, ""));
								if (sizeStr.length >= 2)
								{
									try
									{
										rTPTrack.setFrameWidth(Integer.parseInt(sizeStr[0]));
										rTPTrack.setFrameHeight(Integer.parseInt(sizeStr[1]));
									}
									catch (Exception e)
									{
									}
								}
							}
						}
					}
				}
				else if (sdpLine.startsWith(FileChunk.toString(-27-(-8), "")))
				{
					long nSSRC = 0;

					int start = sdpLine.indexOf("");
					if (start >= 0)
					{
						String[] ssrcParts = sdpLine.substring(start + 1).trim().split(FileChunk.toString(83+10, ""));
						if (ssrcParts.length > 0)
						{
							String sSSRC = ssrcParts[0];

							int radix = 10;
							if (sSSRC.startsWith(FileChunk.toString(-61-63, "")))
							{
								radix = 16;
								sSSRC = sSSRC.substring(2);
							}

							try
							{
								nSSRC = Long.parseLong(sSSRC, radix);
							}
							catch (Exception e)
							{
							}

							if(rTPTrack != null)
								rTPTrack.setSSRC((rTPTrack.getSSRC() & 0xFFFFFFFFL) + (nSSRC<<32));
						}
					}
				}
				else if (sdpLine.startsWith(FileChunk.toString(145/37, "")))
				{
					long nSSRC = 0;

					int start = sdpLine.indexOf("");
					if (start >= 0)
					{
						String[] ssrcParts = sdpLine.substring(start + 1).trim().split(FileChunk.toString(658/126, ""));
						if (ssrcParts.length > 0)
						{
							String sSSRC = ssrcParts[0];

							int radix = 10;
							if (sSSRC.startsWith(FileChunk.toString(1358/224, "")))
							{
								radix = 16;
								sSSRC = sSSRC.substring(2);
							}

							try
							{
								nSSRC = Long.parseLong(sSSRC, radix);
							}
							catch (Exception e)
							{
							}
							
							if(rTPTrack != null)
								rTPTrack.setSSRC((rTPTrack.getSSRC() & 0xFFFFFFFF00000000L) + nSSRC);
						}
					}
				}
				else if (sdpLine.startsWith(FileChunk.toString(3*57, "")))
				{
					long nSSRC = 0;

					int start = sdpLine.indexOf("");
					if (start >= 0)
					{
						String[] ssrcParts = sdpLine.substring(start + 1).trim().split(FileChunk.toString(-4-(-8), ""));
						if (ssrcParts.length > 0)
						{
							String sSSRC = ssrcParts[0];

							int radix = 10;
							if (sSSRC.startsWith(Base64.getChars("",463/77)))
							{
								radix = 16;
								sSSRC = sSSRC.substring(2);
							}

							try
							{
								nSSRC = Long.parseLong(sSSRC, radix);
							}
							catch (Exception e)
							{
							}

							if(rTPTrack != null)
								rTPTrack.setSSRC(nSSRC);
						}
					}
				}
				else if (rTPTrack == null && sdpLine.startsWith(FileChunk.toString(12-(-27), "")))
				{
					String streamInfo = sdpLine.substring(2).trim();
					if (streamInfo.length() > 0)
						rtpStream.addStreamInfo(Base64.getChars("",10-61), streamInfo);
				}
				else if (rTPTrack == null && sdpLine.startsWith(Base64.getChars("",269/78)))
				{
					// Origin fields: index 1 is the session id, index 2 the version (each -1 if
					// unparseable) and index 5 the session address.
					String originInfo = sdpLine.substring(2).trim();
					if (originInfo.length() > 0)
					{
						rtpStream.addStreamInfo(FileChunk.toString(42+123, ""), originInfo);
						String[] originElements = originInfo.split(Base64.getChars("",289/56));
						if (originElements.length > 1)
						{
							long lSessionId = -1;
							try
							{
								lSessionId = Long.parseLong(originElements[1]);
							}
							catch (Exception e)
							{
							}
							rtpStream.setStreamSessionId(lSessionId);
						}

						if (originElements.length > 2)
						{
							long lSessionVer = -1;
							try
							{
								lSessionVer = Long.parseLong(originElements[2]);
							}
							catch (Exception e)
							{
							}
							rtpStream.setStreamSessionVersion(lSessionVer);
						}

						if (originElements.length > 5)
						{
							String sessionIp = originElements[5];
							rtpStream.setStreamSessionIp(sessionIp);
						}
					}
				}
				else if (rTPTrack == null && sdpLine.startsWith(FileChunk.toString(7-63, "")))
				{
					String info = sdpLine.substring(2).trim();
					if (info.length() > 0)
						rtpStream.addStreamInfo(Base64.getChars("",11*53), info);
				}
				else if (rTPTrack == null && sdpLine.startsWith(Base64.getChars("",429/96)))
				{
					String info = sdpLine.substring(2).trim();
					if (info.length() > 0)
						rtpStream.addStreamInfo(FileChunk.toString(10+121, ""), info);
				}
				else if (rTPTrack == null && sdpLine.startsWith(FileChunk.toString(1229/217, "")))
				{
					String info = sdpLine.substring(2).trim();
					if (info.length() > 0)
						rtpStream.addStreamInfo(FileChunk.toString(-19-3, ""), info);
				}
				else if (rTPTrack == null && sdpLine.startsWith(FileChunk.toString(810/239, "")))
				{
					String info = sdpLine.substring(2).trim();
					if (info.length() > 0)
						rtpStream.addStreamInfo(FileChunk.toString(-66+122, ""), info);
				}
				else if (rTPTrack == null && sdpLine.startsWith(Base64.getChars("",63*61)))
				{
					String info = sdpLine.substring(2).trim();
					if (info.length() > 0)
						rtpStream.addStreamInfo(Base64.getChars("",-61-54), info);
				}
				else if (sdpLine.startsWith(FileChunk.toString(1249/196, "")))
				{
					// Connection line: before any track it sets the stream host and, when a
					// positive TTL follows the host after a separator, the default TTL for later
					// tracks; inside a track it sets that track's host and TTLs and stores the raw
					// text as track info.
					String connInfo = sdpLine.substring(2).trim();

					if (rTPTrack == null)
					{
						if (connInfo.length() > 0)
						{
							rtpStream.addStreamInfo(Base64.getChars("",45*51), connInfo);

							String[] connElements = connInfo.split(Base64.getChars("",48-(-11)));
							// At least three fields are needed; the third holds the host and an
							// optional TTL.
							if (connElements.length >= 3)
							{
								String host = connElements[2].trim();
	
								String multicastTTL = null;
								int slashPos = host.indexOf("");
								if (slashPos >= 0)
								{
									multicastTTL = host.substring(slashPos + 1);
									host = host.substring(0, slashPos);
								}
	
								if (multicastTTL != null)
								{
									int ttl = -1;
									try
									{
										ttl = Integer.parseInt(multicastTTL);
									}
									catch (Exception e)
									{
									}
	
									if (ttl > 0)
									{
										defaultTTL = ttl;
									}
								}
								rtpStream.setHost(host);
							}
						}
					}
					else
					{
						String[] connElements = connInfo.split(Base64.getChars("",1234/216));
						if (connElements.length >= 3)
						{
							String host = connElements[2].trim();

							String multicastTTL = null;
							int slashPos = host.indexOf("");
							if (slashPos >= 0)
							{
								multicastTTL = host.substring(slashPos + 1);
								host = host.substring(0, slashPos);
							}

							if (multicastTTL != null)
							{
								int ttl = -1;
								try
								{
									ttl = Integer.parseInt(multicastTTL);
								}
								catch (Exception e)
								{
								}

								if (ttl > 0)
								{
									rTPTrack.setRTPTTL(ttl);
									rTPTrack.setRTCPTTL(ttl);
								}
							}
							rTPTrack.setHost(host);
						}

						if (connInfo.length() > 0)
							rTPTrack.addTrackInfo(Base64.getChars("",783/113), connInfo);
					}
				}
				else if (sdpLine.startsWith(Base64.getChars("",49*61)))
				{
					if (rTPTrack != null)
					{
						int start = sdpLine.indexOf("");
						if (start >= 0)
							sdpLine = sdpLine.substring(start + 1).trim();

						try
						{
							// The value is shifted left by 10, i.e. multiplied by 1024: 512
							// becomes 524288.
							rTPTrack.setBitrate(Integer.parseInt(sdpLine) << 10);
						}
						catch (Exception e)
						{
						}
					}
				}
				else if (sdpLine.startsWith(Base64.getChars("",141)))
				{
					String info = sdpLine.substring(2).trim();
					if (info.length() > 0)
					{
						if (rTPTrack == null)
							rtpStream.addStreamInfo(FileChunk.toString(-59-(-15), ""), info);
						else
							rTPTrack.addTrackInfo(FileChunk.toString(52-(-24), ""), info);
					}
				}
				else if (rTPTrack == null && sdpLine.startsWith(FileChunk.toString(41*23, "")))
				{
					String info = sdpLine.substring(2).trim();
					if (info.length() > 0)
						rtpStream.addStreamInfo(FileChunk.toString(3*57, ""), info);
				}
				else if (rTPTrack == null && sdpLine.startsWith(FileChunk.toString(805/168, "")))
				{
					String info = sdpLine.substring(2).trim();
					if (info.length() > 0)
						rtpStream.addStreamInfo(FileChunk.toString(91+60, ""), info);
				}
				else if (rTPTrack == null && sdpLine.startsWith(Base64.getChars("",41+47)))
				{
					String info = sdpLine.substring(2).trim();
					if (info.length() > 0)
						rtpStream.addStreamInfo(FileChunk.toString(545/137, ""), info);
				}
				else if (sdpLine.startsWith(Base64.getChars("",37*35)))
				{
					if (rTPTrack != null)
					{
						String extraInfo = sdpLine.substring(2).trim();
						int start = extraInfo.indexOf("");
						if(start>=0)
						{
							extraInfo = extraInfo.substring(start+1).trim();
							String[] transInfo = extraInfo.split(Base64.getChars("",29*35));
							if(transInfo[0].endsWith(FileChunk.toString(101+110, "")))
							{
								rTPTrack.setInterleaved(true);
								// parse the remaining info
								int rtpPort=-1;
								int rtcpPort=-1;
								
								for(int j = 1; j < transInfo.length; j++)
								{
									String str = transInfo[j].trim();
									if(str.startsWith(FileChunk.toString(3*29, "")))
									{
										int equalPos = str.indexOf("");
										if(equalPos >= 0)
										{
											str = str.substring(equalPos+1);
											equalPos = str.indexOf("");
											// Both numbers must parse before either port is
											// stored.
											if(equalPos > 0)
											{
												try
												{
													rtpPort = Integer.parseInt(str.substring(0, equalPos));
													rtcpPort = Integer.parseInt(str.substring(equalPos+1));
													rTPTrack.setRTPInPortNum(rtpPort);
													rTPTrack.setRTCPInPortNum(rtcpPort);
												}
												catch(Exception e)
												{
												}
											}
											else
											{
												try
												{
													rtpPort = Integer.parseInt(str.substring(0, equalPos));
													rTPTrack.setRTPInPortNum(rtpPort);
												}
												catch(Exception e)
												{
												}												
											}
										}
									}
								}
							}
						}
					}
				}
				else if (sdpLine.startsWith(Base64.getChars("",133)))
				{
					String attrString = sdpLine.substring(2).trim();
					if (attrString.length() != 0)
					{
						int start = attrString.indexOf("");
						String name = null;
						String value = null;
						if (start >= 0)
						{
							name = attrString.substring(0, start).trim();
							value = attrString.substring(start + 1).trim();
						}
						else
							name = attrString;

						if (rTPTrack == null)
							rtpStream.addStreamAttribute(name, value);
						else
							rTPTrack.addTrackInfo(name, value);
					}
				}
			}
			else
			{
				int intValue = -1;

				String portString = null;
				int equalPos = sdpLine.indexOf("");
				if (equalPos >= 0)
					portString = sdpLine.substring(equalPos + 1).trim();

				if (portString != null)
				{
					int radix = 10;
					if (portString.startsWith(Base64.getChars("",33*47)))
					{
						radix = 16;
						portString = portString.substring(2);
					}

					try
					{
						intValue = Integer.parseInt(portString, radix);
					}
					catch (Exception e)
					{
					}
				}

				if (intValue >= 0)
				{
					if (sdpLine.startsWith(FileChunk.toString(89+3, "")))
					{
						rtpStream.setMPEGTSVideoPID(intValue);
					}
					else if (sdpLine.startsWith(Base64.getChars("",97)))
					{
						rtpStream.setMPEGTSAudioPID(intValue);
					}
					else if (sdpLine.startsWith(Base64.getChars("",948/155)))
					{
						rtpStream.setMPEGTSProgramID(intValue);
					}
				}
			}
			// Every line, including the track-start line itself, is added to the text that becomes
			// the current track's announce data.
			trackData += sdpLine + "\n";
		}

		// The last track has no following track-start line, so it is closed here with the same id
		// rule as in the loop.
		if (rTPTrack != null)
		{
			rTPTrack.setAnnounceData(trackData);
			if (rTPTrack.getTrackId().equals(FileChunk.toString(1178/183, "")))
			{
				if (rTPTrack.isVideo())
					rTPTrack.setTrackId(FileChunk.toString(63*11, ""));

				if (rTPTrack.isAudio())
					rTPTrack.setTrackId(Base64.getChars("",135));
			}
			rtpStream.addTrack(rTPTrack);
		}

		// check audio setup
		RTPTrack audioTrack = null;
		// Audio fallback: a type-8 audio track with map type 0 and no info under the checked key
		// gets default info entries, a fixed sample type, timescale 8000 and one channel.
		if ((audioTrack = rtpStream.getAudioTrack()) != null)
		{
			int mMapType = audioTrack.getMMapType();
			int trackType = audioTrack.getTrackType();
			String trackInfo = audioTrack.getTrackInfo(FileChunk.toString(103+17, ""));
			if (trackType == 8 && (mMapType == 0 && trackInfo == null))
			{
				audioTrack.addTrackInfo(Base64.getChars("",-6-8), "");
				audioTrack.addTrackInfo(Base64.getChars("",-27-20), "");
				audioTrack.addTrackInfo(FileChunk.toString(35*57, ""), "");
				audioTrack.setSampleType(FileChunk.toString(-51-(-6), ""));
				audioTrack.setTimescale(8000);
				audioTrack.setChannelCount(1);
			}
		}

		// extract codec configs
		rtpStream.extractCodecConfigFromTrackInfo();

		return rtpStream;
	}

	/**
	 * Prefixes the decoder configuration record with a 5-byte header whose first byte is 7 + (1 <<
	 * 4) = 0x17 and whose other four bytes are zero; the record is copied from offset 5, so a
	 * 35-byte record gives a 40-byte packet.
	 */
	public static byte[] formatH264CodecConfigPacket(byte[] firstSPS, List<byte[]> ppsArray, byte[] sei)
	{
		byte[] avcHeader = null;
		byte[] h264CodecConfig = formatH264CodecConfig(firstSPS, ppsArray, sei);

		if (h264CodecConfig != null)
		{
			avcHeader = new byte[5 + h264CodecConfig.length];
			avcHeader[0] = (byte) (7 + (1 << 4));
			avcHeader[1] = 0x00; // AVC sequence header
			avcHeader[2] = 0x00;
			avcHeader[3] = 0x00;
			avcHeader[4] = 0x00;

			System.arraycopy(h264CodecConfig, 0, avcHeader, 5, h264CodecConfig.length);
		}

		return avcHeader;
	}

	/**
	 * Builds an H.264 decoder configuration record from one SPS and a list of PPS units. Size is 8
	 * header bytes plus the SPS, one PPS count byte and, per PPS, a 2-byte length plus its data: a
	 * 20-byte SPS and one 4-byte PPS give 8 + 20 + 1 + 6 = 35 bytes. firstSPS and ppsArray must be
	 * non-null; the count byte keeps only the low 8 bits of the list size.
	 */
	public static byte[] formatH264CodecConfig(byte[] firstSPS, List<byte[]> ppsArray, byte[] sei)
	{
		byte[] h264CodecConfig = null;

		// compute AVC config length
		int dataLen = 8 + firstSPS.length + 1;
		Iterator<byte[]> ppsIt = ppsArray.iterator();
		while (ppsIt.hasNext())
		{
			byte[] pps = ppsIt.next();
			dataLen += 2 + pps.length;
		}

		h264CodecConfig = new byte[dataLen];

		h264CodecConfig[0] = 0x01;
		// sei supplies the three profile bytes only when it has at least three; otherwise they
		// come from SPS bytes 1 to 3, so firstSPS needs at least four bytes on that path.
		boolean hasSEI = (sei != null && sei.length >= 3);
		if (hasSEI)
		{
			h264CodecConfig[1] = sei[0]; // profile
			h264CodecConfig[2] = sei[1]; // profile compatibility
			h264CodecConfig[3] = sei[2]; // profile level
		}
		else
		{
			h264CodecConfig[1] = firstSPS[1]; // profile
			h264CodecConfig[2] = firstSPS[2]; // profile compatibility
			h264CodecConfig[3] = firstSPS[3]; // profile level
		}
		// 0xFF puts 3 in the low two bits, so NAL length fields are 4 bytes; 0xE1 puts 1 in the
		// low five bits, meaning one SPS.
		h264CodecConfig[4] = (byte) 0xFF; // lengthSizeMinusOne
		h264CodecConfig[5] = (byte) 0xE1; // numSequenceParameterSets
		// Lengths are written big-endian in 16 bits, high byte first; lengths over 65535 lose
		// their upper bits.
		h264CodecConfig[6] = (byte) ((firstSPS.length >> 8) & 0x000000FF);
		h264CodecConfig[7] = (byte) (firstSPS.length & 0x000000FF);
		System.arraycopy(firstSPS, 0, h264CodecConfig, 8, firstSPS.length);
		h264CodecConfig[8 + firstSPS.length] = (byte) (ppsArray.size() & 0x000000FF);
		// pos walks past each PPS entry; in the 35-byte example the count sits at index 28, the
		// PPS length at 29-30 and its data at 31-34.
		int pos = 9 + firstSPS.length;
		ppsIt = ppsArray.iterator();
		while (ppsIt.hasNext())
		{
			byte[] pps = ppsIt.next();
			h264CodecConfig[pos + 0] = (byte) ((pps.length >> 8) & 0x000000FF);
			h264CodecConfig[pos + 1] = (byte) (pps.length & 0x000000FF);
			System.arraycopy(pps, 0, h264CodecConfig, pos + 2, pps.length);
			pos = pos + 2 + pps.length;
		}

		return h264CodecConfig;
	}
}
