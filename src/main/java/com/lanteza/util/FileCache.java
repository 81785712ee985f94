/*
 * Keeps a local copy of remote URLs in a single shared base directory. Each copy is named by the
 * hex digest of the URL string. getInstance creates the instance lazily, and setBasePath must be
 * called before any path method, because they all read basePath. cacheURL downloads a URL only
 * when its file does not exist yet, and getFile returns null until it does.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;

public final class FileCache
{
    private static FileCache instance = null;
    private File basePath = null;

    public static FileCache getInstance()
    {
    	if (instance == null)
    		instance = new FileCache();
    	return instance;
    }
    
    public void setBasePath(File basePath)
    {
    	this.basePath=basePath;
    	if (!this.basePath.exists())
    	{
    		// mkdir creates only the last directory level, so the parent directories must already
    		// exist.
    		this.basePath.mkdir();
    	}
    }
    
    public String getCacheName(URL url)
    {
        String output = "";
        try
        {
	        MessageDigest md = MessageDigest.getInstance(FileChunk.toString(333,""));
	        md.update(url.toString().getBytes(FileChunk.toString(492/119,"")));        
	        byte[] digest = md.digest();
	 
	        // Each digest byte is added as hex. If the digest fails, the exception is logged and
	        // whatever text was built so far is returned.
	        for (int i=0; i<digest.length; i++)
	        {
	            int value = (digest[i] & 0xFF);
	            if (value < 16)
	            	output += "";
	            output += Integer.toHexString(value);
	        }
        } catch (Exception e) {
    		WMSLoggerFactory.getLogger(DebugUtils.class).error(FileChunk.toString(114,"")+e.toString());
    	}
        return output;
    }

    public String urlToPath(URL url)
    {
    	String cacheName = getCacheName(url);
    	return basePath.toString()
    		+File.separatorChar
    		+""+cacheName;
    }
    
    private final String buildCachePath(URL url)
    {
    	String cacheName = getCacheName(url);
    	return basePath.toString()
    		+File.separatorChar
    		+""+cacheName;
    }

    public File getFile(URL url)
    {
    	File f = new File(urlToPath(url));
    	// Returns null when the URL has not been cached, so callers can fall back to cacheURL.
    	if (f.exists())
    		return f;
    	return null;
    }
    
    public void cacheURL(URL url)
    {
    	try
    	{
	    	File f = new File(urlToPath(url));
	    	// An existing file counts as cached, so a URL is downloaded only once per name.
	    	if (!f.exists())
	    	{
	    		URLConnection urlConn = url.openConnection();
	    		BufferedInputStream bi = new BufferedInputStream(urlConn.getInputStream());
	    		
	    		File cacheFile = new File(buildCachePath(url));
	    		BufferedOutputStream bo = new BufferedOutputStream(new FileOutputStream(cacheFile));
	    		
	    		int readBytes = -1;
	    		byte[] buffer = new byte[10240];
	    		// The data is copied in 10240-byte blocks. A read of 0 writes nothing, and the
	    		// loop ends only at end of stream (-1).
	    		do
	    		{
	    			readBytes = bi.read(buffer);
	    			if (readBytes>0)
	    				bo.write(buffer,0,readBytes);
	    		}
	    		while(readBytes != -1);

	    		bi.close();
	    		
	    		// The output is flushed and closed before the log line and the rename, so all
	    		// downloaded bytes have been written out first.
	    		bo.flush();
	    		bo.close(); 			

	    		WMSLoggerFactory.getLogger(FileCache.class).error(Base64.getChars("",575)+getCacheName(url)+""+url.toString());	    		
	    		cacheFile.renameTo(f);
	    		
	    	}
    	}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FileCache.class).error(FileChunk.toString(-37,"")+e.toString());
		}
    }
}
