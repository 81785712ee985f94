/*
 * Starts a JDK HttpServer on loopback that records the request method and answers "done", then
 * calls HTTPUtils with the DELETE method. The test checks both the body that came back and the
 * method the server saw; the server is stopped in finally even when an assertion fails.
 */
package com.lanteza.util;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;

public class HTTPUtilsTest
{
	// the request goes out with the method the caller names
	@Test
	public void requestUsesTheGivenMethod() throws Exception
	{
		// The handler runs on the server's thread, so it records the method into this builder for
		// the test thread to read after the call returns.
		final StringBuilder method = new StringBuilder();
		// Port 0 lets the system pick a free port, and the URL below reads the port back from the
		// server's bound address.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			method.append(exchange.getRequestMethod());
			byte[] body = "done".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try
		{
			String url = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/item";
			assertEquals("done", new String(HTTPUtils.HTTPRequestToByteArray(url, "DELETE", null, null)));
			assertEquals("DELETE", method.toString());
		}
		finally
		{
			// A delay of 0 stops the server at once, so no port or thread stays behind between
			// tests.
			server.stop(0);
		}
	}
}
