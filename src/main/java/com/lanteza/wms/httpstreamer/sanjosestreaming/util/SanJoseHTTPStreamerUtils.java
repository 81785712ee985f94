/*
 * Turns the first metadata buffer of a media reader into a Base64 string, or returns null when
 * there is none or encoding fails.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;

import java.nio.ByteBuffer;
import java.util.List;

public class SanJoseHTTPStreamerUtils
{
	public static String extractMetaDataString(IMediaReader mediaReader)
	{
		String filePartMeta=null;
		
		List metaData=mediaReader.getMetadata();
		try
		{
			// Only element 0 is used, and array() takes the whole backing array whatever the
			// buffer's position or limit. A null list also lands in the catch.
			if(metaData.size()>0)
				filePartMeta=Base64.encodeBytes(((ByteBuffer)metaData.get(0)).array(),8);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseHTTPStreamerUtils.class).error(FileChunk.toString(90+4,"")+e.toString());
		}
		
		return filePartMeta;
	}

}
