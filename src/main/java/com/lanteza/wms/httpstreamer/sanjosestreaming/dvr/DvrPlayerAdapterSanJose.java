/*
 * Turns stored DVR recordings into what an HTTP client needs for segmented playback: a binary
 * bootstrap box describing segment and fragment timing, an XML manifest for one stream or for a
 * set of bitrate renditions, and media chunks built from stored audio and video. The bootstrap and
 * multi-bitrate paths first convert the playlist request with the store's time map and then ask
 * the base class for matching manifest entries. Settings are read on each request through a newly
 * built DvrPlayerAdapterContextSanJose. Chunk building passes AMF packets through toPacketHolder,
 * addPacketHolder, encryptAndAddHolder and addTSHolderToChunk, in that order, so counts and data
 * size build up on the chunk as blocks are appended. The sequenceNumber field is the only state
 * kept across calls, and it grows by one for each bootstrap box.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseEncryptor;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterSanJose extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterSanJose> logClass = DvrPlayerAdapterSanJose.class;
	public static final String SAN_JOSE_DVR_MEDIA_PREFIX = "";	
	
    /**
     * Optional encryptor. While it is null, blocks go into chunks unencrypted; when it is set,
     * every added block passes through encryptChunk.
     */
    private SanJoseEncryptor encryptor = null;
	/**
	 * Written into each bootstrap box and incremented after each write, so it counts the boxes
	 * built by this adapter instance, starting from 0.
	 */
	private int sequenceNumber = 0;

	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext httpInfo)
	{
		// Debug is on if the base class says so. Otherwise a boolean application property decides,
		// with the base class's debug field as its default value.
		if (super.isDebug(httpInfo))
			return true;

		return (httpInfo.getProperties().getPropertyBoolean(FileChunk.toString(122 + 42, ""), super.debug));
	}

    /**
     * Converts one packet holder into a block and hands it on for optional encryption and
     * appending. For audio (type 8) and video (type 9), a holder flagged as codec config is
     * skipped because packetBlock stays null. The config holders from generateVideoConfigHolder
     * and generateAudioConfigHolder get past this filter because they are created with the config
     * flag false. Any other type, such as 18, is always converted. A null result from
     * holderToRTMPBlock drops the packet without notice.
     */
    private final void addPacketHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJosePacketHolder packetHolder)
    {
        byte[] packetBlock = null;

        switch (packetHolder.getType())
        {
            case 8:
            	
				if (!packetHolder.isCodecConfig())
					packetBlock = SanJoseUtilities.holderToRTMPBlock(packetHolder);

				if (packetBlock != null)
				{
					SanJoseTSHolder newTsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), packetBlock, 0, packetBlock.length, packetHolder.getTimecode());
					// The holder keeps the original payload length from getDataLen rather than the
					// block length, so the chunk's data size counts payload bytes, not wrapped or
					// encrypted bytes.
					newTsHolder.setDataLen(packetHolder.getDataLen());
					encryptAndAddHolder(chunk, newTsHolder);					
				}
                break;

            case 9:
				if (!packetHolder.isCodecConfig())
					packetBlock = SanJoseUtilities.holderToRTMPBlock(packetHolder);

				if (packetBlock != null)
				{
					SanJoseTSHolder newTsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), packetBlock, 0, packetBlock.length, packetHolder.getTimecode());
					newTsHolder.setDataLen(packetHolder.getDataLen());
					if (packetHolder.getType() == 9)
					{
						// Only video holders carry the key-frame flag forward, and
						// addTSHolderToChunk uses it to count key frames.
						newTsHolder.setKey(packetHolder.isKey());
					}
					encryptAndAddHolder(chunk, newTsHolder);					
				}
				break;

			default:
				packetBlock = SanJoseUtilities.holderToRTMPBlock(packetHolder);
				
				if (packetBlock != null)
				{
					SanJoseTSHolder newTsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), packetBlock, 0, packetBlock.length, packetHolder.getTimecode());
					newTsHolder.setDataLen(packetHolder.getDataLen());
					encryptAndAddHolder(chunk, newTsHolder);
				}
				break;
        }

    }
	
    /**
     * Replaces the holder's block with its encrypted form when an encryptor is set, then appends
     * it to the chunk. Encryption always runs with the reset flag true, so each block is encrypted
     * on its own rather than continuing state from the previous block. A null holder is ignored.
     */
    private final void encryptAndAddHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder newTsHolder)
    {
        if (newTsHolder != null)
        {
        	if (encryptor != null)
        	{
        		boolean resetEncryptor = true;
				
	            byte[] block = newTsHolder.getBlock();
				int off = newTsHolder.getOffset();
				int len = newTsHolder.getLen();
				byte[] encryptedBlock = encryptor.encryptChunk(block, off, len, resetEncryptor);
	            
	            // If encryptChunk returns null, the plaintext block is kept. Otherwise the holder
	            // is pointed at the new array from offset 0 over its full length, so later code
	            // reads only the encrypted bytes.
	            if (encryptedBlock != null)
	            {
	            	newTsHolder.setBlock(encryptedBlock);
	            	newTsHolder.setOffset(0);
	            	newTsHolder.setLen(encryptedBlock.length);
	            }
        	}
		
			addTSHolderToChunk(chunk,newTsHolder);        	
        }
        
    }
    
	/**
	 * Updates the chunk's per-type counters, then appends the block slice and adds the payload
	 * length. A null chunk makes this a no-op. Type 18 and other types add bytes but change no
	 * counter, so the header block from convertDvrChunks leaves the audio and video counts
	 * untouched.
	 */
	private final void addTSHolderToChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder newTsHolder)
    {
        if (chunk != null)
        {
            byte[] block = newTsHolder.getBlock();

            switch (newTsHolder.getType())
            {
                case 8:
                    chunk.incAudioCount();
                    break;
                case 9:
                    chunk.incVideoCount();
                    if (newTsHolder.isKey())
                    {
                        chunk.incVideoKeyCount();
                    }
                    break;
                default:
                    break;
            }
			chunk.addBlock(block,newTsHolder.getOffset(),newTsHolder.getLen());
            // Data size grows by the payload length recorded on the holder, which can differ from
            // the block length appended just above.
            chunk.incDataSize(newTsHolder.getDataLen());
        }
    }
    
	/**
	 * Builds a bootstrap box for one rendition of a multi-bitrate set. The alignment entry for
	 * this stream, when present, is passed to buildAbstBox, which hands it to
	 * dvrEntriesToShiftedEntries. Returns null when no entries match or when anything throws; a
	 * throw is logged with the store's context string first.
	 */
	public byte[] getMultiBitratePlaylistAbst(IHTTPStreamerApplicationContext httpInfo, IDvrStreamStore dvrStore, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		try
		{						
			DvrPlaylistAlignmentEntry playlistAlignmentEntry = null;
			
			if (playlistAlignment != null)
				playlistAlignmentEntry = playlistAlignment.get(dvrStore.getStreamName());
			
			// The request is replaced by the result of converting it with the store's time map
			// before entries are looked up, so getEntries works in the manifest's units.
			playlistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStore.getManifest().getTimeMap(), playlistRequest);
			
			// Unlike getPlaylistAbst, this passes false as the last getEntries argument.
			List<DvrManifestEntry> dvrMediaEntries = getEntries(dvrStore, playlistRequest, false);
			if (dvrMediaEntries == null || dvrMediaEntries.isEmpty())
				return null;
			else
				return buildAbstBox(httpInfo, dvrStore, dvrMediaEntries, dvrStore.getStreamName(), playlistRequest, playlistAlignmentEntry);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars("", 1313 / 252), FileChunk.toString(-48 - -44, ""), dvrStore.getContextStr()), e);
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Single-rendition counterpart of getMultiBitratePlaylistAbst. It uses the same conversion and
	 * lookup, but passes true to getEntries and a null alignment entry to buildAbstBox.
	 */
	public byte[] getPlaylistAbst(IHTTPStreamerApplicationContext httpInfo, IDvrStreamStore dvrStore, DvrPlaylistRequest playlistRequest)
	{
		try
		{			
			playlistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStore.getManifest().getTimeMap(), playlistRequest);
			
			List<DvrManifestEntry> dvrEntries = getEntries(dvrStore, playlistRequest, true);
			if (dvrEntries == null || dvrEntries.isEmpty())
				return null;
			else
				return buildAbstBox(httpInfo, dvrStore, dvrEntries, dvrStore.getStreamName(),playlistRequest, null);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(671 / 96, ""), FileChunk.toString(3 * 5, ""), dvrStore.getContextStr()), e);
			e.printStackTrace();
			return null;
		}
	}
	
    /**
     * Groups box bytes with a start and end value; -1 marks a value that was never set.
     */
    class ABSTData
	{
    	byte[] bytes = null;
    	long startValue = -1;
    	long endValue = -1;
	}
	
    /**
     * Writes the shifted entries into one bootstrap box. The box has an outer header, then a box
     * begun at asrtStart holding one segment-run row, then a box begun at afrtStart holding the
     * fragment runs. Each box opens with a 4-byte placeholder, and writeAtomSize is later given
     * that box's start offset. Entry times are in store units and are multiplied by scale to reach
     * the context's timescale. Returns null for an empty entry list, a null store, no shifted
     * entries, or any exception.
     */
    private final byte[] buildAbstBox(IHTTPStreamerApplicationContext httpInfo, IDvrStreamStore dvrStore, List<DvrManifestEntry> dvrMediaEntries, String trackID, DvrPlaylistRequest playlistRequest, DvrPlaylistAlignmentEntry playlistAlignmentEntry)
    {
		boolean debug = isDebug(httpInfo);

		if (CollectionUtils.isEmpty(dvrMediaEntries) || dvrStore == null)
			return null;

		SanJoseRandomAccessBuffer rab = null;

		String streamName = "";

		DvrPlayerAdapterContextSanJose contextSanJose = getContextSanJose(httpInfo);

		// Factor from store time to the context timescale. A timeScale of 1000 gives a scale of
		// 1.0; 90000 gives 90.0, so a stop of 2000 becomes 180000.
		double scale = (double) ((double) 1 * contextSanJose.timeScale / 1000);
		List<DvrMbrShiftedEntry> dvrMbrShiftedEntries = dvrEntriesToShiftedEntries(httpInfo, dvrStore, dvrMediaEntries, playlistRequest, playlistAlignmentEntry);

		// entryCount also sets the 16 bytes reserved per entry for fragment runs.
		int entryCount = dvrMbrShiftedEntries.size();
		if (entryCount <= 0)
			return null;

		// Exactly one segment-run row is written. streams feeds both the sizing (8 bytes per row)
		// and the row loop.
		int streams = 1;

		boolean isLive = playlistRequest.isLiveRequest();
		if (dvrStore != null)
		{
			// The box is marked live only when both the request and the store are live.
			isLive = isLive && dvrStore.isLive();
		}

		int bufferSize = 0;

		int version = 0;
		boolean updateFlag = true;

		long startValue = -1;
		long endValue = -1;

		try
		{
			// track ID
			streamName = trackID;

			String asrtType = FileChunk.toString(29 - 27, "");
			String asrtQualityEntryTable = "";
			String asrtDrmData = "";
			String asrtMetadata = "";
			String afrtType = "";

			DvrMbrShiftedEntry firstShiftedEntry = (DvrMbrShiftedEntry) dvrMbrShiftedEntries.get(0);
			DvrMbrShiftedEntry lastShiftedEntry = (DvrMbrShiftedEntry) dvrMbrShiftedEntries.get(entryCount - 1);

			if (debug)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(33 - 4, ""), firstShiftedEntry));
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars("", 544 / 106), lastShiftedEntry));
			}

			// estimate the buffer size: abst header, asrt box, afrt box and one fragment run per entry
			bufferSize += 8;
			bufferSize += 4;
			bufferSize += 4;
			bufferSize++;
			bufferSize += 4;
			bufferSize += 8;
			bufferSize += 8;
			bufferSize += SanJoseUtilities.getABSTStringLength(streamName);
			bufferSize++;
			bufferSize++;
			bufferSize++;
			bufferSize += SanJoseUtilities.getABSTStringLength(asrtType) + SanJoseUtilities.getABSTStringLength(asrtQualityEntryTable) + SanJoseUtilities.getABSTStringLength(asrtDrmData);
			bufferSize++;
			bufferSize += 8;
			bufferSize += 4;
			bufferSize++;
			bufferSize += SanJoseUtilities.getABSTStringLength(asrtMetadata);
			bufferSize += 4;
			// Eight bytes per segment-run row: a 4-byte first segment and a 4-byte
			// fragments-per-segment count.
			bufferSize += (streams << 3);
			bufferSize++;
			bufferSize += 8;
			bufferSize += 4;
			bufferSize += 4;
			bufferSize++;
			bufferSize += SanJoseUtilities.getABSTStringLength(afrtType);
			// With one stream, the fixed fields add up to 88 bytes before any string lengths.
			bufferSize += 4;

			// Reserves 16 bytes per entry (4-byte id, 8-byte start, 4-byte duration). Merging in
			// buildFragmentEntries can only lower the run count, so this covers the whole fragment
			// table. For example, 10 entries add 160 bytes to the 88 fixed bytes plus the string
			// lengths.
			rab = new SanJoseRandomAccessBuffer(bufferSize + (entryCount << 4));

			// Scratch arrays reused for every integer field; each write sends only the leading
			// bytes BufferUtils filled.
			byte[] intBytes = new byte[4];
			byte[] longBytes = new byte[8];

			// abst box header, size is patched in at the end
			long abstStart = rab.getFilePointer();
			rab.write(intBytes);
			rab.write(FileChunk.toString(29 * 45, "").getBytes());
			// One version byte of 1, followed by three flag bytes of 0.
			BufferUtils.longToByteArray(1, intBytes, 0, 1);
			rab.write(intBytes, 0, 1);
			BufferUtils.longToByteArray(0, intBytes, 0, 3);
			rab.write(intBytes, 0, 3);
			// Because of the post-increment, the first box built by this instance carries 0.
			BufferUtils.intToByteArray(sequenceNumber++, intBytes, 0, 4);
			rab.write(intBytes);

			// Packs version into the top two bits, live into 32 and update into 1. With version 0,
			// a live request gives 33 and a recorded one gives 1.
			int flags = (version << 6) + (isLive ? 32 : 0) + (updateFlag ? 1 : 0);
			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(43 * 13, ""), version, isLive, updateFlag, flags));

			BufferUtils.intToByteArray(flags, intBytes, 0, 1);
			rab.write(intBytes, 0, 1);
			// Writes the low four bytes of the timescale.
			BufferUtils.longToByteArray(contextSanJose.timeScale, longBytes, 0, 4);
			rab.write(longBytes, 0, 4);

			// Current media time is the scaled stop of the last shifted entry, which is the end of
			// the playable range.
			long currentMediaTime = Math.round(scale * lastShiftedEntry.stop);
			BufferUtils.longToByteArray(currentMediaTime, longBytes, 0, 8);
			rab.write(longBytes);
			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars("", 47 * 39), currentMediaTime));

			// An 8-byte zero field follows the media time.
			BufferUtils.longToByteArray(0L, longBytes, 0, 8);
			rab.write(longBytes);
			// Each string is written as its platform-default-charset bytes followed by a zero
			// byte.
			rab.write(streamName.getBytes());
			rab.write(0);
			rab.write(1);
			rab.write(0);
			rab.write(1);
			rab.write(asrtType.getBytes());
			rab.write(0);
			rab.write(asrtQualityEntryTable.getBytes());
			rab.write(0);
			rab.write(asrtDrmData.getBytes());
			rab.write(0);
			// A count of 1 announces the single segment-run box written next.
			rab.write(1);

			// asrt box
			long asrtStart = rab.getFilePointer();
			// Size placeholder, filled once the box is complete. Its content at this point is
			// whatever intBytes last held, which does not matter because it is overwritten.
			rab.write(intBytes);
			rab.write(Base64.getChars("", 21 * 53).getBytes());
			BufferUtils.longToByteArray(1, intBytes, 0, 1);
			rab.write(intBytes, 0, 1);
			// The update flag goes into this box's three flag bytes, as 1 or 0.
			BufferUtils.longToByteArray(updateFlag ? 1 : 0, intBytes, 0, 3);
			rab.write(intBytes, 0, 3);
			// A one-element count comes before the zero-terminated metadata string.
			rab.write(1);
			rab.write(asrtMetadata.getBytes());
			rab.write(0);
			// Number of segment-run rows, which is always 1 here.
			BufferUtils.longToByteArray(streams, intBytes, 0, 4);
			rab.write(intBytes);

			int firstSegment = 1;
			// Each row says that segments starting at firstSegment hold entryCount fragments each.
			// With one stream and 12 entries, the single row is (1, 12).
			for (int streamIndex = 0; streamIndex < streams; streamIndex++)
			{
				if (debug)
					WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(45 * 39, ""), streamIndex, firstSegment, entryCount));

				BufferUtils.longToByteArray(firstSegment, intBytes, 0, 4);
				rab.write(intBytes);
				BufferUtils.longToByteArray(entryCount, intBytes, 0, 4);
				rab.write(intBytes);
				firstSegment++;
			}
			// Closed before the next box starts, so its size covers only the bytes written since
			// asrtStart.
			rab.writeAtomSize(asrtStart);

			// A count of 1 announces the single fragment-run box that follows.
			rab.write(1);

			// afrt box
			long afrtStart = rab.getFilePointer();
			rab.write(intBytes);
			rab.write(Base64.getChars("", 7 * 49).getBytes());
			BufferUtils.longToByteArray(1, intBytes, 0, 1);
			rab.write(intBytes, 0, 1);
			BufferUtils.longToByteArray(updateFlag ? 1 : 0, intBytes, 0, 3);
			rab.write(intBytes, 0, 3);
			// The fragment-run box carries the timescale again, so its scaled starts and durations
			// can be read on their own.
			BufferUtils.intToByteArray(contextSanJose.timeScale, intBytes, 0, 4);
			rab.write(intBytes);
			// A one-element count, then the zero-terminated type string.
			rab.write(1);
			rab.write(afrtType.getBytes());
			rab.write(0);

			// Adjacent entries of nearly equal duration collapse into one run, so the count
			// written next can be smaller than entryCount.
			FragmentEntries fragmentEntries = buildFragmentEntries(dvrMbrShiftedEntries, contextSanJose.fragmentMergeThreshold);
			BufferUtils.longToByteArray(fragmentEntries.entries.size(), intBytes, 0, 4);
			rab.write(intBytes);

			for (FragmentEntry fragmentEntry : fragmentEntries.entries)
			{
				// Fragment ids come from entry index + 1, so a run for the entry at index 0 has id
				// 1.
				BufferUtils.longToByteArray(fragmentEntry.id, intBytes, 0, 4);
				rab.write(intBytes);

				// Start is rounded in 64 bits; duration is rounded and then narrowed to int. With
				// scale 1.0, a start of 8000 and a duration of 4000 are written as 8000 and 4000.
				long fragmentStart = Math.round(scale * fragmentEntry.startTime);
				int fragmentDuration = (int) Math.round(scale * fragmentEntry.duration);
				if (debug)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars("", 97 - 57), fragmentEntry.id, fragmentEntry.startTime, fragmentStart, fragmentEntry.duration, fragmentDuration));

				BufferUtils.longToByteArray(fragmentStart, longBytes, 0, 8);
				rab.write(longBytes);
				BufferUtils.intToByteArray(fragmentDuration, intBytes, 0, 4);
				rab.write(intBytes);
			}

			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(15 * 9, ""), fragmentEntries.totalDuration));

			// Sizes are filled in only after the last fragment entry, because both boxes end at
			// that point.
			rab.writeAtomSize(afrtStart);
			rab.writeAtomSize(abstStart);
			rab.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars("", 57 * 19), Base64.getChars("", 152 / 32), streamName), e);
			e.printStackTrace();
			return null;
		}

		if (rab != null)
		{
			ABSTData absts = new ABSTData();
			absts.bytes = rab.toArray();
			absts.startValue = startValue;
			absts.endValue = endValue;
		}
		return rab.toArray();
	}

	/**
	 * Walks the entries in order and starts a new run only when an entry's duration differs from
	 * the last emitted run's duration by more than mergeByThresholdMs; an entry within the
	 * threshold is folded into the run before it. Example with threshold 50: durations 4000, 4010,
	 * 3990 and 6000 give runs for the first and fourth entries, and totalDuration 18000. The
	 * comparison is against the last emitted run, not the previous entry, so slow drift stays in
	 * one run until it passes the threshold. An empty list gives no runs and a total of 0.
	 */
	private final FragmentEntries buildFragmentEntries(List<DvrMbrShiftedEntry> dvrMbrPlaylistEntries,int mergeByThresholdMs)
	{
		FragmentEntries fragmentEntries = new FragmentEntries();
		
		long previousDuration = -1;		
		
		long totalDuration = 0;
		
		for(DvrMbrShiftedEntry dvrMbrPlaylistEntry : dvrMbrPlaylistEntries)
		{
			// Duration is stop minus start in store units. Every entry adds to totalDuration, even
			// when it is merged.
			long duration = dvrMbrPlaylistEntry.stop - dvrMbrPlaylistEntry.start;
			totalDuration += duration;
			boolean hasFragment = true;
			if (previousDuration != -1)
			{
				long delta = Math.abs(duration - previousDuration);
				if (delta <= mergeByThresholdMs)
					hasFragment = false;
			}						
			if (hasFragment)
			{
				long startTime = dvrMbrPlaylistEntry.start;
				FragmentEntry fragmentEntry = new FragmentEntry(dvrMbrPlaylistEntry.index+1L, startTime, duration);
				fragmentEntries.entries.add(fragmentEntry);				
				// previousDuration changes only when a run is emitted.
				previousDuration = duration;
			}						
		}
		
		fragmentEntries.totalDuration = totalDuration;
		
		return fragmentEntries;
	}
	
	/**
	 * Assembles one playable chunk from the stored video and/or audio chunk at the given index.
	 * Returns null for a null store, or when neither track has both an entry and a chunk. The
	 * chunk holds an 8-byte header block, then the rebuilt video and audio config packets, then
	 * the remaining video packets, then the remaining audio packets. Media is grouped by track and
	 * not interleaved by timecode. The header and config timecodes are offset by chunkDuration.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext httpInfo, IDvrStreamStore dvrStore, int chunkIndex, DvrManifestEntry videoDvrEntry, DvrChunk videoDvrChunk, DvrManifestEntry audioDvrEntry, DvrChunk audioDvrChunk, long chunkDuration)
	{
		if (dvrStore == null)
			return null;		
		
		boolean debug = isDebug(httpInfo);
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(30 - -27, ""), Base64.getChars("", 1060 / 225), dvrStore.getContextStr(), chunkIndex, videoDvrEntry, audioDvrEntry, chunkDuration));

		boolean hasAudio = false;
		boolean hasVideo = false;
		// A track counts only if both its manifest entry and its stored chunk are present.
		if (videoDvrEntry != null && videoDvrChunk != null)
			hasVideo = true;
		if (audioDvrEntry != null && audioDvrChunk != null)
			hasAudio = true;
		if (!hasAudio && !hasVideo)
			return null;

		int httpStreamingChunkDurationType = 1;

		long timecode = 0;
		long endTimecode = 0;

		// Timing comes from the video entry when there is video, otherwise from the audio entry.
		// For example, a video entry from 20000 to 24000 with chunkDuration 0 gives a start of
		// 20000 and a duration of 4000.
		if (hasVideo)
		{
			if (videoDvrEntry != null)
			{
				timecode = videoDvrEntry.getStartTimecode();
				endTimecode = videoDvrEntry.getStopTimecode();
			}
		}
		else if (hasAudio)
		{
			if (audioDvrEntry != null)
			{
				timecode = audioDvrEntry.getStartTimecode();
				endTimecode = audioDvrEntry.getStopTimecode();
			}
		}

		LiveStreamPacketizerSanJoseChunk liveChunk = new LiveStreamPacketizerSanJoseChunk(chunkIndex);
		liveChunk.setStartTimecode(timecode + chunkDuration);

		// Every DVR chunk is marked non-cacheable, with no encryption URL or repeater bytes and
		// stream mode 1.
		liveChunk.setCacheable(false);

		liveChunk.setEncUrl(null);
		liveChunk.setEncRepeaterBytes(null);
		liveChunk.setStreamMode(httpStreamingChunkDurationType);
		liveChunk.setDuration(endTimecode - timecode);

		// Codec info is taken from each stored chunk that is present, even when the matching entry
		// is missing.
		if (audioDvrChunk != null)
			liveChunk.setCodecInfoAudio(audioDvrChunk.getMediaInfoAudio());
		if (videoDvrChunk != null)
			liveChunk.setCodecInfoVideo(videoDvrChunk.getMediaInfoVideo());

		// chunk header block, its size field is filled in once all blocks are added
		byte[] block = new byte[8];
		// Bytes 0-3 stay zero as the size field, and a 4-character string fills bytes 4-7. The
		// block is added as type 18, so no audio or video counter changes.
		System.arraycopy(FileChunk.toString(1535 / 226, "").getBytes(), 0, block, 4, 4);
		this.encryptAndAddHolder(liveChunk, new SanJoseTSHolder(18, -1, block, 0, block.length, timecode + chunkDuration));

		// The lists default to empty, so a missing stored chunk adds no packets.
		List<AMFPacket> videoDvrPackets = new ArrayList<AMFPacket>();
		if (videoDvrChunk != null)
		{
			// The parser receives chunkDuration, the same offset applied to the header and config
			// timecodes.
			videoDvrPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoDvrChunk, chunkDuration);
		}

		List<AMFPacket> audioDvrPackets = new ArrayList<AMFPacket>();
		if (audioDvrChunk != null)
		{
			audioDvrPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioDvrChunk, chunkDuration);
		}

		if (videoDvrPackets != null && !videoDvrPackets.isEmpty())
		{
			// Only the first video packet is checked for codec config. If it is not a decodable
			// H.264 config packet, no video config is added.
			SanJosePacketHolder packetHolder = generateVideoConfigHolder(timecode + chunkDuration, videoDvrPackets.get(0));
			if (packetHolder != null)
			{
				addPacketHolder(liveChunk, packetHolder);
			}
		}

		if (audioDvrPackets != null && !audioDvrPackets.isEmpty())
		{
			// Likewise, only the first audio packet is checked, and only AAC config produces an
			// audio config holder.
			SanJosePacketHolder packetHolder = generateAudioConfigHolder(timecode + chunkDuration, audioDvrPackets.get(0));
			if (packetHolder != null)
			{
				addPacketHolder(liveChunk, packetHolder);
			}
		}

		// The loops start at 1 because packet 0 only supplied the config above and is not appended
		// itself.
		if (videoDvrPackets != null && !videoDvrPackets.isEmpty())
		{
			for (int i = 1; i < videoDvrPackets.size(); i++)
			{
				AMFPacket amfPacket = videoDvrPackets.get(i);
				// An offset of 0 keeps each packet's own absolute timecode. Codec-config packets
				// met here are dropped by addPacketHolder.
				SanJosePacketHolder packetHolder = toPacketHolder(amfPacket, 0);
				addPacketHolder(liveChunk, packetHolder);
			}
		}

		if (audioDvrPackets != null && !audioDvrPackets.isEmpty())
		{
			for (int i = 1; i < audioDvrPackets.size(); i++)
			{
				AMFPacket amfPacket = audioDvrPackets.get(i);
				SanJosePacketHolder packetHolder = toPacketHolder(amfPacket, 0);
				addPacketHolder(liveChunk, packetHolder);
			}
		}

		// The first block is the header added first, so its first four bytes receive the chunk's
		// total size once every block is in. Any block appended after this point would not be
		// counted in that size.
		LiveStreamingSanJoseBlock block1 = (LiveStreamingSanJoseBlock) liveChunk.getBlockList().get(0);
		BufferUtils.longToByteArray(liveChunk.getSize(), block1.getBuffer(), block1.getOffset(), 4);

		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars("", 15 + 69), FileChunk.toString(172 / 51, ""), dvrStore.getContextStr(), liveChunk.getAudioCount(), liveChunk.getVideoCount(), liveChunk.getBlockCount(), liveChunk.getDataSize()));

		return liveChunk;
	}

	/**
	 * Rebuilds a video config packet from the codec info that toPacketHolder decodes. Returns null
	 * unless the packet is H.264 (codec 7) with decoded info and a non-null config. The new holder
	 * is built with the config flag false, so addPacketHolder keeps it.
	 */
	protected SanJosePacketHolder generateVideoConfigHolder(long timecode, AMFPacket amfPacket)
	{
		SanJosePacketHolder newPacketHolder = null;

		// decode the media codec info
		SanJosePacketHolder videoPacketHolder = toPacketHolder(amfPacket, 0);
		if (videoPacketHolder.getCodec() == 7)
		{
			MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo) videoPacketHolder.getCodecInfo();
			if (videoCodecInfo != null)
			{
				byte[] sps = videoCodecInfo.getCodecConfig();
				if(sps!=null)				{
					// build the AVC config packet
					byte[] block = new byte[5 + sps.length];
					// Five header bytes, then the stored config; this is the same layout
					// toPacketHolder strips at offset 5. In the FLV video tag layout, 23 is 0x17:
					// high nibble 1 marks a key frame and low nibble 7 is the codec checked above.
					// Byte 1 set to 0 marks a sequence header.
					block[0] = 23;
					block[1] = 0;
					// Composition Offset
					block[2] = 0;
					block[3] = 0;
					block[4] = 0;
					System.arraycopy(sps, 0, block, 5, sps.length);
					// The type 9 packet is stamped with the chunk start timecode, not the source
					// packet's timecode.
					AMFPacket configPacket = new AMFPacket(9, 0, block.length);
					configPacket.setAbsTimecode(timecode);
					configPacket.addData(block, 0, block.length);
					SanJosePacketHolder configPacketHolder = new SanJosePacketHolder(configPacket, 9, 7, false, timecode);
					newPacketHolder = configPacketHolder;
				}
			}
		}
		
		return newPacketHolder;
	}
	
	/**
	 * Audio counterpart: only AAC (codec 10) with decoded config yields a holder. MP3 and other
	 * codecs return null, so no audio config is added for them.
	 */
	protected SanJosePacketHolder generateAudioConfigHolder(long timecode, AMFPacket amfPacket)
	{
		SanJosePacketHolder newPacketHolder = null;
	
		// decode the media codec info
		SanJosePacketHolder audioPacketHolder = toPacketHolder(amfPacket, 0);
		if (audioPacketHolder.getCodec() == 10)
		{
			MediaCodecInfoAudio audioCodecInfo = (MediaCodecInfoAudio) audioPacketHolder.getCodecInfo();
			if (audioCodecInfo != null)
			{
				byte[] config = audioCodecInfo.getCodecConfig();
				if(config!=null)				{
					// build the AAC config packet
					byte[] block = new byte[2+config.length];
					// -81 is 0xAF as a byte; its high nibble is 10, the AAC codec id, and byte 1
					// set to 0 marks the config packet. The two header bytes match the offset 2
					// that toPacketHolder strips.
					block[0] = -81;
					block[1] = 0;
					System.arraycopy(config, 0, block, 2, config.length);
					AMFPacket configPacket = new AMFPacket(8, 0, block.length);
					configPacket.setAbsTimecode(timecode);
					configPacket.addData(block, 0, block.length);
					SanJosePacketHolder configPacketHolder = new SanJosePacketHolder(configPacket, 8, 10, false, timecode);
					newPacketHolder = configPacketHolder;
				}
			}
		}
	
		return newPacketHolder;
	}

	/**
	 * Wraps an AMF packet with its type, codec, config flag and key flag, and a timecode equal to
	 * its absolute timecode plus the given offset. For config packets it also decodes codec
	 * details: H.264 config from offset 5, AAC config from offset 2, and an MP3 frame header from
	 * offset 1. For H.264 and AAC it stores the bytes after the header as the codec config.
	 * Packets that are neither audio nor video get codec 0.
	 */
	private final SanJosePacketHolder toPacketHolder(AMFPacket amfPacket, long timecode)
	{
		long absTimecode = amfPacket.getAbsTimecode();
		boolean isCodecConfig = FLVUtils.isAudioCodecConfig(amfPacket) || FLVUtils.isVideoCodecConfig(amfPacket);
		boolean isKey = FLVUtils.isVideoKeyFrame(amfPacket);

		int type = amfPacket.getType();
		int codec = 0;
		if (type == 8)
		{
			codec = FLVUtils.getAudioCodec(amfPacket);
		}
		else if (type == 9)
		{
			codec = FLVUtils.getVideoCodec(amfPacket);
		}

		SanJosePacketHolder newPacketHolder = new SanJosePacketHolder(amfPacket, type, codec, isCodecConfig, absTimecode + timecode);
		newPacketHolder.setKey(isKey);

		if (isCodecConfig)
		{
			if (type == 9 && codec == 7)
			{
				// Decoding needs more than the 5 header bytes. A null decode result leaves no
				// codec info, which makes generateVideoConfigHolder return null.
				H264CodecConfigInfo mediaConfig = ((amfPacket.getSize() > 5) ? H264Utils.decodeAVCC(amfPacket.getData(), 5) : null);
				if (mediaConfig != null)
				{
					// The config bytes are everything after the 5-byte header, so a 45-byte packet
					// gives 40 bytes.
					byte data[] = new byte[amfPacket.getSize() - 5];
					System.arraycopy(amfPacket.getData(), 5, data, 0, data.length);

					MediaCodecInfoVideo mediaInfoVideo = new MediaCodecInfoVideo();
					mediaInfoVideo.setCodecId(7);
					mediaInfoVideo.setVideoLevel(mediaConfig.levelIDC);
					mediaInfoVideo.setVideoProfile(mediaConfig.profileIDC);
					mediaInfoVideo.setVideoWidth(mediaConfig.width);
					mediaInfoVideo.setVideoHeight(mediaConfig.height);
					mediaInfoVideo.setDisplayWidth(mediaConfig.displayWidth);
					mediaInfoVideo.setDisplayHeight(mediaConfig.displayHeight);
					mediaInfoVideo.setFrameRate(mediaConfig.frameRate);
					mediaInfoVideo.setCodecConfig(data);
					newPacketHolder.setCodecInfo(mediaInfoVideo);
				}
			}
			else if (type == 8)
			{
				if (codec == 10)
				{
					// Needs at least 4 bytes: the 2 header bytes plus at least 2 bytes for the
					// config decode that starts at offset 2.
					AACFrame mediaConfig = (amfPacket.getSize() >= 4) ? AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2) : null;
					if (mediaConfig != null)
					{
						byte data[] = new byte[amfPacket.getSize() - 2];
						System.arraycopy(amfPacket.getData(), 2, data, 0, data.length);

						MediaCodecInfoAudio mediaInfoAudio = new MediaCodecInfoAudio();
						mediaInfoAudio.setCodecId(10);
						mediaInfoAudio.setAudioObjectType(mediaConfig.getProfileObjectType());
						mediaInfoAudio.setAudioSamplesPerFrame(mediaConfig.getSampleCount());
						mediaInfoAudio.setAudioChannels(mediaConfig.getChannels());
						mediaInfoAudio.setAudioSampleFrequency(mediaConfig.getSampleRate());
						mediaInfoAudio.setCodecConfig(data);
						newPacketHolder.setCodecInfo(mediaInfoAudio);
					}
				}
				else if (codec == 2)
				{
					// The first byte is the audio tag header, so the 4-byte MP3 frame header is
					// copied from offset 1. A sync result of 0 means no header was found, and
					// nothing is decoded.
					if (amfPacket.getSize() >= 5)
					{
						byte frameHeader[] = new byte[4];
						MP3HeaderData mediaConfig = new MP3HeaderData();
						System.arraycopy(amfPacket.getData(), 1, frameHeader, 0, 4);
						int mpgHeader = MP3BufferedDecoder.syncHeader((byte) 0, frameHeader, mediaConfig);
						if (mpgHeader != 0)
						{
							MP3BufferedDecoder.decodeHeader(mpgHeader, 0, mediaConfig);

							// Channels default to 2 and drop to 1 only for mode 3; modes 0-2 and
							// any other value leave 2.
							int channels = 2;
							switch (mediaConfig.h_mode)
							{
								case 0: // MPG_MD_STEREO:
									channels = 2;
									break;
								case 1: // MPG_MD_JOINT_STEREO:
									channels = 2;
									break;
								case 2: // MPG_MD_DUAL_CHANNEL:
									channels = 2;
									break;
								case 3: // MPG_MD_MONO:
									channels = 1;
									break;
							}

							MediaCodecInfoAudio mediaInfoAudio = new MediaCodecInfoAudio();
							mediaInfoAudio.setCodecId(2);
							mediaInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(mediaConfig.h_layer));
							mediaInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mediaConfig));
							mediaInfoAudio.setAudioChannels(channels);
							mediaInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mediaConfig));
						}
					}
				}
			}
		}

		return newPacketHolder;
	}

	/**
	 * Looks up entries for the request, then uses the first entry's start timecode to find the
	 * codec and metadata entries in force at that time. It then calls the full overload with the
	 * store's stream name as track id. Returns null for a null store, for no entries (after a
	 * warning) or for any exception. In debug mode the manifest is also printed to standard
	 * output.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext httpInfo, IDvrStreamStore dvrStore, DvrPlaylistRequest playlistRequest)
	{
		if (dvrStore == null)
			return null;

		boolean debug = isDebug(httpInfo);

		try
		{
			List<DvrManifestEntry> dvrEntries = getEntries(dvrStore, playlistRequest, true);

			if (dvrEntries != null && !dvrEntries.isEmpty())
			{
				long timecode = dvrEntries.get(0).getStartTimecode();

				IDvrManifest dvrManifest = dvrStore.getManifest();

				DvrManifestCodecEntry codecEntry = null;
				DvrManifestCodecEntry tmpDvrManifestEntry = dvrManifest.getCodecEntryForTime(timecode);
				if (tmpDvrManifestEntry != null && tmpDvrManifestEntry instanceof DvrManifestCodecEntry)
					codecEntry = (DvrManifestCodecEntry) tmpDvrManifestEntry;

				DvrManifestOnMetadataEntry onMetadataEntry = null;
				DvrManifestOnMetadataEntry tmpDvrManifestOnMetadataEntry = dvrManifest.getMetadataEntryForTime(timecode);
				if (tmpDvrManifestOnMetadataEntry != null && tmpDvrManifestOnMetadataEntry instanceof DvrManifestOnMetadataEntry)
					onMetadataEntry = (DvrManifestOnMetadataEntry) tmpDvrManifestOnMetadataEntry;

				String playlist = getPlaylistF4M(httpInfo, dvrStore, dvrStore.getStreamName(), dvrEntries, codecEntry, onMetadataEntry, playlistRequest);
				if (debug)
					System.out.println(FileChunk.toString(13 - 49, "") + playlist);
				return playlist;
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(214 / 37, ""), Base64.getChars("", -30 + 60), dvrStore.getContextStr()));
				return null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(47 * 15, ""), Base64.getChars("", 21 * 53), dvrStore.getContextStr()), e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns a new packet whose buffer is a separate copy of the entry's data, so later changes
	 * to either array do not affect the other. Null or empty data gives a packet with no buffer
	 * set; the result itself is never null.
	 */
	public AMFPacket createAMFPacketFromMetadataRecord(DvrManifestOnMetadataEntry onMetaDataEntry)
	{
		AMFPacket amfPacket = null;
		amfPacket = new AMFPacket();

		byte buf[] = onMetaDataEntry.getData();
		if (buf != null)
		{
			int len = buf.length;
			if (len > 0)
			{
				byte b[] = new byte[len];
				System.arraycopy(buf, 0, b, 0, len);
				amfPacket.setDataBuffer(b);
			}
		}

		return amfPacket;
	}

	/**
	 * Note that the constructor takes height before width.
	 */
	class DimensionHolder
	{
		public int height;
		public int width;

		DimensionHolder(int height, int width)
		{
			this.height = height;
			this.width = width;
		}
	}

	/**
	 * A block plus the offset and length of the region that holds the AMF payload.
	 */
	class MetaBlockHolder
	{
		public byte block[];
		public int boffset;
		public int bsize;
	}

	/**
	 * Turns an onMetaData entry into a type 18 block and marks the payload inside it. Returns null
	 * when there is no entry.
	 */
	private final MetaBlockHolder toMetaBlockHolder(DvrManifestOnMetadataEntry onMetaDataEntry, long timecode)
	{
		MetaBlockHolder metaBlockHolder = new MetaBlockHolder();

		if (onMetaDataEntry == null)
			return null; // there was no onMetadata info at this time

		AMFPacket amfPacket = createAMFPacketFromMetadataRecord(onMetaDataEntry);
		if (amfPacket == null)
			return null;

		SanJosePacketHolder newPacketHolder = new SanJosePacketHolder(amfPacket, 18, -1, false, timecode);
		metaBlockHolder.block = SanJoseUtilities.holderToRTMPBlock(newPacketHolder);
		// Skips 11 leading bytes and 4 trailing bytes. For example, a 115-byte block gives a
		// payload at offset 11 with length 100.
		metaBlockHolder.boffset = 11;
		metaBlockHolder.bsize = metaBlockHolder.block.length - 15;

		// check for 0 length string name prefix
		int optionalNamePrefixOffset = 0;
		if (metaBlockHolder.block[metaBlockHolder.boffset + optionalNamePrefixOffset] == 0)
			optionalNamePrefixOffset++;

		return metaBlockHolder;
	}

	/**
	 * Parses the payload as an AMF data list and reads width and height from item 1, which may be
	 * an object (type 3) or a mixed array (type 8). A parse failure, a list shorter than 2,
	 * another item type, or a null holder or block all give 0 by 0.
	 */
	private final DimensionHolder readDimensions(MetaBlockHolder metaHolder)
	{
		DimensionHolder dim = new DimensionHolder(0, 0);

		if (metaHolder == null || metaHolder.block == null)
			return dim;

		AMFDataList dataList = null;

		try
		{
			dataList = new AMFDataList(metaHolder.block, metaHolder.boffset, metaHolder.bsize);
		}
		catch (Exception e)
		{
		}

		if (dataList != null && dataList.size() >= 2)
		{
			int type = dataList.getType(1);
			if (type == 3)
			{
				AMFDataObj amfObj = (AMFDataObj) dataList.get(1);

				dim.width = amfObj.getInt(FileChunk.toString(67 - 50, ""));
				dim.height = amfObj.getInt(Base64.getChars("", 53 * 63));
			}
			else if (type == 8)
			{
				AMFDataMixedArray amfObj = (AMFDataMixedArray) dataList.get(1);

				dim.width = amfObj.getInt(Base64.getChars("", 5 * 21));
				dim.height = amfObj.getInt(FileChunk.toString(120 - 72, ""));
			}
		}

		return dim;
	}


	/**
	 * Builds the XML manifest text for one stream. It writes header lines, optional id and size
	 * lines, and lines for the mime, stream and delivery types. It then writes a DVR line for live
	 * or a duration line for recorded, followed by a media line and a bootstrap line. Live
	 * requires both store and request to be live. Returns null for no entries or any exception.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext httpInfo, IDvrStreamStore dvrStore, String trackID, List<DvrManifestEntry> dvrEntries, DvrManifestCodecEntry codecEntry, DvrManifestOnMetadataEntry onMetaDataEntry, DvrPlaylistRequest playlistRequest)
	{

		if (CollectionUtils.isEmpty(dvrEntries))
			return null;

		boolean debug = false;
		if (httpInfo != null)
			debug = isDebug(httpInfo);

		DvrPlayerAdapterContextSanJose contextSanJose = getContextSanJose(httpInfo);

		try
		{

			// Starts as the request's playlist start and is replaced by the converted start when
			// conversion returns a result. It becomes the timecode of the metadata block.
			long chunkSizeMs=0;
			
			boolean isLive = dvrStore.isLive() && playlistRequest.isLiveRequest();
			if(playlistRequest!=null)
				chunkSizeMs=playlistRequest.getPlaylistStart();
			
			// The live flag picks the stream type from the context.
			String segmentBaseUri = isLive ? contextSanJose.liveStreamType : contextSanJose.recordedStreamType;

			long totalStartTime = 0;
			long totalEndTime = 0;
			int duration = 0;

			int len = dvrEntries.size();

			// Duration is computed only with more than one entry; a single entry leaves it at 0.
			// For example, a first start of 10000 and a last stop of 70500 give 10 and 70 after
			// integer division, so the duration is 60.
			if (len > 1)
			{
				DvrManifestEntry firstEntry = (DvrManifestEntry) dvrEntries.get(0);
				totalStartTime = firstEntry.getStartTimecode() / 1000;

				DvrManifestEntry lastEntry = (DvrManifestEntry) dvrEntries.get(len - 1);
				totalEndTime = lastEntry.getStopTimecode() / 1000;

				duration = (int) (totalEndTime - totalStartTime);

				if (debug)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(70 + 33, ""), firstEntry));
					WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(1531 / 236, ""), lastEntry));
					WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(1028 / 250, ""), totalStartTime, totalEndTime, duration));
				}
			}

			StringBuffer playlistBuf = new StringBuffer();

			String onMetaDataBase64String = null;

			DimensionHolder videoDim = new DimensionHolder(0, 0);
			String mbrBootstrapId = Base64.getChars("", 360 / 119);

			if (codecEntry != null)
			{
				MediaCodecInfoVideo videoCodecInfo = codecEntry.getVideoCodec();
				if (videoCodecInfo != null && videoCodecInfo.isVideo())
				{
					videoDim.width = videoCodecInfo.getVideoWidth();
					videoDim.height = videoCodecInfo.getVideoHeight();
				}
			}

			MetaBlockHolder metaBlockHolder = null;

			if (playlistRequest != null)
			{
				DvrPlaylistRequest convertedRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStore, playlistRequest);
				if (convertedRequest != null)
					chunkSizeMs = convertedRequest.getPlaylistStart();
			}

			metaBlockHolder = toMetaBlockHolder(onMetaDataEntry, chunkSizeMs);

			// Metadata dimensions are used only when the codec entry gave no positive size, and
			// then they replace both values.
			if ((videoDim.height <= 0 || videoDim.width <= 0) && hasMetaBlock(metaBlockHolder))
				videoDim = readDimensions(metaBlockHolder);

			if (hasMetaBlock(metaBlockHolder))
				onMetaDataBase64String = Base64.encodeBytes(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize, 8);

			playlistBuf.append(Base64.getChars("", 122 + 56));
			playlistBuf.append(FileChunk.toString(-24 + 26, "") + contextSanJose.manifestNamespace + Base64.getChars("", 59 - 11) + "\n");

			if (trackID != null)
				playlistBuf.append(Base64.getChars("", 21 - 7) + passThroughString(trackID) + FileChunk.toString(-12 - -8, "") + "\n");

			if (videoDim.width > 0 && videoDim.height > 0)
			{
				playlistBuf.append(Base64.getChars("", 5 - -15) + videoDim.width + Base64.getChars("", 36 + 9) + "\n");
				playlistBuf.append(FileChunk.toString(23 - 47, "") + videoDim.height + FileChunk.toString(15 * 21, "") + "\n");
			}

			playlistBuf.append(Base64.getChars("", 7 * 27) + contextSanJose.mimeType + Base64.getChars("", 450 / 94) + "\n");
			playlistBuf.append(FileChunk.toString(5 + 32, "") + segmentBaseUri + FileChunk.toString(123 - 81, "") + "\n");
			playlistBuf.append(FileChunk.toString(-34 - 12, "") + contextSanJose.deliveryType + Base64.getChars("", -57 - 2) + "\n");

			String duration1 = Base64.getChars("", 88 - 59);
			// When the namespace differs from a fixed value, the DVR line carries the store's
			// storage window in seconds, with any non-positive window written as -1.
			if (!Base64.getChars("", 35 * 3).equals(contextSanJose.manifestNamespace))
			{
				int bufferLength = 0;

				bufferLength = dvrStore.getDvrStorageWindowSeconds();

				if (bufferLength <= 0)
					bufferLength = -1;

				duration1 = String.format(FileChunk.toString(-16 - 37, ""), bufferLength);
			}

			// DVR
			if (isLive)
				playlistBuf.append("\t" + duration1 + "\n");
			else
				playlistBuf.append(Base64.getChars("", 453 / 122) + duration + FileChunk.toString(678 / 139, "") + "\n");

			// This value fills the placeholder in the media and bootstrap URL templates.
			int langInt = 125000;
			String langCode = "";

			String widthHeight = "";
			if (videoDim.width > 0 && videoDim.height > 0)
				widthHeight = Base64.getChars("", 29 * 21) + videoDim.width + Base64.getChars("", 1004 / 192) + videoDim.height + FileChunk.toString(22 - -25, "");

			// The store's random string is inserted into the media URL template before its
			// placeholders are filled.
			String serverRandomStr = getStoreRandomString(dvrStore);
			playlistBuf.append(Base64.getChars("", 22 + 25) + widthHeight + langCode + Base64.getChars("", 662 / 201) + fillTimePlaceholder(Base64.getChars("", 1484 / 219).replace("", serverRandomStr), langInt) + FileChunk.toString(51 * 55, "") + "\n");

			if (onMetaDataBase64String != null)
				playlistBuf.append(Base64.getChars("", 3 - -27) + onMetaDataBase64String + FileChunk.toString(45 * 61, "") + "\n");

			playlistBuf.append(FileChunk.toString(74 + 102, ""));
			playlistBuf.append(Base64.getChars("", 109 / 35) + mbrBootstrapId + Base64.getChars("", 12 - -9) + fillTimePlaceholders(FileChunk.toString(94 - 40, ""), totalStartTime, langInt) + FileChunk.toString(930 / 207, "") + "\n");
			playlistBuf.append(FileChunk.toString(867 / 252, ""));

			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(-66 - 53, ""), playlistBuf.toString()));

			return playlistBuf.toString();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(243 / 71, ""), FileChunk.toString(485 / 99, ""), trackID), e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Builds a new context from the DVR properties on every call.
	 */
	private final DvrPlayerAdapterContextSanJose getContextSanJose(IHTTPStreamerApplicationContext httpInfo)
	{
		WMSProperties dvrManagerProperties = getDvrProperties(httpInfo);
		return new DvrPlayerAdapterContextSanJose(dvrManagerProperties, httpInfo);
	}

	/**
	 * Puts the given value in place of one placeholder token; callers pass 125000 or a track
	 * bitrate.
	 */
	private final String fillTimePlaceholders(String input, long startTime, long timeScale)
	{
		input = input.replace(FileChunk.toString(-41 - 10, ""), "" + timeScale);
		return input;
	}

	/**
	 * Puts timeScale in place of one token and removes a second token entirely.
	 */
	private final String fillTimePlaceholder(String input, long timeScale)
	{
		input = input.replace(FileChunk.toString(-1 - -48, ""), "" + timeScale);
		input = input.replace(Base64.getChars("", 218 / 35), "");
		return input;
	}

	/**
	 * Builds one XML manifest covering every rendition in trackIndex, whose bitrates and stream
	 * names are parallel lists read by the same index. Each rendition's store is found through the
	 * session. A missing store, no entries, or no shifted entries abort the whole manifest with
	 * null. The manifest is live only if the request is live (a null request counts as live) and
	 * every store is live. The shared lines use the widest width and tallest height across
	 * renditions, the shortest track duration, and the smallest positive storage window.
	 */
	public String getMultibitratePlaylistF4M(IHTTPStreamerApplicationContext httpInfo, String ip, IApplicationInstance appInstance, DvrSessionInfo sessionInfo, String trackID, IHTTPStreamerSanJoseIndex trackIndex, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		boolean isLive = true;
		if (playlistRequest != null)
			isLive = playlistRequest.isLiveRequest();

		boolean debug = isDebug(httpInfo);

		DvrPlayerAdapterContextSanJose contextSanJose = getContextSanJose(httpInfo);

		StringBuffer mbrPlaylistBuf = new StringBuffer();
		
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(12 + 56, ""), Base64.getChars("", 42 + 63), playlistRequest, appInstance.getName(), sessionInfo, trackID));

		long duration = -1;

		try
		{
			DimensionHolder videoDim = new DimensionHolder(0, 0);
			DimensionHolder maxVideoDim = new DimensionHolder(0, 0);
			// The bitrate list must have at least as many elements as the stream-name list, since
			// both are indexed by i.
			List<Long> rateValues = trackIndex.getBitrates();
			List<String> trackIds = trackIndex.getStreamNames();

			int storageWindowDuration = 0;

			String streamMetaTag = null;
			String videoHeightWidth = null;
			String dvrString = null;
			
			StringBuffer trackMediaBaseB = new StringBuffer();

			for (int i = 0; i < trackIds.size(); i++)
			{
				videoDim = new DimensionHolder(0, 0);
				String trackId = trackIds.get(i);
				// The session maps each track id to the stream version name used to find its
				// store.
				String streamName = sessionInfo.getStreamVersionName(trackId, true);

				IDvrStreamStore dvrStore = DvrStreamManagerUtils.getDvrStore(appInstance, sessionInfo.getDvrManagerId(), streamName);
				if (dvrStore == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 51 + 54), Base64.getChars("", 71 - 70), trackId));
					return null;
				}

				// A single non-live store makes the whole manifest recorded.
				if (!dvrStore.isLive())
					isLive = false;

				DvrPlaylistAlignmentEntry playlistAlignmentEntry = null;
				if (playlistAlignment != null)
					playlistAlignmentEntry = playlistAlignment.get(dvrStore.getStreamName());

				IDvrManifest dvrManifest = dvrStore.getManifest();

				// Each rendition converts the request with its own time map.
				DvrPlaylistRequest convertedRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), playlistRequest);

				List<DvrManifestEntry> dvrEntries = getEntries(dvrStore, convertedRequest, true);
				if (dvrEntries == null || dvrEntries.isEmpty())
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 853 / 130), Base64.getChars("", 985 / 157), dvrStore.getContextStr()));
					return null;
				}

				// Shifting uses the original request and this rendition's alignment entry.
				List<DvrMbrShiftedEntry> dvrMbrShiftedEntries = dvrEntriesToShiftedEntries(httpInfo, dvrStore, dvrEntries, playlistRequest, playlistAlignmentEntry);
				// An empty shifted list aborts the whole manifest.
				if (!CollectionUtils.isEmpty(dvrMbrShiftedEntries) == false)
					return null;

				long currentStartTimecode = 0;
				int trackDuration = 0;
				
				DvrManifestCodecEntry codecEntry = null;
				// Codec and metadata are looked up at the converted playlist start.
				DvrManifestCodecEntry tmpDvrCodecContentEntry = dvrManifest.getCodecEntryForTime(convertedRequest.getPlaylistStart());
				if (tmpDvrCodecContentEntry != null && tmpDvrCodecContentEntry instanceof DvrManifestCodecEntry)
					codecEntry = (DvrManifestCodecEntry) tmpDvrCodecContentEntry;

				DvrManifestOnMetadataEntry onMetaDataEntry = null;
				DvrManifestOnMetadataEntry tmpDvrMetaContentEntry = dvrManifest.getMetadataEntryForTime(convertedRequest.getPlaylistStart());
				if (tmpDvrMetaContentEntry != null && tmpDvrMetaContentEntry instanceof DvrManifestOnMetadataEntry)
					onMetaDataEntry = (DvrManifestOnMetadataEntry) tmpDvrMetaContentEntry;

				String mbrBootstrapId = Base64.getChars("", 37 * 25);

				// Size is read only for stores that have video.
				if (dvrStore.hasVideo() && codecEntry != null)
				{
					MediaCodecInfoVideo mediaInfoVideo = codecEntry.getVideoCodec();
					if (mediaInfoVideo != null && mediaInfoVideo.isVideo())
					{
						videoDim.width = mediaInfoVideo.getVideoWidth();
						videoDim.height = mediaInfoVideo.getVideoHeight();
						
					}
				}

				MetaBlockHolder metaBlockHolder = toMetaBlockHolder(onMetaDataEntry, convertedRequest.getPlaylistStart());

				// The metadata size replaces the codec size only when its width is larger.
				if (dvrStore.hasVideo() && (videoDim.height <= 0 || videoDim.width <= 0) && hasMetaBlock(metaBlockHolder))
				{
					DimensionHolder tmpDim = readDimensions(metaBlockHolder);
					if (tmpDim.width > videoDim.width)
					{
						videoDim.width = tmpDim.width;
						videoDim.height = tmpDim.height;
						
					}
				}

				// Reset for each rendition, so a rendition without metadata does not inherit the
				// previous rendition's tag.
				streamMetaTag = null;
				if (hasMetaBlock(metaBlockHolder))
					streamMetaTag = Base64.encodeBytes(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize, 8);

				int len = dvrMbrShiftedEntries.size();
				// Start and length in seconds come from the shifted entries; with one entry both
				// stay 0. For example, a start of 30000 and a stop of 150000 give 30 and 120.
				if (len > 1)
				{
					long startValue = ((DvrMbrShiftedEntry) dvrMbrShiftedEntries.get(0)).start;
					long endValue = ((DvrMbrShiftedEntry) dvrMbrShiftedEntries.get(len - 1)).stop;
					currentStartTimecode = Math.round(startValue) / 1000;
					trackDuration = Math.round((endValue - startValue) / 1000);
				}

				// the playlist duration is the shortest track duration
				if (duration == -1)
					duration = trackDuration;
				// A first duration of 0 stays 0 for good, because only positive values are
				// narrowed. Tracks of 120 and 118 give 118.
				if (duration > 0)
					duration = Math.min(duration, trackDuration);

				long bitrate = (Long) rateValues.get(i);
				// For example, 800000 gives 781, and anything below 1024 becomes 1.
				long bitrateKB = bitrate / 1024;
				if (bitrateKB <= 0)
					bitrateKB = 1; // never report a zero bitrate

				String bitrateStr = bitrate + "";
				String bitrateStrKB = bitrateKB + "";

				String widthHeight = "";
				if (videoDim.width > 0 && videoDim.height > 0)
				{
					widthHeight = FileChunk.toString(22 - 49, "") + videoDim.width + FileChunk.toString(21 * 3, "") + videoDim.height + Base64.getChars("", -34 - -44);
					// The width and height maxima are tracked separately, so 1280x720 and 960x1080
					// give 1280x1080.
					if (videoDim.width > maxVideoDim.width)
						maxVideoDim.width = videoDim.width;
					if (videoDim.height > maxVideoDim.height)
						maxVideoDim.height = videoDim.height;
				}

				// Only positive windows count, and 0 means none has been seen yet. Windows of 3600
				// and 1800 give 1800.
				int sw = dvrStore.getDvrStorageWindowSeconds();
				if (sw > 0)
				{
					if (storageWindowDuration == 0)
						storageWindowDuration = sw;
					else
						storageWindowDuration = Math.min(storageWindowDuration, sw);
				}

				// The id depends only on the bitrate, and it appears in both the bootstrap line
				// and the media line of this rendition.
				String idStr = FileChunk.toString(29 + 45, "") + bitrateStr;
				// The bitrate fills this rendition's bootstrap URL placeholder.
				trackMediaBaseB.append(Base64.getChars("", -24 - -38) + idStr + FileChunk.toString(823 / 129, "") + mbrBootstrapId + FileChunk.toString(28 + 63, "") + fillTimePlaceholders(Base64.getChars("", 911 / 141), currentStartTimecode, bitrate) + FileChunk.toString(61 + 70, "") + "\n");				
				// The media line gets the id, the size attributes, the bitrate in kilobytes, and a
				// URL filled with the store's random string and the bitrate.
				trackMediaBaseB.append(String.format(Base64.getChars("", 27 * 15), idStr, widthHeight, bitrateStrKB, fillTimePlaceholder(FileChunk.toString(1 + 101, "").replace("", getStoreRandomString(dvrStore)), bitrate)) + "\n");
				if (streamMetaTag != null)
					trackMediaBaseB.append(FileChunk.toString(5 + 19, "") + streamMetaTag + FileChunk.toString(421 / 84, "") + "\n");
				trackMediaBaseB.append(FileChunk.toString(11 * 53, ""));
			}

			mbrPlaylistBuf.append(Base64.getChars("", 2 - -7));
			mbrPlaylistBuf.append(FileChunk.toString(63 * 15, "") + contextSanJose.manifestNamespace + Base64.getChars("", 877 / 171) + "\n");

			if (trackID != null)
				mbrPlaylistBuf.append(FileChunk.toString(61 * 51, "") + passThroughString(trackID) + Base64.getChars("", -35 - 22) + "\n");

			videoHeightWidth = null;
			if (maxVideoDim.width > 0 && maxVideoDim.height > 0)
			{
				videoHeightWidth = FileChunk.toString(755 / 215, "") + maxVideoDim.width + Base64.getChars("", 811 / 128) + "\n";
				videoHeightWidth += FileChunk.toString(5 * 39, "") + maxVideoDim.height + FileChunk.toString(-51 - 37, "") + "\n";
			}

			if (videoHeightWidth != null)
				mbrPlaylistBuf.append(videoHeightWidth);

			mbrPlaylistBuf.append(FileChunk.toString(257 / 69, "") + contextSanJose.mimeType + Base64.getChars("", 127 - 84) + "\n");
			mbrPlaylistBuf.append(Base64.getChars("", 55 - 17) + (isLive ? contextSanJose.liveStreamType : contextSanJose.recordedStreamType) + Base64.getChars("", 11 * 45) + "\n");
			mbrPlaylistBuf.append(FileChunk.toString(228 / 48, "") + contextSanJose.deliveryType + Base64.getChars("", 41 * 17) + "\n");

			dvrString = FileChunk.toString(43 + 103, "");
			if (!Base64.getChars("", -53 - 39).equals(contextSanJose.manifestNamespace))
			{
				// -1 when no store had a positive window.
				if (storageWindowDuration <= 0)
					storageWindowDuration = -1;

				dvrString = String.format(FileChunk.toString(1400 / 254, ""), storageWindowDuration);
			}

			if (isLive)
				mbrPlaylistBuf.append("\t" + dvrString + "\n");
			else
				mbrPlaylistBuf.append(FileChunk.toString(104 + 69, "") + duration + Base64.getChars("", 7 * 45) + "\n");

			// Per-rendition lines come after the shared lines, in track order.
			mbrPlaylistBuf.append(trackMediaBaseB);

			mbrPlaylistBuf.append(Base64.getChars("", 3 * 57));

			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars("", -30 - -54), mbrPlaylistBuf.toString()));

			return mbrPlaylistBuf.toString();
		}
		catch (Exception e)
		{
			// A failure is logged with the client address and yields null.
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(72 + 72, ""), Base64.getChars("", 499 / 79), ip), e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Casts to DvrStreamStoreBase, so any other store type throws ClassCastException. A null store
	 * gives an empty string.
	 */
	private final String getStoreRandomString(IDvrStreamStore dvrStore)
	{
		String serverRandomString = "";
		if (dvrStore != null)
			serverRandomString = ((DvrStreamStoreBase) dvrStore).getSanJoseRandomString();
		return serverRandomString;
	}

	/**
	 * A holder counts only if it has a block and a positive payload length.
	 */
	private final boolean hasMetaBlock(MetaBlockHolder metaBlockHolder)
	{
		return (metaBlockHolder != null && metaBlockHolder.block != null && metaBlockHolder.bsize > 0);
	}

	private final String passThroughString(String input)
	{
		return input;
	}

	/**
	 * The fragment runs, plus the summed duration of every entry, merged or not.
	 */
	protected class FragmentEntries
	{
		public long totalDuration;
		public List<FragmentEntry> entries;

		public FragmentEntries()
		{
			entries = new ArrayList<FragmentEntry>();

		}

		@Override
		public String toString()
		{
			return String.format(Base64.getChars("", 531 / 112), entries.size(), totalDuration);
		}

	}

	/**
	 * One fragment run: a 1-based id, plus start and duration in store units before buildAbstBox
	 * scales them.
	 */
	protected class FragmentEntry
	{
		public long id;
		public long startTime;
		public long duration;

		public FragmentEntry(long id, long startTime, long duration)
		{
			this.id = id;
			this.startTime = startTime;
			this.duration = duration;
		}

		@Override
		public String toString()
		{
			return String.format(Base64.getChars("", 2 - -50), id, startTime, duration);
		}

	}
}
