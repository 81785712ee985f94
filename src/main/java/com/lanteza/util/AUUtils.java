/*
 * Reads raw data from an InputStream in three forms: a 24-byte header that is discarded, a freshly
 * allocated sample buffer, or a caller-supplied buffer filled with sampleSize*channels bytes. Each
 * method issues a single read call and treats end of stream (read returning -1) as failure.
 * Exceptions are logged and not rethrown.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;

public class AUUtils {

    /**
     * Returns false for a null stream or when the stream is already at its end. The header bytes
     * land in a local array and are dropped, so the call only advances the stream. A short read of
     * fewer than 24 bytes still counts as success.
     */
    @SuppressWarnings("resource")
	public static boolean readHeader(InputStream in)
    {
    	boolean readSuccess = true;
        byte[] bytes = new byte[24];
        
        if (in == null)
            return false;
        
        try
        {            
            int totalBytesRead = 0;
            int bytesRead = 0;

            bytesRead = in.read(bytes, 0, bytes.length);
            if (bytesRead == -1)
                readSuccess = false;
        }
        catch (Exception e) 
        {
   			WMSLoggerFactory.getLogger(AUUtils.class).error(Base64.getChars("", -13-3) + e.toString()); 
        }
        
        return readSuccess;
    }
    
    /**
     * Returns null for a null stream or at end of stream. A short read leaves the tail of the
     * array zero-filled. A negative sampleSize throws NegativeArraySizeException, because the
     * allocation happens outside the try block.
     */
    @SuppressWarnings("resource")
	public static byte[] readSample(InputStream in, int sampleSize)
    {
        byte[] bytes = null;
        
        if (in == null)
            return null;

        bytes = new byte[sampleSize];
        try
        {
            int totalBytesRead = 0;
            int bytesRead = 0;

            bytesRead = in.read(bytes, 0, bytes.length);
            if (bytesRead == -1)
            	bytes = null;
        }
        catch (Exception e) 
        {
   			WMSLoggerFactory.getLogger(AUUtils.class).error(Base64.getChars("", 30-(-50)) + e.toString()); 
        }
        
        return bytes;
    }

    /**
     * Fills the first sampleSize*channels bytes of the caller's buffer; for example, 2-byte
     * samples in stereo read 4 bytes. The buffer must be at least that long, otherwise read throws
     * IndexOutOfBoundsException, which is caught and logged here.
     */
    @SuppressWarnings("resource")
	public static boolean readSamples(InputStream in, byte[] bytes, int sampleSize, int channels)
    {
    	boolean readSuccess = true;
        
        if (in == null)
            return false;
        
        try
        {
            int totalBytesRead = 0;
            int bytesRead = 0;

            bytesRead = in.read(bytes, 0, sampleSize * channels);
            if (bytesRead == -1)
                readSuccess = false;
        }
        catch (Exception e) 
        {
   			WMSLoggerFactory.getLogger(AUUtils.class).error(FileChunk.toString(-95+99, "") + e.toString());
        }
        
        return readSuccess;
    }
}
