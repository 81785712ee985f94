/*
 * Runs the client side of a text-based streaming control session (CSeq-numbered requests,
 * '$'-framed interleaved data) for one media caster, and builds a session description for the
 * local RTP side. doConnect parses the URL and opens an IoSession through the vhost's
 * MediaCasterConnection; onOpen sends the first request, and every later step is driven by
 * responses. onMessage queues each incoming buffer and decodes it in one of two modes, and
 * parseResponses matches each complete response to pendingRequests by CSeq.
 * handleResponseForRequest advances a fixed chain: retry with credentials on 401, parse the
 * returned description into tracks, set up one track per response, then buildSdpData publishes
 * sdpData and arms keep-alive pings sent from doIdle. sessionStart sends the start request and
 * maps interleaved channels to track handlers, and close releases ports and sends a final request.
 * Protocol state is guarded by this object's monitor, and the incoming-buffer queue by queueLock.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.RTCPUtils;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

/**
 * Holds all per-connection state; it is created once per provider and never reset, so the CSeq
 * counter, track index and channel index keep growing across a reconnect on the same instance.
 */
public class RTPSessionDescriptionDataProviderBasicRTSPWorker
{
	/**
	 * Minimum size of the accumulation buffer that decodeMessage allocates for a new message;
	 * larger first chunks get a buffer of their own size.
	 */
	public static final int MSGBUFFER_SIZE = 2048;

	/**
	 * Built from encoded strings; the constructor copies each entry, lowercased, into
	 * rtspCommandNames.
	 */
	public static final String[] RTSP_COMMANDS = new String[] { //
			FileChunk.toString(21 * 51, ""), Base64.getChars("", -55 - -43), FileChunk.toString(76 + 89, ""), Base64.getChars("", 57 * 21), FileChunk.toString(840 / 164, ""), //
			FileChunk.toString(121 + 107, ""), FileChunk.toString(711 / 186, ""), FileChunk.toString(31 - 38, ""), Base64.getChars("", -19 - 22),
			FileChunk.toString(10 + 104, ""), Base64.getChars("", 107 - 89) };

	private IApplicationInstance applicationInstance = null;

	private String sdpData = null;
	private String sdpBody = null;
	private String originalUrl = null;
	private String requestUri = null;
	private RTPSessionDescriptionDataProviderBasicRTSPConnection connection;
	private IoSession session = null;
	private RTPSessionDescriptionDataProviderBasicRTSPHandler handler;
	/**
	 * Next CSeq to assign; each outgoing request takes the current value and increments it, so
	 * values are unique per worker and pendingRequests can be keyed by them.
	 */
	private int cSeq = 1;
	/**
	 * pendingBuffer, pendingBytes and parsePosition form the non-interleaved accumulation buffer:
	 * bytes [0, pendingBytes) have been received and bytes [0, parsePosition) have already been
	 * parsed into responses.
	 */
	private byte[] pendingBuffer = null;
	private int pendingBytes = 0;
	private int parsePosition = 0;
	/**
	 * Outstanding requests keyed by CSeq; the ordered map lets handleResponse walk downward and
	 * drop every older request once a newer one is answered.
	 */
	private TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest> pendingRequests = new TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest>();
	/**
	 * Accepted track ids in the order they appeared in the description; nextTrackIndex walks this
	 * list to send one track request per response.
	 */
	private List<String> trackIds = new ArrayList<String>();
	/**
	 * All tracks by id, including the default entry that collects the session-level lines before
	 * the first track line; rejected tracks never get an entry here.
	 */
	private Map<String, RTSPTrack> tracksById = new HashMap<String, RTSPTrack>();
	private int nextTrackIndex = 0;
	private String sessionId = null;
	private int sessionTimeout = 0;
	/**
	 * Fallback ping interval in ms, used when the server supplied no session timeout.
	 */
	private int defaultSessionTimeout = 15000;
	private boolean ignoreUnknownTracks = false;
	private boolean stripUserInfo = true;
	private String bindAddress = null;
	private int bandwidth = 0;
	/**
	 * First port of each UDP pair acquired from the RTPContext during track setup; close returns
	 * every pair and clears the list.
	 */
	private List<Integer> allocatedPorts = new ArrayList<Integer>();
	private Set<String> rtspCommandNames = new HashSet<String>();
	private RTPSessionDescriptionDataProviderBasic provider = null;
	/**
	 * Time of the last keep-alive; -1 keeps doIdle from pinging until buildSdpData sets it.
	 */
	private long lastPingTime = -1;
	private int pingIntervalMs = 30 * 1000;
	private String credentials = null;
	private boolean useContentBase = true;
	private boolean decodeCredentials = true;
	private boolean fullUriInAuth = false;
	/**
	 * Tail of an interleaved buffer that held an incomplete frame or message; it is prepended to
	 * the next buffer and cleared.
	 */
	private RtmpLeftover leftover = null;
	/**
	 * Counts tracks set up in interleaved mode; track n asks for channels 2n and 2n+1, so 0 gives
	 * 0 and 1, and 1 gives 2 and 3.
	 */
	private int interleavedChannelIndex = 0;
	private RTPSession rtpSession = null;
	/**
	 * Maps an interleaved channel byte to the handler for that track's RTP or RTCP data; filled by
	 * sessionStart and cleared by close.
	 */
	private Map<Integer, TrackHolder> trackHoldersByPort = new HashMap<Integer, TrackHolder>();
	/**
	 * Messages collected while the monitor is held and dispatched by onMessage after it is
	 * released, so track handlers never run under this worker's lock.
	 */
	private List<PenndingInterleaveMessage> pendingInterleaved = new ArrayList<PenndingInterleaveMessage>();
	private String contentBase = null;
	private boolean debugLogging = false;
	/**
	 * Digest nonce-count source, shared by the first authenticated retry and by every
	 * AuthInfo.getResponse call, so each authenticated request gets a higher count.
	 */
	private int authNonceCounter = 1;
	private boolean storeAuthInfo = true;
	/**
	 * Credentials kept after a 401 retry when storeAuthInfo is set; every later request adds a
	 * header from it, and onOpen clears it.
	 */
	private AuthInfo authInfo = null;
	private String udpWarningSuffix = null;
	private String tcpWarningSuffix = null;
	// 1 = interleaved, 2 = normal
	private int transportMode = 2;
	private MediaCaster mediaCaster = null;
	private boolean acceptVideo = true;
	private boolean acceptAudio = true;

	// queue of pending incoming buffer - added to by the thread taking in the buffers, drained by the thread processing them
	private boolean messageDrainActive = false;
	private Object queueLock = new Object();
	private List<ByteBuffer> pendingBuffers = new ArrayList<ByteBuffer>();

	/**
	 * Wires the worker to its provider and caster and reads options from the application's media
	 * caster properties; a property value that is missing keeps the field's current default.
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPWorker(RTPSessionDescriptionDataProviderBasic providerBasic, IApplicationInstance appInstance)
	{
		provider = providerBasic;
		applicationInstance = appInstance;
		mediaCaster = providerBasic.getMediaCaster();
		connection = RTPSessionDescriptionDataProviderBasicRTSPConnection.getInstance();
		handler = new RTPSessionDescriptionDataProviderBasicRTSPHandler(this);

		// setup properties
		WMSProperties props = appInstance.getMediaCasterProperties();
		// Without a property set, every option keeps its field default, including transportMode 2
		// even for an RTPMediaCaster.
		if (props != null)
		{
			// The caster's own mode is only a starting value; a property checked next can override
			// it.
			if (mediaCaster instanceof RTPMediaCaster)
				transportMode = ((RTPMediaCaster) mediaCaster).getRTPRequestTransportMode();

			// When this key is present, its boolean forces the mode: true selects 1 (interleaved)
			// and false selects 2.
			if (props.containsKey(Base64.getChars("", 706 / 123)))
			{
				boolean interleaved = props.getPropertyBoolean(Base64.getChars("", 82 + 79), false);
				if (interleaved)
					transportMode = 1;
				else
					transportMode = 2;

			}
			defaultSessionTimeout = props.getPropertyInt(Base64.getChars("", 48 - 14), defaultSessionTimeout);
			bindAddress = props.getPropertyStr(Base64.getChars("", 7 - 55), bindAddress);
			bandwidth = props.getPropertyInt(Base64.getChars("", 37 + 41), bandwidth);
			useContentBase = props.getPropertyBoolean(Base64.getChars("", 7 * 41), useContentBase);
			ignoreUnknownTracks = props.getPropertyBoolean(FileChunk.toString(44 + 101, ""), ignoreUnknownTracks);
			debugLogging = props.getPropertyBoolean(FileChunk.toString(4 - 42, ""), debugLogging);
			decodeCredentials = props.getPropertyBoolean(Base64.getChars("", 116 / 34), decodeCredentials);
			stripUserInfo = props.getPropertyBoolean(FileChunk.toString(9 * 29, ""), stripUserInfo);
			fullUriInAuth = props.getPropertyBoolean(FileChunk.toString(13 * 29, ""), fullUriInAuth);
			storeAuthInfo = props.getPropertyBoolean(FileChunk.toString(248 / 70, ""), storeAuthInfo);
			acceptVideo = props.getPropertyBoolean(FileChunk.toString(41 * 43, ""), acceptVideo);
			acceptAudio = props.getPropertyBoolean(Base64.getChars("", 10 - -61), acceptAudio);

			// bandwidth is read a second time under another key with the first result as default,
			// so this key wins when both are set.
			bandwidth = props.getPropertyInt(FileChunk.toString(-1 - 46, ""), bandwidth);
			udpWarningSuffix = props.getPropertyStr(FileChunk.toString(9 - -19, ""), udpWarningSuffix);
			tcpWarningSuffix = props.getPropertyStr(FileChunk.toString(444 / 143, ""), tcpWarningSuffix);

		}

		// A logger at debug level turns on debugLogging even when the property left it off.
		if (WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).isDebugEnabled())
			debugLogging = true;

		for (int i = 0; i < RTSP_COMMANDS.length; i++)
			rtspCommandNames.add(RTSP_COMMANDS[i].toLowerCase());

	}

	/**
	 * Sends debug text at debug level when enabled, and at info otherwise, so output forced on by
	 * the debugLogging property still appears under an info-level logger.
	 */
	public void logDebug(String msg)
	{
		WMSLogger log = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
		if (log.isDebugEnabled())
			log.debug(msg);
		else
			log.info(msg);
	}

