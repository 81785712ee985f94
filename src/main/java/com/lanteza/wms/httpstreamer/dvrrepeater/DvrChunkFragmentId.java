/*
 * Parses a chunk request URL into a list of type numbers and a start/end index range. It cleans
 * the URL and splits it into segments, then reads types from the second-to-last segment and the
 * range from the last one. Parse failures are swallowed, so a bad URL still yields an object, just
 * with null types or zero indexes.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;

public class DvrChunkFragmentId
{

	private ArrayList<Integer> types;
	private int startIndex;
	private int endIndex;

	public static DvrChunkFragmentId parseURL(String url)
	{
		DvrChunkFragmentId chunkParams = null;

		chunkParams = new DvrChunkFragmentId();
		String s = url.replace(FileChunk.toString(47 * 41, ""), "");
		String[] list = s.split(FileChunk.toString(1 + 100, ""));

		// Needs at least two segments; with fewer, `types` stays null and both indexes stay zero.
		if (list.length >= 2)
		{
			s = list[list.length - 2];
			if (s.length() > 12)
			{
				try
				{
					// A failure here is ignored, which leaves `types` null.
					chunkParams.types = parseTypes(s);
				}
				catch (Exception e)
				{
				}
			}

			s = list[list.length - 1];
			// A last segment of 14 characters or fewer leaves both indexes at zero.
			if (s.length() > 14)
			{
				try
				{
					int[] r = parseRange(s);

					// A start value also sets the end, so one value means a single index: {5, -1}
					// gives 5–5, while {5, 9} gives 5–9.
					if (r.length > 0 && r[0] != -1)
					{
						chunkParams.startIndex = r[0];
						chunkParams.endIndex = r[0];
					}

					if (r.length > 1 && r[1] != -1)
					{
						chunkParams.endIndex = r[1];
					}
				}
				catch (Exception e)
				{
				}
			}
		}

		return chunkParams;
	}

	public ArrayList<Integer> getTypes()
	{
		return types;
	}

	public int getStartIndex()
	{
		return startIndex;
	}

	public int getEndIndex()
	{
		return endIndex;
	}

	private static ArrayList<Integer> parseTypes(String s)
	{
		ArrayList<Integer> types = new ArrayList<Integer>();

		try
		{
			String s2 = s.replace(Base64.getChars("", 113 - 45), "");

			String s3 = s2.replace("", "");

			for (String s4 : splitOn(s3, ""))
			{
				try
				{
					// A part that is not a number is logged and skipped, so the list keeps only
					// the parts that parsed.
					types.add(Integer.parseInt(s4));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return types;
	}

	private static int[] parseRange(String s)
	{
		// start and end value = -1 means use default
		int[] r = { -1, -1 };

		try
		{
			String s2 = s.replace(Base64.getChars("", 345 / 114), "");

			String s3 = s2.replace("", "");

			String[] sr = splitOn(s3, "");
			if (sr.length >= 1)
			{
				try
				{
					r[0] = Integer.parseInt(sr[0]);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			if (sr.length >= 2)
			{
				try
				{
					// A failed parse leaves -1, which `parseURL` treats as "keep the previous
					// end".
					r[1] = Integer.parseInt(sr[1]);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return r;
	}

	private static String[] splitOn(String s, String token)
	{
		String[] ser = null;

		// Without the token, the whole string becomes one element. Otherwise `String.split` treats
		// the token as a regular expression.
		if (!s.contains(token))
		{
			ser = new String[] { s };
		}
		else
		{
			ser = s.split(token);
		}

		return ser;
	}

	@Override
	public String toString()
	{
		// Formats the types list followed by the start and end indexes.
		return String.format(FileChunk.toString(24 - -49, ""), types, startIndex, endIndex);
	}

}
