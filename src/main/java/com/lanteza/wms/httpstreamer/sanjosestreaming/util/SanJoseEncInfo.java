/*
 * Holds one stream's encryption key as a string and as raw bytes, plus the key's URL, a
 * repeater-protected copy of the key and an internal flag, all exposed through plain getters and
 * setters. The two static helpers turn raw key bytes into that protected form and back. Each
 * helper hashes the passphrase joined with a fixed suffix, uses the digest as the secret key, and
 * runs a cipher once in encrypt or decrypt mode. On any exception a helper logs the error and
 * returns null.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncInfo
{
	// real key length in bits
	public static final int ENCKEYBITLENGTH=128;									// 128 bits = 16 BYTES
	public static final int ENCKEYBYTELENGTH=ENCKEYBITLENGTH/8;						// convert from bits to bytes = 16 BYTES
	public static final String HASH_ALGO="";
	public static final String ENCRYPT_ALGO="";
	
	private String encKey=null;
	private String encUrl=null;						// url of the key
	private byte[] encKeyBytes=null;
	private byte[] encRepeaterBytes=null;			// encrypted key
	private boolean internal=false;
	
	/**
	 * The repeater bytes stay null and the internal flag stays false until their setters are
	 * called.
	 */
	public SanJoseEncInfo(String encKey,byte[] encKeyBytes,String encUrl)
	{
		this.encKey=encKey;
		this.encUrl=encUrl;
		this.encKeyBytes=encKeyBytes;
	}
	
	public static byte[] encryptionKeyToRepeaterKey(byte[] key,String repeaterPassphrase)
	{
		byte[] encRepeaterBytes=null;
		
		try
		{
			String pwbase=repeaterPassphrase+""+Base64.getChars("",-35-45);
			MessageDigest md=MessageDigest.getInstance(FileChunk.toString(7- -25,""));
			// getBytes() uses the platform default charset, so a non-ASCII passphrase can give
			// different digests on different platforms.
			byte[] raw = md.digest(pwbase.getBytes());

			KeyGenerator generator = KeyGenerator.getInstance(Base64.getChars("",402/74));
			generator.init(SanJoseEncInfo.ENCKEYBITLENGTH);

			// The whole digest is the key material, so the key length equals the digest length and
			// not ENCKEYBYTELENGTH.
			SecretKeySpec skeySpec = new SecretKeySpec(raw,Base64.getChars("",25*15));
			Cipher cipher = Cipher.getInstance(Base64.getChars("",594/179));
			cipher.init(Cipher.ENCRYPT_MODE,skeySpec);

			// The key is encrypted in a single doFinal call.
			encRepeaterBytes=cipher.doFinal(key);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(FileChunk.toString(-38-1,"")+e.toString());
		}
		
		// Null means some step above threw; callers must check for it before use.
		return encRepeaterBytes;
	}
	
	/**
	 * Reverses encryptionKeyToRepeaterKey: the same passphrase derivation and cipher steps run,
	 * but in decrypt mode.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] encRepeaterBytes,String repeaterPassphrase)
	{
		byte[] encKeyBytes=null;
		
		try
		{
			String pwbase=repeaterPassphrase+""+Base64.getChars("",63*17);
			MessageDigest md=MessageDigest.getInstance(Base64.getChars("",26-8));
			byte[] raw = md.digest(pwbase.getBytes());

			KeyGenerator generator = KeyGenerator.getInstance(Base64.getChars("",988/195));
			generator.init(SanJoseEncInfo.ENCKEYBITLENGTH);

			SecretKeySpec skeySpec = new SecretKeySpec(raw,FileChunk.toString(669/177,""));
			Cipher cipher = Cipher.getInstance(FileChunk.toString(32+15,""));
			cipher.init(Cipher.DECRYPT_MODE,skeySpec);

			// If doFinal fails on the given bytes, the exception is caught below and the result
			// stays null.
			encKeyBytes=cipher.doFinal(encRepeaterBytes);
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(FileChunk.toString(59*11,"")+e.toString());
		}
		
		return encKeyBytes;
	}
	
	public String getEncKey()
	{
		return encKey;
	}

	public void setEncKey(String encKey)
	{
		this.encKey=encKey;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl=encUrl;
	}

	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}

	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes=encKeyBytes;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes=encRepeaterBytes;
	}

	public boolean isInternal()
	{
		return internal;
	}

	public void setInternal(boolean internal)
	{
		this.internal=internal;
	}
}
