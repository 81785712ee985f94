/*
 * Hashes strings with MD5 and turns the digests into hex text. generateAuth combines those hashes
 * into the digest authentication response, and generateAuthHTTP only reorders its arguments.
 */
package com.lanteza.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 hashes and the digest access authentication response of RFC 2617 (used by HTTP and RTSP).
 */
public class MD5DigestUtils
{
	public static byte[] generateHashBytes(String str)
	{
		try
		{
			// getBytes uses the platform default charset, so strings with non-ASCII characters can
			// hash differently from platform to platform.
			return MessageDigest.getInstance("MD5").digest(str.getBytes());
		}
		catch (NoSuchAlgorithmException e)
		{
			// Every Java platform must provide MD5, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * MD5 of str as lower-case hex.
	 */
	public static String generateHash(String str)
	{
		return BufferUtils.encodeHexString(generateHashBytes(str));
	}

	/**
	 * RFC 2617 request-digest: MD5(HA1:nonce:nc:cnonce:qop:HA2), or MD5(HA1:nonce:HA2) without qop,
	 * where HA1 = MD5(username:realm:password) and HA2 = MD5(method:uri).
	 */
	public static String generateAuth(String method, String uri, String username, String password, String realm, String nonce, String qop, String nonceCount, String cnonce)
	{
		String ha1 = generateHash(username + ":" + realm + ":" + password);
		String ha2 = generateHash(method + ":" + uri);
		// A null or empty qop picks the short form. With a qop, nonceCount and cnonce are
		// concatenated as given, so a null one enters the hash as the text null.
		if (qop == null || qop.length() <= 0)
			return generateHash(ha1 + ":" + nonce + ":" + ha2);
		return generateHash(ha1 + ":" + nonce + ":" + nonceCount + ":" + cnonce + ":" + qop + ":" + ha2);
	}

	public static String generateAuthHTTP(String method, String nonceCount, String username, String password, String realm, String nonce, String qop, String uri, String cnonce)
	{
		// Same result as generateAuth; only the parameter order differs, with nonceCount second
		// and uri eighth.
		return generateAuth(method, uri, username, password, realm, nonce, qop, nonceCount, cnonce);
	}
}
