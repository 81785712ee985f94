/*
 * Paces packets from a live stream's buffer out to one client connection, sending on each play
 * call whatever arrived since the previous call. play() either sends a single key frame (playLen
 * 0) or runs playAll, which calls playAllInternal once and, if a pending stream switch reached its
 * target timecode, runs it again on the new stream. Each pass resumes after lastSeq and rebases
 * timecodes on the first packet sent. It also injects play start, metadata and codec config on
 * first output, and drops audio or some video frame types when write-acknowledgement trackers show
 * the client falling behind. Per-play state is guarded by lock and cleared by reset, resetNoLookup
 * or close, while init loads property overrides that otherwise keep the field defaults.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.StreamItem;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * ILivePlayer implementation that keeps one client's playback position and state for a live
 * stream; the play methods do the work, and the remaining interface methods are no-ops or simple
 * getters.
 */
public class LivePlayer implements ILivePlayer
{
	/**
	 * Per-player counter that LiveTracker's constructor pre-increments, so tracker sequence
	 * numbers start at 1 and only grow; trackerStartSeq is compared against them.
	 */
	protected long trackerSeqSource = 0;
	/**
	 * Timecode drift debug state, one set per media type: the first 30 packets each reset the
	 * baseline wall time and timecode, and later packets are logged against that baseline;
	 * lastCallTime measures the gap between passes.
	 */
	private class PacketTimecodeDebug
	{
		long videoWallTime = -1;
		long videoFirstTC = -1;
		long videoLastTC = -1;
		int videoCount = 0;

		long audioWallTime = -1;
		long audioFirstTC = -1;
		long audioLastTC = -1;
		int audioCount = 0;

		long lastCallTime = -1;
	}

	/**
	 * The play object this player serves; every send, name lookup and client query goes through
	 * its getParent() stream, while the stream arguments of the play methods supply the packets.
	 */
	protected IMediaStreamPlay stream = null;
	/**
	 * Scratch buffer handed to each packet write; checkWorkBuffer grows it to the client's send
	 * chunk size and never shrinks it.
	 */
	protected byte workBuffer[] = null;
	protected boolean isDebugLog = false;

	/**
	 * Sequence number of the last buffered packet handled; the next pass starts at lastSeq + 1,
	 * and -1 means start from the buffer head or the instant-on point.
	 */
	protected long lastSeq = -1L;
	protected long lastAudioTC = -1L;
	protected long lastVideoTC = -1L;
	protected long lastDataTC = -1L;
	protected long lastTC = -1L;

	/**
	 * Absolute timecode of the first packet sent, subtracted from later timecodes so output starts
	 * at 0; it is set to 0 instead when original timecodes are kept, and is -1 until the first
	 * send.
	 */
	protected long firstPacketTC = -1L;
	protected boolean isEnhancedSeekCapable = false;
	protected boolean isBurstCapable = false;
	protected boolean sendFirstKeyFrame = true;
	protected boolean checkStreamProperties = true;
	protected boolean sendFirstVideoFrame = true;
	protected boolean sendFirstAudioFrame = true;
	protected boolean sentPlayStart = false;
	protected boolean sendPlayStop = false;
	protected boolean sendPlaySwitch = false;
	protected long lastSendTime = -1L;

	/**
	 * While true, video packets are skipped until a key frame arrives, so a client never gets
	 * inter frames without their reference.
	 */
	protected boolean waitForKeyFrame = true;
	/**
	 * Lag estimate from the last pass, exposed through getLastTimecodeOffset; 0 when no
	 * acknowledgement data was usable.
	 */
	protected long lastTCOffset = 0L;

	/**
	 * Frame-type bitmask chosen in the last pass that had acknowledgement data; 7 passes all frame
	 * types. It is used to log changes and for getLastVideoFilter.
	 */
	protected int lastTCFilter = 7;

	/**
	 * Tracker describing the previous pass's output; its lastTC is the newest absolute timecode
	 * written, compared with what the client has acknowledged.
	 */
	protected LiveTracker lastSentLiveTracker = null;
	/**
	 * Span of buffered media between the instant-on start point and the newest packet, subtracted
	 * from the lag estimate so deliberately buffered media does not count as falling behind.
	 */
	protected long trackerBufferTime = 0;

	/**
	 * trackerSeq of the tracker created in the pass that sent the first key frame;
	 * acknowledgements from older trackers are ignored, and it is -1 until then.
	 */
	protected long trackerStartSeq = -1;

	protected boolean sendStreamNotFound = true;

	/**
	 * Before the first key frame, sending is held off until the buffer spans the client buffer
	 * time (capped by maximumLiveLatency) or that much wall time has passed.
	 */
	protected boolean waitForBufferFill = true;
	protected boolean waitForBufferKeyFrame = false;
	protected long waitForBufferFillStarTime = -1;
	protected int maximumLiveLatency = 8000;

	protected boolean disableLowBandwidthThrottling = false;

	/**
	 * With instantOn, the first pass starts about a buffer-time's worth back from the newest
	 * packet so the client's buffer fills at once; a positive instantOnBufferTime also requires
	 * that much media before an enhanced-seek key frame is accepted.
	 */
	protected boolean instantOn = false;
	protected int instantOnBufferTime = 0;
	
	/**
	 * Lag thresholds that select the frame filter: above behindDropDFrames disposable frames go,
	 * above behindDropPFrames only key frames pass, above behindDropKFrames all video is dropped,
	 * and above behindDropAudio audio is suppressed.
	 */
	protected int behindDropDFrames = 500;
	protected int behindDropPFrames = 1500;
	protected int behindDropKFrames = 3000;
	protected int behindDropAudio = 3000;
	
	/**
	 * Audio/video selection seen in the previous pass; a change waits for a key frame when video
	 * comes back, or sends an empty audio packet and, when audio comes back, a seek message.
	 */
	protected boolean lastReceiveAudio = true;
	protected boolean lastReceiveVideo = true;
	protected int lastReceiveVideoFPS = -1;

	/**
	 * Play range from setName: playLen 0 selects playKeyFrame, a positive playLen ends playback
	 * once the rebased timecode reaches it, and -1 plays without end.
	 */
	protected double playStart = 0;
	protected double playLen = -1;
	protected int playTransition = 0;
	protected boolean playlistEnd = false;
	/**
	 * Set when a pass finds the buffer empty; once set, instant-on is skipped unless
	 * waitForBufferFill is on.
	 */
	protected boolean bufferEmptyOnce = false;

	/**
	 * Guards the per-pass state; setLock lets the owner share one monitor with other code.
	 */
	protected Object lock = new Object();
	/**
	 * Pending stream switch set by switchName; playAllInternal advances its fields, and playAll
	 * applies and clears it once the switch point is found.
	 */
	protected AtomicReference<LivePlayerSwitch> liveSwitch = new AtomicReference<LivePlayerSwitch>(null);

	/**
	 * When true, firstPacketTC becomes 0 so the source's absolute timecodes go out unchanged; it
	 * is forced on for clients reporting live repeater capabilities.
	 */
	protected boolean sendOriginalTimecodes = false;

	/**
	 * Running packet count; a pass compares it with startPacketsSent to know whether burst start
	 * was sent and burst end is due.
	 */
	protected int packetsSent = 0;
	protected int startPacketsSent = 0;

	/**
	 * Passed to every packet write; it is recomputed from the rolling average packet size once
	 * enough packets have been seen.
	 */
	protected boolean referenceWrite = true;
	/**
	 * Ring of the last 8 packet sizes with their running total; avgPacketSizeCount is both the
	 * write index and the sample count.
	 */
	protected int avgPacketSizes[] = new int[8];
	protected long avgPacketSizeCount = 0;
	protected long avgPacketSizeTotal = 0;
	protected int referenceWritePacketSizeThreshold = 500;

	private boolean burstCheckEnabled = true;
	private PacketTimecodeDebug timecodeDebug = null;
	
