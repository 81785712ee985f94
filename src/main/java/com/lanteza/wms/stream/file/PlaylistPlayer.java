/*
 * Streams a playlist of file-backed media items to one client over an output stream, with one
 * bounded write pass per call to play. The stream object is the shared lock: seek, pause, reset,
 * shutdown and startPlay change the cursor and reader under it, and play re-checks those flags at
 * each checkpoint, so requests from other threads take effect at the next checkpoint or pass. On
 * each pass play opens the current node's reader and applies any queued switch. On a start or seek
 * it sends notifications and a buffer fill; otherwise it writes up to a maximum timecode paced
 * against how far the client lags. A newest-first list of trackers is handed to the client's write
 * listener, so later passes can estimate the client's position from bytes delivered. When a node
 * ends, finishNode moves to the next node or sends the final completion and stop.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.util.StreamUtils;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class PlaylistPlayer
{
	//constants for seeking/matching and selecting target positions
	public static final int SEEKTYPE_NONE = 0;
	/**
	 * Stored by seek as the cursor's seek type; play then resumes from the stored seek result and
	 * sends a seek notice instead of a start notice.
	 */
	public static final int SEEKTYPE_SEEK = 1;
	/**
	 * Stored on unpause; play resumes from the stored seek result and sends an unpause notice
	 * instead of a start notice.
	 */
	public static final int SEEKTYPE_UNPAUSE = 2;
	
	// playlist, current reader and play cursor
	private Playlist playlist = null;
	/**
	 * Reader for the node at nodeIndex. It stays null until play, seekInternal, length, size or
	 * updateLoggingValues creates it lazily, and it is closed and nulled whenever the node changes
	 * or the player shuts down.
	 */
	private IMediaReader mediaReader = null;
	/**
	 * Per-node playback state shared with the reader's write methods: timecodes, stored seek
	 * results, start/fill/interrupt flags, and the write control and write results objects.
	 */
	private PlaylistCursor cursor = new PlaylistCursor();
	
	// state
	private IMediaStream stream = null;
	/**
	 * Index into playlist of the node being played. When the list runs out, finishNodeAndAdvance
	 * puts it back to the last index so later lookups still find a node.
	 */
	private int nodeIndex = 0;
	/**
	 * Set after the last node finishes or a zero-length node has been sent. It turns
	 * finishNodeAndAdvance into a no-op and ends play's pass early, until reset clears it.
	 */
	private boolean ended = false;
	/**
	 * Scratch buffer for chunked direct writes. ensureBuffer grows it to at least the current
	 * chunk size and never shrinks it.
	 */
	private byte[] chunkBuffer = null;
	/**
	 * Reused five-slot message header for direct writes: slot 0 is the message type (8 with the
	 * audio response object, 18 with the data one), slot 1 the body length and slot 2 the low 32
	 * bits of the timecode.
	 */
	private int[] header = null;
	/**
	 * Guards bufferTime on its own, apart from the stream lock that covers the rest of the player
	 * state.
	 */
	private Object bufferTimeLock = null;
	private int bufferTime = 0;
	/**
	 * Cleared only by shutdown. Every locked checkpoint in play, and length, size and
	 * updateLoggingValues before opening a reader, stop when it is false.
	 */
	private boolean active = true;
	/**
	 * Copied from the stream's file player in startPlay. When false, play writes a fixed
	 * minWriteBuffer ahead each pass instead of the lag-based amount.
	 */
	private boolean throttled = true;
	/**
	 * True after a start, seek or unpause notice has been sent. Whichever path ends the node sends
	 * a stop only if this is set and then clears it, so each start is answered by at most one
	 * stop.
	 */
	private boolean playStopPending = false;
	
	// throttle configuration
	private boolean bypassVideoFilter = false;
	/**
	 * Millisecond thresholds on the estimated client lead: above low, mid and high, play picks
	 * video filter 3, 1 and 0. Each can be overridden by a stream property.
	 */
	private int videoThresholdLow = 1000;
	private int videoThresholdMid = 2000;
	private int videoThresholdHigh = 3000;
	/**
	 * Lead in milliseconds above which audio filtering turns on. It defaults to the high video
	 * threshold unless its own property is set.
	 */
	private int audioThreshold = 3000;
	/**
	 * Number of write passes since a start that must pass before any filtering can apply.
	 */
	private int minSendSeqCount = 2;
	/**
	 * Configured defaults for the minimum buffer, minimum write lead and tolerance. play copies
	 * them into the working values at each start.
	 */
	private int defaultBufferTime = 2000;
	private int defaultWriteWindow = 2000;
	private int defaultTolerance = 1000;
	/**
	 * Working values used by the pacing logic. play lowers them to fixed small values when the
	 * client has set no buffer time.
	 */
	private int minBufferTime = 0;
	private int minWriteBuffer = 0;
	private int writeWindow = 0;
	/**
	 * Upper bound, in milliseconds, on how far past the start or last timecode one pass may write;
	 * 8000 unless a property sets it.
	 */
	private int maxTimecode = (8 * 1000);
	
	// tracking last sent packets
	private long trackerCounter = 0L;
	/**
	 * Sequence of the tracker created at the last start or seek, and -1 after a full reset. play
	 * compares the client's acknowledged tracker against it to tell whether the client has reached
	 * data from that start.
	 */
	private long lastTrackerTime = -1L;
	/**
	 * Newest tracker. The list runs from newest to oldest through next, and play cuts it off at
	 * entries older than the one the client acknowledged.
	 */
	private PlaylistTracker trackerHead = null;
	/**
	 * Video filter used by the previous pass. It is compared to log level changes and reset to 7
	 * (no filtering) on a full reset.
	 */
	private int lastVideoFilter = 7;
	private long lastTimestamp = 0L;
	/**
	 * Limit on flagged trackers awaiting acknowledgement; seek and unpause are refused above it,
	 * and 0 or less disables the check.
	 */
	private int maxPendingTrackers = 4;
	
	// pending dynamic stream switch
	private AtomicReference<PlaylistSwitch> pendingSwitch = new AtomicReference<PlaylistSwitch>(null);

	/**
	 * Decided once, on the first play pass, when useBurstCheck is set. Only when it is true do
	 * sendBurstStart and sendBurstEnd write anything.
	 */
	private boolean burstCapable = false;
	private boolean useBurstCheck = true;
	/**
	 * Makes the burst capability check run only on the first pass.
	 */
	private boolean firstPlay = true;
	
	/**
	 * Record of one write pass: bytes written, first and last timecode sent, the buffer time in
	 * effect, and whether the pass began a start or seek. The client's write listener keeps it
	 * under a per-stream key, so play can turn delivered bytes into a playback timecode.
	 */
	class PlaylistTracker
	{
		long packetCount = 0L;
		long firstTC = -1L;
		long lastTC = -1L;
		long sequence = 0L;
		/**
		 * True for trackers made on a start pass. play and countPendingTrackers count these as
		 * pending requests until the client moves past them.
		 */
		boolean flagged = false;
		int bufferTime = 0;
		PlaylistTracker next = null;
		
		public PlaylistTracker()
		{
			// Numbering comes from the enclosing player, so sequences are unique and increasing
			// within one player.
			sequence = ++trackerCounter;
		}
	}

	/**
	 * Holder for a requested switch to another asset. switchName creates it and play consumes it
	 * once.
	 */
	class PlaylistSwitch
	{
		String name = null;
		String path = null;
		String streamExt = null;
		String queryStr = null;
		double playStart = 0.0;
		double playLen = 0.0;
		int playReset = 0;

		public PlaylistSwitch(String name, String path, String streamExt, String queryStr, double playStart, double playLen, int playReset)
		{
			this.name = name;
			this.path = path;
			this.streamExt = streamExt;
			this.queryStr = queryStr;
			this.playStart = playStart;
			this.playLen = playLen;
			this.playReset = playReset;
		}

		@Override
		public String toString()
		{
			// Builds a log label around the target name.
			return FileChunk.toString(975 / 141, "") + name + Base64.getChars("", 86 - 6);
		}
	}
	
	/**
	 * Reads tuning values from the stream's properties, each falling back to the field's default,
	 * then derives the working buffer values and the cursor's seek targets. Unknown seek target
	 * names are logged as errors and leave the defaults in place. A null stream skips all property
	 * reading.
	 */
	public PlaylistPlayer(Playlist pl, IMediaStream stream)
	{
		this.playlist = pl;
		this.stream = stream;
		header = new int[5];
		bufferTimeLock = new Object();
		
		// Initial node state is set under the stream lock, the same lock every other entry point
		// uses for this state.
		synchronized (this.stream)
		{
			nodeIndex = 0;
			ended = false;
			cursor.setFirstStream(true);
		}

		// The logger is kept only when debug is on, so the null checks below skip building debug
		// strings.
		WMSLogger logger = null;
		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		
		if (stream != null)
		{
			WMSProperties props = stream.getProperties();
			String seekTarget = props.getPropertyStr(Base64.getChars("", 106 - 81), null);
			String seekVideoTarget = props.getPropertyStr(FileChunk.toString(51 * 61, ""), null);
			
			bypassVideoFilter = props.getPropertyBoolean(FileChunk.toString(53 + 89, ""), bypassVideoFilter);
			videoThresholdLow = props.getPropertyInt(Base64.getChars("", 8 + 18), videoThresholdLow);
			videoThresholdMid = props.getPropertyInt(FileChunk.toString(6 + 84, ""), videoThresholdMid);
			videoThresholdHigh = props.getPropertyInt(FileChunk.toString(-64 - 8, ""), videoThresholdHigh);
			
			// Audio threshold starts equal to the high video threshold, so it only differs when
			// its own property is present.
			audioThreshold = videoThresholdHigh;
			audioThreshold = props.getPropertyInt(FileChunk.toString(9 + 114, ""), audioThreshold);
			
			minSendSeqCount = props.getPropertyInt(Base64.getChars("", 4 - -57), minSendSeqCount);
			maxPendingTrackers = props.getPropertyInt(Base64.getChars("", 41 * 57), maxPendingTrackers);

			defaultBufferTime = props.getPropertyInt(Base64.getChars("", 820 / 170), defaultBufferTime);
			defaultWriteWindow = props.getPropertyInt(Base64.getChars("", 771 / 113), defaultWriteWindow);
			defaultTolerance = props.getPropertyInt(Base64.getChars("", 96 + 99), defaultTolerance);
			maxTimecode = props.getPropertyInt(Base64.getChars("", -54 - 26), maxTimecode);
			
			useBurstCheck = props.getPropertyBoolean(FileChunk.toString(85 - 74, ""), useBurstCheck);
			
			// Working values start at the configured defaults; play resets them at each start.
			minBufferTime = defaultBufferTime;
			minWriteBuffer = defaultWriteWindow;
			writeWindow = defaultTolerance;

			if (logger != null)
			{
				logger.debug(FileChunk.toString(18 - 16, "") + bypassVideoFilter);
				logger.debug(FileChunk.toString(58 - -1, "") + videoThresholdLow);
				logger.debug(FileChunk.toString(89 + 21, "") + videoThresholdMid);
				logger.debug(FileChunk.toString(11 + 10, "") + videoThresholdHigh);
				logger.debug(Base64.getChars("", 23 - -42) + audioThreshold);
				logger.debug(Base64.getChars("", -16 - -31) + minSendSeqCount);
				logger.debug(Base64.getChars("", 17 + 94) + maxPendingTrackers);
				logger.debug(FileChunk.toString(-13 - -14, "") + defaultBufferTime);
				logger.debug(Base64.getChars("", 43 * 29) + defaultWriteWindow);
				logger.debug(Base64.getChars("", -42 - 2) + defaultTolerance);
				logger.debug(Base64.getChars("", -41 - -55) + maxTimecode);
			}
			
			// Each recognised seek target sets both the general and the video seek target as a
			// pair; an unrecognised value only logs an error.
			if (seekTarget != null)
			{
				if (seekTarget.trim().equalsIgnoreCase(Base64.getChars("", 26 + 70)))
				{
					cursor.setSeekTarget(1);
					cursor.setSeekVideoTarget(3);
				}
				else if (seekTarget.trim().equalsIgnoreCase(Base64.getChars("", 107 + 2)))
				{
					cursor.setSeekTarget(3);
					cursor.setSeekVideoTarget(2);					
				}
				else if (seekTarget.trim().equalsIgnoreCase(FileChunk.toString(41 * 47, "")))
				{
					cursor.setSeekTarget(4);
					cursor.setSeekVideoTarget(1);					
				}
				else
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.toString(1170 / 182, "") + seekTarget);
				}
				
				if (logger != null)
				{
					logger.debug(FileChunk.toString(-53 - 1, "") + seekTarget);
				}
			}
			
			// The video seek target can be overridden on its own. It is checked after the general
			// target, so its value wins.
			if (seekVideoTarget != null)
			{
				if (seekVideoTarget.equalsIgnoreCase(Base64.getChars("", 1 + 114)))
				{
					cursor.setSeekVideoTarget(3);
				}
				else if (seekVideoTarget.equalsIgnoreCase(FileChunk.toString(20 + 21, "")))
				{
					cursor.setSeekVideoTarget(1);
				}
				else if (seekVideoTarget.equalsIgnoreCase(FileChunk.toString(792 / 140, "")))
				{
					cursor.setSeekVideoTarget(2);
				}
				else
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.toString(17 * 19, "") + seekVideoTarget);					
				}

				if (logger != null)
				{
					logger.debug(FileChunk.toString(34 - -43, "") + seekVideoTarget);
				}
			}
		}
	}
		
	/**
	 * Asks the client to compare its version against an empty version list; a non-negative result
	 * enables burst markers. No client means no bursting.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		boolean canBurst = false;
		IClient client = stream.getClient();
		if (client != null)
		{
			if (client.testFlashVersion(new int[] {}) >= 0)
				canBurst = true;
		}
		return canBurst;
	}

	/**
	 * Writes the stream's burst-start marker only when bursting was enabled at first play. Write
	 * failures are swallowed so the pass carries on.
	 */
	protected void sendBurstStart(OutputStream rtmpOutput, IMediaStream stream)
	{
		if (burstCapable)
		{
			byte[] message = stream.getBurstStartStop(true);
			try
			{
				rtmpOutput.write(message);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Writes the burst-stop marker under the same rule as sendBurstStart, so start and stop
	 * markers stay paired.
	 */
	protected void sendBurstEnd(OutputStream rtmpOutput, IMediaStream stream)
	{
		if (burstCapable)
		{
			byte[] message = stream.getBurstStartStop(false);
			try
			{
				rtmpOutput.write(message);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Queues a switch for the next play pass. A later call before that pass replaces the earlier
	 * request, since only the latest one is held.
	 */
	public void switchName(String name, String path, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		pendingSwitch.set(new PlaylistSwitch(name, path, streamExt, queryStr, playStart, playLen, playReset));
	}
	
	/**
	 * Publishes the node as a global log value, so a log line written before clearLogNode carries
	 * it. Each caller pairs the two around one log call.
	 */
	private final void setLogNode(PlaylistNode nodeRef)
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 452 / 87), nodeRef);		
	}
	
	/**
	 * Prefers the node published for logging and falls back to the playlist entry at nodeIndex.
	 */
	private final PlaylistNode getCurrentNode()
	{
		PlaylistNode playNode = null;
		playNode = (PlaylistNode) WMSLoggerFactory.getGlobalLogValue(FileChunk.toString(294 / 60, ""));
		if (playNode == null)
			playNode = playlist.get(nodeIndex);
		return playNode;
	}
	
	private final void clearLogNode()
	{
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(35 * 63, ""));
	}
	
	/**
	 * Reallocates only when the buffer is missing or smaller than len; old contents are not kept
	 * on growth.
	 */
	private final void ensureBuffer(int len)
	{
		boolean realloc = false;
		if (chunkBuffer == null)
			realloc = true;
		else if (chunkBuffer.length < len)
			realloc = true;
		if (realloc)
			chunkBuffer = new byte[len];
	}
	
	/**
	 * Finishes the node and moves on to the next one.
	 */
	private final int finishNode(OutputStream rtmpOutput, PlaylistNode playNode)
	{
		return finishNodeAndAdvance(rtmpOutput, playNode, true);
	}
	
	/**
	 * Closes out a node and returns the bytes written. With advance, it logs the stop event once
	 * and writes an empty audio message at the absolute timecode. It then either ends the
	 * playlist, sending completion and stop if a start is still unanswered, or moves to the next
	 * node with a fresh reader and cursor. Without advance it only sends the owed stop and resets
	 * the cursor.
	 */
	private final int finishNodeAndAdvance(OutputStream rtmpOutput, PlaylistNode playNode, boolean advance)
	{
		String streamName = playNode.getName();
		int outLen = 0;

		// Already ended, so repeated calls after the last node write nothing.
		if (ended)
			return 0;
		
		WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		if (!logger.isDebugEnabled())
			logger = null;		

		if (advance)
		{
			// Stop log event and stop action fire at most once per start, because the flag is
			// cleared here and set again only by a new play or unpause.
			if (stream.isSendPlayStopLogEvent())
			{
				setLogNode(playNode);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(
					null,
					stream, 
					Base64.getChars("", 458 / 69),
					"", 
					200, 
					streamName);
			
				clearLogNode();
				
				stream.notifyActionStop();
				stream.setSendPlayStopLogEvent(false);
			}
			
			// Advance to next item or stop
			int chunkSize = cursor.getWriteControl().getChunkSize();
			// The chunk size was taken from the client at the start of play; the buffer must hold
			// at least one chunk.
			ensureBuffer(chunkSize);

			nodeIndex++;
			// Past the last node. Example with 3 nodes: nodeIndex goes from 2 to 3, and 3 >= 3, so
			// the end branch runs.
			if (nodeIndex >= playlist.size())
			{
				// Absolute timecode is the position inside the node plus the node's offset within
				// the whole playlist.
				long tc = cursor.getLastTC() + cursor.getStartTCOffset();
				boolean send = playStopPending;
				playStopPending = false;

				if (logger != null)
					logger.debug(FileChunk.toString(-50 - 27, "") + cursor.getLastTC() + FileChunk.toString(-25 - -43, "") + tc);
				
				header[0] = 8;
				header[1] = 0;
				// Only the low 32 bits fit in the header slot, so larger timecodes wrap.
				header[2] = (int)(tc & 0x00000000FFFFFFFFL);
				outLen += StreamUtils.directOutput(null,
												   header,
												   true,
												   stream.getSrc(),
												   rtmpOutput,
												   stream.getRespAMFAudioObj(),
												   chunkBuffer,
												   chunkSize);

				// Completion status (code 2) and stop go out only if a start, seek or unpause is
				// still unanswered.
				if (send)
				{
					outLen += stream.sendPlayStatus(rtmpOutput, tc, 2, 0, 0);

					if (logger != null)
						logger.debug(Base64.getChars("", 11 + 114) + cursor.getLastTC() + FileChunk.toString(39 * 41, "") + tc);
					
					outLen += stream.sendPlayStop(rtmpOutput, tc, streamName);
				}

				// Keeps nodeIndex a valid index so later lookups still reach the last node.
				nodeIndex = playlist.size()-1;
				ended = true;					
			}
			else
			{
				// More nodes remain: the owed stop is dropped and the client gets a status with
				// code 1 instead.
				long tc = cursor.getLastTC() + cursor.getStartTCOffset();
				playStopPending = false;

				if (logger != null)
					logger.debug(FileChunk.toString(-58 - -59, "") + cursor.getLastTC() + Base64.getChars("", 28 + 3) + tc);
					
				header[0] = 8;
				header[1] = 0;
				header[2] = (int) (tc & 0x00000000FFFFFFFFL);
				outLen += StreamUtils.directOutput(null,
												   header,
												   true,
												   stream.getSrc(),
												   rtmpOutput,
												   stream.getRespAMFAudioObj(),
												   chunkBuffer,
												   chunkSize);
				// Sends play status with code 1, where the end-of-playlist path uses 2.
				outLen += stream.sendPlayStatus(rtmpOutput, tc, 1, 0, 0);

				// The next node needs its own reader, which play creates and opens lazily. The
				// cursor is reset and marked to start and to resend absolute timecodes, so the
				// next pass begins the new node with a start notice.
				if (mediaReader != null)
					mediaReader.close();
				mediaReader = null;
				cursor.reset();
				cursor.setStartPlaying(true);
				cursor.setSendAbsAudioTC(true);
				cursor.setSendAbsVideoTC(true);
				cursor.setSendAbsBroadcastTC(true);
			}
		}
		else
		{
			// Stop without advancing: only the owed stop is sent, and the node index stays where
			// it is.
			long tc = cursor.getLastTC() + cursor.getStartTCOffset();
			boolean send = playStopPending;
			playStopPending = false;
			
			if (send)
			{
				if (logger != null)
					logger.debug(Base64.getChars("", 1164 / 222) + cursor.getLastTC() + FileChunk.toString(33 * 25, "") + tc);

				outLen += stream.sendPlayStop(rtmpOutput, tc, streamName);
			}
			cursor.reset();
		}
		return outLen;
	}

	/**
	 * Interrupts any pass, marks the player inactive and closes the reader. play checks active
	 * under the same lock and stops at its next checkpoint.
	 */
	public void shutdown()
	{
		synchronized (stream)
		{
			cursor.setInterruptPlay();
			active = false;
			if (mediaReader != null)
				mediaReader.close();
			mediaReader = null;
		}
	}

	/**
	 * With resetIndex, rewinds to the first node, drops the reader and the tracker history, and
	 * flags the cursor so the next start sends a play reset. In both cases ended is cleared so
	 * play can run again.
	 */
	public void reset(boolean resetIndex)
	{
		synchronized (stream)
		{
			if (resetIndex)
			{
				nodeIndex = 0;
				if (mediaReader != null)
					mediaReader.close();
				mediaReader = null;
				cursor.setFirstStream(true);
				cursor.setPlaylistReset(true);
				cursor.setLastTC(0L);
				lastTrackerTime = -1L;
				trackerHead = null;
				lastVideoFilter = 7;
			}
			ended = false;
		}
	}
	
	/**
	 * Marks the cursor so the next pass runs the start branch with a buffer fill.
	 */
	public void playStart()
	{
		synchronized (stream)
		{
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
		}
	}
	
	/**
	 * Sends the reader's metadata at the given timecode. First a data message built by
	 * ResponseFunction with a one-entry object goes out, then each metadata buffer as a type 18
	 * message. The bytes of each buffer are added to sendResults[4] and counted in sendResults[5];
	 * the leading message counts only in the return value. Returns 0 when there is no reader.
	 */
	public int sendMetadata(OutputStream output, long[] sendResults, AMFObj respAMFDataObj, long timecode)
	{
		if (mediaReader == null)
			return 0;
		
		int outputLen = 0;
		List<ByteBuffer> reqMetaData = mediaReader.getMetadata();
		if (reqMetaData != null)
		{
			int chunkSize = cursor.getWriteControl().getChunkSize();
			ensureBuffer(chunkSize);
			
			byte dataBuffer[] = null;

			ResponseFunction ob = new ResponseFunction(stream.getClient(),stream.getRespAMFDataObj());
			ob.createSeekMessage(FileChunk.toString(-17 - 62, ""));
			ob.setSrc(stream.getSrc());
			ob.setType(18);
			ob.setTimecode(timecode);

			AMFDataObj obResp1 = new AMFDataObj();
			AMFDataItem dataSeekEnd = new AMFDataItem(FileChunk.toString(455 / 113, ""));
			obResp1.put(FileChunk.toString(501 / 96, ""), dataSeekEnd);
			ob.addBody(obResp1);
			outputLen += ob.write(output,true,chunkSize);
			
			for (ByteBuffer msg : reqMetaData)
			{
				// Sends the whole backing array as the body, regardless of the buffer's position
				// and limit.
				dataBuffer = msg.array();

				//create amf data stream
				header[0] = 18;
				header[1] = dataBuffer.length;
				header[2] = (int) (timecode & 0x00000000FFFFFFFFL);

				int len = StreamUtils.directOutput(
					dataBuffer,
					header,
					true, 
					stream.getSrc(),
					output,
					respAMFDataObj,
					chunkBuffer, 
					chunkSize);
				outputLen += len;
				sendResults[4] += len;
				sendResults[5] += 1;
			}
		}
		return outputLen;
	}
	
	/**
	 * Creates and initialises a reader for the node without opening it.
	 */
	private final IMediaReader createReader(PlaylistNode playNode)
	{
		return openReader(playNode, false);
	}
	
	/**
	 * Picks a reader by the node's lowercased extension from the virtual host's reader set,
	 * initialises it with the application's storage path and the node name, and opens it when
	 * asked. Returns null when no reader serves that extension.
	 */
	private final IMediaReader openReader(PlaylistNode playNode, boolean open)
	{
		String streamExt = playNode.getStreamExt().toLowerCase();
		IMediaReader mReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(),
								stream.getStreams().getVHost().getMediaReaders(),
								streamExt);
		if (mReader != null)
		{
			IApplicationInstance ainfo = stream.getStreams().getAppInstance();
			String streamPath = ainfo.getStreamStoragePath();
			mReader.init(ainfo, stream, playNode.getStreamExt(), streamPath, playNode.getName());
			if (open)
				mReader.open(streamPath, playNode.getName());
		}
		return mReader;
	}

	/**
	 * Fills in the node's start and stop timecodes when they are not yet valid, opening a
	 * temporary reader to snap them to the file, and returns stop minus start, never below 0.
	 * Example: playStart 5000 and playLen 10000, with seeks snapping to 4800 and 15200, give
	 * 10400. The resolved values stay on the node, so later calls need no file access.
	 */
	private final long getNodeDuration(PlaylistNode playNode)
	{
		long nodeDuration = 0L;
		IMediaReader mReader = null;
		
		if (!playNode.isStartTCValid())
		{
			long startTC = 0L;
			// With no start offset the node starts at 0, without opening the file.
			if (playNode.getPlayStart() > 0.0)
			{
				startTC = Math.round(playNode.getPlayStart());
				if (mReader == null)
					mReader = openReader(playNode, true);
				// Seek mode 1 for the start, the same mode play uses when it seeks to a node's
				// start.
				PlaylistSeekResult seekRes = mReader.seek(startTC, 1); 
				if (seekRes != null)
					startTC = seekRes.getResultTimecode();
				if (mReader != null)
					mReader.close();
				mReader = null;
			}
			playNode.setStartTC(startTC);
		}

		if (!playNode.isStopTCValid())
		{
			long stopTC = 0L;
			if (playNode.getPlayLen() > 0.0)
			{
				long calcStartTC = 0L;
				if (playNode.getPlayStart() > 0.0)
					calcStartTC = Math.round(playNode.getPlayStart());
				// Stop is the requested start plus the requested length, then snapped by a mode-4
				// seek.
				stopTC = calcStartTC + Math.round(playNode.getPlayLen());

				if (mReader == null)
					mReader = openReader(playNode, true);
				PlaylistSeekResult seekRes = mReader.seek(stopTC, 4); 
				if (seekRes != null)
					stopTC = seekRes.getResultTimecode();
				if (mReader != null)
					mReader.close();
				mReader = null;
			}
			else
			{
				stream.getStreams().getAppInstance().getStreamStoragePath();
				if (mReader == null)
					mReader = openReader(playNode, true);
				// No length given, so the node runs to the end of the file.
				stopTC = mReader.getDuration();
				if (mReader != null)
					mReader.close();
				mReader = null;
			}
			
			playNode.setStopTC(stopTC);
		}
					
		// A negative span is treated as zero so it cannot shrink playlist offsets.
		nodeDuration = playNode.getStopTC() - playNode.getStartTC();
		if (nodeDuration < 0L)
			nodeDuration = 0L;		
		return nodeDuration;
	}
	
	/**
	 * Offset that maps a timecode inside the node to a playlist-wide one: the sum of earlier
	 * nodes' durations minus this node's own start. Example: earlier durations 10000 and 20000,
	 * and a node start of 3000, give 27000, so node timecode 3000 becomes 30000.
	 */
	public long getNodeOffset(Playlist playlist, int nodeIndex)
	{
		long nodeOffset = 0L;
		for (int i = 0; i < nodeIndex; i++)
		{
			// May open each earlier node's file the first time, because getNodeDuration resolves
			// missing timecodes.
			long duration = getNodeDuration(this.playlist.get(i));
			nodeOffset += duration;
		}
		nodeOffset -= this.playlist.get(nodeIndex).getStartTC();
		return nodeOffset;
	}
	
	/**
	 * Reuses a tracker already made in the same pass, so a start and its write record share one
	 * sequence. The flag is applied only when a new one is created.
	 */
	private final PlaylistTracker getOrCreateTracker(PlaylistTracker reuseTracker, boolean flag)
	{
		PlaylistTracker tracker = reuseTracker;
		if (tracker == null)
		{
			tracker = new PlaylistTracker();
			tracker.flagged = flag;
		}
		return tracker;
	}
	
	/**
	 * Counts flagged trackers whose sequence is at or above the one the client last acknowledged,
	 * walking from the entry after trackerHead. With no acknowledged tracker the bound stays -1,
	 * so every flagged entry after the head counts. Errors are logged and the count so far is
	 * returned.
	 */
	private final int countPendingTrackers(IMediaStream stream)
	{
		int pendingTrackers = 0;
		try
		{
			long clientSequence = -1L;
			if (stream != null)
			{
				// Key is built from the stream's source id, so each stream on the client has its
				// own entry.
				String trackerKey = Base64.getChars("", 59 * 57) + stream.getSrc();
				Client client = (Client)stream.getClient();
				if (client != null)
				{
					ClientWriteListener cwl = client.getWriteListener();
					if (cwl != null)
					{
						ClientResponseTracker trackers = cwl.getLastTracker();
						if (trackers != null)
						{
							PlaylistTracker playlistTracker = (PlaylistTracker)trackers.getInfo(trackerKey);
							if (playlistTracker != null)
								clientSequence = playlistTracker.sequence;
						}
					}
				}
			}
			
			if (trackerHead != null)
			{
				PlaylistTracker tracker = trackerHead.next;
				// Stops at the first tracker older than the acknowledged one; the list is newest
				// first, so every later entry is older still.
				while (tracker != null && tracker.sequence >= clientSequence)
				{
					if (tracker.flagged)
						pendingTrackers++;
					tracker = tracker.next;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.toString(53 * 15, "") + e.toString());
		}
		return pendingTrackers;
	}
	
	/**
	 * Runs one write pass for the current node and returns the bytes written. It opens the node if
	 * needed and applies a queued switch. On a start it sends notices and fills the buffer;
	 * otherwise it writes packets up to a paced maximum timecode, then finishes the node if its
	 * end was reached. The pass is then recorded as a tracker for the client's write listener. The
	 * loop body runs at most once, and break is the exit from any step.
	 */
	public int play(IMediaStream stream, OutputStream rtmpOutput, AMFObj respAMFAudioObj, AMFObj respAMFVideoObj, AMFObj respAMFDataObj, long[] sendResults)
	{
		// An empty or missing playlist writes nothing and never enters the reader.
		if (playlist == null)
			return 0;
		if (playlist.size() <= 0)
			return 0;

		WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		if (!logger.isDebugEnabled())
			logger = null;		
		
		// enterReader and leaveReader bracket the pass. Only the early returns before this point
		// skip the leave, because they never entered.
		synchronized (this.stream)
		{
			if (this.cursor.isBreakLoop() || !active)
				return 0;

			this.cursor.enterReader();
		}
		
		Client client = (Client)stream.getClient();
		// Chunk size is refreshed from the client on every pass; the write control and buffer
		// helpers read it from the cursor.
		this.cursor.getWriteControl().setChunkSize(client.getSendChunkSize());
		int streamSendResult = 0;
		
		// Snapshots for the closing debug log; -1 means the step that sets them did not run on
		// this pass.
		int localVideoFilter = -1;
		long localLag = -1;
		long localDelay = -1;
		long localSeqCount = -1;
		PlaylistWriteControl writeControl = null;
		PlaylistReaderWriteResults writeResults = null;
		PlaylistTracker tracker = null;
		ClientWriteListener writeListener = client.getWriteListener();
		String trackerKey = FileChunk.toString(66 - 57, "") + stream.getSrc();

		// The node index may move between passes through seek or finishNode, so the node is looked
		// up again on each call.
		PlaylistNode playNode = playlist.get(this.nodeIndex);
		// single pass; every path leaves through a break
		while (true)
		{
			if (playNode == null)
				break;
			
			if (mediaReader == null)
				mediaReader = createReader(playNode);
				
			if (mediaReader == null)
				break;
					
			if (!mediaReader.isOpen())
			{
				synchronized (this.stream)
				{
					if (this.cursor.isBreakLoop() || !active)
						break;

					// The cursor is reset before opening so the newly opened file starts from
					// clean state.
					this.cursor.reset();

					// Open the node
					IApplicationInstance ainfo = this.stream.getStreams().getAppInstance();
					String streamPath = ainfo.getStreamStoragePath();
					try
					{	
						mediaReader.open(streamPath, playNode.getName());
						
						this.cursor.setStartPlaying(true);
						// Stream-not-found is sent once per node and remembered on the node, so
						// later retries do not repeat it.
						if (!mediaReader.isOpen() && !playNode.isSentStreamNotFound())
						{
							streamSendResult += this.stream.sendStreamNotFound(playNode.getName());
							playNode.setSentStreamNotFound(true);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.toString(34 - 10, "") + streamPath + "" + playNode.getName() + FileChunk.toString(49 * 59, "") + e.toString());
						e.printStackTrace();
					}
					
					// A node that cannot be opened is finished and skipped, which advances the
					// playlist for the next pass.
					if (!mediaReader.isOpen())
					{
						streamSendResult += finishNode(rtmpOutput, playNode);
						break;
					}
				}
			}

			long maxTC = 0L;
			long currentTime = 0L;
			
			writeControl = cursor.getWriteControl();
			// Write limits and filters from the previous pass are cleared before this pass sets
			// its own.
			writeControl.reset();
			writeResults = cursor.getWriteResults();
			
			FastPlaySettings fastPlaySettings = this.stream.getFastPlaySettings();
			boolean fastPlay = fastPlaySettings != null;
			// A playReset above 1 is passed to every write call of this pass.
			boolean reset = playNode.getPlayReset() > 1;
			boolean canBurst = this.stream.getClient().getProtocol() == 1;
			boolean burstStarted = false;

			//check to see if this client can burst
			if (firstPlay)
			{
				if (useBurstCheck)
					burstCapable = isBurstCapable(this.stream);
				firstPlay = false;
			}
			
			//check for pending transition to new asset
			PlaylistSwitch pendingSwitchInfo = pendingSwitch.getAndSet(null);
			if (pendingSwitchInfo != null)
			{
				// Opens the target asset through a temporary node that carries only its name and
				// extension.
				PlaylistNode nextPlayNode = new PlaylistNode();
				nextPlayNode.setName(pendingSwitchInfo.name);
				nextPlayNode.setStreamExt(pendingSwitchInfo.streamExt);
				IMediaReader nextMediaReader = openReader(nextPlayNode, true);
				
				// Set the correct position for the transition
				if (nextMediaReader != null)
				{
					long currentAudioTC = cursor.getLastTC();
					long currentVideoTC = cursor.getLastVideoTC();
					
					// Play switch before we ever played the current file
					if (currentAudioTC <= 0L)
					{
						playNode.setName(pendingSwitchInfo.name);
						playNode.setStreamExt(pendingSwitchInfo.streamExt);
						if (mediaReader != null)
							mediaReader.close();
						mediaReader = nextMediaReader;
						nextMediaReader = null;
					}
					else if (currentAudioTC <= 0L || currentVideoTC > 0L)
					{
						// Seek to same location in new file
						if (logger != null)
							logger.debug(Base64.getChars("", 683 / 168) + currentVideoTC);

						IMediaReaderStreamPosition switchVideoPosition = null;
						PlaylistSeekResult seekResult = nextMediaReader.seek(currentVideoTC, 2);
						if (seekResult != null)
						{
							if ((switchVideoPosition = seekResult.getVideoStreamPos()) != null)
							{
								long switchTC = seekResult.getResultVideoTimecode();

								if (logger != null)
									logger.debug(Base64.getChars("", 116 + 95) + currentVideoTC + "" + switchTC);

								// Write the current file's packets up to the switch point
								writeControl.setMaxTC(switchTC);
								
								streamSendResult += mediaReader.writePackets(
										stream,
										rtmpOutput,
										respAMFAudioObj,
										respAMFVideoObj,
										respAMFDataObj,
										cursor,
										writeControl,
										writeResults,
										sendResults,
										fastPlaySettings,
										reset);

								cursor.incSendSeqCount();
								// Filtered video may have dropped frames, so the next video
								// written must start at a key frame.
								if (writeControl.getVideoFilter() != 7)
									cursor.setWaitForKeyFrame(true);
								if (cursor.isDelayedFillBuffer())
									cursor.setDelayedFillBuffer(false);

								if (logger != null)
									logger.debug(Base64.getChars("", 1528 / 244));

								playNode.setName(pendingSwitchInfo.name);
								playNode.setStreamExt(pendingSwitchInfo.streamExt);
								if (mediaReader != null)
									mediaReader.close();
																														
								mediaReader = nextMediaReader;
								nextMediaReader = null;

								// The new reader continues from the found video position, and
								// sample descriptions are reset so the new file's descriptions are
								// taken as new.
								mediaReader.setStreamPosition(switchVideoPosition);
								// Send VOD Play Switch
								this.stream.sendVODPlaySwitch(rtmpOutput, pendingSwitchInfo.name, switchTC);
								cursor.resetSampleDesc();
							}
						}
					}
					
					// Closes the new reader when it was not adopted, for example when the seek
					// found no video position or only audio had been sent.
					if (nextMediaReader != null)
						nextMediaReader.close();
					nextMediaReader = null;
				}
			}
			
			//wrote video and audio packets
			boolean wroteFill = false;
			boolean fillBuffer = false;
			boolean hitEnd = false;
			IMediaReaderStreamPosition currentStreamPos = null;
			
			// Start branch: runs after startPlay, seekInternal, playStart, a node advance or a
			// newly opened file.
			if (cursor.isStartPlaying())
			{
				synchronized (this.stream)
				{
					if (this.cursor.isBreakLoop() || !active)
						break;

					cursor.setFastPlaySettings(fastPlaySettings);
					// A pending playlist reset is announced once, before the start notice.
					if (cursor.isPlaylistReset())
					{
						// Send PlayReset
						streamSendResult += this.stream.sendPlayReset(rtmpOutput, playNode.getName());
						cursor.setPlaylistReset(false);
					}

					long startTC = 0L;
					long oldTC = -1L;

					// The seek type decides the start position and which notice goes out: plain
					// start, seek or unpause.
					int seekType = cursor.getSeekType();
					switch (seekType)
					{
						case SEEKTYPE_NONE:
						{
							// Plain start: seek to the node's requested start when one is set or
							// the node's duration is 0. A null seek result falls back to the
							// file's beginning at timecode 0.
							if (playNode.getPlayStart() > 0.0 || playNode.getDuration() == 0)
							{
								startTC = Math.round(playNode.getPlayStart());

								long pre = System.currentTimeMillis();
								PlaylistSeekResult seekRes = mediaReader.seek(startTC, 1);
								long post = System.currentTimeMillis();

								if (seekRes == null)
								{
									startTC = 0L;
									mediaReader.rewind();
								}
								else
								{
									// Target 1 positions at the video key frame when one is valid,
									// otherwise at the general result, and keeps the video
									// position for a generated key frame only when the node has no
									// length limit. Targets 3 and 4 start at the general result
									// and always keep the video position.
									switch (cursor.getSeekTarget())
									{
										case 1:
										{
											IMediaReaderStreamPosition videoPos = seekRes.getVideoStreamPos();
											if (videoPos == null || !videoPos.isValid())
											{
												startTC = seekRes.getResultTimecode();
												mediaReader.setStreamPosition(seekRes.getStreamPos());
											}
											else
											{
												startTC = seekRes.getResultVideoTimecode();
												mediaReader.setStreamPosition(seekRes.getVideoStreamPos());
											}
											currentStreamPos = null;
											if (playNode.getPlayLen() == 0.0)
												currentStreamPos = videoPos;
											break;
										}
										case 3:
										{
											startTC = seekRes.getResultTimecode();
											currentStreamPos = seekRes.getVideoStreamPos();
											mediaReader.setStreamPosition(seekRes.getStreamPos());
											break;
										}
										case 4:
										{
											startTC = seekRes.getResultTimecode();
											currentStreamPos = seekRes.getVideoStreamPos();
											mediaReader.setStreamPosition(seekRes.getStreamPos());
											break;
										}
									}
								}

								if (logger != null)
									logger.debug(Base64.getChars("", 55 * 57) + (post - pre) + Base64.getChars("", 35 + 57) + startTC);

								// For a plain start the requested and the resulting location are
								// stored as the same value.
								cursor.setSeekReqLocation(startTC);
								cursor.setSeekResLocation(startTC);
							}

							//check startTC with TCOffset adjust
							if (startTC + cursor.getStartTCOffset() < 0)
								startTC = -cursor.getStartTCOffset();

							//set fill buffer flag
							cursor.setFillBuffer(true);

							//check length to see if we need end TC
							oldTC = -1L;
							// The actual start goes on the node and the end mark is cleared; a
							// requested length sets it again below through a mode-4 seek. Before
							// this, startTC was clamped so that startTC plus offset is never
							// negative.
							playNode.setStartTC(startTC);
							cursor.setEndTC(-1L);
							if (playNode.getPlayLen() > 0.0)
							{
								long calcStartTC = 0L;
								if (playNode.getPlayStart() > 0.0)
									calcStartTC = Math.round(playNode.getPlayStart());
								oldTC = calcStartTC + Math.round(playNode.getPlayLen());

								PlaylistSeekResult seekRes = mediaReader.seek(oldTC, 4);
								if (seekRes != null)
									oldTC = seekRes.getResultTimecode();

								cursor.setEndTC(oldTC);
								playNode.setStopTC(oldTC);
							}
							else if (playNode.getPlayLen() == 0)
							{
								// playLen of 0 marks a zero-length node: the pass sends the
								// opening frames only and then ends playback.
								hitEnd = true;
							}

							//reset the abs send flags
							cursor.setSendAbsVideoTC(true);
							// Absolute timecodes are resent for every track at the start of the
							// node.
							cursor.setSendAbsBroadcastTC(true);
							cursor.setSendAbsAudioTC(true);
							
							// The offset is computed after the node's start is stored, because
							// getNodeOffset subtracts the node's own start.
							cursor.setStartTCOffset(getNodeOffset(playlist, nodeIndex));
							if (fastPlaySettings != null)
							{
								fastPlaySettings.setStartTC(startTC);
								fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
							}
							
							// A stop still owed for an earlier start is sent first, with timecode
							// -1, and the stop log event is written for that node.
							if (playStopPending)
							{
								PlaylistNode nodeRef = cursor.getNode();
								if (nodeRef != null)
								{
									streamSendResult += this.stream.sendPlayStop(rtmpOutput, -1L, nodeRef.getName());
									setLogNode(nodeRef);
									
									WMSLoggerFactory.getLogger(ModuleCore.class).info(
										null,
										stream, 
										FileChunk.toString(505 / 114, ""),
										"", 
										200, 
										nodeRef.getName());

									clearLogNode();
									stream.notifyActionStop();
								}
								playStopPending = false;
							}
							
							// The start notice carries the absolute timecode; its third argument
							// is true for every start after the first stream.
							long playStartTC = startTC + cursor.getStartTCOffset();
							streamSendResult += this.stream.sendPlayStart(rtmpOutput, playNode.getName(), !cursor.isFirstStream(), playStartTC, cursor.getSeekTypes());
							// A stop is now owed for this start.
							playStopPending = true;
							break;
						}
						case SEEKTYPE_SEEK:
						{
							// Seek resume uses the position seekInternal stored. A negative value
							// is clamped to 0, then adjusted against the offset as for a plain
							// start.
							startTC = cursor.getSeekResLocation();
							currentStreamPos = cursor.getSeekVideoStreamPos();
							if (startTC < 0)
								startTC = 0;

							//check startTC with TCOffset adjust
							if (startTC + cursor.getStartTCOffset() < 0)
								startTC = -cursor.getStartTCOffset();

							// Absolute resume timecode, sent together with the requested location
							// in the seek notice.
							long stopTC = startTC + cursor.getStartTCOffset();
							
							if (fastPlaySettings != null)
							{
								fastPlaySettings.setStartTC(startTC);
								fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
							}

							streamSendResult += this.stream.sendPlaySeek(rtmpOutput, cursor.getSeekReqLocation(), stopTC, playNode.getName(), cursor.getSeekTypes());
							playStopPending = true;
							break;
						}
						case SEEKTYPE_UNPAUSE:
						{
							// Unpause resume uses the stored position, clamped the same way as a
							// seek.
							startTC = cursor.getSeekResLocation();
							currentStreamPos = cursor.getSeekVideoStreamPos();
							if (startTC < 0)
								startTC = 0;

							//check startTC with TCOffset adjust
							if (startTC + cursor.getStartTCOffset() < 0)
								startTC = -cursor.getStartTCOffset();

							long unpauseTC = startTC + cursor.getStartTCOffset();

							if (fastPlaySettings != null)
							{
								fastPlaySettings.setStartTC(startTC);
								fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
							}

							streamSendResult += this.stream.sendUnpauseNotify(rtmpOutput, unpauseTC, playNode.getName(), cursor.getSeekTypes());
							playStopPending = true;
							break;
						}
					}

					// The play action and the start log fire only for a plain start or when no
					// seek type was recorded, so seeks do not count as new plays.
					List seekTypes = cursor.getSeekTypes();
					if (seekTypes.size() == 0 || seekTypes.contains(SEEKTYPE_NONE))
					{
						stream.notifyActionPlay(playNode.getName(), playNode.getPlayStart(), playNode.getPlayLen(), playNode.getPlayReset());
						stream.setSendPlayStopLogEvent(true);					
						WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(79 + 72, ""), new Long(startTC));
						setLogNode(playNode);
						
						WMSLoggerFactory.getLogger(ModuleCore.class).info(
							null,
							stream, 
							FileChunk.toString(92 - 3, ""),
							"", 
							200, 
							playNode.getName());
						clearLogNode();
					}

					// A disconnected client ends the pass before any media is written.
					if (!client.isConnected())
						break;
					
					minBufferTime = defaultBufferTime;
					minWriteBuffer = defaultWriteWindow;
					writeWindow = defaultTolerance;
					// With no client buffer time, fixed smaller windows apply: a 1000 ms buffer, a
					// 1000 ms write minimum and a 500 ms tolerance.
					if (getBufferTime() <= 0)
					{
						minBufferTime = 1000;
						minWriteBuffer = 1000;
						writeWindow = 500;
						WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.getChars("", 29 + 106));
					}
					
					// Every per-node timecode starts at startTC, and seek state and codec configs
					// are cleared, so the next pass follows the normal write path.
					cursor.setLastAudioWasZero(false);
					cursor.resetPacketCounts();
					cursor.setNode(playNode);
					cursor.setLastAudioTC(startTC);
					cursor.setLastVideoTC(startTC);
					cursor.setLastBroadcastTC(startTC);
					cursor.setLastVideoFastTC(startTC);
					cursor.setLastTC(startTC);
					cursor.setStartTC(startTC);
					cursor.setFirstStream(false);
					cursor.setSeekType(SEEKTYPE_NONE);
					cursor.clearSeekTypes();

					cursor.setDelayedFillBuffer(false);
					cursor.setWaitForKeyFrame(false);
					cursor.setForceVideoTC(-1L);
					
					cursor.setLastSendBufferTime(0);
					cursor.setSendSeqCount(0);

					cursor.setAudioSampleDesc(-1L);
					cursor.setVideoSampleDesc(-1L);

					cursor.setLastAudioCodecConfig(null);
					cursor.setLastVideoCodecConfig(null);
					ended = false;

					// Flagged tracker for this start. Its sequence becomes lastTrackerTime, so
					// later passes can tell when the client has reached data from this start.
					tracker = getOrCreateTracker(tracker, true);
					lastTrackerTime = tracker.sequence;
						
					// Playback on the reader starts only after the cursor state has been reset.
					mediaReader.startPlayback();
					
					// An empty audio message at the absolute start timecode goes first when audio
					// is received and fast play is off, counted as one audio packet.
					if (cursor.isSendAbsAudioTC())
					{
						if (!fastPlay && this.stream.isReceiveAudio())
						{
							int chunkSize = cursor.getWriteControl().getChunkSize();
							ensureBuffer(chunkSize);

							header[0] = 8;
							header[1] = 0;
							header[2] = (int) (startTC & 0x00000000FFFFFFFFL);
							// The offset is added after the 32-bit cut, and a negative sum is
							// clamped to 0.
							header[2] += cursor.getStartTCOffset();
							if (header[2] < 0)
								header[2] = 0;

							streamSendResult += StreamUtils.directOutput(
									null,
									header,
									true, 
									stream.getSrc(),
									rtmpOutput,
									respAMFAudioObj,
									chunkBuffer, 
									chunkSize);

							writeResults.incAudioPackets();
						}

						cursor.setLastAudioTC(startTC);
						cursor.setSendAbsAudioTC(false);
					}

					// Metadata goes out at the absolute start timecode, never negative, except in
					// fast play.
					if (!fastPlay)
					{
						long metadataTC = startTC + cursor.getStartTCOffset();
						if (metadataTC < 0)
							metadataTC = 0L;
						streamSendResult += sendMetadata(rtmpOutput, sendResults, respAMFDataObj, metadataTC);
					}

					//keep track of client, buffer time set by the stream
					int lastSendBufferTime;
					synchronized (bufferTimeLock)
					{
						// Client buffer time, capped by the client's maximum when that maximum is
						// positive.
						lastSendBufferTime = getBufferTime();
						int maxSetBufferTime = client.getMaximumSetBufferTime();
						if (maxSetBufferTime > 0)
						{
							if (lastSendBufferTime > maxSetBufferTime)
								lastSendBufferTime = maxSetBufferTime;
						}
						cursor.setLastSendBufferTime(lastSendBufferTime);
					}
					
					// The fill pass sends all video and skips audio filtering.
					if (cursor.isFillBuffer())
					{
						writeControl.setVideoFilter(7);
						writeControl.setAudioFilter(false);

						if (this.stream.isPlaying() && !hitEnd)
						{
							//filling buffer, use out buffer size if > playlist buffer size
							maxTC = startTC + Math.max(lastSendBufferTime, minBufferTime);
							// The fill window is the larger of the client and minimum buffer time
							// past startTC, cut to one below the node end and to maxTimecode.
							// Example: start 0, buffer 3000, end 2000 gives 1999.
							if (cursor.getEndTC() >= 0 && maxTC > cursor.getEndTC())
							{
								maxTC = cursor.getEndTC();
								if (maxTC > 0)
									maxTC -= 1;
							}
							if (maxTC > startTC + maxTimecode)
								maxTC = startTC + maxTimecode;
							writeControl.setMaxTC(maxTC);
						}
						else
						{
							//fill buffer on pause/stop, skip audio send
							writeControl.setMaxTC(0);
							// Paused or zero-length: nothing timed is written and audio is
							// skipped, so only a generated key frame can go out.
							writeControl.setSkipAudio(true);
						}

						// A seek while playing defers the fill to the next pass and sets the
						// client to go idle at once, so the old buffer is flushed first.
						if (seekType == SEEKTYPE_SEEK && this.stream.isPlaying())
						{
							//skip write to flush old buffer
							writeControl.setMaxTC(0);
							writeControl.setSkipAudio(true);
							cursor.setDelayedFillBuffer(true);
							Client stream_client = (Client) this.stream.getClient();
							stream_client.setImmediateIdle(true);
						}
					}
					// Read while still holding the lock, so the fill below uses the value this
					// start set.
					fillBuffer = cursor.isFillBuffer();
				}
			}

			if (fillBuffer)
			{
				// The real start time and timecode anchor the pacing math of later passes.
				cursor.setRealStartTC(cursor.getStartTC());
				cursor.setRealStartTime(System.currentTimeMillis());
				localVideoFilter = writeControl.getVideoFilter();
				localLag = 0;
				localSeqCount = cursor.getSendSeqCount();
				
				long currentMaxTC = writeControl.getMaxTC();
				IMediaReaderStreamPosition writeGeneratedStreamPos = mediaReader.getStreamPosition();

				//keyframe for video/fast play
				boolean writeGeneratedKey = (currentStreamPos == null ? false : currentStreamPos.isValid());
				// A valid stored video position means a key frame is generated from it before the
				// normal fill.
				if (writeGeneratedKey)
				{
					if (!burstStarted)
					{
						sendBurstStart(rtmpOutput, stream);
						burstStarted = true;
					}

					// Position the file at the stored video position
					mediaReader.setStreamPosition(currentStreamPos);
					// A max timecode of 0 limits the write to the generated key frame, which is
					// forced to the start timecode.
					writeControl.setMaxTC(0);
					cursor.setForceVideoTC(cursor.getStartTC());
					cursor.setSeekStartStreamPos(writeGeneratedStreamPos);

					streamSendResult += mediaReader.writeGeneratedKeyFrame(
							stream,
							rtmpOutput,
							respAMFAudioObj,
							respAMFVideoObj,
							respAMFDataObj,
							cursor,
							writeControl,
							writeResults,
							sendResults,
							fastPlaySettings,
							reset);

					writeControl.setSkipAudio(false);
					cursor.setSeekStartStreamPos(null);

					// Reset to previous location to avoid resending packets
					mediaReader.setStreamPosition(writeGeneratedStreamPos);
					// Restoring the position and max timecode lets the normal fill resume where
					// the reader stood before the key frame.
					writeControl.setMaxTC(currentMaxTC);

					// Seek target 4 skips waiting for a real key frame after the generated one.
					cursor.setWaitForKeyFrame(cursor.getSeekTarget() != 4);
				}

				// With a key frame sent and nothing timed to write, only a zero-length node gets a
				// trailing empty video message; otherwise the normal fill write runs.
				if (writeGeneratedKey && currentMaxTC <= 0)
				{
					if (writeGeneratedKey && hitEnd)
					{
						if (!burstStarted)
						{
							sendBurstStart(rtmpOutput, stream);
							burstStarted = true;
						}

						streamSendResult += mediaReader.sendZeroLengthPacket(
								9, 
								0,
								false, 
								stream, 
								rtmpOutput,
								respAMFVideoObj,
								cursor,
								writeControl,
								writeResults,
								sendResults,
								false);
					}
				}
				else
				{
					if (!burstStarted)
					{
						sendBurstStart(rtmpOutput, stream);
						burstStarted = true;
					}

					streamSendResult += mediaReader.writePackets(
							stream,
							rtmpOutput,
							respAMFAudioObj,
							respAMFVideoObj,
							respAMFDataObj,
							cursor,
							writeControl,
							writeResults,
							sendResults,
							fastPlaySettings,
							reset);

					writeControl.setSkipAudio(false);
				}

				// A deferred fill does not count as a send, so the grace period before filtering
				// does not shorten.
				if (!cursor.isDelayedFillBuffer())
					cursor.incSendSeqCount();
				wroteFill = true;
			}
	
			if (cursor.isStartPlaying())
			{
				synchronized (this.stream)
				{
					if (this.cursor.isBreakLoop() || !active)
						break;

					// Only the initial empty audio went out while paused or zero-length, so the
					// fill ends with an empty audio message at header timecode 0 and, if video was
					// sent, an empty video message.
					if (wroteFill && writeResults.getAudioPackets() == 1)
					{
						if (!this.stream.isPlaying() || hitEnd)
						{
							int chunkSize = cursor.getWriteControl().getChunkSize();
							ensureBuffer(chunkSize);
	
							if (!fastPlay && this.stream.isReceiveAudio())
							{
								header[0] = 8;
								header[1] = 0;
								header[2] = 0;
	
								streamSendResult += StreamUtils.directOutput(
										null,
										header,
										false, 
										stream.getSrc(),
										rtmpOutput,
										respAMFAudioObj,
										chunkBuffer, 
										chunkSize);
							}
							if (writeResults.getVideoPackets() > 0 && this.stream.isReceiveVideo())
							{
								streamSendResult += mediaReader.sendZeroLengthPacket(
										9, 
										0,
										false, 
										stream, 
										rtmpOutput,
										respAMFVideoObj,
										cursor,
										writeControl,
										writeResults,
										sendResults,
										false);
							}
							
							// Paused streams also get control bytes of type 1.
							if (!this.stream.isPlaying())
								streamSendResult += stream.sendControlBytes(1, rtmpOutput);	
						}
					}
	
					// The start work is done; later passes take the paced write path.
					cursor.setFillBuffer(false);
					cursor.setStartPlaying(false);
		
					// Zero-length node: the owed completion and stop go out and playback ends
					// without advancing to another node.
					if (hitEnd)
					{
						boolean send = playStopPending;
						playStopPending = false;
						
						long tc = cursor.getLastTC() + cursor.getStartTCOffset();

						if (stream.isSendPlayStopLogEvent())
						{
							setLogNode(playNode);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(
								null,
								stream, 
								Base64.getChars("", 1117 / 234),
								"", 
								200, 
								playNode.getName());
							clearLogNode();

							stream.setSendPlayStopLogEvent(false);
							stream.notifyActionStop();
						}
						
						if (send)
						{
							streamSendResult += this.stream.sendPlayStatus(rtmpOutput, tc, 2, 0, 0);
							streamSendResult += this.stream.sendPlayStop(rtmpOutput, tc, playNode.getName());
						}						
						cursor.reset();
						ended = true;
					}
					else if (writeResults.isHitEnd())
					{
						// The reader hit the node's end during the fill, so the node is finished
						// and the playlist advances.
						streamSendResult += finishNode(rtmpOutput, playNode);
					}
				}
			}

			// A fill pass ends here; the paced write below runs only on later passes.
			if (wroteFill)
			{
				if (burstStarted)
					sendBurstEnd(rtmpOutput, stream);
				break;
			}
			
			if (ended)
				break;

			//next part of write loop
			long bufferAhead;
			
			synchronized (this.stream)
			{
				if (this.cursor.isBreakLoop() || !active)
					break;

				// Paused streams write nothing on later passes.
				if (!this.stream.isPlaying())
					break;
									
				//update and store client info
				int lastSendBufferTime;
				int sendBufferTime;
				synchronized (bufferTimeLock)
				{
					sendBufferTime = getBufferTime();
					int maxSetBufferTime = client.getMaximumSetBufferTime();
					if (maxSetBufferTime > 0)
					{
						if (sendBufferTime > maxSetBufferTime)
							sendBufferTime = maxSetBufferTime;
					}
					lastSendBufferTime = cursor.getLastSendBufferTime();
					cursor.setLastSendBufferTime(sendBufferTime);
				}
				
				//restart the send sequence when waiting for a delayed fill or when the buffer time grew
				currentTime = System.currentTimeMillis();
				int targetBufferTime = Math.max(minBufferTime, sendBufferTime);
				// Restarting the sequence count brings back the grace period before filtering,
				// after a deferred fill or when the client raised its buffer time.
				if (cursor.isDelayedFillBuffer() || sendBufferTime > lastSendBufferTime)
					cursor.setSendSeqCount(0);

				//use cursor startTC instead of request startTC
				long realDelay = currentTime - cursor.getRealStartTime();
				// Pacing: bufferAhead is the wall time since the start, minus the media time sent,
				// plus the target buffer. Example: 10000 ms elapsed, 9000 ms sent and a 3000 ms
				// target give 4000, so this pass may write 4000 ms past the last timecode.
				long realTC = cursor.getLastTCAdj() - cursor.getStartTC();
				
				bufferAhead = realDelay - realTC + targetBufferTime;				
				
				long realBufferLen = 0L;
				long realLag = 0L;
				int averageBufferTime = 0;
				boolean requeue = false;
				int videoFilter = 7;
				boolean audioFilter = false;
				// Lag is how far ahead the lead is beyond the target buffer; it is kept for the
				// debug log.
				long lag = bufferAhead - targetBufferTime;
				
				// The client's most recent acknowledged write, if any, refines the lead estimate.
				ClientResponseTracker clientTracker = writeListener.getLastTracker();
				if (clientTracker != null)
				{
					PlaylistTracker info = (PlaylistTracker)clientTracker.getInfo(trackerKey);
					if (info != null)
					{
						// The largest buffer time among trackers not yet passed by the client
						// serves as the client's buffer.
						averageBufferTime = trackerHead.bufferTime;
						long clientTC;
						PlaylistTracker lastLast = null;
						PlaylistTracker last = trackerHead.next;
						// Searching is on when the acknowledged tracker predates the last start;
						// the older tracker whose sequence equals lastTrackerTime is then used
						// instead.
						boolean searching = info.sequence < lastTrackerTime;
						int pendingRequests = 0;

						while (last != null)
						{
							if (last.bufferTime > averageBufferTime)
								averageBufferTime = last.bufferTime;
							// Older than the client's tracker: drop the rest of the list
							if (last.sequence < info.sequence)
							{								
								// Cuts off acknowledged history so the list keeps only trackers
								// the client has not passed.
								last.next = null;
								break;
							}
							if (searching)
							{
								// Search for previous tracker
								if (last.sequence == lastTrackerTime)
									lastLast = last;
							}
							if (last.flagged)
								pendingRequests++;
							last = last.next;
						}
						
						// Use the previous tracker to avoid timecode jumps
						if (lastLast != null)
							info = lastLast;

						// The client position is estimated only once the client has reached data
						// from the last start.
						if (info.sequence >= lastTrackerTime)
						{
							// Calculate current playback time based on how many bytes received
							long sent = clientTracker.getSent();
							long size = clientTracker.getSize();
							// Interpolates the client's position by bytes sent. Example: firstTC
							// 1000, lastTC 3000 and 500 of 1000 bytes sent give 2000.
							clientTC = info.firstTC + (((info.lastTC - info.firstTC) * sent) / size);
							// Compare with the last system timecode
							realLag = trackerHead.lastTC - clientTC;
							// Subtract out the buffer
							realBufferLen = realLag - averageBufferTime;
							// Subtract out min write buffer
							realBufferLen -= minWriteBuffer;
							
							//too many pending requests or too far ahead
							if (pendingRequests >= 2 || realBufferLen > Math.max(audioThreshold, videoThresholdHigh))
								requeue = true;

							// realBufferLen is how far the newest write is ahead of the client,
							// less its buffer and the write minimum. Two or more pending starts,
							// or a lead above the larger threshold, requeues the pass. After two
							// passes, a lead above audioThreshold turns on audio filtering, and
							// above high, mid and low picks video filter 0, 1 and 3; 7 is kept
							// otherwise. Example with defaults: 2500 gives filter 1.
							if (cursor.getSendSeqCount() > 1)
							{
								//check audio threshold
								if (realBufferLen > audioThreshold)
									audioFilter = true;

								if (realBufferLen > videoThresholdHigh)
									videoFilter = 0;
								else if (realBufferLen > videoThresholdMid)
									videoFilter = 1;
								else if (realBufferLen > videoThresholdLow)
									videoFilter = 3;
							}
						}
					}
				}
								
				//check video filter level
				if (lastVideoFilter != videoFilter)
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).debug(Base64.getChars("", 1169 / 177) + trackerKey + FileChunk.toString(-24 - 28, "") + lastVideoFilter + "" + videoFilter + FileChunk.toString(29 - -32, "") + realBufferLen + Base64.getChars("", 711 / 165) + averageBufferTime);
				
				// Fast play, bypass, or fewer passes than minSendSeqCount turn both filters off.
				if (fastPlay || bypassVideoFilter || cursor.getSendSeqCount() < minSendSeqCount)
				{
					videoFilter = 7;
					audioFilter = false;
				}
				
				//adjust video filter for the stream's receive video FPS setting
				int currentTSFPS = this.stream.getReceiveVideoFPS();
				// A receive video FPS of -2 caps the filter at 3; -3 caps it at 1 and makes the
				// writer wait for a key frame.
				if (currentTSFPS < -1)
				{
					if (currentTSFPS == -2)
					{
						if (videoFilter == 7)
							videoFilter = 3;
					}
					else if (currentTSFPS == -3)
					{
						if (videoFilter == 7 || videoFilter == 3)
						{
							videoFilter = 1;
							cursor.setWaitForKeyFrame(true);
						}
					}
				}
				
				// The chosen filters go to the write control, where the reader's writePackets
				// reads them.
				writeControl.setVideoFilter(videoFilter);
				writeControl.setAudioFilter(audioFilter);

				lastVideoFilter = videoFilter;

				localVideoFilter = writeControl.getVideoFilter();
				localLag = lag;
				localSeqCount = cursor.getSendSeqCount();
				localDelay = bufferAhead;

				// Checked again before writing, since an interrupt may have been set during the
				// estimate.
				if (cursor.isBreakLoop() || !active)
					break;						
				
				// Throttled: stop when the client fell more than writeWindow behind, raise the
				// lead to at least minWriteBuffer, requeue by moving the real start time, and cap
				// the lead at maxTimecode.
				if (this.throttled)
				{
					//too far behind, buffer is drained
					if (bufferAhead < -writeWindow)
						break;

					//check minimum
					if (bufferAhead < minWriteBuffer)
						bufferAhead = minWriteBuffer;

					// After the shift, the next pass's bufferAhead works out to just the wall time
					// elapsed since now, because realDelay minus realTC plus the target cancels.
					if (requeue)
					{
						//shift timecodes to current time
						cursor.setRealStartTime(currentTime - realTC + targetBufferTime);
						break;
					}

					if (bufferAhead > maxTimecode)
						bufferAhead = maxTimecode;						
				}
				else
				{
					// Unthrottled playback always writes a fixed minWriteBuffer ahead.
					bufferAhead = minWriteBuffer;
				}
			}
				
			//create end of write buffer marker
			maxTC = cursor.getLastTCAdj() + bufferAhead;					
			
			//check for end of write
			boolean hitEnd2 = false;
			// This write ends at the last adjusted timecode plus the lead, cut to one below the
			// node end when it passes it, which also marks the node done.
			if (cursor.getEndTC() >= 0 && maxTC > cursor.getEndTC())
			{
				hitEnd2 = true;
				maxTC = cursor.getEndTC();
				if (maxTC > 0)
					maxTC -= 1;
			}

			writeControl.setMaxTC(maxTC);

			// The burst start here depends on burstStarted, while the end marker below is always
			// attempted.
			if (!burstStarted)
				sendBurstStart(rtmpOutput, stream);
			long written = mediaReader.writePackets(
					stream,
					rtmpOutput,
					respAMFAudioObj,
					respAMFVideoObj,
					respAMFDataObj,
					cursor,
					writeControl,
					writeResults,
					sendResults,
					fastPlaySettings,
					reset);
			// sendBurstEnd writes nothing unless bursting was enabled, so the unconditional call
			// only has an effect for burst-capable clients.
			sendBurstEnd(rtmpOutput, stream);

			streamSendResult += written;
			cursor.incSendSeqCount();
			// Any video filtering means the next video must begin at a key frame.
			if (writeControl.getVideoFilter() != 7)
				cursor.setWaitForKeyFrame(true);
			if (cursor.isDelayedFillBuffer())
				cursor.setDelayedFillBuffer(false);

			synchronized (this.stream)
			{
				if (this.cursor.isBreakLoop() || !active)
					break;

				//check if we hit the end
				if (hitEnd2)
					writeResults.setHitEnd(true);
				// At the end with a nonzero cap and no known stop, the last timecode becomes the
				// node's stop, so later duration sums use its real length.
				if (writeResults.isHitEnd())
				{
					if (writeControl.getMaxTC() != 0 && !playNode.isStopTCValid())
						playNode.setStopTC(cursor.getLastTC());
					streamSendResult += finishNode(rtmpOutput, playNode);
				}
			}
			// Single pass done; the pacing loop is driven by the caller calling play again.
			break;
		}

		// Leaves the reader under the same lock it was entered with.
		synchronized (this.stream)
		{
			this.cursor.leaveReader();
		}

		if (streamSendResult > 0 && logger != null)
		{
			String message = "";
			message += FileChunk.toString(25 * 25, "") + localVideoFilter;
			message += FileChunk.toString(111 + 5, "") + localDelay;
			message += Base64.getChars("", 275 / 63) + localLag + "" + videoThresholdLow + "" + videoThresholdMid + "" + videoThresholdHigh + "" + audioThreshold + "";
			message += FileChunk.toString(12 - -14, "") + localSeqCount + "" + minSendSeqCount + "";
				
			logger.debug(FileChunk.toString(8 + 119, "") + streamSendResult + Base64.getChars("", 127 - 119) + cursor.getLastTC() + FileChunk.toString(5 - 2, "") + (cursor.getLastTC() + cursor.getStartTCOffset()));
			logger.debug(message);
		}
		
		// Every pass that wrote bytes gets a tracker, newest first, and the write listener's
		// pending tracker carries it, so a later acknowledgement can be matched to timecodes. On a
		// start pass the flagged tracker created earlier is the one recorded.
		if (writeResults != null && streamSendResult > 0)
		{
			PlaylistTracker trackerInfo = getOrCreateTracker(tracker, false);
			trackerInfo.packetCount = streamSendResult;
			trackerInfo.firstTC = writeResults.getFirstTC();
			trackerInfo.lastTC = writeResults.getLastTC();
			trackerInfo.bufferTime = cursor.getLastSendBufferTime();
			
			trackerInfo.next = trackerHead;
			trackerHead = trackerInfo;
			writeListener.getPendingTracker().putInfo(trackerKey, trackerInfo);
		}
		
		return streamSendResult;
	}
	
	/**
	 * Maps a playlist-wide timecode to a node and a position in its file, opens that node, seeks
	 * its reader and stores the result in the cursor for play to pick up, interrupting any pass in
	 * progress. Seek and unpause are refused with a warning when more flagged trackers than
	 * maxPendingTrackers are still waiting to be acknowledged.
	 */
	private final void seekInternal(long requestedTC, int seekType)
	{
		if (playlist == null)
			return;
		if (playlist.size() <= 0)
			return;

		PlaylistNode activeNode = playlist.get(nodeIndex);
		if (activeNode != null)
		{
			synchronized (stream)
			{
				//on seek or unpause, check for too many pending seeks
				if (seekType == SEEKTYPE_SEEK || seekType == SEEKTYPE_UNPAUSE)
				{
					if (maxPendingTrackers > 0)
					{
						int pendingCount = countPendingTrackers(stream);
						// Too many unacknowledged starts: the request is dropped without touching
						// the cursor.
						if (pendingCount > maxPendingTrackers)
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.getChars("", 57 + 53) + pendingCount + "" + maxPendingTrackers + "", 
								stream,
								Base64.getChars("", 63 - 4),
								"",
								500, 
								activeNode.getName());
							return;
						}
					}
				}
				
				long seekNodeTC = requestedTC;
				int foundNodeIndex = -1;
				
				int totalNodes = playlist.size();
				// The chosen node is the first whose cumulative end is at or past the request,
				// else the last. Example: durations 10000 and 20000 with a request of 15000 give
				// node 1 at 5000.
				if (totalNodes > 1)
				{
					long scanDelta = 0L;
					for (int i = 0; i < totalNodes; i++)
					{
						PlaylistNode scanNode = playlist.get(i);
						long nodeDuration = getNodeDuration(scanNode);
						if (requestedTC <= (scanDelta + nodeDuration) || (i == (totalNodes-1)))
						{
							seekNodeTC = requestedTC - scanDelta;
							foundNodeIndex = i;
							break;
						}
						scanDelta += nodeDuration;
					}
					
					// Moving to another node drops the current reader so the target node's file is
					// opened below.
					if (nodeIndex != foundNodeIndex)
					{
						//correct playback node
						if (mediaReader != null)
							mediaReader.close();
						mediaReader = null;
						nodeIndex = foundNodeIndex;
						activeNode = playlist.get(nodeIndex);
					}
				}
				
				if (mediaReader == null)
					mediaReader = createReader(activeNode);

				if (mediaReader == null)
					return;

				if (!mediaReader.isOpen())
				{
					// Open the node
					IApplicationInstance ainfo = stream.getStreams().getAppInstance();
					String streamPath = ainfo.getStreamStoragePath();
					try
					{
						mediaReader.open(streamPath, activeNode.getName());
						cursor.setStartPlaying(true);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.getChars("", 36 + 50) + streamPath + "" + activeNode.getName() + Base64.getChars("", 45 - 62) + e.toString());
					}
				}

				if (!mediaReader.isOpen())
					return;

				//set state to seeking, picked up by the play loop
				cursor.setSeeking(true);
				// The seeking flag plus an interrupt tell play's checkpoints to stop writing old
				// data.
				cursor.setInterruptPlay();
				
				// Makes sure the node's start timecode is resolved before it is added below.
				if (!activeNode.isStartTCValid())
					getNodeDuration(activeNode);

				// The node-relative request becomes a file timecode by adding the node's own
				// start.
				long initialStartTC = seekNodeTC + activeNode.getStartTC();
				long nodeStartTC = initialStartTC;
				IMediaReaderStreamPosition currentStreamPos = null;

				System.currentTimeMillis();
			
				// The video seek target picks the seek mode, except that an unpause with seek
				// target 1 uses mode 1.
				int seekLocationType = cursor.getSeekVideoTarget();					
				if (cursor.getSeekTarget() == 1 && seekType == SEEKTYPE_UNPAUSE)
					seekLocationType = 1;
				
				PlaylistSeekResult seekRes = mediaReader.seek(initialStartTC, seekLocationType); 
				System.currentTimeMillis();
				
				// No seek result: the reader rewinds and playback resumes from timecode 0.
				if (seekRes == null)
				{
					nodeStartTC = 0L;
					mediaReader.rewind();
				}
				else
				{
					// Same target rules as play's plain start, except that target 1 keeps the
					// video position only when a valid key frame was found.
					switch (cursor.getSeekTarget())
					{
						case 1:
						{
							boolean foundVideoKeyFrame = (seekRes.getVideoStreamPos() == null ? false : seekRes.getVideoStreamPos().isValid());
							if (foundVideoKeyFrame)
							{
								nodeStartTC = seekRes.getResultVideoTimecode();
								mediaReader.setStreamPosition(seekRes.getVideoStreamPos());
								currentStreamPos = seekRes.getVideoStreamPos();
							}
							else
							{
								nodeStartTC = seekRes.getResultTimecode();
								mediaReader.setStreamPosition(seekRes.getStreamPos());
							}
							break;
						}
	
						case 3:
						{
							nodeStartTC = seekRes.getResultTimecode();
							currentStreamPos = seekRes.getVideoStreamPos();
							mediaReader.setStreamPosition(seekRes.getStreamPos());
							break;
						}
						
						case 4:
						{
							nodeStartTC = seekRes.getResultTimecode();
							currentStreamPos = seekRes.getVideoStreamPos();
							mediaReader.setStreamPosition(seekRes.getStreamPos());
							break;
						}
					}					
				}
				
				// store the seek results for the play loop
				cursor.setSeekType(seekType);
				// The seek type is both set and appended, so several requests before the next pass
				// are all reported in its notice.
				cursor.addSeekType(seekType);

				cursor.setSeekReqLocation(initialStartTC);
				cursor.setSeekResLocation(nodeStartTC);
				cursor.setSeekVideoStreamPos(currentStreamPos);

				// Reset the abs send flags
				cursor.setSendAbsVideoTC(true);
				cursor.setSendAbsBroadcastTC(true);
				cursor.setSendAbsAudioTC(true);
				
				//make sure this node starts on the next play loop
				cursor.setStartPlaying(true);
				cursor.setFillBuffer(true);
								
				//set end tc for node
				long currentEndTC = -1;
				// The end mark is taken from the node's known stop or resolved once by a mode-4
				// seek; it stays -1 when the node has no length.
				if (activeNode.getPlayLen() > 0)
				{
					if (activeNode.getStopTC() == -1L)
					{
						long calcStartTC = 0L;
						if (activeNode.getPlayStart() > 0.0)
							calcStartTC = Math.round(activeNode.getPlayStart());
						currentEndTC = calcStartTC + Math.round(activeNode.getPlayLen());

						PlaylistSeekResult endSeekRes = mediaReader.seek(currentEndTC, 4);
						if (endSeekRes != null)
							currentEndTC = endSeekRes.getResultTimecode();
						
						activeNode.setStopTC(currentEndTC);
					}
					else
					{
						currentEndTC = activeNode.getStopTC();
					}
				}
				cursor.setEndTC(currentEndTC);
				
				// Set the timecode offset
				cursor.setStartTCOffset(getNodeOffset(playlist, nodeIndex));

				// We're done
				cursor.setSeeking(false);

				// The resulting position is published as a log value for the log calls that
				// follow.
				WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 1201 / 216), new Long(nodeStartTC));

				// Unpause also re-arms the stop log event for the resumed playback.
				if (seekType == SEEKTYPE_UNPAUSE)
				{
					stream.setSendPlayStopLogEvent(true);
					setLogNode(activeNode);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(
						null,
						stream,
						FileChunk.toString(104 - 47, ""),
						"",
						200, 
						activeNode.getName());
					clearLogNode();
				}
				else
				{
					setLogNode(activeNode);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(
						null,
						stream, 
						Base64.getChars("", 17 * 17),
						"",
						200, 
						activeNode.getName());
					clearLogNode();
				}
			}
		}
	}

	/**
	 * Seek to a playlist-wide timecode.
	 */
	public void seek(long requestedTC)
	{
		seekInternal(requestedTC, SEEKTYPE_SEEK);
	}
	
	public void pauseRaw(int paused, long requestedTC)
	{
	}
	
	/**
	 * paused -1 toggles from the current playing state, 1 pauses and any other value resumes.
	 * Pausing only notifies and logs; resuming seeks to the requested timecode as an unpause, so
	 * play restarts from there.
	 */
	public void pause(int paused, long requestedTC)
	{
		synchronized (stream)
		{
			boolean isPaused = false;
			if (paused == -1)
				isPaused = stream.isPlaying();
			else
				isPaused = paused == 1;	

			stream.setIsPlaying(!isPaused);

			if (isPaused)
			{
				// Uses the stream's name when the index finds no node.
				PlaylistNode activeNode = playlist.get(nodeIndex);
				stream.sendPauseNotify(requestedTC, activeNode == null ? stream.getName() : activeNode.getName());

				if (activeNode != null)
					setLogNode(activeNode);

				WMSLoggerFactory.getLogger(ModuleCore.class).info(
					null,
					stream, 
					Base64.getChars("", 11 + 69),
					"", 
					200, 
					activeNode == null ? stream.getName() : activeNode.getName());
				if (activeNode != null)
					clearLogNode();	
			}
			else
			{
				seekInternal(requestedTC, SEEKTYPE_UNPAUSE);
			}
		}
	}
	
	/**
	 * Reports only whether the playlist has items.
	 */
	public boolean play()
	{
		return playlist.size() > 0;
	}
	
	/**
	 * Stores the client's buffer time; play reads it at each start and each paced pass.
	 */
	public void setBufferTime(int bufferTime)
	{
		synchronized (bufferTimeLock)
		{
			this.bufferTime = bufferTime;
		}
	}

	public int getBufferTime()
	{
		return getBufferTime(false);
	}
	
	/**
	 * Reads under bufferTimeLock so a value stored from another thread is seen.
	 */
	public int getBufferTime(boolean guess)
	{
		int result = 0;
		synchronized (bufferTimeLock)
		{
			result = bufferTime;	
		}
		return result;
	}
	
	/**
	 * Sets the cursor interrupt so a running pass stops at its next checkpoint.
	 */
	public void interruptPlay()
	{
		synchronized (stream)
		{
			cursor.setInterruptPlay();
		}
	}
	
	/**
	 * Requests a plain start on the next pass and reads throttling from the stream's player, which
	 * must be a MediaStreamFilePlay for the cast to succeed.
	 */
	public void startPlay()
	{
		synchronized (stream)
		{
			cursor.setSeekType(SEEKTYPE_NONE);
			cursor.addSeekType(SEEKTYPE_NONE);
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);			
			MediaStreamFilePlay filePlay = (MediaStreamFilePlay)stream.getPlayer();
			throttled = filePlay.isThrottled();			
		}
	}
	
	public void switchPlay()
	{
	}
	
	/**
	 * Duration of the current node's file in seconds, opening the reader if needed. Example: 90500
	 * ms gives 90.5. It returns 0 when there is no node or reader, the player is stopping, or
	 * opening fails, since open failures are swallowed.
	 */
	public double length()
	{
		double len = 0.0;
		
		PlaylistNode activeNode = playlist.get(nodeIndex);
		if (activeNode != null)
		{
			String streamPath;
			
			if (mediaReader == null)
				mediaReader = createReader(activeNode);
			if (mediaReader == null)
				return len;
			
			if (!mediaReader.isOpen())
			{
				synchronized (stream)
				{
					if (cursor.isBreakLoop() || !active)
						return len;

					// Open the node
					IApplicationInstance ainfo = stream.getStreams().getAppInstance();
					streamPath = ainfo.getStreamStoragePath();
					try
					{
						mediaReader.open(streamPath, activeNode.getName());
					}
					catch (Exception e)
					{
					}
				}
			}
				
			if (mediaReader.isOpen())
			{
				IApplicationInstance ainfo = stream.getStreams().getAppInstance();
				streamPath = ainfo.getStreamStoragePath();
				
				// Stream length
				// Convert to seconds
				len = mediaReader.getDuration() / 1000.0;
			}				
		}
		return len;
	}
	
	// Size of the current node's media
	public long size()
	{
		// Byte length of the current node's media, opening the reader if needed; 0 under the same
		// conditions as length.
		long len = 0;
		
		PlaylistNode activeNode = playlist.get(nodeIndex);
		if (activeNode != null)
		{
			String streamPath;
			
			if (mediaReader == null)
				mediaReader = createReader(activeNode);
			if (mediaReader == null)
				return len;
			
			if (!mediaReader.isOpen())
			{
				synchronized (stream)
				{
					if (cursor.isBreakLoop() || !active)
						return len;

					// Open the node
					IApplicationInstance ainfo = stream.getStreams().getAppInstance();
					streamPath = ainfo.getStreamStoragePath();
					try
					{
						mediaReader.open(streamPath, activeNode.getName());
					}
					catch (Exception e)
					{
					}
				}
			}
				
			if (mediaReader.isOpen())
			{
				IApplicationInstance ainfo = stream.getStreams().getAppInstance();
				streamPath = ainfo.getStreamStoragePath();
				
				// Stream length
				len = mediaReader.getLength();
			}				
		}
		return len;
	}
	
	/**
	 * Publishes the current node's path, extension, size, duration in seconds and name as global
	 * log values, plus a full stream path built from the client URI, node name and extension. The
	 * node's query is appended and published when it is non-empty, and the query values are
	 * removed otherwise.
	 */
	public void updateLoggingValues()
	{
		PlaylistNode activeNode = getCurrentNode();
		if (activeNode != null)
		{
			String streamPath;
			
			if (mediaReader == null)
				mediaReader = createReader(activeNode);
			if (mediaReader == null)
				return;
			
			if (!mediaReader.isOpen())
			{
				synchronized (stream)
				{
					if (cursor.isBreakLoop() || !active)
						return;

					// Open the node
					IApplicationInstance ainfo = stream.getStreams().getAppInstance();
					streamPath = ainfo.getStreamStoragePath();
					try
					{
						mediaReader.open(streamPath, activeNode.getName());
					}
					catch (Exception e)
					{
					}
				}
			}
				
			if (mediaReader.isOpen())
			{
				IApplicationInstance ainfo = stream.getStreams().getAppInstance();
				streamPath = ainfo.getStreamStoragePath();
				
				// Add logging params
				WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(121 + 3, ""), mediaReader.getPath());
				WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(37 * 21, ""), mediaReader.getMediaExtension());
				WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 9 * 55), new Long(mediaReader.getLength()));				
				// Duration in seconds
				WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(33 - 63, ""), new Double(mediaReader.getDuration() / 1000.0));				
				WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 655 / 193), activeNode.getName());				
				if (WMSLoggerFactory.getGlobalLogValue(Base64.getChars("", 208 / 55)) != null)
					WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 35 * 13), WMSLoggerFactory.getGlobalLogValue(""));
				else
					WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(-10 - 57, ""), activeNode.getName());
				
				// The timecode value is set from the cursor only when that key has not already
				// been set.
				if (!WMSLoggerFactory.isGlobalLogValueSet(FileChunk.toString(1402 / 202, "")))
					WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 244 / 70), new Long(cursor.getLastTC()));

				String fullStreamPath = stream.getClient().getUri() + "" + activeNode.getName() + "" + mediaReader.getMediaExtension();
								
				WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 28 - -10), fullStreamPath);

				String query = activeNode.getQueryStr();
				if (query.length() > 0)
				{
					WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(37 * 49, ""), query);
					WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(62 + 45, ""), query);
					
					fullStreamPath += "" + query;
				}
				else
				{
					WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 20 - 1));
					WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 126 + 91));
				}
				
				WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 28 - 24), fullStreamPath);				
			}				
		}
	}
	
	/**
	 * Exposes the cursor's general seek target.
	 */
	public int getSeekTarget()
	{
		return cursor.getSeekTarget();
	}
	
	/**
	 * Closes a reader still held when the player is collected; errors are swallowed so collection
	 * goes on.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			if (mediaReader != null)
				mediaReader.close();
			mediaReader = null;
		}
		catch (Exception e)
		{
		}
		super.finalize();
	}

}
