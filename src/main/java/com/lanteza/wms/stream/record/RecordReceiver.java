/*
 * Assembles the audio, video and data packets of a stream from the pieces they arrive in, and
 * queues each whole packet per track with a timestamp, until enough time is covered to hand a
 * batch to a MediaStreamRecordWriter run on a one-thread executor. The add*Data methods build each
 * packet, and the write*Chunk methods turn its timecode into a delta from the previous packet of
 * that track. flushChunks keeps running totals, and once the buffered span passes the chunk time
 * it swaps out the lists, holds back entries past the chunk end and passes the rest on. publish()
 * sends what is left as the final batch, waits for the writer, keeps its duration and resets all
 * state. Codec ids read from packet headers are shared under a lock.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.stream.live.LiveReceiver;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordReceiver
{
    /**
     * Minimum span in milliseconds of buffered media per flushed batch; flushChunks raises it to
     * the stream's buffer time when that is larger.
     */
    public static final int RECORD_CHUNKTIME = 5000;

    IMediaStream stream = null;

    /**
     * Each buffer holds the packet being assembled for its track and is null when no packet is in
     * progress; it is sized to the full packet length on the first piece.
     */
    private ByteBuffer audioBuffer = null;
    private ByteBuffer videoBuffer = null;
    private ByteBuffer dataBuffer = null;

    /**
     * Chunk lists run in parallel with the timestamp lists (and, for data, with dataTypes): index
     * i of each list describes the same packet. They are replaced rather than cleared, so lists
     * already passed to the record writer are left as they were.
     */
    private List audioChunks = new ArrayList();
    private List videoChunks = new ArrayList();
    private List dataChunks = new ArrayList();

    private List audioTimestamps = new ArrayList();
    private List videoTimestamps = new ArrayList();
    private List dataTimestamps = new ArrayList();

    private List dataTypes = new ArrayList();

    /**
     * Timecode of the previous packet of each track as received, -1 before the first; used only to
     * compute the delta stored for the next packet.
     */
    private long lastAudioTime = -1;
    private long lastVideoTime = -1;
    private long lastDataTime = -1;

    /**
     * The first* fields keep the first stored value of each track, and the last* fields add each
     * later delta to it. Example: first video value 1000, then deltas 40 and 40, gives
     * lastVideoTimestamp 1080.
     */
    private long lastVideoTimestamp = -1;
    private long firstVideoTimestamp = -1;
    private long lastAudioTimestamp = -1;
    private long lastDataTimestamp = -1;
    private long firstAudioTimestamp = -1;
    private long firstDataTimestamp = -1;

    /**
     * Packets of each track counted by flushChunks since the last reset; a track with a count of
     * zero is left out of every minimum and span test.
     */
    private int videoPacketCount = 0;
    private int audioPacketCount = 0;
    private int dataPacketCount = 0;

    /**
     * Start of the chunk to flush next, -1 until chosen; moves forward by one chunk time after
     * each flush.
     */
    private long flushTime = -1;
    private long minFirstTimestamp = -1;
    /**
     * True until the first batch is sent; that batch gets its first timestamps rebased, and the
     * writer is told it is the first.
     */
    private boolean firstFlush = true;
    /**
     * Whether the first entry of each track's list has been rebased, so that a track whose first
     * packets arrive after the first flush is rebased exactly once, on its own first flush.
     */
    private boolean audioTsAdjusted = false;
    private boolean videoTsAdjusted = false;
    private boolean dataTsAdjusted = false;
    /**
     * Value returned by FLVUtils.adjustFirstPacketTCs on the first flush; later subtracted from
     * the first entry of any track that had no entries at that point.
     */
    private long timeOffset = 0;
    private long duration = 0;

    private ThreadPoolExecutor executor = null;
    private MediaStreamRecordWriter recordWriter = null;
    
    private IMediaWriter mediaWriter = null;

    private boolean recording = true;
    private boolean publishing = false;
    private boolean versionFile = false;
    private boolean waitForVideoKeyFrame = false;

    /**
     * Guards only the two codec ids, which can be read from other threads while packets are being
     * added.
     */
    private Object lock = new Object();

    private int videoCodecId = -1;
    private int audioCodecId = -1;

    
    public RecordReceiver(IMediaStream stream)
    {
		this.stream = stream;
    }

    /**
     * Creates the pool on first use with one core and one maximum thread over an unbounded queue,
     * so writer runs queued here execute one after another.
     */
    private final ThreadPoolExecutor getExecutor()
    {
        if (executor == null)
        {
            int minWorkerThreads = 1;
            int maxWorkerThreads = 1;

            this.executor = new ThreadPoolExecutor(minWorkerThreads, maxWorkerThreads, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
        }
        return executor;
    }

    /**
     * shutdown() lets queued runs finish without waiting for them; clearing the field makes the
     * next getExecutor() build a new pool.
     */
    private final void shutdownExecutor()
    {
        if (executor != null)
        {
            try
            {
                executor.shutdown();
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.toString(91 + 82, "") + e.toString());
            }
        }
        executor = null;
    }

	/**
	 * Chooses the writer from the virtual host's configured media writers by the stream's
	 * lowercased extension. The versionFile and waitForVideoKeyFrame flags are copied here, so
	 * changing them later affects only writers created after the next reset.
	 */
	private final IMediaWriter createMediaWriter(IMediaStream stream)
	{
		String strFileExt = stream.getExt().toLowerCase();

		IMediaWriter mediaWriter = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), strFileExt, stream);
		mediaWriter.setVersionFile(this.versionFile);
		mediaWriter.setWaitForVideoKeyFrame(this.waitForVideoKeyFrame);
		
		return mediaWriter;
	}

    public void init()
    {
        this.recording = true;
    }

    /**
     * Resets state only when a previous publish() has cleared recording, so a second publishing
     * session starts from empty lists and counters.
     */
    public void startPublishing()
    {
        if (recording == false)
            resetRecord();

        recording = true;
        publishing = true;
    }

    public void stopPublishing()
    {
    }

    /**
     * Leaves duration, the codec ids and any partly assembled packet buffers untouched. Dropping
     * both writers makes the next packet create new ones through createRecordWriter.
     */
    public void resetRecord()
    {
        audioChunks = new ArrayList();
        videoChunks = new ArrayList();
        dataChunks = new ArrayList();

        audioTimestamps = new ArrayList();
        videoTimestamps = new ArrayList();
        dataTimestamps = new ArrayList();

        dataTypes = new ArrayList();
        
        lastAudioTime = -1;
        lastVideoTime = -1;
        lastDataTime = -1;
        lastVideoTimestamp = -1;
        firstVideoTimestamp = -1;
        lastAudioTimestamp = -1;
        lastDataTimestamp = -1;
        firstAudioTimestamp = -1;
        firstDataTimestamp = -1;
        videoPacketCount = 0;
        audioPacketCount = 0;
        dataPacketCount = 0;
        flushTime = -1;
        minFirstTimestamp = -1;
        firstFlush = true;
        audioTsAdjusted = false;
        videoTsAdjusted = false;
        dataTsAdjusted = false;
        timeOffset = 0;

        this.mediaWriter = null;

        this.recordWriter = null;
    }

    /**
     * Does nothing once a media writer exists, so calling it at the start of every add and flush
     * creates the writers lazily on the first packet. If creation throws, the error is logged and
     * a later call tries again while mediaWriter is still null.
     */
    private final void createRecordWriter()
    {
    	if (mediaWriter != null)
    		return;
    	
        try
        {
        	this.mediaWriter = createMediaWriter(this.stream);        	
            this.recordWriter = new MediaStreamRecordWriter(this.stream, this.mediaWriter);
            this.duration = 0;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.toString(-24 - -9, "") + e.toString());
            e.printStackTrace();
        }
    }

    /*
     * video
     */

    public void startVideoPacket()
    {
        // Drops any partly assembled packet left from earlier, with a warning, so the new packet
        // starts from an empty buffer; the audio and data variants below do the same.
        if (videoBuffer != null)
        {
            WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(351 / 108, ""));
            videoBuffer = null;
        }
    }

    /**
     * Appends one piece; the packet is complete when the buffer position reaches packetLen.
     * Example: packetLen 300 with pieces of 128, 128 and 44 bytes completes on the third call. A
     * piece larger than the room left makes put throw, and the error is logged. Callers size
     * pieces with getVideoMissing.
     */
    public void addVideoData(byte[] data, int offset, int length, int packetLen, long timecode)
    {
        createRecordWriter();
        try
        {
            if (videoBuffer == null)
                videoBuffer = ByteBuffer.allocate(packetLen);

            videoBuffer.put(data, offset, length);

            // With packetLen 0 the new empty buffer is complete at once and is written as an empty
            // chunk without touching the codec id.
            if (videoBuffer.position() == packetLen)
            {
            	if (packetLen > 0)
            	{
                	// The codec id is the low four bits of the first byte; for example 0x17 gives
                	// 7.
                	int codecId = videoBuffer.get(0) & 0x0f;
        			synchronized (lock)
        			{
        				videoCodecId = codecId;
        			}            		
                }
                writeVideoChunk(timecode);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.toString(846 / 175, "") + e.toString());
            e.printStackTrace();
        }
    }

    /*
     * Data
     */

    public void startDataPacket()
    {
        if (dataBuffer != null)
        {
            WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(-11 - 25, ""));
            dataBuffer = null;
        }
    }

    /**
     * Assembles a data packet like addVideoData, then parses the finished packet as AMF values to
     * decide between recording it and passing its contents to the media writer as metadata.
     */
    public void addDataData(byte[] data, int offset, int length, int packetLen, long timecode)
    {
        createRecordWriter();
        try
        {
            if (dataBuffer == null)
                dataBuffer = ByteBuffer.allocate(packetLen);

            dataBuffer.put(data, offset, length);

            if (dataBuffer.position() == packetLen)
            {
            	boolean writeData = true;
            	
            	try
            	{
                	// array() returns the whole backing array whatever the limit is; its length
                	// equals packetLen because the buffer was allocated at exactly that size.
                	dataBuffer.flip();

                	byte[] dataBufferBuf = dataBuffer.array();
                	
                	if (dataBufferBuf != null && dataBufferBuf.length > 0)
                	{
                		int pos = 0;
                		
                		// A leading zero byte is skipped before the AMF values are parsed.
                		if (dataBufferBuf[0] == 0x00)
                			pos++;

                		AMFDataList amfDataList = new AMFDataList(dataBufferBuf, pos, dataBufferBuf.length-pos);
                		
                		// Needs at least three values, with the first two of AMF type 2 (string);
                		// the third is read as type 3 (object) or type 8 (mixed array).
                		if (amfDataList.size() >= 3 && amfDataList.get(0).getType() == 2 && amfDataList.get(1).getType() == 2)
                		{
                    		String firstValue = amfDataList.getString(0);
                    		String secondValue = amfDataList.getString(1);
                    		
                    		// Only when both strings equal two fixed names is the packet treated
                    		// as metadata; any other packet is recorded as data.
                    		if (firstValue.equals(Base64.getChars("", 3 + 99)) && secondValue.equals(FileChunk.toString(638 / 204, "")))
                    		{
                    			// the values are handed to the media writer instead of being recorded as a data packet
                    			writeData = false;
                    			
                    			// A third value of any other type is neither recorded nor passed
                    			// to the writer, since writeData is already false.
                    			if (amfDataList.get(2).getType() == 3)
                    			{
                    				AMFDataObj obj = (AMFDataObj)amfDataList.get(2);
                    				
                    				List<String> objKeys = obj.getKeys();
                    				
                    				for(String objKey: objKeys)
                    				{
                    					AMFData objProp = obj.get(objKey);
                                        if (mediaWriter != null)
                                        	mediaWriter.putMetaData(objKey, objProp);
                    				}
                    			}
                    			else if (amfDataList.get(2).getType() == 8)
                    			{
                    				AMFDataMixedArray array = (AMFDataMixedArray)amfDataList.get(2);
                    				
                    				List<String> objKeys = array.getKeys();
                    				
                    				for(String objKey: objKeys)
                    				{
                    					AMFData objProp = array.get(objKey);
                                        if (mediaWriter != null)
                                        	mediaWriter.putMetaData(objKey, objProp);
                    				}
                    			}
                    		}
                		}
                	}
            	}
            	catch(Exception e)
            	{
                    // A parse failure is logged as a warning; writeData keeps the value it had
                    // when the exception was thrown, so a packet that fails before the name test
                    // is still recorded.
                    WMSLoggerFactory.getLogger(LiveReceiver.class).warn(Base64.getChars("", 7 * 51) + e.toString());
            	}

            	
            	if (writeData)
            	{
                    writeDataChunk(timecode, stream.getDataType());
            	}
            	else
            	{
            		// The packet is dropped without updating lastDataTime, so the delta of the
            		// next recorded data packet spans back to the previous recorded one.
            		this.dataBuffer = null;
            	}
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.toString(332 / 64, "") + e.toString());
            e.printStackTrace();
        }
    }

    /*
     * audio
     */

    public void startAudioPacket()
    {
        if (audioBuffer != null)
        {
            WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(73 + 61, ""));
            audioBuffer = null;
        }
    }

    /**
     * Same assembly as video, except that an empty piece is not passed to put.
     */
    public void addAudioData(byte[] data, int offset, int length, int packetLen, long timecode)
    {
        createRecordWriter();
        try
        {
            if (audioBuffer == null)
                audioBuffer = ByteBuffer.allocate(packetLen);

            if (length > 0)
                audioBuffer.put(data, offset, length);

            if (audioBuffer.position() == packetLen)
            {
            	if (packetLen > 0)
            	{
                	// The audio codec id is the high four bits of the first byte; for example 0xAF
                	// gives 10.
                	int codecId = (audioBuffer.get(0)>>4) & 0x0f;
        			synchronized (lock)
        			{
        				audioCodecId = codecId;
        			}
                }
                writeAudioChunk(timecode);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.getChars("", 113 + 78) + e.toString());
            e.printStackTrace();
        }
    }

    /*
     * chunk writing
     */

    private final void writeVideoChunk(long timecode)
    {
        // The first packet of a track stores its timecode as received, and each later one the
        // difference from the previous timecode. Example: timecodes 1000, 1033 and 1066 store
        // 1000, 33 and 33. A timecode that goes backwards stores a negative value; flushChunks
        // then counts that call for no track.
        boolean useTimecode = lastVideoTime == -1 ? true : false;
        long duration = lastVideoTime == -1 ? 0 : timecode - lastVideoTime;
        long timestamp = useTimecode ? timecode : duration;

        lastVideoTime = timecode;

        // While not recording, only lastVideoTime advances and the packet is discarded.
        if (recording)
        {
            // Puts the position back to 0 so the writer reads the packet from its start; the limit
            // already spans the whole packet.
            videoBuffer.rewind();
            videoChunks.add(videoBuffer);
            videoTimestamps.add(new Long(timestamp));
            flushChunks(-1, timestamp, -1);
        }
        videoBuffer = null;
    }

    /**
     * Works like writeVideoChunk, and also adds the stream's data type so dataTypes stays parallel
     * to dataChunks.
     */
    private final void writeDataChunk(long timecode, int dataType)
    {
        boolean useTimecode = lastDataTime == -1 ? true : false;
        long duration = lastDataTime == -1 ? 0 : timecode - lastDataTime;
        long timestamp = useTimecode ? timecode : duration;

        lastDataTime = timecode;

        if (recording)
        {
            dataBuffer.rewind();

            dataChunks.add(dataBuffer);
            dataTimestamps.add(new Long(timestamp));
            dataTypes.add(new Integer(dataType));
            flushChunks(-1, -1, timestamp);
        }
        dataBuffer = null;
    }

    private final void writeAudioChunk(long timecode)
    {
        boolean useTimecode = lastAudioTime == -1 ? true : false;
        long duration = lastAudioTime == -1 ? 0 : (timecode - lastAudioTime);
        long timestamp = useTimecode ? timecode : duration;

        lastAudioTime = timecode;

        if (recording)
        {
            audioBuffer.rewind();
            audioChunks.add(audioBuffer);
            audioTimestamps.add(new Long(timestamp));
            flushChunks(timestamp, -1, -1);
        }
        audioBuffer = null;
    }

    /**
     * Each caller passes -1 for the two other tracks, so at most one branch below updates a
     * track's count and running total.
     */
    private final void flushChunks(long audioPacketTS, long videoPacketTS, long dataPacketTS)
    {
        createRecordWriter();

        // Example: with a stream buffer time of 8000 ms, chunkTime becomes 8000; with 3000 it
        // stays 5000.
        long chunkTime = RECORD_CHUNKTIME;
        int bufferTime = stream.getBufferTime();
        if (chunkTime < bufferTime)
            chunkTime = bufferTime;

        if (videoPacketTS >= 0)
        {
        	videoPacketCount++;
        	if (firstVideoTimestamp == -1)
        	{
        		firstVideoTimestamp = videoPacketTS;
        		lastVideoTimestamp = videoPacketTS;
        	}
        	else
        	{
        		lastVideoTimestamp = lastVideoTimestamp + videoPacketTS;
        	}
        }
        else if (audioPacketTS >= 0)
        {
            audioPacketCount++;
            if (firstAudioTimestamp == -1)
            {
            	firstAudioTimestamp = audioPacketTS;
            	lastAudioTimestamp=audioPacketTS;
            }
            else
            {
            	lastAudioTimestamp += audioPacketTS;
            }
        }
        else if (dataPacketTS >= 0)
        {
            dataPacketCount++;
            if (firstDataTimestamp == -1)
            {
            	firstDataTimestamp = dataPacketTS;
            	lastDataTimestamp = dataPacketTS;
            }
            else
            {
            	lastDataTimestamp += dataPacketTS;
            }
        }

        // Once all three tracks have packets, the first chunk starts at the earliest first
        // timestamp of the three.
        if (flushTime == -1)
        {
        	if (videoPacketCount > 0 && audioPacketCount > 0 && dataPacketCount > 0)
            	flushTime = Math.min(Math.min(firstVideoTimestamp, firstAudioTimestamp), firstDataTimestamp);
        }
        
        // Otherwise only the first track with packets, checked in the order audio, video, data, is
        // tested, and the chunk starts once that track alone spans more than chunkTime. Example:
        // audio first 0 and last 5040 with chunkTime 5000 sets flushTime to 0.
        if (flushTime == -1)
        {
        	if (audioPacketCount > 0)
        	{
        		if (lastAudioTimestamp > firstAudioTimestamp+chunkTime)
        			flushTime = firstAudioTimestamp;
        	}
        	else if (videoPacketCount > 0)
        	{
        		if (lastVideoTimestamp > firstVideoTimestamp+chunkTime)
        			flushTime = firstVideoTimestamp;
        	}
        	else if (dataPacketCount > 0)
        	{
        		if (lastDataTimestamp > firstDataTimestamp+chunkTime)
        			flushTime = firstDataTimestamp;
        	}
        }

        // Nothing is handed on until startPublishing has run; packets keep collecting in the lists
        // until then.
        if (publishing && (flushTime >= 0))
        {
            // A track with no packets counts as Long.MAX_VALUE so it does not hold back the
            // minimum. Example: flushTime 0, chunkTime 5000, video at 5100 and audio at 5020 give
            // lastTS 5020, which reaches 5000, so a batch is sent.
            long lastVideoTS = videoPacketCount > 0 ? lastVideoTimestamp : Long.MAX_VALUE;
            long lastAudioTS = audioPacketCount > 0 ? lastAudioTimestamp : Long.MAX_VALUE;
            long lastDataTS = dataPacketCount > 0 ? lastDataTimestamp : Long.MAX_VALUE;
            long lastTS = Math.min(lastVideoTS, lastAudioTS);

            if (lastTS >= flushTime + chunkTime)
            {
            	// List sizes are taken before rebasing so that the adjusted flags reflect which
            	// tracks had entries at this flush.
            	int audioTSSize =  audioTimestamps.size();
            	int videoTSSize =  videoTimestamps.size();
            	int dataTSSize =  dataTimestamps.size();
            	
            	if (firstFlush)
            	{
            		long firstVideo = videoPacketCount > 0 ? firstVideoTimestamp : Long.MAX_VALUE;
            		long firstAudio = audioPacketCount > 0 ? firstAudioTimestamp : Long.MAX_VALUE;
            		long firstData = dataPacketCount > 0 ? firstDataTimestamp : Long.MAX_VALUE;

            		// The earliest first timestamp among tracks with packets, added to each stored
            		// entry when deciding which entries belong past this chunk.
            		minFirstTimestamp = Math.min(firstVideo, Math.min(firstAudio, firstData));

            		timeOffset = FLVUtils.adjustFirstPacketTCs(audioTimestamps, videoTimestamps, dataTimestamps);

            		audioTsAdjusted = audioTSSize > 0;
            		videoTsAdjusted = videoTSSize > 0;
            		dataTsAdjusted = dataTSSize > 0;
            	}

            	// A track with no entries at the first flush gets timeOffset subtracted from its
            	// first entry here, once. Example: timeOffset 1000 and a first audio entry of 1200
            	// give 200.
            	if (audioTsAdjusted == false && audioTSSize > 0)
            	{
            		long ts = ((Long)audioTimestamps.get(0)).longValue();
            		audioTimestamps.set(0, new Long(ts-timeOffset));
            		audioTsAdjusted = true;
            	}
            	
            	if (videoTsAdjusted == false && videoTSSize > 0)
            	{
            		long ts = ((Long)videoTimestamps.get(0)).longValue();
            		videoTimestamps.set(0, new Long(ts-timeOffset));
            		videoTsAdjusted = true;
            	}
            	
            	if (dataTsAdjusted == false && dataTSSize > 0)
            	{
            		long ts = ((Long)dataTimestamps.get(0)).longValue();
            		dataTimestamps.set(0, new Long(ts-timeOffset));
            		dataTsAdjusted = true;
            	}
            	
                // The current lists become this batch, and the fresh lists below receive later
                // packets together with the entries held back.
                List tmpAudioChunks = audioChunks;
                List tmpVideoChunks = videoChunks;
                List tmpDataChunks = dataChunks;
                List tmpAudioTimestamps = audioTimestamps;
                List tmpVideoTimestamps = videoTimestamps;
                List tmpDataTimestamps = dataTimestamps;
                List tmpDataTypes = dataTypes;

                //create new lists for more incoming data
                audioChunks = new ArrayList();
                videoChunks = new ArrayList();
                dataChunks = new ArrayList();
                audioTimestamps = new ArrayList();
                videoTimestamps = new ArrayList();
                dataTimestamps = new ArrayList();
                dataTypes = new ArrayList();

                // packets at or past the end of this chunk are moved back to the new lists for the next flush
                ListIterator audioTimestampsI = tmpAudioTimestamps.listIterator(tmpAudioTimestamps.size());
                // Walks the batch from its tail with the chunk and timestamp iterators in
                // lockstep, stopping at the first entry whose value plus minFirstTimestamp falls
                // below the chunk end. Moved entries are inserted at the front of the new lists,
                // keeping their order. Example: minFirstTimestamp 0, flushTime 0 and chunkTime
                // 5000 stop at once on a tail value of 40.
                ListIterator audioChunksI = tmpAudioChunks.listIterator(tmpAudioChunks.size());
                while (audioTimestampsI.hasPrevious() && audioChunksI.hasPrevious())
                {
                    Object timestamp = audioTimestampsI.previous();
                    Object chunk = audioChunksI.previous();
                    if (minFirstTimestamp + ((Long)timestamp).longValue() < flushTime + chunkTime)
                        break;
                    audioTimestamps.add(0, timestamp);
                    audioChunks.add(0, chunk);
                    audioTimestampsI.remove();
                    audioChunksI.remove();
                }

                ListIterator videoTimestampsI = tmpVideoTimestamps.listIterator(tmpVideoTimestamps.size());
                ListIterator videoChunksI = tmpVideoChunks.listIterator(tmpVideoChunks.size());
                while (videoTimestampsI.hasPrevious() && videoChunksI.hasPrevious())
                {
                    Object timestamp = videoTimestampsI.previous();
                    Object chunk = videoChunksI.previous();
                    if (minFirstTimestamp + ((Long)timestamp).longValue() < flushTime + chunkTime)
                        break;
                    videoTimestamps.add(0, timestamp);
                    videoChunks.add(0, chunk);
                    videoTimestampsI.remove();
                    videoChunksI.remove();
                }

                ListIterator dataTimestampsI = tmpDataTimestamps.listIterator(tmpDataTimestamps.size());
                ListIterator dataTypesI = tmpDataTypes.listIterator(tmpDataTypes.size());
                ListIterator dataChunksI = tmpDataChunks.listIterator(tmpDataChunks.size());
                // Data uses three iterators so that types move with their chunks and timestamps.
                while (dataTimestampsI.hasPrevious() && dataChunksI.hasPrevious() && dataTypesI.hasPrevious())
                {
                    Object timestamp = dataTimestampsI.previous();
                    Object type = dataTypesI.previous();
                    Object chunk = dataChunksI.previous();
                    if (minFirstTimestamp + ((Long)timestamp).longValue() < flushTime + chunkTime)
                        break;
                    dataTimestamps.add(0, timestamp);
                    dataTypes.add(0, type);
                    dataChunks.add(0, chunk);
                    dataTimestampsI.remove();
                    dataTypesI.remove();
                    dataChunksI.remove();
                }

                // If the record writer could not be created, this batch is dropped. Otherwise it
                // is added as a non-final batch under the writer's monitor, and the writer is
                // started on the executor only when it is not already running.
                if (recordWriter != null)
                {
                    synchronized (recordWriter)
                    {
                        recordWriter.add(tmpAudioChunks, tmpVideoChunks, tmpDataChunks, tmpAudioTimestamps, tmpVideoTimestamps, tmpDataTimestamps, tmpDataTypes, firstFlush,
                                false);

                        if (!recordWriter.isRunning())
                        {
                            recordWriter.setRunning(true);
                            getExecutor().execute(recordWriter);
                        }
                    }
                }
                

                firstFlush = false;
                // Moves forward by exactly one chunk even if the buffered media covers several;
                // each later packet can trigger one more flush.
                flushTime += chunkTime;
            }
        }
    }

	/**
	 * Bytes still needed to complete the audio packet: the full packetLen when none is in
	 * progress. Example: packetLen 400 with 150 bytes buffered returns 250. The two methods below
	 * do the same for video and data.
	 */
	public int getAudioMissing(int packetLen)
	{
		int audioMissing = packetLen;
		if (audioBuffer != null)
		{
			audioMissing -= audioBuffer.position();
		}
		return audioMissing;
	}

	public int getVideoMissing(int packetLen)
	{
		int videoMissing = packetLen;
		if (videoBuffer != null)
		{
			videoMissing -= videoBuffer.position();
		}
		return videoMissing;
	}

	public int getDataMissing(int packetLen)
	{
		int dataMissing = packetLen;
		if (dataBuffer != null)
		{
			dataMissing -= dataBuffer.position();
		}
		return dataMissing;
	}

    /*
     * publishing
     */

    public void publish()
    {
        // Sends the rest as the final batch whatever the chunk time or publishing flag, but only
        // while recording and when at least one packet has been counted.
        try
        {
        	if (recording)
        	{
		        int totalPacketCount = videoPacketCount + audioPacketCount + dataPacketCount;
		        if (totalPacketCount > 0)
		        {    		
		
		            createRecordWriter();
		
		            if (recordWriter != null)
		            {
		
		                synchronized (recordWriter)
		                {
		                	
		                	int audioTSSize = audioTimestamps.size();
		                	int videoTSSize = videoTimestamps.size();
		                	int dataTSSize = dataTimestamps.size();

		                    // When no batch was flushed yet, the first timestamps are rebased here
		                    // the same way flushChunks does on its first flush.
		                    if (firstFlush && audioTSSize + videoTSSize + dataTSSize > 0)
		                	{
		                		long firstVideo = videoPacketCount > 0 ? firstVideoTimestamp : Long.MAX_VALUE;
		                		long firstAudio = audioPacketCount > 0 ? firstAudioTimestamp : Long.MAX_VALUE;
		                		long firstData = dataPacketCount > 0 ? firstDataTimestamp : Long.MAX_VALUE;
		
		                		minFirstTimestamp = Math.min(firstVideo, Math.min(firstAudio, firstData));
		
		                		timeOffset = FLVUtils.adjustFirstPacketTCs(audioTimestamps, videoTimestamps, dataTimestamps);
		
		                		audioTsAdjusted = audioTSSize > 0;
		                		videoTsAdjusted = videoTSSize > 0;
		                		dataTsAdjusted = dataTSSize > 0;
		                	}
		
		                	if (audioTsAdjusted == false && audioTSSize > 0)
		                	{
		                		long ts = ((Long)audioTimestamps.get(0)).longValue();
		                		audioTimestamps.set(0, new Long(ts-timeOffset));
		                		audioTsAdjusted = true;
		                	}
		                	
		                	if (videoTsAdjusted == false && videoTSSize > 0)
		                	{
		                		long ts = ((Long)videoTimestamps.get(0)).longValue();
		                		videoTimestamps.set(0, new Long(ts-timeOffset));
		                		videoTsAdjusted = true;
		                	}
		                	
		                	if (dataTsAdjusted == false && dataTSSize > 0)
		                	{
		                		long ts = ((Long)dataTimestamps.get(0)).longValue();
		                		dataTimestamps.set(0, new Long(ts-timeOffset));
		                		dataTsAdjusted = true;
		                	}
		                	
		
		                    // The last argument marks this as the final batch; the live lists are
		                    // passed directly because the finally block replaces them.
		                    recordWriter.add(audioChunks, videoChunks, dataChunks, audioTimestamps, videoTimestamps, dataTimestamps, dataTypes, firstFlush, true);
		
		                    if (!recordWriter.isRunning())
		                    {
		                        recordWriter.setRunning(true);
		                        getExecutor().execute(recordWriter);
		                    }
		                }
		
		                // wait() releases the writer's monitor and blocks until another thread
		                // calls notify on it; it is skipped when the writer has already stopped.
		                synchronized (recordWriter)
		                {
		                    if (recordWriter.isRunning())
		                        recordWriter.wait();
		                }
		
		                // Runs after the wait so the writer's final run is not left queued behind
		                // a new pool.
		                shutdownExecutor();
		
		                duration = recordWriter.getDuration();
		            }
		        }
        	}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.getChars("", 56 + 27) + e.toString());
            e.printStackTrace();
        }

        finally
        {
            // Runs on success and failure alike, so the next startPublishing sees recording false
            // and resets again.
            this.recording = false;
            this.publishing = false;

            resetRecord();
        }
    }

    public long getDuration()
    {
        return duration;
    }

    public void setDuration(long duration)
    {
        this.duration = duration;
    }

    /**
     * Reads a global log value and, when it equals one fixed name, publishes the stream file's
     * path, its last path segment, its size (0 when the file is missing) and the duration in
     * seconds; for any other non-null value it publishes zeros.
     */
    public void updateLoggingValues()
    {
        String globalLogValue = (String) WMSLoggerFactory.getGlobalLogValue(FileChunk.toString(61 + 112, ""));
        if (globalLogValue != null)
        {
            if (globalLogValue.equals(FileChunk.toString(41 * 19, "")))
            {
            	File file = stream.getStreamFileForRead();
                String fullPath = file.getPath();
                WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 125 - 70), fullPath);

                // Splits the path on a fixed pattern; an empty last segment is not published.
                String[] pathParts = fullPath.split(FileChunk.toString(-6 - 15, ""));
                String lastPart = "";
                if (pathParts.length > 0)
                {
                    lastPart = pathParts[pathParts.length - 1];
                }
                if (lastPart.length() > 0)
                {
                    WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(-53 - 14, ""), lastPart);
                }
                WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 49 * 7), new Long(file.exists() ? file.length() : 0));
                // Duration is kept in milliseconds; 12500 is logged as 12.5.
                WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(119 + 59, ""), new Double((double)duration / 1000.0));
            }
            else
            {
                WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(3 * 43, ""), new Long(0));
                WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 63 * 15), new Double(0));
            }
        }
    }

    /**
     * Duration in seconds, for example 12500 ms gives 12.5.
     */
    public double length()
    {
        return (double)duration / 1000.0;
    }

    /**
     * Returns 0 when the stream has no file or the file does not exist yet.
     */
    public long size()
    {
    	long result = 0;
    	
    	File file = stream.getStreamFileForRead();
    	if (file != null)
    		result = file.exists() ? file.length() : 0;
    	
    	return result;
    }

    public boolean isVersionFile()
    {
        return this.versionFile;
    }

    /**
     * Read only when a media writer is created, so a change applies from the next recording on.
     */
    public void setVersionFile(boolean versionFile)
    {
        this.versionFile = versionFile;
    }

	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}
	
	/**
	 * Returns -1 until a non-empty video packet has been completed or the setter has been called.
	 */
	public int getVideoCodecId()
	{
		synchronized (lock)
		{
			return videoCodecId;
		}
	}

	public int getAudioCodecId()
	{
		synchronized (lock)
		{
			return audioCodecId;
		}
	}

	public void setVideoCodecId(int videoCodecId)
	{
		synchronized (lock)
		{
			this.videoCodecId = videoCodecId;
		}
	}

	public void setAudioCodecId(int audioCodecId)
	{
		synchronized (lock)
		{
			this.audioCodecId = audioCodecId;
		}
	}
}
