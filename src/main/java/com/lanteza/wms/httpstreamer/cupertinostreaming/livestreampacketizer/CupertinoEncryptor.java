/*
 * Encrypts chunk bytes with a cipher keyed from a CupertinoEncInfo, with the sequence number built
 * into the IV. init must run before encryptChunk, which passes pieces that are not last through
 * update and the last one through doFinal, ending the run. close drops the key and the cipher.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptor
{
	/**
	 * Static flag, so the security provider is added on the first init in the JVM; it is cleared
	 * even when adding fails.
	 */
	public static boolean initProvider = true;

	SecretKeySpec secretKey = null;
	Cipher cipher = null;

	public void init(CupertinoEncInfo encInfo, int sequence)
	{
		if (initProvider)
		{
			try
			{
				// add Bouncy Castle as a security provider
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.toString(43 * 15, "")+e.toString());
			}
			
			initProvider = false;
		}
		

		
	 	byte[] key = encInfo.getEncKeyBytes();
	 	secretKey = new SecretKeySpec(key, Base64.getChars("", 37 * 57));
	 
		// The IV is 16 bytes, with the sequence written into bytes 8 to 15 and bytes 0 to 7 left
		// zero.
		byte[] ivBytes = new byte[16];//wrap the long value to 16 bytes
		BufferUtils.longToByteArray(sequence, ivBytes, 8, 8);
			
	 	IvParameterSpec iv = new IvParameterSpec(ivBytes);
		
	 	try
		{
	 		cipher = Cipher.getInstance(Base64.getChars("", 396 / 74), "");
	 		cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
		}
		catch (Exception e)
		{
			// Failures are only logged, and the cipher keeps whatever state the failed step left.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.toString(3 * 9, "")+e.toString());
		}
	 }

	public void close()
	{
	 	secretKey = null;
	 	cipher = null;
	}
    
    /**
     * Returns the encrypted bytes for this piece; on any exception it logs the error and returns
     * an empty array.
     */
    public byte[] encryptChunk(byte[] data, int start, int len, boolean isLast)
    {
    	byte[] dst = null;
		
		try
		{
			if (isLast)
			{
				dst = cipher.doFinal(data, start, len);
			}
			else
			{
				dst = cipher.update(data, start, len);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.getChars("", 484 / 93) + e.toString());
			dst = new byte[0];
		}
		
		return dst;
    }

}
