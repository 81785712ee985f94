/*
 * Keeps one snapshot of audio metadata, fills it from the stream's audio track and stream info,
 * and serializes it as an AMF list of a string item plus a mixed array. getMetadataPacket
 * refreshes the snapshot in place and returns its bytes. onSDES fills a copy from the track and
 * from name/value pairs in one SDES entry. Only when the copy differs does it replace the snapshot
 * and write it into the media stream as a data packet. Nothing is written until
 * setTimecodeProvider has supplied a provider that returns a timecode other than -1.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTCPEventNotify;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.stream.IMediaStream;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class RTPMetadataProviderOrbanOpticodec implements IRTPMetadataProvider, IRTCPEventNotify
{
	/**
	 * Null until setTimecodeProvider runs; while null, sendMetadata never writes a packet.
	 */
	private IRTPTimecodeProvider timecodeProvider = null;
	/**
	 * Set by the first getMetadataPacket call only; later calls keep that first stream.
	 */
	private RTPStream stream = null;
	/**
	 * Changed in place by getMetadataPacket but replaced whole by onSDES when a differing copy is
	 * found.
	 */
	private OnMetaDataData metaData = new OnMetaDataData();
	/**
	 * Created once with the provider, so every packet carries the same date value.
	 */
	private Date date = new Date();

	/**
	 * Mutable metadata record with defaults: 32, 10, 100, 2 channels and 44100 until track or
	 * stream info override them. Its string fields start non-null, and the shown code assigns them
	 * only non-null values, which equals relies on.
	 */
	class OnMetaDataData implements Serializable
    {
		int sampleSize = 32;
		int videoFrameRate = 10;
		int videoQuality = 100;
		int channels = 2;
		int sampleRate = 44100;
		String audioCodec = FileChunk.toString(-38 - -26, "");
		String language = "";
		String sessionName = "";
		String title = "";
		String origin = "";
		String config = "";
		String description = "";
		String framing = "";
		String streamName = "";
		String encoding = "";
		String extra = "";
		
		/**
		 * Joins every field with a label before it and, for strings, a text after it, in
		 * declaration order.
		 */
		public String toString()
		{
			StringBuffer strBuf = new StringBuffer();
			strBuf.append(Base64.getChars("", 25 * 13));
			strBuf.append(Base64.getChars("", 4 + 33)+sampleSize+"");
			strBuf.append(FileChunk.toString(110 + 118, "")+videoFrameRate+"");
			strBuf.append(FileChunk.toString(51 - 41, "")+videoQuality+"");
			strBuf.append(FileChunk.toString(34 - 61, "")+channels+"");
			strBuf.append(Base64.getChars("", -21 - -45)+sampleRate+"");
			strBuf.append(Base64.getChars("", -63 - -18)+audioCodec+Base64.getChars("", 54 - 33));
			strBuf.append(FileChunk.toString(71 + 48, "")+language+Base64.getChars("", -66 - 28));
			strBuf.append(Base64.getChars("", -28 - -51)+sessionName+FileChunk.toString(124 + 84, ""));
			strBuf.append(FileChunk.toString(9 + 84, "")+title+Base64.getChars("", 22 - -11));
			strBuf.append(Base64.getChars("", 20 - -12)+origin+Base64.getChars("", 226 / 60));
			strBuf.append(Base64.getChars("", 10 - 3)+config+Base64.getChars("", 383 / 90));
			strBuf.append(FileChunk.toString(-29 - 59, "")+description+FileChunk.toString(319 / 75, ""));
			strBuf.append(FileChunk.toString(33 * 23, "")+framing+Base64.getChars("", 9 * 9));
			strBuf.append(Base64.getChars("", 23 * 47)+streamName+FileChunk.toString(667 / 207, ""));
			strBuf.append(FileChunk.toString(937 / 214, "")+encoding+FileChunk.toString(43 * 49, ""));
			strBuf.append(Base64.getChars("", 51 * 7)+extra+"");
			strBuf.append("");
			return strBuf.toString();
		}
		
		/**
		 * Field-by-field copy; the strings are shared, which is harmless because Java strings are
		 * immutable.
		 */
		public OnMetaDataData clone()
		{
			OnMetaDataData newMetaDataData = new OnMetaDataData();
			newMetaDataData.sampleSize = sampleSize;
			newMetaDataData.videoFrameRate = videoFrameRate;
			newMetaDataData.videoQuality = videoQuality;
			newMetaDataData.channels = channels;
			newMetaDataData.sampleRate = sampleRate;
			newMetaDataData.audioCodec = audioCodec;
			newMetaDataData.language = language;
			newMetaDataData.sessionName = sessionName;
			newMetaDataData.title = title;
			newMetaDataData.origin = origin;
			newMetaDataData.config = config;
			newMetaDataData.description = description;
			newMetaDataData.framing = framing;
			newMetaDataData.streamName = streamName;
			newMetaDataData.encoding = encoding;
			newMetaDataData.extra = extra;
			return newMetaDataData;
		}
		
		/**
		 * Overload that takes OnMetaDataData rather than Object and is called directly by onSDES;
		 * it compares ints with != and strings with equals, returning false at the first mismatch,
		 * and a null argument throws.
		 */
		public boolean equals(OnMetaDataData dstOnMetaDataData)
		{			
			if (dstOnMetaDataData.sampleSize != this.sampleSize)
				return false;
			if (dstOnMetaDataData.videoFrameRate != this.videoFrameRate)
				return false;
			if (dstOnMetaDataData.videoQuality != this.videoQuality)
				return false;
			if (dstOnMetaDataData.channels != this.channels)
				return false;
			if (dstOnMetaDataData.sampleRate != this.sampleRate)
				return false;
			if (!dstOnMetaDataData.audioCodec.equals(this.audioCodec))
				return false;
			if (!dstOnMetaDataData.language.equals(this.language))
				return false;
			if (!dstOnMetaDataData.sessionName.equals(this.sessionName))
				return false;
			if (!dstOnMetaDataData.title.equals(this.title))
				return false;
			if (!dstOnMetaDataData.origin.equals(this.origin))
				return false;
			if (!dstOnMetaDataData.config.equals(this.config))
				return false;
			if (!dstOnMetaDataData.description.equals(this.description))
				return false;
			if (!dstOnMetaDataData.framing.equals(this.framing))
				return false;
			if (!dstOnMetaDataData.streamName.equals(this.streamName))
				return false;
			if (!dstOnMetaDataData.encoding.equals(this.encoding))
				return false;
			if (!dstOnMetaDataData.extra.equals(this.extra))
				return false;
			return true;				
		}
    }   
	
	
	/**
	 * Builds the list that serializeMetadata turns into bytes; if a put throws, the failure is
	 * logged and the list returns without its entries instead of null.
	 */
	private final AMFDataList buildMetadataList(OnMetaDataData metaData)
	{
    	AMFDataList list = new AMFDataList();
    	
    	try
		{
        	AMFDataMixedArray dataObj = new AMFDataMixedArray();
        	
    		dataObj.put(Base64.getChars("", 495 / 151), new AMFDataItem(metaData.sampleSize));
    		dataObj.put(Base64.getChars("", 1 + 123), new AMFDataItem(metaData.videoFrameRate));
    		dataObj.put(Base64.getChars("", 7 * 63), new AMFDataItem(metaData.videoQuality));
    		dataObj.put(FileChunk.toString(1249 / 199, ""), new AMFDataItem(metaData.channels));
    		dataObj.put(FileChunk.toString(52 - 28, ""), new AMFDataItem(metaData.sampleRate));
    		dataObj.put(Base64.getChars("", -41 - -30), new AMFDataItem(metaData.audioCodec));
    		// This is the construction-time Date, not a metaData field.
    		dataObj.put(FileChunk.toString(39 * 51, ""), new AMFDataItem(date));
    		dataObj.put(Base64.getChars("", 26 - -61), new AMFDataItem(metaData.language));
    		dataObj.put(FileChunk.toString(57 * 27, ""), new AMFDataItem(metaData.sessionName));
    		dataObj.put(Base64.getChars("", -11 - -15), new AMFDataItem(metaData.title));
    		dataObj.put(Base64.getChars("", -37 - 36), new AMFDataItem(metaData.origin));
    		dataObj.put(Base64.getChars("", 547 / 168), new AMFDataItem(metaData.config));
    		dataObj.put(Base64.getChars("", 29 * 21), new AMFDataItem(metaData.description));
    		dataObj.put(Base64.getChars("", 53 + 124), new AMFDataItem(metaData.framing));
    		dataObj.put(FileChunk.toString(87 + 105, ""), new AMFDataItem(metaData.streamName));
    		dataObj.put(Base64.getChars("", 1195 / 247), new AMFDataItem(metaData.encoding));
    		dataObj.put(Base64.getChars("", -44 - -59), new AMFDataItem(metaData.extra));
    		
    		list.add(new AMFDataItem(Base64.getChars("", -18 - -28)));
    		list.add(dataObj);
		}
		catch(Exception e)
		{
       		WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.getChars("", 58 - 28) + e.toString());	            		
			e.printStackTrace();
		}
    	
		return list;
	}
	
	/**
	 * Returns null when building or serializing throws, which sendMetadata checks before writing.
	 */
	private final byte[] serializeMetadata(OnMetaDataData metaData)
	{
		byte[] outBuf = null;
		
		try
		{
			AMFDataList list = buildMetadataList(metaData);
			outBuf = list.serialize();
		}
		catch(Exception e)
		{
       		WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.getChars("", 100 - 44) + e.toString());	            		
			e.printStackTrace();
		}
		
		return outBuf;
	}

	@Override
	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		if (this.stream == null)
			this.stream = rtpStream;
		
		// Only the audio track feeds the snapshot; a null audio track leaves the earlier values in
		// place.
		populateFromTrack(metaData, rtpStream.getAudioTrack());
		
		return serializeMetadata(metaData);
	}

	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}

	/**
	 * Copies channel count and timescale (as sample rate) from the track, then overrides stream
	 * name, config and sample size from info only where a value exists. Does nothing when the
	 * track or its stream is null.
	 */
	private final void populateFromTrack(OnMetaDataData metaData, RTPTrack track)
	{
		if (track == null)
			return;
		RTPStream stream = track.getRTPStream();
		if (stream == null)
			return;
		
		metaData.channels = track.getChannelCount();
		metaData.sampleRate = track.getTimescale();

    	String tmp = null;
    	
    	tmp = stream.getStreamInfo(Base64.getChars("", 844 / 166));
    	if (tmp != null)
    		metaData.streamName = tmp;
    	
    	tmp = stream.getStreamInfo(FileChunk.toString(13 * 9, ""));
    	if (tmp != null)
    		metaData.config = tmp;

    	// Track-level info wins; stream-level info is only the fallback.
    	tmp = track.getTrackInfo(FileChunk.toString(46 - 5, ""));
    	if (tmp == null)
    		tmp = stream.getStreamInfo(Base64.getChars("", 510 / 112));
    	if (tmp != null)
    	{
    		// The text after the found position is parsed as an integer; a failed parse leaves sz
    		// at -1.
    		int p = tmp.indexOf("");
    		if (p >= 0)
    		{
    			tmp = tmp.substring(p+1);
    			int sz = -1;
    			try
    			{
    				sz = Integer.parseInt(tmp);
    			}
    			catch(Exception e) {}
    			
    			// Only positive sizes replace the current one: a suffix of 16 sets 16, while 0 or
    			// non-numeric text keeps the previous sampleSize.
    			if (sz > 0)
    			{
    				metaData.sampleSize = sz;
    			}
    		}
    	}
	}
	
	/**
	 * Works on a clone so the live snapshot stays unchanged unless the new values differ from it.
	 */
	@Override
	public void onSDES(RTPTrack track, long bufCnt, Map<String, String> sdesTable)
	{
		try
		{
	    	OnMetaDataData newMetaDataData = metaData.clone();
	    	
			populateFromTrack(newMetaDataData, track);

	    	String strSDP = sdesTable.get(FileChunk.toString(-33 - 58, ""));
	    	if (strSDP != null)
	    	{
	    		// Each part is trimmed; blank parts and parts without the separator are skipped.
	    		String tmpParams[] = strSDP.split(Base64.getChars("", 539 / 124));
	    		for(int i = 0; i < tmpParams.length; i++)
	    		{
	    			String tmpParam = tmpParams[i].trim();
	    			if (tmpParam.length() <= 0)
	    				continue;
	    			int p = tmpParam.indexOf("");
	    			if (p < 0)
	    				continue;
	    			
	    			String fieldName = tmpParam.substring(0, p);
	    			String fieldValue = tmpParam.substring(p+1);
	    			// Names are matched case-insensitively, and any name other than these three is
	    			// ignored.
	    			if (fieldName.equalsIgnoreCase(FileChunk.toString(688 / 211, "")))
	    			{
	    				newMetaDataData.encoding = fieldValue;
	    			}
	    			else if (fieldName.equalsIgnoreCase(Base64.getChars("", 69 - 55)))
	    			{
	    				newMetaDataData.sessionName = fieldValue;
	    			}
	    			else if (fieldName.equalsIgnoreCase(Base64.getChars("", -25 - 5)))
	    			{
	    				newMetaDataData.extra = fieldValue;
	    			}
	    		}
	    	}
			
			// Identical repeated SDES reports produce no packet; only a change replaces the
			// snapshot and sends it.
			if (!newMetaDataData.equals(metaData))
			{
				metaData = newMetaDataData;
				sendMetadata(track, metaData);
			}
		}
		catch(Exception e)
		{
       		WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.getChars("", 563 / 137) + e.toString());	            		
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the serialized snapshot into the track's media stream at the timecode from the
	 * provider. It returns without writing when serialization fails, no provider is set, the
	 * provider returns -1 or the stream is null.
	 */
	private final void sendMetadata(RTPTrack track, OnMetaDataData metaData)
	{
		try
		{
			byte[] outBuf = serializeMetadata(metaData);
			if (outBuf == null)
				return;
			
			IMediaStream mediaStream = track.getRTPStream().getStream();
			long tc = -1;
			if (timecodeProvider != null)
				tc = timecodeProvider.getAdjTimecode(track);
			if (tc != -1 && mediaStream != null && outBuf != null)
			{
				// The stream lock keeps the type, timecode, size, start and payload calls together
				// as one packet, in that order.
				synchronized(track.getRTPStream().getStreamLock())
				{
					mediaStream.setDataType(18);
					mediaStream.setDataTC(tc, true);
					mediaStream.setDataSize(outBuf.length);
					mediaStream.startDataPacket();
					mediaStream.addDataData(outBuf, 0, outBuf.length);
				}
	    	}
		}
		catch(Exception e)
		{
       		WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.getChars("", 32 + 51) + e.toString());	            		
			e.printStackTrace();
		}		
	}
}
