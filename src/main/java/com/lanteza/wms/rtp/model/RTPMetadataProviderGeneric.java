/*
 * Builds one AMF-serialized data packet that describes an RTP stream and its tracks. Each track
 * becomes an object holding its timescale, a fixed value and a one-element array with its sample
 * type. Audio and video properties such as channel count, display and frame sizes and bitrate go
 * onto the top-level mixed array instead. Stream info and stream attributes are nested into one
 * info object, and the list of a leading string plus the mixed array is serialized. Any exception
 * is logged and the caller gets null.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class RTPMetadataProviderGeneric implements IRTPMetadataProvider
{
	@Override
	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		// Stays null when anything in the try block throws, so null is the failure result callers
		// must expect.
		byte[] outBuf = null;
		
		try
		{
        	AMFDataMixedArray dataObj = new AMFDataMixedArray();
        	
        	AMFDataArray arr = new AMFDataArray();
        	
        	// Tracks are visited in the order getTrackNames returns, and the track array keeps
        	// that order.
        	List<String> trackNames = rtpStream.getTrackNames();
        	for(String trackName : trackNames)
        	{
        		RTPTrack track = rtpStream.getTrack(trackName);
        		AMFDataObj trackObj = new AMFDataObj();
        		
        		trackObj.put(FileChunk.toString(1085 / 160, ""), new AMFDataItem(track.getTimescale()));
        		trackObj.put(Base64.getChars("", 13 * 37), new AMFDataItem(FileChunk.toString(86 - 75, "")));
        		
        		AMFDataArray formatObjects = new AMFDataArray();
    			AMFDataObj formatObj = new AMFDataObj();
    			formatObj.put(Base64.getChars("", 3 * 19), new AMFDataItem(track.getSampleType()));
    			formatObjects.add(formatObj);
        		// Read once and shared by the audio and video branches below.
        		int bitrate = track.getBitrate();
        		trackObj.put(FileChunk.toString(1405 / 227, ""), formatObjects);
        		
        		// isAudio and isVideo are tested independently, so a track reporting both fills
        		// both groups of keys.
        		if (track.isAudio())
        		{
        			// These values go onto dataObj, not trackObj, so they describe the stream as a
        			// whole rather than one track entry.
        			dataObj.put(Base64.getChars("", -21 - 5), new AMFDataItem(track.getChannelCount()));
        			dataObj.put(FileChunk.toString(53 * 37, ""), new AMFDataItem(track.getTimescale()));
        			dataObj.put(Base64.getChars("", 30 - -35), new AMFDataItem(FileChunk.toString(69 + 86, "")));
        			if (bitrate > 0)
        			{
        				// Integer division: 131072 gives 128, 1023 gives 0, and a zero or negative
        				// bitrate adds no key at all.
        				dataObj.put(Base64.getChars("", 27 * 19), new AMFDataItem(bitrate/1024));
        			}
        		}
        		
        		if (track.isVideo())
        		{
        			dataObj.put(Base64.getChars("", 51 + 82), new AMFDataItem(track.getDisplayWidth()));
        			dataObj.put(FileChunk.toString(1504 / 218, ""), new AMFDataItem(track.getDisplayHeight()));
        			// Display width and height are written a second time under another pair of
        			// keys.
        			dataObj.put(FileChunk.toString(1581 / 230, ""), new AMFDataItem(track.getDisplayWidth()));
        			dataObj.put(FileChunk.toString(44 - 29, ""), new AMFDataItem(track.getDisplayHeight()));
        			dataObj.put(FileChunk.toString(13 * 55, ""), new AMFDataItem(track.getFrameWidth()));
        			dataObj.put(Base64.getChars("", 400 / 120), new AMFDataItem(track.getFrameHeight()));
        			dataObj.put(Base64.getChars("", 1202 / 242), new AMFDataItem(Base64.getChars("", 29 * 21)));

        			if (bitrate > 0)
        			{
        				dataObj.put(Base64.getChars("", 21 - -64), new AMFDataItem(bitrate/1024));
        			}
        		}
        		arr.add(trackObj);
        	}
        	// Added after the loop so the array already holds every track object.
        	dataObj.put(Base64.getChars("", 27 * 17), arr);

        	AMFDataObj infoObj = new AMFDataObj();
        	
        	Map<String, String> map = rtpStream.getStreamInfo();
        	Set<String> keys = map.keySet();
        	// Entries with null values are skipped instead of producing null AMF items.
        	for(String key : keys)
        	{
        		String val = map.get(key);
        		if (val == null)
        			continue;
        		infoObj.put(key, new AMFDataItem(val));
        	}
        	
        	AMFDataObj attribute2Obj = new AMFDataObj();
        	
        	Map<String, String> attributeMap = rtpStream.getStreamAttributes();
        	keys = attributeMap.keySet();
        	for(String key : keys)
        	{
        		String val = attributeMap.get(key);
        		if (val == null)
        			continue;
        		attribute2Obj.put(key, new AMFDataItem(val));
        	}
        	// Attributes are nested inside the info object under their own key, not merged with
        	// the info entries.
        	infoObj.put(FileChunk.toString(122 / 31, ""), attribute2Obj);
        	
        	dataObj.put(Base64.getChars("", -23 + 53), infoObj);

        	
        	AMFDataList list = new AMFDataList();
        	
        	// The string item comes first and the mixed array second in the serialized list.
        	list.add(new AMFDataItem(Base64.getChars("", 82 + 21)));
        	list.add(dataObj);
        	
        	outBuf = list.serialize();
		}
		catch(Exception e)
		{
       		WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.getChars("", 21 * 53) + e.toString());	            		
			e.printStackTrace();
		}
		
		return outBuf;
	}
}
