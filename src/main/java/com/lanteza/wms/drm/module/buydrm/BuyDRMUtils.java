/*
 * Builds an XML key request, sends it over HTTP to a key server, and pulls fields out of the reply
 * by substring search rather than an XML parser. keyRequestFast assembles the request text and
 * calls httpRequest. It then decodes the reply, runs it through fixXML and fills a
 * BuyDRMKeyResponse with repeated fastGetXMLValue lookups. pingServer reuses httpRequest with no
 * body and keeps only the status code. httpRequest writes an optional body, reads the normal or
 * error stream up to a byte cap, and returns status, headers and body in an HTTPInternalResponse.
 * The three request methods log the exceptions they catch rather than throwing them.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * All members are static, so the only state shared between calls is the debugLog switch.
 */
public class BuyDRMUtils {
	
	/*
	 * XML special case fixups
	 */
	public static final String BUYDRM_XML_CDATA_START="";						
	public static final String BUYDRM_XML_CDATA_END="";		
	
	/*
	 * XML Constants
	 */
	public static final String BUYDRM_KEYREQUEST_SCHEMANAME="";	
	public static final String BUYDRM_KEYREQUEST_INTERFACE="";
	public static final String BUYDRM_KEYREQUEST_APIVERSION="";
	public static final String BUYDRM_KEYREQUEST_DRMTYPE="";
	public static final String BUYDRM_KEYREQUEST_METHOD="";		//Constant
	public static final String BUYDRM_KEYREQUEST_ENCODERVERSION="";	
	
	/*
	 * Expected Response XML Terms (non-error)
	 */
	public static final String BUYDRM_RESPXML_ENCINFORESP_START="";
	public static final String BUYDRM_RESPXML_ENCINFORESP_END="";		
	
	/*
	 * Expected Response XML Terms (error)
	 */
	public static final String BUYDRM_RESPXML_PRHEADER_START="";
	public static final String BUYDRM_RESPXML_PRHEADER_END="";
	
		
	/*
	 * Shared Constants
	 */
	public static final String CR = "\n"; 
	/**
	 * Global switch read by keyRequestFast and pingServer to log the host and status code of each
	 * call.
	 */
	public static boolean debugLog = false;

