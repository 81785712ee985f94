/*
 * Holds the shared state for writing one movie file: its tracks, the movie timescale and creation
 * time, a shared temp file handle and the moov and mdat offsets used when appending to an existing
 * file. Tracks are created on demand by getTrack and report packet times back through addPacket,
 * which makes every track write its pending packets once packet time has advanced by flushInterval
 * ticks. flush with atomFlush true also closes each track's sample tables. getDuration takes the
 * longest track duration in the movie timescale.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class QTWriterContext
{
	/**
	 * Equals 2^32 (4294967296), one past the largest unsigned 32-bit value, so any value at or
	 * above it does not fit a 32-bit field.
	 */
	public static final long MAXVERSIONZERO_VALUE = 0x00000000FFFFFFFFL +1; 
	
	/**
	 * Handed out by reference through getWorkBuffer, so every caller shares this same 64-byte
	 * array.
	 */
	private byte[] workBuffer = new byte[64];
	
	private String majorBrand = FileChunk.toString(50 - 21,"");
	private int majorBrandVersion = 0;
	private String compatibleBrands[] = { FileChunk.toString(328 / 69,""), Base64.getChars("",19 + 98),FileChunk.toString(67 + 89,"")};

	private Map<Integer, QTWriterContextTrack> tracksByType = new HashMap<Integer, QTWriterContextTrack>();
	private List<QTWriterContextTrack> tracks = new ArrayList<QTWriterContextTrack>();
	private Stack<Long> startLocs = new Stack<Long>();
	private long timescale = 90000;
	private long time = 0;
	private long mdatLocation = -1;
	private long lastPacketTime = -1; 
	/**
	 * Copied once from the initial timescale of 90000, so addPacket flushes about once per second
	 * of packet time; setTimescale leaves it unchanged.
	 */
	private long flushInterval = timescale;
	
	private RandomAccessFile tmpOut = null;
	
	private boolean isAppend = false;
	private QTWriterTmpItem moovAtomTmpItem = null;
	private long mdatAppendOffset = -1;
	private QTAtom mdatAppendAtom = null;
	private long moovAppendOffset = -1;
	private long appendDuration = 0;
	
	private boolean debugLog = false;
	
	private String outPath = "";
	
	private int highestAtomVersion = 0;
	
	public QTWriterContext()
	{
		
		// Read once here, so a later change of logger level is not seen by isDebugLog.
		debugLog = WMSLoggerFactory.getLogger(QTWriterContext.class).isDebugEnabled();
		// Converted to seconds since 1904 below, e.g. 1000000000000 ms becomes 1000000000 s, plus
		// 2082844800 gives 3082844800.
		time = new Date().getTime();
		//mac timestamp is seconds since January 1, 1904
		//java timestamp is milliseconds since January 1, 1970
		//so add the number of seconds between these two dates
		time = (int)(time/1000) + 2082844800L;
		
	}
	
	public void updateHighestAtomVersion(int version)
	{
		if(version > highestAtomVersion)
			highestAtomVersion = version;
	}
	
	public void setIsAppend(boolean isAppend)
	{
		this.isAppend = isAppend;
	}

	public boolean isAppend()
	{
		return isAppend;
	}
	
	public void setTmpOut(RandomAccessFile outFile)
	{
		tmpOut = outFile;
	}
	
	public RandomAccessFile getTmpOut()
	{
		return tmpOut;
	}
	
	public long getTime()
	{
		return time;
	}
	
	public byte[] getWorkBuffer()
	{
		return workBuffer;
	}
	
	public String[] getCompatibleBrands()
	{
		return compatibleBrands;
	}

	public String getMajorBrand()
	{
		return majorBrand;
	}

	public int getMajorBrandVersion()
	{
		return majorBrandVersion;
	}
	
	public QTWriterContextTrack getVideoTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_VIDEO);
	}
	
	public QTWriterContextTrack getAudioTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_AUDIO);
	}
	
	public QTWriterContextTrack getDataTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_DATA);
	}

	public List<QTWriterContextTrack> getTracks()
	{
		// Returns a copy, so callers can't change the registered list, though the track objects
		// themselves are shared.
		return new ArrayList<QTWriterContextTrack>(tracks);
	}
	
	public void addTrack(QTWriterContextTrack ctxTrack)
	{
		// Replaces any earlier map entry of the same type while the list keeps both, so getTracks
		// can show more tracks than flush and getDuration visit.
		Integer trackType = new Integer(ctxTrack.getTrackType());
		tracksByType.put(trackType, ctxTrack);
		tracks.add(ctxTrack);
	}
	
	/**
	 * Creates and registers a new track on the first request for a type, so this never returns
	 * null and asking for a type adds that track to the file.
	 */
	public QTWriterContextTrack getTrack(int trackType)
	{
		Integer trackTypeInt = new Integer(trackType);
		QTWriterContextTrack ctxTrack = tracksByType.get(trackTypeInt);
		
		if (ctxTrack == null)
		{
			ctxTrack = new QTWriterContextTrack(this,trackType);
			tracksByType.put(trackTypeInt, ctxTrack);
			tracks.add(ctxTrack);
		}
		
		return ctxTrack;
	}

	/**
	 * Each track calls this with its time already in the movie timescale. The first call only
	 * seeds lastPacketTime; once a later time is at least flushInterval past it, all tracks write
	 * pending packets as chunks without closing their tables. Example at 90000: packets at 0,
	 * 45000 and 90000 flush on the third.
	 */
	public void addPacket(RandomAccessFile file, long dataSize, long pktTime)
	{
		if(lastPacketTime<0)
			lastPacketTime = pktTime;
		
		if((pktTime - lastPacketTime) >= flushInterval)
		{
			flush(file,false);
			lastPacketTime = pktTime;
		}
	}

	/**
	 * Write out any pending packets that have not been flushed.
	 *
	 */
	public void flush(RandomAccessFile file)
	{
		// Passes atomFlush true, so each track also adds its closing duration entry and flushes
		// its sample tables.
		flush(file,true);
	}
	
	/**
	 * Write out any pending packets that have not been flushed.
	 *
	 */
	public void flush(RandomAccessFile file, boolean atomFlush)
	{
		Collection<QTWriterContextTrack> tracks = tracksByType.values();
		for( QTWriterContextTrack ctxTrack : tracks)
		{
			ctxTrack.flush(file,atomFlush);
		}
	}
	
	/**
	 * Positions come back last-in first-out; popStartLoc with nothing pushed throws
	 * EmptyStackException.
	 */
	public void pushStartLoc(long startLoc)
	{
		startLocs.push(startLoc);
	}
	
	public long popStartLoc()
	{
		return startLocs.pop();
	}
	
	public long getTimescale() {
		return timescale;
	}

	public void setTimescale(long timescale) {
		this.timescale = timescale;
	}

	public long getDuration()
	{
		
		// get the durations in timecodes.  		
		// convert timecodes to movie timescale.
		// return largest value
		
		long duration = 0L;
		long chkDuration = 0L;
		Collection<QTWriterContextTrack> tracks = tracksByType.values();
		for(QTWriterContextTrack ctxTrack : tracks)
		{
			// Each track scales its own duration to the movie timescale, e.g. 88200 ticks at 44100
			// become 180000 at 90000; the result is the largest, or 0 with no tracks.
			chkDuration = ctxTrack.getDuration(timescale);
			if(chkDuration > duration)
				duration = chkDuration;
		}
		
		return duration;
	}
	
	public int getNextTrackId()
	{
		// One more than the number of distinct track types registered, e.g. 3 once video and audio
		// exist.
		return tracksByType.size()+1;
	}

	public long getMdatLocation()
	{
		return mdatLocation;
	}

	public void setMdatLocation(long mdatLocation)
	{
		this.mdatLocation = mdatLocation;
	}

	public QTWriterTmpItem getMoovAtomTmpItem()
	{
		return moovAtomTmpItem;
	}

	public void setMoovAtomTmpItem(QTWriterTmpItem moovAtomTmpItem)
	{
		this.moovAtomTmpItem = moovAtomTmpItem;
	}

	public long getMdatAppendOffset()
	{
		return mdatAppendOffset;
	}

	public void setMdatAppendOffset(long mdatAppendOffset)
	{
		this.mdatAppendOffset = mdatAppendOffset;
	}

	public long getMoovAppendOffset()
	{
		return moovAppendOffset;
	}

	public void setMoovAppendOffset(long moovAppendOffset)
	{
		this.moovAppendOffset = moovAppendOffset;
	}

	public boolean isAppendLoaded()
	{
		if(moovAppendOffset != -1 && mdatAppendOffset != -1)
			return true;
		return false;
	}
	
	public boolean isMoovAboveMDat()
	{
		// False unless both offsets are set and the moov offset is the smaller one.
		if(moovAppendOffset != -1 &&mdatAppendOffset != -1)
		{
			if(moovAppendOffset < mdatAppendOffset)
				return true;
		}
		return false;
	}

	/**
	 * @return appendDuration in timecodes
	 */
	public long getAppendDuration()
	{
		return appendDuration;
	}
	
	public long getAppendDurationMillis()
	{
		// Guards against division by zero; e.g. 270000 ticks at 90000 give 3000 ms, with integer
		// division truncating.
		if(timescale != 0L)
			return appendDuration * 1000L / timescale;
		return 0L;
	}
	
	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public QTAtom getMdatAppendAtom()
	{
		return mdatAppendAtom;
	}

	public void setMdatAppendAtom(QTAtom mdatAppendAtom)
	{
		this.mdatAppendAtom = mdatAppendAtom;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public String getOutPath()
	{
		return outPath;
	}

	public void setOutPath(String outPath)
	{
		this.outPath = outPath;
	}

	public int getHighestAtomVersion()
	{
		return highestAtomVersion;
	}
	
}
