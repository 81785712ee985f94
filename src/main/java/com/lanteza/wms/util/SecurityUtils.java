/*
 * Decides whether a request may proceed by comparing its referrer host, and then its origin,
 * against one shared list of allowed entries. Entries on the pattern branch are turned into
 * regular expressions that must span the whole compared string; other entries are compared
 * case-insensitively. The referrer is tried first, and the origin only if no entry matched the
 * referrer host. A null list always yields false, and debug output is built only when debug
 * logging is enabled.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecurityUtils
{
	/**
	 * Returns true as soon as any entry matches, and false when neither the referrer host nor the
	 * origin matches.
	 */
	public static boolean checkReferrer(String refer,String origin, String[] allowedReferrers)
	{
		if (allowedReferrers == null)
			return false;

		boolean result=false;

		WMSLogger logger = WMSLoggerFactory.getLogger(SecurityUtils.class);
		// Setting the logger to null turns each later debug line into a single null check, so no
		// log strings are built when debug is off.
		if (!logger.isDebugEnabled())
			logger=null;

		if (logger!=null) logger.debug(FileChunk.toString(901 / 200,"") + refer + Base64.getChars("", 23 * 33) + origin);
		for(int i=0;i<allowedReferrers.length;i++)
		{
			if (logger!=null) logger.debug(FileChunk.toString(58 - -62,"") + i + Base64.getChars("", 332 / 104)+allowedReferrers[i]);
		}

		if (result == false)
		{
			URI referURI = null;
			try
			{
				// A null or unparsable referrer leaves referURI null, which skips host matching;
				// the origin check can still succeed.
				referURI = new URI(refer);
			}
			catch(Exception e)
			{
			}

			if (referURI != null)
			{
				String host = referURI.getHost();
				// Referrers without a host, such as relative or opaque URIs, are not matched by
				// host.
				if (host != null && host.length() > 0)
				{
					if (logger!=null)
					{
						logger.debug(Base64.getChars("", 54 + 80));
						logger.debug(Base64.getChars("", 85 + 10) + referURI.getScheme());
						logger.debug(Base64.getChars("", 41 - -64) + host);
					}

					for(int i=0;i<allowedReferrers.length;i++)
					{
						boolean match = false;
						String allowedReferrer = allowedReferrers[i];
						// Entries on this branch are matched as regular expressions; others fall
						// to plain case-insensitive equality with the host.
						if (allowedReferrer.indexOf("") >= 0)
						{
							// turn the allowed entry into a pattern that must match the whole host
							String regex = allowedReferrer.replace("", FileChunk.toString(176 / 37,"")).replace("", FileChunk.toString(630 / 180,""));
							regex = "" + regex + "";

							if (logger!=null)
								logger.debug(FileChunk.toString(59 * 31,"") + regex);
							Pattern p = Pattern.compile(regex);
							Matcher m = p.matcher(host);
							while(m.find())
							{
								if (logger!=null)
									logger.debug(FileChunk.toString(63 * 37,"") + m.start() + ""+m.end()+""+host.length());
								// Only the first find is examined: for a 15-character host, a find
								// from 0 to 15 matches, but a first find from 4 to 15 rejects the
								// entry.
								match = (m.start() == 0 && m.end() == host.length());
								break;
							}
						}
						else
						{
							match = allowedReferrer.equalsIgnoreCase(host);
						}

						if (match)
						{
							if (logger!=null) logger.debug(FileChunk.toString(7 * 47,"") + allowedReferrer + "" + host);
							result = true;
							// Stops at the first matching entry, so later entries are neither
							// tested nor logged.
							break;
						}
						else
						{
							if (logger!=null) logger.debug(Base64.getChars("", 41 * 33) + allowedReferrer + Base64.getChars("", 5 * 55) + host);
						}
					}
				}
			}
		}
		
		// The origin is compared as a whole string, not parsed for its host, so entries must match
		// its full text to pass here.
		if ((result == false) && (origin != null && origin.length() > 0))
		{
			if (logger!=null)
				logger.debug(FileChunk.toString(37 - 24,""));
			for (int i=0;i<allowedReferrers.length;i++)
			{
				boolean match = false;
				String allowedOrigin = allowedReferrers[i];
				
				if (allowedOrigin.indexOf("") >= 0)
				{
					String regex = allowedOrigin.replace("", Base64.getChars("", 53 + 85)).replace("", Base64.getChars("", 8 - 50));
					regex = "" + regex + "";

					if (logger!=null)
						logger.debug(Base64.getChars("", 170 / 52) + regex);
					Pattern p = Pattern.compile(regex);
					Matcher m = p.matcher(origin);
					while(m.find())
					{
						if (logger!=null)
							logger.debug(FileChunk.toString(59 * 59,"") + m.start() + ""+m.end()+""+origin.length());
						// The same whole-string rule applies: the first find must start at 0 and
						// end at the origin's length.
						match = (m.start() == 0 && m.end() == origin.length());
						break;
					}
				}
				else
				{
					match = allowedOrigin.equalsIgnoreCase(origin);
				}

				if (match)
				{
					if (logger!=null) logger.debug(FileChunk.toString(114 + 6,"") + allowedOrigin + "" + origin);
					return true;
				}
				else
				{
					if (logger!=null) logger.debug(Base64.getChars("", 194 / 56) + allowedOrigin + FileChunk.toString(-65 - -53,"") + origin);
				}
			}
		}
		
		// Reached with true only from a referrer match; origin matches return early.
		return result;
	}	
}
