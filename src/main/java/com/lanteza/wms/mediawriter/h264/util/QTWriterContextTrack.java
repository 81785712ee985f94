/*
 * Collects the samples of one track and turns them into chunk data plus sample table entries.
 * addPacket keeps a reference to each packet, records its sync flag, size, composition offset and
 * duration in six table builders, then reports its time to the owning context, which may call
 * flush. flush writes the held packets to the output file as one chunk at the current file
 * position and logs that chunk's offset and sample count; with atomFlush it also adds the last
 * sample's duration and flushes every builder. Sample and chunk numbers continue from the append
 * totals loaded from an existing file.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrack
{
	public static final int TRACK_UNKNOWN = -1;
	public static final int TRACK_VIDEO = 0;
	public static final int TRACK_AUDIO = 1;
	public static final int TRACK_DATA = 2;
	
	public static final int SAMPLE_UNKNOWN = -1;
	public static final int SAMPLE_H264 = 0;
	public static final int SAMPLE_AAC = 1;
	public static final int SAMPLE_MP3 = 2;
	public static final int SAMPLE_AMF0 = 3;
	public static final int SAMPLE_AMF3 = 4;
	
	public static final String DATATYPE_AMF0 = "";
	public static final String DATATYPE_AMF3 = "";
	
	private int width = -1;
	private int height = -1;
	private int trackType = TRACK_UNKNOWN;
	/**
	 * Stays SAMPLE_H264 for any track type the constructor switch does not list.
	 */
	private int sampleType = SAMPLE_H264;
	
	private QTWriterContext context = null;
	
	/**
	 * Track timescale in ticks per second; timecodes passed to addPacket use this unit.
	 */
	private long timescale = 90000;
	
	private long chunkCount = 0;

	private long audESDSBufferSize = 0;
	private long audESDSMaxRate = 0;
	private long audESDSAvgRate = 0;
	
	private long sampleCount = 0;			// samples this append
	/**
	 * -1 until the first packet, which tells addPacket that no duration entry is due yet.
	 */
	private long lastTimestamp = -1; 
	private long durationTicks = 0;
	/**
	 * Difference between the last two timecodes, reused by an atom flush as the final sample's
	 * duration; stays -1 until a third packet arrives.
	 */
	private long lastSampleDelta = -1;
	
	// save packets up per chunk
	class PacketHolder
	{
		/**
		 * Holds the caller's array itself, not a copy, so its bytes must stay unchanged until
		 * flush writes them.
		 */
		public byte buffer[] = null;
		public int offset = 0;
		public int size = 0;
		public PacketHolder(byte[] aBuffer, int aOffset, int aSize)
		{
			buffer = aBuffer;
			offset = aOffset;
			size = aSize;
		}
	}
	
	private List<PacketHolder> pendingPackets = new ArrayList<PacketHolder>();
		
	private QTWriterTmpItem trakAtomTmpItem = null;
	private long appendDuration = -1;			// time since last append
	private long appendSampleCount = 0;			// total sample count in file
	private long appendChunkCount = 0;			// total chunk count in file
	
	private QTWriterContextTrackCTTS cttsAtom = null;
	private QTWriterContextTrackSTCO stcoAtom = null;
	private QTWriterContextTrackSTSC stscAtom = null;
	private QTWriterContextTrackSTSS stssAtom = null;
	private QTWriterContextTrackSTSZ stszAtom = null;
	private QTWriterContextTrackSTTS sttsAtom = null;
	
	private List<QTWriterContextTrackCodecConfig> codecConfigs = new ArrayList<QTWriterContextTrackCodecConfig>();
	
	public QTWriterContextTrack(QTWriterContext parent, int aTrackType)
	{
		context = parent;
		trackType = aTrackType;
		
		switch(trackType)
		{
		case TRACK_VIDEO:
			sampleType = SAMPLE_H264;
			break;
		case TRACK_AUDIO:
			sampleType = SAMPLE_AAC;
			break;
		case TRACK_DATA:
			sampleType = SAMPLE_AMF0;
			break;
		}

		// Each track owns all six builders from the start, so their getters never return null.
		cttsAtom = new QTWriterContextTrackCTTS(this);
		stcoAtom = new QTWriterContextTrackSTCO(this);
		stscAtom = new QTWriterContextTrackSTSC(this);
		stssAtom = new QTWriterContextTrackSTSS(this);
		stszAtom = new QTWriterContextTrackSTSZ(this);		
		sttsAtom = new QTWriterContextTrackSTTS(this);

	}
	
	/**
	 * Sums getItemCount over all codec configs, so the result can differ from the number of
	 * configs.
	 */
	public int getCodecConfigCount()
	{
		int count = 0;
		
		for(QTWriterContextTrackCodecConfig codecConfig : codecConfigs)
		{
			count += codecConfig.getItemCount();
		}
		return count;
	}
	
	public List<QTWriterContextTrackCodecConfig> getCodecConfigs()
	{
		// Returns a new list, so callers can't add or remove configs, though the config objects
		// are shared.
		List<QTWriterContextTrackCodecConfig> configCopys = new ArrayList<QTWriterContextTrackCodecConfig>();
		
		configCopys.addAll(codecConfigs);
		
		return configCopys;
	}
	
	public void addCodecConfig(QTWriterContextTrackCodecConfig ctxCodecConfig)
	{
		codecConfigs.add(ctxCodecConfig);
	}
	
	public QTWriterContextTrackCTTS getCTTS()
	{
		return cttsAtom;
	}

	public QTWriterContextTrackSTCO getSTCO()
	{
		return stcoAtom;
	}
	
	public QTWriterContextTrackSTSC getSTSC()
	{
		return stscAtom;
	}
	
	public QTWriterContextTrackSTSS getSTSS()
	{
		return stssAtom;
	}
	
	public QTWriterContextTrackSTSZ getSTSZ()
	{
		return stszAtom;
	}
	
	public QTWriterContextTrackSTTS getSTTS()
	{
		return sttsAtom;
	}
		
	public boolean isVideo()
	{
		return (trackType == TRACK_VIDEO);
	}
	
	public boolean isAudio()
	{
		return (trackType == TRACK_AUDIO);
	}
	
	public boolean isData()
	{
		return (trackType == TRACK_DATA);
	}
	
	public int getTrackType()
	{
		return trackType;
	}
	
	public void setTrackType(int trackType)
	{
		this.trackType = trackType;
	}
	
	public QTWriterContext getContext()
	{
		return context;
	}
	
	public void setContext(QTWriterContext context)
	{
		this.context = context;
	}

	/** 
	 * Builds a serialized AMF0 data list holding the given time in seconds.
	 * 
	 * @return serialized AMF0 data, or null on failure
	 */
	public byte[] getOnTimeCoordInfoPacket(double timeInSeconds)
	{
		byte[] buf = null;
		
		try
		{
			AMFDataObj timeObj = new AMFDataObj();
			timeObj.put(FileChunk.toString(244 / 40,""),new AMFDataItem(timeInSeconds));
			
			AMFDataList markers = new AMFDataList();
			markers.add(new AMFDataItem(Base64.getChars("",29 * 23)));
			markers.add(timeObj);
			
			buf = markers.serialize(0);	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(Base64.getChars("",556 / 91)+context.getOutPath()+FileChunk.toString(63 * 49,"")+e.toString());
		}
		
		return buf;
	}
	
	public void addPacket(RandomAccessFile file, byte[] buf, int offset, int size, boolean eye, long timecode)
	{
		addPacket(file,buf,offset,size,eye, timecode,0 );
	}
	
	
	
	/**
	 * Packets wait for the next flush, while table entries are recorded at once. A sample's
	 * duration entry is only added when the next sample arrives, since it depends on the next
	 * timecode. Example with timecodes 0, 3000, 6000: the first packet adds no entry, the second
	 * adds 3000, the third adds the delta 3000, and an atom flush adds the final 3000.
	 */
	public void addPacket(RandomAccessFile file, byte[] buf, int offset, int size, boolean eye, long timecode, long compositionOffset)
	{
		pendingPackets.add(new PacketHolder(buf,offset,size));
		// the context tracks packet times in its own timescale
		long contextTimecode = timecode * context.getTimescale() / timescale;
		// The time was rescaled just above, e.g. 44100 at a 44100 track timescale and a 90000
		// context timescale becomes 90000, so the context compares all tracks in one unit.
		context.addPacket(file,size,contextTimecode);

		// Sync sample numbers are 1-based across the whole file: with 100 samples from an earlier
		// file and none yet this session, the first key sample is 101.
		if(eye)		// sync sample
			stssAtom.addSyncSample(appendSampleCount + sampleCount + 1);
		
		stszAtom.addSize(size);
		
		cttsAtom.addOffset(compositionOffset);
		
		if (lastTimestamp != -1)
		{
			if (sampleCount==1)
			{
				sttsAtom.addDuration(timecode);								// first frame time value should be unaltered
			}
			else
			{
				lastSampleDelta = timecode - lastTimestamp;
				sttsAtom.addDuration(lastSampleDelta);
			}
		}
		// durationTicks follows the latest timecode, so until an atom flush the duration leaves
		// out the last sample's own length.
		lastTimestamp = timecode;		
		durationTicks = lastTimestamp;
		
		sampleCount++;
	}
	
	/**
	 * Write out any pending packets that have not been flushed.
	 *
	 */
	public void flush(RandomAccessFile file, boolean atomFlush) 
	{
		
		// With no pending packets nothing is written and no chunk is logged, so chunk numbers
		// advance only for chunks that hold data.
		if(pendingPackets.size()>0)
		{
			long chunkOffset = 0;
			
			try
			{
				// Position where this chunk starts; if reading it fails, 0 is logged as the chunk
				// offset.
				chunkOffset = file.getFilePointer();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(FileChunk.toString(92 + 76,"")+context.getOutPath()+Base64.getChars("",-26 - 39)+e.toString());
			}
			stcoAtom.addOffset(chunkOffset);			// save chunkOffset
			// Chunk numbers are 1-based across appends: with 5 chunks from the earlier file and
			// none this session this is chunk 6, holding every pending packet; the last argument
			// is the number of codec configs added so far.
			stscAtom.addChunk(appendChunkCount + chunkCount + 1, pendingPackets.size(), codecConfigs.size());
			
			for(PacketHolder pktHolder : pendingPackets)
			{
				try
				{
					// A failed write is logged and the loop goes on, so the remaining packets are
					// still written.
					file.write(pktHolder.buffer,pktHolder.offset,pktHolder.size);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(Base64.getChars("",818 / 201)+context.getOutPath()+FileChunk.toString(51 * 25,"")+e.toString());
				}
			}
			chunkCount++;		// chunkCount increments once per flush
			pendingPackets.clear();

		}
		

		// Each atom flush adds one more duration entry, so it should come after the last
		// addPacket; the final sample reuses the previous delta.
		if(atomFlush)
		{
			if (lastSampleDelta != -1)
			{
	
				sttsAtom.addDuration(lastSampleDelta);		// need to add duration for last packet to flush the sttsAtom tracking
				durationTicks += lastSampleDelta;
			}
			else
				sttsAtom.addDuration(0);		// less than two packets
			
			// All six builders write out their open rows here, with stts flushed only after its
			// final entry was added above.
			cttsAtom.flush();
			
			stcoAtom.flush();
			stscAtom.flush();
			stssAtom.flush();
			stszAtom.flush();
			sttsAtom.flush();
		}

		
	}
	
	/**
	 * A snapshot of the duration
	 * 
	 * @return snapshot duration in track timecodes
	 */
	public long getDuration()
	{
		// convert appendDuration to appendTimecodes
		// add timecodes to durationTicks to get total timecode
		return (context.getAppendDuration() * timescale / context.getTimescale()) + durationTicks;
	}
	
	/**
	 * Rescales the snapshot from getDuration, which adds the context's append duration in track
	 * ticks to durationTicks. Example: append 90000 at context 90000, track 44100 and
	 * durationTicks 44100 give 88200, which becomes 180000 at 90000.
	 */
	public long getDuration(long newTimescale)
	{
		return getDuration() * newTimescale / timescale;
	}
	
	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}
	
	/**
	 * Encode to timecode since there can be a resulting rounding error
	 *  
	 * @param millis
	 * @return timecode
	 */
	public long millisToTimecode(long millis)
	{
		// Integer math truncates: 1500 ms at 90000 gives 135000, while 1 ms at 44100 gives 44.
		return millis * timescale / 1000L;
	}
	
	public long getTotalSampleCount()
	{
		// Samples from the earlier file plus this session's, the same base used to number sync
		// samples.
		return appendSampleCount + sampleCount;
	}
	
	public long getSampleCount()
	{
		return sampleCount;
	}
	
	public int getSampleType()
	{
		return sampleType;
	}

	public void setSampleType(int sampleType)
	{
		this.sampleType = sampleType;
	}

	public long getAudESDSBufferSize()
	{
		return audESDSBufferSize;
	}

	public void setAudESDSBufferSize(long audESDSBufferSize)
	{
		this.audESDSBufferSize = audESDSBufferSize;
	}

	public long getAudESDSMaxRate()
	{
		return audESDSMaxRate;
	}

	public void setAudESDSMaxRate(long audESDSMaxRate)
	{
		this.audESDSMaxRate = audESDSMaxRate;
	}

	public long getAudESDSAvgRate()
	{
		return audESDSAvgRate;
	}

	public void setAudESDSAvgRate(long audESDSAvgRate)
	{
		this.audESDSAvgRate = audESDSAvgRate;
	}
	
	public void setWidth(int aWidth)
	{
		width = aWidth;
	}
	
	public void setHeight(int aHeight)
	{
		height = aHeight;
	}
	
	/**
	 * An explicit width of 0 or more wins; otherwise the first codec config with a non-negative
	 * video width supplies it, and 0 if none does.
	 */
	public int getWidth()
	{
		if( width >= 0)
			return width;
			
		int width = 0;
		for(QTWriterContextTrackCodecConfig codecConfig : codecConfigs)
		{
			if(codecConfig.getVideoWidth() >= 0)
			{
				width = codecConfig.getVideoWidth();
				break;
			}
		}
		return width;
	}
	
	/**
	 * An explicit height of 0 or more wins; otherwise it comes from the first codec config whose
	 * getVideoWidth is non-negative, and 0 if none qualifies.
	 */
	public int getHeight()
	{
		if( height >= 0)
			return height;

		int height = 0;
		for(QTWriterContextTrackCodecConfig codecConfig : codecConfigs)
		{
			if(codecConfig.getVideoWidth() >= 0)
			{
				height = codecConfig.getVideoHeight();
				break;
			}
		}
		return height;
	}

	public QTWriterTmpItem getTrakAtomTmpItem()
	{
		return trakAtomTmpItem;
	}

	public void setTrakAtomTmpItem(QTWriterTmpItem trakAtomTmpItem)
	{
		this.trakAtomTmpItem = trakAtomTmpItem;
	}

	/**
	 * @return appendDuration in timecode
	 */
	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public long getAppendSampleCount()
	{
		return appendSampleCount;
	}

	public void setAppendSampleCount(long appendSampleCount)
	{
		this.appendSampleCount = appendSampleCount;
	}

	public long getAppendChunkCount()
	{
		return appendChunkCount;
	}

	public void setAppendChunkCount(long appendChunkCount)
	{
		this.appendChunkCount = appendChunkCount;
	}

	
}
