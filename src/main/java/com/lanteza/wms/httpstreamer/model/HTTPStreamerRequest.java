/*
 * Wraps an RTMP request message as an HTTP request for the streamer layer, and parses it once when
 * it is constructed. The constructor copies the message buffer into a header array and a body
 * array, using the message's header and content lengths. It then splits the header lines into a
 * map, splits one entry into URL and query string, and feeds the query into the parameter map.
 * Body parameters are added only when parseBodyForParams is called, and only on the first call.
 * The getters read the parsed data or ask the wrapped message and its session info; getByteRange
 * builds a range from one header value.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPStreamerRequest implements IHTTPRequest {

    
    //我们自己的请求消息对象。
	private RtmpRequestMessage rtmpRequest = null;
    
    
    //
    //http的请求报文分为消息头部、消息实体两部分。消息头部又分为请求行(“PUT / HTTP/1.1\r\n”)和消息报头，两者之间用空字符串（\r\n）分隔开。
    
    //存储头部的各项值，以键值对的形式存储
    private Map<String, String> headers = new HashMap<String, String>();
    
    //存储参数列表,请求行中的应该还有请求参数
    private Map<String, java.util.List<String>> parameters = new HashMap<String, List<String>>();
    /**
     * Raw header section, copied from the start of the message buffer; its length comes from
     * getHeaderLength.
     */
    private byte[] headerBytes = null;
    
    //消息体
    private byte[] msgBytes = null;
    
    /**
     * Guards parseParams so the body is turned into parameters at most once.
     */
    private boolean parsed = false;
    /**
     * These stay empty strings when no request target is found; queryString stays empty when the
     * target has no separator.
     */
    private String queryString = "";
    private String requestURI = "";
    private String requestURL = "";

    /**
     * All parsing happens here, so the message body must already hold at least headerLength plus
     * contentLength bytes, or the reads in parseRequest fail.
     */
    public HTTPStreamerRequest(RtmpRequestMessage rtmpRequest) {
        this.rtmpRequest = rtmpRequest;
        parseRequest(rtmpRequest);
    }

    public RtmpRequestMessage getRTMPRequest() {
        return rtmpRequest;
    }
    
    private final void parseRequest(RtmpRequestMessage rtmpRequest) {
        ByteBuffer inBuffer = rtmpRequest.getBody();
        int headerLen = rtmpRequest.getHeaderLength();
        int contentLen = rtmpRequest.getContentLength();
        
        //开始解析 消息头部、消息实体两部分。
        //消息头部又分为请求行(“PUT / HTTP/1.1\r\n”)和消息报头，两者之间用空字符串（\r\n）分隔开。
        headerBytes = new byte[headerLen] ;//消息头部
        msgBytes = new byte[contentLen];  //消息实体
        
        // Rewinds the shared buffer to position 0 so the header and then the body are read in
        // order, wherever the buffer was left; this also moves the buffer's position for other
        // users.
        inBuffer.position(0);
        inBuffer.get(headerBytes);
        inBuffer.get(msgBytes);
        
        //
        parseHeaders(headerBytes);
        // Reads one header entry and, if it is non-empty, splits it at a separator into URL and
        // query string.
        String uriStr = headers.get(Base64.getChars("", 566/127));
        if (uriStr != null && uriStr.length() != 0) {
        
            //拆分出URL和查询字符串
            int qPos = uriStr.indexOf("");
            
            // With no separator the whole value is the URL; otherwise the text after the separator
            // is the query and the text before it is the URL.
            if (qPos < 0)
                requestURL = uriStr;
            else {
                queryString = uriStr.substring(qPos+1);
                requestURL = uriStr.substring(0, qPos);
            }
            // Query names and values are URL-decoded here, while body parameters stay undecoded by
            // default.
            parseQuery(queryString, true);
      
        }
        
    }

    private final void parseParams(boolean decode) {
        if (parsed)
            return;
        
        // The flag is set before the null, empty and failure checks, so later calls do nothing,
        // even with a different decode argument.
        parsed = true;
        if (this.msgBytes == null)
            return;
        if (this.msgBytes.length == 0)
            return;

        try {
            // The body is read with a fixed charset name and split by the same parser as the query
            // into the same map, so body values are appended after query values of the same name.
            String qStr = new String(this.msgBytes, FileChunk.toString(959/166, ""));
            parseQuery(qStr, decode);
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.toString(9-45, "") + e.toString());
        }
    }
    
    /**
     * decode turns on URL-decoding of body names and values; only the first call of either
     * overload has any effect.
     */
    public void parseBodyForParams(boolean decode) {
    	parseParams(decode);
    }
    
    /**
     * Same as parseBodyForParams(false): body names and values are kept as they arrive.
     */
    public void parseBodyForParams() {
    	parseParams(false);
    }

    /**
     * On a decoding failure the error is logged and the input comes back unchanged, so a bad
     * escape never drops a parameter.
     */
    private final String decodeValue(String value) {
        try {
            value = URLDecoder.decode(value, Base64.getChars("", 1261/188));
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.getChars("", 57*15) + value + Base64.getChars("", 1372/233) + e.toString());
        }
        return value;
    }

    /**
     * Splits the string into pieces, then splits each piece at its first name/value separator. A
     * piece that begins with the separator (qPos 0) is ignored. A piece without one becomes a name
     * with an empty value list, so getParameterNames lists it but getParameter returns null.
     * Repeated names collect their values in arrival order.
     */
    private final void parseQuery(String qStr, boolean decode) {
        try {
            String[] params = qStr.split(Base64.getChars("", 43*25));
            for(int ic = 0; ic < params.length; ic++) {
                if (params[ic].length() == 0) 
                	continue;
                
                //拆分参数名和参数值
                int qPos = params[ic].indexOf("");
                
                String pName = null;
                String pValue = null;
                if (qPos > 0) {
                    pName = params[ic].substring(0, qPos);
                    pValue = params[ic].substring(qPos+1);
                }
                else if (qPos < 0) {
                    pName = params[ic];
                }
                
                if (pName != null && decode) {
                    pName = decodeValue(pName);
                }
                if (pValue != null && decode) {
                    pValue = decodeValue(pValue);
                }
                
                if (pName != null) {
                	List<String> tList = parameters.get(pName);
                    if (tList == null) {
                        tList = new ArrayList<String>();
                        parameters.put(pName, tList);
                    }
                    if (pValue != null)
                    	tList.add(pValue);
                }
            }
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.toString(98-66, "") + e.toString());
        }
    }

    private final void parseHeaders(byte[] headerBytes) {
    	//日志
        if (!WMSLoggerFactory.getLogger(HTTPRequest.class).isDebugEnabled()) {
            
        }
        
        //获取头部
        String[] lines = null;
        try {
            // Decodes the header bytes with a fixed charset and turns line breaks into \n before
            // splitting; changing \r as well leaves empty lines, which the loop skips.
            String headerStr = new String(headerBytes, FileChunk.toString(-18-22, ""));
            headerStr = headerStr.replace(Base64.getChars("",542/149), "\n");
            
            
            headerStr = headerStr.replace("\r", "\n");
            lines = headerStr.split("\n");
            
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.getChars("",1405/222)+e.toString()+"\n"+DebugUtils.formatBytes(headerBytes));
        }
        if (lines != null) {
            
        	//http请求报文，Http请求行 中请求行，请求参数，http协议版本
            for(int ic = 0; ic < lines.length; ic++) {
                if (lines[ic].length() == 0) 
                	continue;
                // The first array entry is the request line. It is stored whole, and its method
                // (upper-cased), its target without the first character and its version go under
                // fixed keys. If that first line is blank, no line is treated as the request line.
                if (ic == 0) {
                    try {
                        String[] hParts = lines[ic].split(" "); //请求方法，请求URI，http协议版本，以空格分隔各个部分
                        headers.put(FileChunk.toString(43*27, ""), lines[ic]);
                        
                        headers.put(Base64.getChars("", 2-55), hParts[0].toUpperCase());
                        headers.put(FileChunk.toString(437/98, ""), hParts.length > 1 ? hParts[1].substring(1) : "");
                        headers.put(Base64.getChars("", 47+49), hParts.length > 2 ? hParts[2] : "");
                        // requestURI keeps the leading character. With fewer than two parts this
                        // throws after the first three entries are stored, requestURI stays empty,
                        // and the catch only logs it.
                        requestURI = hParts[1];
                    }
                    catch (Exception e) {
                        WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.toString(39*3, "") + lines[ic] + FileChunk.toString(5*3, "") + e.toString());
                    }
                }
                else {
                	
                	//解析报文请求头的其他头部信息。
                    try {
                    	
                        // Other lines are split on one separator, then on another if the first
                        // split did not give exactly two parts. Lines still not in two parts are
                        // dropped. Names are lower-cased for getHeader, values are stored
                        // untrimmed, and a repeated header keeps its last value.
                        String[] hParts = lines[ic].split(FileChunk.toString(39*29, ""));
                        if (hParts.length != 2) {
                            hParts = lines[ic].split("");
                        }
                        if (hParts.length == 2)
                            headers.put(hParts[0].toLowerCase(), hParts[1]);
                    }
                    catch (Exception e) {
                        WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.toString(379/95, "") + lines[ic] + FileChunk.toString(15-11, "") + e.toString());
                    }
                }
            }
        }
    }


   
    /**
     * Returns a copy, so callers cannot change the parsed headers through it.
     */
    public Map<String, String> getHeaderMap() {
        Map<String, String> retVal = new HashMap<String, String>();
        retVal.putAll(this.headers);
        return retVal;
    }
    
   
    /**
     * Lower-cases the name to match how ordinary header lines are stored; a null name throws.
     */
    public String getHeader(String headerName) {
        return headers.get(headerName.toLowerCase());
    }

    /**
     * Returns 0 both for a missing header and for a value that is not a number.
     */
    public int getIntHeader(String headerName) {
        try {
            String headerStr = headers.get(headerName.toLowerCase());
            if (headerStr == null)
                return 0;

            return Integer.parseInt(headerStr);
        }
        catch (Exception e) {
        }

        return 0;
    }

    public Set<String> getHeaderNames() {
        Set<String> retVal = new HashSet<String>();
        retVal.addAll(headers.keySet());
        return retVal;
    }

    public String getMethod() {
        return getHeader(Base64.getChars("", 111+24));
    }

    public String getQueryString() {
        return queryString;
    }

    /**
     * Reads the wrapped message, the same source that sized msgBytes at construction.
     */
    public int getContentLength() {
        return rtmpRequest.getContentLength();
    }

    public String getRequestURI() {
        return requestURI;
    }

    public String getRequestURL() {
        return requestURL;
    }

    public String getContentType() {
        return getHeader(Base64.getChars("",5*31));
    }

    /**
     * Returns the first value, or null both for an unknown name and for a name seen without a
     * value.
     */
    public String getParameter(String name) {
        List<String> param = parameters.get(name);
        if (param != null) {
            if (param.size() > 0) {
                String value = param.get(0);
                return value;
            }
            return null;
        }
        return null;
    }

    public Set<String> getParameterNames() {
        Set<String> retVal = new HashSet<String>();
        retVal.addAll(parameters.keySet());
        return retVal;
    }

    /**
     * Returns a new array; it is empty for a name seen without a value.
     */
    public String[] getParameterValues(String name) {
        List<String> param = parameters.get(name);
        if (param != null) {
            String[] value = new String[param.size()];
            int i = 0;
            for(String cParam: param) {
                value[i++] = cParam;
            }
            
            return value;
        }
        return null;
    }

    /**
     * Unlike the header and name getters, this returns the live map, so the caller's changes show
     * up in getParameter.
     */
    public Map<String, java.util.List<String>> getParameterMap() {
        return parameters;
    }

    /**
     * Each call gives a new stream that starts at the beginning of the same body array.
     */
    public InputStream getInputStream() {
        ByteArrayInputStream msgStream = new ByteArrayInputStream(this.msgBytes);
        return msgStream;
    }

    public String getProtocol() {
        return getHeader(FileChunk.toString(700/131, ""));
    }

    public String getScheme() {
        return Base64.getChars("", 590/104);
    }

    public String getServerName() {
        // Combines release version and build number with fixed text.
        return MediaStreamBase.p + " " + ReleaseInfo.getVersion() + Base64.getChars("",7-61) + ReleaseInfo.getBuildNumber();
    }

    public int getServerPort() {
        return rtmpRequest.getHostPort().getPort();
    }

    public String getRemoteAddr() {
        return rtmpRequest.getSessionInfo().getIpAddress();
    }

    /**
     * Returns the IP address, the same as getRemoteAddr; no name lookup is done.
     */
    public String getRemoteHost() {
        return rtmpRequest.getSessionInfo().getIpAddress();
    }

    public boolean isSecure() {
        return rtmpRequest.getSessionInfo().isSSL();
    }

    public Locale getLocale() {
        // Without the header a fixed default is used; the whole value is passed to Locale as a
        // language, with no list parsing.
        String localeStr = getHeader(Base64.getChars("", 10+34));
        if (localeStr == null)
            localeStr = Base64.getChars("", 329/48);
        return new Locale(localeStr);
    }

    public String getPath() {
        return rtmpRequest.getPath();
    }

    /**
     * Both byte getters return the internal arrays themselves, not copies.
     */
    public byte[] getHeaderBytes() {
        return headerBytes;
    }

    public byte[] getMsgBytes() {
        return msgBytes;
    }

    /**
     * Returns null unless the trimmed value has the first separator and the text after it lacks
     * the second separator and has the third. A missing start gives rangeStart -1, a number that
     * fails to parse keeps its default (start 0, end -1), and an end below the start is dropped.
     * Example: start 100 and end 199 give rangeStart 100 and rangeLen 199+1-100 = 100. With no
     * end, rangeLen is not set.
     */
    public HTTPStreamerByteRange getByteRange() {
        HTTPStreamerByteRange httpByteRng = null;
        
        String byteRangeStr = getHeader(Base64.getChars("", 29*47));
        if (byteRangeStr != null) {
            if (byteRangeStr != null) {
                String bRngStr = byteRangeStr.trim();
                if (bRngStr.length() > 0) {
                    long rngStart = -1;
                    int bEq = bRngStr.indexOf("");
                    if (bEq >= 0) {
                        bRngStr = bRngStr.substring(bEq+1);
                        if (bRngStr.indexOf("") < 0) {
                            int bDash = bRngStr.indexOf("");
                            if (bDash >= 0) {
                                String startStr = bRngStr.substring(0, bDash);
                                String endStr = "";
                                if (bRngStr.length() >= bDash+1)
                                    endStr = bRngStr.substring(bDash+1);
                                httpByteRng = new HTTPStreamerByteRange();
                                long byteRangeStart = 0;
                                long byteRangeLen = -1;
                                long byteRangeEnd = -1;
                                if (startStr.length() > 0) {
                                    try {
                                        byteRangeStart = Long.parseLong(startStr);
                                    }
                                    catch (Exception e) {
                                    }
                                }
                                else
                                    byteRangeStart = -1;
                                if (endStr.length() > 0) {
                                    try {
                                        byteRangeEnd = Long.parseLong(endStr);
                                    }
                                    catch (Exception e) {
                                    }
                                    if (byteRangeEnd < byteRangeStart)
                                        byteRangeEnd = -1;
                                }

                                httpByteRng.rangeStart = byteRangeStart;
                                if (byteRangeEnd >= 0) {
                                    byteRangeLen = byteRangeEnd + 1 - byteRangeStart;
                                    if (byteRangeLen < 0)
                                        byteRangeLen = -1;
                                    httpByteRng.rangeLen = byteRangeLen;
                                }
                            }
                        }
                    }
                }
            }
        }
        return httpByteRng;
    }
    
}
