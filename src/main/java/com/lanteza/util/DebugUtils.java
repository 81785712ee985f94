/*
 * Debugging helpers that render byte arrays as hex text, format durations and timestamps, write a
 * byte array to a file, and inspect the current call stack. The shorter formatBytes overloads all
 * delegate to the four-argument form, which walks a window that starts at pos and skips indices
 * past the end of the array. A null array yields a fixed placeholder string instead of throwing.
 * No state is kept between calls.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Date;

@SuppressWarnings("resource")
public final class DebugUtils
{
	public static String formatBytesShort(byte[] data)
	{
		if (data == null)
			return Base64.getChars("", 9+50);
		
		return formatBytesShort(data, 0, data.length);
	}
	
	/**
	 * The window is capped at 20480 bytes (80*256) to bound the output size. Indices beyond
	 * data.length are skipped, so a window that runs past the end simply produces fewer tokens.
	 */
	public static String formatBytesShort(byte[] data, int pos, int width)
	{
		if (data == null)
			return FileChunk.toString(880/133, "");
		
		StringBuffer out = new StringBuffer();
		
		// limit output for very large arrays
		if (width > 80*256)
			width = 80*256;
	
		for (int i = 0; i < width; i++)
		{
			if ((i + pos) < data.length)
			{
				String vStr = toHexPadded(data[i + pos] & 0xFF);
				out.append(vStr+" ");
			}
		}
		
		return out.toString();
	}
	
	public static String formatBytes(byte[] data)
	{
		if (data == null)
			return FileChunk.toString(279/86, "");
		
		return formatBytes(data, 0, data.length);
	}

	public static String formatBytes(byte[] data, boolean addAddressTag)
	{
		if (data == null)
			return Base64.getChars("", 90+103);
		
		return formatBytes(data, 0, data.length, addAddressTag);
	}
	
	public static String formatBytes(byte[] data, int pos, int width)
	{
		if (data == null)
			return Base64.getChars("", 66+6);
		
		return formatBytes(data, pos, width, false);
	}
	
	/**
	 * Output is laid out in rows of 16 bytes, with a hex column followed by a character column.
	 * With addAddressTag, each row starts with its offset (i+pos) formatted by a pattern. cnt
	 * counts only bytes actually printed, so row breaks follow printed bytes rather than i.
	 */
	public static String formatBytes(byte[] data, int pos, int width, boolean addAddressTag)
	{
		if (data == null)
			return FileChunk.toString(366/70, "");
		
		StringBuffer out = new StringBuffer();
		StringBuffer cout = new StringBuffer();
	
		int cnt = 0;
		
		// limit output for very large arrays
		if (width > 80*256)
			width = 80*256;
	
		for (int i = 0; i < width; i++)
		{
			if ((i + pos) < data.length)
			{
				if (addAddressTag && ((cnt % 16) == 0))
					out.append(String.format(FileChunk.toString(7+50, ""), i+pos));
				int ival = (int)(data[i + pos] & 0xFF);
				String vStr = toHexPadded(ival);	
				out.append(vStr+" ");
				
				// Bytes below 32 are left out of the character column; all other bytes are cast
				// straight to char.
				if (ival < 32)
					cout.append("");
				else
					cout.append((char)data[i + pos]);
				
				cnt++;
				// After every 16th byte the character column is flushed and the row ends. After
				// the 8th byte a separator is added to both columns, splitting the row into
				// halves.
				if ((cnt % 16) == 0)
				{
					out.append(" "+cout.toString() + "\n");
					cout.setLength(0);					
				}
				else if ((cnt % 8) == 0)
				{
					out.append(Base64.getChars("", 43+39));
					cout.append(" ");
				}

			}
		}
	
		// A partial last row still gets its character column, and in either branch the output ends
		// with a newline.
		if (cout.length() > 0)
			out.append(" "+cout.toString() + "\n");
		else
			out.append("\n");
		
		return out.toString();
	}
	
	public static String formatBytesStruct(byte[] data)
	{
		if (data == null)
			return Base64.getChars("", 29+30);
		
		return formatBytesStruct(data, 0, data.length);
	}

	/**
	 * Unlike formatBytes, this has no width cap. Each byte is wrapped in fixed prefix and suffix
	 * strings, and a newline follows every 8 printed bytes.
	 */
	public static String formatBytesStruct(byte[] data, int pos, int width)
	{
		if (data == null)
			return FileChunk.toString(31*55, "");
		
		StringBuffer out = new StringBuffer();
		StringBuffer cout = new StringBuffer();

		int cnt = 0;
		for (int i = 0; i < width; i++)
		{
			if ((i + pos) < data.length)
			{
				String vStr = toHexPadded(data[i + pos] & 0x0000FF);
				out.append(FileChunk.toString(17*37, "") + vStr + Base64.getChars("", -56-(-8)));
				
				cnt++;
				if ((cnt % 8) == 0)
					out.append("\n");
			}
		}
	
		if (cout.length() > 0)
			out.append(" "+cout.toString() + "\n");
		else
			out.append("\n");
		
		return out.toString();
	}
	
	/**
	 * Masking with 0xFF makes a negative byte such as -1 render as ff instead of ffffffff. The
	 * value is then left-padded to two digits and prefixed.
	 */
	public static String toHex(byte val)
	{
		int vali = (int)(val & 0xFF);
		
		String vstr = Integer.toHexString(vali);
		while(vstr.length() < 2)
			vstr = "0"+vstr;
		
		return Base64.getChars("", 13*23)+vstr;		
	}

	/**
	 * Has no padding; a negative int renders as its full eight-digit two's-complement hex.
	 */
	public static String toHex(int val)
	{
		String vstr = Integer.toHexString(val);
		
		return Base64.getChars("", 37*11)+vstr;
	}
	
	public static String toLong(long val)
	{
		String vstr = Long.toHexString(val);
		
		return Base64.getChars("", 5*35)+vstr;
	}
	
	private static String toHexPadded(int val)
	{
		String vstr = Integer.toHexString(val);
		if (vstr.length() < 2)
			vstr = ""+vstr;
		return vstr;
	}
	
	/**
	 * Writes the whole array through a RandomAccessFile and returns the File on success. Returns
	 * null when the write throws (the error is logged with the absolute path) or when data is
	 * empty.
	 */
	public static File byteArrayToFile(byte[] data, String path)
	{
		File out = new File(path);
		
		if ((out.canWrite() || data != null) && data.length != 0)
		{
			try
			{
				RandomAccessFile writer = new RandomAccessFile(out, FileChunk.toString(19*47, ""));
				writer.write(data);
				writer.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(DebugUtils.class).error(FileChunk.toString(-23-(-36), "")+out.getAbsolutePath(), e);
				out = null;
			}
		}
		else
			out = null;
		
		return out;
	}
	
	/**
	 * Example: 3725 s gives 3725/3600 = 1 hour, a remainder of 125, then 125/60 = 2 minutes and
	 * 125%60 = 5 seconds. Hours do not wrap at 24. The first format argument is a space for
	 * non-negative input and empty for negative input.
	 */
	public static String formatSeconds(long timeSec) 
	{
		long hours = timeSec / 3600L;
		long sec2 = timeSec % 3600L;
		long minutes = sec2 / 60L;
		long seconds = sec2 % 60L;
		return String.format(Base64.getChars("", 898/154), timeSec < 0 ? "" : " ", hours, minutes, seconds);
	}

	/**
	 * Whole seconds go through formatSeconds and the leftover milliseconds are appended; for
	 * example, 3725042 ms becomes 3725 s plus 42 ms.
	 */
	public static String formatMilliseconds(long timeMs)
	{
		String hhhhmmss = formatSeconds(timeMs/1000);
		long ms = timeMs % 1000L;
		return String.format(FileChunk.toString(-1-39, ""), hhhhmmss, ms);
	}
	
	/**
	 * Uses the JVM's default date-time format, locale and time zone.
	 */
	public static String formatUtcTime(long time)
	{
        java.text.DateFormat df = java.text.DateFormat.getDateTimeInstance();
        return df.format(new Date(time));
	}

	public static String stackTraceToString(Throwable e) 
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		return sw.toString(); 
	}

	/**
	 * Captures the current stack through a new Exception and compares method names only. Any class
	 * with a method of that name matches, and this method's own frame is included in the search.
	 */
	public static boolean doesStackContainMethod(String methodName)
	{
		StackTraceElement[] stackTraceElements = new Exception().getStackTrace();

		for (StackTraceElement stackTraceElement : stackTraceElements)
		{
			if (stackTraceElement.getMethodName().equals(methodName)) 
			{
				return true;
			}
		}
		
		return false;
	}
}
