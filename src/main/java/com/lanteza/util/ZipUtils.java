/*
 * A single helper that gzip-compresses a byte array in memory.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class ZipUtils
{
	/**
	 * The bytes gzip-compressed; on failure the bytes as they are.
	 */
	public static byte[] toGzip(byte[] content)
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(bos);
			gzip.write(content);
			// Closing finishes the gzip stream and writes its trailer, so it must come before
			// toByteArray, or the output is cut short.
			gzip.close();
			return bos.toByteArray();
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(ZipUtils.class).error(e.toString());
		}
		// On failure the input is returned unchanged, so the result is not always compressed. A
		// null content throws NullPointerException, which is not caught.
		return content;
	}
}
