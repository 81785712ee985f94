/*
 * Describes the encryption settings for a stream: a key as both hex text and raw bytes, the URL
 * players fetch the key from, a repeater copy of the key, an internal flag, and a lazily created
 * property map. setEncKeyBytes keeps the hex text in step with the raw bytes. serialize writes a
 * type byte, a version byte, then the key text, URL and key bytes, each behind a 2-byte length,
 * into a buffer sized by getSerializeSize. The static pair encryptionKeyToRepeaterKey and
 * repeaterKeyToEncryptionKey turn key bytes into repeater bytes and back using a key derived from
 * a shared base string.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncInfo implements IDvrEncryptionInfo
{
	public final static String KEYPARAMPREFIX 							= "";
	public final static int ENCKEYBITLENGTH									= 128;
	public final static int ENCKEYBYTELENGTH								= ENCKEYBITLENGTH/8;
	public final static String HASH_ALGO                                = "";
	public final static String ENCRYPT_ALGO         					= "";
	
	/**
	 * Hex text of the key; only setEncKeyBytes derives it from the bytes, while the constructor
	 * and setEncKey store it as given.
	 */
	private String encKey = null;
	private String encUrl = null;
	private byte[] encKeyBytes = null;
	/**
	 * Compared by equals and copied by clone, but never written by serialize, so it does not
	 * survive a serialize round trip.
	 */
	private byte[] encRepeaterBytes = null;
	private boolean internal = false;
	private WMSProperties properties = null;
	
	/**
	 * Creates an empty map on first call, so callers never get null and later calls see the same
	 * map.
	 */
	public WMSProperties getProperties()
	{
		if (properties == null)
			properties = new WMSProperties();

		return properties;
	}

	public CupertinoEncInfo()
	{
		encKey = null;
		encUrl = null;
		encKeyBytes = null;
	}

	public CupertinoEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		super();
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof CupertinoEncInfo))
			return false;
		
		CupertinoEncInfo i = (CupertinoEncInfo)obj;
		
		// Arrays are compared by content; the property map takes no part in equality.
		boolean ok =	Objects.equals(encKey, i.encKey) &&
						Objects.equals(encUrl, i.encUrl) &&
						internal == i.internal &&
						Arrays.equals(encKeyBytes, i.encKeyBytes) &&
						Arrays.equals(encRepeaterBytes, i.encRepeaterBytes);
		
		return ok;
	}
	
	@Override
	public CupertinoEncInfo clone()
	{
		// Arrays and the property map are copied so the clone can be changed without touching this
		// object; strings are immutable and are shared.
		CupertinoEncInfo c = new CupertinoEncInfo();
		
		c.encKey = encKey;
		c.encUrl = encUrl;
		
		if (encKeyBytes != null)
		{
			c.encKeyBytes = new byte[encKeyBytes.length];
			System.arraycopy(encKeyBytes, 0, c.encKeyBytes, 0, c.encKeyBytes.length);
		}

		if (encRepeaterBytes != null)
		{
			c.encRepeaterBytes = new byte[encRepeaterBytes.length];
			System.arraycopy(encRepeaterBytes, 0, c.encRepeaterBytes, 0, c.encRepeaterBytes.length);
		}
		
		c.internal = internal;
		if (properties != null)
		{
			c.properties = new WMSProperties();
			c.properties.putAll(properties);
		}
		return c;
	}

	/**
	 * The encKey text is not checked, so info built from a key of the wrong length (null bytes)
	 * counts as invalid.
	 */
	public boolean isValid()
	{
		if (encKeyBytes == null || encUrl == null)
			return false;
		
		return true;
	}

	/**
	 * Hashes baseKey plus a fixed suffix, uses the digest as the cipher key and encrypts the key
	 * bytes; repeaterKeyToEncryptionKey derives the key the same way, so the two reverse each
	 * other when given the same baseKey. Any failure is logged and null is returned.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] encKeyBytes, String baseKey)
	{
		byte[] repeaterKeyBytes = null;
		try
		{
			String baseKeyEnc = baseKey + Base64.getChars("", 1316/254);
			
			MessageDigest md = MessageDigest.getInstance(FileChunk.toString(56+5, ""));
			byte[] digestOfPassword = md.digest(baseKeyEnc.getBytes());

			KeyGenerator kgen = KeyGenerator.getInstance(Base64.getChars("", 388/125));
			kgen.init(ENCKEYBITLENGTH);
			SecretKeySpec key = new SecretKeySpec(digestOfPassword,Base64.getChars("", 56+5));
			
			Cipher cipher = Cipher.getInstance(Base64.getChars("", 17*23));
			cipher.init(Cipher.ENCRYPT_MODE, key);
	        repeaterKeyBytes = cipher.doFinal(encKeyBytes);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(FileChunk.toString(1451/226, "")+e.toString());
		}
			
		return repeaterKeyBytes;
	}
	
	/**
	 * Inverse of encryptionKeyToRepeaterKey; a different baseKey or corrupt input makes the
	 * decrypt throw, which is logged and yields null.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] repeaterKeyBytes, String baseKey)
	{
		byte[] encKeyBytes = null;
		try
		{
			String baseKeyEnc = baseKey + Base64.getChars("", 413/126);
			
			MessageDigest md = MessageDigest.getInstance(Base64.getChars("", 24-1));
			byte[] digestOfPassword = md.digest(baseKeyEnc.getBytes());
			
			KeyGenerator kgen = KeyGenerator.getInstance(Base64.getChars("", 59*9));
			kgen.init(ENCKEYBITLENGTH);
			
			SecretKeySpec key = new SecretKeySpec(digestOfPassword,Base64.getChars("", 1076/177));
			Cipher decipher = Cipher.getInstance(FileChunk.toString(-1-52, ""));
	        decipher.init(Cipher.DECRYPT_MODE, key);
	        encKeyBytes = decipher.doFinal(repeaterKeyBytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(Base64.getChars("", 43*9)+e.toString());
		}
			
		return encKeyBytes;
	}
	
	public String getEncKey()
	{
		return encKey;
	}
	
	public void setEncKey(String encKey)
	{
		this.encKey = encKey;
	}
	
	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}

	/**
	 * Passing null clears both the bytes and the hex text.
	 */
	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
		if (encKeyBytes != null)
			encKey = BufferUtils.encodeHexString(encKeyBytes);
		else
			encKey = null;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}
	
	public boolean isInternal()
	{
		return internal;
	}

	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}
	
	@Override
	public int getEncryptionType()
	{
		return 1;
	}
	
	@Override
	public int getSerializeSize()
	{
		// For example, a 32-character key, a 20-character URL and 16 key bytes give 8 + 32 + 20 +
		// 16 = 76 bytes.
		return 
			8 +								// type and version bytes plus three 2-byte lengths
			StringUtils.length(encKey)+		// encKey
			StringUtils.length(encUrl)+		// encUrl
			ArrayUtils.length(encKeyBytes);	// encKeyBytes
	}

	@Override
	public byte[] serialize()
	{
		byte buf[] = new byte[getSerializeSize()];
		serialize(buf, 0);
		return buf;
	}

	@Override
	public int serialize(byte[] buf, int offset)
	{
		int len = 0;
		
		int encryptionType = 1;
		buf[offset++] = (byte) encryptionType;
		int encryptionInfoVersion = 1;
		buf[offset++] = (byte) encryptionInfoVersion;
		
		len = StringUtils.length(encKey);
		// Each length has only 2 bytes, so a field must stay under 65536 bytes to be described
		// correctly.
		BufferUtils.intToByteArray(len, buf, offset, 2);
		offset+=2;
		if (encKey != null)
		{
			System.arraycopy(encKey.getBytes(), 0, buf, offset, len);
			offset += len;
		}
		
		len = StringUtils.length(encUrl);
		BufferUtils.intToByteArray(len, buf, offset, 2);
		offset+=2;
		if (encUrl != null)
		{
			System.arraycopy(encUrl.getBytes(), 0, buf, offset, len);
			offset += len;
		}

		len = ArrayUtils.length(encKeyBytes);
		BufferUtils.intToByteArray(len, buf, offset, 2);
		offset+=2;
		if (encKeyBytes != null)
		{
			System.arraycopy(encKeyBytes, 0, buf, offset, len);
			offset += len;
		}		
		
		return offset;
	}

	@Override
	public String toString()
	{
		// The raw key bytes are left out of the text; the repeater bytes, flag and properties are
		// included.
		return String.format(FileChunk.toString(-56, ""), encKey, encUrl, Arrays.toString(encRepeaterBytes), Boolean.valueOf(internal), properties);
	}
	
}
