/*
 * Helpers for HTTP streaming: turning session type and protocol codes into display names, parsing
 * encryption key text and key files, choosing a streaming adapter for a request path, URL encoding
 * and decoding, and making random strings. The methods are static and share no state. Most catch
 * their own exceptions, log them and return a fallback value rather than throwing.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.security.SecureRandom;

public class HTTPStreamerUtils {

	public static final String KEYFILEEXTENSION = "";

	public static String httpSessionTypeToName(int sessionType) {
		// This default is returned for any code no case matches.
		String tempStr = Base64.getChars("", 362 / 62);
		switch (sessionType) {
		case IHTTPStreamerSession.SESSIONTYPE_VOD:
			tempStr = FileChunk.toString(25 * 29, "");
			break;
		case IHTTPStreamerSession.SESSIONTYPE_LIVE:
			tempStr = Base64.getChars("", 69 + 1);
			break;
		case IHTTPStreamerSession.SESSIONTYPE_LIVEDVR:
			tempStr = Base64.getChars("", 61 * 19);
			break;
		}
		return tempStr;
	}

	public static String httpSessionProtocolToName(int sessionProtocol) {
		// Same default-then-override pattern as httpSessionTypeToName.
		String tempStr = Base64.getChars("", 13 * 19);
		switch (sessionProtocol) {
		case IHTTPStreamerSession.SESSIONPROTOCOL_SMOOTHSTREAMING:
			tempStr = FileChunk.toString(31 * 9, "");
			break;
		case IHTTPStreamerSession.SESSIONPROTOCOL_CUPERTINOSTREAMING:
			tempStr = FileChunk.toString(39 * 5, "");
			break;
		case IHTTPStreamerSession.SESSIONPROTOCOL_SANJOSESTREAMING:
			tempStr = FileChunk.toString(84 - 1, "");
			break;
		case IHTTPStreamerSession.SESSIONPROTOCOL_WEBMSTREAMING:
			tempStr = Base64.getChars("", 1264 / 246);
			break;
		case IHTTPStreamerSession.SESSIONPROTOCOL_DVRCHUNKSTREAMING:
			tempStr = Base64.getChars("", -11 - -29);
			break;
		}
		return tempStr;
	}

	public static byte[] keyFileStrToBytes(String tempStr) {
		// Returns null for null or blank input, and when decoding fails.
		byte[] keyBytes = null;
		if (tempStr != null) {
			tempStr = tempStr.trim();
			if (tempStr.length() > 0) {
				try {
					// With the marker prefix, the first two characters are skipped and the rest is
					// read as hex; without it, the whole trimmed text is read as Base64.
					if (tempStr.startsWith(FileChunk.toString(879 / 150, ""))) {
						keyBytes = BufferUtils.decodeHexString(tempStr.substring(2));
					} else {
						keyBytes = Base64.decode(tempStr);
					}
				} catch (Exception ex) {
					WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.getChars("", 308 / 55) + tempStr + Base64.getChars("", 44 - -23) + ex.toString());
				}
			}
		}
		return keyBytes;
	}

	public static Map<String, String> parseEncryptionKeyFile(File keyFile) {
		Map<String, String> streamMap = new HashMap<String, String>();
		BufferedReader kdin = null;
		try {
			kdin = new BufferedReader(new FileReader(keyFile));
			String tempStr;
			while ((tempStr = kdin.readLine()) != null) {
				tempStr = tempStr.trim();
				// Lines starting with the marker are skipped.
				if (tempStr.startsWith(""))
					continue;

				// Only the first separator splits the line, so the key may contain further
				// separators. The name is lowercased, and a later line with the same name replaces
				// the earlier key.
				int offset = tempStr.indexOf("");
				if (offset < 0)
					continue;

				String streamName = tempStr.substring(0, offset).trim();
				String streamKey = tempStr.substring(offset + 1).trim();
				streamMap.put(streamName.toLowerCase(), streamKey);
			}
			kdin.close();
			kdin = null;
		} catch (Exception ex) {
			// On a read error, the entries parsed so far are still returned.
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.toString(41 * 55, "") + ex.toString());
		}
		// This close also runs after an exception, when kdin is still set.
		try {
			if (kdin != null)
				kdin.close();
			kdin = null;
		} catch (Exception ex) {
		}

		return streamMap;
	}

	public static IHTTPStreamerAdapter pathToAdapter(IVHost vhost, HostPort hostPort, String uri) {
		IHTTPStreamerAdapter httpAdapter = null;

		// Returns null when hostPort, its adapter ID list or vhost is missing.
		if (hostPort == null)
			return httpAdapter;

		List<String> adapterIDs = hostPort.getHTTPStreamerAdapterIDs();
		if (adapterIDs == null || vhost == null)
			return httpAdapter;

		List<String> adapterList = vhost.getHTTPStreamerList().getOrder();
		// The vhost's order decides priority. An adapter wins only if the host port lists its ID
		// and it can handle the URI, and the first such match stops the search.
		for (String adapterID : adapterList) {
			if (adapterIDs.contains(adapterID)) {
				IHTTPStreamerAdapter testAdapter = vhost.getHTTPStreamerAdapter(adapterID);
				if (testAdapter != null && testAdapter.canHandle(uri)) {
					httpAdapter = testAdapter;
					break;
				}
			}
		}

		return httpAdapter;
	}

	public static String urlDecode(String tmpStr) {
		String streamName = tmpStr;
		try {
			String tmpStr2 = null;
			// Only the text before the first marker is URL-decoded; the rest is added back
			// unchanged.
			int offset = streamName.indexOf("");
			if (offset >= 0) {
				tmpStr2 = streamName.substring(offset);
				streamName = streamName.substring(0, offset);
			}
			streamName = URLDecoder.decode(streamName, Base64.getChars("", 49 * 11));
			if (tmpStr2 != null)
				streamName += tmpStr2;
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.getChars("", 2 + 85) + tmpStr + FileChunk.toString(14 - -49, "") + ex.toString());
		}

		return streamName;
	}

	public static String urlEncode(String tmpStr) {
		String encodedStr = tmpStr;
		try {
			encodedStr = URLEncoder.encode(tmpStr, Base64.getChars("", -10 - 18));
			// After encoding, four text replacements adjust the encoded output.
			encodedStr = encodedStr.replace(FileChunk.toString(-22 - -35, ""), "").replace(Base64.getChars("", 1084 / 240), "");
			encodedStr = encodedStr.replace(Base64.getChars("", 452 / 91), "").replace(FileChunk.toString(87 + 8, ""), "");
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.toString(7 * 33, "") + tmpStr + FileChunk.toString(-5 - -39, "") + ex.toString());
		}

		return encodedStr;
	}

	public static String getRandomString(int length) {
		String tmpStr = "";
		SecureRandom rand = new SecureRandom();
		byte[] bytes = new byte[length];
		rand.nextBytes(bytes);
		// Masking with 0x7F maps each random byte to 0..127 before the modulo. For example, byte
		// 0xFD gives 125; with a 62-character alphas that picks alphas[1]. A length of 0 gives an
		// empty string.
		for (int i = 0; i < length; i++)
			tmpStr += BufferUtils.alphas[(bytes[i] & 0x7F) % BufferUtils.alphas.length];
		return tmpStr;
	}

}