	public void logDebug(WMSLogger log, String msg)
	{
		if (log.isDebugEnabled())
			log.debug(msg);
		else
			log.info(msg);
	}

	/**
	 * Builds and sends a keep-alive request to requestUri with the next CSeq, adding the stored
	 * authorization and the session id when known; it is registered in pendingRequests so its
	 * response is matched like any other.
	 */
	synchronized public void sendPing()
	{
		try
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			request.setCommand(FileChunk.toString(551 / 161, ""));
			request.setTarget(requestUri);
			request.setCSeq(cSeq);
			if (authInfo != null)
				request.addHeader(FileChunk.toString(45 * 23, ""), authInfo.getResponse(request.getCommand(), request.getTarget()));

			if (sessionId != null)
				request.addHeader(FileChunk.toString(7 * 9, ""), sessionId);

			// Registered before writing so the response can always find its request, even if it
			// arrives at once.
			pendingRequests.put(new Integer(cSeq), request);
			cSeq++;

			provider.rtspMessageHook(request);

			byte[] byteArray = request.getMessage();

			if (debugLogging)
				logDebug(Base64.getChars("", 19 * 59) + request.getCommand());

			// Uses the session field, which onClose sets to null; the resulting exception is
			// caught and logged below.
			session.write(ByteBuffer.wrap(byteArray));

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.getChars("", 246 / 45) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Sends the first request of the chain on the new connection; its response is what
	 * handleResponseForRequest reacts to (a 401 retry or the description branch).
	 */
	public void onOpen(IoSession session)
	{
		// reset the auth info
		try
		{

			synchronized (this)
			{
				// Clearing the stored credentials makes a reconnect start without authorization,
				// so a fresh 401 challenge drives a new retry.
				authInfo = null;

				// Writes through the session parameter, not the field, since doConnect may not
				// have stored the field yet. After this block the session is registered in the
				// singleton under requestUri; onClose removes it with the same key.
				RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				request.setCommand(FileChunk.toString(73 + 125, ""));
				request.setTarget(requestUri);
				request.setCSeq(cSeq);
				request.addHeader(FileChunk.toString(116 + 81, ""), "");

				pendingRequests.put(new Integer(cSeq), request);
				cSeq++;

				provider.rtspMessageHook(request);

				byte[] byteArray = request.getMessage();

				if (debugLogging)
					logDebug(FileChunk.toString(156 / 42, "") + request.getCommand() + "" + requestUri + "\n" + request.toString());

				session.write(ByteBuffer.wrap(byteArray));
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.toString(88 + 87, "") + e.toString());
			e.printStackTrace();
		}

		// add the connection to the singleton
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.addSession(requestUri, session);

	}

	/**
	 * Drops the field so doIdle, close and sessionStart skip writing, then unregisters the session
	 * from the singleton under the same requestUri key used by onOpen.
	 */
	public void onClose(IoSession session)
	{
		synchronized (this)
		{
			this.session = null;
		}
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.toString(1586 / 253, ""));

		RTPSessionDescriptionDataProviderBasicRTSPSingleton.removeSession(requestUri, session);
	}

	// top level message processing function - handles queuing while handling other RTPSession work
	public void onMessage(IoSession session, ByteBuffer buffer)
	{
		// Single-drainer queue: the first caller to find no drain running decodes its buffer and
		// every buffer queued behind it, while concurrent callers only enqueue and return, so
		// buffers are decoded in arrival order by one thread at a time.
		ByteBuffer bufferToDecode = null;
		synchronized (queueLock)
		{
			pendingBuffers.add(buffer);
			// Taking the buffer at index 0 right after adding works because the queue is empty
			// whenever no drain is active.
			if (!messageDrainActive)
			{
				// take one to decode and mark the drain as active
				bufferToDecode = pendingBuffers.remove(0);
				messageDrainActive = true;
			}
			else
				return;
		}
		// Each pass decodes under the monitor, then runs interleaved handlers outside it, then
		// checks the queue under queueLock; the active flag is cleared in the same locked block
		// that finds the queue empty, so no buffer is left behind.
		while (true)
		{
			// The mode is read per buffer, so a change through setRTPRequestTransportMode takes
			// effect with the next buffer.
			if (transportMode == 1)
			{
				synchronized (this)
				{
					this.decodeMessageInterleaved(session, bufferToDecode);
				}

				// send all the messages to the message handlers
				for (PenndingInterleaveMessage penndingMessage : pendingInterleaved)
				{
					penndingMessage.handler.handleMessage(null, penndingMessage.data, penndingMessage.offset, penndingMessage.length);
				}
				pendingInterleaved.clear();
			}
			else
			{
				// just decode them - we are not working with interleave
				synchronized (this)
				{
					this.decodeMessage(session, bufferToDecode);
				}
			}

			// check for another buffer to decode
			synchronized (queueLock)
			{
				if (pendingBuffers.size() > 0)
				{
					bufferToDecode = pendingBuffers.remove(0);
				}
				else
				{
					this.messageDrainActive = false;
					break;
				}
			}
		}

	}

	/**
	 * Splits an interleaved byte stream into '$' data frames and text responses. A frame is '$', a
	 * channel byte and a 16-bit big-endian length, followed by the payload. Anything else is
	 * treated as a text response whose length comes from quickParseHeader. Frames are queued for
	 * their channel's handler, responses go to parseResponses, and an incomplete tail is saved in
	 * leftover.
	 */
	public void decodeMessageInterleaved(IoSession session, ByteBuffer data)
	{
		// Reads the backing array from 0 up to the limit; combined with the leftover below,
		// bufferLen becomes leftover length plus limit.
		byte[] buffer = data.array();
		int bufferLen = data.limit();
		int index = 0;

		// prepend the bytes we found leftover from the last time
		if (leftover != null)
		{
			byte[] newBuffer;
			// ok, make up a new buffer with the leftover data in front
			RtmpLeftover last = leftover;
			this.leftover = null;

			// Example: 10 leftover bytes plus a 1400-byte buffer give a 1410-byte array with the
			// old bytes first.
			newBuffer = new byte[bufferLen + last.len];
			System.arraycopy(last.buffer, last.offset, newBuffer, 0, last.len);
			System.arraycopy(buffer, 0, newBuffer, last.len, bufferLen);
			buffer = newBuffer;
			bufferLen = buffer.length;
		}

		while (true)
		{
			int metaLen = 0;
			// A '$' at the current position marks a binary frame; any other byte starts a text
			// message.
			if (buffer[index] == '$')
			{
				// Fewer than 4 bytes cannot hold the frame header, so parsing stops and the bytes
				// become leftover.
				if (bufferLen - index < 4)
				{
					break;
				}
				// Length bytes 0x01 0x2C give 256 + 44 = 300, so the whole frame needs 304 bytes
				// from index.
				metaLen = ((buffer[index + 2] & 0xff) << 8) + ((buffer[index + 3] & 0xff));
				if (bufferLen - index < 4 + metaLen)
				{
					break;
				}
				// Frames on channels with no TrackHolder are skipped but still consumed, so the
				// stream stays aligned.
				int channel = (buffer[index + 1] & 0xff);

				// lookup the handler for that channel
				TrackHolder trackHolder = trackHoldersByPort.get(new Integer(channel));
				if (trackHolder != null)
				{
					PenndingInterleaveMessage message = new PenndingInterleaveMessage();
					// The message points into this array and is not copied; that works because
					// onMessage dispatches it before the next buffer is decoded.
					message.data = buffer;
					message.offset = index + 4;
					message.length = metaLen;
					message.handler = trackHolder.handler;
					pendingInterleaved.add(message);

					// Logs only the first frame per channel; the flag lives on the holder, so
					// sessionStart's rebuild of the map resets it.
					if (trackHolder.firstPacketPending)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.getChars("", -6 - 39) + channel);
						trackHolder.firstPacketPending = false;
					}
				}
				index += (4 + metaLen);
			}
			else
			{
				// A null result means the header is not yet complete; the two offsets add up to
				// the full message length (header plus body).
				int[] offsets = RTSPRequestMessage.quickParseHeader(buffer, index, bufferLen - index);

				if (offsets == null)
				{
					break;
				}

				// The header is present but the body is short, so it waits for more bytes as
				// leftover.
				if (bufferLen - index < (offsets[0] + offsets[1]))
				{
					break;
				}

				metaLen = offsets[0] + offsets[1];

				this.parseResponses(session, buffer, index, offsets[0] + offsets[1]);

				index += metaLen;
			}

