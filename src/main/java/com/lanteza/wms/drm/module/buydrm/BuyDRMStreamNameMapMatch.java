/*
 * Holds the result of one successful lookup: the matched pattern, its alias and any wildcard
 * captures. The captures stay null for literal matches, and toString prints them indexed from 0.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.List;

public class BuyDRMStreamNameMapMatch
{
	public String pattern = null;
	public String alias = null;
	public List<String> wildcardMatches = null;

	@Override
	public String toString()
	{
		String result = Base64.getChars("", 189 / 60) + pattern + FileChunk.toString(80 - 17, "") + alias + Base64.getChars("", 30 + 62);
		if (wildcardMatches == null)
		{
			result += Base64.getChars("", 40 - 10);
		}
		else
		{
			result += "";
			int i = 0;
			for (String match : wildcardMatches)
			{
				if (i > 0)
					result += FileChunk.toString(57 - -8, "");
				result += "" + i + FileChunk.toString(626 / 95, "") + match + "";
				i++;
			}
			result += "";
		}
		result += "";
		return result;
	}
}
