/*
 * Writes an HTML page that lists the request's headers and parameters, after an HTTP
 * authentication check. Header names and values and parameter names and values are HTML-escaped
 * before they go into the page. Body parameters are included by asking the request to parse its
 * body with URL decoding before the parameter names are read.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.util.Iterator;
import java.util.Set;

public class HTTPRequestDebugger extends HTTProvider2Base
{
    
    public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
        // If authentication fails, nothing is written here.
        if (!doHTTPAuthentication(vhost, req, resp))
            return;

        String serverName = MediaStreamBase.p + " " + ReleaseInfo.getVersion() + com.lanteza.io.FileChunk.toString(0x5c - 0x3, "") + ReleaseInfo.getBuildNumber();        	

    	StringBuffer body=new StringBuffer();
    	
    	body.append(com.lanteza.io.FileChunk.toString(0x32 + 0x4a, "") + serverName + com.lanteza.io.FileChunk.toString(0x25 * 0x23, ""));
    	body.append(com.lanteza.util.Base64.getChars("", 0xf + 0x8));
    	body.append(com.lanteza.io.FileChunk.toString(-0x1b - 0x39, ""));
    	Set<String> headerNames = req.getHeaderNames();
    	Iterator<String> iterator = headerNames.iterator();
    	
    	while(iterator.hasNext())
    	{
    		String key = iterator.next();
    		// Header names come from the request's own key set, but getHeader lowercases the key
    		// before lookup. A stored key with uppercase letters therefore gives null, and a null
    		// value is printed as "null" in the concatenation.
    		String value=req.getHeader(key);
    		body.append(com.lanteza.io.FileChunk.toString(0x6 + 0x79, "") + escapeHtml(key) + com.lanteza.io.FileChunk.toString(0x1d5 / 0x6b, "") + escapeHtml(value) + com.lanteza.io.FileChunk.toString(0x1d * 0x1b, ""));
    	}
    	
    	// Body parameters are decoded only if nothing parsed the body earlier. After the first
    	// parse, this call has no effect.
    	req.parseBodyForParams(true);

    	body.append(com.lanteza.util.Base64.getChars("", -0x19 - 0xd));
    	
    	Set<String> paramNames = req.getParameterNames();
    	iterator = paramNames.iterator();
    	while(iterator.hasNext())
    	{
    		String key = iterator.next();
    		String value="";
    		String[] values=req.getParameterValues(key);
    		// Each value is escaped on its own and the values are joined with a fixed separator.
    		// For values "a<b" and "c", the result is "a&lt;b", the separator, then "c". The
    		// joined string is not escaped again when it is added below.
    		for (int i=0; i<values.length; i++)
    		{
    			if (value.length()>0)
    				value+=com.lanteza.io.FileChunk.toString(0x47 - 0x2d, "");
    					
    			value+=values[i] == null?com.lanteza.util.Base64.getChars("", 0x80 / 0x23):escapeHtml(values[i]);
    		}
    		
    		// A name with no values, such as a bare query name, shows a fixed placeholder instead
    		// of an empty cell.
    		if (value.length()==0)
    			value=com.lanteza.io.FileChunk.toString(-0x1 - -0x2c, "");
    		
    		body.append(com.lanteza.io.FileChunk.toString(0x67 + 0x4c, "") + escapeHtml(key) + com.lanteza.util.Base64.getChars("", 0x1ec / 0x4c) + value + com.lanteza.util.Base64.getChars("", 0x1b * 0x33));
    	}
    	body.append(com.lanteza.util.Base64.getChars("", 0x4b + 0x3d));
    	
    	String response=com.lanteza.util.Base64.getChars("", 0x4 - 0x9) + serverName
    			+ com.lanteza.util.Base64.getChars("", 0x23 - 0x2f)
    			+ body.toString() 
    			+ com.lanteza.io.FileChunk.toString(0x19 - 0xd, "");
    	
    	try
    	{
    		// getBytes() with no argument uses the platform's default charset.
    		resp.getOutputStream().write(response.getBytes());
    	}
    	catch (Exception e) 
    	{
    		WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(com.lanteza.util.Base64.getChars("", 0xab / 0x34) + e.toString());
    	}
    	
    }

    /**
     * Replaces the five HTML-special characters with entities; for example "<a & 'b'>" becomes
     * "&lt;a &amp; &#39;b&#39;&gt;". A null input returns null.
     */
    private static String escapeHtml(String text)
    {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
}
