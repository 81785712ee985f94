/*
 * Checks three parts of the RTMP request side: the chunk-stream decoder
 * RequestProcessData.processNextRequest, the round trip from ResponseFunction through
 * RtmpResponseEncoder back into that decoder, and the handshake answer that
 * RTMPRequestAdapter.service gives to plain and digest C0+C1. All tests share one virtual host,
 * built on first use under a temporary home and stopped after the class. Each client holds its own
 * chunk size and any unfinished message, so a fresh client is used for each decode except where
 * one message is split across two reads.
 */
package com.lanteza.wms.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseEncoder;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.WriteFuture;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.junit.AfterClass;
import org.junit.Test;

public class RtmpRequestTest
{
	private static final String VHOSTNAME = "amfrtmp-test";

	/**
	 * Built once by vhost() and shared by every test; it stays null until first use, and stopVHost
	 * acts only if it was built.
	 */
	private static IVHost vhost = null;

	// the virtual host as the start builds it behind the licence gate (Server.startVHost)
	private static synchronized IVHost vhost()
	{
		if (vhost == null)
		{
			try
			{
				File home = Files.createTempDirectory("amfrtmp").toFile();
				Bootstrap.init(home.getPath(), null, null);
				Server server = Server.getInstance();
				server.startThreadPools();
				VHostSingleton.setServer(server);
				vhost = VHostSingleton.getInstance(VHOSTNAME, true);
				VHostSingleton.init(VHOSTNAME, home.getPath());
			}
			catch (Exception e)
			{
				// Any failure while building is rethrown unchecked, so every test that needs the
				// vhost fails with the cause.
				throw new RuntimeException(e);
			}
			// the response buffer class, as the vhost configuration sets it
			((VHost)vhost).setByteArrayOutputStreamBaseClassPath(FasterByteArrayOutputStream.class.getName());
		}
		return vhost;
	}

	@AfterClass
	public static void stopVHost()
	{
		if (vhost != null)
			Server.getInstance().stopVHost(VHOSTNAME);
	}

	private static Client newClient()
	{
		return (Client)vhost().getClient(-1, true);
	}

	private static List<RequestFunction> decode(Client client, byte[] bytes)
	{
		List<RequestFunction> functions = new ArrayList<RequestFunction>();
		// Decodes the whole array from offset 0 and appends each complete message to functions;
		// bytes of an unfinished message stay with the client until its next decode.
		RequestProcessData.processNextRequest(vhost(), client, ByteBuffer.wrap(bytes), 0, bytes.length, functions);
		return functions;
	}

	private static byte[] command(String name, String arg)
	{
		// A command body: its name, a 0.0 number, then an optional string argument.
		AMFDataList list = new AMFDataList();
		list.add(name);
		list.add(0.0);
		if (arg != null)
			list.add(arg);
		return list.serialize();
	}

	private static void write(ByteArrayOutputStream out, int... bytes)
	{
		for (int b : bytes)
			out.write(b);
	}

	private static void header(ByteArrayOutputStream out, int timecode, int length, int type)
	{
		// Writes a 3 byte timecode, a 3 byte length and a 1 byte type, high byte first; write
		// keeps only the low 8 bits, so timecode 1000 gives 00 03 E8.
		write(out, timecode >> 16, timecode >> 8, timecode, length >> 16, length >> 8, length, type);
	}

