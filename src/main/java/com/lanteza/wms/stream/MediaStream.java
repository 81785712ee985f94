/*
 * Holds the state and behavior shared by every stream kept in a MediaStreamMap: its name,
 * per-track packet sizes and timecodes, play and record flags, properties, listeners and attached
 * helpers. Subclasses supply publish and trim and override the empty hooks. Each status sender
 * builds ResponseFunction objects with AMFDataObj bodies. With no OutputStream it queues them on
 * the client's response functions and returns 0; otherwise it writes them at the client's chunk
 * size and returns the bytes written. Direct messages are serialized, queued under sendDirectLock
 * and later replayed by processSendDirectMessages through the data-packet hooks. Listener sets are
 * copied under their lock, so callbacks run without it held.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataByteArray;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Concrete streams must implement publish and trim. The many empty or null-returning methods here
 * are hooks that subclasses override.
 */
public abstract class MediaStream implements IMediaStream {

	/**
	 * Stream id. It is stamped as the source on every outgoing ResponseFunction through setSrc,
	 * embedded in some description strings, and joined with the client id in getUniqueStreamIdStr.
	 */
	protected int src = 0;

	/**
	 * Current stream name. The full setName also registers it with the parent map when this is not
	 * a play stream, and shutdown clears that entry under this name.
	 */
	protected String name = "";
	/**
	 * Base flags for the three tracks. They are not read anywhere in this class.
	 */
	protected boolean isVideoBase = false;
	protected boolean isAudioBase = false;
	protected boolean isDataBase = false;

	/**
	 * Declared size of the packet being received on each track. getXMissing subtracts the bytes
	 * counted so far, and addXData resets the count when it reaches this size.
	 */
	protected int audioSize = 0;
	protected int videoSize = 0;
	protected int dataSize = 0;

	/**
	 * Running timecodes per track. The two-argument setters either replace the value or add a
	 * delta to it. processSendDirectMessages stamps queued direct messages with the larger of
	 * audioTC and videoTC.
	 */
	protected long audioTC = 0;
	protected long videoTC = 0;
	protected long dataTC = 0;
	protected long baseTC = 0;

	/**
	 * Message type used for data packets. processSendDirectMessages sets it to 15 for messages
	 * with a positive encoding and to 18 otherwise.
	 */
	protected int dataType = 18;

	/**
	 * Owning map, assigned in init. shutdown, setName, sendInternal, getCacheName, getContextStr
	 * and the file-mapper methods dereference it, so init must run before any of them.
	 */
	protected MediaStreamMap parent = null;

	/**
	 * Client that owns this stream. Every status sender calls getClient() on entry, and writing to
	 * a stream casts it to Client for the chunk size, so those senders need a client even when
	 * writing directly.
	 */
	protected IClient client = null;

	protected INetConnection netConnection = null;

	/**
	 * When isPlay is false, setName and shutdown keep the parent's name registry in step. When it
	 * is true, length, size and updateLoggingValues defer to the player.
	 */
	protected boolean isRecord = false;
	protected boolean isAppend = false;
	protected boolean isPlay = false;
	protected boolean isClustered = false;

	/**
	 * Start and end values recorded by the full setName. playLen starts at -1, the same value the
	 * short setName overloads pass as the end.
	 */
	protected double playStart = 0;
	protected double playLen = -1;

	/**
	 * Name extension, replaced on every full setName call and readable through getExt.
	 */
	protected String ext = Base64.getChars("", -20 - 52);
	/**
	 * Reset value passed to the last full setName. The short overloads always pass 1.
	 */
	protected int playTransition = 0;

	/**
	 * Starts true, so a new stream reports playing until setIsPlaying(false) is called.
	 */
	protected boolean isPlaying = true;
	protected boolean isOpen = false;

	/**
	 * Last buffer time requested. setBufferTime also pushes it to the player when one is attached.
	 */
	protected int bufferTime = 0;

	/**
	 * Optional playback delegate. Name changes, buffer time, repeating setup, close and shutdown
	 * are forwarded only while it is non-null, and shutdown sets it back to null.
	 */
	protected IMediaStreamPlay player = null;

	/**
	 * Per-stream properties. init fills them from the given stream properties and then from the
	 * application instance's default stream properties.
	 */
	protected WMSProperties properties = new WMSProperties();

	/**
	 * Stream type string, initialized from a constant produced by FileChunk.toString. Only the
	 * getter and setter touch it.
	 */
	protected String streamType = FileChunk.toString(41 - -11, "");

	/**
	 * Null means normal play. buildFastPlayParams adds the multiplier, start time and direction
	 * entries only when this is set.
	 */
	protected FastPlaySettings fastPlaySettings = null;

	/**
	 * Receive flags and the requested video frame rate. Every access goes through
	 * synchronized(this), so writes from one thread are seen by readers on another.
	 */
	protected boolean receiveAudio = true;
	protected boolean receiveVideo = true;
	/**
	 * Defaults to -1 and is only stored and returned here.
	 */
	protected int receiveVideoFPS = -1;

	/**
	 * Handlers keyed by the first string of an incoming message, looked up by handleCallback.
	 * registerOnStatus and registerOnPlayStatus use fixed keys.
	 */
	protected Map<String, IMediaStreamCallback> callbacks = new HashMap<String, IMediaStreamCallback>();
	/**
	 * Action listeners of all three notify levels share this set, and every add, remove and
	 * snapshot synchronizes on the set itself. Being a HashSet, adding the same listener twice
	 * keeps one entry.
	 */
	protected Set<IMediaStreamActionNotify> actionListeners = new HashSet<IMediaStreamActionNotify>();
	protected Set<IMediaStreamH264SEINotify> h264SEIListeners = new HashSet<IMediaStreamH264SEINotify>();

	/**
	 * Message and byte counters for media in, out and lost. The increment methods return what the
	 * counter returns, and updateLoggingValues reports the in and out byte totals.
	 */
	protected IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();

	/**
	 * Bytes counted so far for the packet in progress on each track. Each goes back to 0 when it
	 * exactly reaches the matching declared size.
	 */
	protected int audioBytes = 0;
	protected int videoBytes = 0;
	protected int dataBytes = 0;

	/**
	 * Query string saved by the full setName or setQueryStr. updateLoggingValues calls length() on
	 * it, so it must not be null when logging.
	 */
	protected String queryStr = "";
	/**
	 * Timer read by updateLoggingDuration to publish a duration value.
	 */
	protected ElapsedTimer elapsedTime = new ElapsedTimer();

	/**
	 * Flags that other code sets and reads through the accessors here. Nothing in this class acts
	 * on them.
	 */
	protected boolean sendPlayStopLogEvent = false;
	protected boolean sendRecordStopLogEvent = false;
	protected boolean sendPublishStopLogEvent = false;

	/**
	 * Optional metadata provider, only stored and returned.
	 */
	protected IMediaStreamMetaDataProvider metaDataProvider = null;

	/**
	 * Header size value, only stored and returned.
	 */
	protected int headerSize = 0;

	/**
	 * Attached RTP stream and HTTP streamer session, each only stored and returned.
	 */
	protected RTPStream rtpStream = null;

	protected IHTTPStreamerSession httpStreamerSession = null;

	/**
	 * Packetizer, transcoder and repeater names kept as plain strings. initLiveStreamRepeating
	 * sets two of them together.
	 */
	protected String liveStreamPacketizerList = null;
	protected String liveStreamTranscoderList = null;
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	
	/**
	 * Lazily created queue of serialized direct messages, guarded by sendDirectLock. A null value
	 * means nothing is pending, and isSendDirectMessages relies on that.
	 */
	protected List<SendDirectMessage> sendDirectMessages = null;
	protected Object sendDirectLock = new Object();

	/**
	 * Defaults to true and is only stored and returned.
	 */
	protected boolean isMediaCasterPlay = true;
    protected boolean mergeOnMetadata = true;

	/**
	 * transcoderLock guards transcoderMap. The map stays null until the first
	 * putLiveStreamTranscoder, and readers treat null as empty.
	 */
	protected Object transcoderLock = new Object();
	protected Map<String,ILiveStreamTranscoder> transcoderMap = null;

	/**
	 * dvrLock guards dvrMap in the same way: it is created on the first put and treated as empty
	 * while null.
	 */
	protected Object dvrLock = new Object();
	protected Map<String, ILiveStreamDvrRecorder> dvrMap = null;
	
	protected boolean isTranscodeResult = false;
	
	/**
	 * Plain long value with a getter and setter only.
	 */
	protected long tss = 0;
	/**
	 * DVR recorder list and repeater names. initDvrRepeating sets dvrRecorder and dvrRepeater
	 * together.
	 */
	protected String dvrRecorderList = null;
	protected String dvrRecorder = null;
	protected String dvrRepeater = null;

	/**
	 * Separate play delegate that receives initDvrRepeating calls when it is set.
	 */
	protected IMediaStreamPlay dvrPlayer = null;

	public static final String BASE_STREAM_EXT = "";
	public static final String MP3_STREAM_EXT = "";
	public static final String ID3_STREAM_EXT = "";
	public static final String MP4_STREAM_EXT = "";
	public static final String SMIL_STREAM_EXT = "";

	/**
	 * Selectors accepted by sendControlBytes. Any other value makes it send nothing and return 0.
	 */
	public static final int SEND_CONTROL0 = 0;
	public static final int SEND_CONTROL1 = 1;
	public static final int SEND_CONTROL3 = 3;
	public static final int SEND_CONTROL4 = 4;

	public static final String STREAM_DEFAULTNAME = "";
	
	/**
	 * Queued direct message: the already serialized bytes plus the encoding they were serialized
	 * with. The encoding later picks the data type when the message is replayed.
	 */
	class SendDirectMessage
	{
		byte payload[] = null;
		int encoding = 0;

		/**
		 * 
		 * @param payload
		 * @param encoding 0x3 = AMF3
		 */
		public SendDirectMessage(byte[] payload, int encoding)
		{
			this.payload = payload;
			this.encoding = encoding;
		}
	}

	/**
	 * Called as the last step of close. It is empty here, so subclasses that override it run after
	 * the player has been closed.
	 */
	protected void reset()
	{
	}

	/**
	 * Must run before methods that use parent. It stores the map and id, then copies in the stream
	 * properties and the application's default stream properties.
	 */
	public void init(MediaStreamMap mediaStreams, int src, WMSProperties streamProperties)
	{
		this.parent = mediaStreams;
		this.src = src;
		// Stream-level properties are copied into the stream's own WMSProperties first. The
		// application defaults below are copied into the same object afterward.
		WMSProperties.cloneProperties(streamProperties, properties);

		// add app level default stream properties to stream properties
		IApplicationInstance appInstance = mediaStreams.getAppInstance();
		// When the map has no application instance, only the stream-level properties are used.
		if (appInstance != null)
			WMSProperties.cloneProperties(appInstance.getStreamProperties(), properties);

		// Reads a boolean property using the current isAppend (false for a new stream) as the
		// default. A missing key therefore leaves appending off.
		isAppend = properties.getPropertyBoolean(FileChunk.toString(33 * 59, ""), isAppend);
	}

	public int getBufferTime()
	{
		return bufferTime;
	}

	/**
	 * Stores the new value and forwards it to the player when one is attached. Without a player
	 * the value is only kept for getBufferTime.
	 */
	public void setBufferTime(int param1)
	{
		int oldBufferTime = bufferTime;
		bufferTime = param1;
		if (player != null)
			player.setBufferTime(bufferTime);
	}

	public boolean isPlaying()
	{
		return isPlaying;
	}

	/**
	 * Only the flag changes. No listener or player is told.
	 */
	public void setIsPlaying(boolean isPlaying)
	{
		this.isPlaying = isPlaying;
	}

	public int getAudioSize()
	{
		return audioSize;
	}

