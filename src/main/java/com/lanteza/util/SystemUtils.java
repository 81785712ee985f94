/*
 * Static helpers for operating system flags, a fixed locale and fixed time zones, ${NAME}
 * expansion, NTP timestamps and Bouncy Castle registration; nothing is held beyond constants.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.Provider;
import java.security.Security;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class SystemUtils
{
	/**
	 * The flags are copied from commons-lang once, when the class loads.
	 */
	public static final boolean IS_OS_WINDOWS = org.apache.commons.lang.SystemUtils.IS_OS_WINDOWS;
	public static final boolean IS_OS_LINUX = org.apache.commons.lang.SystemUtils.IS_OS_LINUX;
	public static final boolean IS_OS_MAC_OSX = org.apache.commons.lang.SystemUtils.IS_OS_MAC_OSX;

	// dates in HTTP headers, cookies and logs are written with English names
	public static final Locale defaultLocale = Locale.US;
	/**
	 * Taken once when the class loads, so a later TimeZone.setDefault does not change it.
	 */
	public static final TimeZone defaultTimeZone = TimeZone.getDefault();
	public static final TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");

	// seconds from 1900-01-01 (NTP era 0) to 1970-01-01
	private static final long NTP_UNIX_OFFSET = 2208988800L;

	private static final String BOUNCYCASTLE_PROVIDER_CLASS = "org.bouncycastle.jce.provider.BouncyCastleProvider";

	/**
	 * Replaces each ${NAME} in str by the value of the environment variable NAME; unknown names stay as they are.
	 */
	public static String expandEnvironmentVariables(String str)
	{
		return expandEnvironmentVariables(str, null);
	}

	/**
	 * Replaces each ${NAME} in str by values.get(NAME), else by the environment variable NAME;
	 * unknown names stay as they are.
	 */
	public static String expandEnvironmentVariables(String str, Map<String, String> values)
	{
		if (str == null)
			return null;

		StringBuilder sb = new StringBuilder();
		int pos = 0;
		while (true)
		{
			int start = str.indexOf("${", pos);
			// A ${ with no closing brace ends expansion, and the rest of the string from pos is
			// appended as it is. For example, "${A}/${B" with A=x gives "x/${B".
			int end = start < 0 ? -1 : str.indexOf('}', start + 2);
			if (start < 0 || end < 0)
			{
				sb.append(str.substring(pos));
				break;
			}

			String name = str.substring(start + 2, end);
			// The map wins over the environment, so a map entry can override an environment
			// variable of the same name.
			String value = values == null ? null : values.get(name);
			if (value == null)
				value = System.getenv(name);

			sb.append(str.substring(pos, start));
			sb.append(value == null ? str.substring(start, end + 1) : value);
			// Scanning resumes after the closing brace, so a value that itself holds ${...} is
			// never expanded again.
			pos = end + 1;
		}
		return sb.toString();
	}

	/**
	 * Milliseconds since 1970 to a 64 bit NTP timestamp: seconds since 1900 in the high 32 bits,
	 * the fraction of a second in the low 32 bits.
	 */
	public static long toNTPTime(long millis)
	{
		// Whole seconds are shifted from the 1970 base to the 1900 base.
		long seconds = (millis / 1000) + NTP_UNIX_OFFSET;
		// The millisecond remainder is scaled to a 32-bit fraction: 1500 ms gives seconds 1 +
		// 2208988800 and a fraction of (500 << 32) / 1000 = 0x80000000, which is one half.
		long fraction = ((millis % 1000) << 32) / 1000;
		return (seconds << 32) | fraction;
	}

	/**
	 * Adds the Bouncy Castle security provider once, when its library is on the class path.
	 */
	public static synchronized void addBouncyCastleSecurityProvider()
	{
		try
		{
			// Loaded by name, so the class compiles and runs without the library. An instance is
			// created even when it ends up not being added.
			Provider provider = (Provider)Class.forName(BOUNCYCASTLE_PROVIDER_CLASS).newInstance();
			// Checking by provider name keeps repeated calls from registering the provider twice.
			if (Security.getProvider(provider.getName()) == null)
				Security.addProvider(provider);
		}
		catch (Exception e)
		{
			// A missing library or any other failure is only logged, so callers go on without the
			// provider.
			WMSLoggerFactory.getLogger(SystemUtils.class).error(e.toString());
		}
	}
}
