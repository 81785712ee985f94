/*
 * Holds one virtual host's RTP state: its session registry, a cache of streams by id, the
 * depacketizer list, codec-keyed packetizer defaults and the open RTSP tunneling sessions. UDP
 * port and socket-address calls pass straight through to the server-wide UDPPortManager obtained
 * at construction, so the Server instance must exist before a context is built. Packetizer lookups
 * let an application instance's RTP properties override the built-in defaults. The stream cache
 * and the tunneling map are each guarded by their own monitor, while the packetizer maps are not
 * synchronized. doWatchdog is the periodic pass that retires tunneling sessions some time after
 * they close.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPContext
{
	private RTPSessions sessions = null;
	private IVHost vhost = null;
	/**
	 * Guarded by its own monitor. Caching a second stream under the same id replaces the first.
	 */
	private Map<String, RTPStream> streamCache = new HashMap<String, RTPStream>();
	private RTPDePacketizerList dePacketizerList = new RTPDePacketizerList();
	private UDPPortManager udpPortManager = null;
	private Map<Integer, RTPPacketizerItem> audioPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> videoPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> streamPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	/**
	 * Keyed by tunneling session id and guarded by the map itself. getRTSPTunnelingLock hands out
	 * that monitor so callers can hold it across several operations.
	 */
	private Map<String, RTSPTunnelingSession> rtspTunnelingSessions = new HashMap<String, RTSPTunnelingSession>();
	
	public RTPContext(IVHost vhost)
	{
		this.vhost = vhost;
		sessions = new RTPSessions(this.vhost);
		udpPortManager = Server.getInstance().getUDPPortManager();

		// default packetizers keyed by codec id
		putAudioPacketizerItem(10, new RTPPacketizerItem(Base64.getChars("", 445/117)));
		putAudioPacketizerItem(2, new RTPPacketizerItem(FileChunk.toString(858/136, "")));
		putAudioPacketizerItem(11, new RTPPacketizerItem(Base64.getChars("", 90+114)));
		putVideoPacketizerItem(7, new RTPPacketizerItem(FileChunk.toString(25-12, "")));
		putVideoPacketizerItem(2, new RTPPacketizerItem(FileChunk.toString(261/81, "")));
		putStreamPacketizerItem(0, new RTPPacketizerItem(FileChunk.toString(35*43, "")));
	}
	
	public void init()
	{
	}

	public void shutdown()
	{
	}
	
	public void doWatchdog()
	{
		// The sessions are copied out under the lock and shut down outside it, so a slow shutdown
		// does not block other users of the map. The lock is taken again only for each removal.
		List<RTSPTunnelingSession> sessionsToShutdown = null;
		
		synchronized(rtspTunnelingSessions)
		{
			if (rtspTunnelingSessions.size() > 0)
			{
				sessionsToShutdown = new ArrayList<RTSPTunnelingSession>();
				sessionsToShutdown.addAll(rtspTunnelingSessions.values());
			}
		}
		
		if (sessionsToShutdown != null)
		{
			long now = System.currentTimeMillis();

			for(RTSPTunnelingSession tunnelingSession : sessionsToShutdown)
			{
				long closeTime = tunnelingSession.getCloseTime();
				// A negative close time means the session is still open. A closed session is kept
				// for more than 10000 ms: closed 9000 ms ago it stays, while closed 10001 ms ago
				// it is shut down and removed by id.
				if (closeTime >= 0)
				{
					if ((now-closeTime) > (10000))
					{
						String tunnelingSessionId = tunnelingSession.getRTSPTunnelingSessionId();
						tunnelingSession.shutdown();
						synchronized(rtspTunnelingSessions)
						{
							rtspTunnelingSessions.remove(tunnelingSessionId);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Reads the application's RTP property named by a fixed prefix plus the codec name. If that
	 * property is set, a new item is built from its value on every call. Otherwise the built-in
	 * default for the codec is returned, or null when there is none.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(IApplicationInstance appInstance, int codec)
	{
		String name = FileChunk.toString(64+27, "");
		name += FLVUtils.audioCodecToString(codec);
		String propertyString = appInstance.getRTPProperties().getPropertyStr(name, null);
		
		if (propertyString != null)
			return new RTPPacketizerItem(propertyString);
		
		return this.audioPacketizerItems.get(new Integer(codec));
	}
	
	public void putAudioPacketizerItem(int codec, RTPPacketizerItem item)
	{
		this.audioPacketizerItems.put(new Integer(codec), item);
	}
	
	/**
	 * Same property-then-default lookup as for audio, keyed by the video codec name.
	 */
	public RTPPacketizerItem getVideoPacketizerItem(IApplicationInstance appInstance, int codec)
	{
		String name = Base64.getChars("", 61*5);
		name += FLVUtils.videoCodecToString(codec);
		String propertyString = appInstance.getRTPProperties().getPropertyStr(name, null);
		
		if (propertyString != null)
			return new RTPPacketizerItem(propertyString);

		return this.videoPacketizerItems.get(new Integer(codec));
	}
	
	public void putVideoPacketizerItem(int codec, RTPPacketizerItem item)
	{
		this.videoPacketizerItems.put(new Integer(codec), item);
	}
	
	public RTPPacketizerItem getStreamPacketizerItem(IApplicationInstance appInstance, int codec)
	{
		String name = FileChunk.toString(-59-28, "");
		name += FLVUtils.streamCodecToString(codec);
		String propertyString = appInstance.getRTPProperties().getPropertyStr(name, null);
		
		if (propertyString != null)
			return new RTPPacketizerItem(propertyString);
		
		return this.streamPacketizerItems.get(new Integer(codec));
	}
	
	public void putStreamPacketizerItem(int codec, RTPPacketizerItem item)
	{
		this.streamPacketizerItems.put(new Integer(codec), item);
	}
	
	public RTPSessions getSessions()
	{
		return sessions;
	}

	public IVHost getVHost()
	{
		return vhost;
	}
	
	public UDPTransportManager getUDPTransportManager()
	{
		return vhost.getUDPTransportManager();
	}

	public Object getLock()
	{
		return udpPortManager.getLock();
	}

	public boolean acquireSocketAddress(SocketAddress sa)
	{
		return udpPortManager.acquireSocketAddress(sa);
	}
	
	public boolean releaseSocketAddress(SocketAddress sa)
	{
		return udpPortManager.releaseSocketAddress(sa);
	}
	
	public int acquireUDPPortPair(int preferredPort)
	{
		return udpPortManager.acquireUDPPortPair(preferredPort);
	}
	
	public int[] expandToPortPair(int port)
	{
		return udpPortManager.expandToPortPair(port);
	}
	
	public int acquireUDPPortPair()
	{
		return udpPortManager.acquireUDPPortPair();
	}
	
	public void releaseUDPPortPair(int port)
	{
		udpPortManager.releaseUDPPortPair(port);
	}

	public void cacheRTPStream(RTPStream rtpStream)
	{
		synchronized (streamCache)
		{
			streamCache.put(rtpStream.getStreamId(), rtpStream);
		}
	}

	public RTPStream uncacheRTPStream(String streamId)
	{
		RTPStream stream = null;

		synchronized (streamCache)
		{
			stream = streamCache.remove(streamId);
		}
		
		return stream;
	}

	public RTPDePacketizerList getDePacketizerList()
	{
		return dePacketizerList;
	}
	
	/**
	 * Returns the name of the first item, in the list's iteration order, whose instance is
	 * non-null and can handle the track. Returns null if no item matches.
	 */
	public String getDePacketizerName(RTPTrack track)
	{
		String name = null;
		
		for(String itemName : dePacketizerList.getDePacketizerItemNames())
		{
			RTPDePacketizerItem item = dePacketizerList.getDePacketizerItem(itemName);
			IRTPDePacketizer dePacketizer = item.getInstance();
			if (dePacketizer != null  && dePacketizer.canHandle(track))
			{
				name = itemName;
				break;
			}
		}
		
		return name;
	}

	public Object getRTSPTunnelingLock()
	{
		return rtspTunnelingSessions;
	}
	
	public RTSPTunnelingSession getRTSPTunnelingSession(String tunnelingSessionId)
	{
		synchronized(rtspTunnelingSessions)
		{
			return rtspTunnelingSessions.get(tunnelingSessionId);
		}
	}

	public RTSPTunnelingSession removeRTSPTunnelingSession(String tunnelingSessionId)
	{
		synchronized(rtspTunnelingSessions)
		{
			return rtspTunnelingSessions.remove(tunnelingSessionId);
		}
	}

	public boolean existsRTSPTunnelingSession(String tunnelingSessionId)
	{
		synchronized(rtspTunnelingSessions)
		{
			return rtspTunnelingSessions.containsKey(tunnelingSessionId);
		}
	}
	
	public void putRTSPTunnelingSession(String tunnelingSessionId, RTSPTunnelingSession tunnelingSession)
	{
		synchronized(rtspTunnelingSessions)
		{
			rtspTunnelingSessions.put(tunnelingSessionId, tunnelingSession);
		}
	}

	/**
	 * Listeners are notified before the session shuts down and is removed from the registry. The
	 * disconnect is logged only if a connect was logged, and clearing the flag keeps it from being
	 * logged twice.
	 */
	public void shutdownRTPSession(RTPSession rtpSession)
	{
		String sessionId = rtpSession.getSessionId();
		
		try
		{
			RTPSessions rtpSessions = getSessions();
			IApplicationInstance appInstance = rtpSession.getAppInstance();
			rtpSessions.notifySessionDestroy(appInstance, rtpSession);
			
			rtpSession.shutdown();
			rtpSessions.removeSession(rtpSession);
			
			if (rtpSession.isLoggedConnect())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, FileChunk.toString(51*47, ""), "", 200, sessionId);
				rtpSession.clearLoggingValues();
				rtpSession.setLoggedConnect(false);
			}
		}
		catch (Exception e)
		{
			// Any exception skips the remaining steps and is logged with the session id instead of
			// being thrown.
			WMSLoggerFactory.getLogger(null).error(FileChunk.toString(442/73, "")+sessionId+FileChunk.toString(43*57, "")+e.toString());
		}		
	}
}
