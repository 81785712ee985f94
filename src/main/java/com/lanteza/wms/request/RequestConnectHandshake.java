/*
 * Implements the server's RTMP handshake with its own SHA-256 and HMAC. getClientHandshakeLocation
 * finds the client's digest and getServerHandshakeType gives S0. The Client overload of
 * generateServerHandshake builds S1, adding the key exchange when encrypted, and the other
 * overload builds S2 from the client's digest. Every block is 1536 bytes, and a digest's position
 * is derived from four bytes of the block itself, so the same rule serves both signing and
 * checking. Static fields must keep their written order, since the shared server block is built
 * and signed at class load.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.transport.security.RTMPTransportSecureHandshakeProvider;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * The server side of the RTMP handshake. A client block (C1) with a zero version is answered with its echo;
 * a C1 with a version carries an HMAC-SHA256 digest at one of two places, and the answer (S2) carries a digest
 * keyed from it. The server block (S1) carries its own digest; for an encrypted session (C0 = 6) it also carries
 * the server's Diffie-Hellman key (group 2 of RFC 2409).
 */
public class RequestConnectHandshake
{
	public static final int HANDSHAKE_SIZE = 1536;
	public static final int DIGEST_SIZE = 32;

	public static final BigInteger pHandshake = new BigInteger(
		"FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF", 16);
	public static final BigInteger gHandshake = BigInteger.valueOf(2);

	// the server key: its first SERVERKEY_SHORT bytes sign S1, all of it keys the S2 digest
	private static final byte[] serverKey = {
		(byte)0x47, (byte)0x65, (byte)0x6e, (byte)0x75, (byte)0x69, (byte)0x6e, (byte)0x65, (byte)0x20, (byte)0x41, (byte)0x64, (byte)0x6f, (byte)0x62,
		(byte)0x65, (byte)0x20, (byte)0x46, (byte)0x6c, (byte)0x61, (byte)0x73, (byte)0x68, (byte)0x20, (byte)0x4d, (byte)0x65, (byte)0x64, (byte)0x69,
		(byte)0x61, (byte)0x20, (byte)0x53, (byte)0x65, (byte)0x72, (byte)0x76, (byte)0x65, (byte)0x72, (byte)0x20, (byte)0x30, (byte)0x30, (byte)0x31,
		(byte)0xf0, (byte)0xee, (byte)0xc2, (byte)0x4a, (byte)0x80, (byte)0x68, (byte)0xbe, (byte)0xe8, (byte)0x2e, (byte)0x00, (byte)0xd0, (byte)0xd1,
		(byte)0x02, (byte)0x9e, (byte)0x7e, (byte)0x57, (byte)0x6e, (byte)0xec, (byte)0x5d, (byte)0x2d, (byte)0x29, (byte)0x80, (byte)0x6f, (byte)0xab,
		(byte)0x93, (byte)0xb8, (byte)0xe6, (byte)0x36, (byte)0xcf, (byte)0xeb, (byte)0x31, (byte)0xae,
	};
	private static final int SERVERKEY_SHORT = 36;

	// the client key: its first CLIENTKEY_SHORT bytes sign C1
	private static final byte[] clientKey = {
		(byte)0x47, (byte)0x65, (byte)0x6e, (byte)0x75, (byte)0x69, (byte)0x6e, (byte)0x65, (byte)0x20, (byte)0x41, (byte)0x64, (byte)0x6f, (byte)0x62,
		(byte)0x65, (byte)0x20, (byte)0x46, (byte)0x6c, (byte)0x61, (byte)0x73, (byte)0x68, (byte)0x20, (byte)0x50, (byte)0x6c, (byte)0x61, (byte)0x79,
		(byte)0x65, (byte)0x72, (byte)0x20, (byte)0x30, (byte)0x30, (byte)0x31,
		(byte)0xf0, (byte)0xee, (byte)0xc2, (byte)0x4a, (byte)0x80, (byte)0x68, (byte)0xbe, (byte)0xe8, (byte)0x2e, (byte)0x00, (byte)0xd0, (byte)0xd1,
		(byte)0x02, (byte)0x9e, (byte)0x7e, (byte)0x57, (byte)0x6e, (byte)0xec, (byte)0x5d, (byte)0x2d, (byte)0x29, (byte)0x80, (byte)0x6f, (byte)0xab,
		(byte)0x93, (byte)0xb8, (byte)0xe6, (byte)0x36, (byte)0xcf, (byte)0xeb, (byte)0x31, (byte)0xae,
	};
	private static final int CLIENTKEY_SHORT = 30;

