package com.lanteza.wms.stream.monitor;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

/**
 * <p>MediaStreamMonitor units provide the ability to programmatically assess the "health" of individual live streams and their content. The following conditions can be detected:</p>
 * <table style="border-collapse:collapse">
 * 	<tr><td style="border: 1px solid black;padding: 5px;"><b>Health state</b></td><td style="border: 1px solid black;padding: 5px;"><b>Description</b></td><tr>
 * 	<tr><td style="border: 1px solid black;padding: 5px;">MONITORSTATE_NOTSTARTED</td><td style="border: 1px solid black;padding: 5px;">Stream is considered healthy, but hasn't started yet since it hasn't sent any audio/video/data packets.</td></tr>
 * 	<tr><td style="border: 1px solid black;padding: 5px;">MONITORSTATE_HEALTHY</td><td style="border: 1px solid black;padding: 5px;">Stream is in a determined healthy state.</td></tr>
 * 	<tr><td style="border: 1px solid black;padding: 5px;">MONITORSTATE_STREAMSTARTUPTIMEOUT</td><td style="border: 1px solid black;padding: 5px;">Stream hasn't started yet and it has exceeded the maximum time allowed for a stream to start receiving audio/video/data packets.</td></tr>
 * 	<tr><td style="border: 1px solid black;padding: 5px;">MONITORSTATE_VIDEOSTARTUPTIMEOUT</td><td style="border: 1px solid black;padding: 5px;">Video hasn't started yet and it has exceeded the maximum time allowed for video to be received from the publisher. This could be an indication that the stream is not transmitting video packets.</td></tr>
 * 	<tr><td style="border: 1px solid black;padding: 5px;">MONITORSTATE_AUDIOSTARTUPTIMEOUT</td><td style="border: 1px solid black;padding: 5px;">Audio hasn't started yet and it has exceeded the maximum time allowed for audio to be received from the publisher. This could be an indication that the stream is not transmitting audio packets.</td></tr>
 * 	<tr><td style="border: 1px solid black;padding: 5px;">MONITORSTATE_VIDEOTIMEOUT</td><td style="border: 1px solid black;padding: 5px;">Video has been active on the stream, but it hasn't received a completed data packet within the maximum time allowed.</td></tr>
 * 	<tr><td style="border: 1px solid black;padding: 5px;">MONITORSTATE_AUDIOTIMEOUT</td><td style="border: 1px solid black;padding: 5px;">Audio has been active on the stream, but it hasn't received a completed data packet within the maximum time allowed.</td></tr>
 * 	<tr><td style="border: 1px solid black;padding: 5px;">MONITORSTATE_STREAMTIMEOUT</td><td style="border: 1px solid black;padding: 5px;">Stream has exceeded the maximum time allowed between receiving audio/video/data packets.</td></tr>
 * 	<tr><td style="border: 1px solid black;padding: 5px;">MONITORSTATE_VIDEOOUTOFNEGTOLERANCE</td><td style="border: 1px solid black;padding: 5px;">Negative video timecode exceeded the negative tolerance allowed.</td></tr>
 * 	<tr><td style="border: 1px solid black;padding: 5px;">MONITORSTATE_VIDEOOUTOFPOSTOLERANCE</td><td style="border: 1px solid black;padding: 5px;">Positive video timecode exceeded the positive tolerance allowed.</td></tr>
 * 	<tr><td style="border: 1px solid black;padding: 5px;">MONITORSTATE_AUDIOOUTOFNEGTOLERANCE</td><td style="border: 1px solid black;padding: 5px;">Negative audio timecode exceeded the negative tolerance allowed.</td></tr>
 * 	<tr><td style="border: 1px solid black;padding: 5px;">MONITORSTATE_AUDIOOUTOFPOSTOLERANCE</td><td style="border: 1px solid black;padding: 5px;">Positive audio timecode exceeded the positive tolerance allowed.</td></tr>
 * 	<tr><td style="border: 1px solid black;padding: 5px;">MONITORSTATE_DATAOUTOFNEGTOLERANCE</td><td style="border: 1px solid black;padding: 5px;">Negative data timecode exceeded the negative tolerance allowed.</td></tr>
 * 	<tr><td style="border: 1px solid black;padding: 5px;">MONITORSTATE_DATAOUTOFPOSTOLERANCE</td><td style="border: 1px solid black;padding: 5px;">Positive data timecode exceeded the positive tolerance allowed.</td></tr>
 * 	<tr><td style="border: 1px solid black;padding: 5px;">MONITORSTATE_AVSYNCOUTOFTOLERANCE</td><td style="border: 1px solid black;padding: 5px;">Audio to video synchronization exceeded the tolerance allowed.</td></tr>
 * </table>
 * - Crossing any of the negative or positive tolerance thresholds or hitting any of the timeouts will change the health state to the direct cause of the unhealthy stream. Once the health state changes, the monitor will remain in that state until another condition is detected or the monitor is reset.
 * - Tolerance thresholds and timeout values are configurable through the setters of this class.
 */

