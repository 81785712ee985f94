/*
 * Holds the state of one RTP media track inside an RTPStream and moves its packets in both
 * directions. The state covers the track type, key/value track infos, codec config with its H.264
 * SPS/PPS, video dimensions, ports, TTLs and the transport mode. A session normally calls announce
 * to choose a depacketizer name. It then calls setup to parse the client transport, create the
 * depacketizer or choose a destination, and reserve ports. play or record then calls bind to open
 * UDP ports wired to the inner handlers, and unbind or shutdown releases everything. Incoming
 * packets go through HandleRTPMessage and HandleRTCPMessage into the depacketizer. Outgoing
 * packets leave through sendRTPMessage and sendRCTPMessage, either framed on the RTSP connection
 * or as UDP datagrams. Most fields are guarded by the owning RTPStream's stream lock, so setStream
 * must be called before any accessor that takes that lock.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPTrack
{
	public static final String STREAMINFO_SAMPLETYPE = "sample-type";
	public static final String STREAMINFO_TIMESCALE = "timescale";
	public static final String STREAMINFO_CHANNELCOUNT = "channel-count";
	public static final String STREAMINFO_PARAMETERSETS = "sprop-parameter-sets";
	public static final String STREAMINFO_CLIPRECT = "cliprect";
	public static final String STREAMINFO_CONFIG = "config";
	public static final String STREAMINFO_CONFIGURATION = "configuration";
	public static final String STREAMINFO_PROFILELEVELID = "profile-level-id";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "connectiondata";
	
	public static final String STREAMINFO_AUXILIARYDATASIZELENGTH = "auxiliarydatasizelength";
	public static final String STREAMINFO_CONSTANTSIZE = "constantsize";
	public static final String STREAMINFO_CONSTANTDURATION = "constantduration";
	public static final String STREAMINFO_MAXDISPLACEMENT = "maxdisplacement";
	public static final String STREAMINFO_DEINTERLEAVEBUFFERSIZE = "de-interleavebuffersize";
	public static final String STREAMINFO_SIZELENGTH = "sizelength";
	public static final String STREAMINFO_INDEXLENGTH = "indexlength";
	public static final String STREAMINFO_INDEXDELTALENGTH = "indexdeltalength";
	public static final String STREAMINFO_CTSDELTALENGTH = "ctsdeltalength";
	public static final String STREAMINFO_DTSDELTALENGTH = "dtsdeltalength";
	public static final String STREAMINFO_RANDOMACCESSINDICATION = "randomaccessindication";
	public static final String STREAMINFO_STREAMSTATEINDICATION = "streamstateindication";
	
	/**
	 * Default value of samplesPerFrame for every new track; setSamplesPerFrame can change it per
	 * track.
	 */
	public static final int SAMPLES_PERFRAME = 1024;
	
	/**
	 * RTP payload map numbers: 14 is a static payload type, while 96 and 97 lie in the dynamic
	 * payload range.
	 */
	public static final int RTPMAPTYPE_MP3 = 14;
	public static final int RTPMAPTYPE_H264 = 96;
	public static final int RTPMAPTYPE_AAC = 97;
	
	/**
	 * The only constructor overwrites this initial value.
	 */
	private String trackId = FileChunk.toString(39 - -9, "");
	/**
	 * Owning stream; its stream lock guards most of the fields below. It is null until setStream,
	 * and every lock-taking accessor dereferences it.
	 */
	private RTPStream stream = null;
	/**
	 * Attribute map read by extractCodecConfigFromTrackInfo and the config getters; guarded by the
	 * stream lock, and a repeated key overwrites the earlier value.
	 */
	private Map<String, String> trackInfos = new HashMap<String, String>();

	/**
	 * Track kind as tested by the predicates below: 0 is a stream track, 8 is audio and 9 is
	 * video.
	 */
	private int trackType = 0;
	
	/**
	 * Zero means unknown; the width and height getters then try to parse the values out of
	 * codecConfig.
	 */
	private int frameWidth = 0;
	private int frameHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;

	/**
	 * Created once per track; bind registers them on the UDP ports, or attachToWMSSession
	 * registers them on the session for interleaved channels.
	 */
	private HandleRTPMessage rtpMessageHandler = new HandleRTPMessage(this);
	private HandleRTCPMessage rtcpMessageHandler = new HandleRTCPMessage(this);
	/**
	 * Created by setup only in publish mode and dropped by shutdown, so the handlers below skip
	 * decoding when it is null.
	 */
	private IRTPDePacketizer dePacketizer = null;
	private String dePacketizerName = null;
	private int timescale = 0;
	private int channelCount = 1;
	private String sampleType = "";
	private String announceData = "";
	/**
	 * When true, packets travel on the RTSP connection and the out port numbers act as channel ids
	 * instead of UDP ports.
	 */
	private boolean interleaved = false;
	/**
	 * Set only when setup switched on interleaving itself, so that getTransportStr reports the
	 * channels it picked.
	 */
	private boolean interleaveAutoAllocated = false;

	/**
	 * sps and pps are derived from this array by setCodecConfig, or filled directly by
	 * extractCodecConfigFromTrackInfo.
	 */
	private byte[] codecConfig = null;
	private byte[] sps = null;
	private List<byte[]> pps = null;

	private int samplesPerFrame = SAMPLES_PERFRAME;
	/**
	 * setup sets this for RTSP publishing; it ends up true only for multicast without
	 * interleaving.
	 */
	private boolean waitForFirstEnd = true;

	/**
	 * Per-track overrides; when null, getHost and getOutHost fall back to the owning stream's
	 * values.
	 */
	private String host = null;
	private String outHost = null;
	/**
	 * Replaced by the generator's next SSRC in the constructor.
	 */
	private long ssrc = 0;
	private int maxPacketSize = 1438;

	/**
	 * -1 means not assigned.
	 */
	private int rtpMapType = -1;
	private int mmapType = -1;
	private int bitrate = -1;
	
	/**
	 * Lets only the first send failure after each bind be logged; bind resets both flags.
	 */
	private boolean logRtpSendErrors = true;
	private boolean logRtcpSendErrors = true;
	
	/**
	 * Receives RTP datagrams or interleaved RTP data for the enclosing track.
	 */
	class HandleRTPMessage implements IRTPMessageHandler
	{
		private RTPTrack track = null;
		
		public HandleRTPMessage(RTPTrack track)
		{
			this.track = track;
		}
		
		/**
		 * Decodes under the stream lock, then counts the bytes on the session and the media stream
		 * outside it. It retakes the lock only to flush direct messages, so the counters never
		 * wait on the lock.
		 */
		public void handleMessage(SocketAddress addr, byte[] message, int offset, int length)
		{
			RTPStream rtpStream = this.track.getRTPStream();
			Object lockObj = this.track.getRTPStream().getStreamLock();
			
			synchronized(lockObj)
			{
				rtpStream.touch();
			
				// With no depacketizer (play mode, before setup, after shutdown) the packet is
				// still counted but not decoded.
				if (dePacketizer != null)
					dePacketizer.handleRTPPacket(addr, this.track, message, offset, length);
			}
			
			rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1);
			IMediaStream stream = rtpStream.getStream();
			if (stream != null)
			{
				stream.getMediaIOPerformance().incrementMessagesIn(length, 1);

				// Casts to MediaStream without a check, so any other IMediaStream implementation
				// would throw ClassCastException here.
				if (((MediaStream)stream).isSendDirectMessages())
				{
					synchronized(lockObj)
					{
						((MediaStream)stream).processSendDirectMessages();
					}
				}
			}
			
		}
	}
	
	
	/**
	 * Same path as HandleRTPMessage, except that packets go to the depacketizer's RTCP entry
	 * point.
	 */
	class HandleRTCPMessage implements IRTPMessageHandler
	{
		RTPTrack track = null;
		
		public HandleRTCPMessage(RTPTrack track)
		{
			this.track = track;
		}

		public void handleMessage(SocketAddress addr, byte[] message, int offset, int length)
		{
			RTPStream rtpStream = this.track.getRTPStream();
			Object lockObj = rtpStream.getStreamLock();
			
			synchronized(lockObj)
			{
				rtpStream.touch();

				if (dePacketizer != null)
					dePacketizer.handleRTCPPacket(addr, track, message, offset, length);
			}
			
			rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1);
			IMediaStream stream = rtpStream.getStream();
			if (stream != null)
			{
				stream.getMediaIOPerformance().incrementMessagesIn(length, 1);
				
				if (((MediaStream)stream).isSendDirectMessages())
				{
					synchronized(lockObj)
					{
						((MediaStream)stream).processSendDirectMessages();
					}
				}
			}
			
			
		}
	}
	
	
	/**
	 * Every track takes its own SSRC from the shared generator; the stream stays null until
	 * setStream is called.
	 */
	public RTPTrack(String trackId)
	{
		this.trackId = trackId;
		this.ssrc = RTPSSRCGeneratorSingleton.getInstance().getNextSSRC();
	}

	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}

	public RTPStream getStream()
	{
		return stream;
	}

	public void setStream(RTPStream stream)
	{
		this.stream = stream;
	}
	
	/**
	 * Throws NullPointerException if neither an override nor a stream is set.
	 */
	public String getOutHost()
	{
		return this.outHost == null ? this.stream.getOutHost() : this.outHost;
	}

	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}

	public String getHost()
	{
		return this.host == null ? this.stream.getHost() : this.host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	/**
	 * The predicates and getTrackType copy trackType under the stream lock and compare it outside
	 * the lock.
	 */
	public boolean isStreamTrack()
	{
		int trackType = 0;
		
		synchronized(this.stream.getStreamLock())
		{
			trackType = this.trackType;
		}
		
		return trackType == 0;
	}

	public boolean isAudio()
	{
		int trackType = 0;
		
		synchronized(this.stream.getStreamLock())
		{
			trackType = this.trackType;
		}
		
		return trackType == 8;
	}

	public boolean isVideo()
	{
		int trackType = 0;
		
		synchronized(this.stream.getStreamLock())
		{
			trackType = this.trackType;
		}
		
		return trackType == 9; 
	}

	public int getTrackType()
	{
		int trackType = 0;
		
		synchronized(this.stream.getStreamLock())
		{
			trackType = this.trackType;
		}
		
		return trackType;
	}

	public void setTrackType(int trackType)
	{
		synchronized(this.stream.getStreamLock())
		{
			this.trackType = trackType;
		}
	}

	/**
	 * Returns a snapshot of the keys, so callers can iterate without the lock while others keep
	 * adding infos.
	 */
	public List<String> getTrackInfoKeys()
	{
		List<String> keys = new ArrayList<String>();
		
		synchronized(this.stream.getStreamLock())
		{
			keys.addAll(this.trackInfos.keySet());
		}
		
		return keys;
	}

	public void addTrackInfo(String key, String value)
	{
		synchronized(this.stream.getStreamLock())
		{
			this.trackInfos.put(key, value);
		}
	}

	public String getTrackInfo(String key)
	{
		String info = null;
		
		synchronized(this.stream.getStreamLock())
		{
			info = this.trackInfos.get(key);
		}
		
		return info;
	}

	/**
	 * Returns -1 while the stream has no live media stream; parseVideoDimensions depends on this
	 * id to pick a parser.
	 */
	public int getVideoCodecId()
	{
		int videoCodec = -1;
		IMediaStream liveStream = this.stream.getStream();
		if (liveStream != null)
		{
			videoCodec = liveStream.getPublishVideoCodecId();
		}
		
		return videoCodec;
	}

	public int getAudioCodecId()
	{
		int audioCodec = -1;
		IMediaStream liveStream = this.stream.getStream();
		if (liveStream != null)
		{
			audioCodec = liveStream.getPublishAudioCodecId();
		}
		
		return audioCodec;
	}
	
	/**
	 * Does nothing for non-video tracks, for tracks without codec config, or when the parser
	 * returns null. Callers already hold the stream lock, and Java monitors are reentrant, so the
	 * inner synchronized block does not deadlock.
	 */
	private final void parseVideoDimensions()
	{
		
		if (isVideo())
		{
			byte[] configData = codecConfig;
			if (configData != null)
			{

				ICodecConfigInfoVideo videoInfo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(getVideoCodecId(), configData);
				if (videoInfo != null)
				{
					synchronized(this.stream.getStreamLock())
					{
						frameWidth = videoInfo.getFrameWidth();
						frameHeight = videoInfo.getFrameHeight();
						displayWidth = videoInfo.getDisplayWidth();
						displayHeight = videoInfo.getDisplayHeight();
					}
				}

			}
		}
		
		return;
		
	}
	
	
	/**
	 * Re-parses on every call while displayWidth is still zero or negative, then falls back to the
	 * frame width. Example: a config that yields frame 1280 and display 0 returns 1280.
	 */
	public int getDisplayWidth()
	{
		int width = 0;
		
		synchronized(this.stream.getStreamLock())
		{
			if (displayWidth <= 0)
				parseVideoDimensions();

			width = displayWidth > 0 ? displayWidth :frameWidth;
		}
		
		return width;
	}

	/**
	 * Retries parsing each time the width is still unknown, so a config that arrives late still
	 * fills the value in.
	 */
	public int getFrameWidth()
	{
		int width = 0;
		
		synchronized(this.stream.getStreamLock())
		{
			if (frameWidth <= 0)
				parseVideoDimensions();

			width = frameWidth;
		}
		
		return width;
	}

	public void setFrameWidth(int frameWidth)
	{
		synchronized(this.stream.getStreamLock())
		{
			this.frameWidth = frameWidth;
		}
	}
	
	public void setDisplayWidth(int displayWidth)
	{
		synchronized(this.stream.getStreamLock())
		{
			this.displayWidth = displayWidth;
		}
	}
	
	/**
	 * Mirrors getDisplayWidth: display height when positive, otherwise frame height.
	 */
	public int getDisplayHeight()
	{
		int height = 0;
		
		synchronized(this.stream.getStreamLock())
		{
			if (displayHeight <= 0)
				parseVideoDimensions();
			
			height = displayHeight > 0 ? displayHeight : frameHeight;
		}
		
		return height;
	}

	public int getFrameHeight()
	{
		int height = 0;
		
		synchronized(this.stream.getStreamLock())
		{
			if (frameHeight <= 0)
				parseVideoDimensions();
			
			height = frameHeight;
		}
		
		return height;
	}

	public void setDisplayHeight(int displayHeight)
	{
		synchronized(this.stream.getStreamLock())
		{
			this.displayHeight = displayHeight;
		}
	}

	public void setFrameHeight(int frameHeight)
	{
		synchronized(this.stream.getStreamLock())
		{
			this.frameHeight = frameHeight;
		}
	}

	public boolean isCodecConfig()
	{
		boolean hasCodecConfig = false;
		
		synchronized(this.stream.getStreamLock())
		{
			hasCodecConfig = this.codecConfig != null;
		}
		
		return hasCodecConfig;
	}
	
	/**
	 * Returns the stored array itself under the lock, so callers see whatever setCodecConfig or
	 * extractCodecConfigFromTrackInfo last put there.
	 */
	public byte[] getSPS()
	{
		byte[] b = null;
		
		synchronized(this.stream.getStreamLock())
		{
			b = sps;
		}
		
		return b;
	}

	public List<byte[]> getPPS()
	{
		List<byte[]> b = null;
		
		synchronized(this.stream.getStreamLock())
		{
			b = pps;
		}
		
		return b;
	}
	
	public byte[] getCodecConfig()
	{
		byte[] b = null;
		
		synchronized(this.stream.getStreamLock())
		{
			b = this.codecConfig;
		}
		
		return b;
	}
	
	/**
	 * Clears SPS/PPS first so stale sets never outlive a new config. It then tries to split the
	 * bytes as an AVCC record whatever the track type; when splitting returns null, both stay
	 * null.
	 */
	public void setCodecConfig(byte[] codecConfig)
	{
		synchronized(this.stream.getStreamLock())
		{
			this.codecConfig = codecConfig;
			sps = null;
			pps = null;
			if (this.codecConfig != null)
			{
				H264CodecConfigParts configParts = H264Utils.breakApartAVCC(this.codecConfig, 0, this.codecConfig.length);
				if (configParts != null)
				{
					sps = configParts.sps;
					pps = configParts.ppss;
				}
			}
		}
	}

	/**
	 * Hex-decodes one track info entry; returns null when that entry is absent.
	 */
	public byte[] getConfigBytes()
	{
		byte[] configBytes = null;
		String configStr = getTrackInfo(FileChunk.toString(879 / 180, ""));
		if (configStr != null)
			configBytes = BufferUtils.decodeHexString(configStr);
		
		return configBytes;
	}
	
	/**
	 * Returns null when the stream ignores profile-level-id, when the info is absent, or when hex
	 * decoding throws.
	 */
	public byte[] getProfileLevelIdBytes()
	{
		byte[] profileLevelBytes = null;
		String profileLevelIdStr = getTrackInfo(FileChunk.toString(244 / 63, ""));
		RTPStream stream = this.getStream();
		boolean isRTPIgnoreProfileLevelId = stream == null ? false : stream.isRTPIgnoreProfileLevelId();
		
		if (!isRTPIgnoreProfileLevelId && profileLevelIdStr != null)
		{
			try
			{
				profileLevelIdStr = profileLevelIdStr.replace("", "");
				profileLevelIdStr = profileLevelIdStr.replace("", "");
				profileLevelBytes = BufferUtils.decodeHexString(profileLevelIdStr);
			}
			catch (Exception e)
			{
				profileLevelBytes = null;
			}
		}

		return profileLevelBytes;
	}
	
	/**
	 * For video, builds an AVCC codec config from base64 parameter sets in the track infos; for
	 * audio, decodes config from the infos. It then reads a connection-style line from the track
	 * or the stream to set host, TTL and address count. It must run after the track type is set,
	 * because both branches test isVideo and isAudio.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		
		byte[] codecConfig = null;
		byte[] sps = null;
		List<byte[]> ppss = null;
		
		if (isVideo())
		{

			if (codecConfig == null)
			{
				String parameterSetsStr = getTrackInfo(Base64.getChars("", 53 - -32));
				if (parameterSetsStr != null)
				{
					String[] parameterSetStr = parameterSetsStr.split(Base64.getChars("", 18 + 90));
					int ppsCount = 0;
	
					// Each non-blank entry is base64-decoded and classified by its H.264 NAL unit
					// type. A later SPS replaces an earlier one, and every PPS is kept in order.
					for(int i = 0; i < parameterSetStr.length; i++)
					{
						if (parameterSetStr[i].trim().length() == 0)
							continue;
						
						byte[] b = Base64.decode(parameterSetStr[i].trim());
						if(b != null)
						{
							// The low five bits of the first byte give the NAL type. Example: 0x67
							// & 0x1F = 7 is an SPS, and 0x68 & 0x1F = 8 is a PPS.
							int sps_pps = (b[0] & 0x1F);
							switch( sps_pps )
							{
							case 7: // sps
								sps = b;
								break;
							case 8: // pps
								if (ppss == null)
									ppss = new ArrayList<byte[]>();
	
								ppss.add(b);
								ppsCount++;
								break;
							}
						}
					}
	
					// An AVCC record needs exactly one SPS and at least one PPS; anything less
					// only logs warnings and builds no config.
					if (sps != null && ppsCount > 0)
					{
						try
						{
							codecConfig = RTPUtils.formatH264CodecConfig(sps, ppss, getProfileLevelIdBytes());
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.getChars("", 120 - 86)+e.toString());
						}
					}
					else
					{
						if (sps == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.getChars("", 53 - 35));
						
						if (ppss == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.getChars("", 54 - -7));
						else if (ppss.size() == 0)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(FileChunk.toString(309 / 64, ""));
					}
				}
				
			}
		}
		else if (isAudio())
		{
			String infoValue = getTrackInfo(Base64.getChars("", -4 + 39));
			if (infoValue != null && infoValue.equalsIgnoreCase(Base64.getChars("", 63 * 5)))
			{
				String configStr = getTrackInfo(Base64.getChars("", -11 - 24));
				if (configStr != null)
					codecConfig = Base64.decode(configStr);
			}

			// When present, this hex entry runs after the base64 branch and so takes precedence
			// over it.
			String audioConfigStr = getTrackInfo(Base64.getChars("", 23 * 55));
			if (audioConfigStr != null)
			{
				codecConfig = BufferUtils.decodeHexString(audioConfigStr);
			}
		}

		// An unparsed config keeps whatever codecConfig was set before.
		if (codecConfig != null)
			this.codecConfig = codecConfig;

		// For video, SPS/PPS are replaced even when parsing found none, so they can end up null
		// while codecConfig keeps an older value.
		if (isVideo())
		{
			this.sps = sps;
			this.pps = ppss;
		}

		// A track-level entry wins over the stream-level one.
		String hostInfoStr = getTrackInfo(Base64.getChars("", 63 * 19));
		if (hostInfoStr == null)
			hostInfoStr = this.getStream().getStreamInfo(FileChunk.toString(340 / 70, ""));
		
		if (hostInfoStr != null)
		{
			String[] hostInfoFields = hostInfoStr.split(Base64.getChars("", 57 * 21));
			// Lines with fewer than three fields are ignored; the third field carries the host,
			// optionally followed by TTL and address count.
			if (hostInfoFields.length >= 3)
			{
				String hostStr = hostInfoFields[2];
				int pos = -1;
				if((pos = hostStr.indexOf("")) >= 0)
				{
					String[] hostFields = hostStr.split("");
					if (hostFields.length > 0)
						this.host = hostFields[0];
					
					if (hostFields.length > 1)
					{
						int ttl = -1;
						// A missing or non-numeric TTL leaves both TTLs unchanged; a valid one is
						// applied to RTP and RTCP alike.
						try {ttl = Integer.parseInt(hostFields[1]);} catch (Exception e) {};
						if (ttl >= 0)
						{
							this.rtpTTL = ttl;
							this.rtcpTTL = ttl;
						}
					}

					if (hostFields.length > 2)
					{
						int count = -1;
						try {count = Integer.parseInt(hostFields[2]);} catch (Exception e) {};
						if (count >= 0)
						{
							this.rtpAddressCount = count;
							this.rtcpAddressCount = count;
						}
					}
					
				}
				else
				{
					this.host = hostStr;
				}
			}
		}
	}
	
	
	
	/**
	 * These port accessors synchronize on the track object, not on the stream lock that guards
	 * most other fields.
	 */
	public synchronized int getRTPOutPortNum()
	{
		return this.rtpOutPortNum;
	}
	
	public synchronized void setRTPOutPortNum(int rtpOutPortNum)
	{
		this.rtpOutPortNum = rtpOutPortNum;
	}
	
	public synchronized int getRTCPOutPortNum()
	{
		return this.rtcpOutPortNum;
	}
	
	public synchronized void setRTCPOutPortNum(int rtcpOutPortNum)
	{
		this.rtcpOutPortNum = rtcpOutPortNum;
	}
	
	public IVHost getVHost()
	{
		return this.stream.getVHost();
	}
	
	/**
	 * Returns null when the stream has no virtual host; bind and addPorts dereference the result
	 * without checking it.
	 */
	public RTPContext getRTPContext()
	{
		RTPContext rtpContext = null;
		IVHost vhost = this.stream.getVHost();
		if (vhost != null)
			rtpContext = vhost.getRTPContext();
		
		return rtpContext;
	}

	/**
	 * Opens sockets only for plain UDP. With an RTP destination or interleaving, it just pushes
	 * the wrap flag to the packetizer and resets the error-log flags.
	 */
	public void bind()
	{
		// bind to local port and binds to remote addresses
		IRTPPacketizer packetizer = getRTPPacketizer();
		if (packetizer != null)
			packetizer.setRTPWrapped(rtpWrapped);

		if (!useRtpDestination && !interleaved)
		{
			String host = resolveBindAddress();
			
			String outHost = this.getOutHost();
			if (outHost == null)
				outHost = this.getRTPStream().getOutHost();
			
			// Publishing receives on the bind host, while playing sends to the out host, so each
			// mode tests a different address for multicast.
			boolean isBindMulticast = false;
			if (this.getRTPStream().isModePublish())
			{
				isBindMulticast = NetworkUtils.isAddressMulticast(host);
			}
			else
			{
				isBindMulticast = NetworkUtils.isAddressMulticast(outHost);
			}
			
			// A multicast bind keeps the port number it already has. A unicast bind without a port
			// takes a pair from the context, e.g. base 6970 gives RTP 6970 and RTCP 6971.
			if (!isBindMulticast && rtpInPortNum < 0)
			{
				int basePort = getRTPContext().acquireUDPPortPair();
				rtpInPortNum = basePort;
				rtcpInPortNum = rtpInPortNum + 1;
			}
			
			// Bind mode 1 is used when publishing and 2 when playing.
			int bindType = this.getRTPStream().isModePublish() ? 1 : 2;
			
			// Existing port objects are reused, so binding again re-binds the same sockets with
			// the current handler, TTL and address count.
			if (rtpPort == null)
			{
				rtpPort = new RTPPort(host, rtpInPortNum, outHost, rtpOutPortNum, isBindMulticast);
				rtpPort.setTrack(this);
			}
			
			if (rtpPort != null)
			{
				rtpPort.setHandler(rtpMessageHandler);
				rtpPort.setTTL(rtpTTL);
				rtpPort.setAddressCount(rtpAddressCount);
				rtpPort.bind(bindType);
			}
			
			// The RTCP socket is opened only while RTCP is on; setup turns it off when the client
			// gives a single port.
			if (isRTCP())
			{
				if (rtcpPort == null)
				{
					rtcpPort = new RTPPort(host, rtcpInPortNum, outHost, rtcpOutPortNum, isBindMulticast);
					rtcpPort.setTrack(this);
				}
				
				if (rtcpPort != null)
				{
					rtcpPort.setHandler(rtcpMessageHandler);
					rtcpPort.setTTL(rtcpTTL);
					rtcpPort.setAddressCount(rtcpAddressCount);
					rtcpPort.bind(bindType);
				}
			}
		}

		logRtpSendErrors = true;
		logRtcpSendErrors = true;
	}

	/**
	 * Shuts down both sockets and returns positive in-port numbers to the context. It then resets
	 * them to -1, so a second call releases nothing more.
	 */
	public void unbind()
	{
		if (this.rtpPort != null)
			this.rtpPort.shutdown();
		this.rtpPort = null;
		
		if (this.rtcpPort != null)
			this.rtcpPort.shutdown();
		this.rtcpPort = null;

		if (rtpInPortNum > 0)
		{
			RTPContext rtpContext = getRTPContext();
			// An even RTP port whose RTCP port is the next number counts as one allocated pair,
			// e.g. 6970/6971; other combinations are released one number at a time.
			if ((rtpInPortNum % 2) == 0 && (rtpInPortNum + 1) == rtcpInPortNum)
			{
				rtpContext.releaseUDPPortPair(rtpInPortNum);
			}
			else
			{
				rtpContext.releaseUDPPortPair(rtpInPortNum);
				rtpContext.releaseUDPPortPair(rtcpInPortNum);
			}
		}
		
		rtpInPortNum = rtcpInPortNum = -1;
	}
	
	public void shutdown(RTPRequestStatus rtpRequestStatus)
	{
		this.unbind();
		
		if (this.dePacketizer != null)
			this.dePacketizer.shutdown(this);
		
		this.dePacketizer = null;
	}
	
	/**
	 * A multicast host is bound as given. Otherwise an RTSP stream binds to its RTSP bind address
	 * and anything else binds to the track host. The multicast test is held in isPing.
	 */
	private final String resolveBindAddress()
	{
		String bindHost = null;
		
		boolean isPing = false;
		String host = this.getHost();
		if (host != null && host.length() > 0)
			isPing = NetworkUtils.isAddressMulticast(host);
		
		if (!isPing && this.stream.isRTSP())
			bindHost = this.getStream().getRTSPBindIpAddress();
		else
			bindHost = this.getHost();
		
		return bindHost;
		
	}
	
	/**
	 * Cleared by setup when the client transport lists only one port.
	 */
	private boolean rtcp = true;

	/**
	 * Passed to the packetizer in bind; for MPEG-TS output, setup picks it from the transport
	 * spec.
	 */
	private boolean rtpWrapped = true;

	/**
	 * Allocates a pair only when neither port is positive; setup zeroes both beforehand when it
	 * wants a fresh pair.
	 */
	public void addPorts()
	{
		if (rtpInPortNum <= 0 && rtcpInPortNum <= 0)
		{
			int basePort = getRTPContext().acquireUDPPortPair();
			rtpInPortNum = basePort;
			rtcpInPortNum = rtpInPortNum + 1;
		}
	}

	public void setRTPInPortNum(int rtpInPortNum)
	{
		this.rtpInPortNum = rtpInPortNum;
	}

	public void setRTCPInPortNum(int rtcpInPortNum)
	{
		this.rtcpInPortNum = rtcpInPortNum;
	}

	public int getRTPInPortNum()
	{
		return rtpInPortNum;
	}

	public int getRTCPInPortNum()
	{
		return rtcpInPortNum;
	}

	public RTPPort getRTPPort()
	{
		return rtpPort;
	}
	
	public RTPPort getRTCPPort()
	{
		return rtcpPort;
	}
	
	/**
	 * Only for interleaved tracks: the RTP and RTCP channel ids, stored in the out port fields,
	 * route session data to this track's handlers.
	 */
	public void attachToWMSSession(RtmpSessionInfo rtmpSessionInfo)
	{
		if (interleaved)
		{
			rtmpSessionInfo.addRTPInterleaveHandler(this.rtpOutPortNum, this.rtpMessageHandler);
			rtmpSessionInfo.addRTPInterleaveHandler(this.rtcpOutPortNum, this.rtcpMessageHandler);
		}
	}

	/**
	 * Clears every interleave handler on the session, not just this track's.
	 */
	public void detachFromWMSSession(RtmpSessionInfo rtmpSessionInfo)
	{
		rtmpSessionInfo.clearRTPInterleaveHandler();
	}
	
	
	/**
	 * record and play differ only in being separate entry points; both bind unless the caller has
	 * already bound.
	 */
	public void record(RTPRequestStatus rtpRequestStatus, boolean alreadyBinded)
	{
		if (!alreadyBinded)
			bind();
	}

	public void play(RTPRequestStatus rtpRequestStatus, boolean alreadyBinded)
	{
		if (!alreadyBinded)
			bind();
	}

	public void pause(RTPRequestStatus rtpRequestStatus)
	{
	}

	public int getTimescale()
	{
		int timescale = 0;
		
		synchronized(this.stream.getStreamLock())
		{
			timescale = this.timescale;
		}
		 
		return timescale;
	}

	public void setTimescale(int timescale)
	{
		synchronized(this.stream.getStreamLock())
		{
			this.timescale = timescale;
		}
	}

	public int getChannelCount()
	{
		synchronized(this.stream.getStreamLock())
		{
			return this.channelCount;
		}
	}

	public void setChannelCount(int channelCount)
	{
		synchronized(this.stream.getStreamLock())
		{
			this.channelCount = channelCount;
		}
	}

	public String getSampleType()
	{
		String sampleType = null;
		
		synchronized(this.stream.getStreamLock())
		{
			sampleType = this.sampleType;
		}
		
		return sampleType;
	}

	public void setSampleType(String sampleType)
	{
		synchronized(this.stream.getStreamLock())
		{
			this.sampleType = sampleType;
		}
	}

	public RTPStream getRTPStream()
	{
		return this.stream;
	}

	/**
	 * Drops the port references only; unbind is what shuts the sockets down and returns the port
	 * numbers.
	 */
	public void clearPorts()
	{
		synchronized(this.stream.getStreamLock())
		{
			this.rtpPort = null;
			this.rtcpPort = null;
		}
	}
	
	/**
	 * Parses the best-matching client transport into transport spec, multicast flag, client ports,
	 * TTL and interleaved channels. Then, under the stream lock, publish mode creates and starts
	 * the depacketizer. Play mode either adopts the stream's RTP destination or decides wrapping
	 * and auto-interleaving, and plain UDP tracks finally get in ports reserved.
	 */
	public void setup(RTPRequestStatus rtpRequestStatus, String transport)
	{
		try
		{
			int ttl = -1;
			boolean isMulticast = false;
			String transportSpec = null;
			if (transport != null)
			{
				String transportFields[] = this.getRTPStream().transportFindBestMatch(transport).split(Base64.getChars("", 27));
				for(int i = 0; i < transportFields.length; i++)
				{
					String transportField = transportFields[i].trim();
					if(transportField.length() == 0)
						continue;
					
					// the first field is the transport spec
					if (i == 0)
						transportSpec = transportField;
					
					if(transportField.startsWith(Base64.getChars("", 47 * 21)))
						isMulticast = true;
					else if(transportField.startsWith(Base64.getChars("|dbol}{", 59 * 11)))
						isMulticast = false;
					else if(transportField.startsWith(FileChunk.toString(-14 - -63, "")))
					{
						int eq = transportField.indexOf("");
						if (eq >= 0)
							transportField = transportField.substring(0, 0 + eq);
						
						int strval = transportField.indexOf("");
						if(strval < 0)
							strval = transportField.indexOf("");
						
						// Two parts set the RTP and RTCP out ports in that order; one part sets
						// only the RTP port and turns RTCP off. A parse failure is swallowed, so a
						// bad second number still leaves the first one applied.
						if (strval >= 0)
						{
							String portStr = transportField.substring(strval+1);
							String[] parts = portStr.split(Base64.getChars("", 35 - 2));
							try
							{
								if (parts.length >= 2)
								{
									this.rtpOutPortNum = Integer.parseInt(parts[0]);
									this.rtcpOutPortNum = Integer.parseInt(parts[1]);
								}
								else if (parts.length >= 1)
								{
									this.rtpOutPortNum = Integer.parseInt(parts[0]);
									this.setRTCP(false);
								}
							}
							catch (Exception e) {}
						}
					}
					else if(transportField.startsWith(FileChunk.toString(350 / 78, "")))
					{
						int strval = transportField.indexOf("");
						if (strval >= 0)
						{
							String ttlStr = transportField.substring(strval+1);
							try
							{
								ttl = Integer.parseInt(ttlStr);
							}
							catch (Exception e) {}
							
							// A TTL of zero, a negative TTL or an unparsable TTL leaves the
							// defaults in place.
							if (ttl > 0)
								this.rtpTTL = this.rtcpTTL = ttl;
						}
					}
					else if(transportField.startsWith(Base64.getChars("tpkesnfescc5", 46 - 17)))
					{
						// A transport that names interleaved channels switches the track to
						// interleaving even before the channel numbers are parsed.
						interleaved = true;
						
						int strval = transportField.indexOf("");
						if(strval < 0)
							strval = transportField.indexOf("");
						if (strval >= 0)
						{
							String portStr = transportField.substring(strval+1);
							String[] parts = portStr.split(FileChunk.toString(842 / 129, ""));
							
							try
							{
								if (parts.length >= 2)
								{
									this.rtpOutPortNum = Integer.parseInt(parts[0]);
									this.rtcpOutPortNum = Integer.parseInt(parts[1]);
								}
								else if (parts.length >= 1)
								{
									this.rtpOutPortNum = Integer.parseInt(parts[0]);
									this.setRTCP(false);
								}
							}
							catch (Exception e) {}
						}
					}

				}
			}

			RTPContext rtpContext = this.getRTPStream().getRTPContext();
			try
			{
				synchronized(this.stream.getStreamLock())
				{
		
					if (this.getRTPStream().isModePublish())
					{
						RTPDePacketizerItem dePacketizerItem = rtpContext.getDePacketizerList().getDePacketizerItem(this.dePacketizerName);
						IApplicationInstance appInstance = this.getRTPStream().getAppInstance();
		
						if (this.getRTPStream().isRTSP() || this.getRTPStream().isRTSPPull())
						{
							boolean isMulticast2 = false;
							String host = resolveBindAddress();
							if (host != null)
								isMulticast2 = NetworkUtils.isAddressMulticast(host);
							
							// Waiting for the first end applies only to non-interleaved multicast
							// RTSP sources.
							this.setWaitForFirstEnd(!this.isInterleaved() && isMulticast2);
						}
		
						if (dePacketizerItem != null)
						{
							dePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, dePacketizerItem, appInstance);
						}
						else
						{
							// Without a matching depacketizer item, the track gets no depacketizer
							// and incoming packets are only counted.
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.getChars("", 1150 / 233) + this.getSampleType() + "");
						}
		
						if (dePacketizer != null)
						{
							dePacketizer.startup(this);
						}
					}
					else if (transportSpec != null)
					{
						RTPStream rtpStream = this.getRTPStream(); 
						RTPDestination rtpDestination = rtpStream.getRTPDestination(); 
						if (rtpDestination != null)
						{
							// The destination is adopted only if its multicast mode matches what
							// the client asked for; otherwise the stream forgets it.
							if(isMulticast == rtpDestination.isMulticast())
							{
								
								useRtpDestination = true;
								if (rtpDestination.isMulticast())
								{
									this.getRTPPort().setTTL(rtpDestination.getTTL());
									this.getRTCPPort().setTTL(rtpDestination.getTTL());
								}
							}
							else
								rtpStream.setRTPDestination(null);
						}

						if (!useRtpDestination)
						{
							if (rtpStream.isMPEGTSOut())
							{
								if(transportSpec.startsWith(Base64.getChars("", 793 / 173)))
									this.rtpWrapped = false;
								else if(transportSpec.startsWith(FileChunk.toString(517 / 87, "")))
									this.rtpWrapped = true;
							}
							
							// Auto-interleaving takes the stream's default channel, e.g. default 4
							// gives RTP channel 4 and RTCP channel 5.
							if (transportSpec.endsWith(FileChunk.toString(393 / 120, "")) && !this.interleaved)
							{
								int defaultInterleavedPorts = getRTPStream().getAutoAllocateInterleavePorts();
								
								interleaved = true;
								interleaveAutoAllocated = true;
								this.rtpOutPortNum = defaultInterleavedPorts;
								this.rtcpOutPortNum = defaultInterleavedPorts + 1;
							}
						}
					}
		
					if (!useRtpDestination && !interleaved)
					{
						boolean isPing = false;
						String host = this.getHost();
						if (host != null && host.length() > 0)
							isPing = NetworkUtils.isAddressMulticast(host);
		
						// Zeroing both ports makes addPorts allocate a fresh pair instead of
						// keeping SDP ports, unless the stream insists on SDP ports.
						if (!isPing && this.stream.isRTSP() && !this.stream.isRTSPAlwaysUseSDPPorts())
						{
							rtcpInPortNum = rtpInPortNum = 0;
						}
							
						addPorts();
					}
					
				}
			}
			catch (Exception e)
			{
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.toString(17 - 63, "")+e.toString());
			e.printStackTrace();
		}
	}

	public String getAnnounceData()
	{
		return announceData;
	}

	public void setAnnounceData(String announceData)
	{
		this.announceData = announceData;
	}

	public IRTPDePacketizer getRTPDePacketizer()
	{
		IRTPDePacketizer dePacketizer = null;
		
		synchronized(this.stream.getStreamLock())
		{
			dePacketizer = this.dePacketizer;
		}
		
		return dePacketizer;
	}

	public String getRTPDePacketizerName()
	{
		String dePacketizerName = null;
		
		synchronized(this.stream.getStreamLock())
		{
			dePacketizerName = this.dePacketizerName;
		}
		
		return dePacketizerName;
	}

	public void setRTPDePacketizerName(String dePacketizerName)
	{
		this.dePacketizerName = dePacketizerName;
	}

	/**
	 * Resolves a depacketizer name from the context when none is set. If none can be found, the
	 * request status becomes RTSP 461 and setup later creates no depacketizer.
	 */
	public void announce(RTPRequestStatus rtpRequestStatus)
	{
		try
		{
			if (this.dePacketizerName == null)
			{
				this.dePacketizerName = this.getRTPStream().getRTPContext().getDePacketizerName(this);
			}
			
			if (this.dePacketizerName == null)
				RTSPStatics.setStatus(rtpRequestStatus, 461, Base64.getChars("", -1 - 34));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.getChars("", 7 * 23)+e.toString());
		}
	}

	/**
	 * Out ports are the client's ports, or channel ids when interleaved; in ports are local. -1
	 * means unassigned, TTLs default to 63 and address counts default to 1.
	 */
	private int rtpOutPortNum = -1;
	private int rtcpOutPortNum = -1;
	private int rtpInPortNum = -1;
	private int rtcpInPortNum = -1;
	private int rtpTTL = 63;
	private int rtcpTTL = 63;
	private int rtpAddressCount = 1;
	private int rtcpAddressCount = 1;
	private RTPPort rtpPort = null;
	private RTPPort rtcpPort = null;
	/**
	 * Set by setup when the stream's RTP destination is adopted; bind then skips socket creation.
	 */
	private boolean useRtpDestination = false;
	
	/**
	 * Builds the transport reply by appending to the best-match transport. It uses destination
	 * host, ports and TTL when a destination was adopted, auto-allocated channels when setup chose
	 * interleaving, or the server address and local ports for plain UDP. Client-chosen
	 * interleaving adds nothing.
	 */
	public String getTransportStr(String transport)
	{
		RTPStream rtpStream = this.getRTPStream();
		String bestTransport = rtpStream.transportFindBestMatch(transport);
		String ssrcStr = "";
		// Only mode 1 adds the track SSRC, written in uppercase hex.
		if(rtpStream.getMode() == 1)
		{
			// append SSRC in hex format
			String ssrcHexStr = Long.toHexString(getSSRC());
			while(ssrcHexStr.length() < 8)
				ssrcHexStr = "" + ssrcHexStr;
			ssrcHexStr = ssrcHexStr.toUpperCase();
			ssrcStr = FileChunk.toString(74 + 57, "")+ssrcHexStr;
		}
		
		if (this.useRtpDestination)
		{
			RTPDestination rtpDestination = rtpStream.getRTPDestination();
			if (rtpDestination != null)
			{
				String outHost = rtpDestination.isStream() ? rtpDestination.getHost() : (this.isVideo() ? rtpDestination.getVideoHost() :rtpDestination.getAudioHost());
				// The destination gives one base port, and the RTCP port reported is that port
				// plus one.
				int outPort = rtpDestination.isStream() ? rtpDestination.getStreamPort() : (this.isVideo() ? rtpDestination.getVideoPort() : rtpDestination.getAudioPort());							
				bestTransport = bestTransport + FileChunk.toString(31 * 53, "")+outHost+Base64.getChars("", 16 - 60)+outPort+""+(outPort + 1)+
					Base64.getChars("", 299 / 48)+rtpDestination.getTTL() + ssrcStr;
			}
		}
		else if (this.interleaveAutoAllocated)
		{
			bestTransport = bestTransport + FileChunk.toString(852 / 246, "") + this.rtpOutPortNum + (rtcp ? ""+this.rtcpOutPortNum : "") + ssrcStr;
		}
		else if (!this.interleaved)
		{
			String outHostStr = null;
			
			outHostStr = this.getStream().getRTSPConnectionIpAddress();
	
			// Falls back to the track host when the stream has no connection address, or when the
			// address equals one particular value.
			if (outHostStr == null)
				outHostStr = this.getHost();
			else if(outHostStr.equals(FileChunk.toString(105 + 81, "")))
				outHostStr = this.getHost();
	
			bestTransport = bestTransport + Base64.getChars("", 811 / 120)+ outHostStr + FileChunk.toString(57 - 49, "")+this.getRTPInPortNum()+(isRTCP()?""+this.getRTCPInPortNum():"") + ssrcStr;
		}
		
		WMSLoggerFactory.getLogger(RTSPCore.class).debug(FileChunk.toString(-3 - -13, "")+bestTransport);
		
		return bestTransport;
	}

	public void setInterleaved(boolean interleaved)
	{
		synchronized(this.stream.getStreamLock())
		{
			this.interleaved = interleaved;
		}
	}

	public boolean isInterleaved()
	{
		boolean val = false;
		
		synchronized(this.stream.getStreamLock())
		{
			val = this.interleaved;
		}
		
		return val;
	}

	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}

	public void setSamplesPerFrame(int samplesPerFrame)
	{
		this.samplesPerFrame = samplesPerFrame;
	}

	public boolean isWaitForFirstEnd()
	{
		return waitForFirstEnd;
	}

	public void setWaitForFirstEnd(boolean waitForFirstEnd)
	{
		this.waitForFirstEnd = waitForFirstEnd;
	}

	public void checkSendMetadata(long timecode)
	{
		this.stream.checkSendMetadata(timecode, this);
	}

	public long getSSRC()
	{
		return ssrc;
	}

	public void setSSRC(long ssrc)
	{
		this.ssrc = ssrc;
	}

	public int getMaxPacketSize()
	{
		return maxPacketSize;
	}

	public void setMaxPacketSize(int maxPacketSize)
	{
		this.maxPacketSize = maxPacketSize;
	}

	private IRTPPacketizer rtpPacketizer = null;
	
	public IRTPPacketizer getRTPPacketizer()
	{
		return this.rtpPacketizer;
	}

	public void setRTPPacketizer(IRTPPacketizer rtpPacketizer)
	{
		this.rtpPacketizer = rtpPacketizer;
	}

	public int getRTPMapType()
	{
		return this.rtpMapType;
	}

	public void setRTPMapType(int rtpMapType)
	{
		this.rtpMapType = rtpMapType;
	}
	
	public int getMMapType()
	{
		return this.mmapType;
	}

	public void setMMapType(int mmapType)
	{
		this.mmapType = mmapType;
	}
	
	/**
	 * For audio or video tracks, a positive MPEG-TS bitrate on the stream overrides the stored
	 * value.
	 */
	public int getBitrate()
	{
		int bitrate  = this.bitrate;

		RTPStream rtpStream = this.getRTPStream();
		if (rtpStream != null)
		{
			if (this.isAudio())
			{
				int audioBitrate = rtpStream.getMPEGTSAudioBitrate();
				if (audioBitrate > 0)
					bitrate = audioBitrate;
			}
			else if (this.isVideo())
			{
				int videoBitrate = rtpStream.getMPEGTSVideoBitrate();
				if (videoBitrate > 0)
					bitrate = videoBitrate;
			}
		}
		

		return bitrate;
	}
	
	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}
	
	private InetSocketAddress rtpOutAddress = null;

	/**
	 * Built from the stream's out host, not the per-track override, and cached once the port is
	 * positive. Later port changes are not reflected; while the port is not positive it returns
	 * null and the next call tries again.
	 */
	public InetSocketAddress getRTPOutAddress()
	{
		if (this.rtpOutAddress == null)
		{
			String outHost = this.getRTPStream().getOutHost();
			
			int outPort = this.getRTPOutPortNum();
			if (outPort > 0)
			{
				this.rtpOutAddress = new InetSocketAddress(outHost, outPort);
			}
		}
		
		return this.rtpOutAddress;
	}

	private InetSocketAddress rtcpOutAddress = null;
	public InetSocketAddress getRTCPOutAddress()
	{
		if (this.rtcpOutAddress == null)
		{
			String outHost = this.getRTPStream().getOutHost();
			
			int outPort = this.getRTCPOutPortNum();
			if (outPort > 0)
			{
				this.rtcpOutAddress = new InetSocketAddress(outHost, outPort);
			}
		}
		
		return this.rtcpOutAddress;
	}

	/**
	 * Interleaved data is framed as '$', a 7-bit channel id and a 2-byte length, then the payload.
	 * Example: channel 2 with 1200 bytes gives 0x24, 0x02 and 1200 in two bytes. Byte counters are
	 * updated even when the write fails or no UDP address exists.
	 */
	public void sendRTPMessage(OutputStream os, byte[] message, int offset, int length)
	{
		if (this.interleaved)
		{
			try
			{
				byte[] bytes = new byte[4];
				bytes[0] = 0x24;											// $ (dollar) 
				bytes[1] = (byte)(this.rtpOutPortNum & 0x7F);	// channel id
				BufferUtils.intToByteArray(length, bytes, 2, 2);	// 16 bits
				os.write(bytes, 0, bytes.length);
				os.write(message, offset, length);
			}
			catch (Exception e)
			{
				// Logs only the first failure until the next bind resets the flag.
				if (logRtpSendErrors)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.getChars("", 1131 / 214)+e.toString());
				logRtpSendErrors = false;
			}
		}
		else
		{
			InetSocketAddress addr = this.getRTPOutAddress();
			if (addr != null)
				this.getRTPPort().sendResponse(message, offset, length, addr);
		}
		
		this.stream.getSession().getIOPerformanceCounter().incrementMessagesOut(length, 1);

		IMediaStream stream = this.stream.getStream();
		if (stream != null)
			stream.getMediaIOPerformance().incrementMessagesOut(length, 1);
	}

	/**
	 * Returns header plus payload length only for a successful interleaved write, e.g. 4 + 80 =
	 * 84; a UDP send or a failed write returns 0.
	 */
	public int sendRCTPMessage(OutputStream os, byte[] message, int offset, int length)
	{
		int rc = 0;
		
		if (this.interleaved)
		{
			try
			{
				byte[] bytes = new byte[4];
				bytes[0] = 0x24;											// $ (dollar) 
				bytes[1] = (byte)(this.rtcpOutPortNum & 0x7F);	// channel id
				BufferUtils.intToByteArray(length, bytes, 2, 2);	// 16 bits
				os.write(bytes, 0, bytes.length);
				os.write(message, offset, length);
				rc += bytes.length + length;
			}
			catch (Exception e)
			{
				if (logRtcpSendErrors)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.getChars("", -8 - 22)+e.toString());
				logRtcpSendErrors = false;
			}
		}
		else
		{
			InetSocketAddress addr = this.getRTCPOutAddress();
			if (addr != null)
				this.getRTCPPort().sendResponse(message, offset, length, addr);
		}
		
		this.stream.getSession().getIOPerformanceCounter().incrementMessagesOut(length, 1);

		IMediaStream stream = this.stream.getStream();
		if (stream != null)
			stream.getMediaIOPerformance().incrementMessagesOut(length, 1);
		
		return rc;
	}
	

	public IRTPMessageHandler getRTPMessageHandler()
	{
		return this.rtpMessageHandler;
	}

	public IRTPMessageHandler getRTCPMessageHandler()
	{
		return this.rtcpMessageHandler;
	}

	public boolean isRTCP()
	{
		return this.rtcp;
	}

	public void setRTCP(boolean rtcp)
	{
		this.rtcp = rtcp;
	}

	public boolean isRTPWrapped()
	{
		return this.rtpWrapped;
	}

	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}

	/**
	 * Does nothing while the stream or its media stream is missing; the codec id then stays unset,
	 * and getVideoCodecId keeps returning -1 or the old value.
	 */
	public void setPublishVideoCodecId(int videoCodecId)
	{
		RTPStream rtpStream = this.getRTPStream();
		if (rtpStream != null)
		{
			IMediaStream mediaStream  = rtpStream.getStream();
			if (mediaStream != null)
				mediaStream.setPublishVideoCodecId(videoCodecId);
		}
	}

	public void setPublishAudioCodecId(int audioCodecId)
	{
		RTPStream rtpStream = this.getRTPStream();
		if (rtpStream != null)
		{
			IMediaStream mediaStream  = rtpStream.getStream();
			if (mediaStream != null)
				mediaStream.setPublishAudioCodecId(audioCodecId);
		}
	}

	public int getRTPTTL()
	{
		return this.rtpTTL;
	}

	public void setRTPTTL(int rtpTTL)
	{
		this.rtpTTL = rtpTTL;
	}

	public int getRTCPTTL()
	{
		return this.rtcpTTL;
	}

	public void setRTCPTTL(int rtcpTTL)
	{
		this.rtcpTTL = rtcpTTL;
	}
	
	private String rtspSetupUrl = null;
	
	public String getRTSPSetupURL()
	{
		return this.rtspSetupUrl;
	}
	
	public void setRTSPSetupURL(String url)
	{
		this.rtspSetupUrl = url;
	}
}