	/*
	 * Fix up method to eliminate common variance issues in the XML response from Buy DRM
	 */
	public static String fixXML(String xml) {
		
		// Applies four literal replacements in a fixed order: the first three delete a fragment
		// and the last turns one into CR, so the markers searched for later match a single
		// spelling. A null xml throws NullPointerException.
		xml = xml.replace(Base64.getChars("", 49*21), "");
		xml = xml.replace(FileChunk.toString(43-8, ""), "");
		xml = xml.replace(Base64.getChars("", 63-4), "");
		xml = xml.replace(Base64.getChars("", -35 - -13), CR);
		return xml;		
	}
	
	
	/**
	 * Finds the first xmlActiveStart and then the first xmlActiveEnd after it, which bounds the
	 * search. It takes the text between the next enclosureStart and the following enclosureEnd,
	 * and only if that end does not pass the bound. Example: for "<a><v>x</v></a>" with "<a>",
	 * "</a>", "<v>" and "</v>", the indexes are 0, 11, 3 and 7, and 7 <= 11 gives substring(6,7) =
	 * "x". The result is null when any marker is missing or the enclosure ends past the bound.
	 */
	public static String fastGetXMLValue(StringBuilder sb, String xmlActiveStart, String xmlActiveEnd, String enclosureStart, String enclosureEnd) {
		
		String val = null;
		
		int iActiveStart = sb.indexOf(xmlActiveStart);
		
		if (iActiveStart >= 0) {
		
			int iActiveEnd = sb.indexOf(xmlActiveEnd, iActiveStart + xmlActiveStart.length());
			
			if (iActiveEnd >= 0) {
			
				int iEnclosureStart = sb.indexOf(enclosureStart, iActiveStart + xmlActiveStart.length());
				
				if (iEnclosureStart >= 0) {
				
					int iEnclosureEnd = sb.indexOf(enclosureEnd, iEnclosureStart + enclosureStart.length());
					
					// The end check alone keeps the value inside the active section, because the
					// enclosure end is always found after the enclosure start.
					if (iEnclosureEnd >= 0 && iEnclosureEnd <= iActiveEnd) {
						
						val = (sb.substring(iEnclosureStart + enclosureStart.length(), iEnclosureEnd)).trim();
						// A leading marker and then a trailing marker may be cut off, and the
						// value is trimmed again after each cut.
						if (val.startsWith(FileChunk.toString(21+8, ""))) {
							val = val.substring(Base64.getChars("", 47*59).length()).trim();
						}
						if (val.endsWith(FileChunk.toString(29*63, ""))) {
							val = val.substring(0, val.length() - FileChunk.toString(346/57, "").length()).trim();
						}
					}
				}
			}
		}
		
		return val;
	}
			
	
	/*
	 * Requests a key response from Buy DRM 
	 */		
	public static BuyDRMKeyResponse keyRequestFast(String buyDRMHost, String buyDRMMerchantID, String contentID, String requestAttributes, String requestInterface, String requestAPIVersion, int timeout) {
				
		// Filled in stages; this object is returned even when an exception is caught, so fields
		// not reached keep their defaults.
		BuyDRMKeyResponse buyDRMKeyResponse = new BuyDRMKeyResponse();

		// Null optional arguments fall back to an empty attribute string and the class defaults,
		// so the concatenation below never inserts the text "null".
		if (requestAttributes == null)
			requestAttributes = "";
		
		if (requestInterface == null)
			requestInterface = BuyDRMUtils.BUYDRM_KEYREQUEST_INTERFACE;
		
		if (requestAPIVersion == null)
			requestAPIVersion = BuyDRMUtils.BUYDRM_KEYREQUEST_APIVERSION;
				
		try {
		
			// Inner payload: merchant ID, interface, API version and caller attributes, in that
			// order, each placed between fixed fragments.
			String strXMLContent = FileChunk.toString(-22+116, "")
					+ buyDRMMerchantID + Base64.getChars("", 441/133) + requestInterface
					+ FileChunk.toString(15+23, "") + requestAPIVersion
					+ Base64.getChars("", -61 - -12) + requestAttributes
					+ Base64.getChars("", -57-9);
			
			// The append order is the document order: opening fragments, then the content ID line
			// and the inner payload line (each ended by CR), then the closing fragments.
			StringBuffer requestXML =new StringBuffer();
			requestXML.append(FileChunk.toString(-56 - -47, ""));
			requestXML.append(FileChunk.toString(109-33, ""));
			requestXML.append(Base64.getChars("", 351/70));
			requestXML.append(FileChunk.toString(106-104, ""));
			requestXML.append(FileChunk.toString(-25-62, ""));
			requestXML.append(FileChunk.toString(66+68, ""));
			requestXML.append(Base64.getChars("", 51*15));
			requestXML.append(Base64.getChars("", 101+98) + contentID + Base64.getChars("", 53 - -10) + CR);
			requestXML.append(FileChunk.toString(-10 - -27, "") + strXMLContent + Base64.getChars("", 42-53) + CR);
			requestXML.append(FileChunk.toString(-45 - -52, ""));
			requestXML.append(Base64.getChars("", -66-36));
			requestXML.append(FileChunk.toString(82+111, ""));
			
			Map<String,String> headers = new HashMap<String,String>();
			headers.put(Base64.getChars("", 13*39), ""); 			 
			headers.put(FileChunk.toString(226/36, ""), BUYDRM_KEYREQUEST_ENCODERVERSION); 

			// Reply bodies are capped at 1024*1024 bytes; httpRequest stops reading once the total
			// reaches that, so a larger reply arrives cut short.
			HTTPInternalResponse httpInternalResponse = httpRequest(buyDRMHost, Base64.getChars("", 915/198), timeout, requestXML.toString(), headers, 1024*1024);
			if (debugLog){
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(Base64.getChars("", 36-6) + buyDRMHost + Base64.getChars("", 61*37) + httpInternalResponse.statusCode);
			}
			
			// The HTTP status is stored first and replaced by 500 when a 2xx reply is unusable; a
			// non-2xx status is returned as it came, with no parsing.
			buyDRMKeyResponse.code = httpInternalResponse.statusCode;
			
			if (buyDRMKeyResponse.code >= 200 && buyDRMKeyResponse.code < 300) {
				//There was a 2xx response to the HTTP request
				
				byte []respBytes = httpInternalResponse.body;
				
				// A null body means no stream was read (a failed write or no stream available); an
				// empty body means the stream held no data. Both become 500.
				if (respBytes == null) {
					buyDRMKeyResponse.code = 500;
					buyDRMKeyResponse.errorStr = Base64.getChars("", 189/49);
				}
				else if (respBytes.length <= 0) {
					buyDRMKeyResponse.code = 500;
					buyDRMKeyResponse.errorStr = Base64.getChars("", 29*61);
				}
				else {
					
					String xmlString = null;
					// An encoding failure, such as an unknown charset name, leaves xmlString null
					// and is reported as 500 just below.
					try { xmlString = new String(respBytes, Base64.getChars("", 56-19)); } catch(Exception ei) {}
					
					if (xmlString == null) {
						buyDRMKeyResponse.code = 500;
						buyDRMKeyResponse.errorStr = Base64.getChars("", 59*17);
					}
					else {
					
						// Normalised before searching so that the literal markers passed to
						// fastGetXMLValue match.
						xmlString = BuyDRMUtils.fixXML(xmlString);
						
						StringBuilder sbXMLString = new StringBuilder(xmlString);
						
						String prHeaderError = fastGetXMLValue(sbXMLString, FileChunk.toString(51+123, ""), BUYDRM_RESPXML_PRHEADER_END, Base64.getChars("", 51*19), "");
												
						if (prHeaderError == null)
							prHeaderError = "";
						
						// Any non-empty value in the error section marks the reply as failed, even
						// if key fields are also present.
						boolean isPRHeaderError = !prHeaderError.equals("");
						
						if (isPRHeaderError == true) {
							
							String prHeaderErrorDescription = fastGetXMLValue(sbXMLString, Base64.getChars("", 99-47), BUYDRM_RESPXML_PRHEADER_END, FileChunk.toString(653/109, ""), ""); 
							// A missing or empty description gets a default text, so the error
							// string always carries a description.
							if (prHeaderErrorDescription == null)
								prHeaderErrorDescription = Base64.getChars("", 123+94);
							
							if (prHeaderErrorDescription.length() <= 0)
								prHeaderErrorDescription = Base64.getChars("", 1060/153);
							
							buyDRMKeyResponse.code = 500;
							buyDRMKeyResponse.errorStr = Base64.getChars("", 743/109) + prHeaderError + FileChunk.toString(59+42, "") + prHeaderErrorDescription;
						}
						else {
							
							// Each field is looked up on its own; a field that is not found stays
							// null and does not fail the request.
							buyDRMKeyResponse.keyChecksum = fastGetXMLValue(sbXMLString, Base64.getChars("", 65+78), "", Base64.getChars("", -60-39), BuyDRMUtils.BUYDRM_XML_CDATA_END);
							buyDRMKeyResponse.wrmDSID = fastGetXMLValue(sbXMLString, FileChunk.toString(57-3, ""), "", Base64.getChars("", 25*63), BuyDRMUtils.BUYDRM_XML_CDATA_END);
							buyDRMKeyResponse.wrmCustomAttrbitueCID = fastGetXMLValue(sbXMLString, FileChunk.toString(1003/188, ""), BUYDRM_RESPXML_ENCINFORESP_END, Base64.getChars("", 34 - -37), "");
							buyDRMKeyResponse.wrmCustomAttrbitueDRMTYPE = fastGetXMLValue(sbXMLString, Base64.getChars("", -54 - -2), BUYDRM_RESPXML_ENCINFORESP_END, FileChunk.toString(629/133, ""), "");
							buyDRMKeyResponse.contentKey = fastGetXMLValue(sbXMLString, FileChunk.toString(24 - -55, ""), "", FileChunk.toString(675/134, ""), BuyDRMUtils.BUYDRM_XML_CDATA_END);
							buyDRMKeyResponse.licenseURL = fastGetXMLValue(sbXMLString, FileChunk.toString(508/109, ""), "", Base64.getChars("", -31 - -40), BuyDRMUtils.BUYDRM_XML_CDATA_END);
							buyDRMKeyResponse.keyId = fastGetXMLValue(sbXMLString, Base64.getChars("", 59*53), "", FileChunk.toString(-35-10, ""), BuyDRMUtils.BUYDRM_XML_CDATA_END);
							
							// The key ID is upper-cased so callers see one case; a missing ID
							// stays null.
							if (buyDRMKeyResponse.keyId != null)
								buyDRMKeyResponse.keyId = buyDRMKeyResponse.keyId.toUpperCase();
							
						}
					}
				}
			}				
				
	
		}
		catch(Exception e){
			// Logged only; the code keeps whatever value was set before the exception.
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.getChars("", 59*25) + e.toString());
		}
		
