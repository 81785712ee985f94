/*
 * Holds what is known about one track's sample table: data type strings, picture and audio
 * parameters, codec configuration lists, an optional sinf atom and buffers of sample index tables,
 * all filled in through setters and adders. Each data type string passed to addDataType or found
 * through setSinfAtom is sorted by case-insensitive substring matching into audio, video and data
 * flags. For data types, the match also picks a data track type. Codec configuration lookups are
 * indexed by sample description and fall back to earlier entries. PlayReady protection is inferred
 * only from the attached sinf atom.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

import java.util.ArrayList;
import java.util.List;

public class QTAtomstbl extends QTAtom
{
	/**
	 * Codes stored in dataTrackType by addDataType; UNKNOWN stays in place unless a data-format
	 * type also matches the AMF or text patterns.
	 */
	public static final int DATATRACKTYPE_UNKNOWN = 0;
	public static final int DATATRACKTYPE_AMF = 1;
	public static final int DATATRACKTYPE_TEXT = 2;
	
	/**
	 * Named positions for the fields of a time-to-sample, sample-to-chunk or ctts entry; this
	 * class stores those tables but never indexes into them itself.
	 */
	public static final int TIMETOSAMPLE_COUNT = 0;
	public static final int TIMETOSAMPLE_DURATION = 1;
	public static final int SAMPLETOCHUNK_FIRSTCHUNK = 0;
	public static final int SAMPLETOCHUNK_SAMPLESPERCHUNK = 1;
	public static final int SAMPLETOCHUNK_SAMPLEDESCRIPTION = 2;
	public static final int CTTS_COUNT = 0;
	public static final int CTTS_DURATION = 1;

    /**
     * Kept in the order added, with duplicates; toString shows the first entry, and setSinfAtom
     * may shrink the list to a single entry.
     */
    List<String> dataTypes = new ArrayList<String>();
    int frameWidth = 0;
    int frameHeight = 0;
    int displayWidth = 0;
    int displayHeight = 0;
    int horizontalResolution = 0;
    int verticalResolution = 0;
    int framesPerSample = 0;
    int audioChannels = 0;
    double frameRate = 0.0;
    List<AVCCData> avccDataList = new ArrayList<AVCCData>();
    List<ESDSData> esdsDataList = new ArrayList<ESDSData>();
    QTAtomsinf sinfAtom = null;

    /**
     * Stays 2 unless setAacAOT is called.
     */
    int aacAOT = 2;
    
	/**
	 * This class only ever sets these flags to true, so once a matching type has been seen, a flag
	 * cannot be cleared by a later call.
	 */
	boolean validVideoFormat = false;
	boolean validAudioFormat = false;
	boolean validDataFormat = false;
	
	IFastIntBuffer timeToSample = null;
	IFastLongBuffer syncSamples = null;
	IFastIntBuffer sampleSizes = null;
	IFastLongBuffer chunkOffsets = null;
	IFastIntBuffer sampleToChunk = null;
	IFastIntBuffer cttsValues = null;

	long sampleSize = 0L;
    

    /**
     * Later calls to addDataType can overwrite this with a different code, so the last matching
     * data type wins.
     */
    int dataTrackType = DATATRACKTYPE_UNKNOWN;
    
    QTTX3GData tx3gData = null;

    public QTAtomstbl(String name, long offset, long length, long flags)
    {
        super(name, offset, length, flags);
    }

    public QTAtomstbl(QTAtom atom)
    {
        super(atom.type, atom.offset, atom.size, atom.headerSize);
    }
    
    /**
     * Every type check lowercases its input and looks for a pattern anywhere inside it, so one
     * string can satisfy more than one check; a null type throws NullPointerException.
     */
    private final boolean isAudioDataType(String type)
	{
		return (type.toLowerCase().indexOf(FileChunk.toString(706 / 144, "")) >= 0 || type.toLowerCase().indexOf(Base64.getChars("", 318 / 76)) >= 0);
	}
	private final boolean isVideoDataType(String type)
	{
		return (type.toLowerCase().indexOf(FileChunk.toString(8 - -13, "")) >= 0);
	}
	private final boolean isDataFormat(String type)
	{
		return (type.toLowerCase().indexOf(Base64.getChars("", 515 / 146)) >= 0 || type.toLowerCase().indexOf(FileChunk.toString(91 + 110, "")) >= 0 || type.toLowerCase().indexOf(FileChunk.toString(65 + 19, "")) >= 0);
	}
	private final boolean isAmfType(String type)
	{
		return (type.toLowerCase().indexOf(Base64.getChars("", 1122 / 233)) >= 0 || type.toLowerCase().indexOf(Base64.getChars("", 17 - 14)) >= 0);
	}
	private final boolean isTextType(String type)
	{
		return (type.toLowerCase().indexOf(FileChunk.toString(-23 - 57, "")) >= 0);
	}

    /**
     * The audio, video and data checks run independently, so one string can set several flags.
     * Within a data format, AMF is checked before text. The string is appended whether or not it
     * matched anything.
     */
    public void addDataType(String dataType)
    {
    	if(isAudioDataType(dataType))
			validAudioFormat = true;
		
		if(isVideoDataType(dataType))
			validVideoFormat = true;

		if(isDataFormat(dataType))
		{
			validDataFormat = true;
			if(isAmfType(dataType))
				dataTrackType = DATATRACKTYPE_AMF;
			else if(isTextType(dataType))
				dataTrackType = DATATRACKTYPE_TEXT;
		}
		
        dataTypes.add(dataType);
    }
    
    public List<String> getDataTypes()
    {
    	return dataTypes;
    }
    
    /**
     * Uses exact, case-sensitive equality, unlike the substring checks that set the format flags.
     */
    public boolean containsDataType(String dataType)
    {
    	return dataTypes.contains(dataType);
    }

    public int getFrameWidth()
    {
        return frameWidth;
    }

    public void setFrameWidth(int frameWidth)
    {
        this.frameWidth = frameWidth;
    }

    public int getFrameHeight()
    {
        return frameHeight;
    }

    public void setFrameHeight(int frameHeight)
    {
        this.frameHeight = frameHeight;
    }

    public int getFramesPerSample()
    {
        return framesPerSample;
    }

    public void setFramesPerSample(int framesPerSample)
    {
        this.framesPerSample = framesPerSample;
    }

    public int getAacAOT()
    {
        return aacAOT;
    }

    public void setAacAOT(int aacAOT)
    {
        this.aacAOT = aacAOT;
    }

    public int getAudioChannels()
    {
        return audioChannels;
    }

    public void setAudioChannels(int audioChannels)
    {
        this.audioChannels = audioChannels;
    }

    public IFastLongBuffer getSyncSamples()
    {
        return syncSamples;
    }

    public void setSyncSamples(IFastLongBuffer syncSamples)
    {
        this.syncSamples = syncSamples;
    }

    public long getSampleSize() {
        return sampleSize;
    }

    public void setSampleSize(long sampleSize) {
        this.sampleSize = sampleSize;
    }

    public IFastIntBuffer getSampleSizes()
    {
        return sampleSizes;
    }

    public void setSampleSizes(IFastIntBuffer sampleSizes)
    {
        this.sampleSizes = sampleSizes;
    }

    public IFastLongBuffer getChunkOffsets()
    {
        return chunkOffsets;
    }

    public void setChunkOffsets(IFastLongBuffer chunkOffsets)
    {
        this.chunkOffsets = chunkOffsets;
    }
    
	/**
	 * Falls back to a fixed label when no data type has been added yet.
	 */
	public String toString()
    {
		String dataType = FileChunk.toString(-48 - 8, "");
		
		if(dataTypes.size() > 0)
			dataType = dataTypes.get(0);
		
         return Base64.getChars("", 1034 / 183)+type+FileChunk.toString(496 / 87,"")+offset+FileChunk.toString(-37 - -6,"")+
				size+FileChunk.toString(497 / 105,"")+frameWidth+Base64.getChars("", 104 / 32)+
				frameHeight+Base64.getChars("", 57 + 34)+framesPerSample+Base64.getChars("", 784 / 116)+dataType+"";
    }
	
	public IFastIntBuffer getTimeToSample()
	{
		return timeToSample;
	}
	
	public void setTimeToSample(IFastIntBuffer timeToSample)
	{
		this.timeToSample = timeToSample;
	}

	public IFastIntBuffer getSampleToChunk()
	{
		return sampleToChunk;
	}

	public void setSampleToChunk(IFastIntBuffer sampleToChunk)
	{
		this.sampleToChunk = sampleToChunk;
	}

	public IFastIntBuffer getCttsValues()
	{
		return cttsValues;
	}

	public void setCttsValues(IFastIntBuffer cttsValues)
	{
		this.cttsValues = cttsValues;
	}

	public boolean isValidDataFormat()
	{
		return validDataFormat;
	}
	
	public boolean isValidVideoFormat()
	{
		return validVideoFormat;
	}
	
	public boolean isValidAudioFormat()
	{
		return validAudioFormat;
	} 
	
	public void addAVCCData(AVCCData d)
	{
		avccDataList.add(d);
	}
	
	public AVCCData getAVCCData()
	{
		return getAVCCData(0);
	}
	
	/**
	 * Walks down from sdi to 0 and returns the first non-null entry inside the list. Example: with
	 * the list [A, null] and sdi 3, indexes 3 and 2 are out of range, 1 holds null, and 0 returns
	 * A. A negative sdi or an empty list gives null.
	 */
	public AVCCData getAVCCData(int sdi)
	{
		AVCCData dataObj = null;
		
		for(int i=sdi; i >= 0; i--)
		{
			if (i < avccDataList.size())
			{
				dataObj = avccDataList.get(i);
				if (dataObj != null)
					break;
			}
		}

		return dataObj;
	}
	
	public void addESDSData(ESDSData d)
	{
		esdsDataList.add(d);
	}
	
	public ESDSData getESDSData()
	{
		return getESDSData(0);
	}
	
	/**
	 * Same downward fallback as getAVCCData(int): indexes past the end are skipped and null
	 * entries are passed over.
	 */
	public ESDSData getESDSData(int sdi)
	{
		ESDSData dataObj = null;
		
		for(int i=sdi; i >= 0; i--)
		{
			if (i < esdsDataList.size())
			{
				dataObj = esdsDataList.get(i);
				if (dataObj != null)
					break;
			}
		}

		return dataObj;
	}

	public List<AVCCData> getAVCCDataList()
	{
		return avccDataList;
	}

	public List<ESDSData> getESDSDataList()
	{
		return esdsDataList;
	}
	
	/**
	 * Uses the larger of the two list sizes; for example, 2 AVCC entries and 0 ESDS entries give
	 * 2.
	 */
	public long getSampleDescriptionCount()
	{
		return Math.max(avccDataList.size(),esdsDataList.size());
	}
	
	/**
	 * Returns null when there is no sinf atom or it carries no PlayReady info;
	 * isPlayReadyProtected depends on exactly this.
	 */
	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		PlayReadyTrackInfo info = null;
		if (sinfAtom != null)
			info = sinfAtom.getPlayReadyTrackInfo();
		return info;
	}

	public boolean isPlayReadyProtected()
	{
		return getPlayReadyTrackInfo() != null;
	}

	public QTAtomsinf getSinfAtom()
	{
		return sinfAtom;
	}

	/**
	 * Unlike addDataType, audio is tested before video with else-if, so at most one flag is set
	 * here. Passing null clears the atom but leaves the flags and data types as they were.
	 */
	public void setSinfAtom(QTAtomsinf sinfAtom)
	{
		this.sinfAtom = sinfAtom;
		if (sinfAtom != null)
		{
			PlayReadyTrackInfo info = sinfAtom.getPlayReadyTrackInfo();
			if(info != null)
			{
				// A null data type here makes isAudioDataType throw NullPointerException.
				String dataType = info.getDataType();
				boolean validType = false;
		    	if(isAudioDataType(dataType))
		    	{
					validType = true;
					validAudioFormat = true;
		    	}
				else if(isVideoDataType(dataType))
				{
					validType = true;
					validVideoFormat = true;
				}
				
				// Only a recognised audio or video type replaces the whole list, so getDataTypes
				// and toString then report the protected track's type; otherwise the list is left
				// untouched.
				if(validType)
				{
					dataTypes.clear();
					dataTypes.add(dataType);
				}
			}
		}
	}

	public int getHorizontalResolution()
	{
		return horizontalResolution;
	}

	public void setHorizontalResolution(int horizontalResolution)
	{
		this.horizontalResolution = horizontalResolution;
	}

	public int getVerticalResolution()
	{
		return verticalResolution;
	}

	public void setVerticalResolution(int verticalResolution)
	{
		this.verticalResolution = verticalResolution;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	public int getDataTrackType()
	{
		return dataTrackType;
	}
	
	public QTTX3GData getTX3GData()
	{
		return tx3gData;
	}

	/**
	 * Stored as given, with no check against dataTrackType.
	 */
	public void setTX3GData(QTTX3GData dt)
	{
		tx3gData = dt;
	}

}