public class MediaStreamMonitor
{
	public boolean debugLog = false;

	/****************************************************
	 * Constants.
	 ****************************************************/
	
	/**
	 * Healthy state
	 */
	public static final int MONITORSTATE_HEALTHY = 0;	

	/**
	 * Not started state (i.e. stream hasn't started yet, but it's considered to be healthy.
	 */
	public static final int MONITORSTATE_NOTSTARTED = 1;	

	/**
	 * Stream start-up timeout health state
	 */
	public static final int MONITORSTATE_STREAMSTARTUPTIMEOUT = 2;		// media stream hasn't started in time
	
	/**
	 * Stream timeout health state
	 */
	public static final int MONITORSTATE_STREAMTIMEOUT = 3;				// no media has been received from the stream in time 

	/**
	 * Video timecodes are out of the configured negative tolerance.
	 */
	public static final int MONITORSTATE_VIDEOOUTOFNEGTOLERANCE = 4;
	
	/**
	 * Video timecodes are out of the configured positive tolerance.
	 */
	public static final int MONITORSTATE_VIDEOOUTOFPOSTOLERANCE = 5;
	
	/**
	 * Audio timecodes are out of the configured negative tolerance.
	 */
	public static final int MONITORSTATE_AUDIOOUTOFNEGTOLERANCE = 6;
	
	/**
	 * Audio timecodes are out of the configured positive tolerance.
	 */
	public static final int MONITORSTATE_AUDIOOUTOFPOSTOLERANCE = 7;
	
	/**
	 * Data timecodes are out of the configured negative tolerance.
	 */
	public static final int MONITORSTATE_DATAOUTOFNEGTOLERANCE = 8;
	
	/**
	 * Data timecodes are out of the configured positive tolerance.
	 */
	public static final int MONITORSTATE_DATAOUTOFPOSTOLERANCE = 9;

	/**
	 * Audio/video synchronization exceeded the configured tolerance.
	 */
	public static final int MONITORSTATE_AVSYNCOUTOFTOLERANCE = 10;
	
	/**
	 * Video hasn't started before the set timeout value
	 */
	public static final int MONITORSTATE_VIDEOSTARTUPTIMEOUT = 11;

	/**
	 * Video hasn't received a completed video data packet over the configured timeout value.
	 */
	public static final int MONITORSTATE_VIDEOTIMEOUT = 12;
	
	/**
	 * Audio hasn't started before the set timeout value.
	 */
	public static final int MONITORSTATE_AUDIOSTARTUPTIMEOUT = 13;

	/**
	 * Audio hasn't received a completed audio data packet over the configured timeout value.
	 */
	public static final int MONITORSTATE_AUDIOTIMEOUT = 14;

