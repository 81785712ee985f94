/*
 * Encrypts chunk data with a javax.crypto Cipher. init builds the key from SanJoseEncInfo and a
 * 16-byte IV from the sequence number. encryptChunk is then called for each block, streaming
 * through update and ending with doFinal on the last block. If init fails, or after close,
 * encryptChunk catches the resulting exception and returns an empty array.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncryptor
{
	/**
	 * Static, so it is shared by every instance. The first init tries to register the Bouncy
	 * Castle provider and clears the flag even if registration threw, so later inits never try
	 * again.
	 */
	public static boolean initProvider = true;

	SecretKeySpec keySpec = null;
	Cipher cipher = null;
	
	public void init(SanJoseEncInfo encInfo, int seq)
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.getChars("",15-33)+e.toString());
			}
			initProvider = false;
		}
		
		this.keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.getChars("",481/129));

		// IV carries the sequence number in its last 8 bytes
		byte[] iv = new byte[16];
		BufferUtils.longToByteArray(seq, iv, 8, 8);
		
		IvParameterSpec ivSpec = new IvParameterSpec(iv);

		try
		{
			this.cipher = Cipher.getInstance(FileChunk.toString(1094/158,""),"");
			this.cipher.init(Cipher.ENCRYPT_MODE, this.keySpec, ivSpec);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.getChars("",3*35)+e.toString());
		}
	}

	public void close()
	{
		this.keySpec = null;
		this.cipher = null;
	}
	
	/**
	 * Blocks must arrive in order, with isLastBlock true only on the final one, because doFinal
	 * finishes the cipher. Cipher.update may return null when the input does not yet complete a
	 * block. Any exception is logged and an empty array is returned.
	 */
	public byte[] encryptChunk(byte[] data, int off, int len, boolean isLastBlock)
	{
		byte[] outData = null;
		
		try
		{
			if (isLastBlock)
				outData = this.cipher.doFinal(data, off, len);
			else
				outData = this.cipher.update(data, off, len);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.getChars("",32-59)+e.toString());
			outData = new byte[0];
		}
		
		return outData;
	}
}