	@Test
	public void splitsAChunkStreamIntoMessagesAndFollowsTheChunkSize()
	{
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		// set chunk size 64 (chunk stream 2, type 1)
		write(in, 0x02);
		header(in, 0, 4, 0x01);
		// Four zero message stream id bytes, then the body: chunk size 64, big-endian.
		write(in, 0, 0, 0, 0, 0, 0, 0, 64);
		// a command of 100+ bytes on chunk stream 3: two chunks
		StringBuffer longArg = new StringBuffer();
		// Grows to 90 characters, so the command body is over 64 bytes and must be split.
		while (longArg.length() < 90)
			longArg.append("abcdefghij");
		byte[] body1 = command("first", longArg.toString());
		write(in, 0x03);
		header(in, 1000, body1.length, 0x14);
		write(in, 0, 0, 0, 0);
		// Only 64 bytes fit in the first chunk; 0xC3 (type 3, no header) on chunk stream 3 carries
		// the rest.
		in.write(body1, 0, 64);
		write(in, 0xC3);
		in.write(body1, 64, body1.length - 64);
		// chunk stream 8, stream 1: full header, then delta headers (type 1 with an AMF3 command, type 2)
		byte[] body2 = command("second", null);
		write(in, 0x08);
		header(in, 500, body2.length, 0x14);
		// The message stream id is little-endian, so 1, 0, 0, 0 is stream 1.
		write(in, 1, 0, 0, 0);
		in.write(body2, 0, body2.length);
		byte[] body3 = command("third", null);
		// 0x48 is a type 1 header on chunk stream 8: a timecode delta of 40 with a new length and
		// type, keeping stream 1, so the time is 500 + 40 = 540.
		write(in, 0x48);
		header(in, 40, body3.length + 1, 0x11);
		// Type 0x11 bodies carry one leading zero byte before the command, which is why the length
		// is body3.length + 1.
		write(in, 0);
		in.write(body3, 0, body3.length);
		// 0x88 is a type 2 header: only a delta of 20, with length and type kept from the last
		// message, so the next 0 is the body's leading byte and the time is 540 + 20 = 560.
		write(in, 0x88, 0, 0, 20, 0);
		in.write(body3, 0, body3.length);
		// chunk stream 70 (two byte id) with an extended timecode
		byte[] body4 = command("fourth", null);
		// 0x00 marks a two byte chunk stream id stored as the id minus 64, so 6 means 70.
		write(in, 0x00, 70 - 64);
		header(in, 0xFFFFFF, body4.length, 0x14);
		// Timecode 0xFFFFFF means the real one follows the header in 4 bytes; after the zero
		// stream id, 01 00 00 00 gives 0x1000000.
		write(in, 0, 0, 0, 0, 1, 0, 0, 0);
		in.write(body4, 0, body4.length);

		Client client = newClient();
		List<RequestFunction> functions = decode(client, in.toByteArray());
		assertEquals(64, client.getReceiveChunkSize());
		// Five messages, because third is sent twice.
		assertEquals(5, functions.size());

		String[] names = {"first", "second", "third", "third", "fourth"};
		int[] types = {0x14, 0x14, 0x11, 0x11, 0x14};
		int[] srcs = {0, 1, 1, 1, 0};
		long[] timecodes = {1000, 500, 540, 560, 0x1000000};
		int[] chunkStreams = {3, 8, 8, 8, 70};
		for (int i = 0; i < functions.size(); i++)
		{
			RequestFunction function = functions.get(i);
			assertFalse(function.isPartial());
			assertEquals(names[i], function.getMessage().getString(0));
			assertEquals(types[i], function.getType());
			assertEquals(srcs[i], function.getSrc());
			assertEquals(timecodes[i], function.getTimecode());
			assertEquals(chunkStreams[i], function.getWmsNumber());
		}
		// Index 2 is the argument after the name and the 0.0, and it comes back whole across both
		// chunks.
		assertEquals(longArg.toString(), functions.get(0).getMessage().getString(2));

		// a message cut off in the middle is finished by the next read
		byte[] all = in.toByteArray();
		Client client2 = newClient();
		// The set chunk size message takes 16 bytes and first's header 12 more, so byte 60 falls
		// inside first's opening 64 byte chunk and nothing is complete yet.
		List<RequestFunction> part1 = decode(client2, java.util.Arrays.copyOfRange(all, 0, 60));
		List<RequestFunction> part2 = decode(client2, java.util.Arrays.copyOfRange(all, 60, all.length));
		assertEquals(0, part1.size());
		assertEquals(5, part2.size());
		assertEquals(longArg.toString(), part2.get(0).getMessage().getString(2));
	}

