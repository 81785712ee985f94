/*
 * Pulls a live stream into the server over RTP. A pluggable data provider supplies session
 * description data, which is decoded into an RTPStream, registered as an RTPSession and started
 * for recording so the caster has a stream to serve. init loads the provider by class name and
 * calls connect, which hands a Reconnector to the virtual host's thread pool. That worker sleeps
 * and retries openRTPSession until a session opens or connecting is no longer requested or
 * permitted. A periodic watchdog compares the newest play packet's sequence between runs and asks
 * for a close-and-reconnect when nothing new arrives within streamTimeout.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.List;

import org.apache.mina.common.IoSession;

public class RTPMediaCaster extends MediaCaster
{
	/**
	 * Values for rtpRequestTransportMode, which is only stored and returned here; UDP is the
	 * default.
	 */
	public static final int RTSPTRANSPORTMODE_UNKNOWN = 0;
	public static final int RTSPTRANSPORTMODE_INTERLEAVE = 1;
	public static final int RTSPTRANSPORTMODE_UDP = 2;
	public static final int RTSPTRANSPORTMODE_TUNNEL = 3;

	/**
	 * True while a Reconnector is queued or running; startReconnect tests it so only one worker
	 * exists at a time, every exit path of Reconnector.run clears it, and doWatchdog skips its
	 * check while it is set.
	 */
	private boolean reconnecting = false;
	/**
	 * Set for the duration of doWatchdog; the reconnect loop sleeps again instead of attempting
	 * while it is true.
	 */
	private boolean watchdogActive = false;
	/**
	 * Guards only the two flags above; whenever both monitors are held, lock is taken first and
	 * stateLock inside it.
	 */
	private Object stateLock = new Object();
	
	private String streamName = null;
	/**
	 * Set by connect and cleared by disconnect; the Reconnector stops when it is false, and the
	 * session handler only resets while it is true.
	 */
	private boolean connectRequested = false;
	/**
	 * Non-null only after openRTPSession found a usable stream, which is how the reconnect loop
	 * tells success from failure.
	 */
	private RTPSession rtpSession = null;
	private IRTPSessionDescriptionDataProvider dataProvider = null;
	/**
	 * Passed to the provider with every description request so the provider can trigger forceReset
	 * through onDisconnect.
	 */
	private IRTPSessionDescriptionSessionHandler sessionHandler = new RTPSessionDescriptionSessionHandler();
	
	/**
	 * Default provider class, replaced in init by a property when present and instantiated
	 * reflectively by loadDataProvider.
	 */
	private String dataProviderClassName = Base64.getChars("",372/70);

	/**
	 * Cleared after a failed port check so repeated attempts do not log the same warnings; set
	 * again on a successful connect.
	 */
	private boolean logPortWarnings = true;
	
	/**
	 * Counts Reconnector runs; used only in log lines.
	 */
	private int reconnectCount = 0;
	
	private int rtpRequestTransportMode = RTSPTRANSPORTMODE_UDP;

	public RTPMediaCaster()
	{
		super();
		mediaCasterType = 3;
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.toString(532/164,"")+hashCode()+"");
	}
	
	/**
	 * The transport mode, timeout and provider class are read before the provider is loaded, and
	 * streamName is set before connect, because the first reconnect attempt uses both the provider
	 * and the name.
	 */
	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterName, String destinationId)
	{
		super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, mediaCasterName, destinationId);
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.getChars("",49*55)+hashCode()+"");
		
		rtpRequestTransportMode = appInstance.getMediacasterRTPRTSPRTPTransportMode();

		streamTimeout = getProperties().getPropertyInt(Base64.getChars("",1181/192),streamTimeout);

		dataProviderClassName = getProperties().getPropertyStr(Base64.getChars("",189),dataProviderClassName);
		
		loadDataProvider();
		
		streamName = mediaCasterName;
		
		connect();
	}
	
	/**
	 * Builds the provider with its no-argument constructor and hands it this caster under lock.
	 * Any failure, including a class that is not an IRTPSessionDescriptionDataProvider, is only
	 * logged and leaves dataProvider null, so getStreamInfo then returns null and every reconnect
	 * attempt fails.
	 */
	private final void loadDataProvider()
	{
		try
		{
			Class c = Class.forName(dataProviderClassName);
			if (c != null)
			{
				synchronized(lock)
				{		
					dataProvider = (IRTPSessionDescriptionDataProvider)c.newInstance();
					dataProvider.init(this);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).error(Base64.getChars("",2809)+dataProviderClassName+FileChunk.toString(53,"")+e.toString());
		}
	}
	
	/**
	 * attemptCount is the number of earlier attempts in the current reconnect run, starting at 0.
	 */
	public RTPSessionDescriptionData getStreamInfo(String streamName, int attemptCount)
	{
		if (dataProvider != null)
			return dataProvider.getSessionDescriptionData(getAppInstance(), streamName, attemptCount, sessionHandler, this);	
		return null;
	}
	
	public void onSessionStart(RTPSession rtpSession)
	{
		if (dataProvider != null)
			dataProvider.sessionStart(rtpSession);	
	}
	
	/**
	 * Runs entirely under lock and replaces any open session. If the description carries its own
	 * ports, each track's incoming RTP port, and RTCP port when the track uses RTCP, must be valid
	 * on this instance before the pairs are reserved. The stream is then announced, created if
	 * needed, each track set up and played, and recording started. this.rtpSession is set only
	 * when the stream exists; otherwise the allocated session id is released.
	 */
	public void openRTPSession(RTPSessionDescriptionData sdpData)
	{
		synchronized(lock)
		{
			// closeRTPSession clears this.rtpSession, so the null checks further down refer only
			// to the session being opened.
			if (this.rtpSession != null)
				closeRTPSession();

			String sdp = sdpData.getSessionDescriptionData();
			
			IApplicationInstance appInstance = getAppInstance();
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
			RTPSessions rtpSessions = rtpContext.getSessions();
			// This id must be released on each failure path below.
			String rtpSessionId = rtpSessions.getNextSessionId();

			// The stream info name is the application name, instance name and stream name joined
			// with no separator.
			String streamInfoName = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
			RTPStream rtpStream = RTPUtils.decodeStreamInfo(rtpContext, streamInfoName, sdp);
			rtpStream.setRTSPPull(sdpData.isPortsNegotiated());
			
			// When ports were not negotiated they come from the description and must be checked
			// here; a port of 0 or less is not checked and counts as available.
			if (!sdpData.isPortsNegotiated())
			{
				boolean trackPortsAvailable = true;
				
				List<String> trackNames = rtpStream.getTrackNames();
				for(String trackName : trackNames)
				{
					RTPTrack track = rtpStream.getTrack(trackName);
					if(track == null)
						continue;
					
					int rtpPort = track.getRTPInPortNum();
					int rtcpPort = track.getRTCPInPortNum();
					
					boolean rtpPortAvailable = true;
					boolean rtcpPortAvailable = true;
					
					if (rtpPort > 0)
						rtpPortAvailable = appInstance.isRTPIncomingDatagramPortValid(rtpPort);
	
					if (track.isRTCP() && rtcpPort > 0)
						rtcpPortAvailable = appInstance.isRTPIncomingDatagramPortValid(rtcpPort);
					
					if (!rtpPortAvailable)
					{
						trackPortsAvailable = false;
						if (logPortWarnings)
							WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(FileChunk.toString(919/152,"")+streamInfoName+Base64.getChars("",31-42)+rtpPort);
					}
					if (!rtcpPortAvailable)
					{
						trackPortsAvailable = false;
						if (logPortWarnings)
							WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(FileChunk.toString(-16-26,"")+streamInfoName+FileChunk.toString(-46-(-57),"")+rtcpPort);
					}
				}
				
				// One bad port rejects the whole stream; later attempts stay quiet until a connect
				// succeeds.
				if (!trackPortsAvailable)
				{
					logPortWarnings = false;
					if (this.rtpSession == null)
						rtpSessions.removeSession(rtpSessionId);
					return;
				}
				
				// reserve the incoming UDP port pairs of the tracks
				for(String trackName : trackNames)
				{
					RTPTrack track = rtpStream.getTrack(trackName);
					if(track == null)
						continue;
					
					int rtpPort = track.getRTPInPortNum();
					if (rtpPort > 0)
						rtpContext.acquireUDPPortPair(rtpPort);
				}
			}

			RTPSession rtpSession = new RTPSession(rtpSessionId);
			rtpSessions.addSession(rtpSession);			
			rtpStream.setMode(2);
			rtpSession.addRTSPStream(rtpStream);
			rtpSession.setAppInstance(appInstance);
			rtpStream.setAppName(appInstance.getApplication().getName());
			rtpStream.setAppInstanceName(appInstance.getName());
			String[] streamDecode = ModuleUtils.decodeStreamExtension(streamName,mediaCasterStreamItem.getStreamExt());
			String streamNameStr = streamDecode[0];
			String streamExt = streamDecode[1];
			rtpStream.setStreamName(streamNameStr);
			rtpStream.setStreamNameLogging(streamNameStr);
			rtpStream.setStreamExt(streamExt);
			rtpStream.setStreamType(mediaCasterDef.getStreamType());
			rtpStream.setCheckSSRC(false);
			rtpStream.setCheckIpAddr(true);
			rtpSessions.notifySessionCreate(appInstance, rtpSession);
			
			// One status object is shared across announce, create, setup, play and record.
			RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();
			rtpStream.announce(rtpRequestStatus);
	
			if (!rtpStream.streamExists())
				rtpStream.createStream(rtpRequestStatus);

			// createStream may still fail; then no track is started and the id is released below.
			if (rtpStream.streamExists())
			{
				setStream(rtpStream.getStream());
				
				List<String> trackNames = rtpStream.getTrackNames();
				for(String trackName : trackNames)
				{
					RTPTrack track = rtpStream.getTrack(trackName);
					if(track != null)
					{
						track.setup(rtpRequestStatus,null);	
						track.play(rtpRequestStatus,false);
					}
				}
	
				rtpStream.record(rtpRequestStatus);
				rtpStream.getMetadataPacket();
								
				// Assigned only after recording started, so the reconnect loop never sees a
				// half-opened session as success.
				this.rtpSession = rtpSession;

				onSessionStart(this.rtpSession);
			}
			
			if (this.rtpSession == null)
			{
				rtpSessions.removeSession(rtpSessionId);
			}
		}		
	}
	
	/**
	 * The provider is told first, with null if no session is open. Then the session is shut down
	 * in the RTP context, the stream's live packetizer is removed and the stream cleared.
	 * Resetting streamMissingTime and streamLastSeq to -1 makes the watchdog start its
	 * missing-packet tracking afresh.
	 */
	public void closeRTPSession()
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.getChars("",-56-(-4))+hashCode()+""+appInstance.getContextStr()+""+streamName+"");
		synchronized(lock)
		{
			if (dataProvider != null)
				dataProvider.sessionStop(rtpSession);

			if (rtpSession != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				appInstance.getVHost().getRTPContext().shutdownRTPSession(rtpSession);
				IMediaStream stream = getStream();
				if (stream != null)
					appInstance.getStreams().removeLiveStreamPacketizer(stream.getName());
				setStream(null);
			}
			rtpSession = null;
			streamMissingTime = -1;
			streamLastSeq = -1;
		}		
	}

	/**
	 * Always returns true; the connection is made asynchronously, and if a reconnect is already
	 * running only the flag is set.
	 */
	public boolean connect()
	{
		synchronized(lock)
		{
			connectRequested = true;

			startReconnect();
		}
		return true;
	}
	
	/**
	 * Test-and-set under stateLock guarantees a single queued worker; the pool submission happens
	 * after the monitor is released.
	 */
	private final void startReconnect()
	{
		boolean connect = false;
		synchronized(stateLock)
		{
			if (!reconnecting)
			{
				reconnecting = true;
				connect = true;
			}
		}
		
		if (connect)
			getAppInstance().getVHost().getThreadPool().execute(new Reconnector(this));			    	
	}
	
	class Reconnector implements Runnable
	{
		private RTPMediaCaster mediaCaster = null;
		
		public Reconnector(RTPMediaCaster mediaCaster)
		{
			this.mediaCaster = mediaCaster;
		}
		
		/**
		 * Loops until a session opens, connecting stops being requested or permitted, or an
		 * exception occurs; there is no attempt limit.
		 */
		public void run()
		{
			int reconnectCountX = 0;
			synchronized(lock)
			{
				reconnectCount++;
				reconnectCountX = reconnectCount;
			}
			
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.toString(602/134,"")+mediaCaster.hashCode()+""+appInstance.getContextStr()+""+streamName+Base64.getChars("",22+36)+reconnectCountX);

			int sessionAttemptCount = 0;
			
			try
			{
				resetStreamTimecodes();
				setStreamRunning(false);

				while(true)
				{
					long ts = System.currentTimeMillis();
					// The delay is at least 100 ms; for example, a base delay of 0 still sleeps
					// 100 ms before each attempt.
					int reconnectDelay = Math.max(getReconnectDelay(ts), 100);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(68+127,"")+reconnectDelay);
					if (reconnectDelay > 0)
						Thread.sleep(reconnectDelay);
	
					synchronized(stateLock)
					{
						// While the watchdog runs this round is skipped, and continue goes back to
						// sleeping.
						if (watchdogActive)
							continue;
					}
					
					boolean mediaCasterPermitted = getMediaCasterStreamItem().isValid();
	
					long lastAttemptTime = System.currentTimeMillis();
					setConnectLastAttempt(lastAttemptTime);
					resetStreamTimeout();
	
					synchronized(lock)
					{
						// Stops when disconnect cleared connectRequested or the stream item is no
						// longer valid; clearing reconnecting lets a later connect start a new
						// worker.
						if (mediaCaster == null || !connectRequested || !mediaCasterPermitted)
						{
							synchronized(stateLock)
							{
								reconnecting = false;
							}
							break;
						}
	
						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(mediaCaster);
	
						RTPSessionDescriptionData sdpData = getStreamInfo(streamName,sessionAttemptCount);
						
						if (sdpData != null && sdpData.isValid())
						{
							openRTPSession(sdpData);
						}
	
						// Counted whether or not description data arrived, so the provider sees
						// rising attempt numbers.
						sessionAttemptCount++;
										
						if (rtpSession != null)
						{
							setConnectLastSuccess(lastAttemptTime);
	
							synchronized(stateLock)
							{
								reconnecting = false;
							}
			
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(mediaCaster);
							logPortWarnings = true;
							break;
						}
						else
						{
							((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(mediaCaster);			
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).error(Base64.getChars("",49*61)+e.toString());
				e.printStackTrace();
				synchronized(stateLock)
				{
					reconnecting = false;
				}
			}

			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.getChars("",31*35)+mediaCaster.hashCode()+""+appInstance.getContextStr()+""+streamName+Base64.getChars("",4+29)+reconnectCountX);
		}
	
	}


	public void registerPlayer(IMediaStreamPlay play)
	{
	}

	public void unregisterPlayer(IMediaStreamPlay play)
	{
		
	}	

	
	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.toString(85+9,""));
	}
	
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.toString(120,""));
	}

	/**
	 * connectRequested is cleared before closing, so a running Reconnector stops at its next check
	 * and the session handler no longer resets.
	 */
	public void disconnect()
	{
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.toString(-43-38,"")+hashCode()+""+appInstance.getContextStr()+""+streamName+"");

			connectRequested = false;
	
			closeRTPSession();
		}
	}	
	
	/**
	 * connectRequested is left unchanged, so after disconnect the worker started here stops at its
	 * first check. If a worker is already running, startReconnect does nothing and that worker
	 * continues.
	 */
	@Override
	public void forceReset()
	{
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.toString(15,"")+hashCode()+""+appInstance.getContextStr()+""+streamName+Base64.getChars("",58+94));
	
			closeRTPSession();
	
			startReconnect();
		}
	}
	
	/**
	 * Only streams implementing IMediaStreamTimecodeControl can be reset; for others a warning is
	 * logged.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).debug(FileChunk.toString(1619/242,""));
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(FileChunk.toString(-39-(-3),""));				
			}
		}
	}

	/**
	 * Behaves like disconnect after logging.
	 */
	public void shutdown(boolean isRestart)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.getChars("",18+119)+hashCode()+""+appInstance.getContextStr()+""+streamName+FileChunk.toString(1009/203,"")+streamName);
		disconnect();
	}
	
	/**
	 * Returns false without checking while a reconnect runs; otherwise watchdogActive holds off
	 * the reconnect loop for the duration, and an exception is logged and yields false.
	 */
	@Override
	public boolean doWatchdog()
	{
		synchronized(stateLock)
		{
			if (reconnecting)
				return false;
			watchdogActive = true;			
		}
		
		boolean result = false;
		try
		{
			result = doWatchdogInternal();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCaster.class).error(FileChunk.toString(46,"")+e.toString());
		}
		
		synchronized(stateLock)
		{
			watchdogActive = false;
		}

		return result;
	}
	
	/**
	 * A true result from the provider's doIdle skips the timeout logic and leaves reason 0.
	 * Otherwise the reason is 1 with no timeout configured, 6 without a session, 4 without a
	 * stream, 100 while packets advance and 101 while they do not. An empty play list also counts
	 * as missing. Example: with streamTimeout 12000, the first run with an unchanged sequence
	 * records streamMissingTime = ts; a run 13000 ms later with the same sequence gives
	 * timeSinceLastPacket 13000 > 12000, so a reset is requested. A new sequence clears
	 * streamMissingTime.
	 */
	public boolean doWatchdogInternal()
	{
		boolean validationOverride = false;
		synchronized(lock)
		{
			if (dataProvider != null)
				validationOverride = dataProvider.doIdle(this);
		}
		
		if (validateMediaCaster())
		{
			boolean incrementTimeout = false;
			int streamTimeoutReason = 0;
			long timeSinceLastPacket = 0;
			long ts = System.currentTimeMillis();
			
			if (!validationOverride)
			{
				if (streamTimeout <= 0)
				{
					streamTimeoutReason = 1;
				}
				else
				{
					synchronized(lock)
					{
						if (rtpSession == null)
						{
							streamTimeoutReason = 6;
						}
						else
						{
							IMediaStream stream = getStream();
							if (stream == null)
							{
								streamTimeoutReason = 4;
							}
							else
							{
								streamTimeoutReason = 100;
								
								List<AMFPacket> playList = stream.getPlayPackets();
								
								boolean packetsMissing = false;
				
								if (playList.size() == 0)
								{
									packetsMissing = true;
								}
								else
								{
									AMFPacket packet = playList.get(playList.size() - 1);
									long packetSeq = packet.getSeq();
									if (packetSeq != streamLastSeq)
									{
										streamLastSeq = packetSeq;
									}
									else
									{
										packetsMissing = true;
									}
								}
				
								if (packetsMissing)
								{
									streamTimeoutReason = 101;
									if (streamMissingTime == -1)
									{
										streamMissingTime = ts;
									}
									else
									{
										timeSinceLastPacket = ts - streamMissingTime;
										if (timeSinceLastPacket > streamTimeout)
										{
											incrementTimeout = true;									
										}
									}
								}
								else
								{
									streamMissingTime = -1;
								}
				
								if (incrementTimeout)
								{
									// The reset goes ahead only if the base class's
									// resetMediaCaster agrees; forceReset then closes the session
									// and starts a reconnect.
									if (resetMediaCaster())
									{
										WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.getChars("",70-4)+hashCode()+""+appInstance.getContextStr()+""+streamName+FileChunk.toString(3+43,"")+streamTimeout+FileChunk.toString(618/115,"")+timeSinceLastPacket+FileChunk.toString(17*43,"")+streamTimeoutReason);
										
										setStreamRunning(false);
										setStreamTimeoutLastReset(ts);							
										forceReset();
									}
								}
								else
								{
									if (!packetsMissing)
									{
										setStreamRunning(true);
									}
								}
							}
						}
					}
				}
			}

			// Recorded on every run that passes validateMediaCaster, including runs skipped by the
			// provider.
			setStreamTimeoutReason(streamTimeoutReason);			
			setStreamTimeoutLastTime(ts);
		}
		
		return false;
	}	

	public int getRTPRequestTransportMode()
	{
		return rtpRequestTransportMode;
	}

	public void setRTPRequestTransportMode(int rtpRequestTransportMode)
	{
		this.rtpRequestTransportMode = rtpRequestTransportMode;
	}
	
	
	/**
	 * The provider calls this; it resets only while a connection is requested, so it does not undo
	 * a disconnect.
	 */
	class RTPSessionDescriptionSessionHandler implements IRTPSessionDescriptionSessionHandler
	{
		public void onDisconnect()	
		{
			synchronized(lock)
			{
				if (connectRequested)
				{
					forceReset();
				}
			}
		}		
	}
	
}