	/****************************************************
	 * Monitored state variables.
	 ****************************************************/
	protected Object lock = new Object();	// general lock
	protected IMediaStream stream = null;	// the associated IMediaStream object
	protected int healthState = MONITORSTATE_NOTSTARTED;	// most recently detected health state
	protected long lastSeq = -1;			// last media stream sequence # scanned
	protected long lastVideoTC = -1;		// last video timecode received
	protected long lastAudioTC = -1;		// last audio timecode received
	protected long lastDataTC = -1;			// last data timecode received
	protected long lastVideoRT = -1;		// last video system time received
	protected long lastAudioRT = -1;		// last audio system time received
	protected long lastDataRT = -1;			// last data system time received
	protected long lastNewPacketsRT = -1;	// last new packet system time received
	protected long firstMonitorTC = -1;		// system time the stream was first monitored
	protected long lastMonitorTC = -1;		// system time the stream most recently monitored
	protected boolean isStreamStarted = false;		// has stream started flag
	protected int audioOutOfToleranceCount = 0;		// # times audio timecodes were out of tolerance
	protected int videoOutOfToleranceCount = 0;		// # times video timecodes were out of tolerance
	protected int dataOutOfToleranceCount = 0;		// # times data timecodes were out of tolerance
	protected int avSyncOutOfToleranceCount = 0;	// # times a/v sync was out of tolerance
	
	/****************************************************
	 * Configurable parameters.
	 ****************************************************/
	protected int streamMonitorStreamStartTimeout = 20000;				// Overall stream startup timeout
	protected int streamMonitorStreamTimeout = 12000;					// Overall stream interruption timeout
	
	protected int streamMonitorVideoStartTimeout = 0;	// Video only stream startup timeout
	protected int streamMonitorVideoTimeout = 0; 		// Video only stream interruption timeout
	protected int streamMonitorAudioStartTimeout = 0; 	// Audio only stream startup timeout
	protected int streamMonitorAudioTimeout = 0; 		// Audio only stream interruption timeout
	
	protected boolean streamMonitorVideoTCToleranceEnable = false;		// Enables the ability to detect video out of tolerance conditions
	protected int streamMonitorVideoTCPosTolerance = 3 * 1000;			// Maximum video positive timestamp tolerance in milliseconds
	protected int streamMonitorVideoTCNegTolerance = -( 500 );			// Maximum video negative timestamp tolerance in milliseconds
	
	protected boolean streamMonitorAudioTCToleranceEnable = false;		// Enables the ability to detect audio out of tolerance conditions
	protected int streamMonitorAudioTCPosTolerance = 3 * 1000;			// Maximum audio positive timestamp tolerance in milliseconds
	protected int streamMonitorAudioTCNegTolerance = -( 500 );			// Maximum audio negative timestamp tolerance in milliseconds
	
	protected boolean streamMonitorDataTCToleranceEnable = false;		// Enables the ability to detect data out of tolerance conditions
	protected int streamMonitorDataTCPosTolerance = 3 * 1000;			// Maximum data positive timestamp tolerance in milliseconds
	protected int streamMonitorDataTCNegTolerance = -( 500 );			// Maximum data negative timestamp tolerance in milliseconds
	
	protected boolean streamMonitorAVSyncToleranceEnable = false;		// Enables the ability to detect audio/video synchronization out of tolerance conditions
	protected int streamMonitorAVSyncTolerance = 1500;					// Maximum audio/video synchronization tolerance in milliseconds
	
	/**
	 *	Initialize the media stream monitor.
	 *
	 *	@param	stream	IMediaStream instance to monitor
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;
		if (WMSLoggerFactory.getLogger(MediaStreamMonitor.class).isDebugEnabled())
			debugLog = true;
	}
	
	/**
	 *	Lock object used to prevent multithreaded conflict while executing method calls.
	 *
	 *	@return	Object to use as a mutex lock
	 */
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 *	Close the media stream monitor
	 */
	public void close()
	{
		this.stream = null;
	}
	
	/**
	 *	Reset the tracked state of incoming media stream packets.
	 */
	private final void resetPacketTracking()
	{
		lastSeq = -1;			// last media stream sequence # scanned
		lastVideoTC = -1;		// last video timecode received
		lastAudioTC = -1;		// last audio timecode received
		lastDataTC = -1;		// last data timecode received
		lastVideoRT = -1;		// last video system time received
		lastAudioRT = -1;		// last audio system time received
		lastDataRT = -1;		// last data system time received
		lastNewPacketsRT = -1;	// last new packet system time received
	}
	
