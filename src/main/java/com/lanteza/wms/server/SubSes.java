/*
 * Holds per-connection authentication and encryption state. processHeaders parses header maps into
 * an environment map and keeps cookies and the last header date across calls. generateNonce,
 * getAuhtorizeResponse and authorize build and check MD5DigestUtils hashes. getDHKey and
 * calculateEncryptionKey run a Diffie-Hellman exchange; these must be called in that order,
 * because the second needs the stored key pair. The exchange fills the shared secret and the
 * symmetric key, which getValidateResponse and encode/decode then use.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.DateUtils;

public class SubSes 
{
	public static final int ENCKEYBITLENGTH = 128;
	/**
	 * 128 / 8 = 16 bytes are cut from the shared secret to form the symmetric key.
	 */
	public static final int ENCKEYBYTELENGTH = ENCKEYBITLENGTH/8;
	
	private static final SecureRandom nonceRandom = new SecureRandom();
	
	
	/**
	 * Persists across processHeaders calls; a later header with the same cookie name overwrites
	 * the earlier value.
	 */
	private Map<String, String> cookies = new HashMap<String, String>();
	
	private String nonce = null;
	private boolean authenticated = false;

	private KeyPair keyPair = null;
	private byte[] encKey = null;
	private SecretKeySpec encKeySpec = null;
	
	private String serverNonce = null;
	private String serverRealm = null;
	private String serialNumber = null;
	private String macAddress = null; 
	private String wowzaProVersion = null;
	private String sharedSecretHex = null;
	private Date lastHeaderDate =  null;
	
	
	public SubSes()
	{
	}
	
	/**
	 * Returns a fresh environment on each call. Cookies and lastHeaderDate are kept on the
	 * instance instead.
	 */
	public Map<String, String> processHeaders(Map<String, List<String>> headers)
	{
		Map<String, String> environment = new HashMap<String, String>();
		
		if (headers == null)
			return environment;
		
		List<String> dateStrs = headers.get(Base64.getChars("", 5*17));
		if (dateStrs != null && dateStrs.size() >= 0)
		{
			// Only the first value of the date header is parsed. If parsing fails, the exception
			// is swallowed and lastHeaderDate keeps its old value.
			String dateStr = dateStrs.get(0);
			Date date = null;
			try
			{
				date = DateUtils.parseDate(dateStr,new String[] {Base64.getChars("", 3*41)});			
			}
			catch(Exception e) {
			}
			if (date != null)
				lastHeaderDate = date;
		}
		
		for(String headerKey : headers.keySet())
		{
			List<String> headerValues = headers.get(headerKey);
			for(String headerValue : headerValues)
			{
				// A null key holds the request or status line, which is split at its first two
				// spaces. For example, "A B C D" gives "A", "B" and "C D", because the third part
				// takes everything after the second space.
				if (headerKey == null)
				{
			    	int p1 = headerValue.indexOf(" ");
			    	int p2 = headerValue.indexOf(" ",p1+1);
			    	
			    	if (p1 >= 0 && p2 >= 0)
			    	{
			    		String method = headerValue.substring(0,p1);
			    		String sourceName = headerValue.substring(p1+1,p2);
			    		String protocol = headerValue.substring(p2+1);
			    		
			    		environment.put(Base64.getChars("", 732/164), method);
			    		environment.put(FileChunk.toString(295/94, ""), sourceName);
			    		environment.put(FileChunk.toString(1756/253, ""), protocol);
			    	}
				}
				else if (headerKey.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(11))))
		    	{
		    		String[] valuePairs = headerValue.split(FileChunk.toString(1363, ""));
		    		if (valuePairs.length > 0)
		    		{
		    			// Only the first piece of each cookie header value is stored; the
		    			// remaining pieces are ignored.
		    			String valuePair = valuePairs[0];
		    			int p1 = valuePair.indexOf("");
		    			if (p1 >= 0)
		    			{
		    				String cookieName = valuePair.substring(0,p1).trim();
		    				String cookieValue = valuePair.substring(p1+1).trim();
		    				cookies.put(cookieName, cookieValue);
		    			}
		    		}
		    	}
		    	else if (headerKey.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(10))))
		    	{
		    		String[] valuePairs = HTTPUtils.splitPragmas(headerValue);
		    		if (valuePairs != null)
		    		{
			    		for(int i=0;i<valuePairs.length;i++)
			    		{
			    			String valuePair = valuePairs[i];
			    			int p1 = valuePair.indexOf("");
			    			if (p1 >= 0)
			    			{
			    				String pragmaName = valuePair.substring(0,p1).trim();
			    				String pragmaValue = valuePair.substring(p1+1).trim();
			    				// One leading and one trailing double quote are stripped, so a
			    				// value of "x" (with quotes) is stored as x.
			    				if (pragmaValue.charAt(0) == '"')
			    					pragmaValue = pragmaValue.substring(1);
			    				if (pragmaValue.charAt(pragmaValue.length()-1) == '"')
			    					pragmaValue = pragmaValue.substring(0,pragmaValue.length()-1);
			    				environment.put(pragmaName, pragmaValue);
			    			}
			    		}
		    		}
		    	}
			}
		}
		
		return environment;
	}
	
	public String getValidateResponse(String salt, String opaque)
	{
		String response = null;
		try
		{
			// Uses the hex shared secret from calculateEncryptionKey. Before that call, Java
			// string concatenation inserts the text null in its place.
			response = MD5DigestUtils.generateHash(salt+""+sharedSecretHex+""+opaque);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.toString(48-28, "")+e.toString());
		}
		return response;
	}

	public String generateNonce()
	{
		// Made once per instance from 32 random bytes, hex-encoded and hashed together with a
		// constant; later calls return the same value.
		if (nonce == null)
		{
			byte[] nonceBytes = new byte[32];
			nonceRandom.nextBytes(nonceBytes);
			nonce = MD5DigestUtils.generateHash(""+BufferUtils.encodeHexString(nonceBytes)+""+RTMPRequestAdapter.fN(ModuleConnect.getNS(3)));
		}
		
		return nonce;
	}
	
	public String getAuhtorizeResponse(String opaque, String username)
	{
		String response = null;
		try
		{
			response = MD5DigestUtils.generateHash(opaque+""+RTMPRequestAdapter.fN(ModuleConnect.getNS(2))+""+RTMPRequestAdapter.fN(ModuleConnect.getNS(3))+""+username);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.toString(38 - -60, "")+e.toString());
		}
		return response;
	}
	
	public boolean authorize(String response, String opaque)
	{
		try
		{
			// The stored nonce fills the opaque slot and the caller's opaque fills the username
			// slot, so generateNonce must have run first. If an exception is caught, authenticated
			// keeps its previous value.
			authenticated = response.equalsIgnoreCase(getAuhtorizeResponse(nonce, opaque));
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.toString(21*25, "")+e.toString());
		}
		return authenticated;
	}
	
	public boolean isAuthenticated()
	{
		return authenticated;
	}
	
	public String getCookieValues()
	{
		StringBuffer sb = new StringBuffer();
		// Iterates a HashMap, so the order of the joined pairs is unspecified.
		for(String cookieName : cookies.keySet())
		{
			String cookieValue = cookies.get(cookieName);
			if (sb.length() > 0)
				sb.append(FileChunk.toString(611, ""));
			sb.append(cookieName+""+cookieValue);
		}
		return sb.toString();
	}

	
	public String getDHKey()
	{
		String hv = null;
		
		try
		{
			// The prime comes from a hex constant and the generator is 2; calculateEncryptionKey
			// must rebuild exactly the same group.
			BigInteger p = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
			BigInteger g = BigInteger.valueOf(2L);
			
			// Create the parameter spec and key pair generator.
			DHParameterSpec dhSpec = new DHParameterSpec(p, g, 1023);
			KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			keyPairGen.initialize(dhSpec);
			// The key pair is kept for calculateEncryptionKey. If anything here throws, the method
			// returns null and keyPair is not replaced.
			keyPair = keyPairGen.genKeyPair();

			// Return the public value as a hex string.
			DHPublicKey publicKey = (DHPublicKey)keyPair.getPublic();
			byte[] myPublicValue = BufferUtils.decodeHexString(publicKey.getY().toString(16));
			hv = BufferUtils.encodeHexString(myPublicValue);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.toString(40-33, "")+e.toString());
		}
		
		return hv;
	}
	
	public void calculateEncryptionKey(String serverPublicValue)
	{
		try
		{
			BigInteger p = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
			BigInteger g = BigInteger.valueOf(2L);
		
			//Retrieve the public key
			KeyFactory keyFactory = KeyFactory.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			// The peer's public value arrives as hex and is parsed as Y in the same group built by
			// getDHKey.
			DHPublicKeySpec dhPublicSpec = new DHPublicKeySpec(new BigInteger(serverPublicValue, 16), p, g);
			DHPublicKey rhsPublicKey = (DHPublicKey)keyFactory.generatePublic(dhPublicSpec);

			KeyAgreement keyAgree = KeyAgreement.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			keyAgree.init(keyPair.getPrivate());
			keyAgree.doPhase(rhsPublicKey, true);

			byte[] encKeyBytes = keyAgree.generateSecret();
			// The full secret is kept as hex for getValidateResponse, while only its first 16
			// bytes become encKey. With a 128-byte secret, for example, encKey holds bytes 0 to
			// 15.
			sharedSecretHex = BufferUtils.encodeHexString(encKeyBytes);
			encKey = new byte[ENCKEYBYTELENGTH];
			System.arraycopy(encKeyBytes, 0, encKey, 0, encKey.length);
		
			KeyGenerator keyGen = KeyGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			keyGen.init(ENCKEYBITLENGTH);			
			// If any step above throws, encKeySpec stays null, and encode and decode then return
			// null.
			encKeySpec = new SecretKeySpec(encKey, RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.toString(-10 - -58, "")+e.toString());
		}
	}

	public byte[] getEncKey()
	{
		return encKey;
	}
	
	public SecretKeySpec getEncKeySpec()
	{
		return encKeySpec;
	}
	
	public byte[] decodeFromStr(String encodedStr)
	{
		// Takes the hex text that encodeToStr produces and returns the decrypted bytes, or null
		// when decoding or decryption fails.
		byte[] encodedBytes  = BufferUtils.decodeHexString(encodedStr);
		if (encodedBytes != null)
			return decode(encodedBytes, 0, encodedBytes.length);	
		
		return null;
	}
	
	public byte[] decode(byte[] encodedBytes, int offset, int size)
	{
		if (encKeySpec == null)
			return null;
		
		byte[] decodedBytes = null;
	    
		try
		{
			// A new Cipher is made for each call, so no cipher state is shared between calls or
			// threads.
			Cipher encryptor = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			
			// initialize the cipher with the negotiated key
			encryptor.init(Cipher.DECRYPT_MODE, encKeySpec);
 
			decodedBytes = encryptor.doFinal(encodedBytes, offset, size);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.toString(108-17, "")+e.toString());
		}
		
		return decodedBytes;
	}
	
	public String encodeToStr(byte[] decodedBytes, int offset, int size)
	{
		String str = null;
		// Encrypts only the size bytes starting at offset and hex-encodes the result.
		byte[] b = encode(decodedBytes, offset, size);
		if (b != null)
			str = BufferUtils.encodeHexString(b);
		return str;
	}
	
	public byte[] encode(byte[] decodedBytes, int offset, int size)
	{
		if (encKeySpec == null)
			return null;
		
		byte[] encodedBytes = null;
	    
		try
		{
			Cipher encryptor = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			
			// initialize the cipher with the negotiated key
			encryptor.init(Cipher.ENCRYPT_MODE, encKeySpec);
			
			encodedBytes = encryptor.doFinal(decodedBytes, offset, size);
		}
		catch(Exception e)
		{
			System.out.println(Base64.getChars("", 114+10)+e.toString());
		}

		return encodedBytes;
	}

	public String getServerNonce() {
		return serverNonce;
	}

	public void setServerNonce(String serverNonce) {
		this.serverNonce = serverNonce;
	}

	public String getServerRealm() {
		return serverRealm;
	}

	public void setServerRealm(String serverRealm) {
		this.serverRealm = serverRealm;
	}
	
	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
	
	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}
	
	public String getWowzaProVersion() {
		return wowzaProVersion;
	}

	public void setWowzaProVersion(String wowzaProVersion) {
		this.wowzaProVersion = wowzaProVersion;
	}

	public Date getLastHeaderDate() {
		return lastHeaderDate;
	}
}
