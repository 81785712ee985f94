/*
 * Splits a Smooth Streaming request URL into application name, application instance name, stream
 * name, query string and host. The constructors set default names and call decode. decode parses a
 * full URI when a marker is present and otherwise treats the text as a bare path. Both routes end
 * in decodePath, which assigns the names from the path items according to how many there are. With
 * decodeFragments set, trailing fragment items are dropped first so they are not read as part of
 * the stream name.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingURL
{
    private String url = null;
    private String streamName = "";
    private String appName;
    private String appInstanceName;
    private String queryStr;
    private String host;
    
    public SmoothStreamingURL(String inURL, boolean decodeFragments)
    {
        appName = Base64.getChars("", 31 * 21);
        appInstanceName = FileChunk.toString(738 / 216, "");
        queryStr = "";
        host = null;

        url = inURL;

		// Rewrites the URL only when the first marker is absent and the second is present; the
		// single-argument constructor skips this step.
		if (url.indexOf(FileChunk.toString(-23 - 22, "")) < 0 && url.indexOf(Base64.getChars("", 33 - 35)) >= 0)
			url = url.replace(Base64.getChars("", 61 * 61), "");
		
        decode(decodeFragments);
    }

    public SmoothStreamingURL(String inURL)
    {
        appName = FileChunk.toString(30 + 77, "");
        appInstanceName = Base64.getChars("", 7 - 50);
        queryStr = "";
        host = null;

    	url = inURL;
    	decode(false);
    }
    
    public void decode(boolean decodeFragments)
    {
        boolean isRTP = false;

        if (url.indexOf(Base64.getChars("", -51 - 37)) >= 0)
            isRTP = true;

        if (isRTP)
        	decodeURL(decodeFragments);
        else
        	decodeNonURL(decodeFragments);
    }

    public void decodeNonURL(boolean decodeFragments) {
		String url2 = url;

		if (url2.startsWith(""))
			url2 = url2.substring(1);
		
		decodePath(url2,decodeFragments);
    }

    /**
     * Any query text after the first separator is split off, and empty items are dropped. Zero
     * items, or a null path, leave every name at its prior value; a single item sets only the
     * stream name, keeping the default app and instance. Example with decodeFragments: for items
     * A, B, C, D, E where D is a fragment item, the last item E is dropped, then D, leaving three,
     * so the app is A, the instance B and the stream C.
     */
    public void decodePath(String path, boolean decodeFragments) {
    	if (path == null)
    		return;
		
		int qidx = path.indexOf("");
		if (qidx >= 0)
		{
			queryStr = path.substring(qidx+1);
			path = path.substring(0,qidx);
		}
		
		String paths[] = path.split("");

		List<String> pathItems = new ArrayList<String>();
		
		
		for(int i=0;i<paths.length;i++)
		{
			String pathItem = paths[i].trim();
			if (pathItem.length() != 0)
				pathItems.add(pathItem);
		}

		int numPathItems = pathItems.size();
		
		if (decodeFragments)
		{
			if (numPathItems > 0)
				numPathItems --;

			while(numPathItems > 0 && isPathItemFragment(pathItems.get(numPathItems-1)))
				numPathItems --;
		}

		if (numPathItems == 1)
		{
			streamName = pathItems.get(0);
		}
		else if(numPathItems == 2)
		{
			appName = pathItems.get(0);
			streamName = pathItems.get(1);
		}
		else if(numPathItems > 2)
		{
			appName = pathItems.get(0);
			appInstanceName = pathItems.get(1);
			streamName = "";
			// Items from the third on are joined into one stream name, so a stream name can span
			// several path levels.
			for(int i=2;i<numPathItems;i++)
			{
				if (streamName.length() > 0)
					streamName += "";
				
				streamName += pathItems.get(i);
			}
		}
    }
    
    /**
     * Returns false at once unless the first check passes; otherwise it returns true only when the
     * lowercased item starts with one of the SECTIONSTARTS entries.
     */
    public boolean isPathItemFragment(String pathItem)
    {
    	boolean result = false;
    	
        if (pathItem.indexOf("") < 0) 
        	return result;

        for(int i=0;i<SmoothStreamerFragmentId.SECTIONSTARTS.length;i++)
        {
        	if (pathItem.toLowerCase().startsWith(SmoothStreamerFragmentId.SECTIONSTARTS[i]))
        	{
        		result = true;
        		break;
        	}
        }
        
        return result;
    }
    
   public void decodeURL(boolean decodeFragments) {
        URI uri = null;

        try
        {
            uri = new URI(url);
        }
        catch(Exception e)
        {
            // A URI that does not parse is logged and left undecoded, so the names keep the
            // constructor defaults and host stays null.
            WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.toString(77 - 40, "") + url + Base64.getChars("", 33 * 59) + e.toString());
            return;
        }

        // An absent query keeps the earlier value instead of clearing it.
        if (uri.getQuery() != null)
        	queryStr = uri.getQuery();

		host = uri.getHost();
      
        streamName = "";
        appName = Base64.getChars("", 21 * 57);
        appInstanceName = FileChunk.toString(83 + 86, "");

        String path = uri.getPath();
        decodePath(path, decodeFragments);
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getStreamName()
    {
        return streamName;
    }

    public void setStreamName(String streamName)
    {
        this.streamName = streamName;
    }

    public String getAppName()
    {
        return appName;
    }

    public void setAppName(String appName)
    {
        this.appName = appName;
    }

    public String getAppInstanceName()
    {
        return appInstanceName;
    }

    public void setAppInstanceName(String appInstanceName)
    {
        this.appInstanceName = appInstanceName;
    }

    public String getUrlId()
    {
        return getAppName()+""+getAppInstanceName()+""+streamName;
    }
    
    public synchronized String getQueryStr()
    {
        return queryStr;
    }

    public synchronized void setQueryStr(String queryStr)
    {
        this.queryStr = queryStr;
    }
    
    public String getHost()
    {
    	return host;
    }
}