	public LivePlayer(IMediaStreamPlay stream)
	{
		this.stream = stream;
	}
	
	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	/**
	 * Both capability checks return false when the stream has no client; otherwise the result
	 * comes from the client's version test.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
			return client.testFlashVersion(new int[]{}) >= 0;
		return false;
	}

	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
			return client.testFlashVersion(new int[]{}) >= 0;
		return false;
	}

	/**
	 * Writes the stream's burst-start marker only for burst-capable clients, and ignores write
	 * errors so a failed marker does not abort the pass; sendBurstEnd mirrors this with the end
	 * marker.
	 */
	protected void sendBurstStart(OutputStream out, IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte[] burstStartStop = stream.getBurstStartStop(true);

			try
			{
				out.write(burstStartStop);
			}
			catch (Exception e)
			{
			}
		}
	}

	protected void sendBurstEnd(OutputStream out, IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte[] burstStartStop = stream.getBurstStartStop(false);

			try
			{
				out.write(burstStartStop);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Single write path for every packet: the first write of a pass, while packetsSent still
	 * equals startPacketsSent, is preceded by a burst-start marker, then the packet is chunked
	 * through the buffer and its byte count returned.
	 */
	protected int packetOutput(OutputStream out, IMediaStream stream, AMFPacket packet, long timecode, AMFObj targetObj, byte[] buffer, int chunkSize)
	{
		if (startPacketsSent == packetsSent)
			sendBurstStart(out, stream);
		packetsSent++;

		return StreamUtils.packetOutput(out, stream, packet, timecode, targetObj, buffer, chunkSize, referenceWrite);
	}
	
	/**
	 * Writes a stream transition in one go: an empty audio packet, a 5-byte AVC packet when
	 * firstByte names codec 7, a play status and play start, a second empty audio packet, an
	 * optional seek message plus data packet, then videoPacket with its header and seek markers,
	 * then nextVideoPacket. It returns the total bytes written and adds audio and video sizes and
	 * packet numbers to counts.
	 */
	protected int doSwitch(IMediaStream stream, OutputStream out,AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long counts[],long timecode, byte firstByte, AMFPacket dataPacket, AMFPacket nextVideoPacket, AMFPacket videoPacket) 
	{
		int sentLen = 0;

		// Assumes the client is a Client; the chunk size sets both the scratch buffer size and how
		// each packet is chunked.
		int chunkSize = ((Client)stream.getClient()).getSendChunkSize();
		this.checkWorkBuffer(chunkSize);
		AMFPacket audioPacket = new AMFPacket(8, stream.getSrc(), 0);
		
		if(audioPacket!=null)
		{
			counts[0]+=0;
			counts[1]++;
			sentLen+=packetOutput(out, stream, audioPacket, timecode, audioObj, workBuffer, chunkSize);
			audioObj.setNew(true);
		}
		
		AMFPacket videoHeaderPacket = null;				
		// The low nibble of the FLV video tag byte is the codec id; 7 is AVC.
		int firstVideoCodec = firstByte & 0x0f;

		// AVC sequence header
		if (firstVideoCodec == 7)
		{
			videoHeaderPacket = new AMFPacket(9, stream.getSrc(), 5);
			if (videoHeaderPacket != null)
			{
				byte[] videoBuf = new byte[5];
				// High nibble 1 marks a key frame and the low nibble repeats the codec, so codec 7
				// gives 0x17; the second byte 2 is the AVC packet type and the last three bytes
				// are a zero composition time.
				videoBuf[0] = (byte) (0x10 + (byte) (firstByte & 0x0f));
				videoBuf[1] = 2;
				videoBuf[2] = 0;
				videoBuf[3] = 0;
				videoBuf[4] = 0;
				videoHeaderPacket.addData(videoBuf, 0, videoBuf.length);
			}
		}
		if (videoHeaderPacket != null)
		{
			counts[2]+=videoHeaderPacket.getSize();
			counts[3]++;
			sentLen+=packetOutput(out, stream, videoHeaderPacket, timecode, videoObj, workBuffer, chunkSize);
			videoObj.setNew(true);
		}
           
		sentLen += stream.sendPlayStatus(out, timecode,1,0.0,0.0);
		
		sentLen+=stream.sendPlayStart(out, stream.getName(),true,true,timecode,null);

		if (audioPacket != null)
		{
			counts[0]+=0;
			counts[1]++;
			sentLen+=packetOutput(out, stream, audioPacket, timecode, audioObj, workBuffer, chunkSize);
			audioObj.setNew(true);
		}

		// The data packet is preceded by a type-18 seek notification carrying one property; that
		// message is written straight to the stream rather than through packetOutput, so it does
		// not trigger burst start.
		if (dataPacket != null)
		{
			ResponseFunction seekMessage = null;
			AMFDataObj item = null;
			seekMessage = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			seekMessage.createSeekMessage(Base64.getChars("", 58 - 41));
			seekMessage.setSrc(stream.getSrc());
			seekMessage.setType(18);
			seekMessage.setTimecode(timecode);
			item = new AMFDataObj();
			item.put(FileChunk.toString(19 * 53, ""), new AMFDataItem(FileChunk.toString(-54 + 96, "")));
			seekMessage.addBody(item);

			sentLen+=seekMessage.write(out,true,chunkSize);
			sentLen+=packetOutput(out, stream, dataPacket, timecode, dataObj, workBuffer, chunkSize);
		}
		
		// play the first frame 
		if (videoPacket !=null)
		{
			// The header and seek markers are built only for AVC frames; other codecs send the
			// frame alone.
			byte firstFrameByte = (byte) videoPacket.getFirstByte();
			AMFPacket seekHeaderPacket = null;

			// seek header for first frame
			int codecId = firstFrameByte & 0x0f;

			if (codecId == 7)
			{
				seekHeaderPacket = new AMFPacket(9, stream.getSrc(), 5);
				if (seekHeaderPacket != null)
				{
					byte[] videoBuf = new byte[5];
					videoBuf[0] = (byte) (0x10 + (byte) (firstFrameByte & 0x0f));
					videoBuf[1] = 2;
					videoBuf[2] = 0;
					videoBuf[3] = 0;
					videoBuf[4] = 0;
					seekHeaderPacket.addData(videoBuf, 0, videoBuf.length);
				}
			}

			// send on seek message
			if (isEnhancedSeekCapable && seekHeaderPacket != null)
			{
				// Enhanced-seek capable clients get a start marker before the header and frame and
				// an end marker after them, so they treat the frame as a seek target.
				sentLen+=packetOutput(out, stream, getEnhanceSeekPacket(stream,firstFrameByte, true), timecode, videoObj, workBuffer, chunkSize);
			}

			// send seek header
			if (seekHeaderPacket != null)
			{
				counts[2]+=seekHeaderPacket.getSize();
				counts[3]++;
				sentLen+=packetOutput(out, stream, seekHeaderPacket, timecode, videoObj, workBuffer, chunkSize);
			}

			// send first frame
			counts[2]+=videoPacket.getSize();
			counts[3]++;
			sentLen+=packetOutput(out, stream, videoPacket, timecode, videoObj, workBuffer, chunkSize);

			// send off seek message
			if (isEnhancedSeekCapable && seekHeaderPacket != null)
			{
				sentLen+=packetOutput(out, stream, getEnhanceSeekPacket(stream, firstFrameByte, false), timecode, videoObj, workBuffer, chunkSize);
			}

			// nextVideoPacket is sent only when videoPacket is present, and it is not added to
			// counts.
			if (nextVideoPacket != null)
			{
				sentLen+=packetOutput(out, stream, nextVideoPacket, timecode, videoObj, workBuffer, chunkSize);
			}
		}
		return sentLen;
	}

	/**
	 * Loads property overrides from the parent stream's properties, and missing properties keep
	 * the field defaults; the stream and mediaStreamMap arguments are not used.
	 */
	public void init(IMediaStream stream, MediaStreamMap mediaStreamMap)
	{
		WMSProperties props = this.stream.getParent().getProperties();
		
		this.isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();

		if (props != null)
		{
			this.disableLowBandwidthThrottling = props.getPropertyBoolean(FileChunk.toString(101 + 75, ""),this.disableLowBandwidthThrottling);
			
			this.instantOn = props.getPropertyBoolean(Base64.getChars("", 141 / 35), this.instantOn);
			this.instantOnBufferTime = props.getPropertyInt(Base64.getChars("", 15 * 59), this.instantOnBufferTime);
			this.waitForBufferFill = props.getPropertyBoolean(Base64.getChars("", -1 - 18), this.waitForBufferFill);
			this.waitForBufferKeyFrame = props.getPropertyBoolean(Base64.getChars("", 831 / 132), this.waitForBufferKeyFrame);
			this.behindDropDFrames = props.getPropertyInt(FileChunk.toString(1450 / 235, ""),this.behindDropDFrames);
			this.behindDropPFrames = props.getPropertyInt(FileChunk.toString(103 - 43, ""),this.behindDropPFrames);
			this.behindDropKFrames = props.getPropertyInt(Base64.getChars("", -44 - 35),this.behindDropKFrames);
			// The audio drop threshold defaults to the key-frame threshold just read, and then its
			// own property can override it.
			this.behindDropAudio = this.behindDropKFrames;
			this.behindDropAudio = props.getPropertyInt(FileChunk.toString(-36 - -6, ""),this.behindDropAudio);
			this.maximumLiveLatency = props.getPropertyInt(Base64.getChars("", 7 + 30), this.maximumLiveLatency);
			
			this.sendOriginalTimecodes = props.getPropertyBoolean(FileChunk.toString(61 * 29, ""),this.sendOriginalTimecodes);
			
			this.referenceWritePacketSizeThreshold = props.getPropertyInt(FileChunk.toString(-64 - -23, ""),this.referenceWritePacketSizeThreshold);
			this.referenceWrite = props.getPropertyBoolean(FileChunk.toString(27 * 57, ""),this.referenceWrite);
			
			this.burstCheckEnabled = props.getPropertyBoolean(FileChunk.toString(36 - -9, ""),this.burstCheckEnabled);
			
			// Timecode debugging is on when its property is true or debug logging is enabled for
			// this class; each pass then logs packet timing.
			if(props.getPropertyBoolean(FileChunk.toString(-43 - 59, ""),false) || this.isDebugLog)
			{
				this.timecodeDebug = new PacketTimecodeDebug();
			}
		}
	}

	/**
	 * Extracts FLV frame-type bits 4-5, subtracts 1 and tests that bit of the filter: type 1 (key)
	 * is bit 0, type 2 (inter) bit 1, type 3 (disposable) bit 2. For example, first byte 0x27
	 * gives type 2 and bit 1, which filter 3 passes and filter 1 drops.
	 */
	protected boolean testVideoFrame(int filter, int firstByte)
	{
		int ftbits = (firstByte & 0x030) >> 4;
		ftbits--;

		return (filter & (1 << ftbits)) != 0;
	}

	/**
	 * Reallocates only when the buffer is missing or shorter than chunkSize; the old contents are
	 * not kept.
	 */
	protected void checkWorkBuffer(int chunkSize)
	{
		boolean resize = false;
		if (workBuffer == null)
			resize = true;
		else if (workBuffer.length < chunkSize)
			resize = true;

		if (resize)
		{
			workBuffer = new byte[chunkSize];
		}
	}

	/**
	 * Builds a two-byte video packet: frame type 5 with the given codec id in the low nibble, then
	 * 0 to start or 1 to end a seek; these packets bracket frames the client should treat as a
	 * seek point.
	 */
	protected AMFPacket getEnhanceSeekPacket(IMediaStream stream, int firstByte, boolean startSeek)
	{
		AMFPacket seekPacket = new AMFPacket(9, stream.getSrc(), 2);
		byte videoBuf[] = new byte[2];
		videoBuf[0] = (byte) (0x50 | (byte) (firstByte & 0x0f));
		videoBuf[1] = (byte) (startSeek ? 0 : 1);
		seekPacket.addData(videoBuf, 0, videoBuf.length);
		return seekPacket;
	}

	/**
	 * Single-frame mode for playLen 0, at timecode 0: play start if needed, metadata, codec
	 * config, the newest key frame, an empty audio packet, an AVC end-of-sequence packet for codec
	 * 7, then play status and play stop. playlistEnd then makes later calls return 0 until reset;
	 * with no key frame buffered nothing is sent and the next call tries again.
	 */
	protected int playKeyFrame(IMediaStream stream, OutputStream out,AMFObj audioObj, AMFObj videoObj, AMFObj dataObj,long counts[])
	{
		int sentLen = 0;

		if (!this.stream.getParent().isOpen())
			return 0;

		if (playlistEnd)
			return 0;

		// Marks the pass start so packetOutput emits burst start on the first write, and the check
		// at the end knows whether anything went out.
		startPacketsSent = packetsSent;
	
		synchronized(lock)
		{
			int chunkSize = ((Client)this.stream.getParent().getClient()).getSendChunkSize();
			this.checkWorkBuffer(chunkSize);
	
			// Capabilities are re-queried on every call here; burst capability keeps its prior
			// value when the burst check is disabled.
			this.isEnhancedSeekCapable = this.isEnhancedSeekCapable(this.stream.getParent());
			
			if (this.burstCheckEnabled)
				this.isBurstCapable = this.isBurstCapable(this.stream.getParent());
	
			long ts = 0L;
	
			int videoIndex = -1;
		
			AMFPacket lastKeyframePacket = this.getLastKeyFrame(stream);
	
			if (lastKeyframePacket != null)
			{
				ts = 0L;
	
				int codecId = FLVUtils.getVideoCodec(lastKeyframePacket.getFirstByte());
	
				// Play start is sent once per reset; a pending play stop from an earlier play is
				// sent first, so the client sees the stop before the new start.
				if (!this.sentPlayStart)
				{
					if (this.sendPlayStop)
					{
						sentLen+=this.stream.getParent().sendPlayStop(out, ts, this.stream.getParent().getName());
						this.sendPlayStop = false;
					}
					
					sentLen+= this.stream.getParent().sendLivePlayStart(out, this.stream.getParent().getName(), ts,this.firstPacketTC);
	
					this.sentPlayStart = true;
					this.sendPlayStop = true;
					this.stream.getParent().setSendPlayStopLogEvent(true);
					WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(1109 / 173, ""), new Long(ts));
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null,this.stream.getParent(), FileChunk.toString(117 + 51, ""), "",200, this.stream.getParent().getName());
					this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(),this.playStart, this.playLen, this.playTransition);
					
					dataObj.setNew(true);
					audioObj.setNew(true);
					videoObj.setNew(true);
				}
	
				// The frame block runs once per reset, after which sendFirstKeyFrame is cleared.
				if (this.sendFirstKeyFrame)
				{
					IMediaStreamMetaDataProvider ap = stream.getMetaDataProvider();
					if (ap != null)
					{
						List<AMFPacket> metadataPackets = new ArrayList<AMFPacket>();
						ap.onStreamStart(metadataPackets, 0);
						if (metadataPackets.size() > 0)
						{
							ResponseFunction seekMessage = null;
							AMFDataObj item = null;
							seekMessage = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
							seekMessage.createSeekMessage(Base64.getChars("", 1132 / 185));
							seekMessage.setSrc(this.stream.getParent().getSrc());
							seekMessage.setType(18);
							seekMessage.setTimecode(ts);
							item = new AMFDataObj();
							item.put(Base64.getChars("", 82 + 91), new AMFDataItem(FileChunk.toString(19 - -39, "")));
							seekMessage.addBody(item);
	
							sentLen+=seekMessage.write(out,true,chunkSize);
							for (AMFPacket mpacket : metadataPackets)
							{
								sentLen+=packetOutput(out, this.stream.getParent(), mpacket, ts, dataObj, workBuffer, chunkSize);
							}
						}
	
					}
	
					// The codec configuration for the key frame's timecode goes first so a decoder
					// can start on that frame; attachedVideoHeader records that it was sent so the
					// seek markers get added.
					boolean attachedVideoHeader = false;
					if (this.sendFirstVideoFrame)
					{				
						AMFPacket videoConfigPacket = stream.getVideoCodecConfigPacket(lastKeyframePacket.getAbsTimecode());
						if (videoConfigPacket != null)
						{
							sentLen+=packetOutput(out, this.stream.getParent(), videoConfigPacket, ts, videoObj, workBuffer, chunkSize);
						}
	
						this.sendFirstVideoFrame = false;
						attachedVideoHeader = true;
					}
					
					if (attachedVideoHeader && this.isEnhancedSeekCapable)
					{
						sentLen+=packetOutput(out, this.stream.getParent(), this.getEnhanceSeekPacket(this.stream.getParent(), lastKeyframePacket.getFirstByte(), true), ts, videoObj, workBuffer, chunkSize);
					}
					counts[2]+=lastKeyframePacket.getSize();
					counts[3]++;
					sentLen+=packetOutput(out, this.stream.getParent(), lastKeyframePacket, ts, videoObj, workBuffer, chunkSize);
	
					if (attachedVideoHeader && this.isEnhancedSeekCapable)
					{
						sentLen+=packetOutput(out, this.stream.getParent(), this.getEnhanceSeekPacket(this.stream.getParent(), lastKeyframePacket.getFirstByte(), false), ts, videoObj, workBuffer, chunkSize);
					}
	
					// An empty audio packet follows the frame at the same timecode.
					AMFPacket audioPacket = new AMFPacket(8, stream.getSrc(), 0);
					if (audioPacket != null)				
					{
						counts[0]+= 0;
						counts[1]++;
						sentLen+=packetOutput(out, this.stream.getParent(), audioPacket, ts, audioObj, workBuffer, chunkSize);
						audioObj.setNew(true);
					}
	
					// AVC end of sequence
					if (codecId == 7)
					{
						// For AVC, a 5-byte key-frame packet with AVC packet type 2 closes the
						// sequence after the single frame; it is counted as 5 video bytes.
						AMFPacket videoPacket = new AMFPacket(9, stream.getSrc(), 5);
						if (videoPacket != null)
						{
							counts[2]+= 5;
							counts[3]++;
	
							byte videoBuf[] = new byte[5];
							videoBuf[0] = 0x17;
							videoBuf[1] = 2;
							videoBuf[2] = 0;
							videoBuf[3] = 0;
							videoBuf[4] = 0;
							videoPacket.addData(videoBuf, 0, videoBuf.length);
							sentLen+=packetOutput(out, this.stream.getParent(), videoPacket, ts, videoObj, workBuffer, chunkSize);
						}
					}
	
					// The stop event is logged and the stop action notified only if this play
					// logged a start, and the flag is cleared so a later reset does not report it
					// again.
					if (this.stream.getParent().isSendPlayStopLogEvent())
					{
						this.stream.getParent().setSendPlayStopLogEvent(false);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null,this.stream.getParent(), FileChunk.toString(545 / 172, ""),"", 200,this.stream.getParent().getName());
						this.stream.getParent().notifyActionStop();
					}
	
					sentLen+=this.stream.getParent().sendPlayStatus(out, ts,2, 0.0, 0.0);
					sentLen+=this.stream.getParent().sendPlayStop(out, ts, this.stream.getParent().getName());
					this.sendPlayStop = false;
	
					this.sendFirstKeyFrame = false;
				}
	
				// Set whenever a key frame existed, even if sendFirstKeyFrame was already false,
				// so this play sends nothing more.
				playlistEnd = true;
			}
		}
	
		if (startPacketsSent != packetsSent)
			sendBurstEnd(out,this.stream.getParent());
	
		return sentLen;
	}

	protected List getPlayPackets(IMediaStream stream)
	{
		return stream.getPlayPackets();
	}

	protected AMFPacket getLastKeyFrame(IMediaStream stream)
	{
		return stream.getLastKeyFrame();
	}

	protected AMFPacket getLastPacket(IMediaStream stream)
	{
		return stream.getLastPacket();
	}

	/**
	 * Returns {newest audio timecode, newest video timecode} by scanning from the end, with -1 for
	 * a type that is not present; the scan stops once both are found.
	 */
	protected long[] getLastPacketTimecodes(List<AMFPacket> packets)
	{
		long[] ltc = new long[2];

		ltc[0] = -1;
		ltc[1] = -1;
		for (int c = packets.size() - 1; c >= 0; c--)
		{
			AMFPacket packet = packets.get(c);
			int type = packet.getType();
			long ts = packet.getAbsTimecode();
			if (type == 8)
			{
				if (ltc[0] == -1)
					ltc[0] = ts;
			} 
			else if (type == 9)
			{
				if (ltc[1] == -1)
					ltc[1] = ts;
			}
			if (ltc[0] >= 0 && ltc[1] >= 0)
				break;
		}

		return ltc;
	}

	/**
	 * One output pass: sends new packets from the current stream, and if that pass reached a
	 * pending switch's target timecode, renames the parent stream, repositions lastSeq and runs a
	 * second pass on the new stream. Burst end is sent once if either pass wrote a packet.
	 */
	protected int playAll(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long counts[])
	{
		int sentLen = 0;
		this.startPacketsSent = this.packetsSent;

		sentLen += this.playAllInternal(stream, out,audioObj, videoObj, dataObj,counts);
		LivePlayerSwitch liveSwitch = this.liveSwitch.get();
		IMediaStream switchStream = null;
		// switchTimecodeFound is set by playAllInternal when the current stream reaches the switch
		// target timecode.
		if (liveSwitch != null && liveSwitch.switchTimecodeFound)
		{
			this.sendPlaySwitch = true;
			this.sendFirstAudioFrame = true;
			this.sendFirstVideoFrame = true;
			// Setting lastSeq to one less than the switch key frame's sequence makes the next pass
			// on the new stream begin at that key frame; the first-frame flags make it resend
			// codec config, and sendPlaySwitch adds the play-switch message.
			this.lastSeq = liveSwitch.switchVideoKeyFrameSeq;
			((MediaStream) this.stream.getParent()).setJustName(liveSwitch.getName());

			// The new stream is looked up under the name just set; if it is absent, the switch is
			// still cleared and no second pass runs.
			switchStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
			this.stream.getParent().getPlayer().switchPlay();

			this.liveSwitch.set(null);
		}

		if (switchStream != null)
		{
			sentLen += this.playAllInternal(switchStream, out, audioObj, videoObj, dataObj, counts);
		}

		if (startPacketsSent != packetsSent)
			sendBurstEnd(out,this.stream.getParent());

		return sentLen;
	}

	/**
	 * Sends every buffered packet after lastSeq to the client. In order it may wait for the buffer
	 * to fill, choose an instant-on start point, estimate lag from acknowledged write trackers to
	 * pick a frame filter, and advance any pending switch. It then loops over the packets,
	 * rebasing, filtering and writing them and injecting play start, metadata and codec config
	 * where needed. It returns the bytes written and records a tracker for this pass's output.
	 */
	protected int playAllInternal(IMediaStream stream, OutputStream out,AMFObj audioObj, AMFObj videoObj, AMFObj dataObj,long counts[])
	{
		AMFPacket packet;
		long tc = 0L;
		int sentLen = 0;

		if (!this.stream.getParent().isOpen())
			return 0;

		if (playlistEnd)
			return 0;

		boolean needAudio = true;
		boolean needVideo = true;
		int receiveVideoFPS = -1;

		// Client selections are read under the parent stream's monitor so the three values are
		// consistent with each other.
		synchronized (this.stream.getParent())
		{
			needAudio = this.stream.getParent().isReceiveAudio();
			needVideo = this.stream.getParent().isReceiveVideo();
			receiveVideoFPS = this.stream.getParent().getReceiveVideoFPS();
		}
		
		long currentTime = System.currentTimeMillis();
		
		// In debug mode each pass logs the wall time since the previous pass, or 0 on the first.
		if (timecodeDebug != null)
		{
			long timeSinceLastCall = 0;
			
			if (timecodeDebug.lastCallTime >= 0)
				timeSinceLastCall = (currentTime - timecodeDebug.lastCallTime);
			
			timecodeDebug.lastCallTime = currentTime;
			String s = FileChunk.toString(695 / 148, "") + this.stream.getParent().getContextStr() + Base64.getChars("", 2 - -35) + timeSinceLastCall;
			if (this.isDebugLog)
				WMSLoggerFactory.getLogger(null).debug(s);
			else
				WMSLoggerFactory.getLogger(null).info(s);
		}
	
		synchronized(lock)
		{
			AMFPacket fp;
	
			LivePlayerSwitch liveSwitch = this.liveSwitch.get();
	
			List<AMFPacket> packets = getPlayPackets(stream);
			AMFPacket lastKeyframePacket = stream.getLastKeyFrame();
	
			// Capabilities and the repeater-driven original-timecode mode are computed once per
			// reset rather than on every pass.
			if (this.checkStreamProperties)
			{
				this.isEnhancedSeekCapable = this.isEnhancedSeekCapable(this.stream.getParent());
				
				if (burstCheckEnabled)
					this.isBurstCapable = this.isBurstCapable(this.stream.getParent());
	
				IClient parentClient = this.stream.getParent().getClient();
				if (parentClient != null && parentClient.getLiveRepeaterCapabilities() > 0)
					this.sendOriginalTimecodes = true;
				this.checkStreamProperties = false;
			}
	
			Client client = (Client) this.stream.getParent().getClient();
			int chunkSize = client.getSendChunkSize();
	
			// Bitmask of frame types allowed this pass; 7 allows key, inter and disposable frames.
			int transcodeFilter = 7;
			boolean suppressAudio = false;
			long packetTSOffset = 0;
	
			AMFPacket videoKeyframePacket = null;
			LiveTracker liveTracker = null;
	
			ClientWriteListener writeListener = client.getWriteListener();
			// Key under which this stream's trackers are stored in the write listener, made
			// distinct per stream source id.
			String trackerKey = Base64.getChars("", 49 * 15) + this.stream.getParent().getSrc();
	
			int c1 = packets.size();
	
			// Labeled block: any break sendPackets skips to the bookkeeping after it without
			// sending.
			sendPackets:
			{
				if (c1 == 0)
				{
					this.bufferEmptyOnce = true;
					// nothing to send if no packets received
					break sendPackets;
				}

				fp = packets.get(0);
				// The buffer-fill wait applies only before the first key frame has been sent.
				if (this.waitForBufferFill && this.sendFirstKeyFrame)
				{
					boolean doBuffering = true;
					// For example, buffer time 3000 with maximum latency 8000 gives 3000, while a
					// buffer time of 10000 is capped at 8000.
					long bufferSizeMS = Math.min((long) this.stream.getParent().getBufferTime(), (long) this.maximumLiveLatency);

					// The first pass that waits records the start time; once more than
					// bufferSizeMS of wall time has passed, the wait ends even if the buffer is
					// short, unless waitForBufferKeyFrame is set.
					if (this.waitForBufferFillStarTime == -1)
						this.waitForBufferFillStarTime = currentTime;
					else if (((currentTime - this.waitForBufferFillStarTime) > bufferSizeMS) && !this.waitForBufferKeyFrame)
						doBuffering = false;

					if (doBuffering && bufferSizeMS > 0)
					{
						// The pass is skipped while the buffered timecode span is below the
						// target; for example, packets from 1000 to 3500 span 2500, which is below
						// 3000.
						long tssize = packets.get(c1 - 1).getAbsTimecode() - fp.getAbsTimecode();
						if (tssize < bufferSizeMS)
							break sendPackets;

						if (this.waitForBufferKeyFrame && lastKeyframePacket == null)
						{
							int keyFrameCount = 0;
							for (int i = 0; i < c1; i++)
							{
								AMFPacket packet2 = packets.get(i);
								if (packet2.getType() == 9)
								{
									if (++keyFrameCount > 2)
										break;
								}
							}
							if (keyFrameCount > 2)
								break sendPackets;
						}
					}
				}
		
				// get packet to send based on last sequence sent
				long offsetSeq = fp.getSeq();
				// Maps lastSeq into the buffer: the first buffered packet has sequence offsetSeq,
				// so lastSeq 104 with offsetSeq 100 gives index 5, the packet after the last one
				// handled.
				int packetOffset;
				if (this.lastSeq == -1L)
					packetOffset = 0;
				else
					packetOffset = (int) (this.lastSeq - offsetSeq + 1L);
		
				// A negative index means the last handled packet has already left the buffer, so
				// the pass starts at the head and the gap check below then waits for a key frame.
				if (packetOffset < 0)
					packetOffset = 0;
		
				// Everything buffered was already handled.
				if (packetOffset >= c1)
					break sendPackets;
		
				// Instant-on runs only before the first key frame, and only if the buffer has
				// never been seen empty or waitForBufferFill is on.
				if ((!this.bufferEmptyOnce || this.waitForBufferFill) && this.instantOn && this.sendFirstKeyFrame)
				{
					long lastPacketTime = -1L;
					long firstPacketTime = -1L;
					boolean foundIndex = false;
					int index = -1;
					this.trackerBufferTime = 0L;
					// Scans audio and video packets from newest to oldest: lastPacketTime is the
					// newest timecode, and index becomes the first packet whose distance from it
					// exceeds the client buffer time. For example, buffer time 3000 with the
					// newest packet at 10000 selects the first packet older than 7000.
					for (int i = c1 - 1; i >= 0; i--)
					{
						packet = packets.get(i);
						int pt = packet.getType();
						if (pt == 9 || pt == 8)
						{
							long temp = packet.getAbsTimecode();
							if (lastPacketTime == -1)
							{
								lastPacketTime = temp;
							} 
							else
							{
								firstPacketTime = temp;
								// Until the start index is found, the span is kept in
								// trackerBufferTime, so it ends as the distance from the start
								// point to the newest packet.
								if (!foundIndex)
									this.trackerBufferTime = (lastPacketTime - firstPacketTime);
								if (!foundIndex && (lastPacketTime - firstPacketTime) > this.stream.getParent().getBufferTime())
								{
									index = i;
									foundIndex = true;
								}
							}
		
							if (pt == 9)
							{
								boolean isVideoKeyFrame = FLVUtils.isVideoKeyFrame(packet);
								// With enhanced seek the scan continues past the start index to
								// the first key frame at or before it; if instantOnBufferTime is
								// positive, that key frame must also lie at least that far from
								// the newest packet.
								if (isEnhancedSeekCapable)
								{
									// if we have found a start index
									if (foundIndex && isVideoKeyFrame)
									{
										videoKeyframePacket = packet;
										if (instantOnBufferTime > 0)
										{
											// if we have enough to instanton
											if ((lastPacketTime - firstPacketTime) >= instantOnBufferTime)
											{
												break;
											}
										}
										else
										{
											break;
										}
									}
								}
								else
								{
									// Without enhanced seek, videoKeyframePacket ends as the
									// oldest key frame seen between the newest packet and the
									// start index.
									if (isVideoKeyFrame)
									{
										videoKeyframePacket = packet;
									}
								}
							}
						}
		
						// without enhanced seek, stop at the start packet
						if (!isEnhancedSeekCapable && foundIndex)
						{
							break;
						}
		
					}
					// If no packet was old enough, the pass starts at the buffer head.
					if (index < 0)
						index = 0;
		
					packetOffset = index;
		
				}
		
				long testseq = 0L;
				// When resuming at the head, a sequence gap after lastSeq means packets were lost,
				// so video waits for the next key frame.
				if (packetOffset == 0 && this.lastSeq != -1)
				{
					packet = packets.get(packetOffset);
					testseq = packet.getSeq();
		
					if (testseq != this.lastSeq + 1L)
						this.waitForKeyFrame = true;
				}
		
				// get last tracker acknowledged
				long trackerSize = 0;
				LiveTracker lastAckTracker = null;
				// The last acknowledged tracker may hold entries for other streams; only the entry
				// under this stream's key is used.
				ClientResponseTracker activeTracker = writeListener.getLastTracker();
		
				if (activeTracker == null)
					lastAckTracker = null;
				else
					lastAckTracker = (LiveTracker) activeTracker.getInfo(trackerKey);
		
				// Lag is measured only after this player has sent a tracker, and only if the
				// acknowledged one belongs to the current play, that is, is not older than
				// trackerStartSeq.
				if (lastAckTracker != null && this.lastSentLiveTracker != null && lastAckTracker.trackerSeq >= this.trackerStartSeq)
				{
		
					long trackerSent = activeTracker.getSent();
					trackerSize = activeTracker.getSize();
		
					// Interpolates how far into the acknowledged pass the client has received:
					// firstTC 1000, lastTC 2000 and 300 of 1200 bytes sent give 1250.
					long lastAckTimecode = lastAckTracker.firstTC + ((lastAckTracker.lastTC - lastAckTracker.firstTC) * trackerSent) / trackerSize;
					// Lag is the newest timecode written minus that position minus the intended
					// instant-on buffer; for example, 6000 - 1250 - 0 = 4750.
					packetTSOffset = (this.lastSentLiveTracker.lastTC - lastAckTimecode) - this.trackerBufferTime;
		
					if (!this.disableLowBandwidthThrottling)
					{
						if (packetTSOffset > behindDropAudio)
							suppressAudio = true;
		
						// With the default thresholds 500/1500/3000, a lag of 4750 gives filter 0
						// (no video) and suppresses audio, 2000 gives 1 (key frames only), and
						// 1000 gives 3 (no disposable frames).
						if (packetTSOffset > behindDropKFrames)
							transcodeFilter = 0;
						else if (packetTSOffset > behindDropPFrames)
							transcodeFilter = 1;
						else if (packetTSOffset > behindDropDFrames)
							transcodeFilter = 3;
					}
		
					if (this.lastTCFilter != transcodeFilter)
					{
						WMSLoggerFactory.getLogger(LivePlayer.class).debug(FileChunk.toString(1281 / 186, "") + trackerKey + FileChunk.toString(1 - 52, "") + this.lastTCFilter + "" + transcodeFilter + FileChunk.toString(29 * 37, "") + packetTSOffset + Base64.getChars("", 33 * 23) + this.lastSentLiveTracker.lastTC + FileChunk.toString(7 - 9, "") + lastAckTracker.lastTC + FileChunk.toString(1406 / 235, "") + this.trackerBufferTime + FileChunk.toString(19 * 57, "") + this.lastTC);
					}
		
					this.lastTCFilter = transcodeFilter;
		
				}
				
				this.lastTCOffset = packetTSOffset;
		
				// Negative receive-FPS values request reduced video: -2 drops disposable frames
				// and -3 keeps only key frames, but neither loosens a stricter filter already
				// chosen from lag.
				int ph = receiveVideoFPS;
				if (ph < -1)
				{
					if (ph == -2)
					{
						if (transcodeFilter == 7) // skip d frames
							transcodeFilter = 3;
					}
					else if (ph == -3)
					{
						if (transcodeFilter == 7 || transcodeFilter == 3)
						{
							transcodeFilter = 1;
							// Switching to key frames only has to restart on a key frame.
							this.waitForKeyFrame = true;
						}
					}
				}

				// Largest difference between the two streams' newest timecodes for which the
				// switch keeps timecodes unchanged.
				int toleranceInMilliSeconds = 300;
				if (liveSwitch != null)
				{
					IMediaStream switchStream = this.stream.getParent().getStreams().getStream(liveSwitch.getName());
					List<AMFPacket> switchStreamPackets = null;
					if (switchStream != null)
						switchStreamPackets = switchStream.getPlayPackets();

					// switchMode -1 means undecided, and the decision runs once per switch;
					// transition 12 forces mode 1 with an offset of 0.
					if (liveSwitch.switchMode == -1)
					{
						if (liveSwitch.getPlayerTransition() == 12)
						{
							liveSwitch.switchMode = 1;
						}

						long tsOffset = 0;

						if (liveSwitch.switchMode == -1)
						{
							int mode = 1;
							if (switchStreamPackets != null && switchStreamPackets.size() > 0)
							{

								// get the last sent timecodes
								long[] ltc = getLastPacketTimecodes(packets);

								// get the last timecodes of the switch stream
								long[] ftc = getLastPacketTimecodes(switchStreamPackets);

								long aDiff = -1;
								boolean aOkOnlineRec = false;
								long vDiff = -1;
								boolean vOnlineRec = false;
								if (ltc[0] >= 0 && ftc[0] >= 0)
								{
									aDiff = ftc[0] - ltc[0];
									aOkOnlineRec = true;
								}

								if (ltc[1] >= 0 && ftc[1] >= 0)
								{
									vDiff = ftc[1] - ltc[1];
									vOnlineRec = true;
								}

								// The offset is the audio or video difference with the smaller
								// magnitude; for example, video 5000 vs 5200 and audio 4990 vs
								// 5300 give 200 and 310, so 200 is used, and since it is within
								// 300, mode 0 is chosen with offset 0.
								if (aOkOnlineRec && vOnlineRec)
								{
									if (Math.abs(vDiff) < Math.abs(aDiff))
										tsOffset = vDiff;
									else
										tsOffset = aDiff;
								}
								else if (vOnlineRec)
									tsOffset = vDiff;
								else
									tsOffset = aDiff;

								if (Math.abs(tsOffset) <= toleranceInMilliSeconds)
								{
									mode = 0;
								}
							}
							// Mode 1 is kept when the new stream has no packets yet or the offset
							// exceeds the tolerance; its offset is then added to the new stream's
							// key frame timecode to form the switch target.
							liveSwitch.switchMode = mode;
						}

						switch (liveSwitch.switchMode)
						{
							case 0:
								liveSwitch.switchTimecodeOffset = 0;
								break;
							case 1:
								liveSwitch.switchTimecodeOffset = tsOffset;
								break;
							default:
							break;

						}
					}

					// Once per switch, this picks where to start scanning the new stream, using
					// the length of media still pending in the current buffer from packetOffset
					// on, taken as the larger of the audio and video spans.
					if (liveSwitch.lastSeq == -1 && switchStreamPackets != null)
					{
						int c2 = switchStreamPackets.size();
						if (c2 > 0)
						{
							long aFTC = -1;
							long aLTC = -1;
							long vSFTC = -1;
							long vSLTC = -1;

							// get the last timecodes from the old mediastream
							for (int i = packetOffset; i < c1; i++)
							{
								packet = packets.get(i);
								int pType = packet.getType();
								tc = packet.getAbsTimecode();

								if (pType == 8)
								{
									if (aFTC == -1)
										aFTC = tc;

									aLTC = tc;
								} 
								else if (pType == 9)
								{
									if (vSFTC == -1)
										vSFTC = tc;

									vSLTC = tc;
								}
							}

							long ltsDuration = Math.max(vSLTC - vSFTC, aLTC - aFTC);

							aFTC = -1;
							aLTC = -1;
							vSFTC = -1;
							vSLTC = -1;

							// Scans the new stream from newest backward until a packet lies at
							// least that length before the newest packet of its type, and that
							// packet's sequence becomes the scan start. For example, 800 pending
							// with the newest video at 9000 stops at the first video packet at or
							// below 8200.
							int sindex = -1;
							// get the last timecodes from the new stream
							for (int i = c2 - 1; i >= 0; i--)
							{
								packet = switchStreamPackets.get(i);
								int pType = packet.getType();
								tc = packet.getAbsTimecode();

								if (pType == 8)
								{
									if (aFTC == -1)
									{
										aLTC = tc;
										aFTC = tc;
									}
									else if ((aLTC - tc) >= ltsDuration)
									{
										sindex = i;
										break;
									}
								}
								else if (pType == 9)
								{
									if (vSFTC == -1)
									{
										vSLTC = tc;
										vSFTC = tc;
									}
									else if ((vSLTC - tc) >= ltsDuration)
									{
										sindex = i;
										break;
									}
								}
							}

							if (sindex < 0)
								sindex = 0;

							AMFPacket sPacket = switchStreamPackets.get(sindex);
							liveSwitch.lastSeq = sPacket.getSeq();
						}
					}

					// From that start, this walks the rest of the new stream's buffer: each key
					// frame found overwrites the switch point, so the latest key frame in the
					// window wins, and liveSwitch.lastSeq advances so later passes look only at
					// new packets.
					if (liveSwitch.lastSeq >= 0 && liveSwitch.switchVideoKeyFrameSeq < 0 && switchStreamPackets != null)
					{
						int c2 = switchStreamPackets.size();
						if (c2 > 0)
						{
							AMFPacket switchFirstPacket = switchStreamPackets.get(0);
							long switchOffsetSeq = switchFirstPacket.getSeq();
							int cp;
							if (liveSwitch.lastSeq == -1L)
								cp = 0;
							else
								cp = (int) (liveSwitch.lastSeq - switchOffsetSeq + 1L);
		
							if (cp < 0)
								cp = 0;
		
							if (cp >= c2)
							{
								// already sent
							}
							else
							{
								for (int idx = cp; idx < c2; idx++)
								{
									packet = switchStreamPackets.get(idx);
		
									long sw = packet.getSeq();
									int pt = packet.getType();
		
									liveSwitch.lastSeq = sw;
		
									if (pt == 9 && FLVUtils.isVideoKeyFrame(packet))
									{
										packet.getFirstByte();
										tc = packet.getAbsTimecode();
										// One less than the key frame's sequence, so resuming at
										// lastSeq + 1 lands on the key frame; the target timecode
										// is where the current stream hands over.
										liveSwitch.switchVideoKeyFrameSeq = sw - 1;
										liveSwitch.switchTimecodeTarget = tc+ liveSwitch.switchTimecodeOffset;
									}
								}
							}
						}
					}
				}
		
				// After the first frame, turning video back on has to start on a key frame.
				if (!this.sendFirstKeyFrame && this.lastReceiveVideo != needVideo)
				{
					if (needVideo)
						this.waitForKeyFrame = true;
		
					this.lastReceiveVideo = needVideo;
				}
		
				checkWorkBuffer(chunkSize);

				// Sequence of the last packet examined this pass, including skipped ones, so
				// filtered packets are not revisited.
				long newLastSeq = -1L;
				for (int idx = packetOffset; idx < c1; idx++)
				{
					int type = 0;
					int codecId = 0;
					int pSize = 0;
					tc = 0L;
					AMFObj targetObj = null;	
					packet = packets.get(idx);
					
					long packetTC = packet.getAbsTimecode();
					type = packet.getType();
		
					if (liveSwitch != null)
					{
						// The current stream stops at the first video packet that reaches the
						// switch target; the remaining packets are left for playAll to replace
						// with the new stream.
						if (type == 9 && (liveSwitch.switchVideoKeyFrameSeq >= 0 && packetTC >= liveSwitch.switchTimecodeTarget)&& !liveSwitch.switchTimecodeFound)
						{
							liveSwitch.switchTimecodeFound = true;
						}
		
						if (liveSwitch.switchTimecodeFound)
						{
							break;
						}
					}
		
					switch (type)
					{
						case 8:
							if (needAudio && !suppressAudio)
							{
								// skip if timecode < 0
								if (this.firstPacketTC == -1L)
								{
									tc = 0;
									// The first packet sent of any type fixes the timecode base;
									// with original timecodes the base is 0, so tc equals the
									// absolute timecode.
									this.firstPacketTC = packetTC;
									if (this.sendOriginalTimecodes)
										this.firstPacketTC = 0;
								} 
								else
								{
									tc = packetTC - this.firstPacketTC;
								}
		
								// Audio that is older than the base is dropped rather than sent
								// with a negative timecode.
								if (tc < 0L)
									break;
		
								targetObj = audioObj;
								this.lastTC = tc;
								this.lastAudioTC = tc;
								pSize = packet.getSize();
								counts[0]+=pSize;
								counts[1]++;
							}
							break;
						case 9:
						{
							int firstByte = packet.getFirstByte();
							codecId = FLVUtils.getVideoCodec(firstByte);
		
							boolean doSend = true;
							// AVC packets are processed even when video is off, so they can be cut
							// down to their header below.
							if (needVideo || codecId == 7)
							{
								// Dropped frames are tallied in counts[6] (bytes) and counts[7]
								// (packets).
								if (transcodeFilter != 7)
									doSend = this.testVideoFrame(transcodeFilter, firstByte);
			
								if (!doSend)
								{
									// count dropped frames
									pSize = packet.getSize();
									counts[6]+=pSize;
									counts[7]++;
									break;
								}
								else
								{
									// Non-key frames are discarded until the awaited key frame
									// arrives, and that key frame clears the wait.
									if (this.waitForKeyFrame)
									{
										if (!FLVUtils.isVideoKeyFrame(packet))
										{
											break;
										}
										WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.getChars("", 37 + 86));
										this.waitForKeyFrame = false;
									}
		
									if (this.firstPacketTC == -1L)
									{
										tc = 0;
										this.firstPacketTC = packetTC;
										if (this.sendOriginalTimecodes)
											this.firstPacketTC = 0;
									} 
									else
									{
										tc = packetTC - this.firstPacketTC;
									}
		
									if (tc < 0L)
										break;
		
									targetObj = videoObj;
									this.lastTC = tc;
									this.lastVideoTC = tc;									
									
									// video not wanted: send only the AVC header bytes
									if (!needVideo && codecId == 7)
									{
										// With video off, a copy of the AVC packet keeps at most
										// its first 5 bytes, so the shared buffered packet itself
										// is not altered.
										int p = Math.min(packet.getSize(), 5);
										packet = packet.clone();
										packet.truncatePacket(p);
									}

									pSize = packet.getSize();									
									counts[2]+=pSize;
									counts[3]++;
								}
							}
							break;
						}
						case 15:
						case 18:
							{
							// Data packets also set the base if they come first, and are sent at 0
							// rather than dropped when older than it.
							if (this.firstPacketTC == -1L)
							{
								tc = 0;
								this.firstPacketTC = packetTC;
								if (this.sendOriginalTimecodes)
									this.firstPacketTC = 0;
							} 
							else
							{
								tc = packetTC - this.firstPacketTC;
								if (tc < 0L)
									tc = 0;
							}
		
								targetObj = dataObj;
		
								this.lastTC = tc;
								this.lastDataTC = tc;
								counts[4]+=packet.getSize();
								counts[5]++;
							}
							break;
						default:
							// Packets of any other type are logged and not sent.
							WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(Base64.getChars("", 119 + 101)+ packet.getType());
							break;
					}
		
					// Each packet counted toward output updates the ring: the slot being
					// overwritten is subtracted from the total before the new size is stored.
					if (pSize > 0)
					{
						this.avgPacketSizeTotal -= this.avgPacketSizes[(int) (this.avgPacketSizeCount % this.avgPacketSizes.length)];
						this.avgPacketSizeTotal += pSize;
						this.avgPacketSizes[(int) (this.avgPacketSizeCount % this.avgPacketSizes.length)] = pSize;
						this.avgPacketSizeCount++;
					}
		
					// targetObj stays null for skipped packets, so everything below applies only
					// to packets that will be written.
					if (targetObj != null)
					{
						// Same start sequence as in playKeyFrame, at the first sent packet's
						// rebased timecode.
						if (!this.sentPlayStart)
						{
							if (this.sendPlayStop)
							{
								sentLen+=this.stream.getParent().sendPlayStop(out,tc, this.stream.getParent().getName());
								this.sendPlayStop = false;
							}
		
							sentLen+=this.stream.getParent().sendLivePlayStart(out,this.stream.getParent().getName(), tc,this.firstPacketTC);
		
							this.sentPlayStart = true;
							this.sendPlayStop = true;
							this.stream.getParent().setSendPlayStopLogEvent(true);
							WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(5 * 41, ""), new Long(0L));
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null,this.stream.getParent(), FileChunk.toString(1087 / 250, ""),"", 200, this.stream.getParent().getName());
							this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), this.playStart,this.playLen, this.playTransition);
		
							dataObj.setNew(true);
							audioObj.setNew(true);
							videoObj.setNew(true);
						}
		
						// After a switch, the first packet of the new stream is preceded by a
						// play-switch message and the new stream's start metadata.
						if (this.sendPlaySwitch)
						{
							this.sendPlaySwitch = false;
		
							sentLen+=this.stream.getParent().sendLivePlaySwitch(out,stream.getName(), tc);
		
							IMediaStreamMetaDataProvider ap = stream.getMetaDataProvider();
							if (ap != null)
							{
								List<AMFPacket> metadataPackets = new ArrayList<AMFPacket>();
								ap.onStreamStart(metadataPackets, packet.getAbsTimecode());
								if (metadataPackets.size() > 0)
								{
									for (AMFPacket mpacket : metadataPackets)
									{
										sentLen+=packetOutput(out, this.stream.getParent(), mpacket, tc, dataObj, workBuffer,chunkSize);
									}
								}
							}
						}
		
						// mark the expected tracker
						if (liveTracker == null)
						{
							// One tracker per pass spans the absolute timecodes of the packets
							// written; it is handed to the write listener after the loop.
							liveTracker = new LiveTracker();
							liveTracker.firstTC = packetTC;
						}
						liveTracker.lastTC = packetTC;
		
						boolean attachedVideoHeader = false;
						// First key frame after reset: metadata preceded by a seek message, then
						// the instant-on key frame or else the stream's last key frame, with codec
						// config, all before the current packet.
						if (this.sendFirstKeyFrame)
						{
							IMediaStreamMetaDataProvider ap = stream.getMetaDataProvider();
							if (ap != null)
							{
								List<AMFPacket> metadataPackets = new ArrayList<AMFPacket>();
								ap.onStreamStart(metadataPackets, packet.getAbsTimecode());
								if (metadataPackets.size() > 0)
								{
									ResponseFunction seekMessage = null;
									AMFDataObj item = null;
									seekMessage = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
									seekMessage.createSeekMessage(FileChunk.toString(677 / 121, ""));
									seekMessage.setSrc(this.stream.getParent().getSrc());
									seekMessage.setType(18);
									seekMessage.setTimecode(tc);
									item = new AMFDataObj();
									item.put(FileChunk.toString(59 * 27, ""), new AMFDataItem(Base64.getChars("", 25 * 43)));
									seekMessage.addBody(item);
									sentLen+=seekMessage.write(out,true,chunkSize);
		
									for (AMFPacket mpacket : metadataPackets)
									{
										sentLen+=packetOutput(out, this.stream.getParent(), mpacket, tc, dataObj, workBuffer,chunkSize);
									}
								}
							}
		
							// use the instant-on key frame if one was found, otherwise the stream's last key frame
							boolean instantOnKeyFrame = true;
							if (videoKeyframePacket == null)
							{
								videoKeyframePacket = this.getLastKeyFrame(stream);
								instantOnKeyFrame = false;
							}
							
							// With video off, no key frame is injected.
							if (!needVideo)
								videoKeyframePacket = null;
		
							if (videoKeyframePacket != null)
							{
								if (this.sendFirstVideoFrame)
								{
									AMFPacket videoConfigPacket = stream.getVideoCodecConfigPacket(videoKeyframePacket.getAbsTimecode());
									
									if (videoConfigPacket != null)
									{
										sentLen+=packetOutput(out, this.stream.getParent(), videoConfigPacket, tc, targetObj, workBuffer, chunkSize);
									}
		
									this.sendFirstVideoFrame = false;
									attachedVideoHeader = true;
								}
		
								if (attachedVideoHeader && this.isEnhancedSeekCapable)
								{
									sentLen+=packetOutput(out, this.stream.getParent(), this.getEnhanceSeekPacket(this.stream.getParent(), videoKeyframePacket.getFirstByte(), true), tc, targetObj, workBuffer, chunkSize);
								}
		
								counts[2]+=videoKeyframePacket.getSize();
								counts[3]++;
								sentLen+=packetOutput(out, this.stream.getParent(), videoKeyframePacket, tc, videoObj, workBuffer, chunkSize);
								videoObj.setNew(true);
								
								// With enhanced seek, the video frames between the key frame and
								// the current packet are replayed at the same timecode, so the
								// client can decode up to the start point.
								if (this.isEnhancedSeekCapable)
								{
									// get the seek offset
									int ssindex = (int) (videoKeyframePacket.getSeq() - offsetSeq + 1L);
		
									// An instant-on key frame satisfies the key-frame wait,
									// because the following frames are sent on from it.
									if (instantOnKeyFrame)
										this.waitForKeyFrame = false;
		
									// send the non-disposable video frames between the key frame and the current packet
									if (instantOnKeyFrame && ssindex >= 0 && ssindex < c1)
									{
										int cSentPs = 0;
										// ssindex is the index just after the key frame, so a key
										// frame at index 2 with the current packet at 6 replays
										// indexes 3 to 5; disposable frames (type 3) and audio in
										// that range are skipped.
										for (int x = ssindex; x < idx; x++)
										{
											AMFPacket vPacket = packets.get(x);
		
											if (vPacket.getType() == 9 && FLVUtils.getFrameType(vPacket.getFirstByte()) != 3)
											{
												counts[2]+=vPacket.getSize();
												counts[3]++;
		
												sentLen+=packetOutput(out, this.stream.getParent(), vPacket, tc, videoObj, workBuffer, chunkSize);
		
												cSentPs++;
											}
										}
									}
								}
		
								if (attachedVideoHeader && this.isEnhancedSeekCapable)
								{
									sentLen+=packetOutput(out, this.stream.getParent(), this.getEnhanceSeekPacket(this.stream.getParent(), videoKeyframePacket.getFirstByte(), false), tc, targetObj, workBuffer, chunkSize);
								}
								attachedVideoHeader = false;
							}
		
							// Trackers created before this one are ignored in later lag checks.
							trackerStartSeq = liveTracker.trackerSeq;
		
							// clear this flag because we want to allow audio/video
							// frames to be written next pass
							this.sendFirstKeyFrame = false;
							// Selections are snapshotted so that later changes are detected
							// against them.
							this.lastReceiveAudio = needAudio;
							this.lastReceiveVideo = needVideo;
							this.lastReceiveVideoFPS = receiveVideoFPS;
						} 
						else
						{
							// determine if we need to send audio headers
							if (this.lastReceiveAudio != needAudio)
							{
								// A change in audio selection sends a seek message when audio is
								// turned on, and an empty audio packet either way.
								if (needAudio)
								{
									sentLen+=this.stream.getParent().sendLivePlaySeek(out,this.stream.getParent().getName(), tc);
								}
		
								// output empty audio packet
								AMFPacket audioPacket = new AMFPacket(8, stream.getSrc(), 0);
								if (audioPacket != null)
								{									
									counts[0]+=0;
									counts[1]++;
									sentLen+=packetOutput(out, this.stream.getParent(), audioPacket, tc, audioObj, workBuffer, chunkSize);
								}
		
								this.lastReceiveAudio = needAudio;
							}
						}
		
						// The first audio and first video packet after a reset or switch get a
						// codec config for their timecode; video also gets the seek markers when
						// they are supported.
						if (this.sendFirstAudioFrame || this.sendFirstVideoFrame)
						{
							if (type == 8 && this.sendFirstAudioFrame)
							{
								AMFPacket audioPacket = new AMFPacket(8, stream.getSrc(), 0);
								
								if (audioPacket != null)
								{
									counts[0]+=0;
									counts[1]++;	
									sentLen+=packetOutput(out, this.stream.getParent(), audioPacket, tc, audioObj, workBuffer, chunkSize);
									audioObj.setNew(true);
								}
								
								AMFPacket audioConfigPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
								if (audioConfigPacket != null)
								{
									sentLen+=packetOutput(out, this.stream.getParent(), audioConfigPacket, tc, targetObj, workBuffer, chunkSize);
								}
								
								this.sendFirstAudioFrame = false;
								
							} else if (type == 9 && this.sendFirstVideoFrame)
							{
								AMFPacket videoConfigPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
								
								if (videoConfigPacket != null)
								{
									sentLen+=packetOutput(out, this.stream.getParent(), videoConfigPacket, tc,targetObj, workBuffer, chunkSize);
								}
								
								this.sendFirstVideoFrame = false;
		
								attachedVideoHeader = true;
							}
						}
						
						// Drift logging: the expected wall time is the baseline wall time plus the
						// timecode advance since the baseline. For example, a baseline of wall
						// 1000 at tc 0 and a packet at tc 2000 written at wall 2950 logs +50,
						// meaning ahead of real time.
						if(timecodeDebug!=null)
						{										
							long packetWallTime = System.currentTimeMillis();
		
							if(type==8)						
							{
								// Each of the first 30 packets moves the baseline, so drift is
								// measured from the 30th.
								if(timecodeDebug.audioCount<30)
								{
									timecodeDebug.audioWallTime = packetWallTime;
									timecodeDebug.audioFirstTC = tc;
									timecodeDebug.audioCount++;
									timecodeDebug.audioLastTC = tc;
								}
								else
								{																	
									String firstByteStr = StringUtils.intToHexStr(packet.getFirstByte() & 0xff, 2);
									String packetSizeDeltaStr = StringUtils.intToStr(packet.getSize(),5);
									long packetWallTimeDelta = (timecodeDebug.audioWallTime + (tc - timecodeDebug.audioFirstTC)) - packetWallTime;
									String wallTimeDeltaStr = packetWallTimeDelta+"";
		
									if(packetWallTimeDelta>0)
										wallTimeDeltaStr = " "+packetWallTimeDelta;
		
									long tcDelta = tc - timecodeDebug.audioLastTC;
									
									String s = Base64.getChars("", 25 + 40) + this.stream.getParent().getContextStr() + Base64.getChars("", 7 * 57) + firstByteStr + Base64.getChars("", 47 * 35) + packetSizeDeltaStr + FileChunk.toString(-41 - 32, "") + tc + "" + tcDelta + "" + packetWallTime + "" + wallTimeDeltaStr;
									if (this.isDebugLog)
										WMSLoggerFactory.getLogger(null).debug(s);
									else
										WMSLoggerFactory.getLogger(null).info(s);
									
									timecodeDebug.audioLastTC = tc;																						
								}
							}
							else if(type==9)
							{
								if(timecodeDebug.videoCount<30)
								{
									timecodeDebug.videoWallTime = packetWallTime;
									timecodeDebug.videoFirstTC = tc;
									timecodeDebug.videoLastTC = tc;
									timecodeDebug.videoCount++;
								}
								else
								{
									String firstByteStr = StringUtils.intToHexStr(packet.getFirstByte() & 0xff, 2);
									String packetSizeDeltaStr = StringUtils.intToStr(packet.getSize(),5);
		
									long packetWallTimeDelta = (timecodeDebug.videoWallTime + (tc - timecodeDebug.videoFirstTC)) - packetWallTime;
									String wallTimeDeltaStr = packetWallTimeDelta+"";
									
									if(packetWallTimeDelta>0)
										wallTimeDeltaStr = " "+packetWallTimeDelta;
		
									long tcDelta = tc - timecodeDebug.videoLastTC;
		
									String s = Base64.getChars("", 60 - -54) + this.stream.getParent().getContextStr() + FileChunk.toString(38 + 4, "") + firstByteStr + Base64.getChars("", -49 - -14) + packetSizeDeltaStr + Base64.getChars("", 49 + 35) + tc + "" + tcDelta + "" + packetWallTime + "" + wallTimeDeltaStr;
									if (this.isDebugLog)
										WMSLoggerFactory.getLogger(null).debug(s);
									else
										WMSLoggerFactory.getLogger(null).info(s);
									timecodeDebug.videoLastTC = tc;																						
								}
							}
						}
						
						if (attachedVideoHeader && this.isEnhancedSeekCapable)
						{
							sentLen+=packetOutput(out, this.stream.getParent(), this.getEnhanceSeekPacket(this.stream.getParent(), packet.getFirstByte(), true), tc, targetObj, workBuffer, chunkSize);
						}
						sentLen+=packetOutput(out, this.stream.getParent(), packet, tc, targetObj, workBuffer, chunkSize);
						if (attachedVideoHeader && this.isEnhancedSeekCapable)
						{
							sentLen+=packetOutput(out, this.stream.getParent(), this.getEnhanceSeekPacket(this.stream.getParent(), packet.getFirstByte(), false), tc, targetObj, workBuffer, chunkSize);
						}
					}
		
					// lastSeq advances over every examined packet, including filtered and dropped
					// ones.
					newLastSeq = packet.getSeq();
		
					// A positive playLen ends playback at that rebased timecode, after sending the
					// packet that reaches it; for example, playLen 30000 stops at the first packet
					// with tc of 30000 or more.
					if (this.playLen > 0.0)
					{
						if (tc >= Math.round(this.playLen))
						{
							if (this.stream.getParent().isSendPlayStopLogEvent())
							{
								this.stream.getParent().setSendPlayStopLogEvent(false);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null,this.stream.getParent(), FileChunk.toString(107 + 125, ""), "", 200,this.stream.getParent().getName());
								this.stream.getParent().notifyActionStop();
							}
		
							sentLen+=this.stream.getParent().sendPlayStatus(out, tc,2, 0.0, 0.0);
							sentLen+=this.stream.getParent().sendPlayStop(out, tc, this.stream.getParent().getName());
							this.playlistEnd = true;
							break;
						}
					}
				}

				// After a pass that allowed only key frames or no video, the next pass resumes on
				// a key frame.
				if (transcodeFilter == 0 || transcodeFilter == 1)
					this.waitForKeyFrame = true;
		
				if (newLastSeq != -1)
					this.lastSeq = newLastSeq;
			}
	
			// set the reference write value based on the average packet size
			long avgPacketSize = 0L;
			// The average is used only after more than 16 samples (twice the ring length); then,
			// for example, a total of 4800 over 8 slots gives 600, which with the default
			// threshold of 500 turns referenceWrite on.
			if (this.avgPacketSizeCount > (this.avgPacketSizes.length << 1))
			{
				// avg packet size
				avgPacketSize = this.avgPacketSizeTotal / this.avgPacketSizes.length;
	
				if (this.referenceWritePacketSizeThreshold > 0)
					this.referenceWrite = (avgPacketSize >= this.referenceWritePacketSizeThreshold);
			}
	
			if (this.isDebugLog)
			{
				long curTime = System.currentTimeMillis();
				long timeSinceLastSend = this.lastSendTime == -1L ? 0 : curTime - this.lastSendTime;
				
				this.lastSendTime = curTime;
				WMSLoggerFactory.getLogger(LivePlayer.class).debug(FileChunk.toString(20 - -34, "")+this.stream.getParent().getClientId()+FileChunk.toString(28 + 116, "")+sentLen+""+avgPacketSize+FileChunk.toString(843 / 137, "")+transcodeFilter+Base64.getChars("", 61 * 57)+timeSinceLastSend+Base64.getChars("", 10 - 27)+packetTSOffset+Base64.getChars("", 20 - 62)+this.referenceWrite);
			}
	
			// The tracker records the bytes written and is queued on the pending tracker; once the
			// listener reports it as the last tracker, its timecode range drives the lag estimate.
			if (liveTracker != null)
			{
				liveTracker.totalLen = sentLen;
				this.lastSentLiveTracker = liveTracker;
				writeListener.getPendingTracker().putInfo(trackerKey, liveTracker);
			}
		}
		return sentLen;
	}

	/**
	 * playLen 0 selects single-key-frame mode; any other value streams continuously.
	 */
	public int play(IMediaStream stream, OutputStream out,AMFObj audioObj, AMFObj videoObj, AMFObj dataObj,long counts[])
	{

		int sentBytes = 0;

		if (this.playLen == 0.0)
			sentBytes = this.playKeyFrame(stream, out, audioObj, videoObj, dataObj,counts);
		else
			sentBytes = this.playAll(stream, out, audioObj, videoObj, dataObj,counts);
		
		return sentBytes;
	}

	/**
	 * Resolves the stream by the parent's current name on each call, so a rename from a switch
	 * takes effect on the next pass; returns 0 while the stream does not exist.
	 */
	public int play(OutputStream out,AMFObj audioObj, AMFObj videoObj, AMFObj dataObj,long counts[])
	{
		int tLen = 0;
		
		if (!this.stream.getParent().isOpen())
			return 0;

		// check if the stream exist
		IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (stream != null)
		{			
			tLen += this.play(stream, out,audioObj, videoObj, dataObj,counts);
		}

		return tLen;
	}

	public boolean play(IMediaStream stream)
	{
		if (!this.stream.getParent().isOpen())
			return false;

		return true;
	}

	/**
	 * Stream-not-found is reported at most once per reset; the result tells whether the stream
	 * currently exists.
	 */
	public boolean play()
	{
		IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());

		if (stream == null && sendStreamNotFound)
		{
			this.stream.getParent().sendStreamNotFound(this.stream.getParent().getName());
		}
		sendStreamNotFound = false;
		
		return stream != null;
	}

	public void pause(int pm, long tc)
	{
	}

	public void pauseRaw(int pm, long tc)
	{
	}

	public void seek(int tc)
	{
	}

	/**
	 * Only lastSeq is cleared, so a later pass restarts at the buffer head while all other state
	 * is kept.
	 */
	public void close()
	{
		synchronized (this.lock)
		{
			this.lastSeq = -1;
		}
	}

	/**
	 * Restores start-of-play state so the next pass resends play start, codec config and the first
	 * key frame. With lookupLastSeq, lastSeq becomes the newest buffered packet's sequence, so
	 * already buffered packets are skipped until new ones arrive.
	 */
	protected void resetInternal(boolean resetSendLivePacketTS, boolean lookupLastSeq)
	{
		synchronized(lock)
		{
		
			this.lastSeq = -1;
			this.lastAudioTC = -1L;
			this.lastVideoTC = -1L;
			this.lastDataTC = -1L;
			this.lastTC = -1L;
			
			this.firstPacketTC = -1;
			this.sendFirstKeyFrame = true;
			this.checkStreamProperties = true;
			this.sendFirstVideoFrame = true;
			this.sendFirstAudioFrame = true;
			this.sentPlayStart = false;
			this.lastSendTime = -1L;
	
			this.waitForKeyFrame = true;
			this.lastTCOffset = 0;
	
			this.lastSentLiveTracker = null;
			this.trackerStartSeq = -1;
			this.trackerBufferTime = 0;
	
			this.lastReceiveAudio = true;
			this.lastReceiveVideo = true;
			this.lastReceiveVideoFPS = -1;
	
			this.playlistEnd = false;
			this.bufferEmptyOnce = false;
	
			this.sendStreamNotFound = true;
			this.waitForBufferFillStarTime = -1;
	
			this.liveSwitch.set(null);
	
			this.sendPlaySwitch = false;
			
			if (lookupLastSeq)
			{
				IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
				if (stream != null)
				{
					AMFPacket packet = this.getLastPacket(stream);
					if (packet != null)
						this.lastSeq = packet.getSeq();
				}
			}
		}
	}

	/**
	 * Logs the stop event once if a start was logged, then resets without looking up the last
	 * packet, so the next pass starts at the buffer head.
	 */
	public void resetNoLookup()
	{
		if (this.stream.getParent().isSendPlayStopLogEvent())
		{
			this.stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(530 / 108, ""), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null,this.stream.getParent(), Base64.getChars("", 7 * 45), "", 200,this.stream.getParent().getName());
			this.stream.getParent().notifyActionStop();
		}

		resetInternal(true, false);
	}

	/**
	 * Same as resetNoLookup, except playback resumes after the newest buffered packet.
	 */
	public void reset(boolean removeStream)
	{
		if (this.stream.getParent().isSendPlayStopLogEvent())
		{
			this.stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 39 - 17), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null,this.stream.getParent(), Base64.getChars("", 1062 / 234), "", 200,this.stream.getParent().getName());
			this.stream.getParent().notifyActionStop();
		}

		resetInternal(removeStream, true);
	}

	/**
	 * Queues a switch to streamName, which is first mapped through the media caster utilities if
	 * the stream type's property asks for it; later passes carry the switch out.
	 */
	public void switchName(String streamName, String switchName, String streamExt, String switchExt, double start, double len,int transition)
	{
		IMediaStream stream = this.stream.getParent();
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String streamType = this.stream.getParent().getStreamType();
		boolean needMapping = false;
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamItem != null)
		{
			needMapping = streamItem.getProperties().getPropertyBoolean(FileChunk.toString(9 - 39, ""), needMapping);
		}
		if (needMapping)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, stream.getClient(), streamName);

		this.liveSwitch.set(new LivePlayerSwitch(streamName, switchName, transition));
	}

	/**
	 * Keeps only the play range and transition; the names and policy arguments are ignored here.
	 */
	public void setName(String streamName, String streamExt, String securePolicy, String securePolicyParam, double start,double len, int transition)
	{
		this.playStart = start;
		this.playLen = len;
		this.playTransition = transition;
	}

	public void startPlay()
	{
	}

	public void switchPlay()
	{
	}

	public void stopName(String streamName, String streamExt, String securePolicy, String securePolicyParam, double start,double len, int transition)
	{
	}

	public void setBufferTime(int sizeMS)
	{
	}

	public void interruptPlay()
	{
	}

	/**
	 * Publishes the last sent rebased timecode, floored at 0, as a global log value, but only
	 * while the checked global value is unset.
	 */
	public void updateLoggingValues()
	{
		long duration = this.lastTC;
		if (duration < 0)
			duration = 0;
		if (!WMSLoggerFactory.isGlobalLogValueSet(FileChunk.toString(5 * 39, "")))
			WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 427 / 72), new Long(duration));
	}

	public double length()
	{
		return 0;
	}

	public long size()
	{
		return 0;
	}

	public void shutdown()
	{
	}

	/**
	 * Describes one pass's output for acknowledgement tracking: the absolute first and last
	 * timecodes written and the total bytes.
	 */
	protected class LiveTracker
	{
		public long totalLen = 0;
		public long firstTC = -1;
		public long lastTC = -1;
		public long trackerSeq = 0;

		public LiveTracker()
		{
			// Takes its sequence from the enclosing player's counter, so trackers are ordered only
			// among this player's own.
			this.trackerSeq = (++LivePlayer.this.trackerSeqSource);
		}
	}
	
	public long getLastTimecodeOffset()
	{
		return lastTCOffset;
	}
	
	public long getLastSentVideoTC()
	{
		return lastVideoTC;
	}

	public long getLastSentAudioTC()
	{
		return lastAudioTC;
	}

	public long getLastSentDataTC()
	{
		return lastDataTC;
	}
	
	/**
	 * Returns the frame-type mask from the last pass that had acknowledgement data, or 7 before
	 * any such pass.
	 */
	public int getLastVideoFilter()
	{
		return lastTCFilter;
	}
}
