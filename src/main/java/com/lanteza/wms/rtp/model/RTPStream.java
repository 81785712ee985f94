/*
 * Tracks one RTP or RTSP stream inside a server application: its RTPTrack map, the IMediaStream it
 * publishes into or plays from, an optional IMediaReader for on-demand files, and a UDP transport
 * built on first use. getAppInstance resolves the application instance through the session's
 * virtual host and, on its first success, copies RTP and RTSP settings from that instance into the
 * fields. describe builds the SDP text and, along the way, creates tracks with packetizers chosen
 * from the newest audio and video packets. createStream must run before play or record, which
 * return an empty result until a stream exists; idle then drives playback and the session timeout,
 * and shutdown releases everything. Most mutable state is guarded by streamLock, which
 * createStream also hands to the RTP player.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.stream.rtp.RTPPlayer;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class RTPStream
{        
	/**
	 * Section an RTSPExtraLine belongs to. describe appends SDPLOCATION_STREAM lines to the
	 * session part, SDPLOCATION_AUDIO lines to the audio media section, and SDPLOCATION_VIDEO
	 * lines to the video media section as well as to the single MPEG-TS stream section.
	 */
	public static final int SDPLOCATION_STREAM = 0;
	public static final int SDPLOCATION_AUDIO = 1;
	public static final int SDPLOCATION_VIDEO = 2;
	
	/**
	 * Direction of the stream. startPlayback copies its mode argument here only while the value is
	 * still MODE_UNKNOWN, so the first play or record call fixes it unless setMode changes it
	 * later.
	 */
	public static final int MODE_UNKNOWN = 0;
	public static final int MODE_PLAY = 1;
	public static final int MODE_PUBLISH = 2;
	
	/**
	 * Audio/video sync strategies. createStream loads the application's choice, startPlayback
	 * switches to AVSYNCMETHODS_SYSTEMCLOCK when a stream with at most one track starts, and
	 * isAVSyncNonSR groups the system clock and RTP timecode methods as the ones that do not rely
	 * on sender reports.
	 */
	public static final int AVSYNCMETHODS_UNKNOWN = 0;
	public static final int AVSYNCMETHODS_SENDERREPORT = 1;
	public static final int AVSYNCMETHODS_SYSTEMCLOCK = 2;
	public static final int AVSYNCMETHODS_RTPTIMECODE = 3;
	
	public static final String STREAMINFO_SESSIONPROTOCOLVERSION = "";
	public static final String STREAMINFO_SESSIONPORIGIN = "";
	public static final String STREAMINFO_SESSIONNAME = "";
	public static final String STREAMINFO_SESSIONINFORMATION = "";
	public static final String STREAMINFO_SESSIONURI = "uri";
	public static final String STREAMINFO_SESSIONEMAILADDRESS = "";
	public static final String STREAMINFO_SESSIONPHONENUMBER = "";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "";
	public static final String STREAMINFO_SESSIONBANDWIDTH = "";
	public static final String STREAMINFO_SESSIONTIMING = "";
	public static final String STREAMINFO_SESSIONREPEATTIMES = "";
	public static final String STREAMINFO_SESSIONTIMEZONES = "";
	public static final String STREAMINFO_SESSIONATTRIBUTES = "";

	/**
	 * One caller-supplied SDP line plus the section it belongs to; describe copies line verbatim,
	 * with a suffix, into each section whose constant matches location and skips it everywhere
	 * else.
	 */
	class RTSPExtraLine
	{
		String line = null;
		int location = SDPLOCATION_STREAM;		
		
		public RTSPExtraLine(int location, String line)
		{
			this.location = location;
			this.line = line;
		}
	}
	
	/**
	 * Public tracks keyed by track id; describe, play, pause, RTP-Info and shutdown all work on
	 * these. Adding a second track with the same id replaces the first.
	 */
	private Map<String, RTPTrack> tracks = new HashMap<String, RTPTrack>();
	/**
	 * Tracks registered through addTrackInternal. describe, pause and shutdown do not touch them,
	 * and getMetadataPacket lists them instead of tracks whenever at least one exists.
	 */
	private Map<String, RTPTrack> internalTracks = new HashMap<String, RTPTrack>();
	/**
	 * Maps an SDP track id to an RTP track id, filled by addTrackId and read by getTrackId;
	 * getTrack and sloppyGetTrack do not consult it.
	 */
	private Map<String, String> trackIds = new HashMap<String, String>();
	
	/**
	 * Owning session. getVHost goes through it, so without a session getAppInstance returns null,
	 * createStream returns false and describe answers 403.
	 */
	private RTPSession session = null;
	private RTPContext rtpContext = null;

	/**
	 * Server-side stream this object feeds or plays from; createStream sets it once and shutdown
	 * sets it back to null, both under streamLock.
	 */
	private IMediaStream stream = null;
	private String streamId = null;
	/**
	 * Monitor for tracks, stream and the play and timing flags. createStream passes it to the RTP
	 * player, so player work and this object's methods exclude each other through a single lock.
	 */
	private Object streamLock = new Object();
	
	private boolean resyncAudioVideoOnSR = false;
	
	private Map<String, String> streamInfo = new HashMap<String, String>();
	private Map<String, String> streamAttributes = new HashMap<String, String>();
	/**
	 * Track ids that have already triggered a metadata packet; checkSendMetadata sends once per id
	 * until resetSentMetadataFlag empties the set.
	 */
	private Set<String> sentMetadataTrackIds = new HashSet<String>();
	
	private String streamType = null;
	
	private String host = null;
	private String outHost = null;
	
	/**
	 * getAppInstance looks the application up only when both appName and appInstanceName are
	 * non-null.
	 */
	private String appName = FileChunk.toString(21 - -9, "");
	private String appInstanceName = Base64.getChars("", 1344 / 214);
	private String streamName = FileChunk.toString(116 - 98, "");
	private String streamNameLogging = Base64.getChars("", 14 + 92);
	private String streamExt = FileChunk.toString(-16 + 99, "");
	private String streamQueryStr = "";
	
	/**
	 * RTSP address settings. getAppInstance fills them from the application instance and then lets
	 * RTP properties override each one. describe writes the origin type and address into the line
	 * that carries the session id, and uses the connection address, paired with the origin address
	 * type, for the connection line.
	 */
	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = FileChunk.toString(61 * 33, "");
	private String rtspConnectionAddressType = FileChunk.toString(14 - 1, "");
	private String rtspOriginIpAddress = FileChunk.toString(108 - 66, "");
	private String rtspOriginAddressType = Base64.getChars("", 49 * 29);
	private boolean rtspAlwaysUseSdpPorts = false;

	private long streamSessionId = -1;
	private long streamSessionVersion = -1;
	private String streamSessionIp = null;
	
	private boolean checkSSRC = true;
	private boolean checkIpAddr = false;
	
	/**
	 * Built on first use by getUDPTransport and cached; shutdown unbinds it and clears the field,
	 * so the next request builds a new one.
	 */
	private IUDPTransport udpTransport = null;
	
	private int avSyncMethod = AVSYNCMETHODS_SENDERREPORT;	// default to using senderreport for av sync
	/**
	 * Overwritten from the application instance by createStream; 10000 only holds until then.
	 */
	private int maxRTCPWaitTime = 10000;
	
	/**
	 * MPEG-TS program and PID values; -1 is the initial value, and inside this class only their
	 * accessors use them.
	 */
	private int mpegtsVideoPID = -1;
	private int mpegtsAudioPID = -1;
	
	private int mpegtsAudioBitrate = -1;
	private int mpegtsVideoBitrate = -1;
	
	private String mpegtsAudioLanguage = null;
	private int mpegtsProgramID = -1;

	private boolean rtsp = false;
	private boolean rtspPull = false;
	private int mode = MODE_UNKNOWN;
	private String transportMode = null;
	/**
	 * Wall-clock anchor for getNormalizedNTPTimecode: the first timecode seen there maps to the
	 * time this object was constructed.
	 */
	private long startTimeMillis = System.currentTimeMillis();
	private long firstTimecode = -1;
	
	/**
	 * The field list itself is never filled. lockRepeaterStreams and unlockRepeaterStreams use it
	 * only as a monitor, and their parameter or local of the same name shadows it.
	 * repeaterStreamItems holds whatever lockRepeaterStreams acquired, for unlockRepeaterStreams
	 * to release.
	 */
	private List<String> repeaterStreamNames = new ArrayList<String>();
	private List<MediaCasterStreamItem> repeaterStreamItems = new ArrayList<MediaCasterStreamItem>();
	/**
	 * Set by the first lockRepeaterStreams call and not cleared by unlockRepeaterStreams, so every
	 * later lock call returns immediately.
	 */
	private boolean repeaterLocked = false;
	
	/**
	 * Guards the one-time copy of settings in getAppInstance. It stays false if that copy throws,
	 * so the next call tries again.
	 */
	private boolean instanceInitialized = false;
	/**
	 * Age limit compared with the published stream's elapsed time in isPublishStreamReady; past it
	 * the stream counts as ready even without codec configs, and 0 or less disables that escape.
	 * getAppInstance may override it from RTP properties.
	 */
	private int publishReadyTimeout = 10000;
	
	/**
	 * Optional IRTPMetadataProvider class name; when set, sendMetadataPacket loads and
	 * instantiates it on every send instead of calling getMetadataPacket.
	 */
	private String metadataProviderClassName = null;
	
	/**
	 * describe assigns mpegtsOut on every call: true or false when the SDP location or destination
	 * forces it, otherwise the value of forceMPEGTSOut.
	 */
	private boolean forceMPEGTSOut = false;
	private boolean mpegtsOut = false;

	private boolean forceRTSPInterleaved = false;
	
	/**
	 * Which media kinds isPublishStreamReady insists on. lockRepeaterStreams reads them from the
	 * media caster definition and then from the application's media caster properties, and the
	 * application value wins.
	 */
	private boolean requireAudioReady = true;
	private boolean requireVideoReady = true;
	
	private String sessionName = null;
	private String sessionDescription = null;
	
	/**
	 * Ordered extra SDP lines; putRTSPSessionExtraLine appends to it and keeps duplicates.
	 */
	private List<RTSPExtraLine> rtspExtraLines = new ArrayList<RTSPExtraLine>();
	
	private boolean sendSDESEvents = true;
	/**
	 * Next interleave channel handed out by getAutoAllocateInterleavePorts, which advances it by
	 * two on each call.
	 */
	private int nextInterleavePort = 0;
	
	/**
	 * Chooses the packet source: when true, describe, getRTPInfo and switchSetupToMPEGTS read the
	 * named live stream; when false they read mediaReader. getAppInstance changes it only when the
	 * stream type definition contains the property.
	 */
	private boolean live = false;
	/**
	 * VOD reader opened by createStream when autoCreateMediaReader is set and the stream is not
	 * live; shutdown closes it and clears the field.
	 */
	private IMediaReader mediaReader = null;
	private boolean autoCreateMediaReader = true;
	
	/**
	 * Read by idle; 0 or less turns the RTSP inactivity check off. getAppInstance replaces the
	 * default with the instance's setting.
	 */
	private int rtspSessionTimeout = 90000;
	private boolean rtpIgnoreProfileLevelId = false;
	
	private int rtspMaxPendingWriteBytes = 0;
	
	/**
	 * touchCounter is bumped by touch and sampled by isTimeout. timeoutLock guards these three
	 * fields apart from streamLock, so touch never waits on stream work.
	 */
	private long touchCounter = 0;
	private Object timeoutLock = new Object(); 
	private long lastTouchCounter = -1;
	private long lastTimeoutCheckTime = -1;
	/**
	 * Starts true; startPlayback clears it and pause sets it again.
	 */
	private boolean paused = true;
	/**
	 * Raised by startPlayback when play is called again on a started stream with an explicit
	 * range; exposed through isResetPlayStream and setResetPlayStream.
	 */
	private boolean resetPlayStream = false;
	
	/**
	 * Becomes true at the end of the first successful startPlayback. After that the stream is not
	 * reopened, and repeat calls count as replays, resumes or seeks.
	 */
	private boolean streamStarted = false;
	
	private long vodStartTimeTC = 0;		// the requested vod start time in ms
	/**
	 * After each ranged VOD play, vodLastTimeTC starts equal to vodStartTimeTC. vodPlayLen holds
	 * the requested end in milliseconds only when that end lies within 2 ms of the file duration;
	 * otherwise it is 0.
	 */
	private long vodLastTimeTC = 0;
	private long vodPlayLen	= 0;

	/**
	 * When set, describe takes the SDP location, multicast addresses, ports and TTL from it,
	 * startPlayback skips RTP-Info and the VOD seek, and idle stops driving the player itself.
	 */
	private RTPDestination rtpDestination = null;
	private String sdpLang = Base64.getChars("", 43 * 11);
	
	/**
	 * Managed UDP delivery settings, read from RTP properties in getAppInstance and otherwise only
	 * exposed through accessors.
	 */
	private int udpManagedDeliveryDelay = 0;
	private int udpManagedDeliveryCount = 0;
	
	private boolean blockUDPOut = false;
	
	/**
	 * The session must be set through setSession before getAppInstance can resolve anything,
	 * because the virtual host comes from it.
	 */
	public RTPStream(RTPContext rtpContext, String streamId)
	{
		this.rtpContext = rtpContext;
		this.streamId = streamId;
	}

	public RTPContext getRTPContext()
	{
		return rtpContext;
	}

	/**
	 * Exposed so other components can synchronize on the same monitor as this object's methods.
	 */
	public Object getStreamLock()
	{
		return streamLock;
	}
	
	/**
	 * Points the track back at this stream before storing it, so any thread that finds the track
	 * in the map also finds its stream set; an existing track with the same id is replaced.
	 */
	public void addTrack(RTPTrack rtpTrack)
	{
		synchronized(streamLock)
		{
			rtpTrack.setStream(this);
			tracks.put(rtpTrack.getTrackId(), rtpTrack);
		}
	}
	
	public RTPTrack removeTrack(String trackId)
	{
		RTPTrack rtpTrack = null;
		synchronized(streamLock)
		{
			rtpTrack = tracks.remove(trackId);
		}
		return rtpTrack; 
	}

	public void addTrackInternal(RTPTrack rtpTrack)
	{
		synchronized(streamLock)
		{
			rtpTrack.setStream(this);
			internalTracks.put(rtpTrack.getTrackId(), rtpTrack);
		}
	}

	public RTPTrack removeTrackInternal(String trackId)
	{
		RTPTrack rtpTrack = null;
		synchronized(streamLock)
		{
			rtpTrack = internalTracks.remove(trackId);
		}
		return rtpTrack; 
	}

	/**
	 * Drops only the public tracks; internalTracks, trackIds and the sent-metadata ids remain.
	 */
	public void clearTracks()
	{
		synchronized(streamLock)
		{
			tracks.clear();
		}
	}
	
	/**
	 * Bytes that arrive before createStream or after shutdown are not counted, because there is no
	 * stream to credit.
	 */
	public void incrementMediaInBytes(long bytes)
	{
		synchronized (streamLock)
		{
			if (stream != null)
				stream.incrementMediaInBytes(bytes);
		}
	}
	
	/**
	 * Returns the first track whose id is a suffix of trackName or equals it ignoring case, so
	 * abc/track1 matches id track1, and TRACK1 matches it too. Iteration follows HashMap order, so
	 * when several ids match, which one wins is not defined. A null trackName throws.
	 */
	public RTPTrack sloppyGetTrack(String trackName)
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			for(RTPTrack t: tracks.values())
			{			
				if (trackName.endsWith(t.getTrackId()))
				{
					track = t;
				}				
				else if (trackName.equalsIgnoreCase(t.getTrackId()))
				{
					track = t;
				}
				if (track != null)
					break;
			}				
		}
		return track;
	}

	/**
	 * Exact, case-sensitive lookup; sloppyGetTrack is the one that accepts a URL or a differently
	 * cased name.
	 */
	public RTPTrack getTrack(String trackId)
	{
		RTPTrack rtpTrack = null;
		synchronized(streamLock)
		{
			rtpTrack = tracks.get(trackId);
		}
		return rtpTrack;
	}

	public void addTrackId(String sdpTrackId, String rtpTrackId)
	{
		synchronized(streamLock)
		{
			trackIds.put(sdpTrackId, rtpTrackId);
		}
			
	}

	public String getTrackId(String sdpTrackId)
	{
		String rtpTrackId = null;
		synchronized(streamLock)
		{
			rtpTrackId = trackIds.get(sdpTrackId);
		}
		return rtpTrackId;
	}
	
	/**
	 * Returns a copy of the ids, so callers may iterate without holding streamLock.
	 */
	public List<String> getTrackNames()
	{
		List<String> trackNames = new ArrayList<String>();
		synchronized(streamLock)
		{
			trackNames.addAll(tracks.keySet());
		}
		return trackNames;
	}
	
	public RTPSession getSession()
	{
		return session;
	}
	
	public void setSession(RTPSession session)
	{
		this.session = session;
	}
	
	public String getStreamId()
	{
		return streamId;
	}

	public IMediaStream getStream()
	{
		IMediaStream stream = null;
		synchronized(streamLock)
		{
			stream = this.stream;
		}
		return stream;
	}
	
	/**
	 * Returns the first audio track in HashMap order, or null when there is none; getVideoTrack
	 * and getStreamTrack follow the same pattern.
	 */
	public RTPTrack getAudioTrack()
	{
		RTPTrack audioTrack = null;
		synchronized(streamLock)
		{
			for(RTPTrack t: tracks.values())
			{
				if (t.isAudio())
				{
					audioTrack = t;
					break;
				}
			}
		}
		return audioTrack;
	}
	
	public RTPTrack getVideoTrack()
	{
		RTPTrack videoTrack = null;
		synchronized(streamLock)
		{
			for(RTPTrack t: tracks.values())
			{
				if (t.isVideo())
				{
					videoTrack = t;
					break;
				}
			}
		}
		return videoTrack;
	}

	/**
	 * getRTPInfo builds no RTP-Info text while a track of this kind exists.
	 */
	public RTPTrack getStreamTrack()
	{
		RTPTrack streamTrack = null;
		synchronized(streamLock)
		{
			for(RTPTrack t: tracks.values())
			{
				if (t.isStreamTrack())
				{
					streamTrack = t;
					break;
				}
			}
		}
		return streamTrack;
	}


	/**
	 * A repeated key overwrites the earlier value. Null values are stored here but skipped when
	 * getMetadataPacket copies the map.
	 */
	public void addStreamInfo(String key, String value)
	{
		synchronized(streamLock)
		{
			streamInfo.put(key, value);
		}
	}
	
	public String getStreamInfo(String key)
	{
		String value = null;
		synchronized(streamLock)
		{
			value = streamInfo.get(key);
		}
		return value;
	}
	
	public void addStreamAttribute(String key, String value)
	{
		synchronized(streamLock)
		{
			streamAttributes.put(key, value);
		}
	}

	/**
	 * Reads the session reference under streamLock but asks it for the host outside the lock, so
	 * streamLock is not held across the session call.
	 */
	public IVHost getVHost()
	{
		IVHost vhost = null;
		RTPSession session;
		synchronized(streamLock)
		{
			session = this.session;
		}
		if (session != null)
		{
			vhost = session.getVHost();
		}
		return vhost;
	}
		
	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}
	
	/**
	 * Unsynchronized check of the stream reference.
	 */
	public boolean streamExists()
	{
		return stream != null;
	}
	
	/**
	 * @return	True when the stream is ready to play
	 */
	public boolean isPublishStreamReady()
	{
		boolean isPublishStreamReady = false;
		// The media caster type comes from the stream type definition; without one there is
		// nothing to wait for.
		String mediaCasterType = getMediaCasterType();
		if (mediaCasterType == null)
		{
			// don't require codec config packet in this case
			isPublishStreamReady = true;
		}
		else
		{
			// Without an application instance the result stays false.
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance != null)
			{
				boolean isLive = isLive();
				if (isLive == false)
				{
					// don't require codec config packet in this case
					isPublishStreamReady = true;
				}
				else
				{
					IMediaStream mediaStream = null;
					if (isLive)
					{
						// The live stream is looked up by name in the application; if it has not
						// been published yet, the stream is not ready.
						mediaStream = appInstance.getStreams().getStream(getStreamName());
						if (mediaStream == null)
							return isPublishStreamReady;
					}
					else
					{
						if (mediaReader == null)
							return isPublishStreamReady;
					}
					
					// Example: with publishReadyTimeout 10000 and an elapsed time of 10001, the
					// stream counts as ready even if the configs never arrived.
					if (publishReadyTimeout > 0 && mediaStream.getElapsedTime().getTime() > publishReadyTimeout)
					{
						// timeout waiting for configs
						isPublishStreamReady = true;
					}
					else if (mediaStream.isPublishStreamReady(requireAudioReady, requireVideoReady))
					{
						// The stream's own flag is not enough; getLastPacketsByType must also find
						// the newest audio and video frames in its play packets.
						AMFPacket lastPackets[] = getLastPacketsByType(mediaStream);
						
						AMFPacket audioPacket = lastPackets[0];
						AMFPacket videoPacket = lastPackets[1];
						
						// Example: with requireAudioReady false, a video-only stream is ready as
						// soon as one video frame is found.
						if ((requireAudioReady == false || audioPacket != null) && (requireVideoReady == false || videoPacket != null))
							isPublishStreamReady = true;
					}
				}
			}
		}
		return isPublishStreamReady;
	}


	/**
	 * Acquires one media caster stream item per name under the application's media caster stream
	 * write lock, and keeps the items for unlockRepeaterStreams. It does its work at most once per
	 * object and only when a media caster type is configured; the audio and video readiness flags
	 * are refreshed from configuration along the way.
	 */
	public void lockRepeaterStreams(List<String> repeaterStreamNames)
	{
		
		synchronized (this.repeaterStreamNames)
		{
			if (repeaterLocked)
				return;
			
			repeaterLocked = true;
			
			String mediaCasterType = getMediaCasterType();
			if (mediaCasterType != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				IVHost vhost = appInstance.getVHost();

				MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
				
				MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);
				
				WMSProperties mediaCasterProperties = mediaCasterDef == null ? null : mediaCasterDef.getProperties();
				
				// When this caster property is true, each name is remapped through the media
				// caster naming helper and also becomes this object's stream name, so with several
				// names the last mapped one is kept.
				boolean incStreamNamePerCaster = mediaCasterProperties != null && mediaCasterProperties.getPropertyBoolean(FileChunk.toString(29 * 29, ""), false); 
				
				if (mediaCasterDef == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(Base64.getChars("", 112 - 58)+mediaCasterType);
				}
				else
				{
					// Each flag is read first from the caster definition and then from the
					// application's caster properties, so the application setting wins when
					// present.
					requireAudioReady = mediaCasterDef.getProperties().getPropertyBoolean(FileChunk.toString(-12 - -8, ""), requireAudioReady);
					requireAudioReady = appInstance.getMediaCasterProperties().getPropertyBoolean(Base64.getChars("", 33 * 13), requireAudioReady);

					requireVideoReady = mediaCasterDef.getProperties().getPropertyBoolean(Base64.getChars("", 94 + 44), requireVideoReady);
					requireVideoReady = appInstance.getMediaCasterProperties().getPropertyBoolean(Base64.getChars("", 530 / 81), requireVideoReady);
					
					WMSReadWriteLock mediaCasterStreamsLock = mediaCasterStreams.getLock();
					// The write lock is released in finally, so an exception from acquire ends the
					// loop but keeps the items gathered so far and still frees the lock.
					mediaCasterStreamsLock.writeLock().lock();
					
					try
					{
						for(String streamName : repeaterStreamNames)
						{
							if (incStreamNamePerCaster)
							{
								streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName); 
								setStreamName(streamName);
							}
							
							// A null item is not kept, so unlockRepeaterStreams releases only what
							// was actually acquired.
							MediaCasterStreamItem item = mediaCasterStreams.acquire(streamName, mediaCasterDef);
							if (item != null)
							{
								repeaterStreamItems.add(item);
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.getChars("", 11 * 5)+e.toString());
					}
					finally
					{
						mediaCasterStreamsLock.writeLock().unlock();
					}
					
					// Logs every requested name, including any whose acquire returned null.
					for(String streamName : repeaterStreamNames)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(FileChunk.toString(-51 - 38, "") + streamName);
					}
				}
			}
		}
	}
	
	/**
	 * Releases the acquired caster stream items under the same write lock, then logs their caster
	 * ids. It returns without work if nothing was locked, nothing was acquired or the application
	 * instance cannot be found; repeaterLocked and the item list keep their values.
	 */
	public void unlockRepeaterStreams()
	{
		synchronized (repeaterStreamNames)
		{
			if (!repeaterLocked)
				return;
			
			if (repeaterStreamItems.size() <= 0)
				return;
			
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance == null)
				return;
		
			List<String> repeaterStreamNames = new ArrayList<String>();
			
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			
			WMSReadWriteLock mediaCasterStreamsLock = mediaCasterStreams.getLock();
			
			mediaCasterStreamsLock.writeLock().lock();
			try
			{
				for(MediaCasterStreamItem item : repeaterStreamItems)
				{
					if (item == null)
						continue;
					
					item.release();
					
					repeaterStreamNames.add(item.getMediaCasterId());
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.toString(947 / 210, "")+e.toString());
			}
			finally
			{
				mediaCasterStreamsLock.writeLock().unlock();
			}		
			
			for(String streamName : repeaterStreamNames)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.getChars("", -57 - -29) + streamName);
			}
		}
	}
	
	/**
	 * Resolves the media caster type: this object's stream type, or else the application default,
	 * names a stream definition on the virtual host; its property is read and then overridden by
	 * the application's stream properties. Returns null with no application or no definition.
	 */
	public String getMediaCasterType()
	{
		IApplicationInstance appInstance = getAppInstance();
		
		String streamType = null;
		String mediaCasterType = null;
		
		if (appInstance != null)
		{
			streamType = getStreamType();
			if (streamType == null)
				streamType = appInstance.getStreamType();
			IVHost vhost = appInstance.getVHost();
			StreamItem streamDef = vhost.getStreamTypes().getStreamDef(streamType);
			
			if (streamDef != null)
			{
				mediaCasterType = streamDef.getProperties().getPropertyStr(FileChunk.toString(52 + 85, ""), null);
				mediaCasterType = appInstance.getStreamProperties().getPropertyStr(Base64.getChars("", 578 / 86), mediaCasterType);
			}
		}
		
		return mediaCasterType;
	}

	/**
	 * Gets a reader for streamExt from the virtual host's reader factory and initialises it with
	 * the application's storage path, opening the file only when open is true. Errors are logged;
	 * if init or open threw after the reader was created, that reader object is still returned.
	 * Null comes back when the factory has no reader.
	 */
	private final IMediaReader openMediaReader(IApplicationInstance appInstance, IMediaStream stream, String streamName, String streamExt, boolean open)
	{
		IMediaReader mediaReader = null;
		
        try
        {
        	mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
        	if (mediaReader != null)
        	{
        		String streamStoragePath = appInstance.getStreamStoragePath();
        		mediaReader.init(appInstance, stream, streamExt, streamStoragePath, streamName);
        		if (open)
        			mediaReader.open(streamStoragePath, streamName);
        	}
        }
        catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.toString(707 / 166, "")+e.toString());        	
     	
        }

        return mediaReader;
	}
	
	/**
	 * @return true if able to create the stream.
	 */
	public boolean createStream(RTPRequestStatus status)
	{
		boolean created = false;
		
		try
		{
			synchronized(streamLock)
			{
				// Creation happens once: while a stream exists, another call returns false and
				// changes nothing.
				if (stream == null)
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						// AV sync settings are reloaded from the application here, so values set
						// before createStream are replaced.
						setAVSyncMethod(appInstance.getRTPAVSyncMethod());
						setMaxRTCPWaitTime(appInstance.getRTPMaxRTCPWaitTime());
						
						MediaStreamMap streams = appInstance.getStreams();
						int streamNumber = streams.getNextStreamIndex();							
						String playType = getStreamType();								
						if (playType == null)
							playType = appInstance.getStreamType();
						// Anything not in publish mode gets a fixed play stream type.
						// startPlayback fixes mode only later, so a publisher has to call setMode
						// before this point for its own stream type to be used.
						if (!isModePublish())
							playType = Base64.getChars("", -7 - 45);
						
						// The stream is created with the reserved index and the chosen type; a
						// null result leaves created false.
						stream = streams.getStreamClientless(streamNumber, playType);
						
						if (stream != null)
						{
							stream.setRTPStream(this);
							// Sharing streamLock with the RTP player puts player packet work and
							// this object's state changes under one monitor.
							RTPPlayer rtpPlayer = getRTPPlayer();
							if (rtpPlayer != null)
								rtpPlayer.setLock(streamLock);
							
							appInstance.getModFunctions();

							WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(-19 - 20, ""), appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 69 - 6), appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(29 - 50, ""), appInstance.getName());
							WMSLoggerFactory.getLogger(null).info((String)null, stream, Base64.getChars("", 24 + 34), "", 200, Base64.getChars("", 1007 / 168)+playType+Base64.getChars("", 436 / 138)+streamNumber);
                       
                           // Live streams are read from the published stream instead, so only VOD
                           // gets a reader here; getAppInstance above has already settled isLive.
                           if (autoCreateMediaReader && isLive() == false)
                           {
                        	   mediaReader = openMediaReader(appInstance, stream, getStreamName(), getStreamExt(), true);
                           }

							created = true;							
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.toString(15 - -20, "")+e.toString());
			e.printStackTrace();
		}
		
		return created;
	}

	/**
	 * Tears down in a fixed order: repeater items, tracks, reader, server stream, transport, then
	 * the references. Each step has its own try, so one failure is logged and the remaining steps
	 * still run. The references are cleared at the end, so later calls see no stream.
	 */
	public void shutdown(RTPRequestStatus status)
	{
		unlockRepeaterStreams();
		
		try
		{
			synchronized(streamLock)
			{
				// Iterates a copy, so changes made to tracks while tracks shut down cannot disturb
				// the loop.
				List<RTPTrack> allTracks = new ArrayList<RTPTrack>();						
				allTracks.addAll(tracks.values());
				
				IMediaReader mediaReader = this.mediaReader;
				
				IMediaStream stream = this.stream;
				IUDPTransport udpTransport = this.udpTransport;
				IApplicationInstance appInstance = getAppInstance();
				
				// Context string attached to every error logged below.
				String streamInfo = Base64.getChars("", 2 + 84)+mediaReader+Base64.getChars("", 35 * 17)+stream+FileChunk.toString(29 * 57, "")+udpTransport+Base64.getChars("", 888 / 210)+appInstance+"";
				
				for(RTPTrack t: allTracks)
				{
					try
					{
						t.shutdown(status);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.toString(-28 - 4, "")+streamInfo+FileChunk.toString(45 * 31, "")+e.toString());					
					}
				}

              if (mediaReader != null)
              {
                  try
                  {
                	  mediaReader.close();
                  }
                  catch (Exception e)
                  {
                      WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.getChars("", 1066 / 204)+streamInfo+Base64.getChars("", 929 / 208)+e.toString());					
                  }
              }
              
              if (stream != null)
              {
                  try
                  {
                      if (appInstance != null)
                      {
                          IVHost vhost = appInstance.getVHost();
                          WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(30 - -4, ""), vhost.getName());
                          WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 11 * 17), appInstance.getApplication().getName());
                          WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 721 / 172), appInstance.getName());
                      }
                      // Logs a play-stop or unpublish event depending on the stream direction.
                      if (stream.isPlay())
                          WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.getChars("", 1499 / 254), "", 200, stream.getName());								
                      else
                          WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.getChars("", 116 - 7), "", 200, stream.getName());								
                  }
                  catch (Exception e)
                  {
                      WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.toString(29 - 44, "")+streamInfo+Base64.getChars("", 13 + 24)+e.toString());												
                  }
					
                  // remove the publish stream
                  try
                  {
                      // For a publish stream, publish is called right before stopPublishing; a
                      // play stream is instead removed from the application's play streams by
                      // name.
                      stream.close();
                      if (!stream.isPlay())
                      {	
                          stream.publish();
                          stream.stopPublishing();								
                      }
                      else if (appInstance != null)
                          appInstance.removePlayStreamByName(stream);
                      
                      if (stream.isPlay())
                      {
                          // The flag is cleared before notifying, so the play stop event goes out
                          // at most once even if shutdown runs again.
                          if (stream.isSendPlayStopLogEvent())
                          {
                            stream.setSendPlayStopLogEvent(false);	                              
                      		stream.notifyActionStop();								
                          }
                      }
                      else
                          stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());																
                  }
                  catch (Exception e)
                  {
                	  // Reports the first stack frame of the cause when there is one, otherwise of
                	  // the exception itself.
                	  Throwable t = e;
                	  if (e.getCause() != null)
                		  t = e.getCause();
                	  
                      String traceStr = Base64.getChars("", 32 + 36);
                      StackTraceElement elements[] = t.getStackTrace();
                      if (elements != null && elements.length > 0)
                      	traceStr = elements[0].getClassName()+""+elements[0].getMethodName()+""+elements[0].getFileName()+""+elements[0].getLineNumber()+"";
                          
                      WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.getChars("", 1034 / 155)+streamInfo+""+traceStr+Base64.getChars("", 16 + 88)+e.toString());												
                  }
                  
                  try
                  {
                      // Removes the stream from the application's stream map by its getSrc value.
                      if (appInstance != null)
                          appInstance.getStreams().removeStream(stream.getSrc());
                  }
                  catch (Exception e)
                  {
                      WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.getChars("", 712 / 211)+streamInfo+Base64.getChars("", 448 / 123)+e.toString());												
                  }
              }

              try
              {
				if (udpTransport != null)
				{
                    udpTransport.unbindAll();
				}                      
              }
              catch (Exception e)
              {
                  WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.toString(93 - 46, "")+streamInfo+Base64.getChars("", 13 + 96)+e.toString());												
              }

              // internalTracks and trackIds are not cleared here.
              this.mediaReader = null;
              this.stream = null;
              this.udpTransport = null;
              
              tracks.clear();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.toString(43 * 53, "")+e.toString());					
		}
	}
	
	/**
	 * Looks up the application and instance by name under the virtual host's application write
	 * lock. On the first success it copies settings in under streamLock, checking
	 * instanceInitialized a second time so two threads do not both run the copy. Each setting
	 * takes the instance value first and then lets an RTP property override it, with the current
	 * field value as the default.
	 */
	public IApplicationInstance getAppInstance()
	{
		IApplicationInstance appInstance = null;
		
		IVHost vhost = getVHost();
		if (vhost != null)
		{
			if (appName != null && appInstanceName != null)
			{
				WMSReadWriteLock appLock = vhost.getApplicationLock();
				appLock.writeLock().lock();
				try
				{
	            	// acquire the application
	                IApplication application = vhost.getApplication(appName);
					if (application != null)
					{
						// A missing application is logged; a missing instance just leaves the
						// result null.
						appInstance = application.getAppInstance(appInstanceName);
					}
	                else
	                {
	            		WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.toString(78 + 13, "")+appName+FileChunk.toString(15 * 51, ""));							                	
	                }
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.getChars("", -35 - 44)+e.toString());
				}
				finally
				{
					appLock.writeLock().unlock();
				}
			}
		}
		
		if (appInstance != null)
		{
			if (instanceInitialized == false)
			{
				try
				{
					synchronized(streamLock)
					{
						if (instanceInitialized == false)
						{
							WMSProperties rtpProperties = appInstance.getRTPProperties();
							
							// The setters normalise as they store; for example an empty bind
							// address becomes null.
							setRTSPBindIpAddress(appInstance.getRTSPBindIpAddress());
							setRTSPConnectionIpAddress(appInstance.getRTSPConnectionIpAddress());
							setRTSPConnectionAddressType(appInstance.getRTSPConnectionAddressType());
							setRTSPOriginIpAddress(appInstance.getRTSPOriginIpAddress());
							setRTSPOriginAddressType(appInstance.getRTSPOriginAddressType());

							setRTSPBindIpAddress(rtpProperties.getPropertyStr(Base64.getChars("", 57 * 7), getRTSPBindIpAddress()));
							setRTSPConnectionIpAddress(rtpProperties.getPropertyStr(Base64.getChars("", 3 + 61), getRTSPConnectionIpAddress()));
							setRTSPConnectionAddressType(rtpProperties.getPropertyStr(FileChunk.toString(92 + 47, ""), getRTSPConnectionAddressType()));
							setRTSPOriginIpAddress(rtpProperties.getPropertyStr(FileChunk.toString(-2 - -7, ""), getRTSPOriginIpAddress()));
							setRTSPOriginAddressType(rtpProperties.getPropertyStr(FileChunk.toString(9 - 35, ""), getRTSPOriginAddressType()));

							publishReadyTimeout = rtpProperties.getPropertyInt(Base64.getChars("", 71 + 7), publishReadyTimeout);
							
							metadataProviderClassName = rtpProperties.getPropertyStr(Base64.getChars("", 57 * 59), metadataProviderClassName);
							
							forceMPEGTSOut = rtpProperties.getPropertyBoolean(FileChunk.toString(-65 - 27, ""), forceMPEGTSOut);
							forceRTSPInterleaved = rtpProperties.getPropertyBoolean(Base64.getChars("", 62 + 75), forceRTSPInterleaved);

							udpManagedDeliveryDelay = rtpProperties.getPropertyInt(FileChunk.toString(9 * 3, ""), udpManagedDeliveryDelay);
							udpManagedDeliveryCount = rtpProperties.getPropertyInt(Base64.getChars("", 37 - 17), udpManagedDeliveryCount);
							
							sessionName = rtpProperties.getPropertyStr(Base64.getChars("", 43 + 21), sessionName);
							sessionDescription = rtpProperties.getPropertyStr(FileChunk.toString(33 * 5, ""), sessionDescription);
							
							sendSDESEvents = rtpProperties.getPropertyBoolean(FileChunk.toString(1320 / 205, ""), sendSDESEvents);
							autoCreateMediaReader = rtpProperties.getPropertyBoolean(FileChunk.toString(-64 - 61, ""), autoCreateMediaReader);
							rtspAlwaysUseSdpPorts = rtpProperties.getPropertyBoolean(FileChunk.toString(1304 / 198, ""), rtspAlwaysUseSdpPorts);
							rtpIgnoreProfileLevelId = rtpProperties.getPropertyBoolean(Base64.getChars("", 1089 / 182), rtpIgnoreProfileLevelId);
							resyncAudioVideoOnSR = rtpProperties.getPropertyBoolean(FileChunk.toString(14 + 5, ""), resyncAudioVideoOnSR);
							blockUDPOut = rtpProperties.getPropertyBoolean(FileChunk.toString(61 * 7, ""), blockUDPOut);
							
							setRTSPMaximumPendingWriteBytes(appInstance.getRTSPMaximumPendingWriteBytes());
							setRTSPSessionTimeout(appInstance.getRTSPSessionTimeout());
							
							String streamType = getStreamType();
							if (streamType == null)
								streamType = appInstance.getStreamType();
							// live changes only when the stream type definition contains the
							// property, so a missing key keeps the current value.
							StreamItem streamDef = ((VHost)vhost).getStreamTypes().getStreamDef(streamType);
							if (streamDef != null)
							{
								WMSProperties streamProperties = streamDef.getProperties();
								if (streamProperties.containsKey(Base64.getChars("", 98 + 56)))
									live = streamProperties.getPropertyBoolean(Base64.getChars("", -26 - 43), live);
							}
							
							// Set last, so an exception above leaves the object uninitialised and
							// the copy is attempted again on the next call.
							instanceInitialized = true;
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.toString(107 + 96, "")+e.toString());
					e.printStackTrace();
				}
			}
		}
		
		return appInstance;
	}
	
	public boolean isPaused()
	{
		boolean paused = false;
		synchronized(streamLock)
		{
			paused = this.paused;
		}
		return paused;
	}
	
	/**
	 * Converts the reader's duration to seconds, so 90500 becomes 90.5; returns -1 with no reader
	 * or with a duration of 0 or less.
	 */
	public double getDuration()
	{
		double duration = -1;
		synchronized(streamLock)
		{
			if (mediaReader != null)
			{
				long d = mediaReader.getDuration();
				if (d > 0)
				{
					duration = d / 1000.0;
				}
			}
		}
		return duration;
	}

	public boolean isResetPlayStream()
	{
		boolean resetPlayStream = false;
		synchronized(streamLock)
		{		
			resetPlayStream = this.resetPlayStream;
		}
		return resetPlayStream;
	}

	public void setResetPlayStream(boolean resetPlayStream)
	{
		synchronized(streamLock)
		{
			this.resetPlayStream = resetPlayStream;
		}
	}
	
	/**
	 * stream must be non-null here; the internal player is returned only when the stream's player
	 * is a MediaStreamRTPPlay.
	 */
	private final RTPPlayer getRTPPlayer()
	{
		RTPPlayer rtpPlayer = null;
		IMediaStreamPlay player = stream.getPlayer();
		if (player != null && player instanceof MediaStreamRTPPlay)
			rtpPlayer = ((MediaStreamRTPPlay)player).getInternalPlayer();
		return rtpPlayer;
	}
	
	/**
	 * Result of getRTPInfo: the RTP-Info text, null when nothing was found, and the sequence
	 * numbers of the newest audio and video packets, -1 for a kind that was not found.
	 */
	class RTPInfo
	{
		String rtpInfoText = null;
		long audioSeq = -1;
		long videoSeq = -1;
	}
	
	/**
	 * Shared body of play and record. It fixes the mode, stores or reads the play range, prepares
	 * RTP-Info and the VOD position for play, opens the stream for publishing or playing on the
	 * first call, then logs and notifies the action. Later calls are replays, resumes or seeks and
	 * do not reopen the stream.
	 */
	private final RTPStreamPlayResult startPlayback(RTPRequestStatus status, int mode, double start, double end)
	{
		RTPStreamPlayResult playResult = new RTPStreamPlayResult();
		playResult.setRangeStart(start);
		playResult.setRangeStop(end);
		
		// Without a stream from createStream, the result only echoes the requested range.
		if (stream == null)
			return playResult;

		try
		{
			RTPInfo rtpInfo = null;
			String rtpReplyText = null;
			
			synchronized(streamLock)
			{
				boolean seekMode = false;
				
				if (this.mode == MODE_UNKNOWN)
					this.mode = mode;
				boolean isLive = isLive();
				// A negative start on VOD means resume without a range: the current position is
				// probed instead of seeking.
				if (start < 0 && !isLive)
					seekMode = true;
				paused = false;
				// Replaying a started stream with an explicit range asks for the play stream to be
				// reset.
				if (streamStarted)
				{
					if (seekMode == false)
						resetPlayStream = true;
				}
					
				IApplicationInstance appInstance = getAppInstance();

				MediaStreamMap streams = appInstance.getStreams();
				RTPSession session = getSession();
				
				// set the play range
				if (start < 0.0)
				{
					// A negative start reports the range stored on the session; otherwise the
					// requested range is stored there for later calls.
					playResult.setRangeStart(session.getRTSPPlayRangeStart());
					playResult.setRangeStop(session.getRTSPPlayRangeStop());
				}
				else
				{
					session.setRTSPPlayRangeStart(start);
					session.setRTSPPlayRangeStop(end);
				}
				
				boolean record = false;
				boolean append = stream.isAppend();
				
				String playType = null;
				
				// update rtp info for vod play
				if (this.mode == MODE_PLAY && rtpDestination == null)
				{
					// Only a ranged VOD play repositions the reader; live streams and resumes keep
					// their position.
					if (!isLive && ! seekMode)
					{
						vodPlayLen	= 0;
						vodStartTimeTC = 0;
                                          	
						IMediaReader mediaReader = getMediaReader();
						if (mediaReader != null)
						{
							// seek to the requested time
							if (start >= 0.0)
							{
								// Seconds become rounded milliseconds, so a start of 12.3456 gives
								// 12346.
								long startPtsMs = Math.round(start * 1000.0);
								long endPtsMs = Math.round(end * 1000.0);
								if (endPtsMs > 0)
								{
									// vodPlayLen is kept only when the end lies within 2 ms of the
									// file duration: duration 60000 and end 60.001 give 60001, a
									// difference of 1, so vodPlayLen becomes 60001.
									if ( Math.abs(mediaReader.getDuration() - endPtsMs) <= 2 )
										vodPlayLen = endPtsMs;
								}
								if (startPtsMs > 0)
								{
									// A failed seek rewinds to the beginning and reports a start
									// of 0.
									PlaylistSeekResult seekResult = mediaReader.seek(startPtsMs, 3);
									if (seekResult == null)
									{
										vodStartTimeTC = 0;
										mediaReader.rewind();
									}
									else
									{
										long seekPTS = 0;
		                                  			    switch (1)
										{
											case 1:
		                                      				// prefer the video stream position when it is valid
		                                      				boolean isStreamPosValid = seekResult.getVideoStreamPos() == null ? false : seekResult.getVideoStreamPos().isValid(); 
		                                      				if (isStreamPosValid)
		                                      				{
		                                      					seekPTS = seekResult.getResultVideoTimecode();
		                                      					mediaReader.setStreamPosition(seekResult.getVideoStreamPos());
		                                      				}
		                                      				else
		                                      				{
		                                      					seekPTS = seekResult.getResultTimecode();           
		                                      					mediaReader.setStreamPosition(seekResult.getStreamPos());
		                                      				}
		                                      				break;
		                                      			case 3:
		                                      				seekPTS = seekResult.getResultTimecode();           
		                                      				mediaReader.setStreamPosition(seekResult.getStreamPos());
		                                      				break;
		                                      			case 4:
		                                      				seekPTS = seekResult.getResultTimecode();           
		                                      				mediaReader.setStreamPosition(seekResult.getStreamPos());
		                                      				break;
		                                      			default:
		                                      				break;
										}
										// vodStartTimeTC is the timecode actually reached, which
										// can differ from the requested start.
										vodStartTimeTC = seekPTS;
									}
								}
								else
								{
									vodStartTimeTC = 0;
									mediaReader.rewind();
								}
							}
							else
							{
								vodStartTimeTC = 0;
								mediaReader.rewind();
							}
						}
						vodLastTimeTC = vodStartTimeTC;
					}
					
					// Sequence numbers default to 1 when the stream has no RTP player yet.
					int audioSeq = 1;
					int videoSeq = 1;
					
					RTPPlayer rtpPlayer = getRTPPlayer();
					if (rtpPlayer != null)
					{
						videoSeq = rtpPlayer.getNextVideoSequence();
						audioSeq = rtpPlayer.getNextAudioSequence();
					}
					
					if (seekMode)
					{
						// Probes up to eight times with window arguments 1000, 2000 and so on up
						// to 8000, looking for the first audio (type 8) or video (type 9) packet
						// the player would send next, and uses its timecode as the resume point.
						long lastPacketTC = -1;
						
						for(int i=0;i<8;i++)
						{
							List<AMFPacket> lastPackets = rtpPlayer.peekVODPackets(this, 1000 + (i * 1000));
							for(AMFPacket packet : lastPackets)
							{
								int type = packet.getType();
								if (type == 8 || type == 9)
								{
									lastPacketTC = packet.getAbsTimecode();
									break;
								}
							}
							
							if (lastPacketTC >= 0)
								break;
						}

						if (lastPacketTC >= 0)
						{
							// For example, a packet at 45000 gives a range start of 45.0, and
							// throttling restarts from that timecode.
							playResult.setRangeStart(lastPacketTC / 1000.0);
							rtpReplyText = formatRTPInfo(lastPacketTC, videoSeq, audioSeq);
							
							rtpPlayer.resetVODThrottling(lastPacketTC);
						}
					}
					else
					{
						// Ranged plays read the newest packets at the start position to build
						// RTP-Info and the target sequence numbers.
						rtpInfo = getRTPInfo(start, videoSeq, audioSeq);
						if (rtpInfo != null)
						{
							rtpReplyText = rtpInfo.rtpInfoText;
						}
					}
					
					playResult.setRTPInfo(rtpReplyText);

				}
				
				// Locks the stream while already holding streamLock; code that takes both has to
				// use the same order to avoid deadlock.
				synchronized (stream)
				{
					if (streamStarted == false)
					{
						// A publisher gets the stored name, extension and query string, the stream
						// map is notified, and publishing starts.
						if (isModePublish())
						{
							stream.setOpen(true);
							stream.setRecord(record);
							stream.setAppend(append);
							stream.setName(streamName);
							stream.setExt(streamExt);
							stream.setQueryStr(streamQueryStr);
							streams.notifyPlayPublish(stream);
							stream.startPublishing();
						}
						else
						{
							// A player is opened with start 0, no length limit and reset mode 1,
							// then its player is reset, interrupted and started, in that order.
							stream.setOpen(true);
							stream.setPlay(true);
							stream.setName(streamName, playType, streamExt, streamQueryStr, 0.0, -1.0, 1);
							stream.setIsPlaying(true);

							IMediaStreamPlay player = stream.getPlayer();
							if (player != null)
							{
						        player.reset(true);
								player.interruptPlay();
								player.startPlay();
							}
						}
					}
					
					WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 42 - -30), appInstance.getVHost().getName());
					WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", -12 - 41), appInstance.getApplication().getName());
					WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(-8 - 38, ""), appInstance.getName());

					if (isModePublish())
					{
						getSession().updateLoggingValues();
						WMSLoggerFactory.getLogger(ModuleCore.class).info((String)null, stream, FileChunk.toString(1289 / 200, ""), "", 200, streamName);
						if (record)
							WMSLoggerFactory.getLogger(ModuleCore.class).info((String)null, stream, FileChunk.toString(41 * 53, ""), "", 200, streamName);
						getSession().clearLoggingValues();
						stream.notifyActionPublish(streamName, record, append);
					}
					else
					{
						
						// playSeek marks a repeat call on a started VOD stream, which is reported
						// as a seek to vodStartTimeTC.
						boolean playSeek = false;
						if (streamStarted)
							if (!isLive) 
								playSeek = true;
												
						getSession().updateLoggingValues();
						if (seekMode)
							WMSLoggerFactory.getLogger(ModuleCore.class).info((String)null, stream, Base64.getChars("", 29 - 10), "", 200, streamName);
						else if (playSeek)
							WMSLoggerFactory.getLogger(ModuleCore.class).info((String)null, stream, Base64.getChars("", 29 * 5), "", 200, streamName);							
						else
							WMSLoggerFactory.getLogger(ModuleCore.class).info((String)null, stream, FileChunk.toString(17 * 59, ""), "", 200, streamName);
						getSession().clearLoggingValues();
						// Arms the play stop event that shutdown sends once.
						stream.setSendPlayStopLogEvent(true);
						if (session != null)
						{
							// The session is registered with the application only on the first
							// start.
							if (streamStarted == false)
								appInstance.registerPlayRTPSession(session);
						}
						if (playSeek)
							stream.notifyActionSeek(vodStartTimeTC);
						else
							stream.notifyActionPlay(streamName, 0.0, -1.0, 1);
					}
				}

				IMediaStream stream = getStream();
				// Applies the newest packets' sequence numbers as the player's targets, and only
				// for the kinds that were found.
				if (rtpInfo != null && stream != null)
				{
					IMediaStreamPlay player = stream.getPlayer();
					if (player != null && player instanceof MediaStreamRTPPlay)
					{
						if (rtpInfo.audioSeq >= 0)
						{
							((MediaStreamRTPPlay)player).setRTPTargetAudioPacketSeq(rtpInfo.audioSeq);
						}

						if (rtpInfo.videoSeq >= 0)
						{
							((MediaStreamRTPPlay)player).setRTPTargetVideoPacketSeq(rtpInfo.videoSeq);
						}

					}
				}
				
				// with a single track, sync on the system clock
				if (tracks.size() <= 1 && streamStarted == false)
					setAVSyncMethod(AVSYNCMETHODS_SYSTEMCLOCK);					

				// From here on, further calls count as repeats.
				streamStarted = true;
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.toString(15 * 39, "")+e.toString());
			e.printStackTrace();
		}

		return playResult;
	}
	
	/**
	 * Publishes without a range; the -1 start makes startPlayback report the range stored on the
	 * session.
	 */
	public RTPStreamPlayResult record(RTPRequestStatus status)
	{
		return record(status, -1, -1);
	}

	public RTPStreamPlayResult record(RTPRequestStatus status, double start, double end)
	{
		return startPlayback(status, MODE_PUBLISH, start, end);
	}

	/**
	 * Plays without a range; on VOD this resumes at the probed position instead of seeking.
	 */
	public RTPStreamPlayResult play(RTPRequestStatus status)
	{
		return play(status, -1, -1);
	}

	public RTPStreamPlayResult play(RTPRequestStatus status, double start, double end)
	{
		return startPlayback(status, MODE_PLAY, start, end);
	}

	
	/**
	 * Forwards to each public track under streamLock; detachFromWMSSession mirrors it.
	 */
	public void attachToWMSSession(RtmpSessionInfo wmsSession)
	{
		synchronized(streamLock)
		{
			for(RTPTrack t: tracks.values())
			{
				t.attachToWMSSession(wmsSession);
			}
		}
	}

	public void detachFromWMSSession(RtmpSessionInfo wmsSession)	
	{
		synchronized(streamLock)
		{
			for(RTPTrack t: tracks.values())
			{
				t.detachFromWMSSession(wmsSession);
			}
		}
	}

	/**
	 * Marks the stream paused and logs it, then pauses tracks in map order, stopping at the first
	 * track that leaves status not good, so the tracks after it are not paused.
	 */
	public void pause(RTPRequestStatus status)
	{
		try
		{
			synchronized(streamLock)
			{
				paused = true;		
				
				IMediaStream stream = getStream();
				if (stream != null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).info((String)null, stream, FileChunk.toString(694 / 120, ""), "", 200, streamName);
				}
				
				for(RTPTrack t: tracks.values())
				{
					t.pause(status);
					if (!status.isGood())
					{
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.getChars("", 123 - 2)+e.toString());
			e.printStackTrace();			
		}
	}
	

	/**
	 * Announces each public track in map order and stops at the first one that leaves status not
	 * good.
	 */
	public void announce(RTPRequestStatus status)
	{
		for(RTPTrack t: tracks.values())
		{
			t.announce(status);
			if (!status.isGood())
			{
				break;
			}
		}		
	}
	
	public boolean isResyncAudioVideoOnSR()
	{
		return resyncAudioVideoOnSR;
	}

	public void setResyncAudioVideoOnSR(boolean resyncAudioVideoOnSR)
	{
		this.resyncAudioVideoOnSR = resyncAudioVideoOnSR;
	}
	
	/**
	 * Builds an AMF metadata payload: a list holding a name item and a mixed array with audio and
	 * video properties, one info object per track, and a nested object of stream info and
	 * attributes. Returns null if building or serialising throws.
	 */
	public byte[] getMetadataPacket()
	{
		byte[] metaDataPayload = null;
		
		try
		{		
			AMFDataMixedArray metaDataArray = new AMFDataMixedArray();

			int audioCodecId = 10;	// AAC
			int videoCodecId = 7;	// H.264
			
			// Codec ids default to AAC and H.264 and are replaced by the stream's published codec
			// ids when a stream exists.
			IMediaStream stream = getStream();
			if (stream != null)
			{
				audioCodecId = stream.getPublishAudioCodecId();
				videoCodecId = stream.getPublishVideoCodecId();
			}
			
			AMFDataArray trackInfoArray = new AMFDataArray();

			Iterator<RTPTrack> i = null;
			// Internal tracks, when any exist, replace the public ones as the source.
			if (internalTracks.size() > 0)
				i = internalTracks.values().iterator();
			else
				i = tracks.values().iterator();
			
			while (i.hasNext())
			{
				RTPTrack t = i.next();
				AMFDataObj trackInfo = new AMFDataObj();

				trackInfo.put(Base64.getChars("", 52 - -63), new AMFDataItem(t.getTimescale()));
				trackInfo.put(FileChunk.toString(37 * 51, ""), new AMFDataItem(Base64.getChars("", 45 - 21)));

				AMFDataArray sampleBlkArray = new AMFDataArray();

				AMFDataObj sampleBlkObject = new AMFDataObj();				
				sampleBlkObject.put(FileChunk.toString(126 + 98, ""), new AMFDataItem(t.getSampleType()));
				sampleBlkArray.add(sampleBlkObject);
				trackInfo.put(Base64.getChars("", 1492 / 234), sampleBlkArray);
				
				int bitrate = t.getBitrate();
				
				byte[] codecConfig = t.getCodecConfig();
				
				if (t.isAudio())
				{
					trackInfo.put(FileChunk.toString(-41 - 15, ""), "");
					int channelCount = t.getChannelCount();
					int audioSampleRate = t.getTimescale();
					if (codecConfig != null)
					{
						trackInfo.put(Base64.getChars("", 942 / 151), BufferUtils.encodeHexString(codecConfig));
						
						// For AAC, the decoded codec config overrides the track's channel count
						// and its timescale as the sample rate.
						if (audioCodecId == 10)
						{
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
							if (aacFrame != null)
							{
								trackInfo.put(FileChunk.toString(-55 + 88, ""), aacFrame.toString());
								channelCount = aacFrame.getChannels();
								audioSampleRate = aacFrame.getSampleRate();
							}
						}
					}

					String audioCodecStr = FLVUtils.audioCodecToMetaDataString(audioCodecId);

					metaDataArray.put(FileChunk.toString(9 * 39, ""), new AMFDataItem(channelCount));
					metaDataArray.put(FileChunk.toString(16 - -50, ""), new AMFDataItem(audioSampleRate));
					metaDataArray.put(Base64.getChars("", 117 - 93), new AMFDataItem(audioCodecStr));

					// Bitrate is written divided by 1024, so 131072 becomes 128; a bitrate of 0 or
					// less is left out.
					if (bitrate > 0)
						metaDataArray.put(Base64.getChars("", 30 + 72), new AMFDataItem(bitrate / 1024));
				}

				if (t.isVideo())
				{
					trackInfo.put(Base64.getChars("", 32 - 59), "");
					
					// Dimensions fall back to the parsed codec config only when the track reports
					// neither a display width nor a display height above 0.
					int metaDataDisplayWidth = t.getDisplayWidth();
					int metaDataDisplayHeight = t.getDisplayHeight();

					int metaDataFrameWidth = t.getFrameWidth();
					int metaDataFrameHeight = t.getFrameHeight();
				
					int metaDataWidth = t.getDisplayWidth();
					int metaDataHeight = t.getDisplayHeight();
			
					double frameRate = 0.0;
					
					if (codecConfig != null)
					{
						H264CodecConfigParts configParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
						if (configParts != null)
						{
							String profileLevelIdStr = configParts.getProfileLevelIdStr();
							String spropParameterSetsStr = configParts.getSpropParameterSetsStr();
							
							trackInfo.put(FileChunk.toString(22 - 19, ""), profileLevelIdStr);
							trackInfo.put(FileChunk.toString(31 * 19, ""), spropParameterSetsStr);
						}
						
						// get codec config metadata
						ICodecConfigInfoVideo videoCodecConfigInfo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(videoCodecId, codecConfig);
						if (videoCodecConfigInfo != null)
						{
							trackInfo.put(Base64.getChars("", 19 + 111), videoCodecConfigInfo.toString());
						
							if (metaDataDisplayWidth <= 0 && metaDataDisplayHeight <= 0)
							{
								metaDataDisplayWidth = videoCodecConfigInfo.getDisplayWidth();
								metaDataDisplayHeight = videoCodecConfigInfo.getDisplayHeight();
								metaDataFrameWidth = videoCodecConfigInfo.getFrameWidth();
								metaDataFrameHeight = videoCodecConfigInfo.getFrameHeight();
								metaDataWidth = videoCodecConfigInfo.getDisplayWidth();
								metaDataHeight = videoCodecConfigInfo.getDisplayHeight();
							}
							
							frameRate = videoCodecConfigInfo.getFrameRate();
						}
					}
					
					String videoCodecStr = FLVUtils.videoCodecToMetaDataString(videoCodecId);
					metaDataArray.put(FileChunk.toString(55 + 65, ""), new AMFDataItem(videoCodecStr));
					
					// Dimensions are written only when both display width and height are positive;
					// the frame rate is written only when above 0.
					if (metaDataDisplayWidth > 0 && metaDataDisplayHeight > 0)
					{
						metaDataArray.put(Base64.getChars("", 53 * 7), new AMFDataItem(metaDataDisplayWidth));
						metaDataArray.put(Base64.getChars("", 13 * 39), new AMFDataItem(metaDataDisplayHeight));
						
						metaDataArray.put(FileChunk.toString(661 / 156, ""), new AMFDataItem(metaDataFrameWidth));
						metaDataArray.put(FileChunk.toString(-29 - -23, ""), new AMFDataItem(metaDataFrameHeight));

						metaDataArray.put(FileChunk.toString(43 + 89, ""), new AMFDataItem(metaDataWidth));
						metaDataArray.put(FileChunk.toString(63 * 21, ""), new AMFDataItem(metaDataHeight));
					}
					
					if (frameRate > 0.0)
						metaDataArray.put(Base64.getChars("", 17 + 17), new AMFDataItem(frameRate));
					
					if (bitrate > 0)
						metaDataArray.put(FileChunk.toString(55 * 3, ""), new AMFDataItem(bitrate / 1024));
				}
				
				trackInfoArray.add(trackInfo);
			}
			
			metaDataArray.put(FileChunk.toString(900 / 254, ""), trackInfoArray);
		
			// Null values in streamInfo and streamAttributes are skipped; the attributes nest
			// inside the stream info object.
			AMFDataObj streamInfoObj = new AMFDataObj();
			for(String key : streamInfo.keySet())
			{
				String value = streamInfo.get(key);
				if (value == null)
					continue;
					
				streamInfoObj.put(key, new AMFDataItem(value));					
			}

			AMFDataObj streamAttrObj = new AMFDataObj();
			for(String key : streamAttributes.keySet())
			{
				String value = streamAttributes.get(key);
				if (value == null)
					continue;
					
				streamAttrObj.put(key, new AMFDataItem(value));					
			}
			streamInfoObj.put(FileChunk.toString(59 * 21, ""), streamAttrObj);
			metaDataArray.put(Base64.getChars("", 78 + 32), streamInfoObj);
			
			AMFDataList metaDataList = new AMFDataList();
			metaDataList.add(new AMFDataItem(FileChunk.toString(281 / 42, "")));
			metaDataList.add(metaDataArray);
			
			metaDataPayload = metaDataList.serialize();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.toString(49 + 125, "")+e.toString());
			e.printStackTrace();			
		}
		
		return metaDataPayload;
	}
	
	/**
	 * Builds a new provider instance by reflection on every call. A missing application, no class
	 * name or any loading error gives null, and sendMetadataPacket then falls back to
	 * getMetadataPacket.
	 */
	private final IRTPMetadataProvider createMetadataProvider()
	{
		IRTPMetadataProvider metadataProvider = null;

		IApplicationInstance appInstance = getAppInstance();
		
		if (appInstance == null)
			return metadataProvider;
		
		// get class name
		if (metadataProviderClassName == null)
			return metadataProvider;

	    try
	    {
		    Class<?> metadataProviderClass = Class.forName(metadataProviderClassName);
		    if (metadataProviderClass != null)
		    {
		    	metadataProvider = (IRTPMetadataProvider)metadataProviderClass.newInstance();
		    	if (metadataProvider == null)
		    		WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.getChars("", 300 / 96)+metadataProviderClassName);
		    }
		    else
		    {
				WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.getChars("", -40 - 2)+metadataProviderClassName);
		    }
	    }
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPStream.class).error(FileChunk.toString(33 * 49, "")+e.toString());	    	
		}
		
		return metadataProvider;
	}
	
	/**
	 * Writes the payload into the stream as a data packet of type 18 at timecode ts; stream has to
	 * exist, otherwise the resulting error is logged.
	 */
	private final void sendMetadataPacket(long ts)
	{
		try
		{
			IRTPMetadataProvider rtpMetadataProvider = createMetadataProvider();
			byte[] metaDataPayload = null;
			if (rtpMetadataProvider != null)
			{
				metaDataPayload = rtpMetadataProvider.getMetadataPacket(this);
			}
			else
				metaDataPayload = getMetadataPacket();
			
			if (metaDataPayload != null)
			{
				stream.setDataType(18);
				stream.setDataTC(ts, true);
				stream.setDataSize(metaDataPayload.length);
				stream.startDataPacket();
				stream.addDataData(metaDataPayload, 0, metaDataPayload.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.toString(429 / 102, "")+e.toString());
			e.printStackTrace();			
		}
	}
	
	public void resetSentMetadataFlag()
	{
		synchronized(streamLock)
		{
			sentMetadataTrackIds.clear();
		}
	}
	
	/**
	 * Sends metadata once per track id, so with two track ids two sends happen, one per id, until
	 * resetSentMetadataFlag runs.
	 */
	public void checkSendMetadata(long ts, RTPTrack track)
	{
		synchronized(streamLock)
		{
			if (sentMetadataTrackIds.contains(track.getTrackId()) == false)
			{
				sendMetadataPacket(ts);
				sentMetadataTrackIds.add(track.getTrackId());
			}
		}
	}
	
	/**
	 * Asks each public track to take its codec config from its own track info.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		for(RTPTrack t: tracks.values())
		{
			t.extractCodecConfigFromTrackInfo();
		}
	}
	
	public String getStreamType()
	{
		return streamType;
	}
	
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	public String getAppName()
	{
		return appName;
	}
	
	public void setAppName(String appName)
	{
		this.appName = appName;
	}
	
	public String getAppInstanceName()
	{
		return appInstanceName;
	}
	
	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}
	
	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamNameLogging()
	{
		return streamNameLogging;
	}

	public void setStreamNameLogging(String streamNameLogging)
	{
		this.streamNameLogging = streamNameLogging;
	}

	public long getStreamSessionId()
	{
		return streamSessionId;
	}
	
	public void setStreamSessionId(long streamSessionId)
	{
		this.streamSessionId = streamSessionId;
	}
	
	public long getStreamSessionVersion()
	{
		return streamSessionVersion;
	}
	
	public void setStreamSessionVersion(long streamSessionVersion)
	{
		this.streamSessionVersion = streamSessionVersion;
	}

	public String getStreamSessionIp()
	{
		return streamSessionIp;
	}
	
	public void setStreamSessionIp(String streamSessionIp)
	{
		this.streamSessionIp = streamSessionIp;
	}
	
	public boolean isCheckSSRC()
	{
		return checkSSRC;
	}
	
	public void setCheckSSRC(boolean checkSSRC)
	{
		this.checkSSRC = checkSSRC;
	}
	
	public boolean isCheckIpAddr()
	{
		return checkIpAddr;
	}
	
	public void setCheckIpAddr(boolean checkIpAddr)
	{
		this.checkIpAddr = checkIpAddr;
	}
	

	/**
	 * Builds the transport once and caches it, trying in order: a class named in the stream's
	 * properties, the server's shared-port transport, then a built-in multicast or unicast
	 * transport. The multicast flag matters only on the call that builds it; later calls return
	 * the cached transport whatever they pass.
	 */
	public IUDPTransport getUDPTransport(boolean multicast)
	{
		if (udpTransport == null)
		{
			String udpClassName = null;
			
			IMediaStream stream = getStream();
			if(stream != null)
			{
				udpClassName = stream.getProperties().getPropertyStr(multicast ? FileChunk.toString(2 - 3, "") : Base64.getChars("", -24 - -16), udpClassName);
			}
			
			if (udpClassName != null)
			{
				try
				{
					// A class that fails to load or instantiate is logged and the next source is
					// tried.
					Class<?> udpTransportClass = Class.forName(udpClassName);
					if (udpTransportClass != null)
					{
						udpTransport = (IUDPTransport)udpTransportClass.newInstance();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.getChars("", 472 / 81)+udpClassName+FileChunk.toString(-52 - 5, "")+e.toString());	    	
				}
				if (udpTransport == null)
					WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.toString(528 / 146, "")+udpClassName);
			}
			
			if (udpTransport == null)
			{
				UDPPortSharingManager udpPortSharingManager = Server.getInstance().getUDPPortSharingManager();
				if (udpPortSharingManager != null)
				{
					udpTransport = udpPortSharingManager.getTransport(multicast);
				}
			}

			// fallback to mina udp or mina multicast
			if (udpTransport == null)
			{
				if (multicast)
					udpTransport = new RTPMulticastTransport();
				else
					udpTransport = new RTPUDPTransportMina();
			}	
						
			if (udpTransport != null)
			{
				if (getAppInstance() != null)
					udpTransport.setLoggingContextStr(getAppInstance().getContextStr());
			}
		}
		
		return udpTransport;
	}

	public int getAVSyncMethod()
	{
		return avSyncMethod;
	}

	public void setAVSyncMethod(int avSyncMethod)
	{
		this.avSyncMethod = avSyncMethod;
	}
	
	/**
	 * True for the two methods that do not depend on RTCP sender reports.
	 */
	public boolean isAVSyncNonSR()
	{
		return avSyncMethod == AVSYNCMETHODS_SYSTEMCLOCK || avSyncMethod == AVSYNCMETHODS_RTPTIMECODE;
	}
	
	public int getMaxRTCPWaitTime()
	{
		return maxRTCPWaitTime;
	}
	
	public void setMaxRTCPWaitTime(int maxRTCPWaitTime)
	{
		this.maxRTCPWaitTime = maxRTCPWaitTime;
	}
	
	/**
	 * Returns a copy, so changes made by the caller do not reach this object.
	 */
	public Map<String, String> getStreamInfo()
	{
		Map<String, String> streamInfoCopy = new HashMap<String, String>();
		synchronized(streamLock)
		{
			streamInfoCopy.putAll(streamInfo);
		}
		return streamInfoCopy;
	}

	public Map<String, String> getStreamAttributes()
	{
		Map<String, String> streamAttrCopy = new HashMap<String, String>();
		synchronized(streamLock)
		{
			streamAttrCopy.putAll(streamAttributes);
		}
		return streamAttrCopy;
	}

	/**
	 * Maps a configured name to an AVSYNCMETHODS constant by case-insensitive prefix, testing
	 * sender report, then system clock, then RTP timecode; no match gives AVSYNCMETHODS_UNKNOWN,
	 * and a null name throws.
	 */
	public static int avSyncNameToId(String name)
	{
		int avSyncMethod = AVSYNCMETHODS_UNKNOWN;
		
		if (name.toLowerCase().startsWith(FileChunk.toString(30 + 92, "")))
			avSyncMethod = AVSYNCMETHODS_SENDERREPORT;
		else if (name.toLowerCase().startsWith(FileChunk.toString(29 + 70, "")))
			avSyncMethod = AVSYNCMETHODS_SYSTEMCLOCK;
		else if (name.toLowerCase().startsWith(Base64.getChars("", 43 * 47)))
			avSyncMethod = AVSYNCMETHODS_RTPTIMECODE;
		
		return avSyncMethod;
	}

	public String getMPEGTSAudioLanguage()
	{
		return mpegtsAudioLanguage;
	}

	public void setMPEGTSAudioLanguage(String mpegtsAudioLanguage)
	{
		this.mpegtsAudioLanguage = mpegtsAudioLanguage;
	}

	public int getMPEGTSProgramID()
	{
		return mpegtsProgramID;
	}
	
	public void setMPEGTSProgramID(int programID)
	{
		this.mpegtsProgramID = programID;
	}

	public int getMPEGTSVideoPID()
	{
		return mpegtsVideoPID;
	}
	
	public void setMPEGTSVideoPID(int videoPID)
	{
		this.mpegtsVideoPID = videoPID;
	}

	public int getMPEGTSAudioPID()
	{
		return mpegtsAudioPID;
	}
	
	public void setMPEGTSAudioPID(int audioPID)
	{
		this.mpegtsAudioPID = audioPID;
	}

	public boolean isRTSP()
	{
		return rtsp;
	}

	public void setRTSP(boolean rtsp)
	{
		this.rtsp = rtsp;
	}

	public boolean isRTSPPull()
	{
		return rtspPull;
	}
	
	public void setRTSPPull(boolean rtspPull)
	{
		this.rtspPull = rtspPull;
	}
	
	public String getStreamQueryStr()
	{
		return streamQueryStr;
	}
	
	public void setStreamQueryStr(String streamQueryStr)
	{
		this.streamQueryStr = streamQueryStr;
	}

	public boolean isModePublish()
	{
		return mode == MODE_PUBLISH;
	}
	
	public boolean isModePlay()
	{
		return mode == MODE_PLAY;
	}

	public boolean isModeUknown()
	{
		return mode == MODE_UNKNOWN;
	}

	public String getOutHost()
	{
		return outHost;
	}

	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}

	
	
	/**
	 * On the first call, or when touch has run since the last check, it records the counter and
	 * curTime and returns false; otherwise it returns true once more than timeout has passed since
	 * that record. Example: recorded at 1000, no touch, timeout 90000: a check at 91000 gives
	 * false and one at 91001 gives true. A touch only restarts the clock at the next check.
	 */
	public boolean isTimeout(long curTime, int timeout)
	{
		boolean isTimeout = false;

		synchronized (timeoutLock)
		{
			if (lastTouchCounter < 0 || touchCounter != lastTouchCounter)
			{
				lastTouchCounter = touchCounter;
				lastTimeoutCheckTime = curTime;
			}
			else
			{
				isTimeout = (curTime - lastTimeoutCheckTime) > timeout;
			}
		}
		
		return isTimeout;
	}	
	
	/**
	 * Periodic hook run under streamLock. It first checks the RTSP inactivity timeout and, when
	 * that fires, closes the RTSP connection and the session's tunneling POST connections and
	 * returns. Otherwise, for a playing play stream with no RTP destination, it lets the player
	 * send packets to the given RTMP output, passing null when there is none. errorNumber records
	 * the last step reached, so a logged exception shows where it happened.
	 */
	public void idle(IoSession rtspRequestSession, RtmpResponseMessage rtmpOutputMedia)
	{
		String logStr = Base64.getChars("", 499 / 106);
		int errorNumber = 0;
		try
		{
			synchronized(streamLock)
			{
				if (rtspRequestSession != null)
				{
					errorNumber = 1;
					int rtspSessionTimeout = getRTSPSessionTimeout();
					// A timeout of 0 or less skips the check entirely.
					if (rtspSessionTimeout > 0)
					{
						long currentTimeMills = System.currentTimeMillis();
						boolean timedOut = isTimeout(currentTimeMills, rtspSessionTimeout);
						errorNumber = 2;
						if (timedOut)
						{
							RTPSession rtpSession = getSession();
							// The log context is built from the session id, the application
							// context and the stream name, each only when present.
							if (rtpSession != null)
								logStr = rtpSession.getSessionId()+"";

							IApplicationInstance appInstance = getAppInstance();
							if (appInstance != null)
								logStr += appInstance.getContextStr()+"";

							IMediaStream stream = getStream();
							if (stream != null)
								logStr += stream.getName();
									
							errorNumber = 3;
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.toString(29 * 27, "")+logStr+FileChunk.toString(147 / 46, "")+rtspSessionTimeout);

							try
							{
								// A failure to close is logged so the tunneling cleanup still
								// runs.
								rtspRequestSession.close();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.getChars("", 95 - 74)+logStr+Base64.getChars("", 67 - 46)+e.toString());
							}

							errorNumber = 4;
							// close the RTSP tunneling POST sessions
							if (rtpSession != null)
							{
								// RTSP tunneled over HTTP uses separate POST connections; they are
								// found by tunneling id through the virtual host's RTP context and
								// closed as well.
								String tunnelingId = rtpSession.getRTSPTunnelingSessionId();
								IVHost vhost = rtpSession.getVHost();
								if (tunnelingId != null && vhost != null)
								{
									RTPContext rtpContext = vhost.getRTPContext();
									RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingId);
									if (tunnelingSession != null)
									{
										try
										{
											tunnelingSession.closeAllPOSTSessions();
										}
										catch (Exception e)
										{
											WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.toString(6 + 91, "")+logStr+Base64.getChars("", -34 - -10)+e.toString());
										}
									}
								}
							}
							
							errorNumber = 5;
							return;
						}
					}
				}

				errorNumber = 6;
				if (!isModePublish())
				{					
					errorNumber = 7;
					IMediaStream stream = getStream();
					if (stream != null)
					{
						errorNumber = 8;
						if (stream.isPlaying())
						{
							errorNumber = 9;
							IMediaStreamPlay player = stream.getPlayer();
							if (player != null)
							{
								errorNumber = 10;
								if (rtpDestination == null)
								{
									long[] ioPerformance = new long[8];
									player.play(rtmpOutputMedia == null ? null : rtmpOutputMedia.getOutputStream(), null, null, null, ioPerformance);
									errorNumber = 11;
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.getChars("", -66 - -58)+logStr+""+errorNumber+FileChunk.toString(23 * 57, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Scans the stream's play packets from newest to oldest and returns {audio, video, audio
	 * config, video config}, any of which may be null. For AAC (10) and H.264 (7), only packets
	 * whose second byte is 1, frames rather than codec configs, are taken; other codecs take the
	 * newest packet of that type. Config packets come from the stream for the chosen frame's
	 * timecode, and the scan stops once both frames are found.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaStream stream)
	{
		AMFPacket[] packets = new AMFPacket[4]; 
		
		AMFPacket audioPacket = null;
		AMFPacket videoPacket = null;
		AMFPacket audioConfigPacket = null;
		AMFPacket videoConfigPacket = null;
		
		int audioCodecId = stream.getPublishAudioCodecId();
		int videoCodecId = stream.getPublishVideoCodecId();
		
		List<AMFPacket> playPackets = stream.getPlayPackets();
		if (playPackets != null)
		{
			if (playPackets.size() > 0)
			{
				AMFPacket packet = null;
				for(int i=playPackets.size()-1;i>=0;i--)
				{
					packet = playPackets.get(i);
					int packetType = packet.getType();
					switch (packetType)
					{
						case 8:
							if (audioPacket == null)
							{
								// Packets shorter than 2 bytes have no codec byte and are skipped.
								if (packet.getSize() >= 2)
								{
									int codecId = packet.getSecondByte();
	
									if (audioCodecId == 10)
									{
										if (codecId == 1)
										{
											audioPacket = packet;
											audioConfigPacket = stream.getAudioCodecConfigPacket(audioPacket.getAbsTimecode());
										}
									}
									else
									{
										audioPacket = packet;
										audioConfigPacket = stream.getAudioCodecConfigPacket(audioPacket.getAbsTimecode());
									}
								}
							}
							break;
						case 9:
							if (videoPacket == null)
							{
								if (packet.getSize() >= 2)
								{
									int codecId = packet.getSecondByte();

									if (videoCodecId == 7)
									{
										if (codecId == 1)
										{
											videoPacket = packet;
											videoConfigPacket = stream.getVideoCodecConfigPacket(videoPacket.getAbsTimecode());
										}
									}
									else
									{
										videoPacket = packet;
										videoConfigPacket = stream.getVideoCodecConfigPacket(videoPacket.getAbsTimecode());
									}
								}
							}
							break;
					}
					
					if (audioPacket != null && videoPacket != null)
						break;
				}
							
			}
		}
		
		packets[0] = audioPacket;
		packets[1] = videoPacket;

		packets[2] = audioConfigPacket;
		packets[3] = videoConfigPacket;
		
		return packets;		
	}
	
	/**
	 * Reads forward from rangeStart in steps of 1000 up to 12000 beyond it, collecting the first
	 * audio and video frames and any codec configs met before them, then restores the reader's
	 * position. Example: rangeStart 5.0 gives limits 6000, 7000 and so on to 17000, at most twelve
	 * reads; a negative rangeStart starts from 0.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaReader mediaReader, double rangeStart)
	{
		AMFPacket audioPacket = null;
		AMFPacket videoPacket = null;
		
		AMFPacket audioConfigPacket = null;
		AMFPacket videoConfigPacket = null;

		AMFPacket[] packets = new AMFPacket[4]; 
		
        PlaylistCursor cursor = new PlaylistCursor();
        long[] ioPerformance = new long[8];

        PlaylistWriteControl writeControl = cursor.getWriteControl();
        PlaylistReaderWriteResults writeResults = cursor.getWriteResults();

		List<AMFPacket> packets2 = new ArrayList<AMFPacket>();
		
		long startTC = 0;
		long deltaTC = 1000;
		if (rangeStart < 0.0)
			startTC = 0;
		else
			startTC = Math.round(rangeStart * 1000.0);
		long endTC = startTC + 12000;
		
		IMediaReaderStreamPosition streamPosition = mediaReader.getStreamPosition();
		
		long curTC = startTC + deltaTC;
		do
		{
			packets2.clear();
			writeControl.setMaxTC(curTC);
			mediaReader.writePackets(packets2, cursor, writeControl, writeResults, ioPerformance, null);
			
			for(int i=0;i<packets2.size();i++)
			{
				AMFPacket packet = packets2.get(i);
				int packetType = packet.getType();
				switch (packetType)
				{
					case 8:
						if (audioPacket == null)
						{
							if (packet.getSize() >= 2)
							{
								int packetInfo = packet.getSecondByte();
								int codecId = FLVUtils.getAudioCodec(packet);
								// For AAC, a second byte of 0 marks the codec config, which is
								// kept, and other non-frame packets are ignored; any other codec,
								// or an AAC packet with byte 1, counts as the frame. Video follows
								// the same rule for H.264.
								if (codecId == 10 && packetInfo != 1)
								{
									if (packetInfo == 0)
										audioConfigPacket = packet;
								}
								else
								{
									audioPacket = packet;
								}
							}
						}
						break;
					case 9:
						if (videoPacket == null)
						{
							if (packet.getSize() >= 2)
							{
								int packetInfo = packet.getSecondByte();
								int codecId = FLVUtils.getVideoCodec(packet);
								if (codecId == 7 && packetInfo != 1)
								{
									if (packetInfo == 0)
										videoConfigPacket = packet;
								}
								else
								{
									videoPacket = packet;
								}
							}
						}
						break;
				}				
				
				if (audioPacket != null && videoPacket != null)
				{
					break;
				}
			}
			
			if (audioPacket != null && videoPacket != null)
			{
				break;
			}
			
			curTC += deltaTC;
				
		}
		while(curTC <= endTC);
	
		// Restoring the position lets describe, switchSetupToMPEGTS and getRTPInfo peek into the
		// file without moving playback.
		mediaReader.setStreamPosition(streamPosition);
		
		packets[0] = audioPacket;
		packets[1] = videoPacket;

		packets[2] = audioConfigPacket;
		packets[3] = videoConfigPacket;

		return packets;		
	}

	/**
	 * Describes with SDP location 0, which leaves the MPEG-TS choice to forceMPEGTSOut unless an
	 * RTP destination decides it.
	 */
	public String describe(RTPSession rtpSession, RTPRequestStatus status)
	{
		return describe(rtpSession, 0, status);
	}
	
	/**
	 * Expands placeholders in the configured session name with the virtual host name and home path
	 * and the application, instance and stream names; with no configured name, the stream name is
	 * used.
	 */
	private final String expandSessionName(IApplicationInstance appInstance)
	{
		String expandedName = sessionName;
		if (expandedName != null)
		{
			Map<String, String> nameMap = new HashMap<String, String>();
			nameMap.put(FileChunk.toString(35 * 51, ""), appInstance.getVHost().getName());
			nameMap.put(FileChunk.toString(217 / 44, ""), appInstance.getVHost().getHomePath());
			nameMap.put(Base64.getChars("", 13 * 37), appInstance.getApplication().getName());
			nameMap.put(FileChunk.toString(645 / 110, ""), appInstance.getName());
			nameMap.put(FileChunk.toString(795 / 209, ""), getStreamName());
			expandedName = SystemUtils.expandEnvironmentVariables(expandedName, nameMap);
		}
		if (expandedName == null)
			expandedName = getStreamName();
			
		return expandedName;
	}
	
	/**
	 * Same expansion for the description, except that a missing description stays null, and
	 * describe then leaves the description line out.
	 */
	private final String expandSessionDescription(IApplicationInstance appInstance)
	{
		String expandedDescription = sessionDescription;
		if (expandedDescription != null)
		{
			Map<String, String> nameMap = new HashMap<String, String>();
			nameMap.put(Base64.getChars("", 27 - -15), appInstance.getVHost().getName());
			nameMap.put(Base64.getChars("", -21 - 47), appInstance.getVHost().getHomePath());
			nameMap.put(FileChunk.toString(1057 / 218, ""), appInstance.getApplication().getName());
			nameMap.put(FileChunk.toString(-13 - 37, ""), appInstance.getName());
			nameMap.put(Base64.getChars("", -24 - -64), getStreamName());
			expandedDescription = SystemUtils.expandEnvironmentVariables(expandedDescription, nameMap);
		}			

		return expandedDescription;
	}
	
	/**
	 * When mpegtsOut is set, replaces the public tracks with one combined track of type 0, driven
	 * by the stream packetizer for track number 0 and fed both the newest audio and video packets
	 * with their configs; the packetizer's describe info supplies the timescale. Tracks are
	 * cleared before the source check, so an early return for a missing stream or reader leaves no
	 * public tracks.
	 */
	public void switchSetupToMPEGTS()
	{
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null)
		{
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
			IRTPPacketizer packetizer = null;
			
			if (mpegtsOut)
			{
				clearTracks();
				
				boolean live = isLive();
				
				IMediaStream stream = null;
				IMediaReader mediaReader = null;
				
				if (live)
				{
					stream = appInstance.getStreams().getStream(getStreamName());
					if (stream == null)
						return;
				}
				else
				{
					mediaReader = this.mediaReader;
					if (mediaReader == null)
						return;
				}
				
				AMFPacket lastPackets[] = live ? getLastPacketsByType(stream) : getLastPacketsByType(mediaReader, -1);
				
				AMFPacket audioPacket = lastPackets[0];
				AMFPacket videoPacket = lastPackets[1];
				
				AMFPacket audioConfigPacket = lastPackets[2];
				AMFPacket videoConfigPacket = lastPackets[3];

				// if there is a packetizer available then use it as the primary packetizer
				{
					int trackNumber = 0;
					RTPPacketizerItem rtpPacketizerItem = rtpContext.getStreamPacketizerItem(appInstance, trackNumber);
					if (rtpPacketizerItem == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.getChars("", 30 - -6)+trackNumber);						
					}
					else
					{						
						packetizer = rtpPacketizerItem.getInstance(appInstance, getSession());
						if (packetizer == null)
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.toString(55 - 29, "")+trackNumber);
						}
						else
						{

							int videoTimeScale = -1;
							
							String mediaName = FileChunk.toString(15 * 29, "");
							
							RTPTrack rtpTrack = new RTPTrack(Base64.getChars("", 50 + 50));
							addTrack(rtpTrack);
							rtpTrack.setTrackType(0);									
														
							packetizer.extractStreamInfo(rtpTrack, audioPacket, audioConfigPacket);
							packetizer.extractStreamInfo(rtpTrack, videoPacket, videoConfigPacket);

							RTPDescribeInfo rtpDescribeInfo = packetizer.getDescribeInfo(rtpTrack, stream, null, null, 0, videoTimeScale);
							videoTimeScale = rtpDescribeInfo.getTimescale();
							rtpTrack.setRTPPacketizer(packetizer);
							
							rtpTrack.setTimescale(videoTimeScale);
						}
					}
				}


				
			}
		}
	}
	
	/**
	 * Builds the SDP answer and, along the way, adds tracks with packetizers for what it
	 * describes. Status becomes 403 with no application and 404 with no live stream or reader; the
	 * text built so far is returned, or null when it is empty. Media sections come either from one
	 * MPEG-TS stream packetizer or from separate audio and video packetizers chosen by the codecs
	 * of the newest packets.
	 */
	public String describe(RTPSession rtpSession, int sdpLocation, RTPRequestStatus status)
	{
		StringBuffer sdpBuffer = new StringBuffer();

		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
		{
			RTSPStatics.setStatus(status, 403);
		}
		else 
		{
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
			
			int audioPort = 0;
			int videoPort = 0;

			int streamPort = 0;

			int ttl = -1;				
			boolean useMulticast = false;
			
			// Unicast defaults: the configured connection address, the origin address type as its
			// type, and ports of 0.
			String sdpIPAddr = rtspConnectionIpAddress;
			String sdpAddressType = rtspOriginAddressType;
			String audioSdpIPAddr = null;
			String videoSdpIPAddr = null;
			
			if (rtpDestination != null)
			{
				// A destination overrides the caller's location: 1 for a stream destination, which
				// selects MPEG-TS, and -1 otherwise.
				if (rtpDestination.isStream())
					sdpLocation = 1;
				else
					sdpLocation = -1;
				
				useMulticast = rtpDestination.isMulticast(); 
				if (useMulticast)
				{
					sdpAddressType = rtpDestination.getHostType();
					sdpIPAddr = rtpDestination.getHost();
					audioSdpIPAddr = rtpDestination.getAudioHost();
					videoSdpIPAddr = rtpDestination.getVideoHost();
					
					ttl = rtpDestination.getTTL();

					// Only positive destination ports replace the defaults of 0.
					if (rtpDestination.getAudioPort() > 0)
						audioPort = rtpDestination.getAudioPort();
					if (rtpDestination.getVideoPort() > 0)
						videoPort = rtpDestination.getVideoPort();
					if (rtpDestination.getStreamPort() > 0)
						streamPort = rtpDestination.getStreamPort();
				}
			}

			// A positive location forces MPEG-TS, a negative one rules it out, and 0 defers to
			// forceMPEGTSOut.
			if (sdpLocation > 0)
			{
				mpegtsOut = true;
			}
			else if (sdpLocation < 0)
			{
				mpegtsOut = false;
			}
			else
				mpegtsOut = forceMPEGTSOut;

			boolean live = isLive();
			
			IMediaStream stream = null;
			IMediaReader mediaReader = null;
			
			if (live)
			{
				stream = appInstance.getStreams().getStream(getStreamName());
				if (stream == null)
				{
					RTSPStatics.setStatus(status, 404);
		            return sdpBuffer.length() == 0 ? null : sdpBuffer.toString();
				}
			}
			else
			{
				mediaReader = this.mediaReader;
				if (mediaReader == null)
				{
					RTSPStatics.setStatus(status, 404);
		            return sdpBuffer.length() == 0 ? null : sdpBuffer.toString();
				}
			}
			
			String proto = Base64.getChars("", 26 - -39);
			String proto2 = "";
			if (useMulticast)
			{
				// The TTL is appended to connection addresses only for multicast with a positive
				// TTL.
				if (ttl > 0)
					proto2 = ""+ttl;
			}
			String proto3 = FileChunk.toString(3 * 37, "");
			
			// For VOD, proto3 carries the file duration in seconds, so 125000 becomes 125.0.
			if (!live)
			{
				long durationMS = mediaReader.getDuration();
				proto3 = Base64.getChars("", 25 * 3)+((double)durationMS / 1000.0);
			}
			
			String sessionId = rtpSession.getSessionId();
			
			// collect stream and version and ip
			String sessionName = expandSessionName(appInstance);
			String sessionDescription = expandSessionDescription(appInstance);

			sdpBuffer.append(Base64.getChars("", 84 + 67));
			sdpBuffer.append(Base64.getChars("", 96 + 93)+sessionId+" "+sessionId+FileChunk.toString(59 * 13, "")+rtspOriginAddressType+" "+rtspOriginIpAddress+FileChunk.toString(7 * 39, ""));
			sdpBuffer.append(FileChunk.toString(85 - 16, "")+sessionName+Base64.getChars("", 659 / 215));
			if (sessionDescription != null)
				sdpBuffer.append(FileChunk.toString(22 + 32, "")+sessionDescription+Base64.getChars("", 57 * 41));
			
			if (sdpIPAddr != null)
				sdpBuffer.append(Base64.getChars("", 913 / 182)+sdpAddressType+" "+sdpIPAddr+proto2+Base64.getChars("", -14 - 35));
			
			sdpBuffer.append(Base64.getChars("", 41 * 57));

			sdpBuffer.append(FileChunk.toString(43 * 51, "")+sdpLang+Base64.getChars("", 214 / 35));
			
			sdpBuffer.append(Base64.getChars("", 982 / 156)+proto3+FileChunk.toString(38 + 66, ""));
			sdpBuffer.append(Base64.getChars("", 123 + 47));

			// Session-level extra lines follow the fixed session lines.
			if (rtspExtraLines.size() > 0)
			{
				for(RTSPExtraLine rtspExtraLine : rtspExtraLines)
				{
					if (rtspExtraLine.location != SDPLOCATION_STREAM)
						continue;
					
					sdpBuffer.append(rtspExtraLine.line+FileChunk.toString(62 - -9, ""));
				}
			}
			
			AMFPacket lastPackets[] = live ? getLastPacketsByType(stream) : getLastPacketsByType(mediaReader, -1);
			
			AMFPacket audioPacket = lastPackets[0];
			AMFPacket videoPacket = lastPackets[1];
			
			AMFPacket audioConfigPacket = lastPackets[2];
			AMFPacket videoConfigPacket = lastPackets[3];

			// A codec id of -1 means no frame of that kind was found, and that media section is
			// skipped.
			int audioCodecId = -1;
			if (audioPacket != null)
				audioCodecId = FLVUtils.getAudioCodec(audioPacket);
			
			int videoCodecId = -1;
			if (videoPacket != null)
				videoCodecId = FLVUtils.getVideoCodec(videoPacket);
			
			int packetizerTimescale = -1;
			
			IRTPPacketizer packetizer = null;

			// if there is a packetizer available then use it as the primary packetizer
			if (mpegtsOut)
			{
				// The combined track takes both audio and video packets, and extra lines tagged
				// SDPLOCATION_VIDEO go into this one section.
				int trackNumber = 0;
				RTPPacketizerItem rtpPacketizerItem = rtpSession.getStreamPacketizerItem(rtpContext, appInstance, trackNumber);
				if (rtpPacketizerItem == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.getChars("", 48 - 11)+trackNumber);						
				}
				else
				{						
					packetizer = rtpPacketizerItem.getInstance(appInstance, rtpSession);
					if (packetizer == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.toString(-29 - 40, "")+trackNumber);
					}
					else
					{
						String mediaName = FileChunk.toString(4 + 16, "");
						
						RTPTrack rtpTrack = new RTPTrack(Base64.getChars("", 4 - -14));
						addTrack(rtpTrack);
						rtpTrack.setTrackType(0);									
													
						packetizer.extractStreamInfo(rtpTrack, audioPacket, audioConfigPacket);
						packetizer.extractStreamInfo(rtpTrack, videoPacket, videoConfigPacket);

						RTPDescribeInfo rtpDescribeInfo = packetizer.getDescribeInfo(rtpTrack, stream, null, null, 0, packetizerTimescale);
						int mediaPayloadType = rtpDescribeInfo.getSDPTypeId();
						packetizerTimescale = rtpDescribeInfo.getTimescale();
						
						rtpTrack.setRTPPacketizer(packetizer);
						rtpTrack.setTimescale(packetizerTimescale);
						
						if (rtpDestination != null)
							rtpTrack.setRTPWrapped(rtpDestination.isRTPWrapped());
						
						sdpBuffer.append(FileChunk.toString(1269 / 185, "")+streamPort+" "+proto+" "+mediaPayloadType+Base64.getChars("", 108 + 34));
						sdpBuffer.append(rtpDescribeInfo.getSDPStr());

						if (rtspExtraLines.size() > 0)
						{
							for(RTSPExtraLine rtspExtraLine : rtspExtraLines)
							{
								if (rtspExtraLine.location != SDPLOCATION_VIDEO)
									continue;
								
								sdpBuffer.append(rtspExtraLine.line+Base64.getChars("", 41 + 93));
							}
						}

						sdpBuffer.append(FileChunk.toString(12 - 19, "")+mediaName+Base64.getChars("", 1191 / 235));
					}
				}
			}

			// Track names get a running index: with audio and video both present, audio gets 1 and
			// video 2; video alone gets 1.
			int packetizerTrackIndex = 1;

			if (!mpegtsOut && audioCodecId != -1)
			{
				RTPPacketizerItem rtpPacketizerItem = rtpSession.getAudioPacketizerItem(rtpContext, appInstance, audioCodecId);
				if (rtpPacketizerItem == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.toString(51 * 25, "")+audioCodecId+FileChunk.toString(11 * 45, "")+FLVUtils.audioCodecToString(audioCodecId));
				}
				else
				{
					IRTPPacketizer packetizer2 = rtpPacketizerItem.getInstance(appInstance, rtpSession);
					if (packetizer2 == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.toString(47 * 41, "")+audioCodecId+FileChunk.toString(23 + 50, "")+FLVUtils.audioCodecToString(audioCodecId));
					}
					else
					{
						String trackName = Base64.getChars("", 47 * 15)+packetizerTrackIndex;
						packetizerTrackIndex++;
						RTPTrack rtpTrack = new RTPTrack(trackName);
						addTrack(rtpTrack);
						rtpTrack.setTrackType(8);

						packetizer2.extractStreamInfo(rtpTrack, audioPacket, audioConfigPacket);
						RTPDescribeInfo rtpDescribeInfo = packetizer2.getDescribeInfo(rtpTrack, stream, audioPacket, audioConfigPacket, 0, packetizerTimescale);
						
						rtpTrack.setRTPPacketizer(packetizer != null ? packetizer : packetizer2);
						rtpTrack.setTimescale(rtpDescribeInfo.getTimescale());
						rtpTrack.setChannelCount(rtpDescribeInfo.getChannels());

						if (rtpDestination != null)
							rtpTrack.setRTPWrapped(rtpDestination.isRTPWrapped());
						
						if (packetizer == null)
						{
							sdpBuffer.append(FileChunk.toString(58 + 53, "")+audioPort+" "+proto+" "+rtpDescribeInfo.getSDPTypeId()+Base64.getChars("", 53 - 37));
							// A multicast destination can give audio its own connection address;
							// video works the same way below.
							if (audioSdpIPAddr != null)
								sdpBuffer.append(Base64.getChars("", -52 - -3)+sdpAddressType+" "+audioSdpIPAddr+proto2+Base64.getChars("", -52 - -34));
							sdpBuffer.append(rtpDescribeInfo.getSDPStr());

							if (rtspExtraLines.size() > 0)
							{
								for(RTSPExtraLine rtspExtraLine : rtspExtraLines)
								{
									if (rtspExtraLine.location != SDPLOCATION_AUDIO)
										continue;
									
									sdpBuffer.append(rtspExtraLine.line+FileChunk.toString(11 * 25, ""));
								}
							}

							sdpBuffer.append(Base64.getChars("", 44 - -16)+trackName+FileChunk.toString(437 / 125, ""));
						}
					}
				}
			}

			if (!mpegtsOut && videoCodecId != -1)
			{
				RTPPacketizerItem rtpPacketizerItem = rtpSession.getVideoPacketizerItem(rtpContext, appInstance, videoCodecId);
				if (rtpPacketizerItem == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.toString(1093 / 164, "")+videoCodecId+Base64.getChars("", 57 + 109)+FLVUtils.videoCodecToString(videoCodecId));
				}
				else
				{
					IRTPPacketizer packetizer3 = rtpPacketizerItem.getInstance(appInstance, rtpSession);
					if (packetizer3 == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.toString(-42 - 43, "")+videoCodecId+FileChunk.toString(12 - -47, "")+FLVUtils.videoCodecToString(videoCodecId));
					}
					else
					{
						String trackName = FileChunk.toString(96 + 76, "")+packetizerTrackIndex;
						packetizerTrackIndex++;
						RTPTrack rtpTrack = new RTPTrack(trackName);
						addTrack(rtpTrack);
						rtpTrack.setTrackType(9);									
														
						packetizer3.extractStreamInfo(rtpTrack, videoPacket, videoConfigPacket);
						RTPDescribeInfo rtpDescribeInfo = packetizer3.getDescribeInfo(rtpTrack, stream, videoPacket, videoConfigPacket, 0, packetizerTimescale);
						
						rtpTrack.setRTPPacketizer(packetizer != null ? packetizer : packetizer3);
						rtpTrack.setTimescale(rtpDescribeInfo.getTimescale());

						if (rtpDestination != null)
							rtpTrack.setRTPWrapped(rtpDestination.isRTPWrapped());
						
						if (packetizer == null)
						{
							sdpBuffer.append(Base64.getChars("", 19 * 59)+videoPort+" "+proto+" "+rtpDescribeInfo.getSDPTypeId()+FileChunk.toString(69 + 14, ""));
							if (videoSdpIPAddr != null)
								sdpBuffer.append(FileChunk.toString(695 / 196, "")+sdpAddressType+" "+videoSdpIPAddr+proto2+Base64.getChars("", 33 - -58));
							sdpBuffer.append(rtpDescribeInfo.getSDPStr());

							if (rtspExtraLines.size() > 0)
							{
								for(RTSPExtraLine rtspExtraLine : rtspExtraLines)
								{
									if (rtspExtraLine.location != SDPLOCATION_VIDEO)
										continue;
									
									sdpBuffer.append(rtspExtraLine.line+Base64.getChars("", 57 * 5));
								}
							}

							sdpBuffer.append(Base64.getChars("", 72 + 97)+trackName+Base64.getChars("", 27 * 33));
						}
						
					}
				}
			}
		}
		
		return sdpBuffer.length() == 0 ? null : sdpBuffer.toString();
	}

	public int getMode()
	{
		return mode;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public String getTransportMode()
	{
		return transportMode;
	}

	public void setTransportMode(String transportMode)
	{
		this.transportMode = transportMode;
	}

	/**
	 * Maps a timecode onto wall-clock time, anchoring the first timecode seen at construction
	 * time, then converts the result to NTP format. Example: constructed at 1000000 with a first
	 * timecode of 5000, a later 7000 gives 1002000 before conversion.
	 */
	public long getNormalizedNTPTimecode(long timecode)
	{
		long normalizedTimecode = timecode;
		
		synchronized(streamLock)
		{
			if (firstTimecode == -1)
			{
				firstTimecode = timecode;
			}
			
			normalizedTimecode = startTimeMillis + (timecode - firstTimecode);
		}
		
		return SystemUtils.toNTPTime(normalizedTimecode);
	}

	public boolean isForceRTSPInterleaved()
	{
		return forceRTSPInterleaved;
	}

	public void setForceRTSPInterleaved(boolean forceRTSPInterleaved)
	{
		this.forceRTSPInterleaved = forceRTSPInterleaved;
	}

	/**
	 * Builds RTP-Info from the newest packets of the live stream, or from those read at rangeStart
	 * in the file. When both kinds exist the audio timecode is used, since it is assigned last:
	 * video 10000 and audio 10020 give 10020. An empty RTPInfo comes back when a stream track
	 * exists, the source is missing or nothing is found; errors are logged.
	 */
	public RTPInfo getRTPInfo(double rangeStart, int videoSeq, int audioSeq)
	{
		RTPInfo rtpInfo = new RTPInfo();
		
		long lastPacketTC = -1;
		
		try
		{
			RTPTrack streamTrack = getStreamTrack();
			if (streamTrack != null)
			{
				// no rtp info for stream tracks
			}
			else
			{
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance != null)
				{
					boolean live = isLive();
					
					IMediaStream stream = null;
					IMediaReader mediaReader = null;
					
					if (live)
					{
						stream = appInstance.getStreams().getStream(getStreamName());
						if (stream == null)
							return rtpInfo;
					}
					else
					{
						mediaReader = this.mediaReader;
						if (mediaReader == null)
							return rtpInfo;
					}
					
					AMFPacket lastPackets[] = live ? getLastPacketsByType(stream) : getLastPacketsByType(mediaReader, rangeStart);
					
					if (lastPackets[0] != null || lastPackets[1] != null)
					{
						AMFPacket audioPacket = lastPackets[0];
						AMFPacket videoPacket = lastPackets[1];
						
						if (videoPacket != null)
							lastPacketTC = videoPacket.getAbsTimecode();
						if (audioPacket != null)
							lastPacketTC = audioPacket.getAbsTimecode();
						
						if (lastPacketTC >= 0)
						{
							rtpInfo.rtpInfoText = formatRTPInfo(lastPacketTC, videoSeq, audioSeq);
							
							if (audioPacket != null)
							{
								rtpInfo.audioSeq = audioPacket.getSeq();
							}
	
							if (videoPacket != null)
							{
								rtpInfo.videoSeq = videoPacket.getSeq();
							}
							
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.toString(11 * 49, "")+e.toString());
		}

		return rtpInfo;
	}
	
	/**
	 * Builds one entry per public track in map order, made of the track's setup URL or else its
	 * id, the audio or video sequence number, and the RTP timestamp. Returns null when there are
	 * no tracks.
	 */
	public String formatRTPInfo(long lastPacketTC, int videoSeq, int audioSeq)
	{
		String rtpInfo = null;
		
		for(String trackName : tracks.keySet())
		{
			RTPTrack rtpTrack = tracks.get(trackName);
			if (rtpTrack == null)
				continue;
			
			String url = trackName;
			String urlSetup = rtpTrack.getRTSPSetupURL();
			if (urlSetup != null)
				url = urlSetup;
			
			int seq = audioSeq;
			if (rtpTrack.isVideo())
				seq = videoSeq;
			
			// Milliseconds are scaled to the track clock and wrapped to 32 bits: 10020 at 90000
			// gives 901800, while 50000000 gives 4500000000, which wraps to 205032704.
			long rtpTS = ((lastPacketTC * rtpTrack.getTimescale()) / 1000L) % 0x100000000L;
			
			if (rtpInfo == null)
				rtpInfo = "";
			else
				rtpInfo += "";
			rtpInfo += Base64.getChars("", 989 / 244)+url+FileChunk.toString(-6 - 51, "")+seq+FileChunk.toString(-36 - -1, "")+rtpTS;
		}
		
		return rtpInfo;
	}

	public String getRTSPSessionName()
	{
		return sessionName;
	}

	public void setRTSPSessionName(String sessionName)
	{
		this.sessionName = sessionName;
	}

	public String getRTSPSessionDescription()
	{
		return sessionDescription;
	}

	public void setRTSPSessionDescription(String sessionDescription)
	{
		this.sessionDescription = sessionDescription;
	}
	
	public boolean isSendSDESEvents()
	{
		boolean sendSDESEvents = false;
		synchronized(streamLock)
		{
			sendSDESEvents = this.sendSDESEvents;
		}
		return sendSDESEvents;
	}

	public void setSendSDESEvents(boolean sendSDESEvents)
	{
		synchronized(streamLock)
		{
			this.sendSDESEvents = sendSDESEvents;
		}
	}

	/**
	 * describe and switchSetupToMPEGTS read and write the field directly; transportFindBestMatch
	 * reads it through this locked getter.
	 */
	public boolean isMPEGTSOut()
	{
		boolean mpegtsOut = false;
		synchronized(streamLock)
		{
			mpegtsOut = this.mpegtsOut;
		}
		return mpegtsOut;
	}

	public void setMPEGTSOut(boolean mpegtsOut)
	{
		synchronized(streamLock)
		{
			this.mpegtsOut = mpegtsOut;
		}
	}
	

	
	/**
	 * Picks one transport from a client's proposal. Each entry is indexed by its first two fields
	 * joined together; then a fixed preference order is tried that depends on MPEG-TS output and
	 * on whether the destination is multicast, then any entry whose key has the preferred prefix
	 * and the matching unicast or multicast marker, then the first entry, and finally the proposal
	 * unchanged.
	 */
	public String transportFindBestMatch(String transportProposal)
	{
		String transport = transportProposal;
		
		if (transportProposal.indexOf("") >= 0)
		{
			try
			{
				Map<String, String> transportMap = new HashMap<String, String>();
				List<String> transportList = new ArrayList<String>();
				
				String[] transportArray = transportProposal.split(FileChunk.toString(522 / 93, ""));
				for(int i=0;i<transportArray.length;i++)
				{
					String t = transportArray[i].trim();
					if (t.length() > 0)
					{
						transportList.add(t);
						
						try
						{
							String[] t2Array = t.split(FileChunk.toString(19 * 31, ""));
							// Entries with fewer than two fields stay in the list for the fallback
							// but cannot be matched by key.
							if (t2Array.length >= 2)
							{
								String key = t2Array[0]+""+t2Array[1];
								transportMap.put(key, t);
							}							
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.toString(580 / 193, "")+transportProposal+Base64.getChars("", 27 * 25)+e.toString());
						}
					}
				}

				boolean mpegtsOut = isMPEGTSOut();
				boolean multicast = false;
				RTPDestination rtpDestination = this.rtpDestination;
				if (rtpDestination != null)
				{
					multicast = rtpDestination.isMulticast();
				}
				String multicastStr = multicast ? FileChunk.toString(53 * 15, "") : Base64.getChars("", -56 + 62);
				
				transport = null;
				if (mpegtsOut)
				{
					transport = transportMap.get(Base64.getChars("", 5 - 48)+multicastStr);
					if (transport == null)
					{
						transport = transportMap.get(FileChunk.toString(63 + 6, "")+multicastStr);
						if (transport == null)
						{
							transport = transportMap.get(FileChunk.toString(59 * 31, "")+multicastStr);
							if (transport == null)
							{
								transport = transportMap.get(Base64.getChars("", 25 * 45)+multicastStr);
								if (transport == null)
								{
									transport = transportMap.get(FileChunk.toString(1028 / 217, "")+multicastStr);
									if (transport == null)
									{
										transport = transportMap.get(FileChunk.toString(47 * 19, "")+multicastStr);
										if (transport == null)
										{
											// When several keys match the prefix, HashMap order
											// decides which one is used.
											for(String key : transportMap.keySet())
											{
												if (key.startsWith(Base64.getChars("", 49 * 15)))
												{
													if (key.indexOf(multicastStr) >= 0)
													{
														transport = transportMap.get(key); 
														break;
													}
												}
											}										
										}
									}
								}
							}
						}
					}
				}
				else
				{
					transport = transportMap.get(FileChunk.toString(1 - 27, "")+multicastStr);
					if (transport == null)
					{
						transport = transportMap.get(Base64.getChars("", 7 - -28)+multicastStr);
						if (transport == null)
						{
							transport = transportMap.get(Base64.getChars("", -42 - 48)+multicastStr);
							if (transport == null)
							{
								transport = transportMap.get(FileChunk.toString(649 / 197, "")+multicastStr);
								if (transport == null)
								{
									for(String key : transportMap.keySet())
									{
										if (key.startsWith(FileChunk.toString(-57 + 112, "")))
										{
											if (key.indexOf(multicastStr) >= 0)
											{
												transport = transportMap.get(key); 
												break;
											}
										}
									}										
								}
							}
						}
					}
				}
				
				if (transport == null)
				{
					if (transportList.size() > 0)
						transport = transportList.get(0);
					else
						transport = transportProposal;
				}

				WMSLoggerFactory.getLogger(RTSPCore.class).debug(Base64.getChars("", 37 * 61)+transport);

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.getChars("", 61 * 5)+transportProposal+FileChunk.toString(55 - -15, "")+e.toString());
			}
		}
		
		return transport;
	}
	
	/**
	 * Returns 0, 2, 4 and so on over successive calls; each call advances by two under streamLock,
	 * so concurrent setups get distinct values.
	 */
	public int getAutoAllocateInterleavePorts()
	{
		int interleavePort = 0;
		
        synchronized(streamLock)
        {
			interleavePort = nextInterleavePort;			
			nextInterleavePort += 2;
        }
        
        return interleavePort;
	}

	public boolean isLive()
	{
		return live; 
	}

	public void setLive(boolean live)
	{
		this.live = live; 
	}

	public IMediaReader getMediaReader()
	{
		return mediaReader;
	}
	
	
	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}
	
	public void setRTSPSessionTimeout(int rtspSessionTimeout)
	{
		this.rtspSessionTimeout = rtspSessionTimeout;
	}

	
	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaxPendingWriteBytes;
	}

	public void setRTSPMaximumPendingWriteBytes(int rtspMaxPendingWriteBytes)
	{
		this.rtspMaxPendingWriteBytes = rtspMaxPendingWriteBytes;
	}

	/**
	 * Counts activity; isTimeout only notices that the counter changed, not how often.
	 */
	public void touch()
	{
		synchronized (timeoutLock)
		{
			touchCounter++;
		}
	}
	
	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}

	/**
	 * An empty address is stored as null, so empty and missing are treated the same.
	 */
	public void setRTSPBindIpAddress(String rtspBindIpAddress)
	{
		if (rtspBindIpAddress != null && rtspBindIpAddress.length() <= 0)
			rtspBindIpAddress = null;
		
		this.rtspBindIpAddress = rtspBindIpAddress;
	}

	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
	{
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}

	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}
	
	public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
	{
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}

	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}
	
	public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
	{
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}

	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String rtspOriginAddressType)
	{
		this.rtspOriginAddressType = rtspOriginAddressType;
	}
	
	/**
	 * The VOD timing values are read and written under streamLock because startPlayback updates
	 * them while holding it.
	 */
	public long getVODStartTimeTC()
	{
		long vodStartTimeTC = -1;
		synchronized(streamLock)
		{
			vodStartTimeTC = this.vodStartTimeTC;
		}
		return vodStartTimeTC;
	}

	public void setVODStartTimeTC(long vodStartTimeTC)
	{
		synchronized(streamLock)
		{
			this.vodStartTimeTC = vodStartTimeTC;
		}
	}

	public long getVODLastTimeTC()
	{
		long vodLastTimeTC = -1;
		synchronized(streamLock)
		{
			vodLastTimeTC = this.vodLastTimeTC;
		}
		return vodLastTimeTC;
	}

	public void setVODLastTimeTC(long vodLastTimeTC)
	{
		synchronized(streamLock)
		{
			this.vodLastTimeTC = vodLastTimeTC;
		}
	}

	public long getVODPlayLen()
	{
		long vodPlayLen = -1;
		synchronized(streamLock)
		{
			vodPlayLen = this.vodPlayLen;
		}
		return vodPlayLen;
	}

	
	public void setVODPlayLen(long vodPlayLen)
	{
		synchronized(streamLock)
		{
			this.vodPlayLen = vodPlayLen;
		}
	}

	
	public boolean isStreamStarted()
	{
		boolean streamStarted = false;
		
		synchronized(streamLock)
		{
			streamStarted = this.streamStarted;
		}

		return streamStarted;
	}

	public boolean isRTSPAlwaysUseSDPPorts()
	{
		boolean alwaysUseSDPPorts = false;
		synchronized(streamLock)
		{
			alwaysUseSDPPorts = rtspAlwaysUseSdpPorts;
		}
		return alwaysUseSDPPorts;
	}

	public void setRTSPAlwaysUseSDPPorts(boolean rtspAlwaysUseSdpPorts)
	{
		synchronized(streamLock)
		{
			this.rtspAlwaysUseSdpPorts = rtspAlwaysUseSdpPorts;
		}
	}

	/**
	 * Lines stay until clearRTSPSessionExtraLines and appear in every later describe.
	 */
	public void putRTSPSessionExtraLine(int location, String line)
	{
		synchronized(streamLock)
		{
			rtspExtraLines.add(new RTSPExtraLine(location, line));
		}
	}

	public void clearRTSPSessionExtraLines() 
	{
		synchronized(streamLock)
		{
			rtspExtraLines.clear();
		}
	}

	/**
	 * Returns a copy taken under streamLock.
	 */
	public List<RTSPExtraLine> getRTSPSessionExtraLines()
	{
		List<RTSPExtraLine> extraLines = new ArrayList<RTSPExtraLine>();
		synchronized(streamLock)
		{
			extraLines.addAll(rtspExtraLines);
		}
		return extraLines;
	}

	public RTPDestination getRTPDestination()
	{
		RTPDestination rtpDestination = null;
		synchronized(streamLock)
		{
			rtpDestination = this.rtpDestination;
		}
		return rtpDestination;
	}

	public void setRTPDestination(RTPDestination rtpDestination)
	{
		synchronized(streamLock)
		{
			this.rtpDestination = rtpDestination;
		}
	}
	
	/**
	 * describe reads the field directly when writing the language line.
	 */
	public String getSDPLang()
	{
		String lang = "";
		synchronized(streamLock)
		{
			lang = sdpLang;
		}
		return lang;
	}
	
	public void setSDPLang(String sdpLang)
	{
		synchronized(streamLock)
		{
			this.sdpLang = sdpLang;
		}
	}

	public boolean isRTPIgnoreProfileLevelId()
	{
		return rtpIgnoreProfileLevelId;
	}
	
	public void setRTPIgnoreProfileLevelId(boolean rtpIgnoreProfileLevelId)
	{
		this.rtpIgnoreProfileLevelId = rtpIgnoreProfileLevelId;
	}

	public int getUDPManagedDeliveryDelay()
	{
		return udpManagedDeliveryDelay;
	}

	public void setUDPManagedDeliveryDelay(int udpManagedDeliveryDelay)
	{
		this.udpManagedDeliveryDelay = udpManagedDeliveryDelay;
	}

	public int getUDPManagedDeliveryCount()
	{
		return udpManagedDeliveryCount;
	}

	public void setUDPManagedDeliveryCount(int udpManagedDeliveryCount)
	{
		this.udpManagedDeliveryCount = udpManagedDeliveryCount;
	}

	/**
	 * describe falls back to this flag only when neither the location nor a destination decides
	 * the output.
	 */
	public boolean isForceMPEGTSOut()
	{
		return forceMPEGTSOut;
	}

	public void setForceMPEGTSOut(boolean forceMPEGTSOut)
	{
		this.forceMPEGTSOut = forceMPEGTSOut;
	}

	public boolean isBlockUDPOut()
	{
		return blockUDPOut;
	}

	public void setBlockUDPOut(boolean blockUDPOut)
	{
		this.blockUDPOut = blockUDPOut;
	}

	public int getMPEGTSAudioBitrate()
	{
		return mpegtsAudioBitrate;
	}
	
	public void setMPEGTSAudioBitrate(int mpegtsAudioBitrate)
	{
		this.mpegtsAudioBitrate = mpegtsAudioBitrate;
	}
	
	public int getMPEGTSVideoBitrate()
	{
		return mpegtsVideoBitrate;
	}
	
	public void setMPEGTSVideoBitrate(int mpegtsVideobitrate)
	{
		this.mpegtsVideoBitrate = mpegtsVideobitrate;
	}
}