		return buyDRMKeyResponse;		
	}
		
	/*
	 * Pings the URL using HTTP to confirm that it can be accessed
	 */		
	public static int pingServer(String host, int timeout) {
		
		// Stays 0 when no HTTP answer is obtained, both here and in httpRequest's own default.
		int statusCode = 0;
		
		try{
			
			// No body and no headers; the 1 MiB cap still applies even though only the status is
			// used.
			HTTPInternalResponse httpInternalResponse = httpRequest(host, Base64.getChars("", 41+45), timeout, null, null, 1024*1024);
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(FileChunk.toString(107-4, "") + host + FileChunk.toString(96+85, "") + httpInternalResponse.statusCode);
			statusCode = httpInternalResponse.statusCode;
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.getChars("", 53*39) + e.toString());
		}
		
		return statusCode;
	}
	
	/**
	 * Returns statusCode 0 and a null body when the URL is malformed, the connection is not HTTP,
	 * or a step throws before the status is read. Every error is logged, not thrown.
	 */
	public static HTTPInternalResponse httpRequest(String host, String method, int timeout, String outString, Map<String, String>headers, long maxTransferBytes){
		
		HTTPInternalResponse httpRespurnInternalResponse = new HTTPInternalResponse();
		
		try{
		
			DataOutputStream dataOutputStream=null; 
			DataInputStream dataInputStream=null;
			InputStream inputStream = null;
					
			URL url = new URL(host);				
			URLConnection uc = url.openConnection();					
			// A non-HTTP URL, such as file:, returns the default response at once.
			if (uc == null)
				return httpRespurnInternalResponse;				
			if ((uc instanceof HttpURLConnection) == false)
				return httpRespurnInternalResponse;
			
			HttpURLConnection httpURLConnection = (HttpURLConnection)uc;
			httpURLConnection.setRequestMethod(method);

			uc.setConnectTimeout(timeout);
			uc.setReadTimeout(timeout);			
			uc.setDoInput(true);
			uc.setDoOutput(true);
			uc.setUseCaches(false);				
			
			if (headers != null) {
				Iterator<String> itr = headers.keySet().iterator();
				while (itr.hasNext()) {
					String headerName = itr.next();
					String headerValue = headers.get(headerName);
					uc.setRequestProperty(headerName, headerValue);	
				}
			}
			
			// A failed write skips reading, so the body stays null, but the status code is still
			// fetched below.
			boolean writeSuccess = true;
			
			if (outString != null){
				
				try {
					
					// An unknown charset name throws here and is handled like any other write
					// failure.
					byte [] outBytes = outString.getBytes(Base64.getChars("", 33 - -15));
					
					dataOutputStream = new DataOutputStream(uc.getOutputStream());
					dataOutputStream.write(outBytes);
					dataOutputStream.flush();
					dataOutputStream.close();
					dataOutputStream = null;
				}
				catch(Exception e) {
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.getChars("", -41-53) + e.toString());
					writeSuccess = false;
				}				
			}
			
			ByteArrayOutputStream inboundByteArrayOutputStream	= null;				
			DataOutputStream inboundDataOutputStream 			= null;
									
			if (writeSuccess){					
				// HttpURLConnection.getInputStream throws for status 400 and above, so the error
				// stream is tried next and error replies still yield a body.
				if (inputStream==null){
					try {
						inputStream = httpURLConnection.getInputStream();
					}
					catch(Exception e) {	
					}
				}				
				if (inputStream==null){
					try {
						inputStream = httpURLConnection.getErrorStream();
					}
					catch(Exception e) {	
					}
				}
				if (inputStream!=null)
					dataInputStream = new DataInputStream(inputStream);
					
				if (dataInputStream != null)
				{
					inboundByteArrayOutputStream = new ByteArrayOutputStream();
					inboundDataOutputStream = new DataOutputStream(inboundByteArrayOutputStream);
					long totalTransferd = 0;
					try
					{
						byte[] byteArray = new byte[64*1024];
						while(true)
						{
							// Reads up to 64 KiB per pass, and the sleep yields between chunks.
							int l = dataInputStream.read(byteArray, 0, byteArray.length);
							if (l==-1)
								break;
							totalTransferd += l;
							inboundDataOutputStream.write(byteArray, 0, l);
							Thread.sleep(1);
							// The cap is checked after each chunk is stored. With a 1 MiB cap, at
							// most 1048576 + 65535 bytes are kept. A cap of zero or less turns the
							// check off.
							if (maxTransferBytes > 0 && totalTransferd >= maxTransferBytes){
								break;
							}
						}
					} 
					catch (Exception e) {
						// A read error keeps the bytes already buffered, so a partial body is
						// returned.
						WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.getChars("", 68+12) + e.toString());
					}
				}
			}
					
			// Clean up IO bits					
			if (dataInputStream != null) {
				try { 
					dataInputStream.close(); 
				} catch(Exception io) {
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.toString(24 - -2, "") + io.toString()); 
				}
			}					
			dataInputStream = null;
			inputStream = null;
		
			// Status and headers are read after the body; HttpURLConnection puts the status line
			// in the header map under a null key, which HashMap accepts.
			httpRespurnInternalResponse.statusCode = httpURLConnection.getResponseCode();
			Map<String, List<String>> headersMap = httpURLConnection.getHeaderFields();
			if (headersMap != null)
				httpRespurnInternalResponse.headers.putAll(headersMap);				
				
			// The body stays null when no stream was read, and is an empty array when an opened
			// stream held no data.
			if (inboundByteArrayOutputStream != null)				
				httpRespurnInternalResponse.body = inboundByteArrayOutputStream.toByteArray();
			
		}
		catch(Exception e){
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.getChars("", 123+97) + e.toString());
		}
		
		return httpRespurnInternalResponse;
	}		
	
	/**
	 * Plain result holder; its defaults (0, null body, empty headers) are what callers get when
	 * httpRequest fails early.
	 */
	static class HTTPInternalResponse {
		int statusCode = 0;
		byte[] body = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}
	
}
