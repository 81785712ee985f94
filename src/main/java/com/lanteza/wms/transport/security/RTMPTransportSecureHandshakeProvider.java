/*
 * Performs the server side of an encrypted RTMP handshake: it puts a freshly generated
 * Diffie-Hellman public key into the outgoing handshake buffer s0, reads the client's public key
 * from the received handshake, and derives a shared secret. That secret keys a MAC over each
 * side's public key, and the MAC results seed the client's incoming and outgoing RC4 ciphers. The
 * offset helpers find key positions inside the handshake blocks from sums of fixed bytes, and
 * generateServerHandshake runs the steps from key generation through initRc4Keys. Failures are
 * logged and not rethrown.
 */
package com.lanteza.wms.transport.security;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.IRTMPTransportSecureHandshakeProvider;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RequestConnectHandshake;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class RTMPTransportSecureHandshakeProvider implements IRTMPTransportSecureHandshakeProvider
{
	/**
	 * Sums the four bytes at paramInt+1532 to paramInt+1535, reduces the sum modulo 632 and adds
	 * 772, so the result runs from 772 to 1403; bytes 1, 2, 3 and 4 sum to 10 and give 782.
	 */
	private static int getDigestOffset(byte[] buffer, int paramInt)
	{
		int offset = 0;
		offset = offset + (buffer[(paramInt + 1532)] & 0xFF);
		offset = offset + (buffer[(paramInt + 1533)] & 0xFF);
		offset = offset + (buffer[(paramInt + 1534)] & 0xFF);
		offset = offset + (buffer[(paramInt + 1535)] & 0xFF);
		offset = offset % 632;
		return(offset + 772);
	}

	/**
	 * Same scheme as getDigestOffset but reads bytes paramInt+768 to paramInt+771 and adds 8, so
	 * results run from 8 to 639; four 0xFF bytes give 1020 % 632 = 388, then 396.
	 */
	private static int getDhOffset(byte[] buffer, int paramInt)
	{
		int offset = 0;
		offset = offset + (buffer[(paramInt + 768)] & 0xFF);
		offset = offset + (buffer[(paramInt + 769)] & 0xFF);
		offset = offset + (buffer[(paramInt + 770)] & 0xFF);
		offset = offset + (buffer[(paramInt + 771)] & 0xFF);
		offset = offset % 632;
		return(offset + 8);
	}

	/**
	 * Returns null when the MAC cannot be created or keyed, after logging the exception.
	 */
	private static byte[] computeMac(byte[] content, byte[] sharedSecret)
	{
		byte[] hash = null;
		try
		{
			Mac mac  = Mac.getInstance(Base64.getChars("", 25 * 59));
			mac.init(new SecretKeySpec(sharedSecret,Base64.getChars("", -33 -28)));
			mac.update(content);
			hash = mac.doFinal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class)
					.error(FileChunk.toString(687 / 102, "") + e.toString());
		}
		return hash;
	}

	/**
	 * The incoming cipher is keyed from the MAC over the server key and the outgoing cipher from
	 * the MAC over the client key block, each using the first 16 bytes of its MAC.
	 */
	private static void initRc4Keys(Client client, byte[] partnerPublicKey, byte[] serverPublicKey, byte[] sharedSecret)
	{
		try
		{
			byte[] rc4Key = computeMac(serverPublicKey, sharedSecret);
			IRTMPEncrypt rc4 = new RC4();
			rc4.setKey(rc4Key, 0, 16);
			client.setRTMPEncryptHandlerIn(rc4);
			rc4Key = computeMac(partnerPublicKey, sharedSecret);
			rc4 = new RC4();
			rc4.setKey(rc4Key, 0, 16);
			// advance the outgoing keystream past one handshake block
			byte[] discard = new byte[1536];
			rc4.encrypt(discard, 0, discard.length);
			client.setRTMPEncryptHandlerOut(rc4);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class)
					.error(Base64.getChars("", 41 * 47) + e.toString());
		}
	}

	/**
	 * The provider answers with the same handshake type the client asked for.
	 */
	public byte getServerHandshakeType(byte handshakeType)
	{
		return handshakeType;
	}

	@Override
	public void generateServerHandshake(byte[] s0, Client client, byte[] clientHandshake, int s0Offset, int scheme)
	{
		try
		{
			int publicKeyOffset = getDigestOffset(s0, 0);
			int sharedKeyOffset = scheme > 0 ? getDigestOffset(clientHandshake, s0Offset) : getDhOffset(clientHandshake, s0Offset);
			byte[] paddedPublicKey = null;
			// The private exponent is 1023 bits, drawn from the group shared with
			// RequestConnectHandshake, so both sides compute in the same group.
			DHParameterSpec dhParameterSpec = new DHParameterSpec(RequestConnectHandshake.pHandshake, RequestConnectHandshake.gHandshake, 1024 - 1);
			KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(FileChunk.toString(729 / 231, ""));
			keyPairGenerator.initialize(dhParameterSpec);
			KeyPair keyPair = keyPairGenerator.genKeyPair();
			DHPublicKey dhPublicKey = (DHPublicKey) keyPair.getPublic();
			// The hex round trip yields the unsigned big-endian bytes of Y, which can be shorter
			// than 128 bytes when its high bytes are zero.
			byte[] myDhPublicKey = BufferUtils.decodeHexString(dhPublicKey.getY().toString(16));
			if (myDhPublicKey == null)
				return;
			paddedPublicKey = myDhPublicKey;
			// Left-pads with zeros so the key written into s0 fills exactly 128 bytes.
			if (myDhPublicKey.length < 128)
			{
				paddedPublicKey = new byte[128];
				System.arraycopy(myDhPublicKey, 0, paddedPublicKey, 128 - myDhPublicKey.length, myDhPublicKey.length);
			}
			System.arraycopy(paddedPublicKey, 0, s0, publicKeyOffset, paddedPublicKey.length);
			// Leading zero bytes of the client key are skipped before parsing; the parsed number
			// is the same either way.
			int zeroCount = 0;
			while (clientHandshake[(s0Offset + sharedKeyOffset + zeroCount)] == 0)
				zeroCount++;
			byte[] partnerDhPublicKey = new byte[128 - zeroCount];
			System.arraycopy(clientHandshake, s0Offset + sharedKeyOffset + zeroCount, partnerDhPublicKey, 0,
					partnerDhPublicKey.length);
			KeyFactory keyFactory = KeyFactory.getInstance(Base64.getChars("", 706 / 186));
			DHPublicKey keyFromPartyB = (DHPublicKey) keyFactory.generatePublic(new DHPublicKeySpec(
					new BigInteger(BufferUtils.encodeHexString(partnerDhPublicKey), 16),
					RequestConnectHandshake.pHandshake, RequestConnectHandshake.gHandshake));
			KeyAgreement keyAgreement = KeyAgreement.getInstance(Base64.getChars("", 33 * 43));
			keyAgreement.init(keyPair.getPrivate());
			keyAgreement.doPhase(keyFromPartyB, true);
			byte[] rc4SharedSecret = keyAgreement.generateSecret();
			// The MAC input must be the full 128-byte block as it was received, so when zeros were
			// stripped the original bytes, zeros included, are copied again.
			byte[] partnerKeyBlock = partnerDhPublicKey;
			if (partnerDhPublicKey.length != 128)
			{
				partnerKeyBlock = new byte[128];
				System.arraycopy(clientHandshake, s0Offset + sharedKeyOffset, partnerKeyBlock, 0, partnerKeyBlock.length);
			}
			initRc4Keys(client, partnerKeyBlock, paddedPublicKey, rc4SharedSecret);
		}
		catch (Exception e)
		{
			// A failure here can leave s0 partly written and the client's ciphers not set.
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class)
					.error(FileChunk.toString(-21 - 39, "") + e.toString());
		}
	}
}
