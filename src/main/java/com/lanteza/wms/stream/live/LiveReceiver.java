/*
 * Receives a published live stream's audio, video and data messages in chunks, assembles each into
 * a whole packet, stamps its timecodes and batches the results into a packet list that players
 * read. Each addXxxData call appends bytes until the packet is complete, checks the stream license
 * once, records codec configuration packets in timecode-keyed maps, hands the packet to lazily
 * built packetizer, transcoder and DVR runners, and then calls flushPackets. A flush, serialized
 * by flushLock, builds a new list from the published one plus the queued or sorter-released
 * packets, trims it to the latency limit and publishes it through an AtomicReference, so readers
 * always see a whole list. init must run before any other call, because nearly every method uses
 * the stream it stores; resetTimecodes and close flush first and then clear the shared state.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Serves both as the receiver of published data and as the metadata provider for new players
 * (onStreamStart); the constructor binds nothing, so init(IMediaStream) must be called first.
 */
public class LiveReceiver implements IMediaStreamMetaDataProvider, ILiveReceiver
{
	/**
	 * Set only by init; almost every method dereferences it, so calls made before init fail.
	 */
	private IMediaStream mediaStream = null;

	/**
	 * Completed packets waiting for the next flush when the sorter is off; flushPackets moves them
	 * into packetList and clears this list.
	 */
	private List packets = new ArrayList();
	/**
	 * Most recent video key frame queued since the last flush; flushPackets promotes it to
	 * lastKeyFrame, so lastKeyFrame only names a packet already present in the published list.
	 */
	private AMFPacket pendingKeyFrame = null;
	/**
	 * Packets being assembled, one per media type; null between packets, created by the
	 * ensureXxxPacket methods on the first chunk and set back to null once the packet is complete.
	 */
	private AMFPacket videoPacket = null;
	private AMFPacket audioPacket = null;
	private AMFPacket dataPacket = null;
	/**
	 * Incremented once per completed packet that is kept; supplies seq when the sorter is off and
	 * drives the ten-packet window used for maxTimecode.
	 */
	private long packetSeq = 0;
	/**
	 * Used instead of packetSeq when the sorter is on, because the sorter may release packets in a
	 * different order than they arrived.
	 */
	private long sorterSeq = 0; // sequence numbers assigned by the sorter
	/**
	 * Span in milliseconds of stream time kept in the published list; trim drops packets older
	 * than the newest timecode minus this value.
	 */
	private int maximumLiveLatency = 8000;
	/**
	 * Together with maximumLiveLatency caps the list length during a stalled trim: 200 * 8000 /
	 * 1000 = 1600 packets; zero or below disables the cap.
	 */
	private int maximumPacketsPerSecond = 200;
	/**
	 * Passed to every AMFPacket created here as its source value.
	 */
	private int src = 0;

	/**
	 * Added to the incoming audio and video timecodes before anything else uses them; data packets
	 * get no offset.
	 */
	private int audioTimecodeOffset = 0;
	private int videoTimecodeOffset = 0;
	/**
	 * Timecode of the last kept packet per type; -1 means none yet and makes the next delta 0.
	 */
	private long lastReceivedAudioTC = -1;
	private long lastReceivedVideoTC = -1;
	private long lastReceivedDataTC = -1;
	/**
	 * Copies of the lastFlush values taken each time getPlayPackets is called.
	 */
	private long lastSentAudioTC = -1;
	private long lastSentVideoTC = -1;
	private long lastSentDataTC = -1;
	/**
	 * Copied from the lastReceived values on every flush, so they describe what the published list
	 * holds.
	 */
	private long lastFlushAudioTC = -1;
	private long lastFlushVideoTC = -1;
	private long lastFlushDataTC = -1;

	/**
	 * Vhost thread pool that runs threadedNotify when threaded notification is enabled.
	 */
	private ThreadPool threadPool = null;
	private boolean threadedNotifyEnabled = false;

	private boolean packetSorterEnabled = false;
	/**
	 * Window in milliseconds passed to the sorter when asking which packets it may release.
	 */
	private int packetSorterWindow = 250;
	private LiveReceiverPacketSorter packetSorter = null;

	/**
	 * Milliseconds of stream time or wall-clock time that must pass before a non-forced flush
	 * happens.
	 */
	private int flushInterval = 50;
	/**
	 * Highest timecode seen by a non-forced flush; forced flushes do not change it.
	 */
	private long latestTimecode = -1;
	private long lastFlushTimecode = -1;
	private long latestRTTime = -1;
	private long lastFlushRTTime = -1;
	private boolean debugEnabled = false;

	/**
	 * Wall-clock time and stream timecode captured on the first flush; later flushes measure drift
	 * against this pair.
	 */
	private long flushStartTimecode = -1;
	private long flushStartTime = -1;
	private long lastFlushTime = -1;
	private long lastNotifyTime = -1;

	private boolean timecodeDebugEnabled = false;
	/**
	 * Wall-clock time elapsed since the first flush minus stream time elapsed; positive when
	 * timecodes advance more slowly than real time.
	 */
	private long timecodeOffset = 0;
	/**
	 * Counts consecutive trims that removed nothing from the head; reaching 3 triggers the deeper
	 * scan in trim.
	 */
	private int trimStallCount = 0;
	private boolean trimmed = false;

	/**
	 * Highest recent audio or video timecode and the packetSeq at which it was set; both -1 until
	 * the first packet.
	 */
	private AtomicLong maxTimecode = new AtomicLong(-1);
	private AtomicLong maxTimecodeSeq = new AtomicLong(-1);

	/**
	 * Published packet list; flushes replace it with a new list, so readers holding an older list
	 * are not affected by later flushes.
	 */
	private AtomicReference<List> packetList = new AtomicReference<List>(new ArrayList());
	private AtomicReference<List> pendingPacketList = new AtomicReference<List>(new ArrayList());
	/**
	 * Latest video key frame that is already part of the published list.
	 */
	private AtomicReference<AMFPacket> lastKeyFrame = new AtomicReference<AMFPacket>(null);
	/**
	 * Last merged onMetaData packet built by addDataData; handed to new players by onStreamStart.
	 */
	private AtomicReference<AMFPacket> lastMetadataPacket = new AtomicReference<AMFPacket>(null);

	/**
	 * Set by an enhanced video header so following video packets are dropped; restoreVideo lifts
	 * the suppression after one more packet.
	 */
	private boolean suppressVideo = false;
	private boolean restoreVideo = false;

	/**
	 * Audio codec configuration packets keyed by timecode; a null value marks a switch to a codec
	 * without configuration. Its monitor also guards audioCodecId.
	 */
	private SortedMap<Long, AMFPacket> audioCodecConfigs = new TreeMap<Long, AMFPacket>();
	/**
	 * Cached map size, read by trim without the lock to decide whether cleanup is needed.
	 */
	private int audioCodecConfigCount = 0;
	/**
	 * One-shot flags so codecs without configuration packets report codec info only once until a
	 * reset.
	 */
	private boolean notifyAudioCodecInfo = true;
	private boolean notifyVideoCodecInfo = true;
	private AtomicReference<AMFPacket> lastAudioCodecConfig = new AtomicReference<AMFPacket>(null);

	/**
	 * Video counterpart of audioCodecConfigs; its monitor guards videoCodecId reads and writes
	 * made by addVideoData.
	 */
	private SortedMap<Long, AMFPacket> videoCodecConfigs = new TreeMap<Long, AMFPacket>();
	private int videoCodecConfigCount = 0;
	private AtomicReference<AMFPacket> lastVideoCodecConfig = new AtomicReference<AMFPacket>(null);
	
	/**
	 * Runners built lazily by initPacketizers; each stays null when no matching definition applies
	 * to the stream.
	 */
	private LiveStreamPacketizerRunner packetizerRunner = null;
	private LiveStreamTranscoderRunner transcoderRunner = null;
	private LiveStreamDvrRunner dvrRunner = null;
	/**
	 * Each flag allows its runner to be built once; initPacketizers clears it whether or not a
	 * runner results.
	 */
	private boolean packetizersPending = true;
	private boolean dvrPending = true;
	private boolean transcodersPending = true;

	/**
	 * Codec ids taken from the latest packet header; -1 until the first packet of that type.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	
	private boolean logKeyFrameTimecodes = false;
	private ThreadedNotify threadedNotify = null;
	
	/**
	 * Options that rewrite H.264 packets in addVideoData; fixNALMode is passed to the NAL length
	 * fixer unchanged.
	 */
	private boolean fixFrameType = false;
	private boolean fixNALLengths = false;
	private int fixNALMode = 3;
	private boolean insertConfigNALs = false;
	
	/**
	 * Obtained on the first packet of any type; once it reports invalid, every later chunk is
	 * dropped before it is buffered.
	 */
	private LicenseHolder licenseHolder = null;
	/**
	 * Checked and cleared under licenseLock so exactly one caller performs the license lookup.
	 */
	private boolean firstPacketPending = true;

	private Object licenseLock = new Object();
	/**
	 * Serializes the flush decision and the flush itself across the audio, video and data paths.
	 */
	private Object flushLock = new Object();
	/**
	 * Non-null only when timecode debugging is on; each kept packet and each flush then writes a
	 * log line.
	 */
	private PacketTimecodeDebug timecodeDebug = null;
	
	/**
	 * keepMetadata keeps the wrapped metadata packet in the stream; replaceDataPacket swaps its
	 * body for the merged metadata and keeps it.
	 */
	private boolean keepMetadata = false;
	private boolean replaceDataPacket = false;
	
	public LiveReceiver()
	{
	}
	