	@Test
	public void responseEncoderBytesDecodeBackToTheMessage() throws Exception
	{
		Client sender = newClient();
		ResponseFunction response = new ResponseFunction(sender);
		response.createDefaultMessage("notice", 0);
		AMFDataObj info = new AMFDataObj();
		StringBuffer description = new StringBuffer();
		while (description.length() < 300)
			description.append("text ");
		info.put("text", description.toString());
		response.addBody(info);
		response.setSrc(1);
		response.setTimecode(1234);

		RtmpResponseMessage responseMessage = new RtmpResponseMessage(VHOSTNAME);
		responseMessage.setSendHeader(false);
		response.write(responseMessage.getOutputStream(), true, 128);

		final List<ByteBuffer> written = new ArrayList<ByteBuffer>();
		// The output sink only collects buffers; exactly one is expected, holding the whole
		// encoded message.
		new RtmpResponseEncoder().encodeExpand(null, responseMessage, new ProtocolEncoderOutput()
		{
			public void write(ByteBuffer buf)
			{
				written.add(buf);
			}

			public void mergeAll()
			{
			}

			public WriteFuture flush()
			{
				return null;
			}
		});
		assertEquals(1, written.size());
		byte[] bytes = new byte[written.get(0).remaining()];
		written.get(0).get(bytes);

		List<RequestFunction> functions = decode(newClient(), bytes);
		assertEquals(1, functions.size());
		RequestFunction function = functions.get(0);
		assertEquals(0x14, function.getType());
		assertEquals(1, function.getSrc());
		assertEquals(1234, function.getTimecode());
		AMFDataList message = function.getMessage();
		assertEquals("notice", message.getString(0));
		// The added body object reads back at index 3 with the long text whole.
		assertEquals(description.toString(), message.getObject(3).getString("text"));
	}

	// the client's view of the handshake: its key, and the server's key
	private static final byte[] CLIENT_KEY_SHORT = bytes(new int[] {0x47, 0x65, 0x6e, 0x75, 0x69, 0x6e, 0x65, 0x20, 0x41, 0x64, 0x6f, 0x62, 0x65, 0x20, 0x46, 0x6c, 0x61, 0x73, 0x68, 0x20, 0x50, 0x6c, 0x61, 0x79, 0x65, 0x72, 0x20, 0x30, 0x30, 0x31});
	private static final byte[] SERVER_KEY_SHORT = bytes(new int[] {0x47, 0x65, 0x6e, 0x75, 0x69, 0x6e, 0x65, 0x20, 0x41, 0x64, 0x6f, 0x62, 0x65, 0x20, 0x46, 0x6c, 0x61, 0x73, 0x68, 0x20, 0x4d, 0x65, 0x64, 0x69, 0x61, 0x20, 0x53, 0x65, 0x72, 0x76, 0x65, 0x72, 0x20, 0x30, 0x30, 0x31});
	/**
	 * Appended to a short key by fullKey; the short keys sign C1 and S1, and the full server key
	 * is used to derive S2's key.
	 */
	private static final int[] KEY_TAIL = {0xf0, 0xee, 0xc2, 0x4a, 0x80, 0x68, 0xbe, 0xe8, 0x2e, 0x00, 0xd0, 0xd1, 0x02, 0x9e, 0x7e, 0x57,
		0x6e, 0xec, 0x5d, 0x2d, 0x29, 0x80, 0x6f, 0xab, 0x93, 0xb8, 0xe6, 0x36, 0xcf, 0xeb, 0x31, 0xae};

	private static byte[] bytes(int[] values)
	{
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			bytes[i] = (byte)values[i];
		return bytes;
	}

	private static byte[] fullKey(byte[] shortKey)
	{
		byte[] key = new byte[shortKey.length + KEY_TAIL.length];
		System.arraycopy(shortKey, 0, key, 0, shortKey.length);
		for (int i = 0; i < KEY_TAIL.length; i++)
			key[shortKey.length + i] = (byte)KEY_TAIL[i];
		return key;
	}

	/**
	 * Finds where the 32 byte digest sits in a 1536 byte block: scheme 0 sums the 4 bytes at 8 and
	 * scheme 1 those at 772, then adds 12 or 776 to the sum mod 728, so bytes 1, 2, 3, 4 in scheme
	 * 0 give 10 + 12 = 22.
	 */
	private static int digestOffset(byte[] block, int base, int scheme)
	{
		int pos = base + (scheme == 0 ? 8 : 772);
		int sum = (block[pos] & 0xFF) + (block[pos + 1] & 0xFF) + (block[pos + 2] & 0xFF) + (block[pos + 3] & 0xFF);
		return sum % 728 + (scheme == 0 ? 12 : 776);
	}

