/*
 * Encrypts sample data with the content key from a PlayReadyKeyInfo, in the counter or CBC mode
 * chosen by its algorithm id. init must run first: it registers the security provider once, seeds
 * a random 64-bit nonce, builds the key and gets the cipher. For each sample, startEncrypt derives
 * and returns the IV from the nonce and then advances the nonce. One or more encryptChunk calls
 * follow. In counter mode the block counter carries across chunks, so the chunks of one sample
 * must be given in order.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PlayReadyEncryptor
{
	/**
	 * Static and shared by all instances; cleared after the first attempt, whether or not that
	 * attempt succeeded.
	 */
	public static boolean initProvider = true;
	
	public static final int CTR_IVSIZESMALL = 8;
	public static final int CTR_IVSIZELARGE = 16;
	
	private SecretKeySpec 	secretKey = null;
	private Cipher 			cipher = null;
	private PlayReadyKeyInfo keyInfo = null;
	
	/**
	 * Starts at a random value in init and goes up by one per startEncrypt, so consecutive samples
	 * get different IVs.
	 */
	private long 			nonceCounter = 0;			// Nonce counter
	/**
	 * Reset to 0 per sample and advanced once per keystream block; its low 24 bits go into bytes
	 * 13 to 15 of counterBlock.
	 */
	private int		 		blockCounter = 0;			// Block counter
	private byte[]			currentIv = null;
	private int 			algorithmId = PlayReadyKeyInfo.ALGORITHMID_CTR;
	private int				blockSize = 16;
	/**
	 * Bytes 0 to 7 hold the current IV and bytes 13 to 15 the block counter; bytes 8 to 12 are
	 * never written and stay zero.
	 */
	private byte[] 			counterBlock = new byte[16];
	private byte[] 			keyStream = new byte[16];
	
	private final void addSecurityProvider()
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{
	            WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).info(Base64.getChars("",52+9)+e.toString());
			}
			initProvider = false;
		}
	}

	public void init(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
		
		this.algorithmId = keyInfo.getAlgorithmId();
			
		// Registered before Cipher.getInstance, which asks for a named provider.
		addSecurityProvider();
		
		Random rand = new SecureRandom();
		byte[] nonceBytes = new byte[8];
		rand.nextBytes(nonceBytes);
		nonceCounter = BufferUtils.byteArrayToLong(nonceBytes);
		
		byte[] contentKeyArray = keyInfo.getContentKey();
		
		secretKey = new SecretKeySpec(contentKeyArray, Base64.getChars("",15*57));

		try
		{
			switch(algorithmId)
			{
				case PlayReadyKeyInfo.ALGORITHMID_CTR:
					cipher = Cipher.getInstance(FileChunk.toString(29*49,""),"");	
					// Only the counter-mode cipher is initialised here, because encryptCtr only
					// calls update on counter blocks; the CBC cipher is initialised with the
					// current IV on every chunk in encryptCbc.
					cipher.init(Cipher.ENCRYPT_MODE, secretKey);
					break;
				case PlayReadyKeyInfo.ALGORITHMID_CBC:
					cipher = Cipher.getInstance(FileChunk.toString(725/111,""),"");
					break;
				default:
		            WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.getChars("",112+37)+algorithmId);
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.getChars("",881/253)+e.toString());
		}
	}
 
	private final byte[] nonceToBytes(long nonce)
	{
		// Counter mode uses the 8-byte nonce; CBC uses 16 bytes holding the nonce twice; any other
		// id gives null.
		byte[] iv = null;
		switch(algorithmId)
		{
			case PlayReadyKeyInfo.ALGORITHMID_CTR:
				iv = new byte[8];
				BufferUtils.longToByteArray(nonce, iv, 0, iv.length);
				break;
			case PlayReadyKeyInfo.ALGORITHMID_CBC:
				iv = new byte[16];
				BufferUtils.longToByteArray(nonce, iv, 0, 8);
				BufferUtils.longToByteArray(nonce, iv, 8, 8);
				break;
			case PlayReadyKeyInfo.ALGORITHMID_NONE:
			default:
		}
		return iv;
	}

	public byte[] startEncrypt()
	{
		// Needs a counter or CBC algorithm id, because nonceToBytes returns null otherwise and the
		// copy below would throw.
		currentIv = nonceToBytes(nonceCounter);
		System.arraycopy(currentIv, 0, counterBlock, 0, 8);
		nonceCounter++;
		blockCounter=0;

		return currentIv;
	}

	public void stopEncrypt()
	{
		
	}
	
	private final byte[] encryptCbc(byte[] data, int offset, int length)
	{
		byte[] result = new byte[length];
		
		System.arraycopy(data, offset, result, 0, result.length);
		try
		{
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(currentIv));
			// only whole blocks are encrypted, a trailing partial block stays clear
			int algin = length % 16;
			// For example, a length of 40 encrypts 32 bytes, and the last 8 keep the clear bytes
			// copied into result above.
			algin = length - algin;
			cipher.doFinal(data, offset, algin, result, 0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.toString(-38-11,"")+e.toString());
			result = null;
		}
		
		return result;
	}

	public void startSegment()
	{
	}
	
	private final byte[] encryptCtr(byte[] data, int offset, int length)
	{
		byte[] result = new byte[length];
		
		System.arraycopy(data, offset, result, 0, length);

		try
		{
			// Loads the counter left by the previous chunk of this sample, so its keystream
			// continues from there.
			counterBlock[13] = (byte)((blockCounter>>16) & 0xff);
			counterBlock[14] = (byte)((blockCounter>>8) & 0xff);
			counterBlock[15] = (byte)(blockCounter & 0xff);

			int processed = 0;
			int poffset = offset;

			do
			{
				int psize = this.blockSize;
				// A short final block uses only part of its keystream, but the counter still
				// advances. A 20-byte chunk takes two blocks (16 then 4), and the next chunk
				// begins at a fresh block. A zero-length chunk still uses up one counter value,
				// because the loop runs once.
				if ((processed + psize) > length) psize = (length-processed);
				
				cipher.update(counterBlock, 0, 16, keyStream, 0);

				for(int i = 0; i < psize ; i++)
					result[processed+i] = (byte)(keyStream[i] ^ data[poffset+i]);
				
				blockCounter++;
				
				counterBlock[13] = (byte)((blockCounter>>16) & 0xff);
				counterBlock[14] = (byte)((blockCounter>>8) & 0xff);
				counterBlock[15] = (byte)(blockCounter & 0xff);	
				
				processed += psize;
				poffset += psize;
			}
			while(processed < length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.getChars("",31-3)+e.toString());
			e.printStackTrace();
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Returns null for ALGORITHMID_NONE, for unknown ids and when the cipher fails.
	 */
	public byte[] encryptChunk(byte[] data, int offset, int length)
	{
		switch(algorithmId)
		{
			case PlayReadyKeyInfo.ALGORITHMID_CTR:
				return encryptCtr(data, offset, length);
			case PlayReadyKeyInfo.ALGORITHMID_CBC:
				return encryptCbc(data, offset, length);
			case PlayReadyKeyInfo.ALGORITHMID_NONE:
			default:
				return null;
		}
	}
	
	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	public boolean isBlockAligned()
	{
		return true;
	}

	public int getBlockSize()
	{
		return blockSize;
	}

	public void setBlockSize(int blockSize)
	{
		this.blockSize = blockSize;
	}
}