			if (index < bufferLen)
			{
				continue;
			}
			break;
		}

		// Keeps the unconsumed tail in a new array, so the next call does not depend on this
		// buffer.
		if (index < bufferLen)
		{
			RtmpLeftover localLeftover;
			byte[] newBuffer;

			newBuffer = new byte[bufferLen - index];
			System.arraycopy(buffer, index, newBuffer, 0, bufferLen - index);

			localLeftover = new RtmpLeftover();
			localLeftover.buffer = newBuffer;
			localLeftover.offset = 0;
			localLeftover.len = newBuffer.length;
			this.leftover = localLeftover;
		}

	}

	/**
	 * Appends the buffer's remaining bytes to pendingBuffer and parses as many whole responses as
	 * it holds; partly received responses stay buffered for the next call. Errors are logged and
	 * the data received so far is kept.
	 */
	synchronized public void decodeMessage(IoSession session, ByteBuffer data)
	{
		try
		{
			if (data != null)
			{
				int bytes = data.remaining();
				//decode the message
				if (pendingBuffer == null)
				{
					// A fresh buffer starts both cursors at zero; its size is the larger of
					// MSGBUFFER_SIZE and this chunk.
					parsePosition = 0;
					pendingBytes = 0;
					pendingBuffer = new byte[Math.max(MSGBUFFER_SIZE, bytes)];
				}

				// Grows to exactly the needed size: with 1500 bytes pending in a 2048-byte buffer,
				// a 700-byte chunk gives a 2200-byte buffer.
				if ((pendingBytes + bytes) > pendingBuffer.length)
				{
					byte[] tempBuffer = new byte[pendingBytes + bytes];
					System.arraycopy(pendingBuffer, 0, tempBuffer, 0, pendingBytes);
					pendingBuffer = tempBuffer;
				}
				data.get(pendingBuffer, pendingBytes, bytes);
				pendingBytes += bytes;

				// parses the incoming pendingBuffer and dispatches work in handleResponse
				int parsed = parseResponses(session, pendingBuffer, parsePosition, pendingBytes - parsePosition);
				// Only whole responses are consumed; a partial response keeps parsePosition at its
				// start.
				parsePosition += parsed;

				// Once everything received has been parsed, the buffer is dropped so the next
				// message starts clean.
				if (parsePosition == pendingBytes)
				{
					// we've finished parsing the message - reset for the next message
					parsePosition = 0;
					pendingBytes = 0;
					pendingBuffer = null;
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.getChars("", 12 - 37) + e.toString());
		}
	}

	/**
	 * Cuts complete responses from data[pos, pos+dataLen), then handles them in order, and returns
	 * how many bytes the parsed responses covered. Parsing and handling have separate catch
	 * blocks, so a parse failure still lets the responses found before it be handled.
	 */
	private final int parseResponses(IoSession session, byte[] data, int pos, int dataLen)
	{
		int len = 0;
		List<RTPSessionDescriptionDataProviderBasicRTSPResponse> responses = new ArrayList<RTPSessionDescriptionDataProviderBasicRTSPResponse>();

		// find complete messages
		try
		{
			do
			{
				// A result of 0 means no complete response is present yet; a length beyond the
				// available bytes is treated the same.
				int responseLen = RTPSessionDescriptionDataProviderBasicRTSPResponse.getResponseLength(data, pos, dataLen);
				if (responseLen == 0 || responseLen > dataLen)
					break;

				// The logging context is the content base once known, else a fixed default.
				RTPSessionDescriptionDataProviderBasicRTSPResponse response = new RTPSessionDescriptionDataProviderBasicRTSPResponse();
				String loggingContext = contentBase == null ? FileChunk.toString(38 + 103, "") : contentBase;
				response.setLoggingContext(loggingContext);
				response.parseMessage(data, pos, responseLen);
				responses.add(response);

				// move the read pointers up and get ready for the next message
				pos += responseLen;
				dataLen -= responseLen;
				len += responseLen;
			}
			while (dataLen != 0);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.toString(23 * 15, "") + e.toString());
		}

		// process the messages
		try
		{
			// Handling comes after all parsing, so a handler that sends new requests does so only
			// after this whole chunk was split.
			for (RTPSessionDescriptionDataProviderBasicRTSPResponse response : responses)
			{
				handleResponse(session, response);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.toString(53 * 57, "") + e.toString());
		}

		// return the number of bytes parsed - so the pointers down below can be moved
		return len;
	}

	/**
	 * Routes one response: a message that matches the protocol check is a request from the server
	 * and gets a direct reply; anything else is matched to its pending request by CSeq and passed
	 * on, after which older pending requests are dropped.
	 */
	private final void handleResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
		try
		{
			// This local CSeq shadows the field; the field keeps the next outgoing number and is
			// not changed here.
			int cSeq = response.getCSeq();
			if (cSeq < 0)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.getChars("", 41 * 47));
				return;
			}

			// When the protocol matches the checked value, the message comes from the server
			// rather than answering one of ours.
			String protocol = response.getProtocol();
			WMSLogger rootLogger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
			if (debugLogging)
				logDebug(rootLogger, Base64.getChars("", 46 - 35) + response.toString());

			// check the protocol
			if (protocol.equalsIgnoreCase(Base64.getChars("", -56 - 19)))
			{
				// The first session id seen is kept, including one carried on a server request.
				if (sessionId == null)
				{
					String sessionId = response.getSessionId();
					if (sessionId != null)
					{
						this.sessionId = sessionId;
						this.sessionTimeout = response.getSessionTimeout();
					}

				}

				// answer the server's request
				RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				// The reply echoes the server's method and CSeq and is not added to
				// pendingRequests, since no answer to it is expected.
				request.setCommand(response.getResponse());
				request.setTarget(Base64.getChars("", 30 - -22));
				request.setProtocol(Base64.getChars("", 49 * 49));

				if (sessionId != null)
					request.addHeader(FileChunk.toString(125 + 49, ""), sessionId);

				// add the authorization
				if (authInfo != null)
					request.addHeader(FileChunk.toString(60 - 22, ""), authInfo.getResponse(request.getCommand(), request.getTarget()));

				request.setCSeq(response.getCSeq());

				// let the hook see this
				provider.rtspMessageHook(request);

				if (debugLogging)
					logDebug(rootLogger, Base64.getChars("", 100 + 73) + request.getCommand() + " " + request.getTarget() + " " + request.getProtocol() + Base64.getChars("",
							14 - -41) + response.getCSeq() + Base64.getChars("", 66 - 53) + sessionId);

				session.write(ByteBuffer.wrap(request.getMessage()));
				return;
			}

			// get the request and handle it
			RTPSessionDescriptionDataProviderBasicRTSPRequest request = pendingRequests.get(new Integer(cSeq));
			// Responses with no matching request (late, duplicate or already dropped) are logged
			// and ignored.
			if (request == null)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.toString(878 / 170, "") + cSeq);
				return;
			}

			// The matched request stays in the map; the handled flag set at the end of
			// handleResponseForRequest stops a repeat from acting twice.
			this.handleResponseForRequest(session, request, response);

			// we'll clear our any pending requests less than this cSeq
			cSeq--;
			// Removes earlier CSeqs until the first gap: with 3, 4 and 5 pending and a response to
			// 5, entries 4 and 3 are removed and 5 stays.
			while (pendingRequests.remove(new Integer(cSeq)) != null)
				cSeq--;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.getChars("", 45 * 29) + e.toString());
		}

	}

	/**
	 * Acts on one response according to the request it answers: a 401 triggers a single authorized
	 * retry, and the command branches run the description, per-track, start and final steps of the
	 * chain. The request is then marked handled, so a repeated response is ignored.
	 */
	private final void handleResponseForRequest(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPRequest request,
			RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
		try
		{

			if (debugLogging)
			{
				String debugMsg = Base64.getChars("", 36 + 47) + request.getCommand() + Base64.getChars("", 49 * 49) + response.getHeader(Base64.getChars("", 160 / 36))
						+ Base64.getChars("", 61 * 11) + response.getStatus() + Base64.getChars("", -20 - 29) + request.isHandled();
				logDebug(debugMsg);
			}

			// Stops a repeated response from sending a second retry or a second round of track
			// requests.
			if (request.isHandled())
				return;

			int status = response.getStatus();

			// Takes the session id from the first response that carries one; the later requests
			// copy it into their headers.
			if (sessionId == null)
			{
				String sessionId = response.getSessionId();
				if (sessionId != null)
				{
					this.sessionId = sessionId;
					this.sessionTimeout = response.getSessionTimeout();
				}

			}

			// get the RTPContext to find available ports
			RTPContext rtpContext = applicationInstance.getVHost().getRTPContext();

			// A 401 is handled before the command branches, so a rejected request of any kind can
			// be retried with credentials.
			if (status == 401)
			{
				// if we've re-authenticated and get this  - don't bother trying repeatedly
				if (request.isAuthResponse())
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.getChars("", 63 * 57) + status + Base64.getChars("", 31 * 55));
				}
				else if (credentials != null)
				{
					// Credentials come from the URL's user info and are split at the first
					// separator; with no separator the whole string is the username and the
					// password is empty.
					int index = credentials.indexOf("");
					String username = credentials;
					String password = "";
					if (index >= 0)
					{
						password = credentials.substring(index + 1);
						username = credentials.substring(0, index);
					}

					// Decoding errors are swallowed and the raw value is kept.
					if (decodeCredentials)
					{
						if (password != null)
						{
							try
							{
								password = URLDecoder.decode(password, Base64.getChars("", 1153 / 197));
							}
							catch (Exception e)
							{

							}
						}
						if (username != null)
						{
							try
							{
								username = URLDecoder.decode(username, Base64.getChars("", 81 + 21));
							}
							catch (Exception e)
							{

							}
						}
					}

					// look for the auth type
					String lastAuthHeader = null;
					String digestAuthHeader = null;
					String basicAuthHeader = null;
					// Scans every challenge header; when several share a scheme, the last one
					// wins, and digest is preferred over basic below.
					for (String authHeader : response.getHeaderList(FileChunk.toString(49 * 25, "")))
					{
						lastAuthHeader = authHeader;
						if (authHeader.toLowerCase().startsWith(FileChunk.toString(62 - 35, "")))
						{
							digestAuthHeader = authHeader;
						}
						else if (authHeader.toLowerCase().startsWith(Base64.getChars("", 1043 / 226)))
						{
							basicAuthHeader = authHeader;
						}
					}

					// The digest header is taken from the challenge fields, with the request
					// method and a URI worked out from requestUri.
					if (digestAuthHeader != null)
					{
						// digest auth
						int digestLen = FileChunk.toString(45 * 21, "").length();
						Map<String, String> kvps = AuthenticationUtils.parseAuthenticationValues(digestAuthHeader.substring(digestLen));

						String qop = null;
						String nonceCount = null;
						String cnonce = null;
						String authUri = null;

						try
						{
							// The URI is rebuilt from the parsed parts with no user info. With
							// fullUriInAuth it becomes the whole URI; otherwise it is just the
							// path. A parse failure leaves authUri null.
							URI uriTemp = null;
							uriTemp = new URI(requestUri);
							URI uri = new URI(uriTemp.getScheme(), null, uriTemp.getHost(), uriTemp.getPort(), uriTemp.getPath(), uriTemp.getQuery(), uriTemp.getFragment());
							if (this.fullUriInAuth)
							{
								authUri = uri.toString();
							}
							else
							{
								authUri = uriTemp.getPath();
							}
						}
						catch (Exception urie)
						{
						}

						String method = request.getCommand();
						String realm = kvps.get(Base64.getChars("", 15 - -19));
						String nonce = kvps.get(Base64.getChars("", 25 * 45));

						qop = kvps.get(FileChunk.toString(75 + 43, ""));
						// A URI field sent in the challenge replaces the one derived from
						// requestUri.
						if (kvps.containsKey(FileChunk.toString(12 - -59, "")))
						{
							authUri = kvps.get(FileChunk.toString(35 * 49, ""));
						}

						// With a qop field, a client nonce of 4 random bytes (8 hex characters)
						// and a counter padded to 8 characters are added; without qop both stay
						// null.
						if (qop != null)
						{
							byte[] b = new byte[4];
							new Random(System.currentTimeMillis()).nextBytes(b);
							cnonce = BufferUtils.encodeHexString(b);
							nonceCount = authNonceCounter + "";
							while (nonceCount.length() < 8)
								nonceCount = "" + nonceCount;

							authNonceCounter++;
						}

						// Keeping the challenge lets every later request carry authorization via
						// AuthInfo.getResponse without another 401.
						if (storeAuthInfo)
						{
							authInfo = new AuthInfo();
							authInfo.method = method;
							authInfo.authUri = authUri;
							authInfo.username = username;
							authInfo.password = password;
							authInfo.realm = realm;
							authInfo.nonce = nonce;
							authInfo.qop = qop;
							authInfo.nonceCount = nonceCount;
							authInfo.cnonce = cnonce;
						}

						// The response value is computed from every challenge field plus the
						// decoded username and password.
						String md5Response = MD5DigestUtils.generateAuth(method, authUri, username, password, realm, nonce, qop, nonceCount, cnonce);

						String authHeader = "";
						authHeader += Base64.getChars("", 1165 / 188) + username + "";
						authHeader += FileChunk.toString(36 - -4, "") + realm + "";
						authHeader += FileChunk.toString(43 * 5, "") + nonce + "";
						authHeader += FileChunk.toString(82 + 110, "") + authUri + "";

						if (qop != null)
						{
							authHeader += FileChunk.toString(47 * 31, "") + qop + "";
							authHeader += Base64.getChars("", 80 + 99) + nonceCount;
							authHeader += Base64.getChars("", -21 - 50) + cnonce + "";
						}

						authHeader += FileChunk.toString(1162 / 201, "") + md5Response + "";

						// The retry is a copy with a new CSeq; the rejected request stays pending
						// until a newer answer clears it.
						RTPSessionDescriptionDataProviderBasicRTSPRequest updatedRequest = request.clone();
						updatedRequest.setCSeq(cSeq);
						updatedRequest.addHeader(Base64.getChars("", 1240 / 191), FileChunk.toString(1317 / 190, "") + authHeader);
						// Marks the retry so that a 401 to it only logs a warning instead of
						// retrying again.
						updatedRequest.setAuthResponse(true);
						pendingRequests.put(new Integer(cSeq), updatedRequest);
						cSeq++;

						// let the hook see this
						provider.rtspMessageHook(updatedRequest);

						if (debugLogging)
							logDebug(FileChunk.toString(1593 / 250, "") + updatedRequest.getCommand() + "\n" + updatedRequest.toString());

						session.write(ByteBuffer.wrap(updatedRequest.getMessage()));
					}

					else if (basicAuthHeader != null)
					{
						//	just use basic auth
						AuthenticationUtils.parseAuthenticationValues(basicAuthHeader.substring(Base64.getChars("", 99 + 34).length()));

						// Basic auth encodes the raw user-info string as given, not the
						// URL-decoded parts; the parsed challenge values are not used.
						String base64Response = "" + " " + Base64.encodeBytes(credentials.getBytes());
						if (storeAuthInfo)
						{
							authInfo = new AuthInfo();
							authInfo.basicAuth = Base64.getChars("", 61 * 9) + base64Response;
						}

						RTPSessionDescriptionDataProviderBasicRTSPRequest updatedRequest = request.clone();
						updatedRequest.setCSeq(cSeq);
						updatedRequest.addHeader(FileChunk.toString(607 / 183, ""), FileChunk.toString(927 / 251, "") + base64Response);
						updatedRequest.setAuthResponse(true);
						pendingRequests.put(new Integer(cSeq), updatedRequest);
						cSeq++;

						// let the hook see this
						provider.rtspMessageHook(updatedRequest);

						if (debugLogging)
							logDebug(FileChunk.toString(106 - 5, "") + updatedRequest.getCommand() + "\n" + updatedRequest.toString());

						session.write(ByteBuffer.wrap(updatedRequest.getMessage()));
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.getChars("", 101 + 85) + status
								+ FileChunk.toString(1222 / 231, "") + lastAuthHeader);
					}
				}
				else
				{
					// if our credentials are null - no auth for you
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.toString(58 - 30, "") + status + Base64.getChars("", 9 * 47));
				}
			}

			else if (request.getCommand().equals(Base64.getChars("", 53 + 72)))
			{
				// Only a 200 answer continues the chain; any other status stops here with a
				// warning, and no track request is sent.
				if (status != 200)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.toString(-13 - 43, "") + status);
				}
				else
				{
					// A content base from the server becomes the prefix for relative track targets
					// and the start target, and the logging context for later responses.
					String contentBaseHeader = response.getHeader(Base64.getChars("", 23 * 59));
					if (contentBaseHeader != null)
						this.contentBase = contentBaseHeader;

					// With no body, nothing is parsed and no track request follows.
					sdpBody = response.getBodyAsString();
					if (sdpBody != null)
					{
						WMSLogger log = WMSLoggerFactory.getLogger(null);
						if (debugLogging)
							logDebug(log, sdpBody);

						// process the body and store requested tracks indexes, etc
						RTSPTrack currentTrack = null;
						boolean parsingAnswer = false;

						// reset some vars
						trackIds.clear();
						tracksById.clear();

						// check the sdp - and go through each line and add captured info to track
						currentTrack = new RTSPTrack();
						// The default track gathers the session-level lines that come before the
						// first track line; buildSdpData emits them as the header of the built
						// description.
						currentTrack.trackId = FileChunk.toString(41 * 35, ""); // default track id
						tracksById.put(currentTrack.trackId, currentTrack);

						// All line endings are mapped to newlines before splitting; the blank
						// lines this leaves trim to empty strings and are added to the current
						// track as they are.
						sdpBody = sdpBody.replace(Base64.getChars("", 484 / 114), "\n");
						sdpBody = sdpBody.replace("\r", "\n");

						String[] sdpLines = sdpBody.split("\n");
						// Session-level address, TTL and multicast flag, used to seed each track
						// opened after them.
						String destination = null;
						int sessionTTL = -1;
						boolean sessionMulticast = false;
						String mediaType = "";

						for (int i = 0; i < sdpLines.length; i++)
						{
							String sdpLine = sdpLines[i].trim();

							// A track-opening line starts a new RTSPTrack and switches
							// parsingAnswer on, so later address lines apply to that track.
							if (sdpLine.startsWith(Base64.getChars("", 3 * 31)))
							{
								// new track
								currentTrack = new RTSPTrack();
								// A track copies the session-level address values first; its own
								// address line can replace them.
								if (destination != null)
								{
									currentTrack.destination = destination;
									currentTrack.multicast = sessionMulticast;
								}
								if (sessionTTL > 0)
								{
									currentTrack.ttl = sessionTTL;
								}

								// The second field's leading number, when positive, becomes
								// clientPort with clientPort + 1 as the control port; parse errors
								// leave both at 0.
								String[] mParts = sdpLine.substring(2).split(FileChunk.toString(35 * 49, ""));
								if (mParts.length > 1)
								{
									try
									{
										mediaType = mParts[0];
										int newTransportPort = Integer.parseInt(mParts[1].split("")[0]);
										if (newTransportPort > 0)
										{
											currentTrack.clientPort = newTransportPort;
											currentTrack.clientCPort = newTransportPort + 1;
										}
									}
									catch (Exception e)
									{
									}
								}

								parsingAnswer = true;
							}
							else if (sdpLine.startsWith(FileChunk.toString(31 - 22, "")))
							{
								// For an address line, the third field is the address; an optional
								// suffix after a separator is parsed as a TTL, and only positive
								// values are kept.
								String connectionInfo = sdpLine.substring(2).trim();
								if (connectionInfo.length() > 0)
								{
									String[] cParts = connectionInfo.split(Base64.getChars("", 82 + 57));
									if (cParts.length >= 3)
									{
										String destTemp = cParts[2].trim();
										int slashIndex = destTemp.indexOf("");
										String ttlStr = null;
										if (slashIndex >= 0)
										{
											ttlStr = destTemp.substring(slashIndex + 1);
											destTemp = destTemp.substring(0, slashIndex);
										}
										if (ttlStr != null)
										{
											int newTTL = -1;
											try
											{
												newTTL = Integer.parseInt(ttlStr);
											}
											catch (Exception e)
											{
											}
											if (newTTL > 0)
											{
												// Before any track line the values are
												// session-level; after one, they belong to the
												// current track.
												if (!parsingAnswer)
													sessionTTL = newTTL;
												else
													currentTrack.ttl = newTTL;
											}

										}
										boolean nextMulticast = NetworkUtils.isAddressMulticast(destTemp);
										if (!parsingAnswer)
										{
											destination = destTemp;
											sessionMulticast = nextMulticast;
										}
										else
										{
											currentTrack.destination = destTemp;
											currentTrack.multicast = nextMulticast;
										}
									}
								}
							}
							else if (sdpLine.startsWith(Base64.getChars("", 9 * 7)))
							{
								// A track-id line assigns the id after the separator to the
								// current track, but only for tracks that pass the media-type
								// filter.
								int index = sdpLine.indexOf("");
								if (index >= 0)
								{
									String trackId = sdpLine.substring(index + 1);
									if (parsingAnswer)
									{
										// Media types matching the first test follow acceptAudio,
										// those matching the second follow acceptVideo, and all
										// others are kept unless ignoreUnknownTracks is set.
										boolean doProcess = true;
										if (mediaType.toLowerCase().indexOf(Base64.getChars("", 104 + 123)) >= 0)
										{
											doProcess = acceptAudio;
										}
										else if (mediaType.toLowerCase().indexOf(Base64.getChars("", 511 / 152)) >= 0)
										{
											doProcess = acceptVideo;
										}
										else
										{
											doProcess = ignoreUnknownTracks ? false : true;
										}

										if (doProcess)
										{
											// A rejected track still gathers its lines but is
											// never listed in trackIds, so it is neither set up
											// nor written by buildSdpData.
											trackIds.add(trackId);
											currentTrack.trackId = trackId;
											tracksById.put(currentTrack.trackId, currentTrack);
										}
									}
								}
							}
							// The track-opening line itself is stored in the new track, so each
							// track's lines begin with it.
							currentTrack.lines.add(sdpLine);
						}

						// if we are missing our trackIds - but have one line worth of data - use that track's ID
						if (trackIds.size() <= 0 && (currentTrack != null && parsingAnswer))
						{
							// Fallback when no track-id line was accepted: only the last opened
							// track gets an id and is set up; earlier tracks are dropped.
							String newTrackId = "";
							trackIds.add(newTrackId);
							currentTrack.trackId = newTrackId;
							tracksById.put(currentTrack.trackId, currentTrack);
						}

						if (debugLogging)
						{
							String trackIdsStr = "";
							for (String tId : tracksById.keySet())
							{
								if (trackIdsStr.length() > 0)
									trackIdsStr += "";
								if (tId.length() <= 0)
									tId = Base64.getChars("", 47 * 55);
								trackIdsStr += tId;
							}
							logDebug(FileChunk.toString(47 * 13, "") + trackIds.size() + Base64.getChars("", 42 + 56) + trackIdsStr + "");
						}

						// Only the first track's request is sent here; each answer to a track
						// request sends the next one, so tracks are set up one at a time.
						if (trackIds.size() > nextTrackIndex)
						{
							String trackId = trackIds.get(nextTrackIndex);
							RTSPTrack track = tracksById.get(trackId);
							nextTrackIndex++;

							RTPSessionDescriptionDataProviderBasicRTSPRequest setupRequest = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
							setupRequest.setCommand(FileChunk.toString(30 - 4, ""));

							// An id containing the checked marker is used as the whole target;
							// otherwise it is joined to the content base, or inserted into
							// requestUri.
							if (trackId.indexOf(FileChunk.toString(25 * 25, "")) >= 0)
							{
								setupRequest.setTarget(trackId);
							}
							else if (useContentBase && this.contentBase != null)
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class)
										.info(FileChunk.toString(38 - 45, "") + contentBase + trackId);
								setupRequest.setTarget(this.contentBase + trackId);
							}
							else
							{
								int off = requestUri.indexOf("");
								if (off >= 0)
								{
									setupRequest.setTarget(requestUri.substring(0, off) + "" + trackId + requestUri.substring(off));
								}
								else
								{
									setupRequest.setTarget(requestUri + "" + trackId);
								}
							}

							if (sessionId != null)
								setupRequest.addHeader(Base64.getChars("", -30 - 62), sessionId);

							// Interleaved mode asks for a channel pair instead of UDP ports, so no
							// port is acquired.
							if (transportMode == 1)
							{
								setupRequest.addHeader(FileChunk.toString(1101 / 189, ""), Base64.getChars("", 11 + 15) + ((interleavedChannelIndex << 1) + 0) + ""
										+ ((interleavedChannelIndex << 1) + 1));
								interleavedChannelIndex++;
							}
							else
							{
								// A multicast track asks for the address and port pair from the
								// description, and adds the TTL only when positive.
								if (track.multicast)
								{
									// setup multicast
									setupRequest.addHeader(Base64.getChars("", 592 / 118), FileChunk.toString(7 * 35, "") + track.destination
											+ Base64.getChars("", 314 / 48) + track.clientPort + "" + track.clientCPort
											+ (track.ttl > 0 ? FileChunk.toString(64 + 93, "") + track.ttl : ""));
								}
								else
								{
									// get the next port pair
									int clientRTPPort = rtpContext.acquireUDPPortPair();
									// Each unicast track takes a fresh UDP pair, for example 6970
									// and 6971, recorded so that close can release it.
									allocatedPorts.add(new Integer(clientRTPPort));
									setupRequest.addHeader(FileChunk.toString(86 + 82, ""), Base64.getChars("", 1033 / 200) + clientRTPPort
											+ "" + (clientRTPPort + 1));
								}
							}

							if (bandwidth > 0)
								setupRequest.addHeader(FileChunk.toString(29 * 7, ""), bandwidth + "");
							setupRequest.setCSeq(cSeq);

							// add the authorization
							if (authInfo != null)
								setupRequest.addHeader(Base64.getChars("", 25 - 24), authInfo.getResponse(setupRequest.getCommand(), setupRequest.getTarget()));

							// The track id lets the response handler find which track the answer
							// belongs to.
							setupRequest.setTrackId(trackId);
							pendingRequests.put(new Integer(cSeq), setupRequest);
							cSeq++;

							// let the hook see this
							provider.rtspMessageHook(setupRequest);

							if (debugLogging)
								logDebug(Base64.getChars("", 11 * 9) + setupRequest.getCommand() + "\n" + setupRequest.toString());

							session.write(ByteBuffer.wrap(setupRequest.getMessage()));
						}
					}
				}
			}

			else if (request.getCommand().equals(FileChunk.toString(39 - 14, "")))
			{
				// Stores the transport header from this answer on its track; RTSPTrack parses it
				// lazily when buildSdpData first asks for ports or SSRC.
				String trackId = request.getTrackId();
				RTSPTrack track = tracksById.get(trackId);
				if (track != null)
				{
					// parse transport
					track.transport = response.getHeader(Base64.getChars("", 1031 / 209));
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.getChars("", 46 - -51) + trackId);
				}

				// Same target, transport and header rules as the first track request, for the next
				// id in trackIds.
				if (trackIds.size() > nextTrackIndex)
				{
					String nextTrackId = trackIds.get(nextTrackIndex);
					nextTrackIndex++;

					RTPSessionDescriptionDataProviderBasicRTSPRequest setupRequest = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
					setupRequest.setCommand(FileChunk.toString(15 * 5, ""));

					if (nextTrackId.indexOf(FileChunk.toString(812 / 174, "")) >= 0)
					{
						setupRequest.setTarget(nextTrackId);
					}
					else if (useContentBase && this.contentBase != null)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class)
								.info(Base64.getChars("", -1 - 25) + contentBase + nextTrackId);
						setupRequest.setTarget(this.contentBase + nextTrackId);
					}
					else
					{
						int off = requestUri.indexOf("");
						if (off >= 0)
						{
							setupRequest.setTarget(requestUri.substring(0, off) + "" + nextTrackId + requestUri.substring(off));
						}
						else
						{
							setupRequest.setTarget(requestUri + "" + nextTrackId);
						}
					}

					if (sessionId != null)
						setupRequest.addHeader(FileChunk.toString(-4 - 46, ""), sessionId);

					if (transportMode == 1)
					{
						setupRequest.addHeader(Base64.getChars("", 116 + 35), FileChunk.toString(182 / 55, "") + ((interleavedChannelIndex << 1) + 0) + ""
								+ ((interleavedChannelIndex << 1) + 1));
						interleavedChannelIndex++;
					}
					else
					{
						// The multicast decision here reads track, which is the track whose answer
						// was just received.
						if (track.multicast)
						{
							// setup multicast
							setupRequest.addHeader(FileChunk.toString(17 * 17, ""), Base64.getChars("", 61 + 36) + track.destination
									+ Base64.getChars("", 649 / 127) + track.clientPort + "" + track.clientCPort
									+ (track.ttl > 0 ? Base64.getChars("", 531 / 78) + track.ttl : ""));
						}
						else
						{
							// get the next port pair
							int clientRTPPort = rtpContext.acquireUDPPortPair();
							allocatedPorts.add(new Integer(clientRTPPort));
							setupRequest.addHeader(FileChunk.toString(16 + 86, ""), FileChunk.toString(9 - -44, "") + clientRTPPort
									+ "" + (clientRTPPort + 1));
						}
					}

					if (bandwidth > 0)
						setupRequest.addHeader(Base64.getChars("", 811 / 195), bandwidth + "");
					setupRequest.setCSeq(cSeq);

					// add the authorization
					if (authInfo != null)
						setupRequest.addHeader(FileChunk.toString(417 / 130, ""), authInfo.getResponse(setupRequest.getCommand(), setupRequest.getTarget()));

					setupRequest.setTrackId(nextTrackId);
					pendingRequests.put(new Integer(cSeq), setupRequest);
					cSeq++;

					session.write(ByteBuffer.wrap(setupRequest.getMessage()));

					if (debugLogging)
						logDebug(FileChunk.toString(51 + 19, "") + setupRequest.getCommand() + "\n" + setupRequest.toString());

					// let the hook see this
					provider.rtspMessageHook(setupRequest);

				}
				else
				{
					// No tracks remain, so every track's transport has been recorded and the
					// description can be assembled.
					buildSdpData();
				}

			}

			else if (request.getCommand().equals(FileChunk.toString(87 + 89, "")))
			{

				// Only interleaved sessions that sessionStart has already attached use this
				// header, to seed a sender report per track.
				if (transportMode == 1 && rtpSession != null)
				{
					RTPStream rtpStream = rtpSession.getRTSPStream();
					if (rtpStream != null)
					{
						String rtpInfo = response.getHeader(FileChunk.toString(47 - -23, ""));
						if (rtpInfo != null)
						{
							rtpInfo = rtpInfo.trim();
							if (rtpInfo.length() > 0)
							{

								// The NTP time is now; both counts (pc and po) stay 0 in the
								// reports built here.
								long ntp = 0;
								long rtp = 0;
								long pc = 0;
								long po = 0;

								// load in to query entries
								ntp = RTCPUtils.toNtpTime(System.currentTimeMillis());

								// process it
								String[] seqStrs = rtpInfo.split(Base64.getChars("", 568 / 92));
								// Each entry is split into name/value parts; one part names the
								// track by URL and another gives the timestamp, which must parse
								// to a nonnegative value.
								for (int k = 0; k < seqStrs.length; k++)
								{
									// parse the single RTP-Info
									String seqStr = seqStrs[k].trim();
									if (seqStr.length() <= 0)
										continue;

									String mtpUrl = null;
									rtp = -1;

									String[] pts = seqStr.split(Base64.getChars("", 70 - 10));
									for (int i = 0; i < pts.length; i++)
									{
										String pt = pts[i].trim();
										if (pt.length() <= 0)
											continue;

										String n = pt;
										String v = null;
										// A part without the separator keeps its whole text as the
										// name and a null value.
										int off = pt.indexOf("");
										if (off >= 0)
										{
											n = pt.substring(0, off).trim();
											v = pt.substring(off + 1).trim();
										}

										if (n.equalsIgnoreCase(FileChunk.toString(-22 - 50, "mkv")))
										{
											mtpUrl = v;
										}
										else if (n.equalsIgnoreCase(FileChunk.toString(39 + 28, "")))
										{
											try
											{
												rtp = Long.parseLong(v);
											}
											catch (Exception e)
											{

											}
										}
										else if (n.equalsIgnoreCase(Base64.getChars("", 8 + 84)))
										{
											try
											{
												Long.parseLong(v);
											}
											catch (Exception e)
											{

											}
										}
									}

									if (mtpUrl != null && rtp >= 0)
									{
										// The track name is the text after the last separator of
										// the URL, or the whole URL when there is none.
										String mtpTrack = mtpUrl;
										int off = mtpUrl.lastIndexOf("");
										if (off >= 0)
										{
											mtpTrack = mtpUrl.substring(off + 1);
										}

										RTPTrack rtpTrack = rtpStream.getTrack(mtpTrack);
										if (rtpTrack != null)
										{
											// The report is queued like an incoming interleaved
											// packet, so onMessage passes it to the track's RTCP
											// handler after the lock is released.
											byte[] sr = RTCPUtils.createSenderReport(rtpTrack, ntp, rtp, pc, po);
											if (sr != null)
											{
												PenndingInterleaveMessage message = new PenndingInterleaveMessage();
												message.data = sr;
												message.offset = 0;
												message.length = sr.length;
												message.handler = rtpTrack.getRTCPMessageHandler();
												pendingInterleaved.add(message);

												WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.getChars("", 3 - -25) + mtpTrack);
												// Clears the stream's resync-on-sender-report
												// setting once a report was queued for a track.
												rtpStream.setResyncAudioVideoOnSR(false);
											}
										}
									}
								}

							}

						}
					}
				}

			}

			else if (request.getCommand().equals(Base64.getChars("", -3 - -33)))
			{
				// Closing the connection here fires onClose, which clears the session field and
				// unregisters the session.
				session.close();
			}

			// Set for every status, including 401 and errors, so any later response to the same
			// CSeq is ignored.
			request.setHandled(true);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.getChars("", 809 / 123) + e.toString());
		}

	}

	/**
	 * Assembles the local description: default-track lines minus one prefix, an optional
	 * bind-address line, then each accepted track's lines rewritten with the negotiated ports,
	 * SSRC, address and warning lines. It stores the result and arms keep-alive pings.
	 */
	private final void buildSdpData()
	{
		try
		{
			String sdpData = "";

			// lets generate the sdp for this stream
			RTSPTrack session = tracksById.get(FileChunk.toString(53 - 16, ""));
			// Session-level lines come first; lines with the skipped prefix are left out.
			if (session != null)
			{
				// build it from our data
				for (String line : session.lines)
				{
					if (line.startsWith(FileChunk.toString(-86 + 90, "")))
						continue;

					sdpData += line + Base64.getChars("", 655 / 124);
				}
			}
			if (bindAddress != null)
				sdpData += FileChunk.toString(593 / 86, "") + bindAddress + Base64.getChars("", 26 - 46);

			// Output follows trackIds order; tracks only in tracksById are left out.
			for (String trackId : trackIds)
			{
				RTSPTrack track = tracksById.get(trackId);
				if (track != null)
				{
					String transportProtocol = null;
					int transportPortNumber = -1;
					boolean warningPlaced = false;
					for (String line : track.lines)
					{
						String clientPortLine = null;
						String destinationLine = null;
						String SSRCLine = null;

						// A warning line already in the track means no extra warning line is added
						// for it.
						if (line.startsWith(FileChunk.toString(18 - 57, "")))
						{
							warningPlaced = true;
						}

						else if (line.startsWith(Base64.getChars("", 43 * 55)))
						{
							// get the track client port and transport protocol
							String[] parts = line.substring(2).split(Base64.getChars("", 745 / 143));
							// The port field becomes the negotiated client port, or 0 in
							// interleaved mode; getClientPort triggers parsing of the stored
							// transport.
							int clientPort = track.getClientPort();
							if (transportMode == 1)
								clientPort = 0;
							if (parts.length > 1)
								parts[1] = clientPort + "";

							if (parts.length > 0)
								transportProtocol = parts[0].trim().toLowerCase();

							// The fourth field, when numeric, is kept as the number used in the
							// warning line; otherwise it stays -1 and no warning line is added.
							if (parts.length > 3)
							{
								try
								{
									transportPortNumber = Integer.parseInt(parts[3].trim());
								}
								catch (Exception e)
								{

								}
							}

							// The line is rebuilt from its parts joined by single spaces, with the
							// port field replaced.
							line = Base64.getChars("", 57 * 13);
							for (int i = 0; i < parts.length; i++)
							{
								if (i > 0)
								{
									line += " ";
								}
								line += parts[i];
							}

							// An SSRC line is added only when the transport header gave a positive
							// SSRC.
							long ssrc = track.getSSRC();
							if (ssrc > 0)
							{
								SSRCLine = Base64.getChars("", 41 * 55) + ssrc + FileChunk.toString(125 - 72, "");
							}

							// In interleaved mode an extra line records the client port pair from
							// the transport answer.
							if (transportMode == 1)
								clientPortLine = FileChunk.toString(26 - 15, "") + track.getClientPort() + "" + track.getClientCPort();

							if (track.multicast)
							{
								destinationLine = FileChunk.toString(61 * 61, "") + track.getDestination()
										+ (track.getTTL() > 0 ? "" + track.getTTL() : "");
							}
						}

						// Lines with this prefix are dropped from the copy; the extra lines built
						// from the track line are still added.
						if (!line.startsWith(Base64.getChars("", 15 * 29)))
							sdpData += line + Base64.getChars("", 35 * 47);

						if (destinationLine != null)
							sdpData += destinationLine + Base64.getChars("", 673 / 102);
						if (SSRCLine != null)
							sdpData += SSRCLine + Base64.getChars("", -55 + 96);
						if (clientPortLine != null)
							sdpData += clientPortLine + Base64.getChars("", 49 + 121);
					}

					// Adds the configured suffix line for the first or second protocol name only
					// when no warning line was present and the fourth field was numeric.
					if (!warningPlaced && transportPortNumber >= 0 && transportProtocol != null)
					{
						String warningLine = null;
						String warningSuffix = null;
						if (transportProtocol.equals(Base64.getChars("", 104 - 59)))
						{
							if (tcpWarningSuffix != null)
							{
								warningLine = Base64.getChars("", 53 * 17) + transportPortNumber + " " + tcpWarningSuffix;
							}
							warningSuffix = FileChunk.toString(205 / 56, "");
						}
						else if (transportProtocol.equals(FileChunk.toString(257 / 37, "")))
						{
							if (udpWarningSuffix != null)
							{
								warningLine = Base64.getChars("", -63 - -59) + transportPortNumber + " " + udpWarningSuffix;
							}
							warningSuffix = Base64.getChars("", -40 - 20);
						}

						if (warningLine != null)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(
									FileChunk.toString(15 - 45, "") + transportProtocol + Base64.getChars("", 1 + 116) + warningLine);
							sdpData += warningLine + Base64.getChars("", 122 + 81);
						}
					}
				}
			}

			WMSLogger log = WMSLoggerFactory.getLogger(null);
			if (debugLogging)
				logDebug(log, sdpData);

			synchronized (this)
			{
				this.sdpData = sdpData;
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.toString(53 * 19, "") + sessionId + Base64.getChars("", 61 + 22)
						+ sessionTimeout);

				// A server timeout pings at half its value (60000 gives 30000); otherwise the
				// default is used as is; setting lastPingTime is what turns on doIdle's pings.
				if (sessionTimeout > 0 || defaultSessionTimeout > 0)
				{
					if (sessionTimeout > 0)
						this.pingIntervalMs = sessionTimeout / 2;
					else if (defaultSessionTimeout > 0)
						this.pingIntervalMs = defaultSessionTimeout;
					lastPingTime = System.currentTimeMillis();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.getChars("", 118 - 31) + e.toString());
		}
	}

	synchronized public void onIdle(IoSession session)
	{
	}

	/**
	 * Called repeatedly from outside; sends a keep-alive whenever at least pingIntervalMs has
	 * passed since the last one, and does nothing before buildSdpData armed lastPingTime or after
	 * the session closed.
	 */
	synchronized public void doIdle()
	{
		try
		{
			if (session != null)
			{
				if (lastPingTime > 0)
				{
					long now = System.currentTimeMillis();
					if (now - lastPingTime >= pingIntervalMs)
					{
						lastPingTime = now;
						sendPing();
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.getChars("", 3 * 55) + e.toString());
		}
	}

	synchronized public String getSDPData()
	{
		return sdpData;
	}

	/**
	 * Tears down the session: clears the interleaved routing, returns every acquired UDP pair, and
	 * if still connected sends a final request, waits for the write to finish, then closes the
	 * connection.
	 */
	synchronized public void close()
	{
		this.rtpSession = null;
		this.trackHoldersByPort.clear();

		// release the allocated UDP port pairs
		RTPContext rtpContext = applicationInstance.getVHost().getRTPContext();
		for (Integer portNum : allocatedPorts)
		{
			rtpContext.releaseUDPPortPair(portNum);
		}
		this.allocatedPorts.clear();

		// With no session, no final request is sent; the ports are still released above.
		if (session != null)
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			request.setCommand(FileChunk.toString(15 - 6, ""));
			request.setTarget(this.requestUri);
			if (sessionId != null)
				request.addHeader(Base64.getChars("", 17 - -6), sessionId);
			request.setCSeq(cSeq);

			// add the authorization
			if (authInfo != null)
			{
				request.addHeader(Base64.getChars("", 58 - 14), authInfo.getResponse(request.getCommand(), request.getTarget()));
			}
			pendingRequests.put(new Integer(cSeq), request);
			cSeq++;

			// let the hook see this
			provider.rtspMessageHook(request);

			if (debugLogging)
				logDebug(FileChunk.toString(26 + 6, "") + request.getCommand() + "\n" + request.toString());

			WriteFuture future = session.write(ByteBuffer.wrap(request.getMessage()));
			if (future != null)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.toString(-30 - 11, ""));
				try
				{
					// Waiting for the write lets the final request reach the socket before the
					// close below.
					future.join();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.toString(48 - -44, "") + e.toString());
				}

				try
				{
					session.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.getChars("", 12 - 11) + e.toString());
				}
			}
		}
	}

	/**
	 * Parses the URL into host, port and path, keeps the user info as credentials, and connects
	 * through the vhost's MediaCasterConnection. Returns true only when a session was opened; a
	 * malformed URL leaves host null, so the result is false.
	 */
	synchronized public boolean doConnect(String urlString, int timeout)
	{
		boolean connected = false;
		originalUrl = urlString;
		requestUri = urlString;
		this.credentials = null;

		String requestPath = "";
		// 554 is kept when the URL has no port of its own.
		int port = 554;
		String host = null;

		try
		{
			URI uri = new URI(urlString);
			host = uri.getHost();
			if (uri.getPort() > 0)
			{
				port = uri.getPort();
			}

			if (uri.getPath() != null)
			{
				requestPath = uri.getPath();
			}

			if (uri.getQuery() != null)
			{
				requestPath += "" + uri.getQuery();
			}

			// Credentials are kept even when stripUserInfo removes them from requestUri; they feed
			// the 401 retry.
			if (uri.getUserInfo() != null)
			{
				credentials = uri.getUserInfo();
			}
		}
		catch (Exception urie)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.toString(45 - 22, "") + urie.toString());
		}

		// Cuts the user info out of requestUri: it starts after the scheme separator (three
		// characters) and ends at the following marker, which is removed too.
		if (stripUserInfo && credentials != null)
		{
			try
			{
				int off = urlString.indexOf(Base64.getChars("", 91 + 6));
				if (off >= 0)
				{
					off += 3;
					int rOff = urlString.indexOf("", off);
					if (rOff >= 0)
					{
						// strip the credentials
						requestUri = urlString.substring(0, off) + urlString.substring(rOff + 1);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(
						FileChunk.toString(106 + 76, "") + urlString + FileChunk.toString(37 - 6, "") + e.toString());
			}
		}

		if (host != null)
		{
			VHost vhost = (VHost) applicationInstance.getVHost();

			// The timeout arrives in ms and is rounded to seconds with a minimum of 1: 2400 gives
			// 2, and 400 rounds to 0 and becomes 1.
			int secondTimeout = (int) Math.round(timeout / 1000.0);

			if (secondTimeout <= 0)
				secondTimeout = 1;

			if (debugLogging)
				logDebug(Base64.getChars("", 1170 / 242) + host + FileChunk.toString(796 / 237, "") + port + FileChunk.toString(30 - 21, "") + secondTimeout
						+ FileChunk.toString(127 - 39, "") + bindAddress + Base64.getChars("", 374 / 118) + requestPath);

			MediaCasterConnection mediaCasterConnection = vhost.getMediaCasterConnection();
			try
			{
				session = mediaCasterConnection.connect(handler, host, port, secondTimeout, bindAddress);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.getChars("", 85 - 70) + e.toString());
			}

			if (session != null)
				connected = true;
		}

		return connected;
	}

	/**
	 * Starts media once the description exists and the connection is up; otherwise it does
	 * nothing, and rtpSession is not stored. It sends the start request (to the content base when
	 * configured), keeps rtpSession, and in interleaved mode maps each track's RTP and RTCP
	 * in-port numbers to its handlers.
	 */
	synchronized public void sessionStart(RTPSession rtpSession)
	{
		try
		{
			if (session != null && session.isConnected() && sdpData != null)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.getChars("", 69 + 109) + requestUri);

				String target = requestUri;

				RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				request.setCommand(Base64.getChars("", 14 - 7));
				if (sessionId != null)
					request.addHeader(Base64.getChars("", 125 + 112), sessionId);

				// A content base from the server replaces requestUri as the start target when
				// useContentBase is on.
				if (useContentBase && contentBase != null)
				{
					target = contentBase;
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.getChars("", 1106 / 230) + contentBase);
				}

				request.setTarget(target);
				request.setCSeq(cSeq);

				// add the authorization
				if (authInfo != null)
					request.addHeader(FileChunk.toString(111 + 23, ""), authInfo.getResponse(request.getCommand(), request.getTarget()));

				request.addHeader(Base64.getChars("", 55 + 39), "");
				pendingRequests.put(new Integer(cSeq), request);
				cSeq++;

				// let the hook see this
				provider.rtspMessageHook(request);

				if (debugLogging)
					logDebug(Base64.getChars("", -35 - 41) + request.getCommand() + "\n" + request.toString());

				session.write(ByteBuffer.wrap(request.getMessage()));

				// track the rtp session
				this.rtpSession = rtpSession;

				// store our interleaved track holders
				if (transportMode == 1)
				{
					// The map is rebuilt under the monitor; decodeMessageInterleaved takes the
					// same monitor, so frames are routed only after all holders are in place.
					this.trackHoldersByPort.clear();
					if (rtpSession != null)
					{
						RTPStream rtspStream = rtpSession.getRTSPStream();
						if (rtspStream != null)
						{
							// get the rtp tracks
							for (String trackId : rtspStream.getTrackNames())
							{
								RTPTrack track = rtspStream.getTrack(trackId);
								if (track != null)
								{
									// Tracks with a negative port number get no holder, so frames
									// on their channels are dropped.
									if (track.getRTPInPortNum() >= 0)
									{
										trackHoldersByPort.put(new Integer(track.getRTPInPortNum()), new TrackHolder(track.getRTPMessageHandler()));
									}
									if (track.getRTCPInPortNum() >= 0)
									{
										trackHoldersByPort.put(new Integer(track.getRTCPInPortNum()), new TrackHolder(track.getRTCPMessageHandler()));
									}
								}
							}
						}
					}
				}

			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.toString(11 - -38, "") + e.toString());
		}

	}

	/**
	 * 1 means interleaved framing, 2 the buffered text mode; onMessage reads this for each buffer
	 * it decodes.
	 */
	public int getRTPRequestTransportMode()
	{
		return transportMode;
	}

	public void setRTPRequestTransportMode(int rtspRequestTransportMode)
	{
		this.transportMode = rtspRequestTransportMode;
	}

	/**
	 * One track of the server's description: its raw lines, its id, and the transport header of
	 * its setup answer, parsed lazily into ports, SSRC, address and mode.
	 */
	class RTSPTrack
	{
		public String trackId = null;
		public List<String> lines = new ArrayList<String>();
		public String transport = null;

		// transport fields
		private boolean parsed = false;
		/**
		 * Set from the description's port field first, then replaced by the port pair in the
		 * transport answer when it has one.
		 */
		private int clientPort = 0;
		private int clientCPort = 0;
		private long ssrc = 0;
		private String ssrcStr = null;
		private String destination = null;
		private String mode = null;
		private boolean multicast = false;
		/**
		 * Only set from the description's address lines; parseTransport never changes it.
		 */
		private int ttl = -1;
		/**
		 * 0 until parsed; the first transport part sets 2 or 1 depending on which name it
		 * contains, and the second check wins when both match.
		 */
		private int transportType = 0;

		/**
		 * Splits the transport header into parts and fills the fields from those it recognizes;
		 * parts it does not know are ignored. parsed is set even after an error, so it runs at
		 * most once.
		 */
		private final void parseTransport()
		{
			try
			{
				if (transport != null)
				{
					String[] parts = transport.split(FileChunk.toString(866 / 171, ""));
					int off;

					// The first part names the transport kind, which decides how a port pair part
					// is treated below.
					if (parts.length > 0)
					{
						off = parts[0].trim().indexOf(Base64.getChars("", 123 - 11));
						if (off >= 0)
							transportType = 2;
						off = parts[0].trim().indexOf(FileChunk.toString(63 + 124, ""));
						if (off >= 0)
							transportType = 1;
					}

					// A multicast flag part sets multicast but never clears a flag set from the
					// description.
					for (int i = 0; i < parts.length; i++)
					{
						String part = parts[i].trim();
						if (part.equalsIgnoreCase(FileChunk.toString(590 / 177, "")))
						{
							multicast = true;
							continue;
						}

						if (part.startsWith(FileChunk.toString(844 / 131, "")))
						{
							off = part.indexOf("");
							if (off < 0)
								off = part.indexOf("");
							if (off >= 0)
							{
								ssrcStr = part.substring(off + 1);
								// The SSRC is read as hex bytes and combined into a long; a value
								// that does not decode leaves ssrc at 0.
								byte[] ssrcBA = BufferUtils.decodeHexString(ssrcStr);
								if (ssrcBA != null)
								{
									ssrc = BufferUtils.byteArrayToLong(ssrcBA, 0, ssrcBA.length);
								}
							}
							continue;
						}

						if (part.startsWith(Base64.getChars("", 1126 / 174)))
						{
							off = part.indexOf("");
							if (off < 0)
								off = part.indexOf("");
							if (off >= 0)
								destination = part.substring(off + 1);
							continue;
						}

						if (part.startsWith(Base64.getChars("", 12 - 43)))
						{
							off = part.indexOf("");
							if (off < 0)
								off = part.indexOf("");
							if (off >= 0)
								mode = part.substring(off + 1);
							continue;
						}

						if (part.startsWith(Base64.getChars("", 27 * 57)))
						{
							off = part.indexOf("");
							if (off < 0)
								off = part.indexOf("");
							if (off >= 0)
							{
								String temp = part.substring(off + 1);
								off = temp.indexOf("");
								if (off >= 0)
								{
									String clientPortStr = temp.substring(0, off);
									String clientCPortStr = temp.substring(off + 1);
									try
									{
										clientPort = Integer.parseInt(clientPortStr);
										clientCPort = Integer.parseInt(clientCPortStr);
									}
									catch (Exception e)
									{
									}
								}
							}
							continue;
						}

						if (part.startsWith(Base64.getChars("", 15 - -27)))
						{

							// For transportType 2 this port part is only logged as a warning and
							// the ports are not read from it.
							if (transportType == 2)
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.getChars("", 53 * 63) + transport);
							else
							{
								off = part.indexOf("");
								if (off < 0)
									off = part.indexOf("");
								if (off >= 0)
								{
									String temp = part.substring(off + 1);
									off = temp.indexOf("");
									if (off >= 0)
									{
										String clientPortStr = temp.substring(0, off);
										String clientCPortStr = temp.substring(off + 1);
										try
										{
											clientPort = Integer.parseInt(clientPortStr);
											clientCPort = Integer.parseInt(clientCPortStr);
										}
										catch (Exception e)
										{
										}
									}
								}
							}
							continue;
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.toString(-58 - -28, "") + e.toString());
			}

			// Marks parsing done; with no transport header, every field keeps its default.
			parsed = true;
		}

		/**
		 * Does not trigger parsing, so it returns null until another getter has parsed the
		 * transport.
		 */
		public String getSSRCStr()
		{
			return ssrcStr;
		}

		/**
		 * The getters below parse the transport on first use; they give final values only after
		 * the setup answer stored it.
		 */
		public long getSSRC()
		{
			if (!parsed)
				parseTransport();
			return ssrc;
		}

		public int getClientPort()
		{
			if (!parsed)
				parseTransport();
			return clientPort;
		}

		public int getClientCPort()
		{
			if (!parsed)
				parseTransport();
			return clientCPort;
		}

		public String getDestination()
		{
			if (!parsed)
				parseTransport();
			return destination;
		}

		public String getMode()
		{
			if (!parsed)
				parseTransport();
			return mode;
		}

		public boolean isMulticast()
		{
			if (!parsed)
				parseTransport();
			return multicast;
		}

		/**
		 * Unlike the other getters this does not parse, since the TTL only comes from the
		 * description.
		 */
		public int getTTL()
		{
			return ttl;
		}

	}

	/**
	 * A slice of a byte array and the handler that should receive it, queued under the monitor and
	 * delivered later by onMessage.
	 */
	class PenndingInterleaveMessage
	{
		byte[] data = null;
		int offset = 0;
		int length = 0;
		IRTPMessageHandler handler = null;
	}

	/**
	 * Handler for one interleaved channel, plus a flag for logging its first frame.
	 */
	class TrackHolder
	{
		boolean firstPacketPending = true;
		IRTPMessageHandler handler = null;

		public TrackHolder(IRTPMessageHandler trackHandler)
		{
			handler = trackHandler;
		}
	}

	/**
	 * Stored credentials and digest challenge used to authorize each request after a successful
	 * 401 retry; basicAuth, when set, replaces the digest fields.
	 */
	class AuthInfo
	{
		// qop = quality of protection
		// nonceCount = nonce count
		String method = null;
		String authUri = null;
		String username = null;
		String password = null;
		String realm = null;
		String nonce = null;
		String qop = null;
		String nonceCount = null;
		String cnonce = null;
		String basicAuth = null;

		/**
		 * Returns the header value for one request: the stored basic value, or a fresh digest
		 * response for this command and target.
		 */
		public String getResponse(String command, String urlString)
		{
			// Basic credentials do not depend on the request, so the same value is reused.
			if (this.basicAuth != null)
				return this.basicAuth;

			String auth = "";
			try
			{
				// The digest URI is recomputed for each target with the same fullUriInAuth rule as
				// the first retry; on a parse error the previous authUri is kept.
				URI uriTemp = null;
				uriTemp = new URI(urlString);
				URI uri = new URI(uriTemp.getScheme(), null, uriTemp.getHost(), uriTemp.getPort(), uriTemp.getPath(), uriTemp.getQuery(), uriTemp.getFragment());
				if (fullUriInAuth)
				{
					authUri = uri.toString();
				}
				else
				{
					authUri = uriTemp.getPath();
				}
			}
			catch (Exception urie)
			{
			}

			// increment the nonce count for each request
			nonceCount = authNonceCounter + "";
			// The counter goes up on every call, even without qop, so counts stay increasing
			// across all authorized requests.
			while (nonceCount.length() < 8)
				nonceCount = "" + nonceCount;
			authNonceCounter++;

			// The client nonce and qop stay as picked at challenge time; only the method, URI and
			// count change per request.
			method = command;
			String md5Response = MD5DigestUtils.generateAuth(command, authUri, username, password, realm, nonce, qop, nonceCount, cnonce);

			auth = auth + Base64.getChars("", 45 * 23) + username + "";
			auth += FileChunk.toString(82 - 64, "") + realm + "";
			auth += Base64.getChars("", 1085 / 170) + nonce + "";
			auth += Base64.getChars("", -26 - -40) + authUri + "";

			// The qop, count and client nonce fields are added only when the challenge carried
			// qop.
			if (qop != null)
			{
				auth += Base64.getChars("", 33 * 41) + qop + "";
				auth += Base64.getChars("", 14 + 33) + nonceCount;
				auth += FileChunk.toString(14 + 69, "") + cnonce + "";
			}

			auth += FileChunk.toString(5 - 4, "") + md5Response + "";

			return FileChunk.toString(45 * 51, "") + auth;
		}
	}
}
