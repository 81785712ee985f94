/*
 * Rebuilds audio and video frames from an MPEG transport stream that arrives either as bare
 * 188-byte packets or behind an RTP header. handleRTPPacket strips any RTP header, then
 * handleRTPPacketInner walks the buffer one transport packet at a time. It collects PAT and PMT
 * sections, which can span packets through PATHolder and PMTHolder, to learn which PIDs carry the
 * chosen audio and video streams, and routes their PES payloads. Audio goes through startAudioPes,
 * appendAudioData and flushAudioPes, which split AAC ADTS or MP3 frames and time them from the PES
 * timestamps. Video goes through startVideoPes, appendVideoData and flushVideoPes, which turn
 * H.264 start codes into length prefixes and extract codec config before writing. All parsing
 * state lives in instance fields, so one instance serves one stream and packets must be fed in
 * transport order.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * MPEG-TS depacketizer
 * <p>
 * The incoming transport stream is parsed and used to reconstruct audio and video packets.
 */
public class RTPDePacketizerMPEGTS extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final String MPEGTSTRACKNAME_VIDEO = "";
	public static final String MPEGTSTRACKNAME_AUDIO = "";
	public static final String MPEGTSTRACKNAME_TRANSPORT = "";

	/**
	 * Every transport packet has this fixed size; the parse loop advances by exactly this many
	 * bytes per packet and measures remaining payload against it.
	 */
	public static final int TS_PACKETLEN = 188;
	/**
	 * Length of a plain RTP header without CSRCs or extensions; handleRTPPacket looks for the sync
	 * byte this far in to detect RTP framing, and skipRTPExtensions works out the real header
	 * length.
	 */
	public static final int TS_RTPHEADER = 12;
	/**
	 * Expected first byte of every transport packet; a packet that does not start with it is
	 * skipped with a throttled warning rather than resynchronised.
	 */
	public static final int TS_SYNCBYTE = 0x47;
	public static final int TS_CONTINUITYOFFSET = 3;

	// splice_commandType values from the SCTE 35 spec
	public static final int SPLICECOMMANDTYPE_SPLICENULL = 0;
	public static final int SPLICECOMMANDTYPE_SPLICESCHEDULE = 4;
	/**
	 * The SCTE 35 branch of handleRTPPacketInner decodes this command type; any other command type
	 * is logged as a warning and its descriptor loop is not read.
	 */
	public static final int SPLICECOMMANDTYPE_SPLICEINSERT = 5;
	public static final int SPLICECOMMANDTYPE_TIMESIGNAL = 6;
	public static final int SPLICECOMMANDTYPE_BANDWIDTHRESERVATION = 7;
	public static final int SPLICECOMMANDTYPE_PRIVATECOMMAND = 255;

    // MPEG-TS stream types
    public static final int STREAMTYPE_VIDEO_H264 = 0x1B;    // H264
    public static final int STREAMTYPE_VIDEO_MPEG2 = 0x02;    // MPEG2
    public static final int STREAMTYPE_VIDEO_MPEG4 = 0x10;    // MPEG4 Part 2
    /**
     * Each row pairs a PMT stream_type in column 0 with the codec id in column 1 that
     * streamTypeToVideoCodec returns for it.
     */
    public static final int[][] STREAMTYPES_VIDEO = {};

    public static final int STREAMTYPE_AUDIO_AAC_1 = 0x0F;    // AAC ADTS
    public static final int STREAMTYPE_AUDIO_AAC_2 = 0x11;    // AAC LATM
    public static final int STREAMTYPE_AUDIO_MP3_1 = 0x03;    // MPEG-1 audio
    public static final int STREAMTYPE_AUDIO_MP3_2 = 0x04;    // MPEG-2 audio
    /**
     * Each row pairs a PMT stream_type in column 0 with the codec id in column 1 that
     * streamTypeToAudioCodec returns for it.
     */
    public static final int[][] STREAMTYPES_AUDIO = {};

	private RTPSequence sequence = new RTPSequence();
    /**
     * Registered with the RTCP handler in startup, with this object as its timecode provider.
     */
    private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
    /**
     * Stays -1 until a sync timestamp is known; getAdjTimecode returns -1 while it is -1.
     */
    private long syncTimestamp = -1;
    private long baseTimestamp = -1;
    private boolean waitForFirstEnd = true;
	private int fragmentCount = 0;
	/**
	 * PMT PID taken from a PAT entry whose program number is 0; packets on this PID are only
	 * reported in verbose mode.
	 */
	private int pmtPid = -1;
	/**
	 * PIDs from PAT entries with non-zero program numbers; a packet whose PID is in this set is
	 * parsed as a PMT section.
	 */
	private Set<Integer> pmtPids = new HashSet<Integer>();
	/**
	 * Elementary stream PIDs picked by parsePMT, or -1 until a PMT has picked one; packets on
	 * these PIDs are treated as PES data.
	 */
	private int videoPid = -1;
	private int audioPid = -1;
	/**
	 * Preferred PIDs read from the stream in startup; when one is 0 or more, parsePMT accepts only
	 * the elementary stream with that PID for that media type.
	 */
	private int streamVideoPid = -1;
	private int streamAudioPid = -1;
	/**
	 * Preferred audio language from the stream; used only when no audio PID is configured, matched
	 * against ISO 639 codes found in the PMT.
	 */
	private String audioLanguage = null;
	/**
	 * When 0 or more, only the PMT whose program number equals this value is used to pick streams;
	 * -1 accepts the first PMT seen.
	 */
	private int programId = -1;
	private boolean verbose = false;
	private boolean pendingFlag = false;
	private RTPTrack audioTrack = null;
	private RTPTrack videoTrack = null;

	/**
	 * The value of pcrTimestamp when the current video frame was started; a new PES with the same
	 * value counts as a repeat and is merged instead of starting a frame.
	 */
	private long previousPcr = -1;
	/**
	 * PTS of the most recent video PES that carried one; a PES without a PTS leaves it unchanged.
	 */
	private long pcrTimestamp = -1;

	private int audioCodec = -1;
	/**
	 * Payload bytes declared for the open audio PES after its header, or -1 when no audio PES is
	 * open; pesReceived counts how many of them have been accepted.
	 */
	private int pesLength = -1;
	private int pesReceived = 0;
	/**
	 * Cleared by flushAudioPes once codec config is known: at once for non-AAC codecs, and for AAC
	 * only after the audio track holds a config.
	 */
	private boolean awaitingCodecConfig = true;
	/**
	 * Timestamps are held in these wrapping counters; 33 matches the bit width of the PTS and DTS
	 * values read from PES headers.
	 */
	private RolloverLong audioTimestamp = new RolloverLong(33);
	private RTPPacket audioPacket = new RTPPacket();
	/**
	 * Bytes of the ADTS header (7, or 9 with CRC) still to drop from the start of an AAC PES when
	 * it is passed on as fragments rather than buffered; may span several transport packets.
	 */
	private int bytesToSkip = 0;
	/**
	 * Sample-rate and channel indexes of the last ADTS header seen, -1 before the first; a header
	 * that differs from them produces a new AAC codec config.
	 */
	private int lastRateIndex = -1;
	private int lastChannelIndex = -1;
	/**
	 * Set when a new AAC codec config was built; the config is written to the track before the
	 * next audio frame and the flag is cleared.
	 */
	private boolean codecConfigPending = false;
	/**
	 * Per-PES choice made on its first chunk: 0 undecided, 1 when the PES is longer than one frame
	 * and is buffered whole for frame splitting, -1 when it is passed as fragments.
	 */
	private int sizeFit = 0;
	
	/**
	 * When true, audio PES payloads are split into individual frames; when false, whole PES
	 * payloads are scanned for frames with carry-over between PES.
	 */
	private boolean parseFrames = true;
	/**
	 * When true, each video PES with a new PTS starts a frame directly; when false, the frame
	 * start is moved to the first start code found in the first two payloads.
	 */
	private boolean alignToPcr = true;
	
	private int repeatCount = 0;
	/**
	 * Upper bound on consecutive same-PTS video PES merged into one frame; see the repeat test in
	 * handleRTPPacketInner.
	 */
	private int maxRepeat = 30;
	private boolean firstPacketSent = false;
	
	/**
	 * Non-aligned video mode only: the first payloads of a new video PES are gathered here, with
	 * its PTS, DTS and length, until a start code can be searched for.
	 */
	private byte[] pendingBuffer = null;
	private int pendingLength = 0;
	private int pendingChunks = 0;
	private long pendingPts = 0;
	private long pendingDts = 0;
	private int pendingHeaderLength = 0;
	
	/**
	 * Whole-PES audio buffer, sized to the PES length plus any carried-over bytes, which sit at
	 * its front.
	 */
	private byte[] audioFrameBuffer = null;
	/**
	 * Unconsumed tail of the previous PES in non-parsed audio mode, copied to the front of the
	 * next buffer so a frame split across PES is not lost.
	 */
	private byte[] audioLeftover = null;
	/**
	 * Largest audio frame seen so far; limits how much tail is carried over between PES.
	 */
	private int maxFrameSize = -1;

	private boolean loggedRtpHeader = false;

	/**
	 * Next expected continuity counter, not yet wrapped, or -1 after a reset; the matching flag
	 * turns false on the first gap inside a PES.
	 */
	private int audioContinuity = -1;
	private boolean audioContinuityOk = true;
	private int videoContinuity = -1;
	private boolean videoContinuityOk = true;

	/**
	 * When true, flushVideoPes drops a video frame whose packets showed a continuity gap.
	 */
	private boolean requireContinuity = false;
	/**
	 * When true, flushVideoPes logs each dropped video frame with its byte counts.
	 */
	private boolean warnOnDrop = false;
	
	private int videoCodec = -1;
	/**
	 * Payload length declared for the current video frame; 0 or less means unknown, in which case
	 * any amount of data is accepted at flush.
	 */
	private int expectedVideoLength = -1;
	private int videoBytesReceived = 0;
	/**
	 * Video frames are not written while this is true; it is cleared once a codec config is found
	 * and written.
	 */
	private boolean needCodecConfig = true;
	private RolloverLong videoTimestamp = new RolloverLong(33);
	private RolloverLong videoPts = new RolloverLong(33);
	/**
	 * True only when the current video PES carried a PTS, or a DTS for the DTS flag; both must be
	 * set for flushVideoPes to use DTS and a composition offset.
	 */
	private boolean hasPts = false;
	private RolloverLong videoDts = new RolloverLong(33);
	private boolean hasDts = false;
	private RTPPacket videoPacket = new RTPPacket();			
	private int videoFragmentCount = 0;
	private PendingFragment pendingFragment = new PendingFragment();	
	private PacketFragment pendingPacketFragment = null;
	private int pendingCount = 0;
	private boolean pendingIncomplete = false;
	private Set<Integer> loggedPids = new HashSet<Integer>();
	private Set<Integer> announcedPmtPids = new HashSet<Integer>();
	private List<TempChunk> tempChunks = new ArrayList<TempChunk>();
	private int tempBytes = 0;
	private ITranscode transcoder = null;
	private int reservedPid = -1;
	private int packetIndex = -1;
	private byte[] packetBuffer = null;
	private int packetOffset = 0;
	private long lastPtsSeen = -1;
	private long lastDtsSeen = -1;

	/**
	 * When true, H.264 frames are held back one frame so a later frame with an earlier decode time
	 * can adjust the held frame's timecode.
	 */
	private boolean bufferH264 = false;
	private RTPPacket bufferedPacket = null;
	private long bufferedTimecode = -1;
	
	/**
	 * When true, parsePMT records the first stream of type 134 as the SCTE 35 PID and its sections
	 * are decoded to standard output.
	 */
	private boolean parseScte35 = false;
	private RolloverLong spliceTimestamp = new RolloverLong(33);
	private byte[] scratchBytes = null;
	private int spareIndex = -1;
	private int spareCount = 0;
	private int scte35Pid = -1;
	
	/**
	 * Gates the warnings raised per transport packet so bad input does not flood the log.
	 */
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();

	/**
	 * Reused header scratch objects for the MP3 decoder, created on first use.
	 */
	private MP3HeaderData mp3Header = null;
	private byte[] mp3HeaderBytes = null;
	
	/**
	 * Partly received PMT sections keyed by the PID they arrive on; an entry is removed once
	 * parsed or when a continuation is out of order.
	 */
	private Map<Integer,PMTHolder> pmtHolders = new HashMap<Integer,PMTHolder>();
	/**
	 * Partly received PAT section, or null when none is being collected.
	 */
	private PATHolder patHolder = null;
	
	// debugging offset for timecode
	public static long debugTSOffset = 0;
	public static void setDebugTSOffset(long nsOffset)
	{
		System.out.println(Base64.getChars("", 79 + 115) + nsOffset);
		debugTSOffset = nsOffset;
	}
	
	/**
	 * Sets default packet types and codecs, then reads option overrides from the item properties.
	 * Each boolean option is read under two keys, and the second read uses the first result as its
	 * default, so the second key wins when both are set and the field default applies when neither
	 * is. Options that differ from their defaults are logged once. Audio defaults to codec 10 and
	 * video to codec 7, the ids this class uses for its AAC and H.264 branches; parsePMT replaces
	 * them with the codec found in the PMT.
	 */
	@Override
	public void init(RTPContext ctx, RTPDePacketizerItem item)
	{
		super.init(ctx, item);

        if (debugLog)
        	WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 1315 / 220));

        audioPacket.setType(8);
        audioPacket.setCodec(10);
        audioPacket.setFrameType(15);
        audioPacket.setDebugLog(debugLog);

        videoPacket.setType(9);
        videoPacket.setCodec(7);
        videoPacket.setDebugLog(debugLog);

        parseFrames = properties.getPropertyBoolean(FileChunk.toString(625 / 194, ""), parseFrames);
        parseFrames = properties.getPropertyBoolean(FileChunk.toString(50 + 93, ""), parseFrames);
        alignToPcr = properties.getPropertyBoolean(Base64.getChars("", 551 / 81), alignToPcr);
        alignToPcr = properties.getPropertyBoolean(Base64.getChars("", 25 + 46), alignToPcr);
        bufferH264 = properties.getPropertyBoolean(Base64.getChars("", 37 - 62), bufferH264);
        bufferH264 = properties.getPropertyBoolean(Base64.getChars("", -53 - 33), bufferH264);
        parseScte35 = properties.getPropertyBoolean(FileChunk.toString(25 * 25, ""), parseScte35);
        requireContinuity = properties.getPropertyBoolean(FileChunk.toString(13 + 9, ""), requireContinuity);
        warnOnDrop = properties.getPropertyBoolean(Base64.getChars("", 83 + 103), warnOnDrop);
        maxRepeat = properties.getPropertyInt(Base64.getChars("", 41 - 35), maxRepeat);
        
        // Only settings that differ from their defaults are logged.
        if (!parseFrames)
        	WMSLoggerFactory.getLogger(null).info(Base64.getChars("", 64 - 1) + parseFrames);

        if (!alignToPcr)
        	WMSLoggerFactory.getLogger(null).info(Base64.getChars("", 57 - -4) + alignToPcr);
        	
        if (bufferH264)
        	WMSLoggerFactory.getLogger(null).info(FileChunk.toString(3 * 27, "") + bufferH264);
        
        if (requireContinuity)
        	WMSLoggerFactory.getLogger(null).info(FileChunk.toString(117 - 48, ""));

        if (warnOnDrop)
        	WMSLoggerFactory.getLogger(null).info(FileChunk.toString(1288 / 254, ""));
	}
	
    /**
     * Linear scan of STREAMTYPES_AUDIO; the first row whose column 0 equals the stream type gives
     * the codec, and -1 means not audio, which lets parsePMT go on to test for video.
     */
    protected int streamTypeToAudioCodec(int st)
    {
        for(int i=0; i<STREAMTYPES_AUDIO.length; i++)
        {
            if (st == STREAMTYPES_AUDIO[i][0])
                return STREAMTYPES_AUDIO[i][1];
        }
        return -1;
    }

    /**
     * Same lookup against STREAMTYPES_VIDEO; -1 means the stream type is not a known video type.
     */
    protected int streamTypeToVideoCodec(int st)
    {
        for(int i=0; i<STREAMTYPES_VIDEO.length; i++)
        {
            if (st == STREAMTYPES_VIDEO[i][0])
                return STREAMTYPES_VIDEO[i][1];
        }
        return -1;
    }

	/**
	 * Case-insensitive prefix test of the track's sample type against two accepted prefixes; a
	 * null sample type returns false.
	 */
	public boolean canHandle(RTPTrack track)
	{
		String sampleType = track.getSampleType();
		if (sampleType != null && (sampleType.toLowerCase().startsWith(Base64.getChars("", 50 + 112)) ||
			 					   sampleType.toLowerCase().startsWith(FileChunk.toString(41 * 41, "")) ))
			return true;
		
		return false;
	}

	/**
	 * Returns -1 until a sync timestamp exists and the RTCP handler reports time sync ready for
	 * the track; otherwise the handler converts it into the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (syncTimestamp != -1 && rtcpHandler.isTimeSyncReady(track, syncTimestamp))
			return rtcpHandler.convertTimeSyncTimecode(syncTimestamp, track.getTimescale());
			
		return -1;
	}
	
	public void handleRTCPPacket(SocketAddress sourceAddress, RTPTrack track, byte[] dataBuffer, int dataOffset, int dataLen)
	{
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	/**
	 * Must run before the first PMT is parsed: it loads the preferred audio and video PIDs,
	 * program id and audio language that parsePMT uses to pick streams, and registers the RTCP
	 * event handler with this object as timecode provider.
	 */
	public void startup(RTPTrack track)
	{
    	waitForFirstEnd = track.isWaitForFirstEnd();        	
    	rtcpEventHandler.setTimecodeProvider(this);
        rtcpHandler.addEventListener(rtcpEventHandler);
        setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
        RTPStream stream = track.getRTPStream();
        streamAudioPid = stream.getMPEGTSAudioPID();
        streamVideoPid = stream.getMPEGTSVideoPID();
        programId = stream.getMPEGTSProgramID();
        audioLanguage = stream.getMPEGTSAudioLanguage();
	}
	
	/**
	 * Reads PAT entries of 4 bytes each, a 16-bit program number then a PID in the low 13 bits;
	 * len/4 drops any partial trailing entry. The caller passes sectionLength-9, which leaves out
	 * the 5 header bytes after the length field and the 4 CRC bytes; for example sectionLength 17
	 * gives 8 bytes and two entries. Program 0 sets pmtPid and every other program adds its PID to
	 * pmtPids. Any exception is logged and the entries read so far are kept.
	 */
	public void parsePAT(RTPTrack track, byte[] data, int offset, int len)
	{
		try
		{
			int pos = 0;
			int programs = len/4;
			for(int i=0; i<programs; i++)
			{
				int program = BufferUtils.byteArrayToInt(data, offset+pos, 2);
				pos += 2;
				// The mask keeps the 13 PID bits and drops the 3 reserved bits above them.
				int pid = BufferUtils.byteArrayToInt(data, offset+pos, 2) & 0x1FFF;
				pos += 2;
				
				if (program == 0)
					pmtPid = pid;
				else
					pmtPids.add(new Integer(pid));
				
				if (verbose)
				{
					System.out.println(FileChunk.toString(123 + 75, "") + program);
					System.out.println(Base64.getChars("", 43 * 61) + Integer.toHexString(pid));
				}
									
			}
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(null).error(FileChunk.toString(27 + 1, "") + e.toString());
		}
	}
	
	/**
	 * Walks the elementary stream entries of one PMT section and picks the audio and video
	 * streams. data starts at the program info, so pos begins at programInfoLength, and end is
	 * sectionLength-13, the program info plus the stream loop; for example sectionLength 23 with
	 * no program info leaves two 5-byte entries. The do-while handles at least one entry. The pid
	 * argument receives the PMT's program number from the caller and is compared with programId.
	 * The first pick of each media type creates its track; a later different pick with a program
	 * configured only switches the PID. Exceptions are logged and end the walk.
	 */
	public void parsePMT(RTPTrack track, int pid, byte[] data, int offset, int end, int programInfoLength)
	{
		try
		{
			int pos = 0 + programInfoLength;
			int esAudioPid = -1;
			int esVideoPid = -1;
			do
			{
				int streamType = data[offset+pos] & 0xFF;
				pos++;
				// Each entry is stream_type (1 byte), PID (13 of 16 bits) and ES_info_length (10
				// of 16 bits), 5 bytes in all, followed by that many descriptor bytes.
				int elementaryStreamPID = BufferUtils.byteArrayToInt(data, offset+pos, 2) & 0x1FFF;
				pos += 2;
				int esInfoLength = BufferUtils.byteArrayToInt(data, offset+pos, 2) & 0x3FF;
				pos += 2;
				
				Set<String> publishedLanguages = new HashSet<String>();
				String publishedLanguagesString = "";
				
				if (esInfoLength > 0)
				{
					// parse the ES descriptor							
					int esp = 0;
					// Each descriptor is a tag byte, a length byte and its body; the loop needs at
					// least the 2-byte tag and length to remain inside ES_info_length.
					while(esp+2 <= esInfoLength)
					{
						int desTag = data[offset+pos+esp] & 0xFF;
						esp++;
						int desLen = data[offset+pos+esp] & 0xFF;
						esp++;
						if (desTag == 10 && desLen >= 3)				// ISO 639 Language Descriptor
						{
							String language = null;
							// The first 3 body bytes are taken as the language code using the
							// platform default charset; a failed read leaves language null and the
							// descriptor is skipped.
							try	{ language = new String(data, offset+pos+esp, 3); } catch(Exception e) {}
							if (language != null)
							{
								language = language.toLowerCase();
								
								publishedLanguages.add(language);
								if (publishedLanguagesString.length() > 0)
									publishedLanguagesString += "";
								publishedLanguagesString += language;
							}
						}
							
						// esp moves past the body whatever the tag, so unknown descriptors are
						// skipped by their length.
						esp+=desLen;
						if (esp >= esInfoLength)
							break;
					}
					
					// pos moves past the whole descriptor block by its declared length, not by
					// what the loop consumed.
					pos += esInfoLength;
				}
				if (publishedLanguagesString.length() <= 0)
					publishedLanguagesString = Base64.getChars("", 701 / 195);
					
				if (debugLog)
					WMSLoggerFactory.getLogger(null).info(Base64.getChars("", 49 * 47) + Integer.toHexString(elementaryStreamPID) + FileChunk.toString(13 * 3, "") + Integer.toHexString(streamType) + FileChunk.toString(311 / 96, "") + publishedLanguagesString);
				
				// True when no program is configured or this PMT's program number matches the
				// configured one; streams from other programs are only logged.
				boolean isPAT = programId < 0 ||programId == pid;
				Integer pidKey = new Integer(pid);
				Integer esPidKey = new Integer(elementaryStreamPID);
				
				// print a message about the PMT pid we found
				if (!announcedPmtPids.contains(pidKey))
				{
					WMSLoggerFactory.getLogger(null).info(Base64.getChars("", 585 / 111) + (isPAT ? FileChunk.toString(15 * 57, "") : Base64.getChars("", 52 - -37)) + Base64.getChars("", -56 - 62) + Integer.toHexString(pid) + Base64.getChars("", 27 * 53) + (programId >= 0 ? FileChunk.toString(641 / 100, "") + Integer.toHexString(programId) : Base64.getChars("", 58 - 41)) + "");
					announcedPmtPids.add(pidKey);
				}

				if (isPAT)
				{
					int audioCodec = streamTypeToAudioCodec(streamType);
					int videoCodec = streamTypeToVideoCodec(streamType);
					
					if (audioCodec >= 0)
					{
						// Priority for picking audio: a configured audio PID must match exactly;
						// otherwise a configured language must appear among this entry's ISO 639
						// codes; otherwise the first audio entry in this section is taken, which
						// esAudioPid records.
						boolean isAudio = false;
						if (streamAudioPid >= 0)
						{
							if (streamAudioPid == elementaryStreamPID)
								isAudio = true;
						}
						else if (audioLanguage != null)
						{
							if (publishedLanguages.contains(audioLanguage.toLowerCase()))
								isAudio = true;
						}
						else if (esAudioPid < 0)
						{
							isAudio = true;
							esAudioPid = elementaryStreamPID;
						}
						
						if (isAudio)
						{
							// With a program configured and a different audio PID already in use,
							// the PID moves to this stream while the codec and track already set
							// up stay as they are.
							if (programId >= 0 && this.audioPid >= 0 && this.audioPid != elementaryStreamPID)
							{
								WMSLoggerFactory.getLogger(null).info(Base64.getChars("", 1161 / 180) + Integer.toHexString(pid) + FileChunk.toString(934 / 213, "") + Integer.toHexString(elementaryStreamPID) + FileChunk.toString(29 * 7, "") +
										(	(streamAudioPid >= 0) ?	FileChunk.toString(73 - 3, "") + Integer.toHexString(streamAudioPid) :
											(audioLanguage != null) ? Base64.getChars("", 3 * 19) + audioLanguage
																	: FileChunk.toString(25 - 20, ""))				
										+ Base64.getChars("", 7 * 37) + FLVUtils.audioCodecToString(audioCodec) + "" + streamType + Base64.getChars("", 9 * 33) + publishedLanguagesString);
								
								track.getStream().setMPEGTSAudioPID(this.audioPid);
								this.audioPid = elementaryStreamPID;
							}
							else if (this.audioPid == -1)
							{
								loggedPids.add(esPidKey);
								
								WMSLoggerFactory.getLogger(null).info(Base64.getChars("", 59 - 46) + Integer.toHexString(pid) + Base64.getChars("", 1082 / 246) + Integer.toHexString(elementaryStreamPID) + FileChunk.toString(43 - 35, "") +
											(	(streamAudioPid >= 0) ?	FileChunk.toString(-12 - -60, "") + Integer.toHexString(streamAudioPid) :
												(audioLanguage != null) ? Base64.getChars("", 624 / 123) + audioLanguage
																		: FileChunk.toString(46 + 12, "")) +
											FileChunk.toString(39 * 51, "") + FLVUtils.audioCodecToString(audioCodec) + "" + streamType + Base64.getChars("", 30 - -7) + publishedLanguagesString);

								this.audioCodec = audioCodec;

								track.getStream().setMPEGTSAudioPID(this.audioPid);
								this.audioPid = elementaryStreamPID;
								
									audioTrack = new RTPTrack(Base64.getChars("", 57 - -43));
									
									track.getStream().addTrackInternal(audioTrack);
									audioTrack.setStream(track.getStream());
									audioTrack.setTrackType(8);
									setAudioCodecId(track, this.audioCodec);
									audioPacket.setCodec(this.audioCodec);
									
									RTPTrack mpegts_audio_track = track.getStream().getTrack(Base64.getChars("", 941 / 141));
									if (mpegts_audio_track != null)
									{
										for(String nv : mpegts_audio_track.getTrackInfoKeys())
										{
											String value = mpegts_audio_track.getTrackInfo(nv);
											audioTrack.addTrackInfo(nv, value);
										}
										
										audioTrack.extractCodecConfigFromTrackInfo();
									}											
							}
						}
						// Each elementary PID is logged once whether or not it was chosen;
						// loggedPids also keeps the first-pick message from being repeated.
						if (!loggedPids.contains(esPidKey))
						{
							WMSLoggerFactory.getLogger(null).info(Base64.getChars("", 236 / 77) + Integer.toHexString(pid) + Base64.getChars("", 19 * 3) + Integer.toHexString(elementaryStreamPID) + FileChunk.toString(109 + 2, "") +
										(
											(streamAudioPid >= 0) ? Base64.getChars("", 13 * 25) + Integer.toHexString(streamAudioPid) :
											(audioLanguage != null) ? Base64.getChars("", 37 * 63) + audioLanguage
																	: Base64.getChars("", 38 + 47)) +
																		   FileChunk.toString(-8 + 12, "") + FLVUtils.audioCodecToString(audioCodec) + "" + streamType + FileChunk.toString(-2 + 110, "") + publishedLanguagesString);
							loggedPids.add(esPidKey);
						}
					}
					else if (videoCodec >= 0)
					{
						// Video is picked by a configured PID if there is one, otherwise the first
						// video entry in this section.
						boolean isVideo = false;
						if (streamVideoPid >= 0)
						{
							if (streamVideoPid == elementaryStreamPID)
								isVideo = true;
						}
						else if (esVideoPid < 0)
						{
							isVideo = true;
							esVideoPid = elementaryStreamPID;
						}

						if (isVideo)
						{
							if (programId >= 0 && this.videoPid >= 0 && this.videoPid != elementaryStreamPID)
							{
								WMSLoggerFactory.getLogger(null).info(Base64.getChars("", 77 - 56) + Integer.toHexString(pid) + Base64.getChars("", 55 - -56) + Integer.toHexString(elementaryStreamPID) + FileChunk.toString(17 * 31, "") +
										(	(streamVideoPid >= 0) ?	FileChunk.toString(-64 - 60, "") + Integer.toHexString(streamVideoPid) :
											Base64.getChars("", 407 / 120))				
										+ FileChunk.toString(-30 - 36, "") + FLVUtils.videoCodecToString(videoCodec) + "" + streamType);
								
								track.getStream().setMPEGTSVideoPID(this.videoPid);
								this.videoPid = elementaryStreamPID;
							}
							else if (this.videoPid == -1)
							{
								WMSLoggerFactory.getLogger(null).info(FileChunk.toString(349 / 105, "") + Integer.toHexString(pid) + FileChunk.toString(971 / 153, "") + Integer.toHexString(elementaryStreamPID) + FileChunk.toString(847 / 171, "") +
											(	(streamVideoPid >= 0) ?	FileChunk.toString(15 * 23, "") + Integer.toHexString(streamVideoPid) :
												Base64.getChars("", 15 * 47))
											+ Base64.getChars("", 63 * 13) + FLVUtils.videoCodecToString(videoCodec) + "" + streamType);

								loggedPids.add(esPidKey);
								this.videoCodec = videoCodec;

								track.getStream().setMPEGTSVideoPID(this.videoPid);
								this.videoPid = elementaryStreamPID;
								
								videoTrack = new RTPTrack(FileChunk.toString(55 * 11, ""));

								track.getStream().addTrackInternal(videoTrack);
								videoTrack.setStream(track.getStream());
								videoTrack.setTrackType(9);
								setVideoCodecId(track, this.videoCodec);
								videoPacket.setCodec(this.videoCodec);

								RTPTrack mpegts_video_track = track.getStream().getTrack(FileChunk.toString(712 / 121, ""));
								if (mpegts_video_track != null)
								{
									for(String nv : mpegts_video_track.getTrackInfoKeys())
									{
										String value = mpegts_video_track.getTrackInfo(nv);
										videoTrack.addTrackInfo(nv, value);
									}
									
									videoTrack.extractCodecConfigFromTrackInfo();
								}											
							}
						}	
						if (!loggedPids.contains(esPidKey))
						{
							WMSLoggerFactory.getLogger(null).info(Base64.getChars("", 9 + 118) + Integer.toHexString(pid) + FileChunk.toString(20 + 4, "") + Integer.toHexString(elementaryStreamPID) + Base64.getChars("", 1150 / 254) +
										(
											(streamVideoPid >= 0) ? Base64.getChars("", -18 - -33) + Integer.toHexString(streamVideoPid) :
										FileChunk.toString(-57 - -21, "")) + Base64.getChars("", 97 + 83) + FLVUtils.videoCodecToString(videoCodec) + "" + streamType);
							loggedPids.add(esPidKey);
						}
					}
					else if (parseScte35 && streamType == 134)
					{
						if (!loggedPids.contains(esPidKey))
						{
							WMSLoggerFactory.getLogger(null).info(Base64.getChars("", -51 - -60) + Integer.toHexString(pid) + FileChunk.toString(33 * 41, "") + Integer.toHexString(elementaryStreamPID) + Base64.getChars("", -45 - 35) + streamType);
							loggedPids.add(esPidKey);
						}
						if (scte35Pid == -1)
							scte35Pid = elementaryStreamPID;
					}
					else if (!loggedPids.contains(esPidKey))
					{
						WMSLoggerFactory.getLogger(null).info(FileChunk.toString(1300 / 245, "") + Integer.toHexString(pid) + Base64.getChars("", -44 - 21) + Integer.toHexString(elementaryStreamPID) + FileChunk.toString(78 + 93, "") + streamType);
						loggedPids.add(esPidKey);
					}

				}
			} while(pos < end);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 37 * 45) + e.toString());
		}
	}

	/**
	 * Handles the RTP packets by parsing the MPEG Transport Stream data.
	 */
	public void handleRTPPacket(SocketAddress sourceAddress, RTPTrack rtpTrack, byte[] packet, int offset, int packetLen)
	{
		if (packet[offset] != TS_SYNCBYTE)
		{
			// if some RTP headers to remove
			if (packetLen >= 200 && packet[offset+TS_RTPHEADER] == TS_SYNCBYTE)
			{
				// remove RTP padding, if present
				int newVP = removeRTPPadding(packet, offset, packetLen);
				
				// remove RTP header + extensions, if present
				int rtpHeaderLen = skipRTPExtensions(packet, offset, newVP, TS_RTPHEADER);
				
				offset += rtpHeaderLen;
				packetLen = newVP-rtpHeaderLen;
				
				if (!loggedRtpHeader)
				{
					WMSLoggerFactory.getLogger(null).info(FileChunk.toString(821 / 145, ""));
					loggedRtpHeader = true;
				}
			}
		}

		handleRTPPacketInner(sourceAddress, rtpTrack, packet, offset, packetLen);
	}
	
	/**
	 * Reads a splice_time structure: when the top bit is set, a 33-bit PTS made of the low bit of
	 * the first byte and the next 4 bytes, 5 bytes in all; otherwise a single flag byte.
	 * byteLength tells the caller how far to advance.
	 */
	protected SpliceTime splice_time(byte[] data, int offset)
	{
		SpliceTime spliceTime = new SpliceTime();
		
		int pos = 0;
		// check time_specified_flag
		if ((data[offset+pos] & 0x80) == 0x80)
		{
			spliceTime.ptsValue = data[offset+pos] & 0x0001;
			pos++;
			spliceTime.ptsValue <<= 8;
			spliceTime.ptsValue += (data[offset+pos] & 0xFF);
			pos++;
			spliceTime.ptsValue <<= 8;
			spliceTime.ptsValue += (data[offset+pos] & 0xFF);
			pos++;
			spliceTime.ptsValue <<= 8;
			spliceTime.ptsValue += (data[offset+pos] & 0xFF);
			pos++;
			spliceTime.ptsValue <<= 8;
			spliceTime.ptsValue += (data[offset+pos] & 0xFF);
			pos++;
		}
		else
			pos++;
		
		spliceTime.byteLength = pos;
		return spliceTime;
	}
	
	/**
	 * Reads tag, length and a 32-bit identifier, then copies any body bytes beyond the 4
	 * identifier bytes as private data. consumedLength is 6 plus those extra bytes; for example a
	 * length of 8 gives 4 private bytes and consumedLength 10. A copy that runs past the buffer is
	 * swallowed and leaves zeros.
	 */
	protected SpliceDescriptor splice_descriptor(byte[] data, int offset)	// do not call if length is less than 6
	{
		SpliceDescriptor spliceDescriptor = new SpliceDescriptor();
		
		int pos = 0;
		spliceDescriptor.commandType = data[offset+pos] & 0xFF;
		pos++;
		spliceDescriptor.descriptorLength = data[offset+pos] & 0xFF;
		pos++;
		spliceDescriptor.identifier = data[offset+pos] & 0xFF;
		pos++;
		spliceDescriptor.identifier <<= 8;
		spliceDescriptor.identifier += (data[offset+pos] & 0xFF);
		pos++;
		spliceDescriptor.identifier <<= 8;
		spliceDescriptor.identifier += (data[offset+pos] & 0xFF);
		pos++;
		spliceDescriptor.identifier <<= 8;
		spliceDescriptor.identifier += (data[offset+pos] & 0xFF);
		pos++;

		if (spliceDescriptor.descriptorLength > 4)
		{
			spliceDescriptor.privateBytes = new byte[spliceDescriptor.descriptorLength - 4];
			try{ System.arraycopy(data, offset+pos, spliceDescriptor.privateBytes, 0, spliceDescriptor.descriptorLength - 4); } catch(Exception e) {}
			pos += spliceDescriptor.descriptorLength - 4;
		}
			
		spliceDescriptor.consumedLength = pos;
		return spliceDescriptor;
	}

	/**
	 * Parses each 188-byte transport packet in the buffer: header, adaptation field, then the
	 * payload, routed by PID to PAT, PMT, SCTE 35 or PES handling. off is relative to offset; the
	 * loop ends when off reaches packetLen or less than a full packet remains, and a leftover tail
	 * is reported and dropped. For example packetLen 1316 gives seven packets and off ends at
	 * 1316. packetIndex, packetBuffer and packetOffset record where the current packet sits.
	 */
	protected void handleRTPPacketInner(SocketAddress sourceAddress, RTPTrack rtpTrack, byte[] packet, int offset, int packetLen)
	{
		int off = 0;
		do
		{
			int pos = 0;
			int startByte = off + pos;
			
			packetIndex = off + pos;
			packetBuffer = packet;
			packetOffset = offset;
			
			// sync byte
			byte syncByte = packet[offset+off+pos];
			pos++;
			
			// make sure the sync byte is correct
			if (syncByte != TS_SYNCBYTE)
			{
				if (logThrottle.doLog())
					WMSLoggerFactory.getLogger(null).warn(Base64.getChars("", 14 + 36) + Integer.toHexString((int)(syncByte & 0xFF)));
			}
			else
			{
				// flags
				boolean pktError = ((packet[offset+off+pos] & 0x80) == 0x80);
				boolean payloadUnitStartIndicator = ((packet[offset+off+pos] & 0x40) == 0x40);
				boolean pktPriority = ((packet[offset+off+pos] & 0x20) == 0x20);

				// PID (Packet ID)
				int pid = (packet[offset+off+pos] & 0x1F);
				pos++;
				pid <<= 8;
				pid += (packet[offset+off+pos] & 0xFF);
				pos++;
				Integer pidKey = new Integer(pid);

				int scramblingControl = (packet[offset+off+pos] >> 6) & 0x3;
				
				int adaptationFieldControl = (packet[offset+off+pos] >> 4) & 0x3;
				
				// The 4-bit counter is passed to the append methods, which expect it to increase
				// by one modulo 16 for each packet of a PID.
				int continuityCounter = packet[offset+off+pos] & 0x0F;
				pos++;

				if (verbose)
				{					
					System.out.println(Base64.getChars("", 45 - 41) + Integer.toHexString(pid));
					System.out.println(FileChunk.toString(55 * 13, "") + Integer.toHexString(syncByte));
					System.out.println(Base64.getChars("", 11 * 13) + pktError);
					System.out.println(FileChunk.toString(33 * 55, "") + payloadUnitStartIndicator);
					System.out.println(Base64.getChars("", 43 * 33) + pktPriority);
					System.out.println(Base64.getChars("", 170 / 39) + scramblingControl);
					System.out.println(FileChunk.toString(56 - -59, "") + adaptationFieldControl);
					System.out.println(Base64.getChars("", -24 - -50) + continuityCounter);
				}
				
				int adaptationFieldLength = 0;
				
				boolean adaptationFieldDiscontinuous = false;
				boolean adaptationFieldRandomAccess = false;
				boolean adaptationFieldElementaryStreamPriority = false;
				boolean adaptationFieldPCR = false;
				boolean adaptationFieldOPCR = false;	
				boolean adaptationFieldSplice = false;
				boolean adaptationFieldPrivate = false;		
				boolean adaptationFieldExtension = false;
				
				long pcrBase = 0;
				long pcrExtension = 0;
				long opcrBase = 0;		
				long opcrExtension = 0;		
				
				int spliceCountdown = 0;
				byte[] privateData = null;
				
				int extensionLen = 0;
				int extensionEnd = 0;
				
				int af_oldx = 0;
				int af_rem = 0;
				long spareLong0 = 0;
				long spareLong1 = 0;
				long spareLong2 = 0;
				long spareLong3 = 0;
				
				// Value 0 is reserved; with neither the adaptation nor the payload bit set,
				// nothing more of this packet is read.
				if (adaptationFieldControl == 0)
				{
					if (logThrottle.doLog())
						WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(-12 - -8, ""));
				}

				if ( (adaptationFieldControl & 0x02) == 0x02)	// has adaptation field
				{
					adaptationFieldLength = (packet[offset+off+pos] & 0xFF);
					pos++;
				
					if (adaptationFieldLength > 0)
					{
						int adaptationStart = pos;
						
						if (verbose)
							System.out.println(Base64.getChars("", 1485 / 244) + adaptationFieldLength + FileChunk.toString(59 * 57, "") + DebugUtils.formatBytes(packet, offset+off+pos, adaptationFieldLength));
				
						// parse adaptation field
						int adaptationFlags = (packet[offset+off+pos] & 0xFF);
						adaptationFieldDiscontinuous = ((packet[offset+off+pos] & 0x80) == 0x80);
						adaptationFieldRandomAccess = ((packet[offset+off+pos] & 0x40) == 0x40);
						adaptationFieldElementaryStreamPriority = ((packet[offset+off+pos] & 0x20) == 0x20);
						adaptationFieldPCR = ((packet[offset+off+pos] & 0x10) == 0x10);
						adaptationFieldOPCR = ((packet[offset+off+pos] & 0x08) == 0x08);
						adaptationFieldSplice = ((packet[offset+off+pos] & 0x04) == 0x04);
						adaptationFieldPrivate = ((packet[offset+off+pos] & 0x02) == 0x02);
						adaptationFieldExtension = ((packet[offset+off+pos] & 0x01) == 0x01);
						pos++;
						
						if (verbose)
						{
							System.out.println(FileChunk.toString(-11 - 26, "") + adaptationFieldLength);
							System.out.println(FileChunk.toString(-33 - -52, "") + Integer.toHexString(adaptationFlags));
							System.out.println(FileChunk.toString(-10 - 12, "") + adaptationFieldDiscontinuous);
							System.out.println(Base64.getChars("", 104 + 49) + adaptationFieldRandomAccess);
							System.out.println(Base64.getChars("", 45 * 49) + adaptationFieldElementaryStreamPriority);
							System.out.println(FileChunk.toString(85 + 81, "") + adaptationFieldPCR);
							System.out.println(FileChunk.toString(1487 / 235, "") + adaptationFieldOPCR);
							System.out.println(FileChunk.toString(-1 - -36, "") + adaptationFieldSplice);
							System.out.println(FileChunk.toString(21 * 59, "") + adaptationFieldPrivate);
							System.out.println(FileChunk.toString(85 + 59, "") + adaptationFieldExtension);
						}

						// PCR is 6 bytes: the top 33 bits of the first 5 bytes (hence the shift
						// right by 7) are the base, and the low 9 bits of the last 2 bytes are the
						// extension. These values are only printed in verbose mode.
						if (adaptationFieldPCR) // PCR (Program Clock Reference)
						{
							int oldx = (int)(offset + off + pos);
							
							pcrBase = BufferUtils.byteArrayToLong(packet, (int)(offset + off + pos), 5);
							pcrBase >>= 7;
							pos+=4;								

							pcrExtension = BufferUtils.byteArrayToLong(packet, (int)(offset + off + pos), 2);
							pcrExtension &= 0x01FF;
							pos+=2;						
						}

						if (adaptationFieldOPCR) // OPCR (Original Program Clock Reference)
						{
							opcrBase = BufferUtils.byteArrayToLong(packet, (int)(offset + off + pos), 5);
							opcrBase >>= 7;
							pos+=4;								
							opcrExtension = BufferUtils.byteArrayToLong(packet, (int)(offset + off + pos), 2);
							opcrExtension &= 0x01FF;
							pos+=2;						
						}
						
						if (verbose)
						{
							System.out.println(Base64.getChars("", 49 - 32) + pcrBase);
							System.out.println(FileChunk.toString(79 + 24, "") + pcrExtension);
							System.out.println(Base64.getChars("", 51 * 53) + opcrBase);
							System.out.println(FileChunk.toString(-51 - -21, "") + opcrExtension);
						}

						if (adaptationFieldSplice)	// splice countdown
						{
							spliceCountdown = (packet[offset+off+pos] & 0xFF);
							pos++;							
						}
				
						if (verbose)
							System.out.println(Base64.getChars("", 51 * 5) + spliceCountdown);
					
						if (adaptationFieldPrivate)	// Transport private data (ignored)
						{
							// A length byte followed by that many private bytes.
							int privateLen = (packet[offset+off+pos] & 0xFF);
							pos++;
							privateData = new byte[privateLen];
							try{ System.arraycopy(packet, offset+off+pos, privateData, 0, privateData.length); } catch(Exception e) {}
							pos+=privateData.length;
						}

						if (verbose && privateData != null)
							System.out.println(FileChunk.toString(-14 - -23, "") + privateData.length + FileChunk.toString(27 - 12, "") + DebugUtils.formatBytesShort(privateData));
					
						if (adaptationFieldExtension)
						{
							extensionLen = (packet[offset+off+pos] & 0xFF);
							pos++;
							extensionEnd = pos+extensionLen;
						}
						
						// The read position is reset from the declared length, so fields not
						// parsed here, such as extension contents and stuffing bytes, are skipped.
						pos = adaptationStart + adaptationFieldLength;
					}

				}

				if( (adaptationFieldControl & 0x01) == 0x01) // has payload
				{				
					if (pid == 0)
					{
						if (verbose)
							System.out.println(Base64.getChars("", 101 + 100));
						
						// A PAT continuation is accepted only while a holder exists and this
						// packet's counter is the one expected; any mismatch drops the holder and
						// the partial table with it.
						if (!payloadUnitStartIndicator)
						{
							if (patHolder != null)
							{
								int len = TS_PACKETLEN-pos;
								if (len > 0 && patHolder.continuity == continuityCounter)
								{
									// copy bytes to this holder
									if (patHolder.filled + len > patHolder.data.length)
										len = patHolder.data.length - patHolder.filled;
									
									try{ System.arraycopy(packet, offset+off+pos, patHolder.data, patHolder.filled, len); } catch(Exception e) {}
									
									patHolder.filled += len;
									patHolder.continuity = (continuityCounter+1) % 16;
									
									// the PAT is complete, parse it now
									if (patHolder.filled >= patHolder.data.length)
									{
										parsePAT(rtpTrack, patHolder.data, 0, patHolder.data.length);
										patHolder = null;
									}
								}
								else
									patHolder = null;
							}
						}
						else
						{
							// The pointer field gives how many bytes precede the section start
							// inside the payload.
							int pointerField = (0xFF & packet[offset+off+pos]);
							pos++;
							
							pos += pointerField;

							int tableId = (0xFF & packet[offset+off+pos]);
							pos++;
							
							boolean sectionSyntaxIndicator = ((packet[offset+off+pos] & 0x80) == 0x80);
							
							int sectionLength = (packet[offset+off+pos] & 0x0F);
							pos++;
							sectionLength <<= 8;
							sectionLength += (packet[offset+off+pos] & 0xFF);
							pos++;
							
							int transportStreamId = BufferUtils.byteArrayToInt(packet, offset+off+pos, 2);
							pos += 2;
							
							int versionNumber = ((packet[offset+off+pos] >> 1) & 0x1F);
							boolean currentNextIndicator = ((packet[offset+off+pos] & 0x01) == 0x01);
							pos++;
							
							int sectionNumber = (packet[offset+off+pos] & 0xFF);
							pos++;
							int lastSectionNumber = (packet[offset+off+pos] & 0xFF);
							pos++;

							if (verbose)
							{
								System.out.println(Base64.getChars("", -53 - -34) + tableId);
								System.out.println(Base64.getChars("", 15 + 38) + sectionSyntaxIndicator);
								System.out.println(Base64.getChars("", 45 * 43) + sectionLength);
								System.out.println(Base64.getChars("", 100 - 95) + transportStreamId);
								System.out.println(FileChunk.toString(103 - 89, "") + versionNumber);
								System.out.println(FileChunk.toString(-8 - -24, "") + currentNextIndicator);
								System.out.println(Base64.getChars("", 63 * 57) + sectionNumber);
								System.out.println(FileChunk.toString(19 * 39, "") + lastSectionNumber);
							}
							
							// remInTbl is sectionLength-9, the PAT entry bytes without header or
							// CRC. Sections of 5120 bytes or more, or with no entries, are
							// ignored. When the entries run past this packet, a holder is started
							// and the next counter expected is (cc+1)%16, so 15 expects 0.
							int remInPkt = TS_PACKETLEN-pos;
							int remInTbl = sectionLength-9;
							
							if (remInPkt > 0 && remInTbl > 0 && remInTbl < 5120)
							{
								if (remInTbl > remInPkt)
								{
									patHolder = new PATHolder();
									patHolder.data = new byte[remInTbl];
									
									try{ System.arraycopy(packet, offset+off+pos, patHolder.data, patHolder.filled, remInPkt); } catch(Exception e) {}
									
									patHolder.filled += remInPkt;
									patHolder.continuity = (continuityCounter+1) % 16;
								}
								else
								{
									parsePAT(rtpTrack, packet, offset+off+pos, sectionLength-9);
									patHolder = null;
								}
							}
							else
								patHolder = null;
						}
					}
					else if (pmtPids.contains(pidKey))	// a PMT
					{
						if (verbose)
							System.out.println(FileChunk.toString(27 * 29, ""));
						
						if (!payloadUnitStartIndicator)
						{
							PMTHolder pmtHolder = pmtHolders.get(pidKey);
							boolean clearHolder = false;
							if (pmtHolder != null)
							{
								int len = TS_PACKETLEN-pos;
								if (len > 0 && pmtHolder.continuity == continuityCounter)
								{
									// copy bytes to this holder
									if (pmtHolder.filled + len > pmtHolder.data.length)
										len = pmtHolder.data.length - pmtHolder.filled;
									
									try{ System.arraycopy(packet, offset+off+pos, pmtHolder.data, pmtHolder.filled, len); } catch(Exception e) {}
									
									pmtHolder.filled += len;
									pmtHolder.continuity = (continuityCounter+1) % 16;
									
									// the PMT is complete, parse it now
									if (pmtHolder.filled >= pmtHolder.data.length)
									{
										parsePMT(rtpTrack, pmtHolder.pmtPid, pmtHolder.data, 0, pmtHolder.data.length, pmtHolder.programInfoLength);
										clearHolder = true;
									}
								}
								else
									clearHolder = true;
							}
							else
								clearHolder = true;
							
							if (clearHolder)
								pmtHolders.remove(pidKey);
						}
						else
						{
							int pointerField = (0xFF & packet[offset+off+pos]);
							pos++;
							
							pos += pointerField;
							
							int tableId = (0xFF & packet[offset+off+pos]);
							pos++;
							
							boolean sectionSyntaxIndicator = ((packet[offset+off+pos] & 0x80) == 0x80);
							
							int sectionLength = (packet[offset+off+pos] & 0x0F);
							pos++;
							sectionLength <<= 8;
							sectionLength += (packet[offset+off+pos] & 0xFF);
							// The section length is limited to 10 bits.
							sectionLength = sectionLength & 0x03FF;
							pos++;
							
							int si = pos;
							
							int programNumber = BufferUtils.byteArrayToInt(packet, offset+off+pos, 2);
							pos += 2;
							
							int versionNumber = ((packet[offset+off+pos] >> 1) & 0x1F);
							boolean currentNextIndicator = ((packet[offset+off+pos] & 0x01) == 0x01);
							pos++;
							
							int sectionNumber = (packet[offset+off+pos] & 0xFF);
							pos++;
							int lastSectionNumber = (packet[offset+off+pos] & 0xFF);
							pos++;
							
							int pcrPid = BufferUtils.byteArrayToInt(packet, offset+off+pos, 2) & 0x1FFF;
							pos += 2;

							int programInfoLength = BufferUtils.byteArrayToInt(packet, offset+off+pos, 2) & 0x3FF;
							pos += 2;
							
							if (verbose)
							{
								System.out.println(Base64.getChars("", 51 * 41) + tableId);
								System.out.println(FileChunk.toString(45 * 23, "") + sectionSyntaxIndicator);
								System.out.println(FileChunk.toString(35 * 11, "") + sectionLength);
								System.out.println(FileChunk.toString(55 - 33, "") + programNumber);
								System.out.println(Base64.getChars("", 873 / 151) + currentNextIndicator);
								System.out.println(FileChunk.toString(-51 - 3, "") + sectionNumber);
								System.out.println(FileChunk.toString(-22 - -45, "") + lastSectionNumber);
								System.out.println(FileChunk.toString(47 * 57, "") + Integer.toHexString(pcrPid));
								System.out.println(FileChunk.toString(31 * 55, "") + programInfoLength);
							}
							int spare29 = 0;
							
							int lenRead = pos-si;
							int infoStart = pos;

							if (programInfoLength > 0)
							{
								int infoEnd = pos+programInfoLength;
							}
							
							// The fields after the length field take 9 bytes and the CRC 4, so
							// esLen is the program info plus the stream loop; with sectionLength
							// 23 this is 10.
							int esLen = sectionLength-lenRead-4;
							
							int remInPkt = TS_PACKETLEN-infoStart;
							int remInTbl = esLen;
							
							boolean clearHolder = false;
							
							if (remInPkt > 0 && remInTbl > 0 && remInTbl < 5120)
							{
								if (remInTbl > remInPkt)
								{
									// A PMT that spans packets keeps its program number and
									// program-info length in the holder so parsePMT gets the same
									// arguments once the section is complete.
									PMTHolder pmtHolder = new PMTHolder();
									
									pmtHolder.data = new byte[esLen];
									pmtHolder.filled = 0;
									pmtHolder.continuity = (continuityCounter+1) % 16;
									pmtHolder.pmtPid = programNumber;
									pmtHolder.programInfoLength = programInfoLength;
									
									try{ System.arraycopy(packet, offset+off+infoStart, pmtHolder.data, pmtHolder.filled, remInPkt); } catch(Exception e) {}
									
									pmtHolder.filled += remInPkt;
									
									pmtHolders.put(pidKey, pmtHolder);
								}
								else
								{
									parsePMT(rtpTrack, programNumber, packet, offset+off+infoStart, esLen, programInfoLength);
									clearHolder = true;
								}
							}
							else
								clearHolder = true;
							
							if (clearHolder)
								pmtHolders.remove(pidKey);
						}
					}
					else if (pmtPid != -1 && pid == pmtPid)
					{
						if (verbose)
							System.out.println(Base64.getChars("", 1224 / 216));
					}
					else if (scte35Pid != -1 && pid == scte35Pid)
					{
						System.out.println(DebugUtils.formatBytes(packet, offset+off+pos, TS_PACKETLEN-pos));						
						
						int pointerField = (0xFF & packet[offset+off+pos]);
						pos++;
				
						pos += pointerField;
						
						int tableId = (0xFF & packet[offset+off+pos]);		// table_id 8 bits
						pos++;
						System.out.println(FileChunk.toString(50 + 42, "") + Integer.toHexString(0xFF & tableId));
						
						boolean sectionSyntaxIndicator = ((packet[offset+off+pos] & 0x80) == 0x80);
						boolean privateIndicator = ((packet[offset+off+pos] & 0x40) == 0x40);
						// 2 bits reserved
						
						int sectionLength = ((packet[offset+off+pos] & 0x0F) << 8);
						pos++;
						sectionLength += (packet[offset+off+pos] & 0xFF);
						pos++;
						
						System.out.println(FileChunk.toString(-19 + 47, "") + sectionSyntaxIndicator);
						System.out.println(FileChunk.toString(124 - 88, "") + privateIndicator);
						System.out.println(Base64.getChars("", 15 - 30) + sectionLength);
						
						int protocol_version = (packet[offset+off+pos] & 0xFF);
						pos++;
						System.out.println(FileChunk.toString(11 * 27, "") + protocol_version);

						boolean encrypted_packet = ((packet[offset+off+pos] & 0x80) == 0x80);
						int encryption_algorithm = (packet[offset+off+pos] >> 1) & 0x3F;
						System.out.println(Base64.getChars("", 85 + 8) + encrypted_packet);
						System.out.println(FileChunk.toString(13 * 51, "") + encryption_algorithm);

						// pts_adjustment is 33 bits: the low bit of the current byte followed by 4
						// more bytes.
						long pts_adjustment = (packet[offset+off+pos] & 0x01);
						pos++;
						pts_adjustment <<= 8;
						pts_adjustment += (packet[offset+off+pos] & 0xFF);
						pos++;
						pts_adjustment <<= 8;
						pts_adjustment += (packet[offset+off+pos] & 0xFF);
						pos++;
						pts_adjustment <<= 8;
						pts_adjustment += (packet[offset+off+pos] & 0xFF);
						pos++;
						pts_adjustment <<= 8;
						pts_adjustment += (packet[offset+off+pos] & 0xFF);
						pos++;
						System.out.println(FileChunk.toString(1114 / 233, "") + pts_adjustment);
						
						int cw_index = (packet[offset+off+pos] & 0xFF);
						pos++;
						System.out.println(Base64.getChars("", 21 * 47) + cw_index);

						pos++;
						int tier = ((packet[offset+off+pos] & 0x0F) << 8);
						pos++;
						tier += (packet[offset+off+pos] & 0xFF);
						pos++;
						System.out.println(FileChunk.toString(126 + 87, "") + tier);

						int splice_commandType = (packet[offset+off+pos] & 0xFF);
						pos++;
						System.out.println(FileChunk.toString(4 - 58, "") + splice_commandType);

						boolean decodeCommands = true;
						
						if (splice_commandType == SPLICECOMMANDTYPE_SPLICEINSERT)
						{
							// 4 byte splice event id
							long spliceEventId = (packet[offset+off+pos] & 0xFF);
							pos++;
							spliceEventId <<= 8;
							spliceEventId += (packet[offset+off+pos] & 0xFF);
							pos++;
							spliceEventId <<= 8;
							spliceEventId += (packet[offset+off+pos] & 0xFF);
							pos++;
							spliceEventId <<= 8;
							spliceEventId += (packet[offset+off+pos] & 0xFF);
							pos++;

							System.out.println(Base64.getChars("", 31 * 13) + spliceEventId);
							
							// The remaining splice_insert fields are parsed only when the top bit
							// of the byte after the event id is 0.
							int spliceImmediate = ((packet[offset+off+pos] >> 7) & 0x1);
							pos++;
							System.out.println(Base64.getChars("", 23 - -14) + spliceImmediate);
							
							if (spliceImmediate == 0)
							{
								boolean outOfNetwork = ((packet[offset+off+pos] & 0x80) == 0x80);
								boolean programSpliceFlag = ((packet[offset+off+pos] & 0x40) == 0x40);
								boolean durationFlag = ((packet[offset+off+pos] & 0x20) == 0x20);
								boolean spliceImmediateFlag = ((packet[offset+off+pos] & 0x10) == 0x10);
								pos++;
						
								System.out.println(FileChunk.toString(44 - 3, "") + outOfNetwork);
								System.out.println(FileChunk.toString(5 * 55, "") + programSpliceFlag);
								System.out.println(FileChunk.toString(11 * 39, "") + durationFlag);
								System.out.println(FileChunk.toString(44 - 45, "") + spliceImmediateFlag);
								
								// A program-wide splice without the immediate flag carries one
								// splice_time right here.
								if (programSpliceFlag && !spliceImmediateFlag)
								{
									SpliceTime spliceTime = splice_time(packet, offset+off+pos);
									pos += spliceTime.byteLength;
									
									System.out.println(Base64.getChars("", 25 * 23) + spliceTime.ptsValue);
								}
								
								// A component splice lists a tag per component, each followed by a
								// splice_time unless the immediate flag is set.
								if (!programSpliceFlag)
								{
									int componentCount = (packet[offset+off+pos] & 0xFF);
									pos++;
									System.out.println(FileChunk.toString(19 * 25, "") + componentCount);

									for(int c=0; c<componentCount; c++)
									{
										int componentTag = (packet[offset+off+pos] & 0xFF);
										pos++;
										System.out.println(FileChunk.toString(32 + 101, "") + c + FileChunk.toString(30 - 8, "") + componentTag);

										if (!spliceImmediateFlag)
										{
											SpliceTime spliceTime = splice_time(packet, offset+off+pos);
											pos += spliceTime.byteLength;
											
											System.out.println(FileChunk.toString(18 + 108, "") + spliceTime.ptsValue);
										}
										
									}
								}

								if (durationFlag)
								{
									boolean autoReturn = ((packet[offset+off+pos] & 0x80) == 0x80);
									System.out.println(Base64.getChars("", 35 + 124) + autoReturn);
									// strip off the reserved bits
									long duration = (packet[offset+off+pos] & 0x01);
									pos++;
									duration <<= 8;
									duration += (packet[offset+off+pos] & 0xFF);
									pos++;
									duration <<= 8;
									duration += (packet[offset+off+pos] & 0xFF);
									pos++;
									duration <<= 8;
									duration += (packet[offset+off+pos] & 0xFF);
									pos++;
									duration <<= 8;
									duration += (packet[offset+off+pos] & 0xFF);
									pos++;
									System.out.println(Base64.getChars("", -7 - 24) + duration);
								}

									// 1x unique_program_id
									int unique_program_id = (packet[offset+off+pos] & 0xFF);
									pos++;
									unique_program_id <<= 8;
									unique_program_id += (packet[offset+off+pos] & 0xFF);
									pos++;
									System.out.println(Base64.getChars("", 19 * 27) + unique_program_id);

									// 1x avail_number
									int avail_number = (packet[offset+off+pos] & 0xFF);
									System.out.println(Base64.getChars("", 22 - 1) + avail_number);

									// 1x avails_expected
									int avails_expected = (packet[offset+off+pos] & 0xFF);
									System.out.println(Base64.getChars("", 521 / 130) + avails_expected);
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(714 / 103, "") + splice_commandType);
							decodeCommands = false;
						}
							
						if (decodeCommands)
						{						
							// Descriptors are read while the 16-bit loop length and the packet
							// both leave room for at least the 6 fixed descriptor bytes; each
							// consumed length is subtracted from the loop length.
							int descriptors_loop_length = (packet[offset+off+pos] & 0xFF);
							pos++;

							descriptors_loop_length <<= 8;
							descriptors_loop_length += (packet[offset+off+pos] & 0xFF);
							pos++;
							System.out.println(FileChunk.toString(125 - 9, "") + descriptors_loop_length);
	
							int descriptorIndex = 0; 
							while(descriptors_loop_length >= 6 && pos + 6 <= TS_PACKETLEN)
							{
								SpliceDescriptor spliceDescriptor = splice_descriptor(packet, offset+off+pos);
								System.out.println(Base64.getChars("", -50 - -35) + descriptorIndex + Base64.getChars("", 556 / 171) + spliceDescriptor.toString());
								pos += spliceDescriptor.consumedLength;
								descriptors_loop_length -= spliceDescriptor.consumedLength;
								descriptorIndex++;
							}
						}
					}
					else if ((audioPid != -1 && pid == audioPid) || (videoPid != -1 && pid == videoPid))
					{
						int pesLen   = TS_PACKETLEN-pos; // Size of PES data
						
						if (verbose)
						{
							if (pid == audioPid)
								System.out.println(FileChunk.toString(100 - 19, ""));
							else if (pid == videoPid)
								System.out.println(Base64.getChars("", 9 * 7));
							else if (pid == scte35Pid)
								System.out.println(Base64.getChars("", 74 + 62));
							else
								System.out.println(FileChunk.toString(-66 - 19, ""));
						}
						
						int pesPacketLength = -1;
						long pesPTS = -1;
						long pesDTS = -1;
						
						// On a payload unit start, bytes before the 00 00 01 prefix still belong
						// to the previous PES and are appended to it before the new one begins.
						// The search stops at 185 so the 3-byte test never reads past byte 187 of
						// the packet.
						if (payloadUnitStartIndicator)
						{
							// any bytes before the PES start code belong to the previous PES
							int pesLen2 = 0;
							while(pos < 185 && (packet[offset+off+pos] != 0 || packet[offset+off+pos+1] != 0 || packet[offset+off+pos+2] != 1))
							{
								pos++;
								pesLen2++;
							}
							if (pesLen2 > 0)
							{
								if (pid == audioPid)
									appendAudioData(rtpTrack, continuityCounter, packet, offset+off+pos-pesLen2, pesLen2);
								else if (pid == videoPid)
									appendVideoData(rtpTrack, continuityCounter, packet, offset+off+pos-pesLen2, pesLen2);
							}
							
							int packet_start_code_prefix = BufferUtils.byteArrayToInt(packet, offset+off+pos, 3);	// 24 bits
							pos+=3;
							int stream_id = (packet[offset+off+pos] & 0xFF);	// 8 bits
							pos+=1;
							int pes_packet_length = BufferUtils.byteArrayToInt(packet, offset+off+pos, 2);	// 16 bits
							pos+=2;

							int pes_scrambling_control = ((packet[offset+off+pos] >> 4) & 0x03);
							boolean pes_priority = ((packet[offset+off+pos] & 0x08) == 0x08);
							boolean data_alignment_indicator = ((packet[offset+off+pos] & 0x04) == 0x04);
							boolean copyright = ((packet[offset+off+pos]& 0x02) == 0x02);
							boolean original_or_copy = ((packet[offset+off+pos] & 0x01) == 0x01);
							pos++;
								
							int pes_flags = (packet[offset+off+pos] & 0xFF);
							int pts_dts = (packet[offset+off+pos] >> 6) & 0x03;
							boolean escr_flag = ((packet[offset+off+pos] & 0x20) == 0x20); 
							boolean es_rate_flag = ((packet[offset+off+pos] & 0x10) == 0x10); 
							boolean dsm_trick_mode_flag = ((packet[offset+off+pos] & 0x08) == 0x08); 
							boolean additional_copy_info_flag = ((packet[offset+off+pos] & 0x04) == 0x04); 
							boolean pes_crc_flag = ((packet[offset+off+pos] & 0x02) == 0x02); 
							boolean pes_extension_flag = ((packet[offset+off+pos] & 0x01) == 0x01); 
							pos++;

							int pes_header_data_length = (packet[offset+off+pos] & 0xFF);
							pos++;

							int pesDataStart = pos;

							// payload length after the PES header
							pesPacketLength = pes_packet_length - (pes_header_data_length + 3);
							if (pesPacketLength < 0)
								pesPacketLength = 0;

							if (verbose)
							{
								System.out.println(FileChunk.toString(125 + 85, "") + Integer.toHexString(pes_flags));
								System.out.println(Base64.getChars("", 13 + 38) + packet_start_code_prefix);
								System.out.println(FileChunk.toString(104 - 52, "") + Integer.toHexString(stream_id));
								System.out.println(Base64.getChars("", -28 - -44) + pesPacketLength);
								System.out.println(Base64.getChars("", -63 - 59) + pes_scrambling_control);
								System.out.println(Base64.getChars("", 1451 / 213) + pes_priority);
								System.out.println(FileChunk.toString(69 - 59, "") + data_alignment_indicator);
								System.out.println(Base64.getChars("", 11 + 14) + copyright);
								System.out.println(FileChunk.toString(630 / 185, "") + original_or_copy);
								System.out.println(FileChunk.toString(3 * 5, "") + pts_dts);
								System.out.println(Base64.getChars("", -32 - -43) + escr_flag);
								System.out.println(Base64.getChars("", 13 * 5) + es_rate_flag);
								System.out.println(FileChunk.toString(366 / 122, "") + dsm_trick_mode_flag);
								System.out.println(FileChunk.toString(-37 - -21, "") + additional_copy_info_flag);
								System.out.println(Base64.getChars("", 41 * 21) + pes_crc_flag);
								System.out.println(FileChunk.toString(47 - -52, "") + pes_extension_flag);
								System.out.println(Base64.getChars("", 27 * 59) + pes_header_data_length);

								if (pes_header_data_length > 0)
								{
									byte[] buf = new byte[pes_header_data_length];
									try{ System.arraycopy(packet, offset+off+pos, buf, 0, buf.length); } catch(Exception e) {}
									System.out.println(Base64.getChars("", 1415 / 224) + DebugUtils.formatBytes(buf));
								}
							}
							
							// PTS is 33 bits spread over 5 bytes as 3, 8, 7, 8 and 7 bits with
							// marker bits between; the masks also remove sign extension from the
							// signed byte shifts.
							if ((pts_dts & 0x02) == 0x02)		// PTS present
							{
								int ptsOffset = offset+off+pos;

								// 33 bit PTS spread over 5 bytes with marker bits
								long pts = (packet[offset+off+pos] >> 1) & 0x7;
								pos++;
								pts = (pts << 8) + (packet[offset+off+pos] & 0xFF);
								pos++;
								pts = (pts << 7) + ((packet[offset+off+pos] >> 1) & 0x7F);
								pos++;
								pts = (pts << 8) + (packet[offset+off+pos] & 0xFF);
								pos++;
								pts = (pts << 7) + ((packet[offset+off+pos] >> 1) & 0x7F);
								pos++;
								
								pesPTS = pts + debugTSOffset;
								
								int dtsOffset = offset+off+pos;
								// A DTS is read only when a PTS is also present, matching the
								// PTS/DTS flag values 10 and 11.
								if ((pts_dts & 0x01) == 0x01)	// DTS present
								{
									long dts = (packet[offset+off+pos] >> 1) & 0x7;
									pos++;
									dts = (dts << 8) + (packet[offset+off+pos] & 0xFF);
									pos++;
									dts = (dts << 7) + ((packet[offset+off+pos] >> 1) & 0x7F);
									pos++;
									dts = (dts << 8) + (packet[offset+off+pos] & 0xFF);
									pos++;
									dts = (dts << 7) + ((packet[offset+off+pos] >> 1) & 0x7F);
									pos++;
									
									pesDTS = dts + debugTSOffset;
								}
							}
							
							if (verbose)
								System.out.println(Base64.getChars("", 23 * 63) + Integer.toHexString(pid) + FileChunk.toString(-73 + 74, "") + pts_dts + Base64.getChars("", 43 + 103) + pesPTS + FileChunk.toString(299 / 48, "") + pesDTS);
							
							int escr = 0; // not used
							int escr_extension = 0;
							// The ESCR is read for verbose output only; the 6 bytes are skipped
							// either way.
							if (escr_flag) {
								// ESCR_base[32..30] 3 bits, marker_bit 1 bit, ESCR_base[29..15] 15 bits, marker bit 1 bit, 
								// ESCR_base[14..0] 15 bits, marker_bit 1 bit, ESCR extension 9 bits, marker bit 1 bit

								byte[] buf = new byte[6];
								try{ System.arraycopy(packet, offset+off+pos, buf, 0, buf.length); } catch(Exception e) {}
								pos+=buf.length;
								
								BitReader br = new BitReader(buf);
								br.skip(2);

								escr += br.getInt(3);
								escr <<= 15;
								br.skip(1);
								escr += br.getInt(15);
								escr <<= 15;
								br.skip(1);
								escr += br.getInt(15);
								br.skip(1);
								escr_extension += br.getInt(9);
							}
									
							if (verbose)
								System.out.println(FileChunk.toString(46 - -36, "") + escr);

							int es_rate = 0;
							if (es_rate_flag) {
								es_rate = BufferUtils.byteArrayToInt(packet, offset+off+pos, 3);
								pos+=3;
								es_rate >>= 1;
								es_rate &= 0x3FFFFF;
							}
												
							if (verbose)
								System.out.println(Base64.getChars("", -34 - -61) + es_rate);

							if (dsm_trick_mode_flag) {
								pos++;
							}

							if (additional_copy_info_flag) {
								pos++;
							}

							int pesCRC = 0;
							if (pes_crc_flag) {
								pesCRC = BufferUtils.byteArrayToInt(packet, offset+off+pos, 2);
								pos+=2;
							}
									
							if (verbose)
								System.out.println(FileChunk.toString(41 - -24, "") + pesCRC);

							boolean pes_private_data_flag = false;
							boolean pack_header_field_flag = false;
							boolean program_packet_sequence_counter_flag = false;
							boolean pstd_buffer_flag = false;
							boolean pes_extension_flag2 = false;
							byte[] pes_private_data = null; 
							byte[] pack_field = null;
							int program_packet_sequence_counter = 0;
							int mpeg12_identifier = 0;
							int pstd_buffer_scale = 0;
							byte[] pes_extension_field = null;
							
							if (pes_extension_flag) {
								pes_private_data_flag = ((packet[offset+off+pos]  & 0x80) == 0x80);
								pack_header_field_flag = ((packet[offset+off+pos]  & 0x40) == 0x40);
								program_packet_sequence_counter_flag = ((packet[offset+off+pos]  & 0x20) == 0x20);
								pstd_buffer_flag = ((packet[offset+off+pos]  & 0x10) == 0x10);
								pes_extension_flag2 = ((packet[offset+off+pos]  & 0x01) == 0x01);
								pos++;

								if (pes_private_data_flag) {
									pes_private_data = new byte[16];
									try{ System.arraycopy(packet, offset+off+pos, pes_private_data, 0, pes_private_data.length); } catch(Exception e) {}
									pos+=pes_private_data.length;
								}

								if (pack_header_field_flag) {
									int pack_field_length = (packet[offset+off+pos] & 0xFF);
									pos++;
									pack_field = new byte[pack_field_length];
									if (pack_field_length > 0)
									{
										try{ System.arraycopy(packet, offset+off+pos, pack_field, 0, pack_field.length); } catch(Exception e) {}
										pos+=pack_field.length;
									}
								}

								if (program_packet_sequence_counter_flag) {
									program_packet_sequence_counter = (packet[offset+off+pos] & 0x7F);
									pos++;
									mpeg12_identifier = (packet[offset+off+pos] & 0x3F);
									pos++;
								}

								if (pstd_buffer_flag) {
									int pstd_buffer_size = (packet[offset+off+pos] & 0x1F);
									if ((packet[offset+off+pos] & 0x20) == 0x20)
										pstd_buffer_scale = pstd_buffer_size << 10;
									else
										pstd_buffer_scale = pstd_buffer_size << 7;
									pos++;
								}

								if (pes_extension_flag2) {
									int pes_extension_field_length = (packet[offset+off+pos] & 0x7F);
									pos++;
									pes_extension_field = new byte[pes_extension_field_length];
									if (pes_extension_field_length > 0)
									{
										try{ System.arraycopy(packet, offset+off+pos, pes_extension_field, 0, pes_extension_field.length); } catch(Exception e) {}
										pos+=pes_extension_field.length;
									}
								}
							}

							if (verbose)
							{
								System.out.println(Base64.getChars("", 29 + 40) + pes_private_data_flag);
								System.out.println(Base64.getChars("", 51 - -33) + (pes_private_data == null ? FileChunk.toString(82 + 80, "") : "" + pes_private_data.length + Base64.getChars("", 38 - -16) + DebugUtils.formatBytesShort(pes_private_data)));
								System.out.println(FileChunk.toString(56 - -40, "") + pack_header_field_flag);
								System.out.println(FileChunk.toString(927 / 197, "") + (pack_field == null ? Base64.getChars("", 53 * 49) : "" + pack_field.length + FileChunk.toString(58 - 41, "") + DebugUtils.formatBytesShort(pack_field)));
								System.out.println(Base64.getChars("", -27 - -61) + program_packet_sequence_counter_flag);
								System.out.println(Base64.getChars("", -30 - -8) + program_packet_sequence_counter);
								System.out.println(Base64.getChars("", 71 + 49) + mpeg12_identifier);
								System.out.println(Base64.getChars("", 337 / 51) + pstd_buffer_flag);
								System.out.println(Base64.getChars("", 781 / 137) + pstd_buffer_scale);
								System.out.println(FileChunk.toString(9 * 51, "") + pes_extension_flag2);
								System.out.println(FileChunk.toString(37 * 61, "") + (pes_extension_field == null ? Base64.getChars("", 35 - 16) : "" + pes_extension_field.length + Base64.getChars("", 1128 / 215) + DebugUtils.formatBytesShort(pes_extension_field)));
							}
							
							// The declared header length wins: pos is forced to pesDataStart plus
							// that length, so the payload starts where the header says even when
							// fewer optional fields were parsed; an overrun is also logged.
							if ((pos-pesDataStart) != pes_header_data_length)
							{				
								if ((pos-pesDataStart) > pes_header_data_length)
								{
									if (logThrottle.doLog())
										WMSLoggerFactory.getLogger(null).warn(Base64.getChars("", 1164 / 197) + (pos-pesDataStart) + "" + pes_header_data_length);
								}
										
								pos = pesDataStart + pes_header_data_length;
							}
						}
						
						if (pid == audioPid)
						{
							// A new audio PES first flushes the previous one; a PES already
							// completed in appendAudioData was flushed there and reset, so this
							// flush then does nothing.
							if (payloadUnitStartIndicator)
							{
								flushAudioPes(rtpTrack);
								startAudioPes(rtpTrack, pesPacketLength, pesPTS, pesDTS);
							}
						
							appendAudioData(rtpTrack, continuityCounter, packet, offset+off+pos, TS_PACKETLEN-pos);	
						}
						else if (pid == videoPid)
						{
							if (pesPTS >= 0)
								pcrTimestamp = pesPTS;
							
							// recombine video fragments
							
							if (alignToPcr)
							{
								if (payloadUnitStartIndicator)
								{
									if (repeatCount <= maxRepeat && previousPcr == pcrTimestamp)
									{
										if (firstPacketSent)
											addVideoPayloadLength(rtpTrack, pesPacketLength);
										repeatCount++;
									}
									else
									{
										if (firstPacketSent)
											flushVideoPes(rtpTrack);
										
										startVideoPes(rtpTrack, pesPacketLength, pesPTS, pesDTS);
										firstPacketSent = true;
										previousPcr = pcrTimestamp;
										repeatCount = 0;
									}
								}
								
								appendVideoData(rtpTrack, continuityCounter, packet, offset+off+pos, TS_PACKETLEN-pos);
							}
							else if (pendingBuffer != null)
							{
								try{ System.arraycopy(packet, offset+off+pos, pendingBuffer, pendingLength, TS_PACKETLEN-pos); } catch(Exception e) {}
								pendingLength += (TS_PACKETLEN-pos);
								pendingChunks++;
								
								if (pendingChunks >= 2)
								{
									// find the first 00 00 01 NAL and create a packet from this location, anything up to this point is part of the previous NAL 
									int x = 0;
									int max = pendingLength-2;
									boolean foundNAL = false;
									while(x < max)
									{
										if (pendingBuffer[x+0] == 0 && pendingBuffer[x+1] == 0 && pendingBuffer[x+2] == 1)
										{
											foundNAL = true;
											break;
										}
										x++;
									}
									if (foundNAL)
									{
										if (x > 0 && pendingBuffer[x-1] == 0)
											x--;
										
										// send the pre-part to the previously setup track
										if (x > 0 && firstPacketSent)
											appendVideoData(rtpTrack, -1, pendingBuffer, 0, x);
										
										// start a new frame
										if (firstPacketSent)
											flushVideoPes(rtpTrack);
										
										startVideoPes(rtpTrack, 0, pendingPts, pendingDts);
										firstPacketSent = true;
										appendVideoData(rtpTrack, -1, pendingBuffer, x, pendingLength-x);
									}
									
									pendingBuffer = null;
									pendingChunks = 0;
									pendingLength = 0;
								}
							}					
							else
							{						
								// Non-aligned mode: a PES with a new PTS is not appended at once;
								// its first payload goes into a 1024-byte pending buffer, which
								// has room for two payloads of at most 184 bytes.
								if (payloadUnitStartIndicator)
								{	
									if (repeatCount <= maxRepeat && previousPcr == pcrTimestamp)
									{
										if (firstPacketSent)
											addVideoPayloadLength(rtpTrack, 0);
										repeatCount++;
									}
									else
									{
										pendingHeaderLength = pesPacketLength;
										pendingPts = pesPTS;
										pendingDts = pesDTS;
									
										pendingBuffer = new byte[1024];
										pendingChunks = 0;
										pendingLength = 0;
										
										try{ System.arraycopy(packet, offset+off+pos, pendingBuffer, pendingLength, TS_PACKETLEN-pos); } catch(Exception e) {}
										pendingLength += (TS_PACKETLEN-pos);
										pendingChunks++;
										
										previousPcr = pcrTimestamp;
										repeatCount = 0;
									}
								}
								
								// only append video data when not awaiting the start of a NAL 
								if (pendingBuffer == null)
									appendVideoData(rtpTrack, -1, packet, offset+off+pos, TS_PACKETLEN-pos);
								
							}
						}
					}
				}					
			}
			
			off += TS_PACKETLEN;
		}while(off != packetLen && off+TS_PACKETLEN <= packetLen);
		
		if (off != packetLen && logThrottle.doLog())
			WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(88 - 26, "") + (off+TS_PACKETLEN) + "" + packetLen);
	}

	/**
	 * Emits the open audio PES only when its whole declared length arrived; otherwise the partial
	 * PES is discarded by the reset at the end. Timestamps are converted from PES ticks to
	 * milliseconds, so 900000 ticks at timescale 90000 give 10000 ms. Without frame parsing the
	 * buffer is scanned for frames and an unconsumed tail is kept; with parsing, a buffered PES is
	 * split frame by frame and a fragment PES is written as one packet. Exceptions are swallowed,
	 * and the reset still runs so only this PES is lost.
	 */
	private final void flushAudioPes(RTPTrack rtpTrack)
	{
		try
		{
			if (pesLength > 0 && pesReceived == pesLength)
			{
				int timeScale = rtpTrack.getTimescale();
				long timestamp = audioTimestamp.get();
				long mpegTimecode = Math.round((timestamp * 1000.0) / (double)timeScale);	// convert to milliseconds

				// Non-parsed mode
				if (!parseFrames && audioFrameBuffer != null)
				{
					// prepend anything left over from the last call
					if (audioLeftover != null)
					{
						try{ System.arraycopy(audioLeftover, 0, audioFrameBuffer, 0, audioLeftover.length); } catch(Exception e) {}
						audioLeftover = null;
					}
			
					int consumed = 0;
					timestamp = audioTimestamp.get();

					// AAC
					if (audioCodec == 10)
					{
						// An AAC frame is written only when the next frame's 0xFFF sync word
						// follows it, so the last frame of the buffer is held as leftover for the
						// next PES. The 7-byte header and 2 CRC bytes, when present, are cut off
						// the payload.
						int x = 0;
						int framesRead = 0;
						
						while(true)
						{				
							AACFrame frame = AACUtils.decodeFrame(audioFrameBuffer, x);
							if (frame == null)
							{
								x++;
								continue;
							}

							int frameSize = frame.getSize();
							if (frameSize <= 0)
							{
								x++;
								continue;
							}

							int nextFrame = x + frameSize;
							if (nextFrame + 2 >= audioFrameBuffer.length)
								break;

							// look for the sync word of the next frame
							if ((audioFrameBuffer[nextFrame+0] & 0xFF) == 0xFF && (audioFrameBuffer[nextFrame+1] & 0xF0) == 0xF0)
							{
								// check for codec config change
								boolean codecConfigChanged;
								if (lastRateIndex >= 0)
									codecConfigChanged = !AACUtils.compareFrameParams(audioFrameBuffer, x, lastRateIndex, lastChannelIndex);
								else
									codecConfigChanged = true;

								int framePad = frame.isErrorBitsAbsent() ? 0 : 2;

								if (codecConfigChanged)
								{											
									lastRateIndex = frame.getRateIndex();
									lastChannelIndex = frame.getChannelIndex();
									byte buf[] = new byte[2];
									AACUtils.encodeAACCodecConfig(frame, buf, 0);
									audioTrack.setCodecConfig(buf);												
									rtpTrack.getStream().resetSentMetadataFlag();
								
									// send the codec config
									codecConfigPending = true;
								}

								mpegTimecode = Math.round((timestamp * 1000.0) / (double)timeScale);
								
								if (codecConfigPending)
								{
									if (audioCodec == 10)
									{
										byte buf[] = audioTrack.getCodecConfig();
										if (debugLog)
											WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 1108 / 231) + DebugUtils.formatBytesShort(buf));	
										RTPUtils.writeCodecConfig(audioTrack, mpegTimecode, buf);
									}
									codecConfigPending = false;
								}
								
								audioPacket.clearFragments();
								audioPacket.setTimecode(mpegTimecode);
								PacketFragment newFragment = new PacketFragment(audioFrameBuffer, x + (7 + framePad), frameSize - (7 + framePad));
								audioPacket.addFragment(newFragment);
								audioPacket.write(audioTrack, mpegTimecode);
								
								// Each frame advances the timestamp by samples * timescale / rate
								// in integer arithmetic; for example 1024 samples at 48000 Hz with
								// timescale 90000 add 1920 ticks.
								int sr = frame.getSampleRate();
								if (sr > 0)
									timestamp += (long)((frame.getSampleCount() * timeScale) / sr);
								else
									timestamp += (long)frame.getSampleCount();
									
								x += frameSize;
								consumed = x;

								maxFrameSize = Math.max(maxFrameSize, frameSize);
								framesRead++;
							}
							else
								x++;

							// limit how much to look at 
							if (x >= audioFrameBuffer.length - 7)
								break;
						}
					}
					else if (audioCodec == 2)
					{
						int x = 0;
						int framesRead = 0;
						// MP3 frames are found by scanning byte by byte for a valid header; the
						// written span is frameSize + 4 bytes, header included. A frame running
						// past the buffer ends the scan once at least one frame was written,
						// otherwise the scan moves on a byte.
						while(x + 4 < audioFrameBuffer.length)
						{					
							if (mp3Header == null)
							{
								mp3Header = new MP3HeaderData(); 
								mp3HeaderBytes = new byte[4];
							}
							
							try{ System.arraycopy(audioFrameBuffer, x, mp3HeaderBytes, 0, mp3HeaderBytes.length); } catch(Exception e) {}
							
							int syncHeader = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
							if (syncHeader == 0)
							{
								x++;
								continue;
							}

							MP3BufferedDecoder.decodeHeader(syncHeader, 0, mp3Header);

							int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
							if (frameSize <= 0)
							{
								x++;
								continue;
							}

							if (x + frameSize + 4 > audioFrameBuffer.length)
							{
								if (framesRead > 0) // no more frames to process
									break;
								x++;
							}
							else
							{
								mpegTimecode = Math.round((timestamp * 1000.0) / (double)timeScale);

								audioPacket.clearFragments();
								audioPacket.setTimecode(mpegTimecode);
								
								PacketFragment newFragment = new PacketFragment(audioFrameBuffer, x, frameSize + 4);
								audioPacket.addFragment(newFragment);
								audioPacket.write(audioTrack, mpegTimecode);
								
								int sr = MP3BufferedDecoder.frequency(mp3Header);
								int spf = MP3BufferedDecoder.samples_per_frame(mp3Header);
								if (sr > 0)
									timestamp += (long)((spf * timeScale) / sr);
								else
									timestamp += (long)spf;
																			
								x += frameSize + 4;
								consumed = x;
								
								maxFrameSize = Math.max(maxFrameSize, frameSize);
								
								framesRead++;
							}
						}
					}
					
					// only the left over part
					int audioLeftoverLen = audioFrameBuffer.length - consumed;
					if (audioLeftoverLen > 0 && (maxFrameSize <= 0 || audioLeftoverLen <= (maxFrameSize * 3)))
					{
						audioLeftover = new byte[audioLeftoverLen];
						try{ System.arraycopy(audioFrameBuffer, consumed, audioLeftover, 0, audioLeftover.length); } catch(Exception e) {}
					}
					
					audioFrameBuffer = null;
				}

				if (awaitingCodecConfig)
				{
					boolean foundCodecConfig = true;
					if (audioCodec == 10)
					{
						foundCodecConfig = audioTrack.isCodecConfig(); 
					}
					
					if (foundCodecConfig)
						awaitingCodecConfig = false;
				}
				
				// A pending codec config is written before this PES's frames, stamped with the PES
				// timecode.
				if (codecConfigPending)
				{								
					if (audioCodec == 10)
					{
						byte buf[] = audioTrack.getCodecConfig();
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(111 - 33, "") + DebugUtils.formatBytesShort(buf));	
						RTPUtils.writeCodecConfig(audioTrack, mpegTimecode, buf);
					}
					codecConfigPending = false;
				}

				if (!awaitingCodecConfig && parseFrames)
				{	
					if (audioFrameBuffer != null)
					{
						timestamp = audioTimestamp.get();
						
						int ndx = 0;

						int remLen = pesReceived;
						if (audioCodec == 10)
						{
							// remLen starts at the bytes received; each frame takes its 7-byte
							// header and then frame size minus 7 bytes of body, and the loop stops
							// at the first frame that does not fit fully. The 2 CRC bytes, when
							// present, are skipped inside the body.
							while(remLen > 7)
							{
								mpegTimecode = Math.round((timestamp * 1000.0) / (double)timeScale);

								AACFrame frame = AACUtils.decodeFrame(audioFrameBuffer, ndx);
								if (frame == null)
									break;
								
								remLen -= 7;
								ndx += 7;
								
								int recordLen = frame.getSize();
								if (recordLen <= 7 || remLen < (recordLen-7))
									break;
								
							 	if (debugLog)
							 		WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(6 - -8, "") + mpegTimecode);	
								
								int framePad = frame.isErrorBitsAbsent() ? 0 : 2;
								
								audioPacket.clearFragments();
								audioPacket.setTimecode(mpegTimecode);
								PacketFragment newFragment = new PacketFragment(audioFrameBuffer, ndx + framePad, recordLen - 7 - framePad);
								audioPacket.addFragment(newFragment);
								audioPacket.write(audioTrack, mpegTimecode);

								remLen -= recordLen - 7;
								ndx += recordLen - 7;
								
								if (remLen <= 0)
									break;
								
								int sr = frame.getSampleRate();
								if (sr > 0)
									timestamp += (long)((frame.getSampleCount() * timeScale) / sr);
								else
									timestamp += (long)frame.getSampleCount();
							}
						}
						else if (audioCodec == 2)
						{
							do
							{
								if (ndx + 4 >= audioFrameBuffer.length)
									break;

								if (mp3Header == null)
								{
									mp3Header = new MP3HeaderData(); 
									mp3HeaderBytes = new byte[4];
								}
	
								try{ System.arraycopy(audioFrameBuffer, ndx, mp3HeaderBytes, 0, mp3HeaderBytes.length); } catch(Exception e) {}

								int syncHeader = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
								if (syncHeader == 0)
									break;

								MP3BufferedDecoder.decodeHeader(syncHeader, 0, mp3Header);
								int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
								if (frameSize <= 0 || (ndx + frameSize + 4) > audioFrameBuffer.length)
									break;

								mpegTimecode = Math.round((timestamp * 1000.0) / (double)timeScale);

								audioPacket.clearFragments();
								audioPacket.setTimecode(mpegTimecode);
								
								PacketFragment newFragment = new PacketFragment(audioFrameBuffer, ndx, frameSize + 4);
								audioPacket.addFragment(newFragment);
								audioPacket.write(audioTrack, mpegTimecode);
								
								int sr = MP3BufferedDecoder.frequency(mp3Header);
								int spf = MP3BufferedDecoder.samples_per_frame(mp3Header);
								if (sr > 0)
									timestamp += (long)((spf * timeScale) / sr);
								else
									timestamp += (long)spf;

								remLen -= frameSize + 4;
								ndx += frameSize + 4;
							} while(remLen > 0);
						}	
					}
					else
					{
						// In fragment mode the header bytes were already dropped, so the fragments
						// gathered in appendAudioData form one frame and are written as one
						// packet.
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(58 - -43, "") + mpegTimecode);	
						audioPacket.setTimecode(mpegTimecode);
						audioPacket.write(audioTrack, mpegTimecode);
					}
				}
			}
		}
		catch(Exception e)
		{
		}
		
		// Runs after every flush, written or not, so the next PES starts from a clean state.
		pesLength = -1;
		pesReceived = 0;
		audioPacket.clearFragments();
		sizeFit = 0;
		audioFrameBuffer = null;
		audioContinuity = -1;
		audioContinuityOk = true;
	}
	
	/**
	 * Writes the gathered video frame only when its length was unknown or fully received and, if
	 * requireContinuity is set, no counter gap was seen; otherwise it is dropped, with a warning
	 * if enabled. With both PTS and DTS, the timecode is the DTS and the offset is PTS minus DTS
	 * in milliseconds: PTS 183000 and DTS 180000 at 90000 give 2000 ms and 33 ms. Until a codec
	 * config is found, frames are not written. State is reset afterwards in every case.
	 */
	private final void flushVideoPes(RTPTrack rtpTrack)
	{
		try{			
			if ((expectedVideoLength <= 0 || videoBytesReceived == expectedVideoLength) &&	// received all packets for this frame
			   (!requireContinuity || videoContinuityOk))					// received all packets sequentially
			{
				int timeScale = rtpTrack.getTimescale();
							
				long mpegTimecode = Math.round((videoTimestamp.get() * 1000.0) / (double)timeScale);
				long compositionTimeoffset = 0;

				if (hasPts && hasDts)
				{
					long pts = Math.round((videoPts.get() * 1000.0) / (double)timeScale);
					long dts = Math.round((videoDts.get() * 1000.0) / (double)timeScale);
					mpegTimecode = dts;
					compositionTimeoffset = pts - dts;					
				}

    			// H.264 data is made length-prefixed first, so the SPS and PPS lookup and the
    			// written frame both see 4-byte lengths in place of start codes.
    			if (videoCodec == 7)
    				convertStartCodesToLengths(videoPacket);

				// The config comes from the track if it already has one, otherwise from SPS and
				// PPS in this frame combined with the track's profile-level bytes; MPEG-4 and
				// MPEG-2 configs are extracted from the frame's own bytes.
				if (needCodecConfig)
				{
					byte[] buf = null;
					if (videoCodec == 7)
					{
						buf = videoTrack.getCodecConfig();
						if (buf == null)
						{
			    	   		RTPPacketCodecConfigInfo configInfo = videoPacket.getH264CodecConfigInfo(videoTrack);
				    		if (configInfo != null)
				    		{
				        		byte[] pslvl = rtpTrack.getProfileLevelIdBytes();
				        		buf = RTPUtils.formatH264CodecConfig(configInfo.sps, configInfo.ppss, pslvl);
				        		if (debugLog)
				        			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(-58 - -57, "") + DebugUtils.formatBytesShort(buf));
				    		}
						}
					}
					else if (videoCodec == 10)
						buf = MPEG4Utils.extractCodecBytes(videoPacket);
					else if (videoCodec == 11)
					    buf = MPEG2Utils.extractCodecBytes(videoPacket);

					if (buf != null)
					{
						videoTrack.setCodecConfig(buf);
						rtpTrack.getStream().resetSentMetadataFlag();
						RTPUtils.writeCodecConfig(videoTrack, videoCodec, mpegTimecode, buf);
						needCodecConfig = false;
					}
				}
				
				if (!needCodecConfig)
				{
				 	if (debugLog)
				 		WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", -14 - -43) + mpegTimecode);	

					videoPacket.setTimecode(mpegTimecode);
					videoPacket.setTimeoffset(compositionTimeoffset);

					// Each H.264 frame is held until the next one is ready. If the new frame's
					// decode time is earlier than the held one's, the held frame's timecode
					// becomes the midpoint of bufferedTimecode and the new time, and its offset is
					// set to keep its original time as presentation time; for example held 1000,
					// bufferedTimecode 960 and new 980 give 970 and an offset of 30. A clone is
					// kept because videoPacket is cleared after the flush.
					if (videoCodec == 7 && bufferH264)
					{	
						if (bufferedPacket != null)
						{
							long bufferedTimecodex = bufferedPacket.getTimecode();
							if (mpegTimecode < bufferedTimecodex)
							{
								long nc = (mpegTimecode + (long)bufferedTimecode) / 2;
								long co = bufferedTimecodex - nc;
								bufferedPacket.setTimecode(nc);
								bufferedPacket.setTimeoffset(co);
							}
							
							bufferedTimecode = Math.max(bufferedTimecode, bufferedPacket.getTimecode());
							
							// write the 'before' packet
							bufferedPacket.write(videoTrack, bufferedPacket.getTimecode());
						}
						
						bufferedPacket = videoPacket.clone();
					}
					else
					{
	    				boolean sendPacket = true;
	    				videoPacket.setTimecodeMillis(mpegTimecode);
	    				
	    				List<RTPPacket> packetFrames = null;
	    				if (videoCodec == 10)
	    				{
	    					sendPacket = MPEG4Utils.formatPacket(videoPacket, null);
	    				}
	    				else if (videoCodec == 11)
	    				{
	    					packetFrames = MPEG2Utils.formatPacket(videoPacket, mpegTimecode);
	    					sendPacket = packetFrames.size() > 0;
	    				}

	    				if (sendPacket)
	    				{
		    				if (packetFrames != null)
		    				{
		    					for(RTPPacket packetFrame : packetFrames)
		    					{
		    						packetFrame.setFixH264WrappingProblems(false);
		    						packetFrame.write(videoTrack, packetFrame.getTimecodeMillis());
		    					}
		    				}
		    				else
		    				{
			    					videoPacket.setFixH264WrappingProblems(false);
			    					videoPacket.write(videoTrack, videoPacket.getTimecodeMillis());
		    				}
	    				}
					}
				}
			}
			else
			{
				if (warnOnDrop)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.getChars("", 39 * 17) + videoBytesReceived + "" + expectedVideoLength + "" + videoContinuityOk + Base64.getChars("", 860 / 227) + videoTimestamp.get());
				}
			}
		}
		catch(Exception e)
		{
			if (logThrottle.doLog())
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.toString(47 + 39, "") + rtpTrack.getTrackId() + FileChunk.toString(1018 / 254, "") + e.toString());
				e.printStackTrace();
			}
		}
		
		expectedVideoLength = -1;
		videoBytesReceived = 0;
		videoFragmentCount = 0;
		videoPacket.clearFragments();
		pendingFragment.clear();
		pendingPacketFragment = null;
		pendingIncomplete = false;
		pendingCount = 0;
		tempChunks.clear();
		tempBytes = 0;
		videoContinuity = -1;
		videoContinuityOk = true;
	}


	/**
	 * Opens an audio PES with its declared payload length; AAC starts by expecting to skip a
	 * 7-byte ADTS header, and the timestamp prefers DTS over PTS.
	 */
	private final void startAudioPes(RTPTrack rtpTrack, int pesPktLength, long pesPTS, long pesDTS)
	{
		pesLength = pesPktLength;
		pesReceived = 0;
		bytesToSkip = (audioCodec == 10) ? 7 : 0;
		audioPacket.clearFragments();

		audioTimestamp.set(pesDTS >= 0 ? pesDTS : pesPTS);

		sizeFit = 0;
		audioFrameBuffer = null;
	}

	/**
	 * Used when a same-PTS PES is merged, so flushVideoPes expects the combined length; a
	 * 1000-byte frame plus an 800-byte repeat expects 1800 bytes.
	 */
	private final void addVideoPayloadLength(RTPTrack rtpTrack, int pesPktLength)
	{
		expectedVideoLength += pesPktLength;
	}

	/**
	 * Opens a video frame; the timestamp is replaced only when the PES carried a PTS or DTS, so a
	 * PES without one keeps the previous frame's value.
	 */
	private final void startVideoPes(RTPTrack rtpTrack, int pesPktLength, long pesPTS, long pesDTS)
	{
		expectedVideoLength = pesPktLength;
		videoBytesReceived = 0;
		videoPacket.clearFragments();
		videoFragmentCount = 0;
		
		if (pesDTS >= 0 || pesPTS >= 0)
			videoTimestamp.set((pesDTS >= 0) ? pesDTS : pesPTS);
		
		hasPts = false;
		if (pesPTS >= 0)
		{
			videoPts.set(pesPTS);
			hasPts = true;
		}
		
		hasDts = false;
		if (pesDTS >= 0)
		{
			videoDts.set(pesDTS);
			hasDts = true;
		}
		
		pendingFragment.clear();
		pendingPacketFragment = null;
		pendingIncomplete = false;
		pendingCount = 0;
		tempChunks.clear();
		tempBytes = 0;
	}

	/**
	 * Takes one chunk of audio payload. A counter of -1 skips the continuity check; otherwise the
	 * first chunk stores cc+1 as the expected next value and later chunks compare it modulo 16, so
	 * 14, 15, 0 runs without a gap. The chunk is accepted only when a track exists, a PES is open
	 * and the chunk fits the declared length; a chunk that would overrun it is ignored, so the PES
	 * never completes and is discarded at the next flush. The PES is flushed as soon as its last
	 * byte arrives.
	 */
	private final void appendAudioData(RTPTrack rtpTrack, int continuityCounter, byte[] packet, int pos, int packetLen)
	{
		if (continuityCounter >= 0)
		{
			if (audioContinuity >= 0)
			{
				if ((audioContinuity%16) != continuityCounter)
					audioContinuityOk = false;
				
				audioContinuity++;
			}
			else
			{
				audioContinuity = continuityCounter + 1;
				audioContinuityOk = true;
			}
		}
	
		if (audioTrack != null && pesLength >= 0 && (pesReceived + packetLen) <= pesLength)
		{	
			int adjPacketLen = packetLen;
			int startPos = pos;

			if (parseFrames)
			{
				if (audioCodec == 10)
				{
					boolean codecConfigChanged = false;
					AACFrame frame = null;
					// Only the first chunk of an AAC PES is read as an ADTS header; it decides how
					// many header bytes to skip (7, or 9 with CRC) and whether the codec config
					// changed.
					if (pesReceived == 0 && adjPacketLen >= 7)
					{						
						// starts with an ADTS header
						frame = AACUtils.decodeFrame(packet, pos);
						
						if (lastRateIndex >= 0)
							codecConfigChanged = !AACUtils.compareFrameParams(packet, pos, lastRateIndex, lastChannelIndex);
						else
							codecConfigChanged = true;
						
						bytesToSkip = 7;
						if (frame != null)
						{
							int framePad = frame.isErrorBitsAbsent() ? 0 : 2;
							bytesToSkip += framePad; 
						}
					}
				
					// A PES longer than its first frame holds several frames and is buffered
					// whole; with pesLength 800 and a 400-byte frame, sizeFit becomes 1.
					if (sizeFit == 0 && frame != null)
						sizeFit = (pesLength > frame.getSize()) ? 1 : -1;
					
					if (codecConfigChanged && frame != null)
					{					
						lastRateIndex = frame.getRateIndex();
						lastChannelIndex = frame.getChannelIndex();
						byte buf[] = new byte[2];
						AACUtils.encodeAACCodecConfig(frame, buf, 0);
						audioTrack.setCodecConfig(buf);
						rtpTrack.getStream().resetSentMetadataFlag();
		
						codecConfigPending = true;
					}
				}
				else if (audioCodec == 2)
				{
					if (pesReceived == 0 && adjPacketLen >= 4)
					{
						if (mp3Header == null)
						{
							mp3Header = new MP3HeaderData(); 
							mp3HeaderBytes = new byte[4];
						}
						
						try{ System.arraycopy(packet, pos, mp3HeaderBytes, 0, mp3HeaderBytes.length); } catch(Exception e) {}
						
						int syncHeader = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
						if (syncHeader != 0)
						{
							MP3BufferedDecoder.decodeHeader(syncHeader, 0, mp3Header);
							int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
							// The MP3 header is 4 bytes on top of the computed frame size, so the
							// PES counts as multi-frame only when longer than both together.
							sizeFit = (pesLength > (4+frameSize)) ? 1 : -1;
						}
					}
				}
			}

			// Buffered data keeps the headers, because flushAudioPes parses them from the buffer;
			// it is written after any carried-over bytes at the front.
			if (!parseFrames || sizeFit > 0)
			{
				// buffer the whole PES, after any data left over from the last one
				int offset = 0;
				if (audioLeftover != null)
					offset = audioLeftover.length;
				
				if (audioFrameBuffer == null)
					audioFrameBuffer = new byte[pesLength + offset];
		
				try{ System.arraycopy(packet, startPos, audioFrameBuffer, offset + pesReceived, packetLen); } catch(Exception e) {}
			}
			else
			{ 
				// Header bytes may span chunks: with 9 bytes to skip and a 5-byte chunk, the chunk
				// is dropped and 4 remain to skip from the next one.
				if (bytesToSkip > 0)
				{
					if (bytesToSkip <= adjPacketLen)
					{
						startPos += bytesToSkip;
						adjPacketLen -= bytesToSkip;
						bytesToSkip = 0;
					}
					else
					{
						bytesToSkip -= adjPacketLen;
						startPos += adjPacketLen;
						adjPacketLen = 0;
					}
				}
				
				if (adjPacketLen > 0)
				{				
					PacketFragment newFragment = new PacketFragment(packet, startPos, adjPacketLen);
					audioPacket.addFragment(newFragment);	
				}
			}
			pesReceived += packetLen;
			
			if (pesReceived == pesLength)
			{
				flushAudioPes(rtpTrack);
			}
		}
	}

	/**
	 * Video appends always go to the current frame; no pending flag is passed.
	 */
	private final void appendVideoData(RTPTrack rtpTrack, int continuityCounter, byte[] packet, int spos, int packetLen)
	{ 
		appendVideoFragment(rtpTrack, continuityCounter, packet, spos, packetLen, false);
	}

	// replaces start codes with NAL lengths and updates the packet size
	private final void convertStartCodesToLengths(RTPPacket overwritePacket)
	{				
		int packetPos = 0;
		
		int frameStart = -1;
		int frameStartOffset = -1;
		int frameOffset = -1;
		byte[] frameBuffer = null;

		List<IPacketFragment> fragments = overwritePacket.getFragments();
		for(IPacketFragment fragment : fragments)
		{
			byte[] fragmentBuffer = fragment.getBuffer();
			int fragmentOffset = fragment.getOffset();
			int fragmentLen = fragment.getLen();
					
			boolean replacedFragment = false;
			int pos = 0;
			while(pos < fragmentLen)
			{
				// look for a start code
				if ((fragmentBuffer[fragmentOffset+pos]&0xFF) <= 1)
				{
					boolean foundStart = false;
					int parseCount = 0;
					boolean trimmedStart = false;
					
					int originalPos = pos;
					
					// step back up to 2 bytes to find the 00 00 01
					while((fragmentBuffer[fragmentOffset+pos]&0xFF) <= 1)
					{
						if (pos < fragmentLen-2 && 
							fragmentBuffer[fragmentOffset+pos+0] == 0 &&
							fragmentBuffer[fragmentOffset+pos+1] == 0 &&		// 00 00
							fragmentBuffer[fragmentOffset+pos+2] == 1)			// 01
						{
							foundStart = true;
							break;
						}
						
						parseCount++;
						if (parseCount > 2 || pos <= 0)
							break;
						
						pos--;
					}

					if (!foundStart)
							pos = originalPos;
					else
					{
						// A zero before 00 00 01 makes a 4-byte code whose bytes become the length
						// field as they are, so no insertion is needed.
						if (pos > 0 && fragmentBuffer[fragmentOffset+pos-1] == 0) 			// 4 byte start code
						{
							pos--;
							trimmedStart = true;
						}
						
						// Length of the previous NAL is the distance from its length slot to this
						// code minus the 4 slot bytes; slots at 0 and 104 give 100.
						if (frameStart >= 0)
							BufferUtils.intToByteArray((packetPos+pos)-(frameStart+frameStartOffset)-4, frameBuffer, frameOffset+frameStartOffset, 4);	// set the length of the last NAL

						if (!trimmedStart)	// 3 byte start code, insert a byte to make room for the length
						{
							byte[] newFragmentBuffer = new byte[fragmentLen+1];
							int posx = 0;
							if (pos > 0)
							{
								try{ System.arraycopy(fragmentBuffer, fragmentOffset, newFragmentBuffer, posx, pos); } catch(Exception e) {}
								posx += pos;
							}
							newFragmentBuffer[posx++] = 0;

							try{ System.arraycopy(fragmentBuffer, fragmentOffset+pos, newFragmentBuffer, posx, fragmentLen-pos); } catch(Exception e) {}
							posx += fragmentLen-pos;
	
							fragmentBuffer = newFragmentBuffer;
							fragmentOffset = 0;
							fragmentLen = posx;

							replacedFragment = true;
						}
						
						// remember where the length goes in case this is the last NALu in the packet
						frameStart = packetPos;
						frameStartOffset = pos;
						frameOffset = fragmentOffset;
						frameBuffer = fragmentBuffer;
					
						// continue the search after the start code
						pos+=2;
					}
				}
				pos += 3;
			}
			
			if (replacedFragment)
			{
				// save the update to the fragment
				fragment.setBuffer(fragmentBuffer);
				fragment.setOffset(fragmentOffset);
				fragment.setLen(fragmentLen);
			}
	
			packetPos += fragmentLen;
		}
		
		if (frameStart >= 0)
		{
			BufferUtils.intToByteArray((packetPos)-(frameStart+frameStartOffset)-4, frameBuffer, frameOffset+frameStartOffset, 4);	// set the length of the last NAL
		}
		// update size 
		overwritePacket.setSize(packetPos);
	}

	/**
	 * Adds video payload after the same continuity check as audio. When the last fragment ends in
	 * a byte of 0 or 1, it may hold the start of a start code split across packets, so both parts
	 * are copied into one new fragment and convertStartCodesToLengths sees the code whole.
	 * videoBytesReceived counts only payload bytes, which is what flushVideoPes compares with the
	 * declared length.
	 */
	private final void appendVideoFragment(RTPTrack rtpTrack, int continuityCounter, byte[] packet, int pos, int fragmentLen, boolean pending)
	{	

		if (continuityCounter >= 0)
		{
			if (videoContinuity >= 0)
			{
				if ((videoContinuity%16) != continuityCounter)
					videoContinuityOk = false;
				
				videoContinuity++;
			}
			else
			{
				videoContinuity = continuityCounter + 1;
				videoContinuityOk = true;
			}
		}

		// if the last fragment may end inside a start code, merge this data into it
		IPacketFragment appendFragment = videoPacket.getLastFragment();
		if (appendFragment != null)
		{
			byte[] appendBuffer = appendFragment.getBuffer();
			int appendLen = appendFragment.getLen();
			int appendOffset = appendFragment.getOffset();

			if (appendLen > 0 && (appendBuffer[appendOffset+appendLen-1]&0xFF) <= 1)
			{
				byte[] newFragmentBuffer = new byte[appendLen + fragmentLen];
				int posx = 0;
					
				try{ System.arraycopy(appendBuffer, appendOffset, newFragmentBuffer, posx, appendLen); } catch(Exception e) {}
				posx += appendLen;
					
				try{ System.arraycopy(packet, pos, newFragmentBuffer, posx, fragmentLen); } catch(Exception e) {}
				posx += fragmentLen;
					
				appendFragment.setBuffer(newFragmentBuffer);
				appendFragment.setOffset(0);
				appendFragment.setLen(posx);
					
				videoBytesReceived += fragmentLen;
				videoPacket.incSize(fragmentLen);
					
				return;
			}
		}
		
		PacketFragment newFragment = new PacketFragment(packet, pos, fragmentLen); 
		videoPacket.addFragment(newFragment);	

		videoBytesReceived += fragmentLen;
	}

    class H222Descriptor
    {
    	public int descriptorTag;
    	public int descriptorLen;
    	public int systemId;
    	public int pid;
    	public byte[] data;
    	public int totalLen;
    	
    	@Override
    	public String toString()
    	{
			return FileChunk.toString(29 * 19, "") + descriptorTag + FileChunk.toString(34 - 12, "") + descriptorLen + FileChunk.toString(-3 + 75, "") + systemId + FileChunk.toString(19 * 37, "") + Integer.toHexString(pid) + Base64.getChars("", 7 - -55) + (data == null ? FileChunk.toString(29 * 61, "") : "" + data.length + FileChunk.toString(36 + 69, "") + DebugUtils.formatBytesShort(data));
    	}
    }

    /**
     * Accumulates a PAT's entry bytes across packets; data is sized to the entries without CRC,
     * filled counts bytes copied, and continuity is the counter expected on the next packet.
     */
    class PATHolder
    {
    	private byte[] data = null;
    	private int filled = 0;
    	private int continuity = -1;
    }

    /**
     * Same accumulator for a PMT section, which also keeps the program number in pmtPid and the
     * program-info length so parsePMT can be called once data is complete.
     */
    class PMTHolder
    {
    	private byte[] data = null;
    	private int filled = 0;
    	private int continuity = -1;
    	private int pmtPid = 0;
    	private int programInfoLength = 0;
    }

    /**
     * Reset by startVideoPes and flushVideoPes along with the other per-frame state.
     */
    class PendingFragment
    {
    	public byte[] bytes = null;
    	public int offset = 0;
    	public int len = 0;
    	public int state = 0;
    	
    	public void clear()
    	{
    		bytes = null;
    		offset = 0;
    		len = 0;
    		state = 0;
    	}
    }
    
    /**
     * Result of splice_descriptor; consumedLength is the number of bytes the caller must advance.
     */
    class SpliceDescriptor
    {
    	int commandType = 0;				// 8 bits
    	int descriptorLength = 0;			// 8 bits
    	long identifier = 0;				// 32 bits
    	byte[] privateBytes = null;
    	int consumedLength = 0;
    	
    	@Override
    	public String toString()
    	{
			return FileChunk.toString(19 * 15, "") + commandType + FileChunk.toString(222 / 54, "") + descriptorLength + FileChunk.toString(82 + 44, "") + identifier + FileChunk.toString(299 / 68, "") + (privateBytes == null ? FileChunk.toString(41 - 14, "") : DebugUtils.formatBytesShort(privateBytes));
    	}
    }

    /**
     * Result of splice_time; byteLength is 5 when a PTS was present and 1 otherwise.
     */
    class SpliceTime
    {
    	boolean cancelled = false;
    	long ptsValue = 0;
		int byteLength = 0;
		
		@Override
		public String toString()
    	{
			return Base64.getChars("", 5 * 9) + ptsValue;
    	}
    }
    
    class TempChunk
    {
    	public byte[] bytes = null;
    	public int offset = 0;
    	public int len = 0;
    	
    	public TempChunk(byte[] bytes, int offset, int len)
    	{
    		this.bytes = bytes;
    		this.offset = offset;
    		this.len = len;
    	}
    }
}
