/*
 * Adapts an RTMP response message to the HTTP response interface by passing each call to it; the
 * class keeps no state except the wrapped message.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.Map;

public class HTTPStreamerResponse implements IHTTPResponse {
    private RtmpResponseMessage rtmpResponse = null;
    
    public HTTPStreamerResponse(RtmpResponseMessage rtmpResponse) {
        this.rtmpResponse = rtmpResponse;
        // The minimal headers are set up at construction, so headers set later add to or replace
        // them.
        this.rtmpResponse.initHeadersMinimal();
    }
    
    public OutputStream getOutputStream() {
        return rtmpResponse.getOutputStream();
    }

    
    public boolean containsHeader(String key) {
        return rtmpResponse.getHeaders().containsKey(key);
    }

    public void setHeader(String key, String headerValue) {
        rtmpResponse.setHeader(key, headerValue);
    }

    public void removeHeader(String key) {
        rtmpResponse.removeHeader(key);
    }

    /**
     * Stored as a decimal string, which getIntHeader parses back.
     */
    public void setIntHeader(String key, int value) {
        rtmpResponse.setHeader(key, ""+ value);
    }

    public Map<String, String> getHeaders() {
        return rtmpResponse.getHeaders();
    }

    public String getHeader(String key) {
        return (String)rtmpResponse.getHeaders().get(key);
    }

    public void setResponseCode(int code) {
        rtmpResponse.setResponseCode(code);
    }

    /**
     * Returns 0 for a missing value or one that is not a number.
     */
    public int getIntHeader(String key) {
        try {
            String keyValue = (String)rtmpResponse.getHeaders().get(key);
            if (keyValue == null)
                return 0;
            int i = Integer.parseInt(keyValue);
            return i;
        }
        catch (Exception e) {
        }
        return 0;
    }

    public int getHeaderSize() {
        return rtmpResponse.getHeaderSize();
    }

    /**
     * Passed on as a forced content length on the message, not as a header set here.
     */
    public void setContentLength(long len) {
        rtmpResponse.setForcedContentLength(len);
    }

    public void setProtocolStr(String httpVer) {
        rtmpResponse.setProtocolStr(httpVer);
    }

    public void setSendHeader(boolean sendHeader) {
        rtmpResponse.setSendHeader(sendHeader);
    }
}
