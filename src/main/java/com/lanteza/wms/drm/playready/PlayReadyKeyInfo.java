/*
 * Holds the key material and license settings for a protected stream and produces three forms of
 * it. The first is the WRM header string, built from the key id, algorithm, license URL, optional
 * DSID, custom attributes and checksum. The second, from getProtectionHeaderBytes, is a binary
 * header that holds that string, encoded, as its first record. The third, from serialize, is a
 * record of length-prefixed fields whose size getSerializeSize predicts. Access to the custom
 * attribute map is locked on the map itself; the other fields have no locking.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Map;

public class PlayReadyKeyInfo implements IDvrEncryptionInfo
{
	public static final String	KEYPARAMPREFIX_SMOOTHSTREAMING	= "";
	
	public static final String WRMHEADER_XMLNS = "";
	public static final String WRMHEADER_VERSION = "";
	
	/**
	 * isComplete treats ALGORITHMID_NONE (0) as no algorithm set.
	 */
	public static final int		ALGORITHMID_NONE				= 0;
	public static final int		ALGORITHMID_CTR					= 1;									// AES-CTR
	public static final int		ALGORITHMID_CBC					= 2;									// AES-CBC
	
	int algorithmId = ALGORITHMID_CTR;
	
	byte[] keyId = null;
	byte[] seed = null;
	byte[] contentKey = null;
	byte[] checksum = null;
	String licenseURL = null;

	/**
	 * Written into the serialized record; the encryptor does not read it from here.
	 */
	private int ivLen = 16;
	private Map<String,String> wrmCustomAttributes = new HashMap<String,String>();
	private String wrmCustomAttributeXMLNS = "";
	private String wrmHeaderXMLNS = FileChunk.toString(540/84,"");
	private String wrmHeaderVersion = FileChunk.toString(43-21,"");
	private String wrmDsid = null;
	
	@Override
	public String toString()
	{
		StringBuffer outStr = new StringBuffer();
		
		outStr.append(Base64.getChars("",-46 - -21));
		outStr.append(FileChunk.toString(718/198,"")+getKeyIdAsString()+FileChunk.toString(15*37,""));
		outStr.append(FileChunk.toString(23*37,"")+(contentKey==null ? FileChunk.toString(679/110,""):BufferUtils.encodeHexString(contentKey))+FileChunk.toString(127/37,""));
		outStr.append(Base64.getChars("",53-45)+(contentKey==null ? Base64.getChars("",29 - -38):Base64.encodeBytes(contentKey))+Base64.getChars("",17-40));
		outStr.append(FileChunk.toString(1660/246,"")+(checksum==null ? Base64.getChars("",63*63):BufferUtils.encodeHexString(checksum))+FileChunk.toString(48+7,""));
		outStr.append(FileChunk.toString(13 - -38,"")+(checksum==null ? Base64.getChars("",1149/252):Base64.encodeBytes(checksum))+Base64.getChars("",25*35));
		outStr.append(FileChunk.toString(21+72,"")+licenseURL+Base64.getChars("",36 - -36));
		outStr.append(FileChunk.toString(-42-43,"")+algorithmId+FileChunk.toString(3*35,""));
		outStr.append(Base64.getChars("",444/118)+(seed==null ? Base64.getChars("",33*47):BufferUtils.encodeHexString(seed))+"");

		outStr.append("");
		
		return outStr.toString();
	}
	
	public boolean isComplete()
	{
		// The key id and seed are not needed for completeness.
		return(contentKey != null && algorithmId != 0 && checksum != null && licenseURL != null);
	}
	
	public static String getKeyIdAsString(byte[] keyId)
	{
		// A null key id gives an empty string; only a 16-byte id (32 hex characters) is split into
		// groups of 8, 4, 4, 4 and 12 characters, joined by the literals between them.
		String s = keyId == null ? "" : BufferUtils.encodeHexString(keyId).toUpperCase();
		if (s.length() == 32)
		{
			String newKidStr = s.substring(0, 8) + "" + s.substring(8, 12) + "" + s.substring(12, 16) + "" + s.substring(16, 20) + "" + s.substring(20);
			s = newKidStr;
		}
		return s;
	}

	public String getKeyIdAsString()
	{
		return getKeyIdAsString(keyId);
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}

	public byte[] getSeed()
	{
		return seed;
	}

	public void setSeed(byte[] seed)
	{
		this.seed = seed;
	}
	
	public byte[] getContentKey()
	{
		return contentKey;
	}

	public void setContentKey(byte[] contentKey)
	{
		this.contentKey = contentKey;
	}
	
	public byte[] getChecksum()
	{
		return checksum;
	}

	public void setChecksum(byte[] checksum)
	{
		this.checksum = checksum;
	}

	public String getLicenseURL()
	{
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}
	
	public String getWRMHeaderStr()
    {
        String s_checksum = (checksum == null ? "" : Base64.encodeBytes(checksum));
        String s_url = (licenseURL == null ? "" : licenseURL);
        // The header reports a key size of 16 when no key id is set.
        int kidSize = (keyId == null ? 16 : keyId.length);
        byte[] kidEntry = null;
        String s_kid = "";
        
        if (keyId != null)
		{
			// Works on a copy, so keyId itself is left as is. For a 16-byte id, bytes 00 01 .. 0F
			// become 03 02 01 00 05 04 07 06 08 .. 0F; ids of any other length are encoded
			// unchanged.
			kidEntry = new byte[keyId.length];
			System.arraycopy(keyId, 0, kidEntry, 0, keyId.length);
			// reorder the first three GUID fields to little-endian
			if (keyId.length == 16)
			{
				kidEntry[0] = keyId[3];
				kidEntry[1] = keyId[2];
				kidEntry[2] = keyId[1];
				kidEntry[3] = keyId[0];
				kidEntry[4] = keyId[5];
				kidEntry[5] = keyId[4];
				kidEntry[6] = keyId[7];
				kidEntry[7] = keyId[6];
			}
			s_kid = Base64.encodeBytes(kidEntry);
		}
        
		String s_attr = "";
		
		// The attribute block is emitted only when the map has entries; they come out in HashMap
		// iteration order, which has no fixed sequence.
		if(wrmCustomAttributes.size() > 0)
		{
			s_attr = Base64.getChars("",79+4)+wrmCustomAttributeXMLNS+Base64.getChars("",558/150);
			
			for (String name : wrmCustomAttributes.keySet())
			{
				String value = wrmCustomAttributes.get(name);
				s_attr+=""+name+""+value+Base64.getChars("",39*21)+name+"";
			}
			
			s_attr+=Base64.getChars("",72+7);
		}
		
		String s_dsid = "";
		
		if(wrmDsid!=null)
		{
			// The DSID element appears only when a DSID has been set.
			s_dsid = Base64.getChars("",126-56)+wrmDsid+Base64.getChars("",61-18);
		}
		
		String s_algorithmId = PlayReadyUtils.algorithmIdToString(algorithmId);
        // The parts go in this order: namespace, version, key size, algorithm, key id, license
        // URL, DSID, custom attributes, checksum.
        String s = Base64.getChars("",15*59)+wrmHeaderXMLNS+Base64.getChars("",37*15)+wrmHeaderVersion+FileChunk.toString(-10-18,"")+kidSize+Base64.getChars("",108-99)+s_algorithmId+FileChunk.toString(693/211,"")+s_kid+FileChunk.toString(-21-8,"")+ s_url + FileChunk.toString(37*31,"")+s_dsid+s_attr+FileChunk.toString(37*21,"") + s_checksum + FileChunk.toString(-44-25,"");
        return s;
    }
	
	public byte[] getProtectionHeaderBytes()
	{
		byte[] bytes = null;
		
		try
		{
			byte[] wrmHeaderB = getWRMHeaderStr().getBytes(FileChunk.toString(1215/215,""));
	    	
			// the first two bytes of the encoded header are skipped
			int wrmHeaderSize = wrmHeaderB.length-2;
			// The 14 fixed bytes are a 4-byte total length, a 2-byte record count, then 2-byte
			// type and 2-byte size for each of the two records; 10240 (0x2800) is the body of the
			// second record. An encoded header of 1002 bytes gives wrmHeaderSize 1000 and
			// totalSize 11254.
			int totalSize = 10240+14+wrmHeaderSize;
			
			bytes = new byte[totalSize];
			int offset = 0;
			// total length
	    	BufferUtils.intToByteArray(totalSize, bytes, offset, 4, true);
			offset+=4;
	    	// record count
			bytes[offset++] = (byte)2;
			bytes[offset++] = (byte)0;
			// record type
			bytes[offset++] = (byte)1;
			bytes[offset++] = (byte)0;
		    // record size
			BufferUtils.intToByteArray(wrmHeaderSize, bytes, offset, 2, true);
			offset += 2;
			// record data with each byte pair swapped
			for(int i = 0; i < (wrmHeaderSize/2); i++)
			{
				bytes[offset + (i << 1) + 0] = wrmHeaderB[2 + (i << 1) + 1];
				bytes[offset + (i << 1) + 1] = wrmHeaderB[2 + (i << 1) + 0];
			}
			
			offset += wrmHeaderSize;
			// second record: type 3, size 0x2800, zero-filled
			bytes[offset++] = (byte)3;
			bytes[offset++] = (byte)0;
			bytes[offset++] = (byte)0;
			bytes[offset++] = (byte)0x28; // 40
		}
		catch(Exception e )
		{
			// If encoding the header throws, bytes is still null and null is returned.
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.getChars("",404/102)+e.toString());
		}
		
		return bytes;
	}

	public int getIvLen()
	{
		return ivLen;
	}

	public void setIvLen(int ivLen)
	{
		this.ivLen = ivLen;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	public int getEncryptionType()
	{
		return 2;
	}
	
	public int getSerializeSize()
	{
		// The 20 fixed bytes are 2 marker bytes, 4 for algorithmId, 4 for ivLen and 2-byte length
		// prefixes for the 5 variable fields.
		int size = 20;
		size += ArrayUtils.length(this.keyId);
		size += ArrayUtils.length(this.seed);
		size += ArrayUtils.length(this.contentKey);
		size += ArrayUtils.length(this.checksum);
		size += StringUtils.length(this.licenseURL);
		return size;
	}
	
	public byte[] serialize()
	{
		byte[] bytes = new byte[this.getSerializeSize()];
		this.serialize(bytes, 0);
		
		return bytes;
	}

	/**
	 * The buffer must have getSerializeSize() bytes free from offset on; the return value is the
	 * offset just past the last byte written.
	 */
	public int serialize(byte[] bytes, int offset)
	{
		int p = offset;

		bytes[p++]=(byte) 0x01;
		bytes[p++]=(byte) 0x02;
		BufferUtils.intToByteArray(algorithmId, bytes, p, 4);
		p += 4;
		BufferUtils.intToByteArray(ivLen, bytes, p, 4);
		p += 4;
		
		int size = ArrayUtils.length(this.keyId);
		// The length prefix comes from ArrayUtils.length, and data follows only when the field is
		// non-null.
		BufferUtils.intToByteArray(size, bytes, p, 2);
		p += 2;
		if (this.keyId != null)
		{
			System.arraycopy(this.keyId, 0, bytes, p, size);
			p += size;
		}
		
		size = ArrayUtils.length(this.seed);
		BufferUtils.intToByteArray(size, bytes, p, 2);
		p += 2;
		if (this.seed != null)
		{
			System.arraycopy(this.seed, 0, bytes, p, size);
			p += size;
		}

		size = ArrayUtils.length(this.contentKey);
		BufferUtils.intToByteArray(size, bytes, p, 2);
		p += 2;
		if (this.contentKey != null)
		{
			System.arraycopy(this.contentKey, 0, bytes, p, size);
			p += size;
		}

		size = ArrayUtils.length(this.checksum);
		BufferUtils.intToByteArray(size, bytes, p, 2);
		p += 2;
		if (this.checksum != null)
		{
			System.arraycopy(this.checksum, 0, bytes, p, size);
			p += size;
		}

		size = StringUtils.length(this.licenseURL);
		BufferUtils.intToByteArray(size, bytes, p, 2);
		p += 2;
		if (this.licenseURL != null)
		{
			// The prefix holds StringUtils.length of the URL, and that many bytes are copied from
			// its default-charset encoding.
			byte[] strBytes = this.licenseURL.getBytes();
			System.arraycopy(strBytes, 0, bytes, p, size);
			p += size;
		}
	
		return p;
	}

	@Override
	public Object clone() throws CloneNotSupportedException 
	{
		// The byte arrays are deep-copied and the immutable URL string is shared. Custom
		// attributes, DSID, header namespace and version are not copied, so the clone keeps its
		// defaults for them.
		PlayReadyKeyInfo newObj = new PlayReadyKeyInfo();

		newObj.algorithmId=algorithmId;
		newObj.ivLen=ivLen;
		newObj.licenseURL=licenseURL;
		
		if(keyId!=null)
		{
			newObj.keyId=new byte[keyId.length];
			System.arraycopy(keyId,0,newObj.keyId,0,newObj.keyId.length);
		}
		
		if(seed!=null)
		{
			newObj.seed=new byte[seed.length];
			System.arraycopy(seed,0,newObj.seed,0,newObj.seed.length);
		}
		
		if(contentKey!=null)
		{
			newObj.contentKey=new byte[contentKey.length];
			System.arraycopy(contentKey,0,newObj.contentKey,0,newObj.contentKey.length);
		}
		
		if(checksum!=null)
		{
			newObj.checksum=new byte[checksum.length];
			System.arraycopy(checksum,0,newObj.checksum,0,newObj.checksum.length);
		}
		
		return newObj;
	}

	public String getWRMCustomAttributeXMLNS()
	{
		return wrmCustomAttributeXMLNS;
	}

	public void setWRMCustomAttributeXMLNS(String wrmCustomAttributeXMLNS)
	{
		this.wrmCustomAttributeXMLNS = wrmCustomAttributeXMLNS;
	}

	public void addWRMCustomAttribute(String name, String value)
	{
		synchronized(wrmCustomAttributes)
		{
			wrmCustomAttributes.put(name, value);
		}
	}

	public void addWRMCustomAttributes(Map<String,String> attrMap)
	{
		synchronized(wrmCustomAttributes)
		{
			wrmCustomAttributes.putAll(attrMap);
		}
	}

	public Map<String, String> getWRMCustomAttributes()
	{
		// Returns a copy taken under the lock, so callers can read it without holding the lock.
		Map<String, String> map = new HashMap<String, String>();
		
		synchronized(wrmCustomAttributes)
		{
			map.putAll(wrmCustomAttributes);
		}
		
		return map;
	}

	public String getWRMCustomAttributes(String name)
	{
		String value = null;
		synchronized(wrmCustomAttributes)
		{
			value = wrmCustomAttributes.get(name);
		}
		return value;
	}

	public String getWRMDSID()
	{
		return wrmDsid;
	}

	public void setWRMDSID(String wrmDsid)
	{
		this.wrmDsid = wrmDsid;
	}

	public String getWRMHeaderXMLNS()
	{
		return wrmHeaderXMLNS;
	}

	public void setWRMHeaderXMLNS(String wrmHeaderXMLNS)
	{
		this.wrmHeaderXMLNS = wrmHeaderXMLNS;
	}

	public String getWRMHeaderVersion()
	{
		return wrmHeaderVersion;
	}

	public void setWRMHeaderVersion(String wrmHeaderVersion)
	{
		this.wrmHeaderVersion = wrmHeaderVersion;
	}
}
