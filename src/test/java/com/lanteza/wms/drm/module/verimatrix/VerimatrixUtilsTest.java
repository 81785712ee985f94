/*
 * Sets up a one-connection loopback socket server that reads a request up to its blank line. It
 * then sends headers promising 16 body bytes, sends only 4, and holds the socket open. The test
 * checks that VerimatrixUtils.httpRequest gives no response body rather than a short key. The
 * latch keeps the server thread alive until the call has returned.
 */
package com.lanteza.wms.drm.module.verimatrix;

import static org.junit.Assert.assertNull;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class VerimatrixUtilsTest
{
	@Test
	public void keyBodyCutOffByATimeoutIsNoKey() throws Exception
	{
		CountDownLatch done = new CountDownLatch(1);
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			Thread keyServer = new Thread(() -> {
				try (Socket socket = server.accept())
				{
					InputStream in = socket.getInputStream();
					// Counts consecutive matches of CR LF CR LF and restarts the count on any
					// other byte, so the loop ends exactly when the request headers end.
					for (int matched = 0; matched < 4; )
						matched = in.read() == "\r\n\r\n".charAt(matched) ? matched + 1 : 0;
					// the answer promises 16 key bytes and stops sending after 4
					OutputStream out = socket.getOutputStream();
					out.write("HTTP/1.1 200 OK\r\nContent-Length: 16\r\n\r\nabcd".getBytes(StandardCharsets.US_ASCII));
					out.flush();
					// The socket stays open, so the client sees neither the remaining 12 bytes nor
					// end of stream and can only stop by timing out.
					done.await();
				}
				catch (Exception e)
				{
				}
			});
			// As a daemon, the thread cannot keep the JVM alive if the call or the test fails
			// before the latch is released.
			keyServer.setDaemon(true);
			keyServer.start();

			VerimatrixUtils.HTTPInternalResponse response = VerimatrixUtils.httpRequest("http://127.0.0.1:" + server.getLocalPort() + "/key", "GET", 500, null, null, 1048576L);
			done.countDown();

			// The 4 bytes already received must not be returned as a body when 16 were announced.
			assertNull(response.responseBody);
		}
	}
}
