/*
 * Builds request URLs for a key-file server from a host, port, service id, stream name and segment
 * number, sends them through the shared httpRequest helper, and copies the status code (plus, for
 * key requests, the body and a location) into a VerimatrixKeyResponse. Each public call catches
 * its own exceptions and logs them, so callers always get a response object back and must check
 * its fields. The two static flags are read on every call and change logging and location handling
 * for all callers at once.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixUtils {

	public static final String VERIMATRIX_KEYFILE_TYPE_VOD = "";
	public static final String VERIMATRIX_KEYFILE_TYPE_LIVE = "";

	public static final String VERIMATRIX_REQ_HTTP = "";
	public static final String VERIMATRIX_REQ_HTTPS = "";

	/**
	 * When true, each public request logs its URL and the status code it got back.
	 */
	public static boolean debugLog = false;
	/**
	 * When true and a location header is present, vermatrixKeyFileRequest replaces the
	 * server-supplied location base with one built from the same server name and port it
	 * contacted.
	 */
	public static boolean useBackdoorURL = false;

	/**
	 * Prints each header name to standard output, then each of its values on its own line; names
	 * whose value list is null print only the name.
	 */
	public static void vermatrixDumpOutHeaders(Map<String, List<String>> headers) {
		
		for (String key : headers.keySet())
		{
			System.out.println(Base64.getChars("", 1399/222) + key);
			List<String> vals = headers.get(key);
			if (vals == null)
				continue;
	
			for (String val : vals)
				System.out.println(Base64.getChars("", 59 * 57) + val);
		}
	}
	
	/**
	 * Sends a request with no body and records only the status code; on an exception the returned
	 * object keeps whatever code it was created with.
	 */
	public static VerimatrixKeyResponse vermatrixPingServer(
			String serverName, 
			int serverPort,
			int timeout,
			boolean https
			) {

		VerimatrixKeyResponse ret = new VerimatrixKeyResponse();
		try {
			String reqURL = ((https ? Base64.getChars("", 201) : Base64.getChars("", 1035))
				+ serverName + "" + serverPort + "" 
				);
			
			// Every request in this class caps the read body at 1048576 bytes (1 MiB), with no
			// extra request headers.
			HTTPInternalResponse response = httpRequest(reqURL, FileChunk.toString(144, ""), timeout, null, null, 1048576L);
			
			if (debugLog) {
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(FileChunk.toString(20 - -61, "")
						+ reqURL + Base64.getChars("", 35 * 5) + response.statusCode);
			}			
			
			ret.code = response.statusCode;
			
			
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.toString(68, "") + ex.toString());
		}
		return ret;

	}
	
	/**
	 * Sends a request for one service id and stream name with no body and returns only the status
	 * code.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileDelete(
			String serverName, 
			int serverPort,
			int timeout, 
			boolean https,
            long serviceId,
            String streamName
			) {

		VerimatrixKeyResponse ret = new VerimatrixKeyResponse();
		try {
			String reqURL = 
				((https ? Base64.getChars("", 90) : Base64.getChars("", 5))
				+ serverName + "" + serverPort + Base64.getChars("", 69) 
				+ serviceId + FileChunk.toString(4, "") + streamName 
				);
			
			HTTPInternalResponse response = httpRequest(reqURL, Base64.getChars("", 21), timeout, null, null, 1048576L);
			
			if (debugLog) {
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.getChars("", 6) + reqURL 
						+ FileChunk.toString(126, "") + response.statusCode);
			}			
			
			ret.code = response.statusCode;
			
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.getChars("", 2365) + ex.toString());
		}
		return ret;

	}
	
	
	/**
	 * Fetches the key for one segment: the raw response bytes become ret.key, and a location is
	 * derived from the response headers.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileRequest(
			String serverName, 
			int serverPort,
			int timeout, 
			boolean https,
            long serviceId,
            String streamName, 
            long segmentNumber
    		
			) {

		VerimatrixKeyResponse ret = new VerimatrixKeyResponse();
		try {
			String reqURL = 
					((https ? Base64.getChars("", 989) : Base64.getChars("", 124))
					+ serverName + "" + serverPort + FileChunk.toString(3, "") 
					+ serviceId + FileChunk.toString(110, "") + streamName + FileChunk.toString(68, "") 
					+ segmentNumber
					);
			
			HTTPInternalResponse response = httpRequest(reqURL, Base64.getChars("", 58), timeout, null, null, 1048576L);

			if (debugLog) {
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.getChars("", 625/153) + reqURL 
						+ Base64.getChars("", 944/184) + response.statusCode);
			}
			
			ret.code =  response.statusCode;
			ret.key = response.responseBody;
			// Three header names are tried in order and the first that is present wins.
			List<String> locations = response.responseHeaders.get(FileChunk.toString(87, ""));
			if (locations == null)
				locations = response.responseHeaders.get(FileChunk.toString(253/59, ""));
			if (locations == null)
				locations = response.responseHeaders.get(FileChunk.toString(63 * 17, ""));
			// If no header matched or the list is empty, locationBase and location stay unset
			// while code and key are still filled in.
			if (locations != null && locations.size() > 0) {
				ret.locationBase =  locations.get(0);
				
				if (useBackdoorURL) {
					ret.locationBase = (https ? FileChunk.toString(9 * 47, "") : Base64.getChars("", 284/88))
						+ serverName + "" + serverPort + FileChunk.toString(63 - 51, "");
				}
				
				// The full location is the base followed by the service id, stream name and
				// segment number, joined by fixed separators, so it points at the same segment
				// that was requested.
				ret.location = (ret.locationBase + FileChunk.toString(200/31, "")
					+ serviceId + Base64.getChars("", 160) + streamName + FileChunk.toString(771/233, "") 
					+ segmentNumber);
			}
			
			
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.toString(-48 - -1, "") + ex.toString());
		}
		return ret;

	}
	
	/**
	 * Creates a key file for a stream and returns only the status code.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileCreate(
			String serverName, 
			int serverPort,
            int timeout, 
            boolean https,
            long serviceId,
            String streamName, 
            long segmentNumber
			) {

		VerimatrixKeyResponse ret = new VerimatrixKeyResponse();
		try {
			// The segment part of the path is appended only for segmentNumber > 0, so 0 or a
			// negative number addresses the stream as a whole.
			String reqURL = 
				((https ? Base64.getChars("", 5) : Base64.getChars("", 55))
				+ serverName + "" + serverPort + Base64.getChars("", 114) + serviceId 
				+ FileChunk.toString(41, "") + streamName 
				+ (segmentNumber > 0 ? FileChunk.toString(1492/234, "") + segmentNumber : "")
				);
			
			// Unlike the other calls, an empty string is passed as the body, so httpRequest opens
			// the output stream and writes zero bytes.
			HTTPInternalResponse response = httpRequest(reqURL, Base64.getChars("", 104), timeout, "", null, 1048576L);

			if (debugLog) {
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.getChars("", 885) + reqURL 
						+ FileChunk.toString(-38 - 27, "") + response.statusCode);
			}
			 
			
			ret.code = (response.statusCode);
			
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.getChars("", -36 - 38) + ex.toString());
		}
		return ret;

	}
		
	/*
	 * HTTP
	 */
	
	
	static class HTTPInternalResponse
	{
		/**
		 * Stays 0 if the connection could not be made or an exception was thrown before the
		 * response code was read.
		 */
		int statusCode = 0;
		/**
		 * Null when nothing was read or the read failed.
		 */
		byte[] responseBody = null;
		Map<String, List<String>> responseHeaders = new HashMap<>();
	}

	/**
	 * Performs one request and never throws: every failure is logged and the partly filled result
	 * is returned. The timeout is in milliseconds and applies to both connect and read;
	 * maxResponseSize of 0 or less means no cap.
	 */
	public static HTTPInternalResponse httpRequest(String reqestURL, String method, int timeout, String postBody, Map<String, String> headers, long maxResponseSize) {
		
		HTTPInternalResponse ret = new HTTPInternalResponse();
		
		try {
			URL url = null;
			URLConnection connection = null;
	
			ByteArrayOutputStream baos = null;
			DataInputStream disInputStream = null;
			boolean success = true;
			
			url = new URL(reqestURL);
			connection = url.openConnection();
			// A null connection or a non-HTTP connection returns an empty result with status 0.
			if (connection == null)
				return ret;
			if(connection instanceof HttpURLConnection) {
				
				HttpURLConnection httpConnection = (HttpURLConnection) connection;
				httpConnection.setRequestMethod(method);
				
				connection.setConnectTimeout(timeout);
				connection.setReadTimeout(timeout);

				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setUseCaches(false);
	
				if (headers != null) {
					for (String key : headers.keySet()) {
						connection.setRequestProperty(key,  headers.get(key));
					}
				}
				
				// A null postBody sends no body; any non-null value, even an empty one, is encoded
				// and written before the response is read.
				if (postBody != null) {
					try {
						byte[] postDataBytes = postBody.getBytes(Base64.getChars("", 615));
						DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
						wr.write(postDataBytes);
						wr.flush();
						wr.close();
						wr = null;
					}
					catch (Exception e) {
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.toString(341, "") + e.toString());
						// A failed body write skips reading the response, but the status code and
						// headers are still collected below.
						success = false;
					}
				}
	
				if (success) {
					try {
												
						baos = new ByteArrayOutputStream();
						DataOutputStream dosOutputStream = new DataOutputStream(baos);

						disInputStream = new DataInputStream(connection.getInputStream());

						
						int bufferSize = 1024 * 64;
						byte[] buf = new byte[bufferSize];
						long totalReadCount = 0;
						
						while (true) {
							int readCount = disInputStream.read(buf, 0, bufferSize);
							if (readCount == -1)
								break;
							
							// The cap is checked after each chunk is stored, so the body can pass
							// maxResponseSize by up to one chunk less one byte; with 1048576 and
							// 65536-byte reads, 16 full reads reach exactly 1048576 and stop.
							totalReadCount += readCount;
							dosOutputStream.write(buf, 0, readCount);
							Thread.sleep(1);
							
							if (maxResponseSize > 0 && totalReadCount >= maxResponseSize) {
								break;
							}
						}
					}
					catch( Exception ex ) {
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.getChars("", 323) + ex.toString());
						// Dropping the buffer makes a read failure leave responseBody null instead
						// of returning a truncated body.
						baos = null;
					}
				}
				
				if (disInputStream != null) {
	
					
					try  {
						disInputStream.close();
					}
					catch( Exception ex ) {
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.getChars("", 958/166) + ex.toString());
					}
				}
				disInputStream = null;
				
				// Read after the stream is closed; if this throws, the outer handler returns the
				// result with status 0.
				ret.statusCode = httpConnection.getResponseCode();
				
				Map<String, List<String>> headersMap = httpConnection.getHeaderFields();
				if (headersMap != null)
					ret.responseHeaders.putAll(headersMap);
				
				if (baos != null)
					ret.responseBody = baos.toByteArray();

			}
			return ret;
		}
		catch( Exception ex ) {
			// Any exception from URL parsing, opening the connection or reading the status ends
			// here, and the result built so far is returned.
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.getChars("", -7 - -11) + ex.toString());
		}
		return ret;
	}
	

}
