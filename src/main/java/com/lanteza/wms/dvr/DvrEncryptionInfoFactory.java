/*
 * Decodes one serialized encryption entry. It reads a version byte, then a type byte, then
 * type-specific fields. Type 1 returns a CupertinoEncInfo, type 2 returns a PlayReadyKeyInfo, and
 * other types return null. Variable-length fields each carry a signed 2-byte length; zero or
 * negative leaves the field null and reads no bytes. Any exception, such as a buffer underflow on
 * truncated input, is logged and yields null. The version byte is read but not checked.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class DvrEncryptionInfoFactory
{
	private static final Class<DvrEncryptionInfoFactory> logClass = DvrEncryptionInfoFactory.class;
	
	public static IDvrEncryptionInfo deserialize(byte[] inb)
	{
		// Reading starts at position 0 of the wrapped array, in ByteBuffer's default big-endian
		// order.
		return deserialize(ByteBuffer.wrap(inb));
	}
	
	public static IDvrEncryptionInfo deserialize(ByteBuffer buffer)
	{
		try
		{
			byte version = buffer.get();
			byte encryptionType = buffer.get();
			switch(encryptionType)
			{
				case 1:
				{
					short sz = buffer.getShort();
					String keyidStr = null;
					if(sz > 0)
					{
						byte[] keyidBytes = new byte[sz];
						buffer.get(keyidBytes, 0, sz);
						// The String is decoded with the platform default charset.
						keyidStr = new String(keyidBytes);
					}

					sz = buffer.getShort();
					String auxParams = null;
					if(sz > 0)
					{
						byte[] auxParamsBytes = new byte[sz];
						buffer.get(auxParamsBytes, 0, sz);
						auxParams = new String(auxParamsBytes);
					}
					sz = buffer.getShort();
					byte[] keyBytes = null;
					if(sz > 0)
					{
						keyBytes = new byte[sz];
						buffer.get(keyBytes, 0, sz);
					}
					// The constructor takes key id, key, then aux params, an order different from
					// the order they are read in.
					return new CupertinoEncInfo(keyidStr, keyBytes, auxParams);
				}
				case 2:
				{
					// Type 2 starts with two 4-byte ints, then five length-prefixed fields: key
					// id, seed, content key, checksum and license URL.
					int algorithmId = buffer.getInt();
					int ivLen = buffer.getInt();
					
					byte[] keyId = null;
					short sz = buffer.getShort();
					if(sz > 0)
					{
						keyId = new byte[sz];
						buffer.get(keyId, 0, sz);
					}

					byte[] seed = null;
					sz = buffer.getShort();
					if(sz > 0)
					{
						seed = new byte[sz];
						buffer.get(seed, 0, sz);
					}

					byte[] content = null;
					sz = buffer.getShort();
					if(sz > 0)
					{
						content = new byte[sz];
						buffer.get(content, 0, sz);
					}
					
					byte[] checkSum = null;
					sz = buffer.getShort();
					if(sz > 0)
					{
						checkSum = new byte[sz];
						buffer.get(checkSum, 0, sz);
					}

					String licenseURL = null;
					sz = buffer.getShort();
					if(sz > 0)
					{
						byte[] tmb = new byte[sz];
						buffer.get(tmb, 0, sz);
						licenseURL = new String(tmb);
					}
					
					PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
					keyInfo.setAlgorithmId(algorithmId);
					keyInfo.setIvLen(ivLen);
					keyInfo.setKeyId(keyId);
					keyInfo.setSeed(seed);
					keyInfo.setContentKey(content);
					keyInfo.setChecksum(checkSum);
					keyInfo.setLicenseURL(licenseURL);
					
					return keyInfo;
				}
				default:
				{
					return null;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(611 / 146, "") + e.toString());
			e.printStackTrace();
		}
		return null;
	}
}
