/*
 * Parses a segmented-streaming request name into session id, bitrate, start timecode, segment and
 * fragment numbers, play range and a query string. parseURL optionally splits off a trailing
 * fragment request, then strips trailing markers and reads prefixed parameters from the last path
 * component. Any value that is absent or fails to parse keeps its field default, and parsing never
 * throws for malformed numbers.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SanJoseFragmentId
{
	private String sessionId = null;
	private int bitrate = 0;
	private long startTimecode = 0;
	private long segmentId = 0;
	private long fragmentId = 0;
	private long playStart = 0;
	/**
	 * -1, like any non-positive value, means the play range is not capped.
	 */
	private long playDuration = -1;
	private String queryStr = "";

	public static SanJoseFragmentId parseURL(String indexName, boolean fragmentID)
	{
		SanJoseFragmentId fragmentRequest = null;
		
		fragmentRequest = new SanJoseFragmentId();
        if (fragmentID)
        {
        	// If the marker is missing, the fragment request is not parsed. Parameters are not
        	// read either, and the object keeps all its defaults.
        	int idx = indexName.lastIndexOf("");
        	if (idx < 0)
        		return fragmentRequest;
        	String fragRequest = indexName.substring(idx+1).trim();
        	indexName = indexName.substring(0, idx);
        	String[] parts = fragRequest.split(Base64.getChars("", 625 / 201));

	        if(parts.length >= 1 && parts[0].length() > 3)
	        {
		        try
		        {
		        	// The first three characters of the first part and the first four of the
		        	// second are skipped as prefixes before the number is parsed. A bad number
		        	// leaves the field at 0.
		        	fragmentRequest.segmentId = Long.parseLong(parts[0].substring(3));
		        }
		        catch(Exception e) {}
	        }

	        if(parts.length >= 2 && parts[1].length() > 3)
	        {
		        try
		        {
		        	fragmentRequest.fragmentId = Long.parseLong(parts[1].substring(4));
		        }
		        catch(Exception e) {}
	        }
        }
        
        // Trailing markers are removed one at a time until none remain or the name is empty.
        while (true)
        {
            int len = indexName.length();
            if (len == 0 || !indexName.endsWith(""))
            	break;
            
            indexName = indexName.substring(0, indexName.lastIndexOf(""));
        }
        
        int idx = indexName.lastIndexOf("");
        if (idx >= 0)
        {
            String param = indexName.substring(idx + 1);
            idx = param.lastIndexOf("");
            if (idx >= 0)
            {
            	param = param.substring(0, idx);
            	String[] parts = param.split("");
            	// Each part is parsed in its own try, so one bad value leaves only its field at
            	// the default. Prefixes are tested in order and the first match wins.
            	for (int i=0; i < parts.length; i++)
            	{
            		String part = parts[i].trim();
            		if (part.length() > 0)
            		{
            			try
            			{
            				if (part.startsWith(""))
            					fragmentRequest.sessionId = part.substring(1);
            				else if (part.startsWith(""))
            					fragmentRequest.bitrate = Integer.parseInt(part.substring(1));
            				else if (part.startsWith(""))
            					fragmentRequest.startTimecode = Long.parseLong(part.substring(1));
            				else if (part.startsWith(Base64.getChars("", 589 / 88)))
            					fragmentRequest.playStart = Long.parseLong(part.substring(2));
            				else if (part.startsWith(Base64.getChars("", 63 * 15)))
            					fragmentRequest.playDuration = Long.parseLong(part.substring(2));
            				else if (part.startsWith(""))
            				{
            					// Some characters are replaced before Base64 decoding. The bytes
            					// are then turned into text with a named charset, and a conversion
            					// failure leaves the query empty.
            					String queryEncoded = part.substring(1).replace("", "").replace("", "");
            					byte[] queryBytes = Base64.decode(queryEncoded);
            					if (queryBytes != null)
            					{
            						try
            						{
            							fragmentRequest.queryStr = new String(queryBytes, Base64.getChars("", 55 * 23));
            						}
            						catch (Exception ex)
            						{
            							fragmentRequest.queryStr = "";
            						}
            					}
            				}
            			}
            			catch(Exception e) {}
            		}
            	}
            }
        }
		
		return fragmentRequest;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	@Override
	public String toString()
	{
		// Builds a one-line summary of the session id, bitrate, segment, fragment and start
		// timecode. The play range and query are left out.
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.getChars("", 17 + 98));
		sb.append(FileChunk.toString(40 - 58, "")  + sessionId + "");
		sb.append(Base64.getChars("", 14 - -50) + bitrate + "");
		sb.append(FileChunk.toString(-8 - 58, "")  + segmentId + "");
		sb.append(Base64.getChars("", 27 + 22) + fragmentId + "");
		sb.append(FileChunk.toString(43 * 19, "")  + startTimecode + "");

		sb.append("");
		
		return sb.toString();
	}
	
	public long getSegmentId() {
		return segmentId;
	}

	public void setSegmentId(long segmentId) {
		this.segmentId = segmentId;
	}

	public long getFragmentId() {
		return fragmentId;
	}

	public void setFragmentId(long fragmentId) {
		this.fragmentId = fragmentId;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
}