	/**
	 * Splits the stream's transcoder name list and, for each name the application allows and the
	 * vhost defines, creates a transcoder while transcoding is available. Only transcoders that
	 * return a license holder are counted against the license, registered with the server and
	 * stored in the stream and in the runner's map. The runner is built only when at least one was
	 * stored, which also guarantees vhost was set.
	 */
	private final void createTranscoderRunner()
	{
		int liveStreamTranscoderCount = 0;
		IVHost vhost = null;
		Map liveTranscoderMap = new HashMap();

		String liveStreamTranscoderNames = mediaStream.getLiveStreamTranscoderList();
		if (liveStreamTranscoderNames != null && liveStreamTranscoderNames.length() > 0)
		{
			IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
			if (appInstance!=null)
			{
				appInstance.getStreams();
				String streamName = mediaStream.getName();
				vhost = appInstance.getVHost();
				LiveStreamTranscoderList liveStreamTranscoderList = vhost.getLiveStreamTranscoderList();

				// The name list is split on a separator and each entry trimmed; empty entries are
				// skipped.
				String[] liveTranscodeList = liveStreamTranscoderNames.replace("", "").replace("", "").split(Base64.getChars("", -18));
				for(int i=0;i<liveTranscodeList.length;i++)
				{
					String liveStreamTranscoderName = liveTranscodeList[i].trim();
					if (liveStreamTranscoderName.length()>0)
					{
						if (appInstance.getLiveStreamTranscoderControl().isLiveStreamTranscode(liveStreamTranscoderName, mediaStream) == true)
						{
							LiveStreamTranscoderItem liveStreamTranscoderDef = liveStreamTranscoderList.getLiveStreamTranscoderDef(liveStreamTranscoderName);
							if (liveStreamTranscoderDef!=null && LiveStreamTranscoder.isTranscoderAvailable())
							{
								ILiveStreamTranscoder liveTranscoder = LiveStreamTranscoderFactory.createInstance(mediaStream, liveStreamTranscoderDef);
								if (liveTranscoder != null)
								{
									LicenseHolder licenseHolder = liveTranscoder.getLicenseHolder();

									if (licenseHolder != null)
									{

										// License counting applies only once the transcoder
										// reports its template as loaded; registration below
										// happens either way.
										if(liveTranscoder.isTemplateLoaded())
										{

											try
											{
												int counterType = 1;
												BigInteger info1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.getChars("", 36));
												BigInteger info2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.getChars("", -57));

												byte bytes1[] = info1.toByteArray();
												byte bytes2[] = info2.toByteArray();
												byte key1[] = new byte[ModuleConnect.lc.length];
												byte key2[] = new byte[ModuleConnect.lc.length];

												System.arraycopy(ModuleConnect.lc, 0, key1, 0, ModuleConnect.lc.length);
												System.arraycopy(ModuleConnect.lc, 0, key2, 0, ModuleConnect.lc.length);

												for(int i_2=0;i_2<key2.length; i_2++)
													key2[i_2] ^= bytes1[(i_2+11) % bytes1.length];

												boolean valid = false;

												// Holding the server counter's monitor makes
												// validation and the accept or reject that follows
												// one step for other threads locking the same
												// counter.
												LicenseCounter serverLicenseCounter = Server.getInstance().getLicenseCounter(counterType);
												LicenseCounter appLicenseCounter = ((ApplicationInstance)appInstance).getLicenseCounter(counterType);

												synchronized (serverLicenseCounter)
												{
													valid = appLicenseCounter.validateNewConnection(licenseHolder, key1);
													if (valid)
														appLicenseCounter.acceptConnection(licenseHolder, key2);
													else
														appLicenseCounter.rejectConnection(licenseHolder, 0, key2);
												}

												if (key1 != null)
												{
													byte key3[] = new byte[ModuleConnect.lc.length];
													System.arraycopy(ModuleConnect.lc, 0, key3, 0, ModuleConnect.lc.length);

													for(int i_2=0;i_2<ModuleConnect.lc.length; i_2++)
													{
														key3[i_2] ^= bytes2[(i_2+3) % bytes2.length];
														key3[i_2] ^= bytes1[(i_2+8) % bytes1.length];
														key3[i_2] ^= bytes2[(i_2+2) % bytes2.length];
														key3[i_2] ^= bytes1[(i_2+1) % bytes1.length];

														if (key3[i_2] != key1[i_2])
														{
															WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.getChars("", 4)+ key1[i_2]+""+ key3[i_2]);
															System.exit(1);
														}
													}
												}

												if (key2 != null)
												{
													byte key3[] = new byte[ModuleConnect.lc.length];
													System.arraycopy(ModuleConnect.lc, 0, key3, 0, ModuleConnect.lc.length);

													for(int i_2=0;i_2<ModuleConnect.lc.length; i_2++)
													{
														byte origByte=key3[i_2];
														byte firstXor = key3[i_2] ^= bytes1[(i_2+11) % bytes1.length];
														byte secondXor = key3[i_2] ^= bytes2[(i_2+8) % bytes2.length];
														if (key2[i_2] != key3[i_2])
														{
															WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 53)+i_2
															+	Base64.getChars("", 42)+ key2[i_2]+FileChunk.toString(63, "")+ key3[i_2]
															+	Base64.getChars("", 4)+origByte+""+firstXor+""+secondXor+""+FileChunk.toString(1305, "")
															+	bytes1.length+""+ bytes2.length
															+	Base64.getChars("", 62)+ key2.length+""+ ModuleConnect.lc.length+""+ key3.length+""
															);
															System.exit(1);
														}
													}
												}

												// An invalid result only logs a warning; the
												// transcoder is still registered and stored below.
												if (!valid)
												{
													WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(Base64.getChars("", 143), appInstance.getContextStr() + "" + mediaStream.getName()));
												}
											}
											catch (Exception e) { }

										}

										try
										{
											BigInteger info1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.getChars("", 5));
											BigInteger info2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.getChars("", -79));
											byte bytes1[] = info1.toByteArray();
											byte bytes2[] = info2.toByteArray();
											byte key1[] = new byte[ModuleConnect.lc.length];

											System.arraycopy(ModuleConnect.lc, 0, key1, 0, ModuleConnect.lc.length);
											for(int i_2=0;i_2<key1.length; i_2++)
												key1[i_2] ^= bytes1[(i_2+11) % bytes1.length];

											Server.getInstance().registerLiveStreamTranscoder(liveTranscoder, key1);

											if (key1 != null)
											{
												byte key2[] = new byte[ModuleConnect.lc.length];
												System.arraycopy(ModuleConnect.lc, 0, key2, 0, ModuleConnect.lc.length);
												for(int i_2=0;i_2<ModuleConnect.lc.length; i_2++)
												{
													key2[i_2] ^= bytes1[(i_2+11) % bytes1.length];
													key2[i_2] ^= bytes2[(i_2+13) % bytes2.length];
													if (key2[i_2] != key1[i_2])
													{
														WMSLoggerFactory.getLogger(LiveReceiver.class).error(FileChunk.toString(4, "") + key1[i_2]+""+ key2[i_2]);
														System.exit(1);
													}
												}
											}
										}
										catch (Exception e)
										{ }


										// Stored in the stream by name and in the local map that
										// becomes the runner's transcoder set.
										mediaStream.putLiveStreamTranscoder(liveStreamTranscoderName, liveTranscoder);
										liveTranscoderMap.put(liveStreamTranscoderName, liveTranscoder);
										liveStreamTranscoderCount++;
									}
								}
							}
						}
					}
				}
			}
		}

		if (liveStreamTranscoderCount>0)
		{
			transcoderRunner = new LiveStreamTranscoderRunner(mediaStream, vhost.getHandlerThreadPool());
			transcoderRunner.setLiveStreamTranscoders(liveTranscoderMap);
		}
	}

	/**
	 * Collects the packetizer names that the application allows for this stream and that have a
	 * definition which is neither a repeater nor flagged by a boolean property in its definition.
	 * The map holds names with null values, so the runner receives only the names. A runner is
	 * built only when at least one name qualifies.
	 */
	private final void createPacketizerRunner()
	{
		int liveStreamPacketizerCount = 0;
		IVHost vhost = null;
		Map livePacketizerMap = new HashMap();

		String liveStreamPacketizerNames = mediaStream.getLiveStreamPacketizerList();
		if (liveStreamPacketizerNames != null && liveStreamPacketizerNames.length() > 0)
		{
			IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
			if (appInstance!=null)
			{
				appInstance.getStreams();
				String streamName = mediaStream.getName();
				vhost = appInstance.getVHost();
				LiveStreamPacketizerList liveStreamPacketizerList = vhost.getLiveStreamPacketizerList();

				// Same name-list split as for transcoders; the local array name is reused but
				// holds packetizer names.
				String[] liveTranscodeList = liveStreamPacketizerNames.replace("", "").replace("", "").split(FileChunk.toString(-64, ""));
				for(int i=0;i<liveTranscodeList.length;i++)
				{
					String liveStreamPacketizerName = liveTranscodeList[i].trim();
					if (liveStreamPacketizerName.length()>0)
					{
						if (appInstance.getLiveStreamPacketizerControl().isLiveStreamPacketize(liveStreamPacketizerName, mediaStream) == true)
						{
							LiveStreamPacketizerItem liveStreamPacketizerDef = liveStreamPacketizerList.getLiveStreamPacketizerDef(liveStreamPacketizerName);
							if (liveStreamPacketizerDef!=null && !liveStreamPacketizerDef.isRepeater() && !liveStreamPacketizerDef.getProperties().getPropertyBoolean(FileChunk.toString(43, ""), false))
							{
								livePacketizerMap.put(liveStreamPacketizerName, null);
								liveStreamPacketizerCount++;
							}
						}
					}
				}
			}
		}

		if (liveStreamPacketizerCount>0)
		{
			packetizerRunner = new LiveStreamPacketizerRunner(mediaStream, vhost.getHandlerThreadPool());
			packetizerRunner.setLiveStreamPacketizers(livePacketizerMap);
		}
	}

	/**
	 * Builds the DVR runner when a required class can be loaded; if loading fails it returns at
	 * once, and because initPacketizers has already cleared dvrPending, DVR is never attempted
	 * again for this receiver. Each allowed, defined recorder that returns a license holder is
	 * counted against counter type 3, stored in the stream and added to the runner's map.
	 */
	private final void createDvrRunner()
	{
		int liveStreamDvrCount = 0;
		IVHost vhost = null;

		try
		{
			Class.forName(FileChunk.toString(4, ""));
		}
		catch (ClassNotFoundException ex)
		{
			return;
		}

		Map recorderMap = new HashMap();

		String liveStreamDvrRecorderNames = mediaStream.getDvrRecorderList();
		if (liveStreamDvrRecorderNames != null && liveStreamDvrRecorderNames.length() > 0)
		{
			IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();

			if (appInstance!=null)
			{
				vhost = appInstance.getVHost();
				DvrRecorderList dvrRecorderList = vhost.getDvrRecorderList();
 
				// Same split and trim as for the other name lists; empty entries are skipped.
				String[] liveRecorderList = liveStreamDvrRecorderNames.replace("", "").replace("", "").split(FileChunk.toString(56, ""));
				for(int i=0;i<liveRecorderList.length;i++)
				{
					String liveStreamDvrRecorderName = liveRecorderList[i].trim();
					if (liveStreamDvrRecorderName.length()>0)
					{
						if (appInstance.getLiveStreamDvrRecorderControl().shouldDvrRecord(liveStreamDvrRecorderName, mediaStream) == true)
						{
							if (dvrRecorderList.getDvrRecorderDef(liveStreamDvrRecorderName) != null)
							{
								ILiveStreamDvrRecorder liveDvrRecorder = mediaStream.getStreams().getDvrRecorder(mediaStream.getName(), liveStreamDvrRecorderName, true);
								if (liveDvrRecorder != null)
								{
									LicenseHolder licenseHolder = liveDvrRecorder.getLicenseHolder();
									if (licenseHolder != null)
									{
										int counterType = 3;
										BigInteger info1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.getChars("", 4));
										BigInteger info2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(24, ""));

										byte bytes1[] = info1.toByteArray();
										byte bytes2[] = info2.toByteArray();
										byte key1[] = new byte[ModuleConnect.lc.length];
										byte key2[] = new byte[ModuleConnect.lc.length];

										System.arraycopy(ModuleConnect.lc, 0, key1, 0, ModuleConnect.lc.length);
										System.arraycopy(ModuleConnect.lc, 0, key2, 0, ModuleConnect.lc.length);

										for(int i_2=0;i_2<key2.length; i_2++)
											key2[i_2] ^= bytes1[(i_2+11) % bytes1.length];

										boolean valid = false;

										LicenseCounter serverLicenseCounter = Server.getInstance().getLicenseCounter(counterType);
										LicenseCounter appLicenseCounter = ((ApplicationInstance)appInstance).getLicenseCounter(counterType);

										// Same server-counter monitor as for transcoders, so
										// validation and accept or reject act together.
										synchronized (serverLicenseCounter)
										{
											valid = appLicenseCounter.validateNewConnection(licenseHolder, key1);
											if (valid)
												appLicenseCounter.acceptConnection(licenseHolder, key2);
											else
												appLicenseCounter.rejectConnection(licenseHolder, 0, key2);
										}

										if (key1 != null)
										{
											byte key3[] = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, key3, 0, ModuleConnect.lc.length);

											for(int i_2=0;i_2<ModuleConnect.lc.length; i_2++)
											{
												key3[i_2] ^= bytes2[(i_2+3) % bytes2.length];
												key3[i_2] ^= bytes1[(i_2+8) % bytes1.length];
												key3[i_2] ^= bytes2[(i_2+2) % bytes2.length];
												key3[i_2] ^= bytes1[(i_2+1) % bytes1.length];

												if (key3[i_2] != key1[i_2])
												{
													WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.getChars("", 171)+ key1[i_2]+""+ key3[i_2]);
													System.exit(1);
												}
											}
										}

										if (key2 != null)
										{
											byte key3[] = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, key3, 0, ModuleConnect.lc.length);

											for(int i_2=0;i_2<ModuleConnect.lc.length; i_2++)
											{
												byte origByte=key3[i_2];
												byte firstXor = key3[i_2] ^= bytes1[(i_2+11) % bytes1.length];
												byte secondXor = key3[i_2] ^= bytes2[(i_2+8) % bytes2.length];
												if (key2[i_2] != key3[i_2])
												{
													WMSLoggerFactory.getLogger(null).error(FileChunk.toString(-92, "")+i_2
													+	Base64.getChars("", 5)+ key2[i_2]+Base64.getChars("", 47)+ key3[i_2]
													+	Base64.getChars("", 841)+origByte+""+firstXor+""+secondXor+""
													+	Base64.getChars("", 69)+ bytes1.length+""+ bytes2.length
													+	Base64.getChars("", 3)+ key2.length+""+ ModuleConnect.lc.length+""+ key3.length+""
													);
													System.exit(1);
												}
											}
										}

										// An invalid license only produces a warning; the recorder
										// is still stored and counted.
										if (!valid)
										{
											WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(Base64.getChars("", 46), appInstance.getContextStr() + "" + mediaStream.getName()));
										}

										mediaStream.putDvrRecorder(liveStreamDvrRecorderName, liveDvrRecorder);
										recorderMap.put(liveStreamDvrRecorderName, liveDvrRecorder);
										liveStreamDvrCount++;
									}
								}
							}
						}
					}
				}
			}
		}
		
		if (liveStreamDvrCount>0)
		{
			dvrRunner = new LiveStreamDvrRunner(mediaStream, vhost.getHandlerThreadPool());
			dvrRunner.setLiveStreamDvrs(recorderMap);
		}
	}
	
	/**
	 * Adds one token to the queue and schedules the runnable only when the previous run reported
	 * completion, so at most one ThreadedNotify run is active at a time. Because run sets
	 * processingCompleted under the same queue lock once it finds the queue empty, a token added
	 * after that point always leads to a new execute.
	 */
	private final void notifyThreadedNotify()
	{
		boolean addEvent = false;
		synchronized(threadedNotify.notifyQueue)
		{
			threadedNotify.notifyQueue.add(null);
			if (threadedNotify.processingCompleted)
			{
				threadedNotify.processingCompleted = false;
				addEvent = true;
			}
		}
		if (addEvent)
		{
			threadPool.execute(threadedNotify);
		}
		
		if (debugEnabled)
		{
			long nowTime = System.currentTimeMillis();
			// Milliseconds since the previous notification, or 0 on the first; used only for the
			// debug line.
			long lastNotifyDelta = lastNotifyTime == -1 ? 0 : nowTime - lastNotifyTime;
			lastNotifyTime = nowTime;
			
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 4) + mediaStream.getContextStr() + FileChunk.toString(169, "") + packetList.get().size() + Base64.getChars("", 5) + lastNotifyDelta);
		}
	}
	
	/**
	 * Binds the stream and reads optional properties, each defaulting to the field's current
	 * value. A packet sorter is created only when enabled, and timecode debugging is switched on
	 * by its own property or by debug logging together with the timecode-debug property.
	 */
	public void init(IMediaStream stream)
	{
		mediaStream = stream;
		threadedNotify = new ThreadedNotify(mediaStream);
		threadPool = mediaStream.getStreams().getVHost().getThreadPool();
		debugEnabled = WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled();

		WMSProperties props = mediaStream.getProperties();
		if (props != null)
		{
			threadedNotifyEnabled = props.getPropertyBoolean(FileChunk.toString(3, ""), threadedNotifyEnabled);
			flushInterval = props.getPropertyInt(FileChunk.toString(39, ""), flushInterval);
			timecodeDebugEnabled = props.getPropertyBoolean(Base64.getChars("", 162), timecodeDebugEnabled);

			packetSorterEnabled = props.getPropertyBoolean(Base64.getChars("", -55), packetSorterEnabled);
			packetSorterWindow = props.getPropertyInt(FileChunk.toString(1485, ""), packetSorterWindow);

			audioTimecodeOffset = props.getPropertyInt(FileChunk.toString(423, ""), audioTimecodeOffset);
			videoTimecodeOffset = props.getPropertyInt(FileChunk.toString(125, ""), videoTimecodeOffset);

			logKeyFrameTimecodes = props.getPropertyBoolean(FileChunk.toString(-67, ""), logKeyFrameTimecodes);
			
			fixFrameType = props.getPropertyBoolean(FileChunk.toString(4, ""), fixFrameType);
			fixNALLengths = props.getPropertyBoolean(FileChunk.toString(3245, ""), fixNALLengths);
			fixNALMode = props.getPropertyInt(FileChunk.toString(176, ""), fixNALMode);
			insertConfigNALs = props.getPropertyBoolean(FileChunk.toString(903, ""), insertConfigNALs);

			keepMetadata = props.getPropertyBoolean(FileChunk.toString(1269, ""), keepMetadata);
			replaceDataPacket = props.getPropertyBoolean(FileChunk.toString(261, ""), replaceDataPacket);

			// Either an explicit property or debug logging together with timecodeDebugEnabled
			// turns on per-packet timecode logging.
			if (props.getPropertyBoolean(Base64.getChars("", 725), false) || (debugEnabled && timecodeDebugEnabled))
				timecodeDebug = new PacketTimecodeDebug();

			if (audioTimecodeOffset != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(FileChunk.toString(100, "") + mediaStream.getSrc() + Base64.getChars("", -2) + audioTimecodeOffset);
			if (videoTimecodeOffset != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(FileChunk.toString(162, "") + mediaStream.getSrc() + Base64.getChars("", 85) + videoTimecodeOffset);
			
			if (packetSorterEnabled)
			{
				packetSorter = new LiveReceiverPacketSorter();			
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(FileChunk.toString(6, "") + mediaStream.getSrc() + FileChunk.toString(89, "") + packetSorterWindow);
			}
		}
		
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.getChars("", 30) + mediaStream.getContextStr() + Base64.getChars("", 65) + threadedNotifyEnabled);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(FileChunk.toString(120, "") + mediaStream.getContextStr() + FileChunk.toString(275, "") + flushInterval);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.getChars("", 4) + mediaStream.getContextStr() + FileChunk.toString(4, "") + timecodeDebugEnabled);
		}
	}

	/**
	 * Builds each runner at most once, on the first packet, metadata or reset; a runner not
	 * created then stays absent, since the pending flags are not set again.
	 */
	protected void initPacketizers()
	{
		if (packetizersPending)
		{
			createPacketizerRunner();
			packetizersPending = false;
		}
		
		if (dvrPending)
		{
			createDvrRunner();
			dvrPending = false;
		}

		if(transcodersPending)
		{
			createTranscoderRunner();
			transcodersPending = false;
		}
	}

	/**
	 * Only the transcoder runner receives metadata; packetizers and DVR get metadata only as
	 * ordinary data packets through newPacket.
	 */
	protected void newOnMetadata(AMFPacket metaDataPacket, long deltaTimecode,boolean setdataframe)
	{
		initPacketizers();
		
		if (transcoderRunner != null)
			transcoderRunner.handleOnMetadata(metaDataPacket, deltaTimecode, setdataframe);
	}

	/**
	 * Hands each completed packet to packetizers, then transcoders, then DVR, before the flush
	 * that publishes it to players.
	 */
	protected void newPacket(AMFPacket packet)
	{
		initPacketizers();
		
		if (packetizerRunner != null)
			packetizerRunner.handlePacket(packet);
		
		if (transcoderRunner != null)
			transcoderRunner.handlePacket(packet);
		
		if (dvrRunner != null)
			dvrRunner.handlePacket(packet);
	}
	
	protected void resetTimecodePacketizer()
	{
		initPacketizers();
		
		if (packetizerRunner != null)
			packetizerRunner.resetTimecodes();

		if (transcoderRunner != null)
			transcoderRunner.resetTimecodes();

		if (dvrRunner != null)
			dvrRunner.resetTimecodes();
	}
	
	/**
	 * Forces a flush first so packets already received reach the published list before the
	 * counters restart. It then clears queued packets, timecode trackers, codec maps and flags and
	 * replaces the sorter even if sorting is off. packetSeq and sorterSeq are left as they are, so
	 * sequence numbers keep rising across resets. The runners' timecodes are reset last.
	 */
	public void resetTimecodes()
	{	
		WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(4, "") + mediaStream.getContextStr()+Base64.getChars("", 779));
		// force the current set to flush
		flushPackets(0,true);
		
		packets.clear();
		packetSorter = new LiveReceiverPacketSorter();
		pendingKeyFrame = null;
		latestTimecode = -1;
		lastFlushTimecode = -1;
		latestRTTime = -1;
		lastFlushRTTime = -1;
		flushStartTimecode = -1;
		lastNotifyTime = -1;
		lastFlushTime = -1;
		
		lastReceivedAudioTC = -1;
		lastReceivedVideoTC = -1;
		lastReceivedDataTC = -1;
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;

		timecodeOffset = 0;
		
		maxTimecode.set(-1);
		maxTimecodeSeq.set(-1);
		
		trimStallCount = 0;
		trimmed = false;
		suppressVideo = false;
		restoreVideo = false;

		videoCodecId = -1;
		audioCodecId = -1;
		
		flushStartTime = -1;
		flushStartTimecode = -1;
		
		packetList.set(new ArrayList());
		lastKeyFrame.set(null);
		lastMetadataPacket.set(null);
		videoCodecConfigs.clear();
		videoCodecConfigCount = 0;
		lastVideoCodecConfig.set(null);

		audioCodecConfigs.clear();
		audioCodecConfigCount = 0;
		lastAudioCodecConfig.set(null);
		notifyAudioCodecInfo = true;
		notifyVideoCodecInfo = true;
		
		if (timecodeDebug != null)
			timecodeDebug = new PacketTimecodeDebug();
		
		resetTimecodePacketizer();
	}
	
	/**
	 * Reports how many bytes the packet now being assembled still needs, or the caller's default
	 * when no video packet is in progress.
	 */
	public int getVideoMissing(int defMissing)
	{
		if (videoPacket != null)
			return videoPacket.getMissing();
		return defMissing;
	}
	
	public int getDataMissing(int defMissing)
	{
		if (dataPacket != null)
			return dataPacket.getMissing();
		return defMissing;
	}
	
	public int getAudioMissing(int defMissing)
	{
		if (audioPacket != null)
			return audioPacket.getMissing();
		return defMissing;
	}
	
	/**
	 * Message types 8 and 9 are the RTMP audio and video types; the data type comes from the
	 * stream.
	 */
	private final void ensureAudioPacket(int reqSize)
	{
		if (audioPacket == null)
			audioPacket = new AMFPacket(8,src,reqSize);
	}
	private final void ensureVideoPacket(int reqSize)
	{
		if (videoPacket == null)
			videoPacket = new AMFPacket(9,src,reqSize);
	}
	private final void ensureDataPacket(int reqSize)
	{
		if (dataPacket == null)
			dataPacket = new AMFPacket(mediaStream.getDataType(),src,reqSize);
	}
	
	/**
	 * A new start while a packet is still open means the previous one never completed, so it is
	 * logged and discarded.
	 */
	public void startVideoPacket()
	{
		if (videoPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.getChars("", 3599)+mediaStream.getContextStr()+FileChunk.toString(60, ""));
			videoPacket = null; 
		}
	}
	
	/**
	 * Appends a chunk to the video packet; when addData returns 0 the packet is taken as complete
	 * and processed: license check on the first packet, codec detection, optional H.264 rewrites,
	 * codec configuration storage, timecode stamping, queueing, hand-off to runners and a
	 * non-forced flush. videoPacket is set back to null after completion even when processing
	 * throws.
	 */
	public void addVideoData(byte[] data, int offset, int length, int reqSize, long deltaTimecode)
	{
		boolean checkLicense = false;
		synchronized(licenseLock)
		{
			if (firstPacketPending)
			{
				checkLicense = true;
				firstPacketPending = false;
			}
		}
		
		if (checkLicense)
		{
			IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();

			int type = 0;
	
			// For transcoder output, a 32-bit hash of the stream's extension, name and other
			// values is compared with the stream's stored value; each step multiplies by 16777619
			// (1 + 2 + 16 + 128 + 256 + 2^24), wrapping on overflow, then XORs the byte. A match
			// requests license type 8, otherwise type 0.
			if(mediaStream.isTranscodeResult())
			{
				BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get("");
				byte bytes1[] = bi1.toByteArray();
				byte bytes2[] = (mediaStream.getExt()+""+mediaStream.getName()+""+BufferUtils.encodeHexString(bytes1)+FileChunk.toString(2835, "")).getBytes();

				int tss = Integer.MAX_VALUE;

				for (int i = 0; i < bytes2.length; i++)
					tss = (tss + (tss << 1) + (tss << 4) + (tss << 7) + (tss << 8) + (tss << 24)) ^ bytes2[i];

				if((tss & 0x7FFFFFFF) == ((MediaStream)mediaStream).getTss())
				 type = 8;
			}

			licenseHolder = mediaStream.getStreams().addLicense(mediaStream, type);

			if (licenseHolder != null)
			{
				if (!licenseHolder.isValid())
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.getChars("", 3843), appInstance.getContextStr() + "" + mediaStream.getName()));
			}
		}
		
		// With an invalid license the chunk is dropped before it is buffered, so nothing from this
		// stream reaches players or runners.
		if (licenseHolder != null && !licenseHolder.isValid())
			return;

		ensureVideoPacket(reqSize);
		if (videoPacket.addData(data, offset, length) == 0)
		{
			try
			{
				long timecode = deltaTimecode + videoTimecodeOffset;
				
				int frameCodecId = -1;
				boolean saveCodecInfo = true;
				int firstByte = 0;
				int secondByte = 0;

				// The low four bits of the first byte hold the codec id and the high four bits the
				// frame type.
				if (reqSize>=1)
				{
					firstByte = videoPacket.getFirstByte();
					frameCodecId = firstByte&0x0F;
				}
				if (reqSize>=2)
				{
					secondByte = videoPacket.getSecondByte();
				}

				// enhanced RTMP header handling
				boolean isEnhancedACVName = false;
				// Enhanced headers are recognised only in exactly two-byte packets whose first
				// byte has bits 0x50 set and whose second byte is 0 or 1; for example 0x57 passes
				// because 0x57 & 0x50 is 0x50.
				if(reqSize==2 && (firstByte&0x50)==0x50 && (secondByte==0 || secondByte==1))
				{
					isEnhancedACVName = true;
					boolean isEnhancedHeader = secondByte==0;
					boolean isMpeg2TsSequenceStart = secondByte==1;
		
					if (isEnhancedHeader)
					{
						suppressVideo = true;
						restoreVideo = false;
					}
					else if (isMpeg2TsSequenceStart)
					{
						restoreVideo = true;
					}
				}
				
				// Suppression is checked before restoreVideo clears it, so the packet that
				// triggers restoration is still dropped and the next one is kept; a dropped packet
				// is not queued at all.
				if (suppressVideo)
					saveCodecInfo = false;

				if (restoreVideo)
					suppressVideo = false;

				// Written under the video map's monitor to match getVideoCodecId.
				if (frameCodecId != -1)
				{
					synchronized(videoCodecConfigs)
					{
						videoCodecId = frameCodecId;
					}
				}
	
				if (reqSize>=2 && frameCodecId != -1)
				{
					if (frameCodecId == 7)	// H.264
					{
						// Size of each NAL length prefix, taken from the codec configuration in
						// effect at this timecode, defaulting to 4.
						int nalLen = getNALUnitSizeLength(timecode);						
						// Second byte 1 marks an H.264 NAL unit packet; more than 13 bytes are
						// needed for the header, one length prefix and a start code.
						if (!isEnhancedACVName && secondByte == 1 && reqSize>13)
						{
							byte buffer[] = videoPacket.getData();
							// Bytes 0 to 4 are the video tag header: frame type and codec, packet
							// type and a three-byte composition time.
							int bufferIdx = 5;
							
							int len = BufferUtils.byteArrayToInt(buffer, bufferIdx, nalLen);
							bufferIdx+=nalLen;
							
							// Detects a payload wrapped in a single length prefix that covers all
							// remaining bytes and begins with a 00 00 00 01 start code. The outer
							// prefix is removed and every four-byte start code is overwritten with
							// the four-byte length of the unit it starts. For a 29-byte result
							// with start codes at 5 and 19, offset 5 gets 19 - 5 - 4 = 10 and
							// offset 19 gets 29 - 19 - 4 = 6.
							if (len == reqSize-bufferIdx && 
								buffer[bufferIdx+0]==0 && 
								buffer[bufferIdx+1]==0 && 
								buffer[bufferIdx+2]==0 && 
								buffer[bufferIdx+3]==1)
							{
								// remove the length and packet type
								byte[] newBuffer = new byte [reqSize-nalLen];
								System.arraycopy(buffer, 0, newBuffer, 0, 5);
								System.arraycopy(buffer, 5+nalLen, newBuffer, 5, reqSize-(5+nalLen));
								videoPacket.setDataBuffer(newBuffer);

								// update the lengths
								int lastOff = 5;
								// Scanning starts at 9 so the start code already at offset 5 is
								// not counted again.
								for(int off=9;off<newBuffer.length-4;off++)
								{
									if (newBuffer[off+0]==0 &&
										newBuffer[off+1]==0 &&
										newBuffer[off+2]==0 &&
										newBuffer[off+3]==1)
									{
										BufferUtils.intToByteArray(off-lastOff-4, newBuffer, lastOff, 4);
										lastOff = off;
									}
								}
								
								BufferUtils.intToByteArray(newBuffer.length-lastOff-4, newBuffer, lastOff, 4);
							}
							
							// Size is read again because the buffer may have been replaced above.
							int bufferLen = videoPacket.getSize();
			
							// fix length
							if (nalLen == 4 && fixNALLengths && bufferLen>5)
							{
								try
								{
									byte fixedBuffer[] = H264Utils.fixH264VideoNALLenStartcodeMix(videoPacket.getData(), 5, videoPacket.getSize()-5, fixNALMode);
									videoPacket.setDataBuffer(fixedBuffer);
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(Base64.getChars("", -116)+e.toString());
								}
								
								bufferLen = videoPacket.getSize(); 
							}

							// fix frame type
							if (fixFrameType && bufferLen>5)
							{		
								int frameType = -1;
								
								try
								{
									frameType = H264Utils.extractFrameType(videoPacket.getData(), 5, videoPacket.getSize()-5, nalLen);
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 91)+e.toString());
								}
								
								int origVideoFrameType = FLVUtils.getFrameType(firstByte);
								
								if (	origVideoFrameType != frameType && 
										(origVideoFrameType>=1 && origVideoFrameType<=3) && 
										(frameType>=1 && frameType<=3))
								{
									byte frameBuffer[] = videoPacket.getData();
									firstByte = frameBuffer[0] = (byte)((frameBuffer[0]&0xF)|(frameType<<4));
								}
							}
							
							// insert nal config units
							if (insertConfigNALs && bufferLen>5)
							{		
								buffer = videoPacket.getData();
								int videoFrameType = FLVUtils.getFrameType(firstByte);
								
								// check if there are sps and pps in the packet
								int idrOffset = -1;
								int spsOffset = -1;
								int ppsOffset = -1;
								
								List<TmpNALPtr> nalPtrs = new ArrayList<TmpNALPtr>();
								
								int nalOffset = 5;
								while(true)
								{
									if(nalOffset+nalLen+1 > bufferLen || nalOffset+nalLen+1 > buffer.length)
										break;
									
									int nalSize = BufferUtils.byteArrayToInt(buffer, nalOffset, nalLen); 
									if (nalSize < 0 || nalSize > bufferLen-nalOffset-nalLen || nalSize > buffer.length-nalOffset-nalLen)
										break;
									// NAL unit type is the low five bits of the unit's first byte.
									byte nalType = (byte)(buffer[nalOffset+nalLen]&0x1F);
									
									if (nalType == 9)	// access unit delimiter
										idrOffset = nalOffset;
									else if (nalType == 7)	// sps
										spsOffset = nalOffset;
									else if (nalType == 8)	// pps
										ppsOffset = nalOffset;
									
									nalPtrs.add(new TmpNALPtr(buffer,nalOffset, nalSize+nalLen));
									
									nalOffset+=nalLen+nalSize;
									if (nalOffset >= bufferLen)
										break;
								}
								
								boolean modified = false;
								
								// make sure that there is an access unit delimiter at the beginning
								if (idrOffset<0)
								{
									byte[] idrBufferBuf = new byte[nalLen+2];
									idrBufferBuf[nalLen-1] = 2;
									idrBufferBuf[nalLen+0] = (byte)(0x09);
									idrBufferBuf[nalLen+1] = (byte)(0x30);
				
									if (videoFrameType == 1)
										idrBufferBuf[nalLen+1] = (byte)(0x10);
									else if (videoFrameType == 3)
										idrBufferBuf[nalLen+1] = (byte)(0x50);
									
									nalPtrs.add(0, new TmpNALPtr(idrBufferBuf,0,idrBufferBuf.length));
									
									modified = true;
								}
								
								// Key frames lacking SPS or PPS get them from the codec
								// configuration in effect at this timecode; the fixed list
								// positions 1 and 2 place them right after a delimiter at position
								// 0.
								if (videoFrameType == 1)
								{
									if (spsOffset<0 || ppsOffset<0)
									{
										// need to pre-pend the sps and pps from the codec config
										AMFPacket configPacket = getVideoCodecConfigPacket(timecode);
										if (configPacket != null)
										{
											byte[] configBuffer = configPacket.getData();
											if (configBuffer != null)
											{
												int configBufferLen = configPacket.getSize();
												
												if (configBufferLen>5)
												{
													H264CodecConfigParts avParts = H264Utils.breakApartAVCC(configBuffer, 5, configBufferLen-5);
													if (avParts.sps != null && avParts.ppss != null)
													{
														// add sps
														if (spsOffset<0)
														{
															byte[] sps = avParts.sps;
															byte[] spsBuffer = new byte[sps.length+nalLen];	
															
															BufferUtils.intToByteArray(sps.length, spsBuffer, 0, nalLen);
															spsBuffer[nalLen+0] = (byte)(0x07);
															System.arraycopy(sps, 0, spsBuffer,  nalLen, sps.length);
															nalPtrs.add(1, new TmpNALPtr(spsBuffer,0,spsBuffer.length));
															modified = true;
														}
														
														// add pps
														if (ppsOffset<0)
														{
															// Only the first PPS from the configuration is
															// inserted.
															byte[] pps = (byte[])avParts.ppss.get(0);
															byte[] ppsBuffer = new byte[pps.length+nalLen];	
															
															BufferUtils.intToByteArray(pps.length, ppsBuffer, 0, nalLen);
															ppsBuffer[nalLen+0] = (byte)(0x08);
															System.arraycopy(pps, 0, ppsBuffer,  nalLen, pps.length);
															nalPtrs.add(2, new TmpNALPtr(ppsBuffer,0,ppsBuffer.length));
															modified = true;
														}
													}
												}
											}
										}
									}
								}
								
								// Rebuilds the payload as the original five-byte header followed
								// by every NAL slice in list order; the old buffer stays readable
								// because buffer still points to it.
								if (modified)
								{
									int newBufferLen = 5;
									
									for(TmpNALPtr nalPtr:nalPtrs)
										newBufferLen += nalPtr.len;
									
									byte[] newBuffer = new byte[newBufferLen];
									videoPacket.setDataBuffer(newBuffer);
									bufferLen = videoPacket.getSize();

									int dstOffset = 0;
									System.arraycopy(buffer, 0, newBuffer, dstOffset, 5);
									dstOffset+=5;
									
									for(TmpNALPtr nalPtr:nalPtrs)
									{
										System.arraycopy(nalPtr.buffer, nalPtr.offset, newBuffer, dstOffset, nalPtr.len);
										dstOffset+=nalPtr.len;
									}
								}
							}
							
							// notify SEI listeners
							if (!mediaStream.isVideoH264SEIListenerEmpty())
							{
								H264SEIMessages seiMessages = H264SEIMessages.extractSEIMessages(videoPacket, nalLen);
								if (seiMessages != null)
								{
									mediaStream.notifyVideoH264Packet(videoPacket, seiMessages);
									if (seiMessages.isModified())
										seiMessages.injectSEIMessages(videoPacket, nalLen);
								}
							}
						}
						
						// Second byte 0 marks a sequence header: it is stored under its timecode
						// so lookups at that timecode and later find it, and codec info is
						// reported every time one arrives.
						if (!isEnhancedACVName && secondByte==0)
						{
							synchronized(videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(timecode), videoPacket);
								lastVideoCodecConfig.set(videoPacket);
								videoCodecConfigCount = videoCodecConfigs.size();
							}
							notifyCodecInfoVideo(frameCodecId, videoPacket);
						}
					}
					else if (frameCodecId == 11)	// MPEG-2
					{
						if (!isEnhancedACVName && secondByte==0)
						{
							synchronized(videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(timecode), videoPacket);
								lastVideoCodecConfig.set(videoPacket);
								videoCodecConfigCount = videoCodecConfigs.size();
							}
							notifyCodecInfoVideo(frameCodecId, videoPacket);
						}	
					}
					else if (frameCodecId == 8)	// WebM
					{
						if (!isEnhancedACVName && secondByte==0)
						{
							synchronized(videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(timecode), videoPacket);
								lastVideoCodecConfig.set(videoPacket);
								videoCodecConfigCount = videoCodecConfigs.size();
							}
							notifyCodecInfoVideo(frameCodecId, videoPacket);
						}	
					}
					else if (frameCodecId == 10)	// MPEG-4
					{
						if (!isEnhancedACVName && secondByte==0)
						{
							synchronized(videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(timecode), videoPacket);
								lastVideoCodecConfig.set(videoPacket);
								videoCodecConfigCount = videoCodecConfigs.size();
							}
							notifyCodecInfoVideo(frameCodecId, videoPacket);
						}	
					}
					else
					{
						// clear the codec config if it changes
						if (lastVideoCodecConfig.get() != null)
						{
							synchronized(videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(timecode), null);
								lastVideoCodecConfig.set(null);
								videoCodecConfigCount = videoCodecConfigs.size();
							}
						}
						
						if (notifyVideoCodecInfo)
						{
							notifyCodecInfoVideo(frameCodecId, videoPacket);
							notifyVideoCodecInfo = false;
						}
	
					}
				}
				
				// Delta from the previous kept video packet, 0 for the first; for example 1033
				// after 1000 gives 33.
				long deltaTC = lastReceivedVideoTC==-1 ? 0 : timecode-lastReceivedVideoTC;

				if (saveCodecInfo)
				{
					packetSeq++;
					
					lastReceivedVideoTC = timecode;
					
					// maxTimecode follows new highs but is also replaced once more than 10 packets
					// have passed since it was last set, so it can fall after timecodes jump back:
					// a maximum of 5000 set at seq 100 gives way to 200 at seq 111.
					if (packetSeq-maxTimecodeSeq.get()>10 || timecode>maxTimecode.get())
					{
						maxTimecode.set(timecode);
						maxTimecodeSeq.set(packetSeq);
					}
					
					videoPacket.setTimecodes(deltaTC,timecode);
					
					// The first 30 packets set the baseline; later packets log the expected
					// arrival time minus now, positive when the packet arrives earlier than the
					// baseline predicts.
					if (timecodeDebug != null)
					{
						long nowTime = System.currentTimeMillis();
						if (timecodeDebug.videoCount<30)
						{
							timecodeDebug.videoWallTime = nowTime;
							timecodeDebug.videoTimecode = timecode;
							timecodeDebug.videoCount++;
						}
						else
						{
							String firstByteStr = StringUtils.intToHexStr(videoPacket.getFirstByte() & 0xFF, 2);
							String packetSizeStr = StringUtils.intToStr(reqSize, 5);
							long delta = timecodeDebug.videoWallTime + (timecode - timecodeDebug.videoTimecode) - nowTime;
							String deltaStr = delta + "";
							if (delta > 0)
								deltaStr = " " + delta;
							String timecodeStr = timecode + "";
							String timecodeDeltaStr = deltaTC + "";
							
							String debugLine = Base64.getChars("", 855)+mediaStream.getContextStr()+Base64.getChars("", 45)+firstByteStr+FileChunk.toString(103, "")+packetSizeStr+Base64.getChars("", 85)+timecodeStr+""+timecodeDeltaStr+FileChunk.toString(1701, "")+nowTime+""+deltaStr;

							if (debugEnabled)
							{
								WMSLoggerFactory.getLogger(null).debug(debugLine);
							}
							else
							{
								WMSLoggerFactory.getLogger(null).info(debugLine);
							}
						}
					}
					
					// With the sorter on, sequence numbers are assigned when the sorter releases
					// packets at flush time.
					if (packetSorterEnabled)
						packetSorter.addVideo(videoPacket, System.currentTimeMillis());
					else
					{
						videoPacket.setSeq(packetSeq);
						packets.add(videoPacket);
					} 
				
					// track the latest key frame
					if (FLVUtils.isVideoKeyFrame(videoPacket))
					{
						pendingKeyFrame = videoPacket;
						if (logKeyFrameTimecodes)
						{
							long rtTimecode = videoPacket.getAbsTimecode();
							long rtTimecodeOrig = rtTimecode;
							
							// For H.264 the logged value also adds the three-byte composition time
							// from bytes 2 to 4.
							if (frameCodecId == 7 && reqSize>=5)
							{
								rtTimecode += BufferUtils.byteArrayToLong(videoPacket.getData(), 2, 3);
							}
							
							WMSLoggerFactory.getLogger(null).info(Base64.getChars("", 4)+mediaStream.getContextStr()+FileChunk.toString(171, "")+rtTimecodeOrig+FileChunk.toString(52, "")+rtTimecode);
						}
					}
	
					// Runners see the packet before the flush publishes it to players.
					newPacket(videoPacket);
					flushPackets(timecode,false);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(5, "")+mediaStream.getContextStr()+FileChunk.toString(1, "")+e.toString());
			}

			videoPacket = null;
		}
	}
	
	/**
	 * Builds audio codec details from a configuration packet and passes them to the stream's
	 * listeners. AAC configuration starts after the two header bytes, MP3 is read from the
	 * four-byte frame header after the first byte, and codec 9 is parsed from offset 2; any other
	 * codec reports only its id. Parse failures are logged, and nothing is reported when no
	 * details result.
	 */
	public void notifyCodecInfoAudio(int frameCodecId, AMFPacket amfPacket)
	{
		MediaCodecInfoAudio codecInfo = null;
		
		if (frameCodecId == 10)	// AAC
		{
			try
			{
				byte[] body = amfPacket.getData();
				int bodyOffset = 2;
				AACFrame frameAtomData = AACUtils.decodeAACCodecConfig(body, bodyOffset);
				if (frameAtomData != null)
				{
					byte[] codecConfig = new byte [body.length-bodyOffset];
					System.arraycopy(body, bodyOffset, codecConfig, 0, codecConfig.length);
					codecInfo = new MediaCodecInfoAudio();
					codecInfo.setCodecId(10);
					codecInfo.setAudioObjectType(frameAtomData.getProfileObjectType());
					codecInfo.setAudioSamplesPerFrame(frameAtomData.getSampleCount());
					codecInfo.setAudioChannels(frameAtomData.getChannels());
					codecInfo.setAudioSampleFrequency(frameAtomData.getSampleRate());
					codecInfo.setCodecConfig(codecConfig);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.toString(833, "") + mediaStream.getContextStr() + Base64.getChars("", 93) + e.toString());
			}			
		}
		else if (frameCodecId == 2)	// MP3
		{
			try
			{
				byte[] body = amfPacket.getData();
				int bodySize = body.length;
				int mp3Offset = 1; 
	
				// At least five bytes after the header byte are required before reading the
				// four-byte MP3 frame header.
				if(bodySize-mp3Offset > 4)
				{
					byte [] buffer = new byte[4];
					MP3HeaderData header = new MP3HeaderData();
					
					System.arraycopy(body, mp3Offset, buffer, 0, 4);
					
					int mp3head = MP3BufferedDecoder.syncHeader((byte)0,buffer,header);
					if (mp3head != 0)
					{
						MP3BufferedDecoder.decodeHeader(mp3head, 0, header);
	
						// Mode 3 is single channel; every other mode counts as two channels.
						int audioChannels = 2;
						switch(header.h_mode)
						{
							case 0:		// Stereo
								audioChannels = 2;
								break;
							case 1:		// Joint stereo (Stereo)
								audioChannels = 2;
								break;
							case 2:		// Dual channel (Stereo)
								audioChannels = 2;
								break;
							case 3:		// Single channel (Mono)
								audioChannels = 1;
								break;
						}
	
						codecInfo = new MediaCodecInfoAudio();
						codecInfo.setCodecId(2);
						codecInfo.setAudioObjectType(MP3Utils.layerToObjectType(header.h_layer));
						codecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(header));
						codecInfo.setAudioChannels(audioChannels);
						codecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(header));
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 1599)+mediaStream.getContextStr()+Base64.getChars("", 69)+e.toString());
			}			
		}
		else if (frameCodecId == 9)	// WebM
		{
			try
			{
				byte[] body = amfPacket.getData();
				int bodyOffset = 2;
				codecInfo = WebMUtils.webmTrackToAudioCodecConfig(body, bodyOffset, body.length-bodyOffset);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 6)+mediaStream.getContextStr()+Base64.getChars("", 67)+e.toString());
			}			
		}
		else
		{
			codecInfo = new MediaCodecInfoAudio();
			codecInfo.setCodecId(frameCodecId);
		}
	
		if (codecInfo != null)
		{
			try
			{
				mediaStream.notifyActionOnCodecInfoAudio(codecInfo);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 5)+mediaStream.getContextStr()+FileChunk.toString(24, "")+e.toString());
			}
		}
	}
	
	/**
	 * Builds video codec details from a configuration packet, whose configuration bytes start
	 * after the five-byte header, and passes them to the stream's listeners. H.264, MPEG-4 and
	 * MPEG-2 fill profile, level, sizes and frame rate; codec 8 is parsed as a track description;
	 * any other codec reports only its id.
	 */
	public void notifyCodecInfoVideo(int frameCodecId, AMFPacket amfPacket)
	{
		MediaCodecInfoVideo codecInfo = null;
		
		if (frameCodecId == 7)	// H.264
		{
			try
			{
				byte[] body = amfPacket.getData();	
				H264CodecConfigInfo h264Info = H264Utils.decodeAVCC(body, 5);
				if (h264Info != null)
				{
					codecInfo = new MediaCodecInfoVideo();
					
					byte[] codecConfig = new byte [body.length-5];
					System.arraycopy(body, 5, codecConfig, 0, codecConfig.length);
					
					codecInfo.setCodecId(frameCodecId);
					codecInfo.setVideoLevel(h264Info.levelIDC);
					codecInfo.setVideoProfile(h264Info.profileIDC);
					
					codecInfo.setVideoWidth(h264Info.width);
					codecInfo.setVideoHeight(h264Info.height);
					
					codecInfo.setDisplayWidth(h264Info.displayWidth);
					codecInfo.setDisplayHeight(h264Info.displayHeight);

					codecInfo.setFrameRate(h264Info.frameRate);
					codecInfo.setCodecConfig(codecConfig);
				}
			}
			catch(Exception e)
			{		
				WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 2223)+mediaStream.getContextStr()+FileChunk.toString(5, "")+e.toString());
			}
		}
		else if (frameCodecId == 8)	// WebM
		{
			try
			{
				byte[] body = amfPacket.getData();	
				codecInfo = WebMUtils.webmTrackToVideoCodecConfig(body, 5, body.length-5);
			}
			catch(Exception e)
			{		
				WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 56)+mediaStream.getContextStr()+FileChunk.toString(5, "")+e.toString());
			}
		}
		else if (frameCodecId == 10)	// MPEG-4
		{
			try
			{
				byte[] body = amfPacket.getData();	
				MPEG4CodecConfigInfo mpeg4Info = MPEG4Utils.decodeConfigBytes(body, 5, body.length-5);
				if (mpeg4Info != null)
				{
					codecInfo = new MediaCodecInfoVideo();
					
					byte[] codecConfig = new byte [body.length-5];
					System.arraycopy(body, 5, codecConfig, 0, codecConfig.length);
					
					codecInfo.setCodecId(frameCodecId);
					codecInfo.setVideoLevel(mpeg4Info.level);
					codecInfo.setVideoProfile(mpeg4Info.profile);
					
					codecInfo.setVideoWidth(mpeg4Info.frameWidth);
					codecInfo.setVideoHeight(mpeg4Info.frameHeight);

					codecInfo.setDisplayWidth(mpeg4Info.displayWidth);
					codecInfo.setDisplayHeight(mpeg4Info.displayHeight);

					codecInfo.setFrameRate(mpeg4Info.frameRate);
					codecInfo.setCodecConfig(codecConfig);
				}
			}
			catch(Exception e)
			{		
				WMSLoggerFactory.getLogger(null).error(FileChunk.toString(3, "")+mediaStream.getContextStr()+FileChunk.toString(391, "")+e.toString());
			}
		}
		else if (frameCodecId == 11)	// MPEG-2
		{
			try
			{
				byte[] body = amfPacket.getData();	
				MPEG2CodecConfigInfo mpeg2Info = MPEG2Utils.decodeConfigBytes(body, 5, body.length-5);
				if (mpeg2Info != null)
				{
					codecInfo = new MediaCodecInfoVideo();
					
					byte[] codecConfig = new byte [body.length-5];
					System.arraycopy(body, 5, codecConfig, 0, codecConfig.length);
					
					codecInfo.setCodecId(frameCodecId);
					codecInfo.setVideoLevel(mpeg2Info.level);
					codecInfo.setVideoProfile(mpeg2Info.profile);
					
					codecInfo.setVideoWidth(mpeg2Info.frameWidth);
					codecInfo.setVideoHeight(mpeg2Info.frameHeight);

					codecInfo.setDisplayWidth(mpeg2Info.displayWidth);
					codecInfo.setDisplayHeight(mpeg2Info.displayHeight);

					codecInfo.setFrameRate(mpeg2Info.frameRate);
					codecInfo.setCodecConfig(codecConfig);
				}
			}
			catch(Exception e)
			{		
				WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 135)+mediaStream.getContextStr()+FileChunk.toString(2, "")+e.toString());
			}
		}
		else
		{
			codecInfo = new MediaCodecInfoVideo();
			codecInfo.setCodecId(frameCodecId);
		}
		
		if (codecInfo != null)
		{
			try
			{
				mediaStream.notifyActionOnCodecInfoVideo(codecInfo);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.toString(3, "")+mediaStream.getContextStr()+Base64.getChars("", -43)+e.toString());
			}
		}
	}
	
	/**
	 * Discards an unfinished data packet with a warning when a new one starts.
	 */
	public void startDataPacket()
	{
		if (dataPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.getChars("", 4)+mediaStream.getContextStr()+Base64.getChars("", 87));
			dataPacket = null; 
		}
	}

	/**
	 * Assembles a data message and, when it is metadata, merges it with the previous metadata and
	 * reports the merged result. A wrapper event name at the head switches merging on and removes
	 * itself; the merged object holds the old keys first, so new values override them. The packet
	 * is queued with a forced flush unless it was a wrapped metadata packet that neither
	 * keepMetadata nor replaceDataPacket keeps.
	 */
	public void addDataData(byte[] data, int offset, int length, int reqSize, long deltaTimecode)
	{
		boolean checkLicense = false;
		synchronized(licenseLock)
		{
			if (firstPacketPending)
			{
				checkLicense = true;
				firstPacketPending = false;
			}
		}
		
		if (checkLicense)
		{
			IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();

			int type = 0;
	
			if(mediaStream.isTranscodeResult())
			{
				BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get("");
				byte bytes1[] = bi1.toByteArray();
				byte bytes2[] = (mediaStream.getExt()+""+mediaStream.getName()+""+BufferUtils.encodeHexString(bytes1)+FileChunk.toString(58, "")).getBytes();

				int tss = Integer.MAX_VALUE;

				for (int i = 0; i < bytes2.length; i++)
					tss = (tss + (tss << 1) + (tss << 4) + (tss << 7) + (tss << 8) + (tss << 24)) ^ bytes2[i];

				if((tss & 0x7FFFFFFF) == ((MediaStream)mediaStream).getTss())
				 type = 8;
			}

			licenseHolder = mediaStream.getStreams().addLicense(mediaStream, type);

			if (licenseHolder != null)
			{
				if (!licenseHolder.isValid())
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.getChars("", 32), appInstance.getContextStr() + "" + mediaStream.getName()));
			}
		}
		
		if (licenseHolder != null && !licenseHolder.isValid())
			return;

		ensureDataPacket(reqSize);
		if (dataPacket.addData(data, offset, length) == 0)
		{
			boolean setdataframe = false;
			boolean saveDataPacket = true;
			
			try
			{
				byte bufData[] = dataPacket.getData();
				if (bufData != null && bufData.length>0)
				{
					// see if the first byte is zero
					int offset1 = 0;
					// A leading zero byte is skipped before parsing.
					if (bufData[0] == 0)
						offset1++;
					
					AMFDataList dataList = new AMFDataList(bufData,offset1,bufData.length-offset1);
					if (dataList.size()>1)
					{
						if (dataList.get(0).getType() == 2)	// string
						{
							String eventName = dataList.getString(0);
							boolean mergeOnMetaData = mediaStream.isMergeOnMetadata();
							
							// Matching the wrapper name marks the message as a set-data-frame,
							// forces merging and removes the name so the next entry is read as the
							// event.
							if (eventName.equals(FileChunk.toString(4, "")))
							{
								setdataframe = true;
								saveDataPacket = keepMetadata;
								mergeOnMetaData = true;
								dataList.remove(0);
							}
							
							if (dataList.size()>1)
							{
								if (dataList.get(0).getType() == 2)	// string
								{
									eventName = dataList.getString(0);
									// The event name is compared without regard to case, and only
									// an object or mixed-array value is merged.
									if (eventName.equalsIgnoreCase(FileChunk.toString(-20, "")))
									{
										int dataType = dataList.get(1).getType();
										if (dataType == AMFData.DATA_TYPE_OBJECT || dataType == AMFData.DATA_TYPE_MIXED_ARRAY)
										{
											AMFDataObj amfObj = new AMFDataObj();

											if (mergeOnMetaData)
											{
												AMFPacket lastMetaDataPacket = lastMetadataPacket.get();
												if (lastMetaDataPacket != null)
												{
													AMFDataList existingList = null;
													try
													{
														// A previous metadata packet that cannot be parsed
														// is ignored and merging starts empty.
														existingList = new AMFDataList(lastMetaDataPacket.getData());
													}
													catch(Exception ex)
													{
														// ignore parse errors here
													}

													if (existingList != null && existingList.size() > 1)
													{
														int existingDataType = existingList.get(1).getType();
														if (existingDataType == AMFData.DATA_TYPE_OBJECT)
														{
															AMFDataObj amfObjMerge = (AMFDataObj)existingList.get(1);
															for(String key : amfObjMerge.getKeys())
																amfObj.put(key, amfObjMerge.get(key));
														}
														else if (existingDataType == AMFData.DATA_TYPE_MIXED_ARRAY)
														{
															AMFDataMixedArray amfArrayMerge = (AMFDataMixedArray)existingList.get(1);
															for(String key : amfArrayMerge.getKeys())
																amfObj.put(key, amfArrayMerge.get(key));
														}
													}
												}
											}
											
											// copy the object
											if (dataType == AMFData.DATA_TYPE_OBJECT)
											{
												AMFDataObj amfObjAppend = (AMFDataObj)dataList.get(1);
												for(String key : amfObjAppend.getKeys())
													amfObj.put(key, amfObjAppend.get(key));
											}
											else if (dataType == AMFData.DATA_TYPE_MIXED_ARRAY)
											{
												AMFDataMixedArray amfArrayAppend = (AMFDataMixedArray)dataList.get(1);
												for(String key : amfArrayAppend.getKeys())
													amfObj.put(key, amfArrayAppend.get(key));
											}
											
											// create new array with merged meta data
											AMFDataList newDataList = new AMFDataList();
											newDataList.add(new AMFDataItem(Base64.getChars("", 46)));
											newDataList.add(amfObj);
											
											// create byte array
											byte[] newDataByteArray = newDataList.serialize();
											
											// create new packet
											AMFPacket newMetaDataPacket = new AMFPacket(18, 0, newDataByteArray.length);
											newMetaDataPacket.addData(newDataByteArray, 0, newDataByteArray.length);
											
											// notify listeners and the transcoders of the merged meta data
											mediaStream.notifyActionOnMetaData(newMetaDataPacket);
											newOnMetadata(newMetaDataPacket,deltaTimecode,setdataframe);
											lastMetadataPacket.set(newMetaDataPacket);
											
											if (replaceDataPacket)
											{
												// replace data packet with the merged version
												dataPacket.setDataBuffer(newDataByteArray);
												saveDataPacket = true;
											}
										}
									}
								}
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(FileChunk.toString(82, "")+e.toString());
			}
			
			try
			{
				if (saveDataPacket)
				{
					// Data timecodes get no offset, and data packets do not update maxTimecode.
					long deltaTC = lastReceivedDataTC==-1 ? 0 : deltaTimecode-lastReceivedDataTC;
					
					lastReceivedDataTC = deltaTimecode;
					
					packetSeq++;
					dataPacket.setTimecodes(deltaTC,deltaTimecode);
					
					if (packetSorterEnabled)
						packetSorter.addData(dataPacket, System.currentTimeMillis());
					else
					{
						dataPacket.setSeq(packetSeq);
						packets.add(dataPacket);
					} 
				
					newPacket(dataPacket);
					// Data is flushed at once rather than waiting for the flush interval.
					flushPackets(deltaTimecode, true);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 391)+mediaStream.getContextStr()+Base64.getChars("", 50)+e.toString());
			}

			dataPacket = null;
		}
	}
	
	/**
	 * True when the high nibble is 10, as in 0xAF.
	 */
	public boolean isAAC(int frameCodec)
	{
		return (frameCodec&0xF0)==0xA0;
	}
	
	/**
	 * True when the low nibble is 7, as in 0x17 or 0x27.
	 */
	public boolean isH264(int frameCodec)
	{
		return (frameCodec&0x0F)==0x07;	
	}

	public void startAudioPacket()
	{
		if (audioPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.getChars("", 205)+mediaStream.getContextStr()+FileChunk.toString(3969, ""));
			audioPacket = null; 
		}
	}
	
	/**
	 * Audio counterpart of addVideoData: the codec id is the first byte's high nibble, and packets
	 * with codec 10 or 9 and second byte 0 are stored as configuration under their timecode. Every
	 * completed audio packet, configuration included, is queued, since nothing here clears
	 * saveCodecInfo. Other codecs add a null configuration marker and report codec info once.
	 */
	public void addAudioData(byte[] data, int offset, int length, int reqSize, long deltaTimecode)
	{
		boolean checkLicense = false;
		synchronized(licenseLock)
		{
			if (firstPacketPending)
			{
				checkLicense = true;
				firstPacketPending = false;
			}
		}
		
		if (checkLicense)
		{
			IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();

			int type = 0;
	
			if(mediaStream.isTranscodeResult())
			{
				BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get("");
				byte bytes1[] = bi1.toByteArray();
				byte bytes2[] = (mediaStream.getExt()+""+mediaStream.getName()+""+BufferUtils.encodeHexString(bytes1)+FileChunk.toString(34, "")).getBytes();

				int tss = Integer.MAX_VALUE;

				for (int i = 0; i < bytes2.length; i++)
					tss = (tss + (tss << 1) + (tss << 4) + (tss << 7) + (tss << 8) + (tss << 24)) ^ bytes2[i];

				if((tss & 0x7FFFFFFF) == ((MediaStream)mediaStream).getTss())
				 type = 8;
			}

			licenseHolder = mediaStream.getStreams().addLicense(mediaStream, type);

			if (licenseHolder != null)
			{
				if (!licenseHolder.isValid())
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.getChars("", 3), appInstance.getContextStr() + "" + mediaStream.getName()));
			}
		}
		
		if (licenseHolder != null && !licenseHolder.isValid())
			return;

		ensureAudioPacket(reqSize);
		if (this.audioPacket.addData(data, offset, length) == 0)
		{
			try
			{	
				long timecode = deltaTimecode + audioTimecodeOffset;
				
				int frameCodecId = -1;
				boolean saveCodecInfo = true;
				int secondByte = 0;
				
				if (reqSize>=1)
				{
					int firstByte = this.audioPacket.getFirstByte();
					frameCodecId = (firstByte >> 4) & 0x0F;
				}
				if (reqSize>=2)
				{
					secondByte = this.audioPacket.getSecondByte();
				}

				if (frameCodecId != -1)
				{
					synchronized(audioCodecConfigs)
					{
						audioCodecId = frameCodecId;
					}
				}
				
				if (reqSize>=2)
				{
					if (frameCodecId != -1)
					{
						if (frameCodecId == 10)	// AAC
						{
							if (secondByte==0)
							{
								saveCodecInfo = true;
								synchronized(audioCodecConfigs)
								{
									audioCodecConfigs.put(new Long(timecode), this.audioPacket);
									lastAudioCodecConfig.set(this.audioPacket);
									audioCodecConfigCount = audioCodecConfigs.size();
								}
								notifyCodecInfoAudio(frameCodecId,this.audioPacket);
								notifyAudioCodecInfo = false;
							}
						}
						else if (frameCodecId == 9)	// WebM
						{
							if (secondByte==0)
							{
								saveCodecInfo = true;
								synchronized(audioCodecConfigs)
								{
									audioCodecConfigs.put(new Long(timecode), this.audioPacket);
									lastAudioCodecConfig.set(this.audioPacket);
									audioCodecConfigCount = audioCodecConfigs.size();
								}
								notifyCodecInfoAudio(frameCodecId,this.audioPacket);
								notifyAudioCodecInfo = false;
							}
						}
						else
						{
							// clear the codec config if it changes
							if (lastAudioCodecConfig.get() != null)
							{
								synchronized(audioCodecConfigs)
								{
									audioCodecConfigs.put(new Long(timecode), null);
									lastAudioCodecConfig.set(null);
									audioCodecConfigCount = audioCodecConfigs.size();
								}
							}
	
							if (notifyAudioCodecInfo)
							{
								notifyCodecInfoAudio(frameCodecId,this.audioPacket);
								notifyAudioCodecInfo = false;
							}
						}
					}
				}
				
				// Delta from the previous kept audio packet, 0 for the first.
				long deltaTC = lastReceivedAudioTC==-1 ? 0 : timecode-lastReceivedAudioTC;
				
				if (saveCodecInfo)
				{
					packetSeq++;
					
					lastReceivedAudioTC = timecode;
					
					if (packetSeq-maxTimecodeSeq.get()>10 || timecode>maxTimecode.get())
					{
						maxTimecode.set(timecode);
						maxTimecodeSeq.set(packetSeq);
					}
					
					this.audioPacket.setTimecodes(deltaTC,timecode);
					
					if (timecodeDebug != null)
					{
						long nowTime = System.currentTimeMillis();
						if (timecodeDebug.audioCount<30)
						{
							timecodeDebug.audioWallTime = nowTime;
							timecodeDebug.audioTimecode = timecode;
							timecodeDebug.audioCount++;
						}
						else
						{
							String firstByteStr = StringUtils.intToHexStr(this.audioPacket.getFirstByte() & 0xFF, 2);
							String packetSizeStr = StringUtils.intToStr(reqSize, 5);
							long delta = timecodeDebug.audioWallTime + (timecode - timecodeDebug.audioTimecode) - nowTime;
							String deltaStr = delta + "";
							if (delta > 0)
								deltaStr = " " + delta;
							String timecodeStr = timecode + "";
							String timecodeDeltaStr = deltaTC + "";

							String debugLine = Base64.getChars("", 22)+mediaStream.getContextStr()+Base64.getChars("", 69)+firstByteStr+FileChunk.toString(6, "")+packetSizeStr+FileChunk.toString(99, "")+timecodeStr+""+timecodeDeltaStr+FileChunk.toString(87, "")+nowTime+""+deltaStr;
							
							if (debugEnabled)
							{
								WMSLoggerFactory.getLogger(null).debug(debugLine);
							}
							else
							{
								WMSLoggerFactory.getLogger(null).info(debugLine);
							}
						}
					}
					
					if (packetSorterEnabled)
						packetSorter.addAudio(this.audioPacket, System.currentTimeMillis());
					else
					{
						this.audioPacket.setSeq(packetSeq);
						packets.add(this.audioPacket);
					} 
	
					newPacket(this.audioPacket);
					flushPackets(timecode,false);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(6, "")+mediaStream.getContextStr()+Base64.getChars("", 1221)+e.toString());
			}

			
			this.audioPacket = null;
		}
	}
		
	/**
	 * Counts the published list only; packets still queued for the next flush are not included.
	 */
	public int getPacketCount()
	{
		return packetList.get().size();
	}

	/**
	 * Returns -1 when the published list is empty.
	 */
	public long getLastPacketTC()
	{
		long lastPacketTC = -1;
		List playpackets = packetList.get();
		int packetCount = playpackets.size();
		if(packetCount > 0)
		{
			AMFPacket packet = (AMFPacket)playpackets.get(packetCount-1);
			lastPacketTC = packet.getAbsTimecode();
		}
		return lastPacketTC;
	}
	
	public long getFirstPacketTC()
	{
		long firstPacketTC = -1;
		List playpackets = packetList.get();
		if(playpackets.size() > 0)
		{
			AMFPacket packet = (AMFPacket)playpackets.get(0);
			firstPacketTC = packet.getAbsTimecode();
		}
		return firstPacketTC;
	}
	
	public AMFPacket getLastPacket()
	{
		List playpackets = packetList.get();
		int packetCount = playpackets.size();
		return packetCount > 0 ? (AMFPacket)playpackets.get(packetCount-1) : null;
	}
	
	/**
	 * Records the flushed timecodes as sent and returns the published list object itself rather
	 * than a copy.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		lastSentAudioTC = lastFlushAudioTC;
		lastSentVideoTC = lastFlushVideoTC;
		lastSentDataTC = lastFlushDataTC;

		return (List<AMFPacket>)packetList.get();
	}
	
	/**
	 * Builds the next published list: the current list plus new packets, either those the sorter
	 * releases within its window (given fresh sequence numbers, latest key frame remembered) or
	 * the queued ones (pending key frame promoted). The list is trimmed, flushed timecodes
	 * recorded, the list published, threaded notification triggered, and drift recomputed.
	 * Example: a first flush at wall 10000 with stream 0 and a later one at wall 15000 with stream
	 * 4800 give an offset of 200.
	 */
	private final void flushPackets(long deltaTimecode,boolean force,long nowTime)
	{
		List newlist = new ArrayList();
		newlist.addAll(packetList.get());

		int normalPacketCount = 0;
		
		if (packetSorterEnabled)
		{
			List<AMFPacket> deliverList = packetSorter.getPackets(nowTime, packetSorterWindow);
			AMFPacket lastKeyFrame = null;
			for(AMFPacket packet:deliverList)
			{
				sorterSeq++;
				packet.setSeq(sorterSeq);
				if (FLVUtils.isVideoKeyFrame(packet))
					lastKeyFrame = packet;
				
				newlist.add(packet);
				normalPacketCount++;
			}
			if (lastKeyFrame != null)
				this.lastKeyFrame.set(lastKeyFrame);
		}
		else
		{
			newlist.addAll(packets);
			normalPacketCount = packets.size();
			packets.clear();
			
			if (pendingKeyFrame != null)
			{
				lastKeyFrame.set(pendingKeyFrame);
				pendingKeyFrame = null;
			}
		}

		// Trimming happens before publication, so readers never see packets beyond the latency
		// limit.
		trim(newlist);
		int listCount = newlist.size();
		
		// only update the timecodes sent for the flush
		lastFlushAudioTC = lastReceivedAudioTC;
		lastFlushVideoTC = lastReceivedVideoTC;
		lastFlushDataTC = lastReceivedDataTC;
		
		packetList.set(newlist);
		
		if (threadedNotifyEnabled)
		{
			notifyThreadedNotify();
		}
		
		long timecodeOffset = 0;
		if (flushStartTime == -1)
		{
			flushStartTime = nowTime;
			flushStartTimecode = latestTimecode;
		}
		else
		{
			long currTimeDelta = nowTime - flushStartTime;
			long currTimecodeDelta = latestTimecode - flushStartTimecode;
			timecodeOffset = currTimeDelta-currTimecodeDelta;
		}
		
		this.timecodeOffset = timecodeOffset;
		
		if (timecodeDebug != null)
		{
			long lastSeq = 0;
			int listSize = newlist.size();
			if (newlist.size()>0)
				lastSeq = ((AMFPacket)newlist.get(listSize-1)).getSeq();
			
			long flushDelta = 0;
			
			if (timecodeDebug.lastFlushTime>=0)
				flushDelta = nowTime - timecodeDebug.lastFlushTime;
				
			timecodeDebug.lastFlushTime = nowTime;
			
			String debugStr = FileChunk.toString(55, "")+mediaStream.getContextStr()+FileChunk.toString(-36, "")+threadedNotifyEnabled+Base64.getChars("", 44)+normalPacketCount+FileChunk.toString(6, "")+listCount+Base64.getChars("", 3)+timecodeOffset+Base64.getChars("", -23)+nowTime+""+flushDelta+FileChunk.toString(1225, "")+lastSeq;
			
			if (debugEnabled)
			{
				WMSLoggerFactory.getLogger(null).debug(debugStr);
			}
			else
			{
				WMSLoggerFactory.getLogger(null).info(debugStr);
			}
		}
	}
	
	/**
	 * Decides whether to flush: forced calls always flush; otherwise a flush happens once the
	 * stream timecode or the wall clock has moved flushInterval past the last flush. Both marks
	 * start at the first packet's values, so that packet alone never triggers a flush. With an
	 * interval of 50 and last flush at 1000, a packet at 1040 arriving within 50 ms waits and one
	 * at 1050 flushes.
	 */
	private final void flushPackets(long deltaTimecode,boolean force)
	{
		boolean doflush = force;
				
		long nowTime = System.currentTimeMillis();
		
		synchronized(flushLock)
		{	
			long threshold = flushInterval;
			
			if (!doflush)
			{
				latestTimecode = deltaTimecode > latestTimecode ? deltaTimecode : latestTimecode; 
				lastFlushTimecode = lastFlushTimecode == -1 ? latestTimecode : lastFlushTimecode;
	
				latestRTTime = nowTime;
				lastFlushRTTime = lastFlushRTTime == -1 ? latestRTTime : lastFlushRTTime;
	
				// Either clock can trigger the flush, so a stalled timecode still flushes on
				// wall-clock time and a burst of old data flushes on timecode.
				doflush = (latestTimecode >= (lastFlushTimecode + threshold)) || (latestRTTime >= (lastFlushRTTime + threshold));
				if (debugEnabled)
					WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", -31)+mediaStream.getContextStr()+Base64.getChars("", 301)+doflush+""+threadedNotifyEnabled+""+threshold+Base64.getChars("", 3)+latestTimecode+""+(lastFlushTimecode+threshold)+FileChunk.toString(-9, "")+latestRTTime+""+(lastFlushRTTime+threshold));
				
				if (doflush)
				{
					lastFlushTimecode = latestTimecode;
					lastFlushRTTime = latestRTTime;
				}
			}
			
			if (doflush)
				flushPackets(deltaTimecode,force,nowTime);
		}
	}
	
	public AMFPacket getLastKeyFrame()
	{
		return lastKeyFrame.get();
	}
	
	/**
	 * Drops head packets older than the newest timecode minus maximumLiveLatency: with newest
	 * 20000 and latency 8000, head packets below 12000 go. After three calls that remove nothing,
	 * it also removes every packet up to the last one below that limit and then caps the count by
	 * maximumPacketsPerSecond. Finally it prunes old codec configurations once a map holds more
	 * than 10.
	 */
	public void trim(List<AMFPacket> newlist)
	{	
		int listCount = newlist.size();
		if(listCount==0)
			return;
		
		int trimmedCount = 0;		
		long trimTime = newlist.get(listCount-1).getAbsTimecode() - maximumLiveLatency;
		while (listCount>0 && newlist.get(0).getAbsTimecode()<trimTime)
		{
			newlist.remove(0);
			trimmedCount++;
			listCount--;
		}
		
		if (trimmedCount == 0)
		{
			trimStallCount++;
		}
		else
		{
			trimStallCount = 0;
			trimmed = true;
		}
		
		// Scans from the end for the last packet older than the limit, so an old packet behind
		// newer ones is found; when none is found packetIdx ends at -1 and nothing is removed.
		if (trimStallCount>=3 && listCount>0)
		{
			int packetIdx = 0;
			for(packetIdx=listCount-1;packetIdx >= 0;packetIdx--)
			{
				AMFPacket packet = newlist.get(packetIdx);
				long timecode = packet.getAbsTimecode();
				
				boolean removeit = timecode < trimTime;
				if(!removeit)
					continue;
				
				break;
			}

			int localTrimmedCount = 0;
			for(int idx=0;idx<=packetIdx;idx++)
			{
				newlist.remove(0);
				trimmedCount++;
				localTrimmedCount++;
				listCount--;
			}
			
			if (maximumPacketsPerSecond > 0)
			{
				// Integer arithmetic: 200 packets per second over 8000 ms allows 1600 packets.
				int maximumPackets = ((maximumPacketsPerSecond * maximumLiveLatency) / 1000);
				if (listCount>maximumPackets)
				{
					while(listCount>maximumPackets)
					{
						newlist.remove(0);
						trimmedCount++;
						localTrimmedCount++;
						listCount--;
					}
				}
			}
			
			trimStallCount = 0;
		}
				
		// cleanup audio codec configs
		if (audioCodecConfigCount>10)
		{
			try
			{
				int listSize = newlist.size();
				if (listSize>0)
				{
					long oldestPacketTC = newlist.get(0).getAbsTimecode();
					int deleteCount=0;
					synchronized(audioCodecConfigs)
					{
						while(true)
						{
							// walk through keys till hit one that's not lower than the oldest packet tc
							
							Set<Long> keys = audioCodecConfigs.keySet();
							Iterator <Long> iKeys = keys.iterator();
							int totalCount = 0;
							while(iKeys.hasNext())
							{
								long currKey = iKeys.next();
								if (currKey>=oldestPacketTC)
									break;
								totalCount++;
							}
							
							deleteCount = totalCount - 2;
							if (deleteCount <=0)
								break;

							for(int idx=0;idx<deleteCount;idx++)
							{
								Long firstKey = audioCodecConfigs.firstKey();
								audioCodecConfigs.remove(firstKey);
								if (audioCodecConfigs.size()<=0)
									break;
							}
							break;
						}
						audioCodecConfigCount = audioCodecConfigs.size();
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.toString(112, "")+e.toString());
			}
		}

		// cleanup video codec configs
		if (videoCodecConfigCount>10)
		{
			try
			{
				int listSize = newlist.size();
				if (listSize>0)
				{
					long oldestPacketTC = newlist.get(0).getAbsTimecode();
					int deleteCount=0;
					synchronized(videoCodecConfigs)
					{
						while(true)
						{
							// walk through keys till hit one that's not lower than the oldest packet tc
							
							Set<Long> keys = videoCodecConfigs.keySet();
							Iterator <Long> iKeys = keys.iterator();
							int totalCount = 0;
							while(iKeys.hasNext())
							{
								long currKey = iKeys.next();
								if (currKey>=oldestPacketTC)
									break;
								totalCount++;
							}
							
							deleteCount = totalCount - 2;
							if (deleteCount <=0)
								break;

							for(int idx=0;idx<deleteCount;idx++)
							{
								Long firstKey = videoCodecConfigs.firstKey();
								videoCodecConfigs.remove(firstKey);
								if (videoCodecConfigs.size()<=0)
									break;
							}
							break;
						}

						videoCodecConfigCount = videoCodecConfigs.size();
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.getChars("", -39)+e.toString());
			}
		}
	}
	
	/**
	 * Does nothing; trimming happens in trim(List) during each flush.
	 */
	public void trim()
	{}
		
	public int getMaximumLiveLatency()
	{
		return maximumLiveLatency;
	}
	public void setMaximumLiveLatency(int value)
	{
		maximumLiveLatency = value;
	}
	
	public int getSrc()
	{
		return src;
	}
	public void setSrc(int value)
	{
		src = value;
	}
	
	/**
	 * Only the transcoder runner is shut down.
	 */
	public void shutdown()
	{
		if (transcoderRunner != null)
			transcoderRunner.shutdown();
	}
	
	/**
	 * Closes the transcoder runner, flushes what is queued and then clears lists, codec maps and
	 * timecode trackers. Unlike resetTimecodes it also zeroes both sequence counters, and it
	 * leaves codec ids, the one-shot notify flags and the runners as they are.
	 */
	public void close()
	{
		if (transcoderRunner != null)
			transcoderRunner.close();
		
		flushPackets(0,true);
		packetList.set(new ArrayList());
		pendingPacketList.set(new ArrayList());
		lastKeyFrame.set(null);
		lastMetadataPacket.set(null);
		videoCodecConfigs.clear();
		videoCodecConfigCount = 0;
		lastVideoCodecConfig.set(null);
		audioCodecConfigs.clear();
		audioCodecConfigCount = 0;
		lastAudioCodecConfig.set(null);
		pendingKeyFrame = null;
		
		packets.clear();
		packetSeq = 0;
		sorterSeq = 0;
		lastReceivedAudioTC = -1;
		lastReceivedVideoTC = -1;
		lastReceivedDataTC = -1;
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;
		
		suppressVideo = false;
		restoreVideo = false;
		flushStartTime = -1;
		flushStartTimecode = -1;
		lastFlushTime = -1;
		lastNotifyTime = -1;
		latestTimecode = -1;
		lastFlushTimecode = -1;
		
		timecodeOffset = 0;
		
		maxTimecode.set(-1);
		maxTimecodeSeq.set(-1);
		trimStallCount = 0;
		trimmed = false;
		
		if (timecodeDebug != null)
			timecodeDebug = new PacketTimecodeDebug();
	}
	
	public long getMaxTimecode()
	{
		return maxTimecode.get();
	}	
	public long getTimecodeOffset()
	{
		return timecodeOffset;
	}
	/**
	 * Publishes the highest received timecode of any type, clamped to 0, as a global log value
	 * when that value is not already set.
	 */
	public void updateLoggingValues()
	{
		long tc = Math.max(lastReceivedAudioTC, Math.max(lastReceivedVideoTC, lastReceivedDataTC));
		if (tc<0)
			tc = 0;
		if (!WMSLoggerFactory.isGlobalLogValueSet(FileChunk.toString(114, "")))
			WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 74), new Long(tc));
	}
	public long getLastReceivedAudioTC()
	{
		return lastReceivedAudioTC;
	}
	public long getLastReceivedVideoTC()
	{
		return lastReceivedVideoTC;
	}
	public long getLastReceivedDataTC()
	{
		return lastReceivedDataTC;
	}
	public long getLastSentAudioTC()
	{
		return lastSentAudioTC;
	}
	public long getLastSentVideoTC()
	{
		return lastSentVideoTC;
	}
	public long getLastSentDataTC()
	{
		return lastSentDataTC;
	}
	public long getLastFlushAudioTC()
	{
		return lastFlushAudioTC;
	}
	public long getLastFlushVideoTC()
	{
		return lastFlushVideoTC;
	}
	public long getLastFlushDataTC()
	{
		return lastFlushDataTC;
	}
	public long getLastFlushTimecode()
	{
		return lastFlushTimecode;
	}
	public long getLastFlushRTTimecode()
	{
		return lastFlushRTTime;
	}
	public long getLastFlushTime()
	{
		return lastFlushTime;
	}
	
	/**
	 * Returns the configuration stored at exactly this timecode, else the latest one before it,
	 * else the earliest one overall. With keys 0, 5000 and 9000, a query for 7000 gives 5000, 5000
	 * gives 5000 and -10 gives 0. Returns null when the map is empty or the chosen entry is a
	 * codec-change marker.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		AMFPacket packet = null;
		Long tmpKey = new Long(timecode);
		
		synchronized(audioCodecConfigs)
		{
			if (audioCodecConfigs.size()>0)
			{
				SortedMap<Long, AMFPacket> tailSet = audioCodecConfigs.tailMap(tmpKey);
				if (tailSet.size()>0 && tailSet.firstKey().longValue() == timecode)
				{
					packet = tailSet.get(tailSet.firstKey()); 
				}
				else
				{
					SortedMap<Long, AMFPacket> headSet = audioCodecConfigs.headMap(tmpKey);					
					if (headSet.size()>0)
					{
						packet = headSet.get(headSet.lastKey());
					}
					else
					{
						packet = audioCodecConfigs.get(audioCodecConfigs.firstKey());
					}
				}
			}
		}
		
		return packet;
	}
	
	/**
	 * Lets callers outside the receiver register a configuration under the same lock and
	 * bookkeeping used for incoming packets.
	 */
	public void addAudioCodecConfigPacket(long timecode, AMFPacket audioCodecConfig)
	{
		synchronized(audioCodecConfigs)
		{
			audioCodecConfigs.put(new Long(timecode), audioCodecConfig);
			lastAudioCodecConfig.set(audioCodecConfig);
			audioCodecConfigCount = audioCodecConfigs.size();
		}
	}
	
	/**
	 * Reads the NAL length size from the H.264 configuration in effect at the timecode; 4 when
	 * there is none or it cannot be decoded.
	 */
	public int getNALUnitSizeLength(long timecode)
	{
		int nalLen = 4;		// default AVC1 4 bytes
		AMFPacket avcC = getVideoCodecConfigPacket(timecode);
		if (avcC != null)
		{
			byte[] configBuffer = avcC.getData();
			int configBufferLen = avcC.getSize();
			if (configBuffer != null && configBufferLen>5)
			{
				H264CodecConfigInfo tmpH264CodecConfigInfo = H264Utils.decodeAVCC(configBuffer, 5);
				if (tmpH264CodecConfigInfo != null)
					nalLen = tmpH264CodecConfigInfo.nalUnitLen;
			}
		}
		return nalLen;
	}
	
	/**
	 * Same lookup rule as getAudioCodecConfigPacket: exact timecode, else the latest earlier
	 * entry, else the earliest entry.
	 */
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		AMFPacket packet = null;
		Long tmpKey = new Long((timecode));
		
		synchronized(videoCodecConfigs)
		{
			if (videoCodecConfigs.size()>0)
			{
				SortedMap<Long, AMFPacket> tailSet = videoCodecConfigs.tailMap(tmpKey);
				if (tailSet.size()>0 && tailSet.firstKey().longValue() == timecode)
				{
					packet = tailSet.get(tailSet.firstKey()); 
				}
				else
				{
					SortedMap<Long, AMFPacket> headSet = videoCodecConfigs.headMap(tmpKey);					
					if (headSet.size()>0)
					{
						packet = headSet.get(headSet.lastKey());
					}
					else
					{
						packet = (AMFPacket)videoCodecConfigs.get(videoCodecConfigs.firstKey());
					}
				}
			}
		}
		
		return packet;
	}
	
	public void addVideoCodecConfigPacket(long timecode, AMFPacket codecPacket)
	{
		synchronized(videoCodecConfigs)
		{
			videoCodecConfigs.put(new Long(timecode), codecPacket);
			lastVideoCodecConfig.set(codecPacket);
			videoCodecConfigCount = videoCodecConfigs.size();
		}
	}
	
	/**
	 * New players get the latest merged metadata at the start of their packet list, when any has
	 * been received.
	 */
	public void onStreamStart(List startList,long packetTimecode)
	{
		AMFPacket metaDataPacket = lastMetadataPacket.get();
		if (metaDataPacket != null)
			startList.add(metaDataPacket);
	}

	/**
	 * Forces a flush only when packets are queued; with the sorter on that queue stays empty, so
	 * nothing is flushed here.
	 */
	public void flush()
	{
		if (packets.size()>0)
			flushPackets(0,true);
	}
	
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return mediaStream.getStreams().getLiveStreamPacketizer(mediaStream.getName(), name, false);
	}

	public int getVideoCodecId()
	{
		synchronized(videoCodecConfigs)
		{
			return videoCodecId;
		}
	}
	
	public int getAudioCodecId()
	{
		synchronized(audioCodecConfigs)
		{
			return audioCodecId;
		}
	}

	public void setVideoCodecId(int vcodecId)
	{
		synchronized(audioCodecConfigs)
		{
			videoCodecId = vcodecId;
		}
	}

	public void setAudioCodecId(int acodecId)
	{
		synchronized(audioCodecConfigs)
		{
			audioCodecId = acodecId;
		}
	}

	/**
	 * A type counts as ready once its codec id is known; AAC and H.264 also need at least one
	 * configuration entry, and codec-change markers count toward that.
	 */
	public boolean isPublishStreamReady(boolean forAudio, boolean forVideo)
	{
		boolean result = true;
		if (forAudio)
		{
			int audioCodecId = getAudioCodecId();
			if (audioCodecId != -1)
			{
				if (audioCodecId == 10)	// AAC
				{
					int configCount = 0;
					synchronized(audioCodecConfigs)
					{
						configCount = audioCodecConfigs.size();
					}
					if (configCount <= 0)
						result = false;
				}
			}
			else
			{
				result = false;
			}
		}
		
		if (forVideo)
		{
			int videoCodecId = getVideoCodecId();
			if (videoCodecId != -1)
			{
				if (videoCodecId == 7)	// H.264
				{
					int configCount = 0;
					synchronized(videoCodecConfigs)
					{
						configCount = videoCodecConfigs.size();
					}
					if (configCount <= 0)
						result = false;
				}
			}
			else
			{
				result = false;
			}
		}
		
		return result;
	}
	
	public int getMaximumPacketsPerSecond()
	{
		return maximumPacketsPerSecond;
	}
	public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond)
	{
		this.maximumPacketsPerSecond = maximumPacketsPerSecond;
	}
	
	// slice of a buffer holding one length-prefixed NAL unit
	private static class TmpNALPtr
	{
		byte[] buffer = null;
		int offset = 0;
		int len;
		
		public TmpNALPtr(byte[] buffer, int offset, int len)
		{
			this.buffer = buffer;
			this.offset = offset;
			this.len = len;
		}
	}
	
	/**
	 * Per-type baseline for timecode debugging, taken from the 30th packet, plus the time of the
	 * last flush for measuring flush gaps.
	 */
	private class PacketTimecodeDebug
	{
		long videoWallTime = -1;
		long videoTimecode = -1;
		int videoCount = 0;
		long audioWallTime = -1;
		long audioTimecode = -1;
		int audioCount = 0;
		long lastFlushTime = -1;
	}
	
	/**
	 * Runs on the vhost pool to wake every client playing this stream name and every RTSP play
	 * session for the same name, once per queued token. The queue lock and processingCompleted
	 * form the handshake with notifyThreadedNotify that keeps a single run active.
	 */
	class ThreadedNotify implements Runnable
	{
		private IMediaStream stream = null;
		private IApplicationInstance appInstance = null;
		
		public List notifyQueue = new ArrayList();
		public boolean processingCompleted = true;
		
		ThreadedNotify(IMediaStream stream)
		{
			this.stream = stream;
			this.appInstance = this.stream.getStreams().getAppInstance();
		}
		
		@SuppressWarnings("unchecked")
		public void run()
		{
			while(true)
			{
				synchronized(notifyQueue)
				{
					// The empty check and the completion flag are set under the queue lock, so a
					// token added later always schedules a new run.
					if (notifyQueue.size()==0)
					{
						processingCompleted = true;
						break;
					}
					// One token per pass, so each flush that adds a token causes one round of idle
					// calls.
					notifyQueue.remove(0);
				}	
				
				List playStreams = appInstance.getPlayStreamsByName(stream.getName());
				if (playStreams != null)
				{
					Iterator<IMediaStream> iStream = playStreams.iterator();
					while (iStream.hasNext())
					{
						IMediaStream currStream = iStream.next();
						Client client = (Client)currStream.getClient();
						client.doIdle();
					}
				}

				List<RTPSession> rtpStreams = appInstance.getRTPSessions();
				if (rtpStreams.size()>0)
				{
					String streamName = stream.getName();
					Iterator<RTPSession> iStream = rtpStreams.iterator();
					while (iStream.hasNext())
					{
						RTPSession rtpSession = iStream.next();
						RTPStream rtpStream = rtpSession.getRTSPStream();
						
						// Only sessions in play mode whose stream name matches this stream are
						// woken.
						if (rtpStream == null || !rtpStream.isModePlay())
							continue;
						
						String dstStreamName = rtpStream.getStreamName();
						if(dstStreamName == null || !dstStreamName.equals(streamName))
							continue;
						
						rtpSession.doIdle();
					}
				}
			}
		}
	}
	
}
