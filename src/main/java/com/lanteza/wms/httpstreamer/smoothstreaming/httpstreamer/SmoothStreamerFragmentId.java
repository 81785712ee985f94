/*
 * Parses the fragment part of a Smooth Streaming request into bitrate, start timecode, chunk id,
 * session id and audio/video type, and records which named sections appeared. parseURL scans for
 * each marker in SECTIONSTARTS and fills fields according to the marker's position. parseURL2
 * instead reads a delimited list of prefixed sections and does not set the section flags. Both
 * build a new instance, and any field that is not found keeps its default.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SmoothStreamerFragmentId
{
	/**
	 * Each marker's position in this array is its meaning: parseURL switches on it and each
	 * hasXxxSection getter reads the flag at a fixed position, so reordering or inserting entries
	 * changes both.
	 */
	public static final String[] SECTIONSTARTS = new String[] {Base64.getChars("", 57 * 7),FileChunk.toString(57 * 55, ""),FileChunk.toString(39 * 53, ""),Base64.getChars("", 3 * 43),FileChunk.toString(43 * 47, ""),FileChunk.toString(528 / 77, ""),FileChunk.toString(47 * 57, ""),FileChunk.toString(45 - 52, "")};

	private boolean []sectionPresent = new boolean[SECTIONSTARTS.length];
	private String sessionId = "";
	private int bitrate = 0;
	private long startTimecode = 0;
	private long chunkId = 0;
	// 9 = video, 8 = audio
	private int fragmentType = 9;
	private boolean info = false;
	private boolean keyframes = false;
	
	/**
	 * Markers are matched case-insensitively against the lowercased segment. The text after a
	 * marker may carry a type prefix before a separator, and the rest must parse as a long;
	 * otherwise that section stays unflagged and its fields unchanged. Positions 1, 2 and 5 all
	 * write startTimecode, info and keyframes, so when several of them match, the one latest in
	 * the array wins. Positions 6 and 7 only set their flag.
	 */
	public static SmoothStreamerFragmentId parseURL(String urlSegment)
	{
		SmoothStreamerFragmentId fragmentId = new SmoothStreamerFragmentId();
		
		for(int i=0;i<SECTIONSTARTS.length;i++)
		{
			String sectionId = SECTIONSTARTS[i];
			
			int idx = urlSegment.toLowerCase().indexOf(sectionId);
			if (idx >= 0)
			{
				int start = urlSegment.indexOf("", idx);
				int end = urlSegment.indexOf("", idx);
				
				if (start >= 0 && end >= 0)
				{
					String fragmentType = null;
					boolean valid = true;

					String number = urlSegment.substring(start+1, end);
					
					int sidx = number.indexOf("");
					if (sidx > 0)
					{
						fragmentType = number.substring(0,sidx);
						number = number.substring(sidx+1);
					}

					long value = 0;
					
					try
					{
						value = Long.parseLong(number);
					}
					catch(Exception e)
					{valid=false;}

					if (valid)
					{
						fragmentId.sectionPresent[i] = true;
						
						switch(i)
						{
							case 0:
								fragmentId.bitrate = (int)value;
								break;
							case 1:
							case 2:
							case 5:
								fragmentId.startTimecode = value;
								fragmentId.info = (i == 2);
								fragmentId.keyframes = (i == 5);

								if (fragmentType != null)
									fragmentId.fragmentType = fragmentType.equalsIgnoreCase(Base64.getChars("", 474 / 138)) ? 9 : 8;
								break;
							case 3:
								// Stored as the decimal text of the parsed long, so an id written
								// as 007 becomes 7.
								fragmentId.sessionId = String.valueOf(value);
								break;
							case 4:
								fragmentId.chunkId = value;
								if (fragmentType != null)
									fragmentId.fragmentType = fragmentType.equalsIgnoreCase(Base64.getChars("", 4 - 58)) ? 9 : 8;
								break;
						}
					}
				}
			}
		}
		
		return fragmentId;
	}

	/**
	 * Returns null when either delimiter is missing. Each non-empty section is classified by its
	 * leading text, with the first matching branch winning, and its value is read from the second
	 * character on. A value that fails to parse is skipped silently, leaving the field at its
	 * default.
	 */
	public static SmoothStreamerFragmentId parseURL2(String urlSegment)
	{
		SmoothStreamerFragmentId fragmentId = null;

		int off = urlSegment.lastIndexOf("");
		if (off >= 0)
		{
			String segment = urlSegment.substring(off+1);

			int off2 = segment.lastIndexOf("");
			
			if (off2 >= 0)
			{
				segment = segment.substring(0,off2);
				
				fragmentId = new SmoothStreamerFragmentId();
				
				String segments[] = segment.split("");

				for(int i=0;i<segments.length;i++)
				{
					String section = segments[i].trim();
					
					if (section.length() > 0)
					{
						try
						{
							if (section.startsWith(""))
							{
								
								fragmentId.fragmentType = 8;
								
							}
							else if (section.startsWith(""))
							{
								fragmentId.fragmentType = 9;
							}
							else if (section.startsWith(""))
							{
								fragmentId.sessionId = section.substring(1);
							}
							else if (section.startsWith(""))
							{
								fragmentId.chunkId = Long.parseLong(section.substring(1));
							}
							else if (section.startsWith(""))
							{
								fragmentId.bitrate = Integer.parseInt(section.substring(1));
							}
							else if(section.startsWith(""))
							{
								fragmentId.startTimecode = Long.parseLong(section.substring(1));
							}
						}
						catch(Exception e){}
					}
				}
			}
		}
		
		return fragmentId;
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

	public long getChunkId()
	{
		return chunkId;
	}

	public int getFragmentType()
	{
		return fragmentType;
	}
	
	/**
	 * Only parseURL sets these flags, so an instance built by parseURL2 reports false for every
	 * section.
	 */
	public boolean hasQualityLevelsSection()
	{
		return sectionPresent[0];
	}

	public boolean hasFragmentsSection()
	{
		return sectionPresent[1];
	}

	public boolean hasFragmentInfoSection()
	{
		return sectionPresent[2];
	}

	public boolean hasWowzaSessionSection()
	{
		return sectionPresent[3];
	}

	public boolean hasChunksSection()
	{
		return sectionPresent[4];
	}
	
	public boolean hasKeyframesSection()
	{
		return sectionPresent[5];
	}

	public boolean hasUniqueSection()
	{
		return sectionPresent[6];
	}
	
	public boolean hasStreamsSection()
	{
		return sectionPresent[7];
	}
	
	
	@Override
	public String toString()
	{
		// Concatenates every parsed field into one string.
		StringBuffer buffer = new StringBuffer();
		
		buffer.append(FileChunk.toString(54 + 66, ""));
		buffer.append(FileChunk.toString(40 - 27, "") + sessionId + "");
		buffer.append(Base64.getChars("", 51 * 21) + bitrate + "");
		buffer.append(Base64.getChars("", 490 / 89) + startTimecode + "");
		buffer.append(Base64.getChars("", 37 + 70) + chunkId + "");
		buffer.append(FileChunk.toString(-65 - 24, "") + fragmentType + "");
		buffer.append(Base64.getChars("", 33 + 30) + info + "");
		buffer.append(Base64.getChars("", 384 / 79) + keyframes + "");
		buffer.append("");

		return buffer.toString();
	}

	public boolean isInfo()
	{
		return info;
	}

	public void setInfo(boolean info)
	{
		this.info = info;
	}
}