	private static final byte[] SERVER_VERSION = {3, 0, 0, 1};

	// SHA-256 constants: fractional parts of the square and cube roots of the first primes
	private static final int[] K = new int[64];
	private static final int[] H0 = new int[8];

	/**
	 * Walks the integers from 2 and keeps the primes: the first 8 give H0 from square roots, and
	 * all 64 give K from cube roots, 311 being the 64th prime. This block must run before
	 * clientHandshakeRTMPFMS3 is built, because signing hashes with these tables.
	 */
	static
	{
		int count = 0;
		for (int n = 2; count < 64; n++)
		{
			if (!BigInteger.valueOf(n).isProbablePrime(50))
				continue;
			if (count < 8)
				H0[count] = rootFraction(n, 2);
			K[count] = rootFraction(n, 3);
			count++;
		}
	}

	private static final SecureRandom random = new SecureRandom();

	/**
	 * Built and signed once at class load and shared by every user; it needs random, K and H0, all
	 * initialised above it.
	 */
	public static final byte[] clientHandshakeRTMPFMS3 = createServerBlock();

	private static byte[] createServerBlock()
	{
		byte[] block = new byte[HANDSHAKE_SIZE];
		random.nextBytes(block);
		// Bytes 0 to 3 are a zero time and bytes 4 to 7 the version; the rest stays random.
		for (int i = 0; i < 4; i++)
		{
			block[i] = 0;
			block[4 + i] = SERVER_VERSION[i];
		}
		signServerBlock(block);
		return block;
	}

	private static void signServerBlock(byte[] block)
	{
		// Server blocks always place their digest by scheme 0, found from bytes 8 to 11 of the
		// block.
		int offset = getDigestOffset(block, 0, 0);
		byte[] digest = hmacSHA256(messageWithoutDigest(block, 0, offset), serverKey, SERVERKEY_SHORT);
		System.arraycopy(digest, 0, block, offset, DIGEST_SIZE);
	}

	/**
	 * Where the digest of a handshake block starting at base sits for a scheme (0 or 1).
	 */
	public static int getDigestOffset(byte[] data, int base, int scheme)
	{
		// Sums four bytes after the scheme's base: for scheme 0, bytes 1, 2, 3, 4 give 10 % 728 +
		// 12 = 22. Scheme 0 offsets run 12 to 739 and scheme 1 offsets run 776 to 1503, so a
		// 32-byte digest always ends inside the 1536-byte block and never covers the bytes that
		// place it.
		int pos = base + (scheme == 0 ? 8 : 772);
		int sum = (data[pos] & 0xFF) + (data[pos + 1] & 0xFF) + (data[pos + 2] & 0xFF) + (data[pos + 3] & 0xFF);
		return (sum % 728) + (scheme == 0 ? 12 : 776);
	}

	private static byte[] messageWithoutDigest(byte[] data, int base, int offset)
	{
		// The block minus its 32-byte digest: 1504 bytes, with the parts before and after the
		// digest joined.
		byte[] message = new byte[HANDSHAKE_SIZE - DIGEST_SIZE];
		System.arraycopy(data, base, message, 0, offset);
		System.arraycopy(data, base + offset + DIGEST_SIZE, message, offset, HANDSHAKE_SIZE - offset - DIGEST_SIZE);
		return message;
	}

	private static boolean digestMatches(byte[] data, int base, int offset, byte[] key, int keyLen)
	{
		byte[] digest = hmacSHA256(messageWithoutDigest(data, base, offset), key, keyLen);
		for (int i = 0; i < DIGEST_SIZE; i++)
		{
			if (digest[i] != data[base + offset + i])
				return false;
		}
		return true;
	}

