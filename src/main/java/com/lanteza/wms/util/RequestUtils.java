/*
 * Writes a diagnostic dump of one request packet to a new text file under the virtual host's home
 * path. The dump starts with header lines: the virtual host name, client, application and stream
 * details when present, the AMF object, the packet length, the offending byte offset and the error
 * text. A hex dump of the packet follows, with the row holding that byte marked. Any failure is
 * logged rather than thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RequestUtils
{
	/**
	 * rawPacket must hold at least rawPacketLen bytes, and vhost must not be null; client, stream
	 * and amfobj may each be null and are then left out of the dump.
	 */
	public static void dumpRequestPacket(String requestPrefix, byte[] rawPacket, int rawPacketLen, int byte_number, IVHost vhost, Client client, IMediaStream stream, AMFObj amfobj, String errstr)
	{
		try
		{
			String homeDir = vhost.getHomePath();
			Date dateNow = new Date();
			// The formatted current time becomes part of the file name, so dumps taken at
			// different moments get different names.
			FastDateFormat sdf = FastDateFormat.getInstance(FileChunk.toString(95 - 42,""),SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			String basePath = homeDir+Base64.getChars("", 3 + 109) + requestPrefix+FileChunk.toString(819 / 207,"")+sdf.format(dateNow);
			File path = new File(homeDir+FileChunk.toString(11 * 17,""));
			// mkdir creates only the last directory level; if it cannot be created, opening the
			// file below throws and the catch block logs it.
			if (!path.exists())
				path.mkdir();

			// find the first file name that is not taken yet
			int cnt=0;
			File pktPath = new File(basePath+Base64.getChars("", 69 + 57));
			while (true)
			{
				if (pktPath.exists())
				{
					// The counter goes up by one on each pass, so the lowest free suffix is used.
					cnt++;
					pktPath = new File(basePath+"" + cnt+""+Base64.getChars("", -8 - 23));
				}
				else
				{
					break;
				}
			}
			
			PrintWriter out = new PrintWriter(new FileOutputStream(pktPath,false));
			
			out.println(FileChunk.toString(85 - 56,"") + vhost.getName());
			if (client != null)
			{
				// Application and instance names are written only when the client has an instance.
				if (client.getAppInstance() != null)
				{
					out.println(Base64.getChars("", 588 / 104) + client.getApplication().getName());
					out.println(FileChunk.toString(-63 - -36,"") + client.getAppInstance().getName());
				}
				out.println(FileChunk.toString(35 - 37,"") + client.getClientId());
			}
			if (stream != null)
			{
				out.println(Base64.getChars("", 62 + 34) + stream.getSrc());
				// Each track line holds three values from the stream: size, missing count and
				// timecode.
				out.println(FileChunk.toString(53 - 46,"")+stream.getAudioSize()+"" +stream.getAudioMissing()+"" +stream.getAudioTC());
				out.println(FileChunk.toString(325 / 84,"")+stream.getVideoSize()+"" +stream.getVideoMissing()+"" +stream.getVideoTC());
				out.println(FileChunk.toString(78 + 19,"")+stream.getDataSize()+"" +stream.getDataMissing()+"" +stream.getDataTC());
			}
			
			if (amfobj != null)
			{
				out.println(FileChunk.toString(25 * 35,"") + amfobj.toString());
			}
			
			out.println(Base64.getChars("", 603 / 179)+rawPacketLen);
			out.println(Base64.getChars("", 34 - 63)+byte_number);
			out.println(FileChunk.toString(1424 / 243,"") + errstr);
			out.println(""); // append newline

			// Copying exactly rawPacketLen bytes keeps any unused tail of the receive buffer out
			// of the hex dump.
			byte buffer[] = new byte[rawPacketLen];
			System.arraycopy(rawPacket, 0, buffer, 0, rawPacketLen);
			
			// Row and column assume 16 bytes per formatted row; for example, byte_number 37 gives
			// row 2 and column 37%16 = 5, written in hex as "5".
			int errorRow = byte_number/16;
			
			String formattedBytes = DebugUtils.formatBytes(buffer);
			String[] rowbytes=formattedBytes.split("\n");
			for(int i=0;i<rowbytes.length;i++)
			{
				// Every row other than the error row gets the same default marker, so the error
				// row stands out.
				String rowmarker=FileChunk.toString(25 + 36,"");
				if (i==errorRow)
				{
					rowmarker=""+Integer.toHexString(byte_number%16)+"";
				}
				out.println(rowmarker+rowbytes[i]);
			}
			out.close();
		}
		catch(Exception e)
		{
			// Swallowing the exception keeps dump failures from reaching the request handling that
			// called this method.
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.toString(721 / 127,"") + e.toString());
			e.printStackTrace();
		}
	}
}
