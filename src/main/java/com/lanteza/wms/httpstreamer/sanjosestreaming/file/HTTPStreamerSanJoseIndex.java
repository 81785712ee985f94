/*
 * Builds the index for one HTTP streaming request. init sets up a disconnected stream and then
 * fills an ordered list of index items: one item per kept video rendition of a playlist, or a
 * single item for a plain stream. Playlist items are also keyed by their bitrate as a decimal
 * string, so later requests that carry a bitrate can pick a rendition. indexFile, open and close
 * pass through to the items in order. getPlaylistStr writes a manifest whose per-item bootstrap
 * data comes from getABSTData, while getChunk and getABSTData pick the lone item when there is
 * one, or the keyed item otherwise.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class HTTPStreamerSanJoseIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Playlist renditions keyed by their total bitrate written as a decimal string, e.g. 800000
	 * becomes "800000". The single item for a plain stream is never put here, so lookups by
	 * bitrate only succeed for playlists.
	 */
	protected Map<String, HTTPStreamerSanJoseIndexItem> items = new HashMap<String, HTTPStreamerSanJoseIndexItem>();
	/**
	 * Every index item in creation order. All loops and the single-item rule use this list, so its
	 * size decides whether a bitrate is needed to choose an item.
	 */
	protected List<HTTPStreamerSanJoseIndexItem> order = new ArrayList<HTTPStreamerSanJoseIndexItem>();

	public HTTPStreamerSanJoseIndex(){}
	
	@Override
	public void init(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String streamExt, String streamName, String streamNameExt, long playStart, long playDuration)
	{
		super.init(appCtx, httpSession, streamExt, streamName, streamNameExt, playStart, playDuration);

		MediaStreamMap streamMap = appInstance.getStreams();
		// Builds a disconnected media stream named after the request and tied to this HTTP session
		// before either indexing path runs.
		this.stream = new MediaStreamDisconnected();
		WMSProperties props = new WMSProperties();
		this.stream.init(streamMap, 0, props);
		this.stream.setName(streamNameExt,null,streamName,null,0.0,-1.0,1);
		this.stream.setHTTPStreamerSession(httpSession);

		// content type 2 is a media list (playlist)
		if (appInstance.getMediaReaderContentType(streamName) == 2)
			indexPlaylist();
		else
		{
			// A plain file gets exactly one item, named by joining the stream name and its
			// extension, with the request's play range. It goes into order only, so getChunk and
			// getABSTData reach it through the single-item rule.
			HTTPStreamerSanJoseIndexItem idxItem = new HTTPStreamerSanJoseIndexItem(this);
			idxItem.setStreamName(streamName+""+streamNameExt);
			idxItem.setPlayStart(getPlayStart());
			idxItem.setPlayDuration(getPlayDuration());

			synchronized(items)
			{
				order.add(idxItem);
			}
			
		}
	}
	
	/**
	 * Returns item names as stored, in order, without passing them through adjustStreamName.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> names = new ArrayList<String>();
		for(HTTPStreamerSanJoseIndexItem item : order)
		{
			names.add(item.getStreamName());
		}
		
		return names;
	}

	/**
	 * Same walk as getStreamNamesRaw, but each name goes through adjustStreamName and any null
	 * result is dropped, so the list can be shorter than order.
	 */
	public List<String> getStreamNames()
	{
		List<String> names = new ArrayList<String>();
		for(HTTPStreamerSanJoseIndexItem item : order)
		{
			String name = adjustStreamName(item.getStreamName());
			if (name != null)
				names.add(name);
		}
		
		return names;
	}

	/**
	 * One entry per item in order, so index i matches the i-th name from getStreamNamesRaw.
	 */
	public List<Long> getBitrates()
	{
		List<Long> list = new ArrayList<Long>();
		for(HTTPStreamerSanJoseIndexItem item : order)
			list.add(Long.valueOf(item.getBitrate()));
		
		return list;
	}
	
	/**
	 * Only playlist renditions can be found, since only they are keyed in items; an unknown
	 * bitrate string gives null.
	 */
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		HTTPStreamerSanJoseIndexItem idxItem = (HTTPStreamerSanJoseIndexItem)items.get(bitrateStr);
		if (idxItem != null)
			streamName = adjustStreamName(idxItem.getStreamName());

		return streamName;
	}
	
    /**
     * Reads the media list for this stream and makes one item per usable rendition of its first
     * segment. A missing list, a missing segment or an empty rendition list is logged as a warning
     * and leaves the index empty. Any exception is logged as an error rather than thrown, so init
     * finishes either way.
     */
    public void indexPlaylist()
    {
		// iServ names the application, instance, extension and stream, and is used only in log
		// messages.
		String iServ = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
    	MediaList mediaList = null;
    	try
    	{
            mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
            if (mediaList == null)
            {
            	WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.getChars("", 211 / 45)+iServ+Base64.getChars("", 243 / 62));
    		}
            else
            {
            	MediaListSegment segment = mediaList.getFirstSegment();
            	if (segment == null)
            	{
                	WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(FileChunk.toString(1078 / 181, "")+iServ+FileChunk.toString(605 / 186, ""));
            	}
            	else
            	{
            		List<MediaListRendition> renditions = segment.getRenditions();
            		int nrenditions = renditions.size();
            		if (nrenditions <= 0)
                	{
                    	WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(FileChunk.toString(42 + 44, "")+iServ+Base64.getChars("", 799 / 118));
                	}
            		else
            		{
                		for(MediaListRendition rendition : renditions)
                		{
                			// Only renditions of type 9 are kept, and audio-only ones are skipped
                			// too, so a list holding only audio produces no items.
                			if (rendition.getType() != 9)
                				continue;

                			if (rendition.isWowzaAudioOnly())
                				continue;
                			
                			String rName = rendition.getName();
                			long rBitrate = rendition.getBitrateTotal();

                			// Resolving the play alias is turned on here for playlist items; the
                			// plain-file item in init leaves it unset.
                			HTTPStreamerSanJoseIndexItem idxItem = new HTTPStreamerSanJoseIndexItem(this);
                			idxItem.setStreamName(rName);
                			idxItem.setBitrate(rBitrate);
                			idxItem.setResolvePlayAlias(true);
                			idxItem.setPlayStart(getPlayStart());
                			idxItem.setPlayDuration(getPlayDuration());
                			
                			synchronized(items)
                			{
                    			// If two renditions report the same total bitrate, the map keeps
                    			// the later one while order keeps both.
                    			items.put(rBitrate+"", idxItem);
                				order.add(idxItem);
                			}
            			}
            		}
            	}
            }
        }
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.getChars("", -53 - -52)+iServ+Base64.getChars("", -58 - 52)+e.toString());
		}
    }	
	
	/**
	 * Each item indexes its own file. A failure on one item is logged and the loop moves on to the
	 * next, so one bad rendition does not stop the others; close and open below follow the same
	 * per-item pattern.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		for(HTTPStreamerSanJoseIndexItem idxItem : order)
		{
			String iServ = appInstance.getContextStr()+""+idxItem.getStreamName();
			try
			{
				idxItem.indexFile(httpSession);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.getChars("", -1 - -54)+iServ+Base64.getChars("", 35 * 11)+e.toString());
			}
		}
	}
	
	public void close()
	{
		for(HTTPStreamerSanJoseIndexItem idxItem : order)
		{
			String iServ = appInstance.getContextStr()+""+idxItem.getStreamName();
			try
			{
				idxItem.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.toString(29 - 24, "")+iServ+Base64.getChars("", 809 / 166)+e.toString());
			}
		}
	}
	
	public void open()
	{
		for(HTTPStreamerSanJoseIndexItem idxItem : order)
		{
			String iServ = appInstance.getContextStr()+""+idxItem.getStreamName();
			try
			{
				idxItem.open();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.toString(6 + 102, "")+iServ+FileChunk.toString(63 - 62, "")+e.toString());
			}
		}
	}
	
	/**
	 * With one item the bitrate string is ignored. With several, a null or unknown bitrate string
	 * yields null rather than a default rendition.
	 */
	public byte[] getABSTData(String bitrateStr)
	{
		init();
		byte[] bytes = null;

		HTTPStreamerSanJoseIndexItem idxItem = null;
		if (order.size() == 1)
			idxItem = (HTTPStreamerSanJoseIndexItem)order.get(0);
		else if (bitrateStr != null && order.size() > 1)
			idxItem = (HTTPStreamerSanJoseIndexItem)items.get(bitrateStr);
		
		if (idxItem != null)
			bytes = getABSTData(idxItem);

		return bytes;

	}
	
	/**
	 * Builds the bootstrap box bytes for one item from its index entries: an outer box holding one
	 * segment run table and one fragment run table with an entry per index entry. Returns null for
	 * a null item, for an item with no index entries, or when writing throws.
	 */
	public byte[] getABSTData(HTTPStreamerSanJoseIndexItem idxItem)
	{
		init();
		byte[] bytes = null;
		if (idxItem != null)
		{
			SanJoseRandomAccessBuffer bb = null;
			
			int nlen = 0;

			try
			{
				
				int itemCnt = idxItem.getIndexCount();
				
				if (itemCnt > 0)
				{

					// Empty string fields and zero profile values are fixed defaults here; each
					// empty string is written as nothing but its zero terminator.
					String ablpt = "";

					int abstVersion = 1;
				    long profile = 0;
				    long profileCheck = 0; 
				    long profileParam = 0;
				    String country = "";
				    String lang = "";
				    
				    String streamName = "";
				    String qualityName = "";
				    String extXml = "";
				    String fragPrefix = "";
				    int segmentCount = 1;
				    int fragmentCount = itemCnt;
				    
				    // nlen adds up field sizes in bytes and is the size the buffer is created
				    // with.
				    nlen += 8;
				    nlen += 4;
				    nlen += 4;
				    nlen += 1;
				    nlen += 4;
				    nlen += 8;
				    nlen += 8;
				    nlen += SanJoseUtilities.getABSTStringLength(ablpt);
				    nlen += 1;
				    nlen += 1;
				    nlen += 1;
				    nlen += SanJoseUtilities.getABSTStringLength(country);
				    nlen += SanJoseUtilities.getABSTStringLength(lang);
				    nlen += SanJoseUtilities.getABSTStringLength(streamName);
				    nlen += 1;
					nlen +=	8;
					nlen +=	4;
					nlen +=	1;
					nlen +=	SanJoseUtilities.getABSTStringLength(extXml);
					nlen += 4;
							// segmentCnt*8
					nlen +=	(segmentCount<<3);
					nlen += 1;
					nlen += 8;
					nlen += 4;
					nlen += 4;
					nlen += 1;
					nlen += SanJoseUtilities.getABSTStringLength(fragPrefix);
					nlen += 4;
					// Each fragment entry takes 16 bytes (a 4-byte number, an 8-byte start time
					// and a 4-byte duration), so 10 index entries add 160 bytes.
					nlen +=	(8*2*fragmentCount);
					
					bb = new SanJoseRandomAccessBuffer(nlen);
					
				   	byte[] b4 = new byte[4];
				   	byte[] b8 = new byte[8];
					
				   	// Box Header
					long mdatBoxSizePos = bb.getFilePointer();
					bb.write(b4);
					String abstBoxName = Base64.getChars("", 33 * 35);
				   	bb.write(abstBoxName.getBytes());
				   	
					// One byte of version, three bytes of zero flags, then a 4-byte value of 1.
					BufferUtils.longToByteArray(abstVersion, b4, 0, 1);
					bb.write(b4,0,1);
					BufferUtils.longToByteArray(0, b4, 0, 3);
					bb.write(b4,0,3);
					BufferUtils.intToByteArray(1, b4, 0, 4);
					bb.write(b4);

					//UInt8 ProfileLanguage =>
					int profileValue = (int)((profile << 6) + (profileParam != 0 ? 0x20:0) + (profileCheck != 0 ? 0x01:0));
					BufferUtils.intToByteArray(profileValue, b4, 0, 1);
					bb.write(b4,0,1);
					BufferUtils.longToByteArray(1000, b8, 0, 4); // Timescale
					bb.write(b8,0,4);
					// The total media time is the last index entry's stop timecode in the
					// 1000-per-second timescale just written, e.g. 95500 for a clip ending at 95.5
					// seconds.
					BufferUtils.longToByteArray(idxItem.getIndexItem(itemCnt-1).getStopTimecode(), b8, 0, 8);
					bb.write(b8);
					
					// An 8-byte zero value follows the total time.
					BufferUtils.longToByteArray(0, b8, 0, 8);
					bb.write(b8);
					
					bb.write(ablpt.getBytes());
					bb.write(0);
					//[2]Serve
					int serverTableCnt = 1;
					bb.write(serverTableCnt);
					bb.write(0);
					int qualityTableCnt = 1;
					bb.write(qualityTableCnt);
					String serverUrl = "";
					bb.write(serverUrl.getBytes());
					bb.write(0);
					bb.write(streamName.getBytes());
					bb.write(0);
					bb.write(qualityName.getBytes());
					bb.write(0);
					bb.write(1);
					
					// [3]Fragment Run Table
					long bnSize = bb.getFilePointer();
					bb.write(b4);
					String afrtBoxName = Base64.getChars("", 47 * 51);
				   	bb.write(afrtBoxName.getBytes());
					BufferUtils.longToByteArray(1, b4, 0, 1);
					bb.write(b4,0,1);
					BufferUtils.longToByteArray(0, b4, 0, 3);
					bb.write(b4,0,3);
					bb.write(1);
					bb.write(extXml.getBytes());
					bb.write(0);
					// QualityEntry ginfocnt
					BufferUtils.longToByteArray(segmentCount, b4, 0, 4);
					bb.write(b4);
					int fragNumber = 1;
					// With segmentCount fixed at 1 this runs once, writing first-fragment number 1
					// and the full fragment count, so one run covers all index entries.
					for (int i = 0; i < segmentCount; i++)
					{
						BufferUtils.longToByteArray(fragNumber, b4, 0, 4);
						bb.write(b4);
						BufferUtils.longToByteArray(fragmentCount, b4, 0, 4);
						bb.write(b4);
						fragNumber += 1;
					}
					bb.writeAtomSize(bnSize);

					// [4] Fragment Table
					bb.write(1);
					bnSize = bb.getFilePointer();
					bb.write(b4);
					String afraBoxName = Base64.getChars("", 29 * 15);
				   	bb.write(afraBoxName.getBytes());
					BufferUtils.longToByteArray(1, b4, 0, 1);
					bb.write(b4,0,1);
					BufferUtils.longToByteArray(0, b4, 0, 3);
					bb.write(b4,0,3);
					// mediaTimescale 
					BufferUtils.longToByteArray(1000, b4, 0, 4);
					bb.write(b4);
					bb.write(1);
					bb.write(fragPrefix.getBytes());
					bb.write(0);

					BufferUtils.longToByteArray(fragmentCount, b4, 0, 4);
					bb.write(b4);
					// Fragments are numbered from 1 and each duration is stop minus start; e.g.
					// the first entry spanning 4000 to 8000 writes number 1, start 4000 and
					// duration 4000.
					for (int j = 0; j < fragmentCount; j++)
					{
						IHTTPStreamerSanJoseIndexItem fragInfo = idxItem.getIndexItem(j);
						long timestamp = fragInfo.getStartTimecode();
						long duration = fragInfo.getStopTimecode()-fragInfo.getStartTimecode();
						BufferUtils.longToByteArray((j+1), b4, 0, 4);
						bb.write(b4);
						BufferUtils.longToByteArray(timestamp, b8, 0, 8);
						bb.write(b8);
						BufferUtils.longToByteArray(duration, b4, 0, 4);
						bb.write(b4);
					}
					
					bb.writeAtomSize(bnSize);

					// The outer size is filled in last, after both inner boxes, so it covers them.
					bb.writeAtomSize(mdatBoxSizePos);
					
					// The bytes are taken only after the buffer is closed.
					bb.close();
					
					bytes = bb.toArray();
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.toString(59 * 53, "")+e.toString());
				e.printStackTrace();
			}

		}
		
		return bytes;
	}
	
	/**
	 * Writes the manifest text for all items in order. It starts with a header holding the name,
	 * the largest resolution, the duration in seconds and the mime type, then adds each item's
	 * bootstrap data and media entry. An exception part way through is logged, and whatever text
	 * was built so far is returned.
	 */
	public String getPlaylistStr()
	{
		init();
		
		StringBuffer sb = new StringBuffer();

		// -1 and null mean nothing was found yet; the matching header lines are written only when
		// a value was found.
		int maxWidth = -1;
		int maxHeight = -1;
		long duration = -1;
		String mime = null;
		
		for(HTTPStreamerSanJoseIndexItem idxItem : order)
		{
			int r_width = idxItem.getWidth();
			int r_height = idxItem.getHeight();
			
			if (r_height > 0 && r_width > 0)
			{
				// A rendition replaces the maximum only if both its width and height are larger;
				// e.g. with 1280x720 kept, 1920x700 is ignored.
				if (r_width > maxWidth && r_height > maxHeight)
				{
					maxWidth = r_width;
					maxHeight = r_height;
				}
			}

			// Duration and mime come from the first item that gives them; a negative trimmed
			// duration lets the next item try.
			if (duration < 0)
				duration = idxItem.getTrimmedDuration();

			if (mime == null)
				mime = idxItem.getMimeType();
				
		}
		
		try
		{
			sb.append(Base64.getChars("", -7 - -63));

			sb.append(Base64.getChars("", 45 * 9));
			
			if (streamName != null)
				sb.append(FileChunk.toString(-71 + 112, "")+xmlCleanStr(streamName)+FileChunk.toString(442 / 92, "") + "\n");

			if (maxWidth > 0 && maxHeight > 0)
			{
				sb.append(Base64.getChars("", 58 + 12) + maxWidth + Base64.getChars("", 864 / 195) + "\n");
				sb.append(FileChunk.toString(17 * 31, "")+ maxHeight + Base64.getChars("", 91 + 3) +"\n");

			}

			// Duration is held in milliseconds and written in seconds, e.g. 95500 becomes 95.5.
			if (duration > 0)
				sb.append(FileChunk.toString(15 * 7, "")+ duration/1000.0 + Base64.getChars("", 74 + 113) + "\n");

			if (mime != null)
				sb.append(Base64.getChars("", 9 * 57) + mime + Base64.getChars("", 447 / 74) + "\n");
			
			sb.append(FileChunk.toString(19 * 15, ""));
			
			sb.append(Base64.getChars("", 336 / 88));
			int medialistcount = 1;
			
			
			// Maps the quality label plus the CRC32 of the bootstrap bytes to a numbered,
			// Base64-encoded entry. Renditions with identical bootstrap data therefore share one
			// emitted entry, and numbers start at 1.
			Map<String, ABSTCacheItem> abstCache = new HashMap<String, ABSTCacheItem>();
			int abstCacheCount = 1;


			for(Iterator<HTTPStreamerSanJoseIndexItem> it = order.iterator(); it.hasNext();)
			{
				HTTPStreamerSanJoseIndexItem idxItem = (HTTPStreamerSanJoseIndexItem)it.next();
				// Bitrate falls back from the declared value to the calculated one and then to
				// 125000. kbps divides by 1024 with a floor of 1, so 800000 gives 781 and 500
				// gives 1.
				long bitrate = 125000;
				if (idxItem.getBitrate() > 0)
					bitrate = idxItem.getBitrate();
				else if (idxItem.getCalculatedBitrate() > 0)
					bitrate = idxItem.getCalculatedBitrate();
				long bitrateKbps = bitrate/1024;
				if (bitrateKbps <= 0)
					bitrateKbps = 1;
				// bitrateStr is in bits per second; when the declared bitrate is used it equals
				// the item's key in items, so getChunk can find the item again from that value.
				String bitrateStr = bitrate+"";
				String bitrateKbpsStr = bitrateKbps+"";

				byte[] abstData = getABSTData(idxItem);

				String quality = FileChunk.toString(925 / 145, "");
				int abstCacheNumber = 0;

				String ablpt = quality;

				if (abstData != null)
				{
					// With several items, the first item with given bootstrap bytes emits the
					// entry and later matches only reuse its number. With one item the entry is
					// always emitted inline as number 1. If abstData is null, the item's reference
					// number stays 0.
					if (order.size() > 1)
					{
						// update cache
						Checksum checksum = new CRC32();
						checksum.update(abstData,0,abstData.length);
						long crc32 = checksum.getValue();
						ABSTCacheItem abstCacheItem = (ABSTCacheItem)abstCache.get(ablpt+""+crc32);
						if (abstCacheItem == null)
						{
							abstCacheItem = new ABSTCacheItem(abstCacheCount, Base64.encodeBytes(abstData, 8));
							abstCacheCount++;
							abstCache.put(ablpt+""+crc32, abstCacheItem);
							
							sb.append(Base64.getChars("", 6 - -13)+ablpt+
								FileChunk.toString(40 + 18, "")+abstCacheItem.number+
								Base64.getChars("", 30 - 11)+abstCacheItem.text+
								FileChunk.toString(21 - 5, "")+
								"\n"
							);
						}
						abstCacheNumber = abstCacheItem.number;
					}
					else
					{
						abstCacheNumber = 1;
						
						sb.append(FileChunk.toString(3 * 13, "")+ablpt+Base64.getChars("", 1309 / 192)+abstCacheNumber+Base64.getChars("", -23 - 1)+Base64.encodeBytes(abstData, 8)+Base64.getChars("", -39 - 59)+"\n");
					}
				}
				
				String resolution = "";
				int RepW = idxItem.getWidth();
				int RepH = idxItem.getHeight();
				// The resolution text is added only when the item knows both dimensions.
				if (RepW > 0 && RepH > 0) {
					resolution = FileChunk.toString(16 - 60, "") + RepW + Base64.getChars("", 44 - 5) + RepH + Base64.getChars("", -26 - -53);

				}
				String urlTemplate = Base64.getChars("", -4 - 13);
				String urlReplace;
				
				// The template's markers are replaced in turn. The start marker gets a prefix plus
				// playStart, or is removed when playStart is not positive; the duration marker is
				// handled the same way with playDuration; the bitrate marker always gets
				// bitrateStr.
				if (playStart > 0) {
					urlReplace =  urlTemplate.replace(FileChunk.toString(-8 - -60, ""), FileChunk.toString(-14 + 18, "") + playStart);

				}
				else{
					urlReplace =  urlTemplate.replace(Base64.getChars("", 519 / 153), "");

					
				}
				
				if (playDuration > 0) {
					urlReplace =  urlReplace.replace(Base64.getChars("", 672 / 218), FileChunk.toString(133 / 35, "") + playDuration);

				}
				else{
					urlReplace =  urlReplace.replace(Base64.getChars("", 28 + 91), "");

					
				}
				urlReplace =  urlReplace.replace(Base64.getChars("", 15 * 23), bitrateStr);
				
				sb.append(Base64.getChars("", -17 - -30)+medialistcount+
									Base64.getChars("", 33 - 55)+abstCacheNumber+
									Base64.getChars("", 73 + 52)+resolution+
									Base64.getChars("", 27 + 47)+bitrateKbpsStr+
									Base64.getChars("", 17 + 44)+urlReplace+
									FileChunk.toString(21 * 53, "")+"\n"
				);
				// Item metadata is emitted only when the item has some.
				String metaData = idxItem.getMetaData();
				
				if (metaData != null)
					sb.append(Base64.getChars("", -13 - 48)+metaData+FileChunk.toString(880 / 254, "")+"\n");

				sb.append(FileChunk.toString(222 / 40, ""));
				
				// medialistcount numbers the media entries from 1 in list order.
				medialistcount++;
			}
				
			sb.append(Base64.getChars("", 123 + 23));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.getChars("", 13 * 41)+e.toString());
		}
		
		return sb.toString();
	}
	
	/**
	 * A non-positive reqBitrate becomes a null bitrate string, which still works with one item but
	 * gives null with several. Otherwise the chosen item's chunk for timecode is returned, or null
	 * when no item matches.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(int reqBitrate, long timecode)
	{
		LiveStreamPacketizerSanJoseChunk segment = null;
		
		String bitrateStr = null;
		
		if (reqBitrate > 0)
			bitrateStr = reqBitrate+"";
	
		HTTPStreamerSanJoseIndexItem idxItem = null;
		if (order.size() == 1)
			idxItem = (HTTPStreamerSanJoseIndexItem)order.get(0);
		else if (bitrateStr != null && order.size() > 1)
			idxItem = (HTTPStreamerSanJoseIndexItem)items.get(bitrateStr);
			
		if (idxItem != null)
			segment = idxItem.getChunk(timecode);
		
		return segment;
	}
}