	/**
	 * The offset of the client's digest in C1 (which starts at data[clientHandshakeByte]), or -1 if C1 carries
	 * no valid digest.
	 */
	public static int getClientHandshakeLocation(byte[] data, int clientHandshakeByte)
	{
		// Tries scheme 0 first, then scheme 1; data must hold 1536 bytes from clientHandshakeByte.
		for (int scheme = 0; scheme < 2; scheme++)
		{
			int offset = getDigestOffset(data, clientHandshakeByte, scheme);
			if (digestMatches(data, clientHandshakeByte, offset, clientKey, CLIENTKEY_SHORT))
				return offset;
		}
		return -1;
	}

	/**
	 * S0: the handshake type the server answers with.
	 */
	public static byte getServerHandshakeType(byte clientType)
	{
		// Only an encrypted request (6) is answered as 6; anything else, including an unknown
		// type, gets 3.
		return clientType == 0x06 ? (byte)0x06 : (byte)0x03;
	}

	/**
	 * S2 for a C1 with a digest at clientChallengeOffset: random bytes signed with a key made from the
	 * client's digest (C1 echoed when there is no digest).
	 */
	public static byte[] generateServerHandshake(byte[] data, int clientHandshakeByte, int clientChallengeOffset, boolean isEncrypted)
	{
		byte[] response = new byte[HANDSHAKE_SIZE];
		if (clientChallengeOffset < 0)
		{
			System.arraycopy(data, clientHandshakeByte, response, 0, HANDSHAKE_SIZE);
			return response;
		}
		random.nextBytes(response);
		byte[] clientDigest = new byte[DIGEST_SIZE];
		System.arraycopy(data, clientHandshakeByte + clientChallengeOffset, clientDigest, 0, DIGEST_SIZE);
		// The S2 key is the HMAC of the client's 32-byte digest under the whole server key; that
		// key then signs the first 1504 random bytes, and the digest fills the last 32.
		byte[] key = hmacSHA256(clientDigest, serverKey, serverKey.length);
		byte[] message = new byte[HANDSHAKE_SIZE - DIGEST_SIZE];
		System.arraycopy(response, 0, message, 0, message.length);
		byte[] digest = hmacSHA256(message, key, key.length);
		System.arraycopy(digest, 0, response, HANDSHAKE_SIZE - DIGEST_SIZE, DIGEST_SIZE);
		return response;
	}

	/**
	 * S1 for an encrypted session: a signed server block that carries the server's public key; the key exchange
	 * sets the client's RC4 handlers.
	 */
	public static byte[] generateServerHandshake(Client client, byte[] data, int clientHandshakeByte, int clientChallengeOffset, boolean isEncrypted)
	{
		byte[] block = new byte[HANDSHAKE_SIZE];
		random.nextBytes(block);
		for (int i = 0; i < 4; i++)
		{
			block[i] = 0;
			block[4 + i] = SERVER_VERSION[i];
		}
		if (isEncrypted && clientChallengeOffset >= 0)
		{
			// the client's key sits in the half of C1 that does not hold its digest
			int scheme = clientChallengeOffset < 776 ? 1 : 0;
			IRTMPTransportSecureHandshakeProvider provider = new RTMPTransportSecureHandshakeProvider();
			provider.generateServerHandshake(block, client, data, clientHandshakeByte, scheme);
		}
		// Signed last, so the digest also covers whatever the provider wrote into the block.
		signServerBlock(block);
		return block;
	}

	// SHA-256 (FIPS 180-4) and HMAC (RFC 2104)

	/**
	 * The first 32 bits of the fractional part of the nth root of value.
	 */
	private static int rootFraction(int value, int n)
	{
		// Scaling value by 2^(32n) makes the integer nth root equal to the root times 2^32; the
		// binary search finds its floor, and intValue keeps the low 32 bits, which are the
		// fraction. For value 2 and n = 2 that is 0x6A09E667.
		BigInteger target = BigInteger.valueOf(value).shiftLeft(32 * n);
		BigInteger lo = BigInteger.ZERO;
		// 2^40 bounds every root needed: the largest, the square root of 311 times 2^32, is under
		// 18 * 2^32.
		BigInteger hi = BigInteger.ONE.shiftLeft(40);
		while (hi.subtract(lo).compareTo(BigInteger.ONE) > 0)
		{
			BigInteger mid = lo.add(hi).shiftRight(1);
			if (mid.pow(n).compareTo(target) <= 0)
				lo = mid;
			else
				hi = mid;
		}
		return lo.intValue();
	}