	public int getVideoSize()
	{
		return videoSize;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	/**
	 * Empty per-packet start hooks. processSendDirectMessages calls startDataPacket once for each
	 * replayed direct message.
	 */
	public void startAudioPacket()
	{
	}

	public void startVideoPacket()
	{
	}

	public void startDataPacket()
	{
	}

	/**
	 * Sets the declared packet size that the missing-byte counts are measured against. The
	 * received-byte counter is not touched.
	 */
	public void setAudioSize(int size)
	{
		audioSize = size;
	}

	public void setVideoSize(int size)
	{
		videoSize = size;
	}

	public void setDataSize(int size)
	{
		dataSize = size;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Delegates to the full setName with a null old name, an extension built by Base64.getChars,
	 * an empty query, start -2, end -1 and reset 1.
	 */
	public void setName(String param1)
	{
		setName(param1, null, Base64.getChars("", 114 - 82), "", -2, -1, 1);
	}

	/**
	 * Same as the one-argument form, but uses the caller's extension.
	 */
	public void setName(String param1, String param2)
	{
		setName(param1, null, param2, "", -2, -1, 1);
	}

	/**
	 * Changes only the field. It skips the parent registration and the player forwarding that
	 * setName performs.
	 */
	public void setJustName(String param1)
	{
		name = param1;
	}

	/**
	 * Only forwards to the player. This stream's own name, extension and play range stay
	 * unchanged, and without a player the call does nothing.
	 */
	public void switchName(String newStreamName, String oldStreamName, String newStreamNameExt, String queryStr, double newStreamStartTime, double newStreamEndTime,
			int reset)
	{
		if (player != null)
			player.switchName(newStreamName, oldStreamName, newStreamNameExt, queryStr, newStreamStartTime, newStreamEndTime, reset);
	}

	/**
	 * Forwarded to the player only when one is attached. No field of this stream changes.
	 */
	public void stopName(String newStreamName, String newStreamNameExt, String ext, String queryStr, double newStreamStartTime, double newStreamEndTime,
			int reset)
	{
		if (player != null)
			player.stopName(newStreamName, newStreamNameExt, ext, queryStr, newStreamStartTime, newStreamEndTime, reset);
	}
	
	/**
	 * For a non-play stream, the parent map is told the new name before the fields change. The
	 * fields are then overwritten, and the player, if any, receives the same arguments.
	 */
	public void setName(String newStreamName, String oldStreamName, String newStreamNameExt, String queryStr, double newStreamStartTime, double newStreamEndTime,
			int reset)
	{
		if (!isPlay)
			parent.setStreamName(this, newStreamName);
		name = newStreamName;
		ext = newStreamNameExt;
		playStart = newStreamStartTime;
		playLen = newStreamEndTime;
		playTransition = reset;
		this.queryStr = queryStr;

		if (player != null)
			player.setName(newStreamName, oldStreamName, newStreamNameExt, queryStr, newStreamStartTime, newStreamEndTime, reset);
	}

	/**
	 * Runs in order: removes this stream from the application's play streams, shuts the player
	 * down and drops it, then, for a non-play stream, clears the parent's entry under the current
	 * name. The parent check guards only the first step.
	 */
	public void shutdown()
	{
		if (parent != null)
		{
			IApplicationInstance appInstance = parent.getAppInstance();
			if (appInstance != null)
				appInstance.removePlayStreamByName(this);
		}
		if (player != null)
			player.shutdown();
		player = null;

		if (!isPlay)
			parent.clearStreamName(name, this);
	}

	public long getAudioTC()
	{
		return audioTC;
	}

	public void setAudioTC(long param1)
	{
		audioTC = param1;
	}

	/**
	 * Passing true replaces the timecode and false adds to it. For example, with audioTC at 1000,
	 * setAudioTC(40, false) gives 1040, while setAudioTC(40, true) gives 40. The data and video
	 * setters follow the same rule.
	 */
	public void setAudioTC(long param1, boolean param2)
	{
		if (param2)
			audioTC = param1;
		else
			audioTC += param1;
	}

	public int getDataType()
	{
		return dataType;
	}

	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}

	public long getDataTC()
	{
		return dataTC;
	}

	public void setDataTC(long param1, boolean param2)
	{
		if (param2)
			dataTC = param1;
		else
			dataTC += param1;
	}

	public void setDataTC(long param1)
	{
		dataTC = param1;
	}

	public long getVideoTC()
	{
		return videoTC;
	}

	public void setVideoTC(long param1, boolean param2)
	{
		if (param2)
			videoTC = param1;
		else
			videoTC += param1;
	}

	public void setVideoTC(long param1)
	{
		videoTC = param1;
	}

	public boolean isRecord()
	{
		return isRecord;
	}

	public void setRecord(boolean param1)
	{
		isRecord = param1;
	}

	public boolean isPlay()
	{
		return isPlay;
	}

	public void setPlay(boolean param1)
	{
		isPlay = param1;
	}

	/**
	 * Always reports idle. Subclasses with pending work are expected to override it.
	 */
	public boolean idle()
	{
		return true;
	}

	public IClient getClient()
	{
		return client;
	}

	/**
	 * Returns -1 when no client is attached, instead of failing.
	 */
	public int getClientId()
	{
		return client == null ? -1 : client.getClientId();
	}

	public void setClient(IClient param1)
	{
		client = param1;
	}

	public MediaStreamMap getStreams()
	{
		return parent;
	}

	public void packetComplete()
	{
	}

	/**
	 * Queued form: it passes a null stream, so the reset message goes onto the client's response
	 * functions and 0 is returned.
	 */
	public int sendPlayReset(String streamName)
	{
		return sendPlayReset(null, streamName);
	}

	/**
	 * Builds one default message whose body has four entries: two constant strings, a description
	 * made of a constant prefix and the stream name, and the client id as a double. It queues the
	 * message when rtmpStream is null, or writes it with the boolean flag set to true.
	 */
	public int sendPlayReset(OutputStream rtmpStream, String streamName)
	{
		int bytesWritten = 0;
		AMFPacket answerPacket;
		AMFDataList answerData;
		AMFDataItem answerItem;
		AMFDataObj answerObj = null;
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double cliendId = getClient().getClientId();

		ResponseFunction responseFunction = new ResponseFunction(this, getRespAMFDataObj());
		responseFunction.createDefaultMessage(Base64.getChars("", 11 * 51), 0);
		responseFunction.setSrc(src);
		answerObj = new AMFDataObj();
		answerItem = new AMFDataItem(FileChunk.toString(230 / 58, ""));
		answerObj.put(Base64.getChars("", 585 / 165), answerItem);
		answerItem = new AMFDataItem(FileChunk.toString(46 + 28, ""));
		answerObj.put(FileChunk.toString(19 * 31, ""), answerItem);
		answerItem = new AMFDataItem(Base64.getChars("", 236 / 45) + streamName + "");
		answerObj.put(FileChunk.toString(2 - 5, ""), answerItem);
		answerItem = new AMFDataItem(cliendId);
		answerObj.put(FileChunk.toString(116 + 87, ""), answerItem);

		responseFunction.addBody(answerObj);

		if (rtmpStream == null)
		{
			respFunctions.add(responseFunction);
		}
		else
		{
			bytesWritten += responseFunction.write(rtmpStream, true, ((Client) client).getSendChunkSize());
		}

		return bytesWritten;
	}

	public byte[] getBurstStartStop(boolean start)
	{
		byte[] b = null;
		int controlType = 31;
		if (start)
			controlType = 32;

		b = new byte[]{};

		return b;
	}

	/**
	 * Maps a known selector to a byte array and wraps it in a ResponseFunction built from the
	 * client. When queued, a missing client drops the bytes silently. When written, the count from
	 * the write is returned.
	 */
	public int sendControlBytes(int controlType, OutputStream rtmpStream)
	{
		int bytesWritten = 0;
		byte[] b = null;
		switch (controlType)
		{
		case SEND_CONTROL0:
			b = new byte[]{};
			break;
		case SEND_CONTROL1:
			b = new byte[]{};
			break;
		case SEND_CONTROL3:
			b = new byte[]{};
			break;
		case SEND_CONTROL4:
			b = new byte[]{};
			break;
		}
		// b is null only for selectors outside the four constants, and then nothing is sent.
		if (b != null)
		{
			ResponseFunction responseFunction = new ResponseFunction(getClient());
			responseFunction.addBytes(b);
			if (rtmpStream == null)
			{
				IClient client = getClient();
				if (client != null)
					client.getRespFunctions().add(responseFunction);
			}
			else
			{
				bytesWritten += responseFunction.write(rtmpStream, ((Client) client).getSendChunkSize());
			}
		}
		return bytesWritten;
	}

	public int sendStreamNotFound(String streamName)
	{
		return sendStreamNotFound(null, streamName);
	}

	/**
	 * Same shape as the reset message, with a fifth entry holding the bare stream name. The direct
	 * write uses the overload without the boolean flag.
	 */
	public int sendStreamNotFound(OutputStream rtmpStream, String streamName)
	{
		int bytesWritten = 0;
		AMFPacket answerPacket;
		AMFDataList answerData;
		AMFDataItem answerItem;
		AMFDataObj answerObj = null;
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double cliendId = getClient().getClientId();

		ResponseFunction responseFunction = new ResponseFunction(this, getRespAMFDataObj());
		responseFunction.createDefaultMessage(Base64.getChars("", 456 / 141), 0);
		responseFunction.setSrc(src);
		answerObj = new AMFDataObj();
		answerItem = new AMFDataItem(Base64.getChars("", -29 - 27));
		answerObj.put(FileChunk.toString(24 - 59, ""), answerItem);
		answerItem = new AMFDataItem(Base64.getChars("", 1002 / 248));
		answerObj.put(Base64.getChars("", 49 * 9), answerItem);
		answerItem = new AMFDataItem(FileChunk.toString(842 / 150, "") + streamName + Base64.getChars("", 37 + 39));
		answerObj.put(FileChunk.toString(22 + 91, ""), answerItem);
		answerItem = new AMFDataItem(cliendId);
		answerObj.put(Base64.getChars("", 63 * 17), answerItem);
		answerItem = new AMFDataItem(streamName);
		answerObj.put(FileChunk.toString(12 - 8, ""), answerItem);

		responseFunction.addBody(answerObj);

		if (rtmpStream == null)
		{
			respFunctions.add(responseFunction);
		}
		else
		{
			bytesWritten += responseFunction.write(rtmpStream, ((Client) client).getSendChunkSize());
		}

		return bytesWritten;
	}

	public int sendPlayStop(long timecode, String streamName)
	{
		return sendPlayStop(null, timecode, streamName);
	}
    
	/**
	 * Sends SEND_CONTROL1 first and adds its bytes to the total. The timecode is applied only when
	 * it is 0 or more, and the same test drives the write flag, so a negative timecode such as -1
	 * sends an untimed message.
	 */
	public int sendPlayStop(OutputStream rtmpStream, long timecode, String streamName)
	{
		int bytesWritten = 0;
		AMFPacket answerPacket;
		AMFDataList answerData;
		AMFDataItem answerItem;
		AMFDataObj answerObj = null;
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double cliendId = getClient().getClientId();

		bytesWritten += sendControlBytes(SEND_CONTROL1, rtmpStream);

		ResponseFunction responseFunction = new ResponseFunction(this, getRespAMFDataObj());
		responseFunction.createDefaultMessage(FileChunk.toString(87 + 111, ""), 0);
		responseFunction.setSrc(src);
		if (timecode >= 0)
			responseFunction.setTimecode(timecode);
		answerObj = new AMFDataObj();
		answerItem = new AMFDataItem(FileChunk.toString(37 * 35, ""));
		answerObj.put(FileChunk.toString(-39 - 48, ""), answerItem);
		answerItem = new AMFDataItem(Base64.getChars("", 1456 / 233));
		answerObj.put(FileChunk.toString(917 / 180, ""), answerItem);
		answerItem = new AMFDataItem(Base64.getChars("", 112 - 41) + streamName + "");
		answerObj.put(Base64.getChars("", -93 + 107), answerItem);
		answerItem = new AMFDataItem(cliendId);
		answerObj.put(FileChunk.toString(55 - 50, ""), answerItem);
		// One entry carries an empty string, so the body has six entries in total.
		answerItem = new AMFDataItem("");
		answerObj.put(Base64.getChars("", -45 - -46), answerItem);
		answerItem = new AMFDataItem(streamName);
		answerObj.put(FileChunk.toString(38 - -37, ""), answerItem);

		responseFunction.addBody(answerObj);

		if (rtmpStream == null)
		{
			respFunctions.add(responseFunction);
		}
		else
		{
			bytesWritten += responseFunction.write(rtmpStream, timecode >= 0, ((Client) client).getSendChunkSize());
		}

		return bytesWritten;
	}
	
	/**
	 * Builds the body shared by the start, seek, switch and unpause messages. It always has four
	 * base entries plus a fast-play boolean. The multiplier, start time and direction entries are
	 * added only when fastPlaySettings is set, so the fallback values are never sent.
	 */
	private final AMFDataObj buildFastPlayParams(String streamName)
	{
		AMFDataItem answerItem;
		AMFDataObj answerObj = null;
		double cliendId = getClient().getClientId();

		answerObj = new AMFDataObj();
		answerItem = new AMFDataItem(FileChunk.toString(-28 - 54, ""));
		answerObj.put(Base64.getChars("", 111 + 8), answerItem);
		answerItem = new AMFDataItem(FileChunk.toString(15 * 47, ""));
		answerObj.put(Base64.getChars("", 625 / 100), answerItem);
		answerItem = new AMFDataItem(Base64.getChars("", 55 * 47) + streamName + "");
		answerObj.put(Base64.getChars("", 107 - 2), answerItem);
		answerItem = new AMFDataItem(cliendId);
		answerObj.put(FileChunk.toString(49 * 11, ""), answerItem);

		boolean isFastPlay = this.fastPlaySettings != null;
		double multipler = this.fastPlaySettings == null ? 1.0D : this.fastPlaySettings.getMultiplier();
		// The start time is the settings' start timecode plus their offset. For example, a start
		// of 5000 and an offset of 200 gives 5200.
		long startTime = this.fastPlaySettings == null ? 0L : this.fastPlaySettings.getStartTC() + this.fastPlaySettings.getStartTCOffset();
		int direction = this.fastPlaySettings == null ? 1 : this.fastPlaySettings.getDirection();

		answerItem = new AMFDataItem(isFastPlay);
		answerObj.put(FileChunk.toString(-43 + 85, ""), answerItem);
		if (isFastPlay)
		{
			answerItem = new AMFDataItem(multipler);
			answerObj.put(FileChunk.toString(-64 - -43, ""), answerItem);
			answerItem = new AMFDataItem(startTime);
			answerObj.put(FileChunk.toString(-61 - -50, ""), answerItem);
			answerItem = new AMFDataItem(direction);
			answerObj.put(FileChunk.toString(34 - 33, ""), answerItem);
		}
		
		return answerObj;
	}

	public int sendPlaySeek(long startTime, long timecode, String streamName)
	{
		return sendPlaySeek(null, startTime, timecode, streamName, null);
	}

	public int sendPlaySeek(OutputStream rtmpStream, long startTime, long timecode, String streamName)
	{
		return sendPlaySeek(rtmpStream, startTime, timecode, streamName, null);
	}

	/**
	 * Sends control bytes 1, 4 and 0 in that order. A non-null switchEvents list is sent in place
	 * of the seek message, with startTime as the events' start. The fast-play parameters message
	 * and the access status follow in both cases.
	 */
	public int sendPlaySeek(OutputStream rtmpStream, long startTime, long timecode, String streamName, List<Integer> switchEvents)
	{
		int bytesWritten = 0;
		AMFPacket answerPacket;
		AMFDataList answerData;
		AMFDataItem answerItem;
		AMFDataObj answerObj = null;
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double cliendId = getClient().getClientId();

		bytesWritten += sendControlBytes(SEND_CONTROL1, rtmpStream);
		bytesWritten += sendControlBytes(SEND_CONTROL4, rtmpStream);
		bytesWritten += sendControlBytes(SEND_CONTROL0, rtmpStream);

		if (switchEvents != null)
		{
			sendSwitchEvents(switchEvents, rtmpStream, timecode, startTime);
		}
		else
		{
			ResponseFunction responseFunction = new ResponseFunction(this, getRespAMFDataObj());
			responseFunction.createDefaultMessage(Base64.getChars("", 836 / 209), 0);
			responseFunction.setSrc(src);
			responseFunction.setTimecode(timecode);
			answerObj = new AMFDataObj();
			answerItem = new AMFDataItem(Base64.getChars("", 49 * 45));
			answerObj.put(Base64.getChars("", 29 * 39), answerItem);
			answerItem = new AMFDataItem(Base64.getChars("", 856 / 141));
			answerObj.put(FileChunk.toString(66 + 39, ""), answerItem);
			// The description joins constant pieces around startTime and src. For example,
			// startTime 3000 with src 1 embeds "3000" and "1" in the text.
			answerItem = new AMFDataItem(Base64.getChars("", 49 * 37) + startTime + Base64.getChars("", 117 + 94) + src + Base64.getChars("", 334 / 102));
			answerObj.put(FileChunk.toString(56 - 35, ""), answerItem);
			answerItem = new AMFDataItem(streamName);
			answerObj.put(FileChunk.toString(3 * 11, ""), answerItem);
			answerItem = new AMFDataItem(cliendId);
			answerObj.put(FileChunk.toString(638 / 158, ""), answerItem);
			responseFunction.addBody(answerObj);

			if (rtmpStream == null)
			{
				respFunctions.add(responseFunction);
			}
			else
			{
				bytesWritten += responseFunction.write(rtmpStream, true, ((Client) client).getSendChunkSize());
			}

		}
		
		// Sent whether or not switch events were used. It has no timecode, and the write omits the
		// boolean flag.
		ResponseFunction responseFunction = new ResponseFunction(this, getRespAMFDataObj());
		responseFunction.createDefaultMessage(Base64.getChars("", -36 + 117), 0);
		responseFunction.setSrc(src);
		responseFunction.addBody(buildFastPlayParams(streamName));

		if (rtmpStream == null)
		{
			respFunctions.add(responseFunction);
		}
		else
		{
			bytesWritten += responseFunction.write(rtmpStream, ((Client) client).getSendChunkSize());
		}
		
		// createAccessStatus returns null when the client lacks the capability check, and then no
		// access message is sent.
		ResponseFunction accessFunction = createAccessStatus();
		if (accessFunction != null)
		{
			if (rtmpStream == null)
			{
				respFunctions.add(accessFunction);
			}
			else
			{
				bytesWritten += accessFunction.write(rtmpStream, ((Client) client).getSendChunkSize());
			}
		}
		return bytesWritten;
	}

	/**
	 * Queues a fresh start: no stream, not resumed, no switch events.
	 */
	public int sendPlayStart(String streamName, long timecode)
	{
		return sendPlayStart(null, streamName, false, timecode, null);
	}

	/**
	 * Identical to the two-argument sendPlayStart. It builds the same start sequence, not a
	 * separate switch message.
	 */
	public int sendPlaySwitch(String streamName, long timecode)
	{
		return sendPlayStart(null, streamName, false, timecode, null);
	}

	public int sendPlaySwitch(OutputStream rtmpStream, String streamName, boolean isResumedPlay, long timecode)
	{
		return sendPlayStart(rtmpStream, streamName, isResumedPlay, timecode, null);
	}

	public int sendPlayStart(OutputStream rtmpStream, String streamName, boolean isResumedPlay, long timecode)
	{
		return sendPlayStart(rtmpStream, streamName, isResumedPlay, timecode, null);
	}

	public int sendPlayStart(OutputStream rtmpStream, String streamName, boolean isResumedPlay, long timecode, List<Integer> switchEvents)
	{
		return sendPlayStart(rtmpStream, streamName, isResumedPlay, false, timecode, switchEvents);
	}

	/**
	 * Control order depends on the flags. A resumed play sends 1. Control 4 is sent only when
	 * sendControl4 is false, and a fresh play sends 0. For example, resumed=false and
	 * sendControl4=false gives 4 then 0, while resumed=true gives 1 then 4. The fast-play body is
	 * the only status message.
	 */
	public int sendPlayStart(OutputStream rtmpStream, String streamName, boolean isResumedPlay, boolean sendControl4, long timecode, List<Integer> switchEvents)
	{
		int bytesWritten = 0;
		AMFPacket answerPacket;
		AMFDataList answerData;
		AMFDataItem answerItem;
		AMFDataObj answerObj = null;
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double cliendId = getClient().getClientId();

		if (isResumedPlay)
			bytesWritten += sendControlBytes(SEND_CONTROL1, rtmpStream);

		if (!sendControl4)
			bytesWritten += sendControlBytes(SEND_CONTROL4, rtmpStream);
		
		if (!isResumedPlay)
			bytesWritten += sendControlBytes(SEND_CONTROL0, rtmpStream);

		if (switchEvents != null)
		{
			// Switch events receive the same timecode as both their timecode and their start.
			sendSwitchEvents(switchEvents, rtmpStream, timecode, timecode);
		}
		
		ResponseFunction responseFunction = new ResponseFunction(this, getRespAMFDataObj());
		responseFunction.createDefaultMessage(FileChunk.toString(31 * 7, ""), 0);
		responseFunction.setSrc(src);
		responseFunction.addBody(buildFastPlayParams(streamName));

		if (rtmpStream == null)
		{
			respFunctions.add(responseFunction);
		}
		else
		{
			bytesWritten += responseFunction.write(rtmpStream, ((Client) client).getSendChunkSize());
		}
		
		ResponseFunction accessFunction = createAccessStatus();
		if (accessFunction != null)
		{
			if (rtmpStream == null)
			{
				respFunctions.add(accessFunction);
			}
			else
			{
				bytesWritten += accessFunction.write(rtmpStream, ((Client) client).getSendChunkSize());
			}
		}

		return bytesWritten;
	}
	
	/**
	 * Without a client, access status defaults to on, and the client is then passed to getAccess
	 * as is. With a client, its version check decides. The message is a play-status message of
	 * type 18 carrying the audio and video sample flags as two separate bodies.
	 */
	private final ResponseFunction createAccessStatus()
	{
		boolean hasAccessList = true;
		if (client != null)
			hasAccessList = client.isFlashVersion90115();

		ResponseFunction accessFunction = null;
		if (hasAccessList)
		{
			boolean[] streamAccess = getAccess(client, name);
			accessFunction = new ResponseFunction(this, getRespAMFDataObj());
			accessFunction.createPlayStatusMessage(FileChunk.toString(39 - -44, ""));
			accessFunction.setSrc(src);
			accessFunction.setType(18);
			accessFunction.addBody(new AMFDataItem(streamAccess[2])); // audio sample access
			accessFunction.addBody(new AMFDataItem(streamAccess[3])); // video sample access
		}
		
		return accessFunction;
	}

	/**
	 * Sends control 0, then a timed default message with four entries. Next comes a timed
	 * fast-play body with one extra entry holding startTime as a string, then the access status.
	 * Both timed messages are written with the flag set to true.
	 */
	public int sendLivePlayStart(OutputStream rtmpStream, String streamName, long timecode, long startTime)
	{
		int bytesWritten = 0;
		AMFPacket answerPacket;
		AMFDataList answerData;
		AMFDataItem answerItem;
		AMFDataObj answerObj = null;
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double cliendId = getClient().getClientId();

		bytesWritten += sendControlBytes(SEND_CONTROL0, rtmpStream);

		ResponseFunction responseFunction = new ResponseFunction(this, getRespAMFDataObj());
		responseFunction.createDefaultMessage(Base64.getChars("", 93 + 30), 0);
		responseFunction.setSrc(src);
		responseFunction.setTimecode(timecode);
		answerObj = new AMFDataObj();
		answerItem = new AMFDataItem(FileChunk.toString(33 * 39, ""));
		answerObj.put(FileChunk.toString(768 / 201, ""), answerItem);
		answerItem = new AMFDataItem(FileChunk.toString(7 - -42, ""));
		answerObj.put(Base64.getChars("", 5 + 53), answerItem);
		answerItem = new AMFDataItem(FileChunk.toString(32 - -63, "") + streamName + "");
		answerObj.put(FileChunk.toString(41 * 9, ""), answerItem);
		answerItem = new AMFDataItem(cliendId);
		answerObj.put(Base64.getChars("", 59 * 63), answerItem);

		responseFunction.addBody(answerObj);

		if (rtmpStream == null)
		{
			respFunctions.add(responseFunction);

		}
		else
		{
			bytesWritten += responseFunction.write(rtmpStream, true, ((Client) client).getSendChunkSize());
		}

		answerObj = buildFastPlayParams(streamName);
		// Concatenation turns the long into text. For example, 12000 becomes "12000".
		answerObj.put(FileChunk.toString(27 * 59, ""), new AMFDataItem(startTime + ""));

		responseFunction = new ResponseFunction(this, getRespAMFDataObj());
		responseFunction.createDefaultMessage(Base64.getChars("", 90 + 28), 0);
		responseFunction.setSrc(src);
		responseFunction.addBody(answerObj);
		responseFunction.setTimecode(timecode);

		if (rtmpStream == null)
		{
			respFunctions.add(responseFunction);
		}
		else
		{
			bytesWritten += responseFunction.write(rtmpStream, true, ((Client) client).getSendChunkSize());
		}

		ResponseFunction accessFunction = createAccessStatus();
		if (accessFunction != null)
		{
			if (rtmpStream == null)
			{
				respFunctions.add(accessFunction);
			}
			else
			{
				bytesWritten += accessFunction.write(rtmpStream, ((Client) client).getSendChunkSize());
			}
		}
		return bytesWritten;
	}

	/**
	 * Sends no control bytes. It sends a timed default message with six entries, then a timed
	 * play-status message of type 18 whose body is the fast-play parameters plus one constant
	 * entry, then the access status.
	 */
	public int sendVODPlaySwitch(OutputStream rtmpStream, String streamName, long timecode)
	{
		int bytesWritten = 0;
		AMFPacket answerPacket;
		AMFDataList answerData;
		AMFDataItem answerItem;
		AMFDataObj answerObj = null;
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double cliendId = getClient().getClientId();

		ResponseFunction responseFunction = new ResponseFunction(this, getRespAMFDataObj());
		responseFunction.createDefaultMessage(FileChunk.toString(53 * 39, ""), 0);
		responseFunction.setSrc(src);
		responseFunction.setTimecode(timecode);
		answerObj = new AMFDataObj();
		answerItem = new AMFDataItem(Base64.getChars("", 1040 / 168));
		answerObj.put(FileChunk.toString(7 * 55, ""), answerItem);
		answerItem = new AMFDataItem(FileChunk.toString(273 / 57, ""));
		answerObj.put(Base64.getChars("", 36 + 51), answerItem);
		answerItem = new AMFDataItem(Base64.getChars("", 123 - 77) + streamName + "");
		answerObj.put(FileChunk.toString(57 * 33, ""), answerItem);
		answerItem = new AMFDataItem(streamName);
		answerObj.put(FileChunk.toString(-64 - -42, ""), answerItem);
		answerItem = new AMFDataItem(Base64.getChars("", 19 * 21));
		answerObj.put(Base64.getChars("", -66 - 15), answerItem);
		answerItem = new AMFDataItem(cliendId);
		answerObj.put(FileChunk.toString(104 + 35, ""), answerItem);

		responseFunction.addBody(answerObj);

		if (rtmpStream == null)
		{
			respFunctions.add(responseFunction);
		}
		else
		{
			bytesWritten += responseFunction.write(rtmpStream, true, ((Client) client).getSendChunkSize());
		}

		ResponseFunction playFunction = new ResponseFunction(this, getRespAMFDataObj());
		playFunction.createPlayStatusMessage(FileChunk.toString(897 / 171, ""));
		playFunction.setSrc(src);
		answerObj = buildFastPlayParams(streamName);
		// This entry is added after buildFastPlayParams, so it comes after the fast-play fields in
		// the same object.
		answerItem = new AMFDataItem(FileChunk.toString(-59 - -51, ""));
		answerObj.put(FileChunk.toString(310 / 48, ""), answerItem);

		playFunction.addBody(answerObj);
		playFunction.setTimecode(timecode);
		playFunction.setType(18);

		if (rtmpStream == null)
		{
			respFunctions.add(playFunction);
		}
		else
		{
			bytesWritten += playFunction.write(rtmpStream, true, ((Client) client).getSendChunkSize());
		}

		ResponseFunction accessFunction = createAccessStatus();
		if (accessFunction != null)
		{
			if (rtmpStream == null)
			{
				respFunctions.add(accessFunction);
			}
			else
			{
				bytesWritten += accessFunction.write(rtmpStream, ((Client) client).getSendChunkSize());
			}
		}

		return bytesWritten;
	}

	/**
	 * Same sequence as sendVODPlaySwitch, with its own constant strings in the default message and
	 * in the extra play-status entry.
	 */
	public int sendLivePlaySwitch(OutputStream rtmpStream, String streamName, long timecode)
	{
		int bytesWritten = 0;
		AMFPacket answerPacket;
		AMFDataList answerData;
		AMFDataItem answerItem;
		AMFDataObj answerObj = null;
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double cliendId = getClient().getClientId();

		ResponseFunction responseFunction = new ResponseFunction(this, getRespAMFDataObj());
		responseFunction.createDefaultMessage(FileChunk.toString(-56 - 62, ""), 0);
		responseFunction.setSrc(src);
		responseFunction.setTimecode(timecode);
		answerObj = new AMFDataObj();
		answerItem = new AMFDataItem(Base64.getChars("", 39 * 5));
		answerObj.put(FileChunk.toString(51 + 4, ""), answerItem);
		answerItem = new AMFDataItem(FileChunk.toString(-12 - -39, ""));
		answerObj.put(Base64.getChars("", 670 / 97), answerItem);
		answerItem = new AMFDataItem(FileChunk.toString(80 + 107, "") + streamName + "");
		answerObj.put(FileChunk.toString(40 - 21, ""), answerItem);
		answerItem = new AMFDataItem(streamName);
		answerObj.put(Base64.getChars("", 1378 / 239), answerItem);
		answerItem = new AMFDataItem(Base64.getChars("", 35 * 13));
		answerObj.put(FileChunk.toString(92 + 21, ""), answerItem);
		answerItem = new AMFDataItem(cliendId);
		answerObj.put(FileChunk.toString(57 - -14, ""), answerItem);

		responseFunction.addBody(answerObj);

		if (rtmpStream == null)
		{
			respFunctions.add(responseFunction);
		}
		else
		{
			bytesWritten += responseFunction.write(rtmpStream, true, ((Client) client).getSendChunkSize());
		}

		ResponseFunction playFunction = new ResponseFunction(this, getRespAMFDataObj());
		playFunction.createPlayStatusMessage(FileChunk.toString(440 / 64, ""));
		playFunction.setSrc(src);
		answerObj = buildFastPlayParams(streamName);
		answerItem = new AMFDataItem(Base64.getChars("", 25 * 21));
		answerObj.put(Base64.getChars("", -12 - 9), answerItem);

		playFunction.addBody(answerObj);
		playFunction.setTimecode(timecode);
		playFunction.setType(18);

		if (rtmpStream == null)
		{
			respFunctions.add(playFunction);
		}
		else
		{
			bytesWritten += playFunction.write(rtmpStream, true, ((Client) client).getSendChunkSize());
		}

		ResponseFunction accessFunction = createAccessStatus();
		if (accessFunction != null)
		{
			if (rtmpStream == null)
			{
				respFunctions.add(accessFunction);
			}
			else
			{
				bytesWritten += accessFunction.write(rtmpStream, ((Client) client).getSendChunkSize());
			}
		}

		return bytesWritten;
	}

	/**
	 * Sends control 0, then a timed default message whose description embeds SEEK_DELTA and src. A
	 * timed fast-play message follows, then the access status.
	 */
	public int sendLivePlaySeek(OutputStream rtmpStream, String streamName, long timecode)
	{
		int bytesWritten = 0;
		AMFPacket answerPacket;
		AMFDataList answerData;
		AMFDataItem answerItem;
		AMFDataObj answerObj = null;
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double cliendId = getClient().getClientId();

		bytesWritten += sendControlBytes(SEND_CONTROL0, rtmpStream);

		ResponseFunction responseFunction = new ResponseFunction(this, getRespAMFDataObj());
		responseFunction.createDefaultMessage(Base64.getChars("", -44 - 49), 0);
		responseFunction.setSrc(src);
		responseFunction.setTimecode(timecode);
		// Used only as text inside the description, where concatenation renders it as "-1000". No
		// timecode is shifted by it.
		int SEEK_DELTA = -1000;
		answerObj = new AMFDataObj();
		answerItem = new AMFDataItem(Base64.getChars("", 7 * 53));
		answerObj.put(Base64.getChars("", 1320 / 189), answerItem);
		answerItem = new AMFDataItem(FileChunk.toString(-47 - -51, ""));
		answerObj.put(Base64.getChars("", 47 - 38), answerItem);
		answerItem = new AMFDataItem(Base64.getChars("", 15 * 13) + SEEK_DELTA + FileChunk.toString(1525 / 234, "") + src + Base64.getChars("", 26 - 9));
		answerObj.put(Base64.getChars("", -6 - 57), answerItem);
		answerItem = new AMFDataItem(cliendId);
		answerObj.put(FileChunk.toString(125 + 81, ""), answerItem);

		responseFunction.addBody(answerObj);

		if (rtmpStream == null)
		{
			respFunctions.add(responseFunction);
		}
		else
		{
			bytesWritten += responseFunction.write(rtmpStream, true, ((Client) client).getSendChunkSize());
		}

		responseFunction = new ResponseFunction(this, getRespAMFDataObj());
		responseFunction.createDefaultMessage(Base64.getChars("", 39 - -18), 0);
		responseFunction.setSrc(src);
		responseFunction.setTimecode(timecode);
		responseFunction.addBody(buildFastPlayParams(streamName));

		if (rtmpStream == null)
		{
			respFunctions.add(responseFunction);
		}
		else
		{
			bytesWritten += responseFunction.write(rtmpStream, true, ((Client) client).getSendChunkSize());
		}

		ResponseFunction accessFunction = createAccessStatus();
		if (accessFunction != null)
		{
			if (rtmpStream == null)
			{
				respFunctions.add(accessFunction);
			}
			else
			{
				bytesWritten += accessFunction.write(rtmpStream, ((Client) client).getSendChunkSize());
			}
		}

		return bytesWritten;
	}

	public int sendPlayStatus(long timecode, int replyType, double endTime, double timecodeAbs)
	{
		return sendPlayStatus(null, timecode, replyType, endTime, timecodeAbs);
	}

	/**
	 * Control 1 is sent only for replyType 2 or 3. replyType 1, 2 and 3 each pick a constant
	 * play-type string, and any other value keeps the default. The body also carries endTime and
	 * timecodeAbs as doubles. A client is still needed for the response queue.
	 */
	public int sendPlayStatus(OutputStream rtmpStream, long timecode, int replyType, double endTime, double timecodeAbs)
	{
		int bytesWritten = 0;
		AMFPacket answerPacket;
		AMFDataList answerData;
		AMFDataItem answerItem;
		AMFDataObj answerObj = null;
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		if (replyType == 3 || replyType == 2)
		{
			bytesWritten += sendControlBytes(SEND_CONTROL1, rtmpStream);
		}

		ResponseFunction responseFunction = new ResponseFunction(this, getRespAMFDataObj());
		responseFunction.createPlayStatusMessage(FileChunk.toString(33 * 35, ""));
		responseFunction.setType(18);
		responseFunction.setTimecode(timecode);
		responseFunction.setSrc(src);
		String playType = Base64.getChars("", 44 - -21);
		switch (replyType)
		{
		case 1:
			playType = FileChunk.toString(8 - 63, "");
			break;
		case 2:
			playType = FileChunk.toString(33 * 41, "");
			break;
		case 3:
			playType = FileChunk.toString(944 / 173, "");
			break;
		}
		answerObj = new AMFDataObj();
		answerItem = new AMFDataItem(FileChunk.toString(454 / 133, ""));
		answerObj.put(FileChunk.toString(29 * 5, ""), answerItem);
		answerItem = new AMFDataItem(playType);
		answerObj.put(FileChunk.toString(439 / 65, ""), answerItem);
		answerItem = new AMFDataItem(endTime);
		answerObj.put(FileChunk.toString(19 * 53, ""), answerItem);
		answerItem = new AMFDataItem(timecodeAbs);
		answerObj.put(FileChunk.toString(99 - 10, ""), answerItem);

		responseFunction.addBody(answerObj);

		if (rtmpStream == null)
		{
			respFunctions.add(responseFunction);
		}
		else
		{
			bytesWritten += responseFunction.write(rtmpStream, true, ((Client) client).getSendChunkSize());
		}

		return bytesWritten;
	}

	public int sendPauseNotify(long timecode, String streamName)
	{
		return sendPauseNotify(null, timecode, streamName);
	}

	/**
	 * Sends control 1, then one default message with five entries, ending with the stream name and
	 * the client id. The write omits the boolean flag.
	 */
	public int sendPauseNotify(OutputStream rtmpStream, long timecode, String streamName)
	{
		int bytesWritten = 0;
		AMFPacket answerPacket;
		AMFDataList answerData;
		AMFDataItem answerItem;
		AMFDataObj answerObj = null;
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double cliendId = getClient().getClientId();

		bytesWritten += sendControlBytes(SEND_CONTROL1, rtmpStream);

		ResponseFunction responseFunction = new ResponseFunction(this, getRespAMFDataObj());
		responseFunction.createDefaultMessage(Base64.getChars("", 378 / 73), 0);
		responseFunction.setSrc(src);
		answerObj = new AMFDataObj();
		answerItem = new AMFDataItem(Base64.getChars("", 443 / 92));
		answerObj.put(FileChunk.toString(-52 - 52, ""), answerItem);
		answerItem = new AMFDataItem(Base64.getChars("", 228 / 65));
		answerObj.put(Base64.getChars("", 1351 / 204), answerItem);
		answerItem = new AMFDataItem(FileChunk.toString(54 - 4, "") + streamName + "");
		answerObj.put(FileChunk.toString(23 - 13, ""), answerItem);
		answerItem = new AMFDataItem(streamName);
		answerObj.put(FileChunk.toString(12 + 82, ""), answerItem);
		answerItem = new AMFDataItem(cliendId);
		answerObj.put(Base64.getChars("", 818 / 195), answerItem);

		responseFunction.addBody(answerObj);

		if (rtmpStream == null)
		{
			respFunctions.add(responseFunction);
		}
		else
		{
			bytesWritten += responseFunction.write(rtmpStream, ((Client) client).getSendChunkSize());
		}

		return bytesWritten;
	}

	public int sendUnpauseNotify(long timecode, String streamName)
	{
		return sendUnpauseNotify(null, timecode, streamName, null);
	}

	public int sendUnpauseNotify(OutputStream rtmpStream, long timecode, String streamName)
	{
		return sendUnpauseNotify(rtmpStream, timecode, streamName, null);
	}

	/**
	 * Sends controls 4 then 0. A non-null switchEvents list replaces the unpause message and uses
	 * the timecode as its start. The fast-play parameters and the access status are sent afterward
	 * in both cases.
	 */
	public int sendUnpauseNotify(OutputStream rtmpStream, long timecode, String streamName, List<Integer> switchEvents)
	{
		int bytesWritten = 0;
		AMFPacket answerPacket;
		AMFDataList answerData;
		AMFDataItem answerItem;
		AMFDataObj answerObj = null;
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double cliendId = getClient().getClientId();

		bytesWritten += sendControlBytes(SEND_CONTROL4, rtmpStream);
		bytesWritten += sendControlBytes(SEND_CONTROL0, rtmpStream);

		if (switchEvents != null)
		{
			sendSwitchEvents(switchEvents, rtmpStream, timecode, timecode);
		}
		else
		{
			ResponseFunction responseFunction = new ResponseFunction(this, getRespAMFDataObj());
			responseFunction.createDefaultMessage(FileChunk.toString(33 + 37, ""), 0);
			responseFunction.setSrc(src);
			responseFunction.setTimecode(timecode);
			answerObj = new AMFDataObj();
			answerItem = new AMFDataItem(FileChunk.toString(5 * 39, ""));
			answerObj.put(FileChunk.toString(29 * 31, ""), answerItem);
			answerItem = new AMFDataItem(FileChunk.toString(998 / 214, ""));
			answerObj.put(Base64.getChars("", -59 - 36), answerItem);
			answerItem = new AMFDataItem(FileChunk.toString(38 - 35, "") + streamName + "");
			answerObj.put(FileChunk.toString(498 / 83, ""), answerItem);
			answerItem = new AMFDataItem(streamName);
			answerObj.put(Base64.getChars("", 622 / 91), answerItem);
			answerItem = new AMFDataItem(cliendId);
			answerObj.put(Base64.getChars("", 27 * 11), answerItem);

			responseFunction.addBody(answerObj);

			if (rtmpStream == null)
			{
				respFunctions.add(responseFunction);
			}
			else
			{
				bytesWritten += responseFunction.write(rtmpStream, true, ((Client) client).getSendChunkSize());
			}
		}

		
		ResponseFunction responseFunction = new ResponseFunction(this, getRespAMFDataObj());
		responseFunction.createDefaultMessage(FileChunk.toString(13 + 80, ""), 0);
		responseFunction.setSrc(src);
		responseFunction.addBody(buildFastPlayParams(streamName));
		if (rtmpStream == null)
		{
			respFunctions.add(responseFunction);
		}
		else
		{
			bytesWritten += responseFunction.write(rtmpStream, ((Client) client).getSendChunkSize());
		}
		
		ResponseFunction accessFunction = createAccessStatus();
		if (accessFunction != null)
		{
			if (rtmpStream == null)
			{
				respFunctions.add(accessFunction);
			}
			else
			{
				bytesWritten += accessFunction.write(rtmpStream, ((Client) client).getSendChunkSize());
			}
		}

		return bytesWritten;
	}

	/**
	 * Each event value 1 sends a timed message embedding startTime and src, and each value 2 sends
	 * one built from the stream's current name field rather than a caller-supplied name. Other
	 * values are skipped. The return counts only directly written bytes.
	 */
	private final int sendSwitchEvents(List<Integer> switchEvents, OutputStream rtmpStream, long timecode, long startTime)
	{
		int bytesWritten = 0;

		AMFPacket answerPacket;
		AMFDataList answerData;
		AMFDataItem answerItem;
		AMFDataObj answerObj = null;
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double cliendId = getClient().getClientId();

		// The list holds Integer objects that the loop unboxes, so a null element throws
		// NullPointerException. Repeated values send repeated messages in list order.
		for (int switchEvent : switchEvents)
		{
			switch (switchEvent)
			{
			case 1:
				ResponseFunction responseFunction = new ResponseFunction(this, getRespAMFDataObj());
				responseFunction.createDefaultMessage(Base64.getChars("", 30 + 56), 0);
				responseFunction.setSrc(src);
				responseFunction.setTimecode(timecode);
				answerObj = new AMFDataObj();
				answerItem = new AMFDataItem(FileChunk.toString(768 / 167, ""));
				answerObj.put(FileChunk.toString(24 + 2, ""), answerItem);
				answerItem = new AMFDataItem(FileChunk.toString(33 * 33, ""));
				answerObj.put(FileChunk.toString(696 / 107, ""), answerItem);
				answerItem = new AMFDataItem(FileChunk.toString(538 / 88, "") + startTime + FileChunk.toString(101 + 64, "") + src + FileChunk.toString(11 * 57, ""));
				answerObj.put(Base64.getChars("", 40 + 14), answerItem);
				answerItem = new AMFDataItem(name);
				answerObj.put(FileChunk.toString(482 / 99, ""), answerItem);
				answerItem = new AMFDataItem(cliendId);
				answerObj.put(Base64.getChars("", 1538 / 248), answerItem);
				responseFunction.addBody(answerObj);

				if (rtmpStream == null)
				{
					respFunctions.add(responseFunction);
				}
				else
				{
					bytesWritten += responseFunction.write(rtmpStream, true, ((Client) client).getSendChunkSize());
				}
				break;
			case 2:
				responseFunction = new ResponseFunction(this, getRespAMFDataObj());
				responseFunction.createDefaultMessage(FileChunk.toString(117 + 39, ""), 0);
				responseFunction.setSrc(src);
				responseFunction.setTimecode(timecode);
				answerObj = new AMFDataObj();
				answerItem = new AMFDataItem(FileChunk.toString(26 - -25, ""));
				answerObj.put(FileChunk.toString(-64 - -41, ""), answerItem);
				answerItem = new AMFDataItem(FileChunk.toString(-111 + 116, ""));
				answerObj.put(FileChunk.toString(50 - 49, ""), answerItem);
				answerItem = new AMFDataItem(Base64.getChars("", 564 / 98) + name + "");
				answerObj.put(FileChunk.toString(849 / 180, ""), answerItem);
				answerItem = new AMFDataItem(name);
				answerObj.put(FileChunk.toString(1063 / 184, ""), answerItem);
				answerItem = new AMFDataItem(cliendId);
				answerObj.put(Base64.getChars("", 35 - 2), answerItem);
				responseFunction.addBody(answerObj);

				if (rtmpStream == null)
				{
					respFunctions.add(responseFunction);
				}
				else
				{
					bytesWritten += responseFunction.write(rtmpStream, true, ((Client) client).getSendChunkSize());
				}
				break;
			}
		}

		return bytesWritten;
	}

	public boolean isAppend()
	{
		return isAppend;
	}

	public void setAppend(boolean isAppend)
	{
		this.isAppend = isAppend;
	}

	public void setPlayer(IMediaStreamPlay streamPlay)
	{
		player = streamPlay;
	}

	public IMediaStreamPlay getPlayer()
	{
		return player;
	}

	/**
	 * Missing bytes are the declared size minus the bytes counted so far. For example, a 500-byte
	 * audio packet with 200 bytes counted reports 300. The video and data versions work the same
	 * way.
	 */
	public int getAudioMissing()
	{
		return getAudioSize() - audioBytes;
	}

	public int getVideoMissing()
	{
		return getVideoSize() - videoBytes;
	}

	public int getDataMissing()
	{
		return getDataSize() - dataBytes;
	}

	/**
	 * Only counts bytes; the data itself is handled by subclass overrides. The counter resets only
	 * on an exact match: with a size of 300, adding 100 and then 200 reaches 300 and resets to 0.
	 * The audio and data versions follow the same rule.
	 */
	public void addVideoData(byte[] data, int offset, int size)
	{
		videoBytes += size;
		if (videoBytes == getVideoSize())
			videoBytes = 0;
	}

	public void addAudioData(byte[] data, int offset, int size)
	{
		audioBytes += size;
		if (audioBytes == getAudioSize())
			audioBytes = 0;
	}

	public void addDataData(byte[] data, int offset, int size)
	{
		dataBytes += size;
		if (dataBytes == getDataSize())
			dataBytes = 0;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * These base versions return null; subclasses that buffer packets override them.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		return null;
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}

	/**
	 * Returns the maximum timecode in the stream.
	 */
	public long getMaxTimecode()
	{
		return -1;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	/**
	 * Converts the varargs with AMFUtils and forces encoding 3 (AMF3), whatever the parameters
	 * are.
	 */
	public void sendDirectAMF3(String methodName, Object... methodParams)
	{
		AMFData[] amfParams = AMFUtils.convertParams(methodParams);
		sendDirectInternal(methodName, amfParams, 0x3);
	}

	/**
	 * Lets getTargetEncoding choose the encoding from the converted parameters.
	 */
	public void sendDirect(String methodName, Object... methodParams)
	{
		AMFData[] amfParams = AMFUtils.convertParams(methodParams);
		sendDirectInternal(methodName, amfParams);
	}

	public void sendDirectAMF3(String methodName)
	{
		sendDirectInternal(methodName, null, 0x3);
	}

	public void sendDirect(String methodName)
	{
		sendDirectInternal(methodName, null);
	}
	
	public void sendDirectInternal(String methodName, AMFData[] methodParams)
	{
		int targetEncoding = this.getTargetEncoding(methodParams);
		sendDirectInternal(methodName, methodParams, targetEncoding);
	}

	/**
	 * Serializes a list made of the method name followed by the parameters, then queues the bytes
	 * with their encoding. Finally it calls doIdle on the client, so the message is already queued
	 * when that call runs.
	 */
	public void sendDirectInternal(String methodName, AMFData[] methodParams, int targetEncoding)
	{
		AMFDataList answerData = new AMFDataList();
		answerData.add(new AMFDataItem(methodName));
		if (methodParams != null)
		{
			for (int i = 0; i < methodParams.length; i++)
				answerData.add(methodParams[i]);
		}

		byte[] refRT = null;
		
		// A positive encoding also sets the context's target encoding and passes a one-byte array
		// holding 0 to serialize. With encoding 0 the array stays null.
		AMFDataContextSerialize contextSerialize = AMFData.createContextSerialize(0);
		if (targetEncoding > 0)
		{
			refRT = new byte[1];
			refRT[0] = 0;
			contextSerialize.setTargetEncoding(targetEncoding);
		}

		byte[] b = answerData.serialize(contextSerialize, refRT);

		addSendDirectMessage(new SendDirectMessage(b, targetEncoding));

		IClient client = getClient();
		if (client != null)
			((Client) client).doIdle();
	}

	/**
	 * Creates the queue on first use. Both the creation and the add happen under sendDirectLock,
	 * so concurrent senders share one list.
	 */
	private final void addSendDirectMessage(SendDirectMessage sendDirectMessage)
	{
		synchronized (sendDirectLock)
		{
			if (sendDirectMessages == null)
				sendDirectMessages = new ArrayList<SendDirectMessage>();
			sendDirectMessages.add(sendDirectMessage);
		}
	}

	/**
	 * Reports whether the queue exists, not whether it has elements. That works because draining
	 * sets it back to null.
	 */
	public boolean isSendDirectMessages()
	{
		int sendDirectMessagesSize = 0;
		synchronized (sendDirectLock)
		{
			return sendDirectMessages != null;
		}
	}

	/**
	 * Drains the queue only when the data counter is 0 or equals the declared data size, so no
	 * data packet is half received. The list is taken out under the lock and replayed outside it,
	 * letting senders keep queuing meanwhile.
	 */
	public void processSendDirectMessages()
	{
		int dataMissing = getDataMissing();
		int dataSize = getDataSize();
		if ((dataMissing == 0) || (dataSize == dataMissing))
		{
			List<SendDirectMessage> sendDirectMessagesTmp = null;
			synchronized (sendDirectLock)
			{
				if (sendDirectMessages != null)
				{
					sendDirectMessagesTmp = new ArrayList<SendDirectMessage>();
					sendDirectMessagesTmp.addAll(sendDirectMessages);
					sendDirectMessages.clear();
					sendDirectMessages = null;
				}
			}
			if (sendDirectMessagesTmp != null)
			{
				// Every message in one drain gets the same timecode. For example, audio at 4000
				// and video at 4033 stamps all of them 4033.
				long ts = Math.max(getAudioTC(), getVideoTC());
				SendDirectMessage tmp;
				// The loop's update step runs addDataData with the whole payload after each
				// message. Starting from a count of 0, a 120-byte payload sets the size to 120,
				// counts 120 and resets to 0, so the next message starts clean.
				for (Iterator<SendDirectMessage> iterator = sendDirectMessagesTmp.iterator(); iterator.hasNext(); addDataData(tmp.payload, 0, tmp.payload.length))
				{
					tmp = iterator.next();
					// A positive encoding (AMF3) selects data type 15; encoding 0 selects 18.
					setDataType(tmp.encoding > 0 ? 15 : 18);
					setDataTC(ts, true);
					setDataSize(tmp.payload.length);
					startDataPacket();
				}

				sendDirectMessagesTmp.clear();
				sendDirectMessagesTmp = null;
			}
		}
	}

	/**
	 * Broadcast form with forced encoding 3; the other send overloads pick the encoding from the
	 * parameters.
	 */
	public void sendAMF3(String methodName, Object... methodParams)
	{
		AMFData[] amfParams = AMFUtils.convertParams(methodParams);
		sendInternal(methodName, amfParams, 0x3);
	}

	public void send(String methodName, Object... methodParams)
	{
		AMFData[] amfParams = AMFUtils.convertParams(methodParams);
		sendInternal(methodName, amfParams);
	}

	public void sendAMF3(String methodName)
	{
		sendInternal(methodName, null, 0x3);
	}

	public void send(String methodName)
	{
		sendInternal(methodName, null);
	}

	/**
	 * Returns 3 as soon as any non-null parameter is an AMFDataByteArray, and 0 otherwise. A null
	 * array, or one holding only nulls, gives 0.
	 */
	private final int getTargetEncoding(AMFData[] methodParams)
	{
		int targetEncoding = 0;
		
		// figure out the encoding
		if (methodParams != null)
		{
			for (int i = 0; i < methodParams.length; i++)
			{
				if (methodParams[i] != null)
				{
					if (methodParams[i] instanceof AMFDataByteArray)
					{
						targetEncoding = 0x3;
						break;
					}
				}
			}
		}

		return targetEncoding;
	}

	public void sendInternal(String methodName, AMFData[] methodParams)
	{
		
		int targetEncoding = this.getTargetEncoding(methodParams);
		
		sendInternal(methodName, methodParams, targetEncoding);
	}

	/**
	 * Serializes exactly as sendDirectInternal does. Instead of queuing, it wraps the bytes in a
	 * ByteBuffer and hands them straight to the parent map's broadcasePlayMessage with this
	 * stream, 0 and the encoding.
	 */
	public void sendInternal(String methodName, AMFData[] methodParams, int targetEncoding)
	{
		MediaStreamMap streams = parent;

		AMFDataList answerData = new AMFDataList();
		answerData.add(new AMFDataItem(methodName));
		if (methodParams != null)
		{
			for (int i = 0; i < methodParams.length; i++)
				answerData.add(methodParams[i]);
		}

		byte[] refRT = null;
		
		AMFDataContextSerialize contextSerialize = AMFData.createContextSerialize(0);
		if (targetEncoding > 0)
		{
			refRT = new byte[1];
			refRT[0] = 0;
			contextSerialize.setTargetEncoding(targetEncoding);
		}

		byte[] b = answerData.serialize(contextSerialize, refRT);
		ByteBuffer dateBuff = ByteBuffer.wrap(b);

		streams.broadcasePlayMessage(this, 0, dateBuff, targetEncoding);
	}

	/**
	 * Marks the stream closed before closing the player, and runs reset last so subclass cleanup
	 * sees both done.
	 */
	public void close()
	{
		isOpen = false;
		if (player != null)
			player.close();
		reset();
	}

	public boolean isOpen()
	{
		return isOpen;
	}

	public void setOpen(boolean isOpen)
	{
		this.isOpen = isOpen;
	}

	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	public void clearFastPlaySettings()
	{
		fastPlaySettings = null;
	}

	public boolean isReceiveAudio()
	{
		synchronized (this)
		{
			return receiveAudio;
		}
	}

	public void setReceiveAudio(boolean receiveAudio)
	{
		synchronized (this)
		{
			this.receiveAudio = receiveAudio;
		}
	}

	public boolean isReceiveVideo()
	{
		synchronized (this)
		{
			return receiveVideo;
		}
	}

	public void setReceiveVideo(boolean receiveVideo)
	{
		synchronized (this)
		{
			this.receiveVideo = receiveVideo;
		}
	}

	public int getReceiveVideoFPS()
	{
		synchronized (this)
		{
			return receiveVideoFPS;
		}
	}

	public void setReceiveVideoFPS(int receiveVideoFPS)
	{
		synchronized (this)
		{
			this.receiveVideoFPS = receiveVideoFPS;
		}
	}

	public INetConnection getNetConnection()
	{
		return netConnection;
	}

	public void setNetConnection(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}
	
	/**
	 * The first element of the message must be a string naming the callback. A non-string first
	 * element, or a name with no registered handler, returns without doing anything.
	 */
	public void handleCallback(RequestFunction reqFn)
	{
		AMFDataList dataList = reqFn.getMessage();
		AMFData amfData = dataList.get(0);
		if (amfData.getType() != 2) // not a string
			return;
		String callbackName = (String) amfData.getValue();
		IMediaStreamCallback callback = callbacks.get(callbackName);
		if (callback == null)
			return;
		callback.onCallback(this, reqFn, dataList);
	}

	public void unregisterCallback(String functionName)
	{
		// Removing an unknown name has no effect. Registering a name again replaces the earlier
		// handler.
		callbacks.remove(functionName);
	}

	public void registerCallback(String functionName, IMediaStreamCallback callback)
	{
		callbacks.put(functionName, callback);
	}

	/**
	 * The callback argument is not used. Whatever handler is registered under the fixed key is
	 * removed.
	 */
	public void unregisterOnStatus(IMediaStreamCallback callback)
	{
		unregisterCallback(Base64.getChars("", 32 - 37));
	}

	/**
	 * Registers under a fixed key, replacing any earlier handler for that key. The play-status
	 * pair below works the same way with its own key.
	 */
	public void registerOnStatus(IMediaStreamCallback callback)
	{
		registerCallback(FileChunk.toString(24 - 25, ""), callback);
	}

	public void unregisterOnPlayStatus(IMediaStreamCallback callback)
	{
		unregisterCallback(Base64.getChars("", 55 * 57));
	}

	public void registerOnPlayStatus(IMediaStreamCallback callback)
	{
		registerCallback(FileChunk.toString(226 / 54, ""), callback);
	}

	/**
	 * The SEI listener set is guarded by its own monitor. Being a HashSet, adding the same
	 * listener twice keeps one entry.
	 */
	public void addVideoH264SEIListener(IMediaStreamH264SEINotify listener)
	{
		synchronized (h264SEIListeners)
		{
			h264SEIListeners.add(listener);
		}
	}

	public void removeVideoH264SEIListener(IMediaStreamH264SEINotify listener)
	{
		synchronized (h264SEIListeners)
		{
			h264SEIListeners.remove(listener);
		}
	}

	/**
	 * True when no SEI listeners are registered, which lets callers skip building SEI data.
	 */
	public boolean isVideoH264SEIListenerEmpty()
	{
		synchronized (h264SEIListeners)
		{
			return h264SEIListeners.size() <= 0;
		}
	}

	/**
	 * Copies the listeners under the lock and calls them after releasing it. A listener that adds
	 * or removes listeners during the call therefore does not disturb the loop.
	 */
	public void notifyVideoH264Packet(AMFPacket videoPacket, H264SEIMessages h264SEIMessages)
	{
		List<IMediaStreamH264SEINotify> seiListeners = new ArrayList<IMediaStreamH264SEINotify>();
		synchronized (h264SEIListeners)
		{
			seiListeners.addAll(h264SEIListeners);
		}
		Iterator<IMediaStreamH264SEINotify> iterator = seiListeners.iterator();
		while (iterator.hasNext())
		{
			IMediaStreamH264SEINotify listener = iterator.next();
			listener.onVideoH264Packet(this, videoPacket, h264SEIMessages);
		}
	}

	public void addClientListener(IMediaStreamActionNotify listener)
	{
		synchronized (actionListeners)
		{
			actionListeners.add(listener);
		}
	}

	/**
	 * Stored in the same set as the base listeners. This compiles because the type is an
	 * IMediaStreamActionNotify. The notify methods find the extra callbacks with instanceof.
	 */
	public void addClientListener(IMediaStreamActionNotify2 listener)
	{
		synchronized (actionListeners)
		{
			actionListeners.add(listener);
		}
	}

	public void addClientListener(IMediaStreamActionNotify3 listener)
	{
		synchronized (actionListeners)
		{
			actionListeners.add(listener);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify listener)
	{
		synchronized (actionListeners)
		{
			actionListeners.remove(listener);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify2 listener)
	{
		synchronized (actionListeners)
		{
			actionListeners.remove(listener);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify3 listener)
	{
		synchronized (actionListeners)
		{
			actionListeners.remove(listener);
		}
	}

	/**
	 * Notifies every action listener, whatever its notify level, from a snapshot taken under the
	 * lock. A listener added during the loop is first called on the next notification.
	 */
	public void notifyActionPlay(String streamName, double offset, double length, int reset)
	{
		ArrayList<IMediaStreamActionNotify> listenersTmp = null;
		synchronized (actionListeners)
		{
			listenersTmp = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		Iterator<IMediaStreamActionNotify> iterator = listenersTmp.iterator();
		while (iterator.hasNext())
		{
			IMediaStreamActionNotify listener = iterator.next();
			listener.onPlay(this, streamName, offset, length, reset);
		}
	}

	public void notifyActionPause(boolean isPause, long timecode)
	{
		ArrayList<IMediaStreamActionNotify> listenersTmp = null;
		synchronized (actionListeners)
		{
			listenersTmp = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		Iterator<IMediaStreamActionNotify> iterator = listenersTmp.iterator();
		while (iterator.hasNext())
		{
			IMediaStreamActionNotify listener = iterator.next();
			listener.onPause(this, isPause, timecode);
		}
	}

	/**
	 * Uses the same snapshot, but only listeners that also implement IMediaStreamActionNotify2
	 * receive the raw pause; the others are skipped.
	 */
	public void notifyActionPauseRaw(boolean isPause, long timecode)
	{
		ArrayList<IMediaStreamActionNotify> listenersTmp = null;
		synchronized (actionListeners)
		{
			listenersTmp = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		Iterator<IMediaStreamActionNotify> iterator = listenersTmp.iterator();
		while (iterator.hasNext())
		{
			IMediaStreamActionNotify listener = iterator.next();
			if (listener instanceof IMediaStreamActionNotify2)
			{
				((IMediaStreamActionNotify2) listener).onPauseRaw(this, isPause, timecode);
			}
		}
	}

	public void notifyActionSeek(double timecodeSeek)
	{
		ArrayList<IMediaStreamActionNotify> listenersTmp = null;
		synchronized (actionListeners)
		{
			listenersTmp = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		Iterator<IMediaStreamActionNotify> iterator = listenersTmp.iterator();
		while (iterator.hasNext())
		{
			IMediaStreamActionNotify listener = iterator.next();
			listener.onSeek(this, timecodeSeek);
		}
	}

	public void notifyActionPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		ArrayList<IMediaStreamActionNotify> listenersTmp = null;
		synchronized (actionListeners)
		{
			listenersTmp = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		Iterator<IMediaStreamActionNotify> iterator = listenersTmp.iterator();
		while (iterator.hasNext())
		{
			IMediaStreamActionNotify listener = iterator.next();
			listener.onPublish(this, streamName, isRecord, isAppend);
		}
	}

	public void notifyActionUnPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		ArrayList<IMediaStreamActionNotify> listenersTmp = null;
		synchronized (actionListeners)
		{
			listenersTmp = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		Iterator<IMediaStreamActionNotify> iterator = listenersTmp.iterator();
		while (iterator.hasNext())
		{
			IMediaStreamActionNotify listener = iterator.next();
			listener.onUnPublish(this, streamName, isRecord, isAppend);
		}
	}

	/**
	 * Only IMediaStreamActionNotify2 listeners receive the metadata packet.
	 */
	public void notifyActionOnMetaData(AMFPacket metaDataPacket)
	{
		ArrayList<IMediaStreamActionNotify> listenersTmp = null;
		synchronized (actionListeners)
		{
			listenersTmp = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		Iterator<IMediaStreamActionNotify> iterator = listenersTmp.iterator();
		while (iterator.hasNext())
		{
			IMediaStreamActionNotify listener = iterator.next();
			if (listener instanceof IMediaStreamActionNotify2)
			{
				((IMediaStreamActionNotify2) listener).onMetaData(this, metaDataPacket);
			}
		}
	}

	/**
	 * Codec info for video and audio goes only to IMediaStreamActionNotify3 listeners.
	 */
	public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo cinfoVideo)
	{
		ArrayList<IMediaStreamActionNotify> listenersTmp = null;
		synchronized (actionListeners)
		{
			listenersTmp = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		Iterator<IMediaStreamActionNotify> iterator = listenersTmp.iterator();
		while (iterator.hasNext())
		{
			IMediaStreamActionNotify listener = iterator.next();
			if (listener instanceof IMediaStreamActionNotify3)
			{
				((IMediaStreamActionNotify3) listener).onCodecInfoVideo(this, cinfoVideo);
			}
		}
	}

	public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio cinfoAudio)
	{
		ArrayList<IMediaStreamActionNotify> listenersTmp = null;
		synchronized (actionListeners)
		{
			listenersTmp = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		Iterator<IMediaStreamActionNotify> iterator = listenersTmp.iterator();
		while (iterator.hasNext())
		{
			IMediaStreamActionNotify listener = iterator.next();
			if (listener instanceof IMediaStreamActionNotify3)
			{
				((IMediaStreamActionNotify3) listener).onCodecInfoAudio(this, cinfoAudio);
			}
		}
	}

	/**
	 * Notifies every action listener of the stop; the listener set itself is not cleared.
	 */
	public void notifyActionStop()
	{
		ArrayList<IMediaStreamActionNotify> listenersTmp = null;
		synchronized (actionListeners)
		{
			listenersTmp = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		Iterator<IMediaStreamActionNotify> iterator = listenersTmp.iterator();
		while (iterator.hasNext())
		{
			IMediaStreamActionNotify listener = iterator.next();
			listener.onStop(this);
		}
	}

	public IOPerformanceCounter getMediaIOPerformance()
	{
		return mediaIOPerformance;
	}

	/**
	 * Each increment adds to the shared counter and passes back the counter's return value.
	 */
	public long incrementMediaOutBytes(long messages, long bytes)
	{
		return mediaIOPerformance.incrementMessagesOut(messages, bytes);
	}

	public long incrementMediaLossBytes(long messages, long bytes)
	{
		return mediaIOPerformance.incrementMessagesLoss(messages, bytes);
	}

	public long incrementMediaInBytes(long bytes)
	{
		return mediaIOPerformance.incrementMessagesIn(bytes);
	}

	public boolean isClustered()
	{
		return isClustered;
	}

	public void setClustered(boolean isClustered)
	{
		this.isClustered = isClustered;
	}

	/**
	 * Builds the key by joining the vhost name, application name, a constant chosen by isPlay, the
	 * instance name and the stream name with empty separators. A play stream and a publish stream
	 * with the same name therefore get different keys.
	 */
	public String getCacheName()
	{
		String cacheName = parent.getVHost().getName() + "" + parent.getAppName() + "" + (isPlay ? Base64.getChars("", 42 - 6) : FileChunk.toString(898 / 232, "")) + "" + parent.getAppInstanceName() + "" + name;
		return cacheName;
	}

	public void startPublishing()
	{
	}

	public void stopPublishing()
	{
	}

	/**
	 * These four methods delegate to the application instance's stream file mapper, so they need a
	 * parent with an application instance.
	 */
	public File getStreamFileForWrite()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this);
	}

	public File getStreamFileForWrite(String newStreamName, String streamFileExt, String queryStr)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this, newStreamName, streamFileExt, queryStr);
	}

	public File getStreamFileForRead()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this);
	}

	public File getStreamFileForRead(String newStreamName, String streamFileExt, String queryStr)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this, newStreamName, streamFileExt, queryStr);
	}

	/**
	 * Returns null without a client. Otherwise the client supplies the object for this stream.
	 */
	public AMFObj getRespAMFAudioObj()
	{
		return client != null ? client.getRespAMFAudioObj(this) : null;
	}

	public AMFObj getRespAMFVideoObj()
	{
		return client != null ? client.getRespAMFVideoObj(this) : null;
	}

	/**
	 * Asks the client for this stream's data object first and falls back to the client's general
	 * response object 3. It returns null only when no client is attached.
	 */
	public AMFObj getRespAMFDataObj()
	{
		AMFObj amfObj = null;
		if (client != null)
		{
			amfObj = client.getRespAMFDataObj(this);
			if (amfObj == null)
				amfObj = client.getResponseAMFObj(3);
		}
		return amfObj;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	/**
	 * Publishes elapsed time divided by 1000.0 as a Double. For example, 2500 becomes 2.5.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 561 / 97), new Double(elapsedTime.getTime() / 1000.0));
	}

	/**
	 * Removes the thirteen global log keys that the logging updates fill in, so values from this
	 * stream are not carried into later log lines.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 100 + 94));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(121 + 8, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 221 / 37));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(-35 - -17, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 27 - 24));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(-5 - 60, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(1277 / 216, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(-66 - -31, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(838 / 192, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(-57 - 7, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 3 - 4));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(1069 / 195, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(589 / 152, ""));
	}

	/**
	 * Publishes the out and in byte counts, the stream id and the name under two keys. It then
	 * builds the stream URI from the client URI and the name, adds the query string when present,
	 * and, for a play stream with a player, lets the player add its own values.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(314 / 101, ""), new Long(mediaIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 44 + 115), new Long(mediaIOPerformance.getMessagesInBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 113 + 73), getSrc());
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 28 - -44), getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(117 + 14, ""), getName());
		IClient client = getClient();
		String streamName = getName();
		if (streamName == null)
			streamName = "";
		// The name is appended only when it is non-empty. A null name is treated as empty, and
		// without a client the URI part is empty. For example, URI "U" and name "s" give "Us".
		String streamURI = (client == null ? "" : client.getUri()) + (streamName.length() > 0 ? "" + getName() : "");
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", -9 + 17), streamURI);
		// A non-empty query is published under two keys and appended to the URI. An empty query
		// removes both keys, so stale values do not remain.
		if (this.queryStr.length() > 0)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 820 / 193), this.queryStr);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(51 - -5, ""), this.queryStr);
			streamURI += "" + this.queryStr;
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(9 * 33, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 566 / 112));
		}
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 49 * 3), streamURI);

		if (this.isPlay() && this.player != null)
			player.updateLoggingValues();
	}

	public String getExt()
	{
		return ext;
	}

	public void setExt(String ext)
	{
		this.ext = ext;
	}

	/**
	 * Returns 0 unless this is a play stream with a player, which then supplies the value. size()
	 * follows the same rule.
	 */
	public double length()
	{
		double length = 0.0;
		if (this.isPlay && this.player != null)
			length = player.length();
		return length;
	}

	public long size()
	{
		long size = 0;
		if (this.isPlay && this.player != null)
			size = player.size();
		return size;
	}

	/**
	 * Deletes the file mapped for reading when it exists. Any exception is logged with a constant
	 * prefix and not rethrown.
	 */
	public void clear()
	{
		File f = getStreamFileForRead();
		if (f != null && f.exists())
		{
			try
			{
				f.delete();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.getChars("", -1 - -5) + ex.toString());
			}
		}
	}
	
	public boolean isSendPlayStopLogEvent()
	{
		return sendPlayStopLogEvent;
	}

	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent)
	{
		this.sendPlayStopLogEvent = sendPlayStopLogEvent;
	}

	public boolean isSendRecordStopLogEvent()
	{
		return sendRecordStopLogEvent;
	}

	public void setSendRecordStopLogEvent(boolean sendRecordStopLogEvent)
	{
		this.sendRecordStopLogEvent = sendRecordStopLogEvent;
	}

	public boolean isSendPublishStopLogEvent()
	{
		return sendPublishStopLogEvent;
	}

	public void setSendPublishStopLogEvent(boolean sendPublishStopLogEvent)
	{
		this.sendPublishStopLogEvent = sendPublishStopLogEvent;
	}

	public abstract void publish();

	public abstract void trim();

	// returns read, write, audio sample and video sample access for the stream name
	public boolean[] getAccess(IClient client, String streamName)
	{
		boolean playAccess[] = new boolean[4];
		String streamRA = client.getStreamReadAccess();
		String streamWA = client.getStreamWriteAccess();
		String streamASA = client.getStreamAudioSampleAccess();
		String streamVSA = client.getStreamVideoSampleAccess();

		if (streamRA.equals(""))
		{
			playAccess[0] = true;
		}
		else if (!streamRA.equals(""))
		{
			playAccess[0] = false;
			String raList[] = streamRA.split(FileChunk.toString(805 / 144, ""));
			for (int c = 0; c < raList.length; c++)
			{
				String val = raList[c].trim();
				if (val.length() > 0 && streamName.startsWith(val))
				{
					playAccess[0] = true;
					break;
				}
			}
		}
		else
		{
			playAccess[0] = false;
		}

		if (streamWA.equals(""))
		{
			playAccess[1] = true;
		}
		else if (!streamWA.equals(""))
		{
			playAccess[1] = false;
			String waList[] = streamWA.split(FileChunk.toString(768 / 249, ""));
			for (int c = 0; c < waList.length; c++)
			{
				String val = waList[c].trim();
				if (val.length() > 0 && streamName.startsWith(val))
				{
					playAccess[1] = true;
					break;
				}
			}
		}
		else
		{
			playAccess[1] = false;
		}

		if (streamASA.equals(""))
		{
			playAccess[2] = true;
		}
		else if (!streamASA.equals(""))
		{
			playAccess[2] = false;
			String asaList[] = streamASA.split(FileChunk.toString(51 * 55, ""));
			for (int c = 0; c < asaList.length; c++)
			{
				String val = asaList[c].trim();
				if (val.length() > 0 && streamName.startsWith(val))
				{
					playAccess[2] = true;
					break;
				}
			}
		}
		else
		{
			playAccess[2] = false;
		}

		if (streamVSA.equals(""))
		{
			playAccess[3] = true;
		}
		else if (!streamVSA.equals(""))
		{
			playAccess[3] = false;
			String vsaList[] = streamVSA.split(FileChunk.toString(1324 / 193, ""));
			for (int c = 0; c < vsaList.length; c++)
			{
				String val = vsaList[c].trim();
				if (val.length() > 0 && streamName.startsWith(val))
				{
					playAccess[3] = true;
					break;
				}
			}
		}
		else
		{
			playAccess[3] = false;
		}

		return playAccess;
	}

	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		return metaDataProvider;
	}

	public void setMetaDataProvider(IMediaStreamMetaDataProvider metaDataProvider)
	{
		this.metaDataProvider = metaDataProvider;
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return null;
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return null;
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
	}

	public RTPStream getRTPStream()
	{
		return rtpStream;
	}

	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream = rtpStream;
	}

	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		return httpStreamerSession;
	}

	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}

	public void flush()
	{
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}

	/**
	 * Base version returns null for any packetizer name; subclasses with packetizers override it.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName)
	{
		return null;
	}

	/**
	 * Joins the client id and src with no separator. For example, client 12 and src 3 give "123",
	 * and without a client only "3" is returned.
	 */
	public String getUniqueStreamIdStr()
	{
		return client != null ? client.getClientId() + "" + src : src + "";
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	/**
	 * Stores the list argument in liveStreamPacketizer along with the repeater name, then forwards
	 * both to the player when one is attached.
	 */
	public void initLiveStreamRepeating(String streamPacketizerList, String repeaterName)
	{
		this.liveStreamPacketizer = streamPacketizerList;
		this.liveStreamRepeater = repeaterName;
		if (player != null)
			player.initLiveStreamRepeating(streamPacketizerList, repeaterName);
	}

	/**
	 * Base codec ids are -1, and the matching setters store nothing. Subclasses that track publish
	 * codecs override both.
	 */
	public int getPublishVideoCodecId()
	{
		return -1;
	}

	public void setPublishVideoCodecId(int publishVideoCodecId)
	{
	}

	public int getPublishAudioCodecId()
	{
		return -1;
	}

	public void setPublishAudioCodecId(int publishAudioCodecId)
	{
	}

	/**
	 * Always ready here, whatever track presence is passed.
	 */
	public boolean isPublishStreamReady(boolean hasAudio, boolean hasVideo)
	{
		return true;
	}

	/**
	 * Prefixes the name with the application instance's context string when one exists. Otherwise
	 * it returns the bare name, which requires parent to be set.
	 */
	public String getContextStr()
	{
		String contextStr = getName();
		IApplicationInstance appInst = parent.getAppInstance();
		if (appInst != null)
		{
			contextStr = appInst.getContextStr() + "" + contextStr;
		}
		return contextStr;
	}

	public boolean isMediaCasterPlay()
	{
		return isMediaCasterPlay;
	}

	public void setMediaCasterPlay(boolean isMediaCasterPlay)
	{
		this.isMediaCasterPlay = isMediaCasterPlay;
	}

    public boolean isMergeOnMetadata()
    {
        return mergeOnMetadata;
    }

    public void setMergeOnMetadata(boolean mergeOnMetadata)
    {
        this.mergeOnMetadata = mergeOnMetadata;
    }

	public String getDvrRecorder()
	{
		return dvrRecorder;
	}

	public void setDvrRecorder(String dvrRecorder)
	{
		this.dvrRecorder = dvrRecorder;
	}

	public String getDvrRepeater()
	{
		return dvrRepeater;
	}

	public void setDvrRepeater(String dvrRepeater)
	{
		this.dvrRepeater = dvrRepeater;
	}

	/**
	 * Stores the recorder list argument in dvrRecorder along with the repeater name. Only
	 * dvrPlayer is told, not player.
	 */
	public void initDvrRepeating(String dvrRecorderList, String repeaterName)
	{
		this.dvrRecorder = dvrRecorderList;
		this.dvrRepeater = repeaterName;
		if (dvrPlayer != null)
			dvrPlayer.initLiveStreamRepeating(dvrRecorderList, repeaterName);
	}

	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;
	}

	/**
	 * Looks the recorder up under dvrLock. It returns null when the key is absent or no recorder
	 * was ever stored.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String filePath)
	{
		ILiveStreamDvrRecorder lsDvr = null;
		synchronized (dvrLock)
		{
			if (this.dvrMap != null)
				lsDvr = dvrMap.get(filePath);
		}
		return lsDvr;
	}
	
	/**
	 * Callers must already hold dvrLock, as putDvrRecorder does, so the map is created only once.
	 */
	private final void ensureDvrMap()
	{
		if (dvrMap == null)
			dvrMap = new HashMap<String, ILiveStreamDvrRecorder>();
	}

	/**
	 * Returns a new map copied under the lock. Changes to it do not affect the stream, and it is
	 * empty when nothing was stored.
	 */
	public Map<String, ILiveStreamDvrRecorder> getLiveStreamDvrs()
	{
		Map<String,ILiveStreamDvrRecorder> lsDvrs = new HashMap<String, ILiveStreamDvrRecorder>();
		synchronized (dvrLock)
		{
			if (this.dvrMap != null)
				lsDvrs.putAll(this.dvrMap);
		}
		return lsDvrs;
	}

	public ILiveStreamDvrRecorder getLiveStreamDvr(String name)
	{
		ILiveStreamDvrRecorder lsDvr = null;
		synchronized (dvrLock)
		{
			if (this.dvrMap != null)
				lsDvr = dvrMap.get(name);
		}
		return lsDvr;
	}

	/**
	 * Returns the removed recorder, or null when the key was absent or the map was never created.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String filePath)
	{
		ILiveStreamDvrRecorder lsDvr = null;
		synchronized (dvrLock)
		{
			if (this.dvrMap != null)
				lsDvr = dvrMap.remove(filePath);
		}
		return lsDvr;
	}

	/**
	 * Creates the map on first use. A second put under the same path replaces the earlier
	 * recorder.
	 */
	public void putDvrRecorder(String filePath, ILiveStreamDvrRecorder dvrRecorder)
	{
		synchronized (dvrLock)
		{
			ensureDvrMap();
			dvrMap.put(filePath, dvrRecorder);
		}
	}
	
	/**
	 * Callers must hold transcoderLock, as putLiveStreamTranscoder does.
	 */
	private final void ensureTranscoderMap()
	{
		if (transcoderMap == null)
			transcoderMap = new HashMap<String, ILiveStreamTranscoder>();
	}

	/**
	 * Snapshot copy taken under transcoderLock, so callers can iterate it freely. Changes to it do
	 * not affect the stream.
	 */
	public Map<String,ILiveStreamTranscoder> getLiveStreamTranscoders()
	{
		Map<String,ILiveStreamTranscoder> inst = new HashMap<String, ILiveStreamTranscoder>();
		synchronized (transcoderLock)
		{
			if (transcoderMap != null)
				inst.putAll(transcoderMap);
		}
		return inst;
	}

	public ILiveStreamTranscoder getLiveStreamTranscoder(String name)
	{
		ILiveStreamTranscoder inst = null;
		synchronized (transcoderLock)
		{
			if (transcoderMap != null)
				inst = transcoderMap.get(name);
		}
		return inst;
	}

	/**
	 * Returns the removed transcoder, or null when it was absent or the map was never created.
	 */
	public ILiveStreamTranscoder removeLiveStreamTranscoder(String name)
	{
		ILiveStreamTranscoder inst = null;
		synchronized (transcoderLock)
		{
			if (transcoderMap != null)
				inst = transcoderMap.remove(name);
		}
		return inst;
	}

	/**
	 * Creates the map on first use. The same name replaces the earlier transcoder.
	 */
	public void putLiveStreamTranscoder(String name, ILiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized (transcoderLock)
		{
			ensureTranscoderMap();
			transcoderMap.put(name, liveStreamTranscoder);
		}
	}

	public boolean isTranscodeResult()
	{
		return isTranscodeResult;
	}

	public void setTranscodeResult(boolean isTranscodeResult)
	{
		this.isTranscodeResult = isTranscodeResult;
	}

	public long getTss()
	{
		return tss;
	}

	public void setTss(long tss)
	{
		this.tss = tss;
	}


}
