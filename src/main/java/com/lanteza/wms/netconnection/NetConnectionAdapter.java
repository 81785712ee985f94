/*
 * Drives one outgoing connection each time its session has something for it. A null request means
 * the session just opened, an idle request checks ping timeouts, and any other request carries
 * received bytes. Handshake bytes are gathered until S0, S1 and S2 are all in; the remaining bytes
 * are then parsed into functions and processed, and each pass writes any queued response
 * functions. Errors are logged, not rethrown.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * The client side of an outgoing RTMP connection: sends C0/C1 when the session opens, answers S1 with C2,
 * then reads messages and writes the queued ones.
 */
public class NetConnectionAdapter
{
	private static final int HANDSHAKE_SIZE = RequestConnectHandshake.HANDSHAKE_SIZE;
	private static final SecureRandom random = new SecureRandom();

	public static void service(INetConnection connection, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		NetConnection netConnection = (NetConnection)connection;
		try
		{
			OutputStream out = response.getOutputStream();
			if (request == null)
			{
				// session opened: C0 and a plain C1
				byte[] c0c1 = new byte[1 + HANDSHAKE_SIZE];
				random.nextBytes(c0c1);
				c0c1[0] = 0x03;
				// Bytes 1 to 8 are C1's time and zero fields; a zero version asks for the plain,
				// digest-free handshake, which RequestConnectHandshake answers with an echo.
				for (int i = 1; i < 9; i++)
					c0c1[i] = 0;
				out.write(c0c1);
				netConnection.setHandshake(NetConnection.HANDSHAKE_SENT);
				return;
			}

			if (request.getType() == RtmpRequestMessage.REQTYPE_IDLE)
				connection.checkPingTimeout();
			else
			{
				byte[] data = readBody(request);
				if (netConnection.getHandshake() == NetConnection.HANDSHAKE_SENT)
				{
					byte[] leftOver = connection.getLeftOverData();
					connection.clearLeftOverData();
					// Bytes kept from an earlier short read go first.
					if (leftOver != null)
					{
						byte[] all = new byte[leftOver.length + data.length];
						System.arraycopy(leftOver, 0, all, 0, leftOver.length);
						System.arraycopy(data, 0, all, leftOver.length, data.length);
						data = all;
					}
					// S0, S1 and S2 take 1 + 2 * 1536 = 3073 bytes; a shorter read is stored and
					// the pass ends without writing queued output.
					if (data.length < 1 + 2 * HANDSHAKE_SIZE)
					{
						connection.setLeftOverData(data, 0, data.length);
						return;
					}
					// C2 echoes S1
					out.write(data, 1, HANDSHAKE_SIZE);
					netConnection.setHandshake(NetConnection.HANDSHAKE_DONE);
					INetConnectionCallResult handshakeResult = netConnection.getHandshakeResult();
					if (handshakeResult != null)
						handshakeResult.onResult(connection, null, null);

					// Bytes beyond the first 3073 are already RTMP messages: a 3100-byte read
					// leaves 27 bytes to parse.
					int used = 1 + 2 * HANDSHAKE_SIZE;
					byte[] rest = new byte[data.length - used];
					System.arraycopy(data, used, rest, 0, rest.length);
					data = rest;
				}
				if (data.length > 0)
				{
					netConnection.incrementTotalInBytes(data.length);
					List functions = new ArrayList();
					NetConnectionProcessData.processNextRequest(connection, ByteBuffer.wrap(data), 0, data.length, functions);
					NetConnectionProcessFunctions.processFunctions(connection, functions);
				}
			}

			if (connection.getRespFunctions().isPending())
			{
				// The response stream must be an IFasterByteArrayOutputStream; messages are split
				// into chunks of the send chunk size.
				int count = connection.getRespFunctions().output((IFasterByteArrayOutputStream)out, netConnection.getSendChunkSize());
				netConnection.incrementTotalOutBytes(count);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(e.toString());
		}
	}

	private static byte[] readBody(RtmpRequestMessage request)
	{
		ByteBuffer body = request.getBody();
		if (body == null)
			return new byte[0];
		byte[] data = new byte[request.getContentLength()];
		body.position(request.getHeaderLength());
		body.get(data);
		// The buffer is released once copied, so the request body is not to be used afterwards.
		body.release();
		return data;
	}
}