	/**
	 *	Reset the internal state of the stream monitor.
	 */
	public void reset()
	{
		WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(Base64.getChars("", 343)+getStreamContext()+"");
		
		synchronized(lock)
		{
			healthState = MONITORSTATE_NOTSTARTED;
			resetPacketTracking();
			
			firstMonitorTC = -1;		// system time the stream was first monitored
			lastMonitorTC = -1;		// system time the stream most recently monitored
			isStreamStarted = false;
			audioOutOfToleranceCount = 0;		// # times audio timecodes were out of tolerance
			videoOutOfToleranceCount = 0;		// # times video timecodes were out of tolerance
			dataOutOfToleranceCount = 0;		// # times data timecodes were out of tolerance
			avSyncOutOfToleranceCount = 0;	// # times a/v sync was out of tolerance
		}
	}	
	
	/**
	 *	Get the stream name/context string for debug output.
	 *
	 *	@return	String containing system generated context description for the associated media stream
	 */
	private final String getStreamContext()
	{
		return stream==null?FileChunk.toString(333, ""):stream.getContextStr();
	}

	/**
	 *	Monitor the stream and update its health state. Should be called at every time interval you wish to make stream measurements.
	 */
	public void monitor()
	{
		long ct = System.currentTimeMillis();					// Current system time
		long timeSinceLastCheck = 0;		// Time since the last stream check occurred
		
		// Compute time since last monitoring update
		if (lastMonitorTC > 0)
			timeSinceLastCheck = ct - lastMonitorTC;

		lastMonitorTC = ct;
		
		if (firstMonitorTC < 0)
			firstMonitorTC = ct;			// if not set, it's set once on the monitor function
		
		// stream health state indicators
		boolean isAudioOutOfPosTolerance = false;
		boolean isAudioOutOfNegTolerance = false;
		boolean isVideoOutOfPosTolerance = false;
		boolean isVideoOutOfNegTolerance = false;
		boolean isDataOutOfPosTolerance = false;
		boolean isDataOutOfNegTolerance = false;
		boolean isAV_SyncError = false;

		// min/max sequence numbers seen
		long minSeqSeen = -1;
		long maxSeqSeen = -1;
		
		// track the out of tolerance timecode deltas
		long audioTCDelta = 0;
		long videoTCDelta = 0;
		long dataTCDelta = 0;

		try
		{
			boolean hasPackets = false;					// play packet buffer holds packets flag
			boolean hasNewPackets = false;				// new packets received flag
			int newPacketLimit = 0;
			int packetsParsed = 0;						// # packets parsed during the monitoring update
			int packetsAudioParsed = 0;					// # audio packets parsed during the monitoring update
			int packetsVideoParsed = 0;					// # video packets parsed during the monitoring update
			int packetsDataParsed = 0;					// # data packets parsed during the monitoring update
	
			synchronized(lock)
			{
				// Extract the play packets for scanning
				if (stream != null)
				{
					List<AMFPacket> packets = stream.getPlayPackets();
					if (packets != null)
					{
						int packetBufferSize = packets.size(); 
			
						if (packetBufferSize > 0)
						{
							hasPackets = true;

							// In order to determine the number of new packets, we calculate the new packet limit based on the difference between the last packet in the play packet buffer and the
							// last sequence number parsed. Once this is determined, we start parsing packet entries starting from that new packet limit to the end of the packet buffer array.
							AMFPacket firstPacket = packets.get(packetBufferSize-1);
							newPacketLimit = lastSeq < 0 ? 0 : (int)(packetBufferSize - (firstPacket.getSeq() - lastSeq));
							
							// Did the sequence number reset?
							if (newPacketLimit < 0 || newPacketLimit > packetBufferSize)
							{
								// Yes, reset the stream packet tracking state
								resetPacketTracking();
								newPacketLimit = 0;
							}
			
							for(int c=newPacketLimit; c<packetBufferSize; c++)
							{
								AMFPacket packet = packets.get(c);
								
								// Remember the most recent media packet sequence # we've seen
								lastSeq = packet.getSeq();
								packetsParsed++;							// Bump the total packet count
			
								// Get media packet type and time code
								int type 	= packet.getType();
								long tc 	= packet.getAbsTimecode();
			
								// Remember the min/max sequence numbers seen
								if (minSeqSeen < 0)
									minSeqSeen = lastSeq;			// set once per monitoring update
								maxSeqSeen = lastSeq;				// always set to most recent sequence #
								
								// packet types: 9 video, 8 audio, 15 and 18 data
								switch(type) 
								{
									case 9:
										if (lastVideoTC >= 0)
										{
											// Check video packet timecode offsets
											if ((tc - lastVideoTC) > streamMonitorVideoTCPosTolerance)
											{
												isVideoOutOfPosTolerance = true;
												videoTCDelta = tc - lastVideoTC;
												videoOutOfToleranceCount++;
											}
											else if ((tc - lastVideoTC) < streamMonitorVideoTCNegTolerance)
											{
												isVideoOutOfNegTolerance = true;
												videoTCDelta = tc - lastVideoTC;
												videoOutOfToleranceCount++;
											}
										}
										lastVideoTC = tc;		// update most recent video timecode seen
										lastVideoRT = ct;		// update most recent video sc seen
										packetsVideoParsed++;	// bump the video packet count for the update
										break;
			
									case 8:
										if (lastAudioTC >= 0)
										{
											// Check audio packet timecode offsets
											if ((tc - lastAudioTC) > streamMonitorAudioTCPosTolerance)
											{
												isAudioOutOfPosTolerance = true;
												audioTCDelta = tc - lastAudioTC;
												audioOutOfToleranceCount++;
											}
											else if ((tc - lastAudioTC) < streamMonitorAudioTCNegTolerance)
											{
												isAudioOutOfNegTolerance = true;
												audioTCDelta = tc - lastAudioTC;
												audioOutOfToleranceCount++;
											}
										}
										lastAudioTC = tc;		// update most recent audio timecode seen
										lastAudioRT = ct;		// update most recent audio sc seen
										packetsAudioParsed++;	// bump the audio packet count for the update
										break;
			
									case 15:
									case 18:
										if (lastDataTC >= 0)
										{
											// Check data packet timecode offsets
											if ((tc - lastDataTC) > streamMonitorDataTCPosTolerance)
											{
												isDataOutOfPosTolerance = true;
												dataTCDelta = tc - lastDataTC;
												dataOutOfToleranceCount++;
											}
											else if ((tc - lastDataTC) < streamMonitorDataTCNegTolerance)
											{
												isDataOutOfNegTolerance = true;
												dataTCDelta = tc - lastDataTC;
												dataOutOfToleranceCount++;
											}
										}
										lastDataTC = tc;		// update most recent data timecode seen
										lastDataRT = ct;		// update most recent data sc seen
										packetsDataParsed++;	// bump the data packet count for the update
										break;
								}
								
								// Determine if we're do A/V sync monitoring based on the packet type being audio or video
								if (lastVideoTC>=0 && lastAudioTC>=0 && ((type == 9) || (type == 8)))
								{
									long absAVSync = Math.abs(lastVideoTC - lastAudioTC);			// Get the A/V sync time difference in milliseconds
									if (absAVSync > streamMonitorAVSyncTolerance)
									{
										isAV_SyncError = true;			// out of sync
										avSyncOutOfToleranceCount++;
									}
								}
							}
							hasNewPackets = packetsParsed>0;
						}
					}
				}
			
				// Determine the updated monitor state based on looking for errors in priority order
				int updHealthState = -1;
				
				if (!isStreamStarted)
				{
					// If stream hasn't started yet, we wait until its play packet buffer holds packets
					if (hasPackets)
						isStreamStarted = true;			// the stream has now started
					
					// If stream doesn't start by specific timeout value, set the updated monitor state to the stream startup timeout health state
					else if ((ct - firstMonitorTC) > streamMonitorStreamStartTimeout && streamMonitorStreamStartTimeout > 0)
						updHealthState = MONITORSTATE_STREAMSTARTUPTIMEOUT;
				}
				
				// If once the stream has already started..
				if (isStreamStarted && updHealthState < 0)
				{
					if (hasNewPackets)
						lastNewPacketsRT = ct;		// Update the time a new packet update was performed
					else if ((ct - lastNewPacketsRT) > streamMonitorStreamTimeout && streamMonitorStreamTimeout > 0)
						updHealthState = MONITORSTATE_STREAMTIMEOUT;			// no packets for stream timeout threshold
					
					// See if video out of tolerance
					if (updHealthState < 0)
					{
						if (lastVideoTC < 0)		// if no video received yet
						{
							if (streamMonitorVideoStartTimeout > 0 && (ct - firstMonitorTC) > streamMonitorVideoStartTimeout)
								updHealthState = MONITORSTATE_VIDEOSTARTUPTIMEOUT;			// if video hasn't started in time, set state now
						}
						else
						{
							// Determine if video has been updated since last monitoring update
							if (packetsVideoParsed <= 0)
							{
								// Check if video hasn't updated
								if ((streamMonitorVideoTimeout > 0 && (ct - lastVideoRT) > streamMonitorVideoTimeout))
									updHealthState = MONITORSTATE_VIDEOTIMEOUT;				// video packets have not come in in video timeout time
							}
						}
						
						if (updHealthState < 0)
						{
							if (lastAudioTC < 0)		// if no audio received yet
							{
								if (streamMonitorAudioStartTimeout > 0 && (ct - firstMonitorTC) > streamMonitorAudioStartTimeout)
									updHealthState = MONITORSTATE_AUDIOSTARTUPTIMEOUT;			// if audio hasn't started in time, set state now
							}
							else
							{
								// Determine if audio has been updated since last monitoring update
								if (packetsAudioParsed <= 0)
								{
									// Check if audio hasn't updated
									if ((streamMonitorAudioTimeout > 0 && (ct - lastAudioRT) > streamMonitorAudioTimeout))
										updHealthState = MONITORSTATE_AUDIOTIMEOUT;				// audio packets have not come in in audio timeout time
								}
							}
							

							if (updHealthState < 0)
							{
								// Check if video out of tolerance
								if (streamMonitorVideoTCToleranceEnable)
								{
									if (isVideoOutOfNegTolerance)
										updHealthState = MONITORSTATE_VIDEOOUTOFNEGTOLERANCE;
									else if (isVideoOutOfPosTolerance)
										updHealthState = MONITORSTATE_VIDEOOUTOFPOSTOLERANCE;
								}
			
								// Check if audio out of tolerance
								if (streamMonitorAudioTCToleranceEnable)
								{
									if (isAudioOutOfNegTolerance)
										updHealthState = MONITORSTATE_AUDIOOUTOFNEGTOLERANCE;
									else if (isAudioOutOfPosTolerance)
										updHealthState = MONITORSTATE_AUDIOOUTOFPOSTOLERANCE;
								}
			
								// Check if data out of tolerance
								if (streamMonitorDataTCToleranceEnable)
								{
									if (isDataOutOfNegTolerance)
										updHealthState = MONITORSTATE_DATAOUTOFNEGTOLERANCE;
									else if (isDataOutOfPosTolerance)
										updHealthState = MONITORSTATE_DATAOUTOFPOSTOLERANCE;
								}
								
								// Check if A/V sync.
								if (streamMonitorAVSyncToleranceEnable)
								{
									if (isAV_SyncError)
										updHealthState = MONITORSTATE_AVSYNCOUTOFTOLERANCE;
								}
							}
						}
					}
				}
		
				// Determine if stream health state has changed
				if (updHealthState >= 0)
					healthState = updHealthState;
				else if (healthState == MONITORSTATE_NOTSTARTED && isStreamStarted)
					healthState = MONITORSTATE_HEALTHY;
				
				// If in debug mode then log out current state
				if (debugLog)
				{
					StringBuffer monLogStr = new StringBuffer();
					monLogStr.append(Base64.getChars("", 1539)+getStreamContext()+FileChunk.toString(3, ""));
					monLogStr.append(FileChunk.toString(-82, "")+timeSinceLastCheck);
					monLogStr.append(FileChunk.toString(140, "")+minSeqSeen+""+maxSeqSeen+""+lastSeq);
					monLogStr.append(FileChunk.toString(28, "")+healthState);
					
					monLogStr.append(Base64.getChars("", 245)+packetsParsed+""+packetsAudioParsed+""+packetsVideoParsed+""+packetsDataParsed);
					monLogStr.append(FileChunk.toString(4, "")+audioOutOfToleranceCount+""+streamMonitorAudioTCToleranceEnable+""+audioTCDelta);
					monLogStr.append(Base64.getChars("", 16)+videoOutOfToleranceCount+""+streamMonitorVideoTCToleranceEnable+""+videoTCDelta);
					monLogStr.append(Base64.getChars("", 4)+dataOutOfToleranceCount+""+streamMonitorDataTCToleranceEnable+""+dataTCDelta);
					monLogStr.append(Base64.getChars("", 253)+avSyncOutOfToleranceCount+""+streamMonitorAVSyncToleranceEnable);
					
					WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(monLogStr.toString());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMonitor.class).error(FileChunk.toString(41, "")+e.toString());
		}
	}
	
	/**
	 *	Get the current health state of the monitored stream. The value returned is the most recent health state detected during the last call to monitor().
	 *
	 *	@return	Integer containing one of the MediaStreamMonitor#MONITORSTATE_ defined constants.
	 */
	public int getHealthState()
	{
		synchronized(lock)
		{
			return healthState;
		}
	}

	/**
	 * 	Convert a health state constant into a pretty name for presentation or logging purposes.
	 */
	public static String healthStateToName(int healthState)
	{
		String healthDesc = FileChunk.toString(4, "");
		
		switch(healthState)
		{
			case MONITORSTATE_AUDIOOUTOFNEGTOLERANCE: 			healthDesc = Base64.getChars("", 21); break;
			case MONITORSTATE_AUDIOOUTOFPOSTOLERANCE: 			healthDesc = FileChunk.toString(4, ""); break;
			case MONITORSTATE_AUDIOSTARTUPTIMEOUT: 				healthDesc = Base64.getChars("", -89); break;
			case MONITORSTATE_AUDIOTIMEOUT: 					healthDesc = FileChunk.toString(5, ""); break;
			case MONITORSTATE_NOTSTARTED: 			 	 		healthDesc = FileChunk.toString(2397, ""); break;
			case MONITORSTATE_AVSYNCOUTOFTOLERANCE: 			healthDesc = Base64.getChars("", 3); break;
			case MONITORSTATE_HEALTHY: 							healthDesc = Base64.getChars("", 931); break;
			case MONITORSTATE_STREAMSTARTUPTIMEOUT:				healthDesc = FileChunk.toString(89, ""); break;
			case MONITORSTATE_STREAMTIMEOUT:					healthDesc = FileChunk.toString(1479, ""); break;
			case MONITORSTATE_VIDEOOUTOFNEGTOLERANCE:			healthDesc = Base64.getChars("", 181); break;
			case MONITORSTATE_VIDEOOUTOFPOSTOLERANCE: 			healthDesc = FileChunk.toString(-96, ""); break;
			case MONITORSTATE_VIDEOSTARTUPTIMEOUT:				healthDesc = FileChunk.toString(88, ""); break;
			case MONITORSTATE_VIDEOTIMEOUT:						healthDesc = Base64.getChars("", 4); break;
			case MONITORSTATE_DATAOUTOFNEGTOLERANCE:			healthDesc = FileChunk.toString(-38, ""); break;
			case MONITORSTATE_DATAOUTOFPOSTOLERANCE: 			healthDesc = FileChunk.toString(1449, ""); break;
		}
	
		return healthDesc;
	}
	
	public int getStreamMonitorStreamStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorStreamStartTimeout;
		}
	}

	public void setStreamMonitorStreamStartTimeout(int streamMonitorStreamStartTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorStreamStartTimeout = streamMonitorStreamStartTimeout;
		}
	}

	public int getStreamMonitorStreamTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorStreamTimeout;
		}
	}

	public void setStreamMonitorStreamTimeout(int streamMonitorStreamTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorStreamTimeout = streamMonitorStreamTimeout;
		}
	}

	public boolean isStreamMonitorVideoTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCToleranceEnable;
		}
	}

	public void setStreamMonitorVideoTCToleranceEnable(boolean streamMonitorVideoTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCToleranceEnable = streamMonitorVideoTCToleranceEnable;
		}
	}

	public int getStreamMonitorVideoTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCPosTolerance;
		}
	}

	public void setStreamMonitorVideoTCPosTolerance(int streamMonitorVideoTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCPosTolerance = streamMonitorVideoTCPosTolerance;
		}
	}

	public int getStreamMonitorVideoTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCNegTolerance;
		}
	}

	public void setStreamMonitorVideoTCNegTolerance(int streamMonitorVideoTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCNegTolerance = streamMonitorVideoTCNegTolerance;
		}
	}

	public boolean isStreamMonitorAudioTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCToleranceEnable;
		}
	}

	public void setStreamMonitorAudioTCToleranceEnable(boolean streamMonitorAudioTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCToleranceEnable = streamMonitorAudioTCToleranceEnable;
		}
	}
	public int getStreamMonitorAudioTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCPosTolerance;
		}
	}

	public void setStreamMonitorAudioTCPosTolerance(int streamMonitorAudioTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCPosTolerance = streamMonitorAudioTCPosTolerance;
		}
	}

	public int getStreamMonitorAudioTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCNegTolerance;
		}
	}

	public void setStreamMonitorAudioTCNegTolerance(int streamMonitorAudioTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCNegTolerance = streamMonitorAudioTCNegTolerance;
		}
	}
	
	public boolean isStreamMonitorDataTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCToleranceEnable;
		}
	}

	public void setStreamMonitorDataTCToleranceEnable(boolean streamMonitorDataTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCToleranceEnable = streamMonitorDataTCToleranceEnable;
		}
	}
	public int getStreamMonitorDataTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCPosTolerance;
		}
	}

	public void setStreamMonitorDataTCPosTolerance(int streamMonitorDataTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCPosTolerance = streamMonitorDataTCPosTolerance;
		}
	}

	public int getStreamMonitorDataTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCNegTolerance;
		}
	}

	public void setStreamMonitorDataTCNegTolerance(int streamMonitorDataTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCNegTolerance = streamMonitorDataTCNegTolerance;
		}
	}
	

	public boolean isStreamMonitorAVSyncToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorAVSyncToleranceEnable;
		}
	}

	public void setStreamMonitorAVSyncToleranceEnable(boolean streamMonitorAVSyncToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorAVSyncToleranceEnable = streamMonitorAVSyncToleranceEnable;
		}
	}

	public int getStreamMonitorAVSyncTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAVSyncTolerance;
		}
	}

	public void setStreamMonitorAVSyncTolerance(int streamMonitorAVSyncTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAVSyncTolerance = streamMonitorAVSyncTolerance;
		}
	}

	public long getFirstMonitorTC()
	{
		synchronized(lock)
		{
			return firstMonitorTC;
		}
	}

	public int getAudioOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return audioOutOfToleranceCount;
		}
	}

	public int getVideoOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return videoOutOfToleranceCount;
		}
	}

	public int getDataOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return dataOutOfToleranceCount;
		}
	}

	public int getAvSyncOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return avSyncOutOfToleranceCount;
		}
	}

	public void setStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.stream = stream;
		}
	}

	public int getStreamMonitorVideoStartTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorVideoStartTimeout;
		}
	}

	public void setStreamMonitorVideoStartTimeout(int streamMonitorVideoStartTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorVideoStartTimeout = streamMonitorVideoStartTimeout;
		}
	}

	public int getStreamMonitorVideoTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorVideoTimeout;
		}
	}

	public void setStreamMonitorVideoTimeout(int streamMonitorVideoTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorVideoTimeout = streamMonitorVideoTimeout;
		}
	}

	public int getStreamMonitorAudioStartTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorAudioStartTimeout;
		}
	}

	public void setStreamMonitorAudioStartTimeout(int streamMonitorAudioStartTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorAudioStartTimeout = streamMonitorAudioStartTimeout;
		}
	}

	public int getStreamMonitorAudioTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorAudioTimeout;
		}
	}

	public void setStreamMonitorAudioTimeout(int streamMonitorAudioTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorAudioTimeout = streamMonitorAudioTimeout;
		}
	}
	
}