	public static byte[] sha256(byte[] message)
	{
		int[] h = H0.clone();
		long bitLen = (long)message.length * 8;
		// Leaves room for the message, the 0x80 marker and the 8-byte bit length, rounded up to
		// 64-byte blocks: 55 bytes need one block, 56 need two, and a 1504-byte message takes
		// 1536.
		int paddedLen = ((message.length + 9 + 63) / 64) * 64;
		byte[] padded = new byte[paddedLen];
		System.arraycopy(message, 0, padded, 0, message.length);
		padded[message.length] = (byte)0x80;
		// The bit length goes big-endian into the last 8 bytes.
		for (int i = 0; i < 8; i++)
			padded[paddedLen - 1 - i] = (byte)(bitLen >>> (8 * i));

		int[] w = new int[64];
		for (int block = 0; block < paddedLen; block += 64)
		{
			for (int t = 0; t < 16; t++)
			{
				int p = block + 4 * t;
				w[t] = ((padded[p] & 0xFF) << 24) | ((padded[p + 1] & 0xFF) << 16) | ((padded[p + 2] & 0xFF) << 8) | (padded[p + 3] & 0xFF);
			}
			// Expands the 16 block words into the 64-word schedule.
			for (int t = 16; t < 64; t++)
			{
				int s0 = Integer.rotateRight(w[t - 15], 7) ^ Integer.rotateRight(w[t - 15], 18) ^ (w[t - 15] >>> 3);
				int s1 = Integer.rotateRight(w[t - 2], 17) ^ Integer.rotateRight(w[t - 2], 19) ^ (w[t - 2] >>> 10);
				w[t] = w[t - 16] + s0 + w[t - 7] + s1;
			}
			int a = h[0], b = h[1], c = h[2], d = h[3], e = h[4], f = h[5], g = h[6], hh = h[7];
			for (int t = 0; t < 64; t++)
			{
				int S1 = Integer.rotateRight(e, 6) ^ Integer.rotateRight(e, 11) ^ Integer.rotateRight(e, 25);
				int ch = (e & f) ^ (~e & g);
				int temp1 = hh + S1 + ch + K[t] + w[t];
				int S0 = Integer.rotateRight(a, 2) ^ Integer.rotateRight(a, 13) ^ Integer.rotateRight(a, 22);
				int maj = (a & b) ^ (a & c) ^ (b & c);
				int temp2 = S0 + maj;
				hh = g;
				g = f;
				f = e;
				e = d + temp1;
				d = c;
				c = b;
				b = a;
				a = temp1 + temp2;
			}
			h[0] += a;
			h[1] += b;
			h[2] += c;
			h[3] += d;
			h[4] += e;
			h[5] += f;
			h[6] += g;
			h[7] += hh;
		}

		byte[] digest = new byte[32];
		for (int i = 0; i < 8; i++)
		{
			digest[4 * i] = (byte)(h[i] >>> 24);
			digest[4 * i + 1] = (byte)(h[i] >>> 16);
			digest[4 * i + 2] = (byte)(h[i] >>> 8);
			digest[4 * i + 3] = (byte)h[i];
		}
		return digest;
	}

	public static byte[] hmacSHA256(byte[] message, byte[] key, int keyLen)
	{
		byte[] k = new byte[keyLen];
		System.arraycopy(key, 0, k, 0, keyLen);
		// The key is first cut to keyLen; a key over 64 bytes is replaced by its hash, and a
		// shorter one is zero padded to 64 by the loop below.
		if (k.length > 64)
			k = sha256(k);
		byte[] inner = new byte[64 + message.length];
		byte[] outer = new byte[64 + 32];
		for (int i = 0; i < 64; i++)
		{
			byte kb = i < k.length ? k[i] : 0;
			inner[i] = (byte)(kb ^ 0x36);
			outer[i] = (byte)(kb ^ 0x5c);
		}
		System.arraycopy(message, 0, inner, 64, message.length);
		// Inner hash over the ipad key and the message, then outer hash over the opad key and that
		// 32-byte result.
		System.arraycopy(sha256(inner), 0, outer, 64, 32);
		return sha256(outer);
	}
}