	/**
	 * Returns the 1504 bytes of the block with the 32 digest bytes at offset cut out, which is
	 * what each HMAC covers.
	 */
	private static byte[] withoutDigest(byte[] block, int base, int offset)
	{
		byte[] message = new byte[1536 - 32];
		System.arraycopy(block, base, message, 0, offset);
		System.arraycopy(block, base + offset + 32, message, offset, 1536 - offset - 32);
		return message;
	}

	private static byte[] serve(byte[] c0c1)
	{
		Client client = newClient();
		RtmpRequestMessage request = new RtmpRequestMessage(new RtmpSessionInfo(false, ""), VHOSTNAME, 1, false);
		request.setType(RtmpRequestMessage.REQTYPE_SEND);
		request.setClientId(client.getClientId());
		request.setBody(ByteBuffer.wrap(c0c1));
		request.setContentLength(c0c1.length);
		RtmpResponseMessage response = new RtmpResponseMessage(VHOSTNAME);
		// service reads C0+C1 from the request body and puts S0, S1 and S2 in the response body.
		RTMPRequestAdapter.service(request, response);
		ByteBuffer body = response.getBody();
		byte[] bytes = new byte[body.remaining()];
		body.get(bytes);
		return bytes;
	}

	@Test
	public void answersAPlainC1WithItsEcho()
	{
		byte[] c0c1 = new byte[1 + 1536];
		new Random(1).nextBytes(c0c1);
		c0c1[0] = 0x03;
		// Bytes 1 to 8 of the block are zeroed; with nothing in bytes 5 to 8 the server answers
		// with an S2 equal to C1.
		for (int i = 1; i < 9; i++)
			c0c1[i] = 0;

		byte[] answer = serve(c0c1);
		assertEquals(1 + 1536 + 1536, answer.length);
		assertEquals(0x03, answer[0]);
		byte[] s2 = java.util.Arrays.copyOfRange(answer, 1 + 1536, answer.length);
		assertArrayEquals(java.util.Arrays.copyOfRange(c0c1, 1, c0c1.length), s2);
	}

	@Test
	public void answersADigestC1WithDigestsTheClientAccepts()
	{
		for (int scheme = 0; scheme < 2; scheme++)
		{
			byte[] c0c1 = new byte[1 + 1536];
			new Random(scheme).nextBytes(c0c1);
			c0c1[0] = 0x03;
			// Non-zero bytes 5 to 8 make the server look for a client digest.
			c0c1[5] = 9;
			c0c1[6] = 0;
			c0c1[7] = 124;
			c0c1[8] = 2;
			// The digest is an HMAC, keyed with the short client key, over the block without its
			// digest bytes; it is then written at its offset.
			int clientOffset = digestOffset(c0c1, 1, scheme);
			byte[] clientDigest = RequestConnectHandshake.hmacSHA256(withoutDigest(c0c1, 1, clientOffset), CLIENT_KEY_SHORT, CLIENT_KEY_SHORT.length);
			System.arraycopy(clientDigest, 0, c0c1, 1 + clientOffset, 32);

			byte[] answer = serve(c0c1);
			assertEquals(1 + 1536 + 1536, answer.length);
			assertEquals(0x03, answer[0]);

			// S1: signed with the server key at the scheme 0 place
			int serverOffset = digestOffset(answer, 1, 0);
			byte[] s1Digest = RequestConnectHandshake.hmacSHA256(withoutDigest(answer, 1, serverOffset), SERVER_KEY_SHORT, SERVER_KEY_SHORT.length);
			assertArrayEquals(s1Digest, java.util.Arrays.copyOfRange(answer, 1 + serverOffset, 1 + serverOffset + 32));
			// S1 carries non-zero bytes after its time field.
			assertTrue(answer[5] != 0);

			// S2: its last 32 bytes are signed with a key made from the client's digest
			byte[] serverKey = fullKey(SERVER_KEY_SHORT);
			byte[] s2Key = RequestConnectHandshake.hmacSHA256(clientDigest, serverKey, serverKey.length);
			byte[] s2 = java.util.Arrays.copyOfRange(answer, 1 + 1536, answer.length);
			// The HMAC covers S2's first 1504 bytes.
			byte[] s2Digest = RequestConnectHandshake.hmacSHA256(java.util.Arrays.copyOfRange(s2, 0, 1536 - 32), s2Key, s2Key.length);
			assertArrayEquals(s2Digest, java.util.Arrays.copyOfRange(s2, 1536 - 32, 1536));
		}
	}
}
