/*
 * Checks start-up behaviour in three independent tests: a full startServer stops inside
 * ApplicationUtils.gs and leaves no streams or vhosts behind; a vhost bound on a loopback host
 * port accepts connections until stopServer; and the command interface answers an unsigned request
 * with 404. The TemporaryFolder rule gives each test its own fresh home directory.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The start up to the licence gate, and the server's own objects built behind it
 */
public class ServerStartTest
{
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	private static int freePort() throws Exception
	{
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	private static HostPort loopbackHostPort(int port)
	{
		// as the vhost config loader sets one up
		HostPort hostPort = new HostPort();
		hostPort.setIpAddress("127.0.0.1");
		hostPort.setPort(port);
		return hostPort;
	}

	@Test
	public void startStopsAtLicenceGate() throws Exception
	{
		Bootstrap.init(home.getRoot().getPath(), null, null);
		// decodeSS rejects this sample key.
		assertFalse(Server.decodeSS("ABCDE-FGHIJ-KLMNO-PQRST-UVWXY-Z0123-45678"));
		Throwable stop = null;
		try
		{
			Server.getInstance().startServer();
		}
		catch (Throwable t)
		{
			stop = t;
		}
		assertNotNull("the start passed the licence gate", stop);
		boolean atGate = false;
		// The stack trace must contain a frame in ApplicationUtils.gs, which separates a stop at
		// the gate from a failure earlier in the start.
		for (StackTraceElement e : stop.getStackTrace())
			atGate |= e.getClassName().equals(ApplicationUtils.class.getName()) && e.getMethodName().equals("gs");
		assertTrue("the start stopped before the licence gate: " + stop, atGate);
		// After the stop, no stream info, no passed check and no vhost are left behind.
		assertTrue(MediaStreamBase.sinfo.isEmpty());
		assertFalse(ApplicationUtils.isGood());
		assertTrue(VHostSingleton.getVHostNames().isEmpty());
	}

	@Test
	public void hostPortAcceptsUntilServerStops() throws Exception
	{
		File vhostHome = home.newFolder("vhost");
		Bootstrap.init(home.getRoot().getPath(), null, null);
		Server server = Server.getInstance();
		server.startThreadPools();
		VHostSingleton.setServer(server);
		IVHost vhost = VHostSingleton.getInstance("hostPortTest", true);
		VHostSingleton.init("hostPortTest", vhostHome.getPath());

		int port = freePort();
		// The host port is added to the vhost's list before bindVHost, which binds the ports in
		// that list.
		vhost.getHostPortsList().add(loopbackHostPort(port));
		server.bindVHost(vhost);

		Socket socket = new Socket("127.0.0.1", port);
		assertTrue(socket.isConnected());
		socket.close();

		server.stopServer();
		assertFalse(VHostSingleton.getVHostNames().contains("hostPortTest"));
		// the listening socket closes once the acceptor's selector deregisters it
		boolean refused = false;
		// Tries up to 40 times, with a 50 ms pause after each connection that is still accepted; a
		// ConnectException means the port is closed.
		for (int i = 0; i < 40 && !refused; i++)
		{
			try
			{
				new Socket("127.0.0.1", port).close();
				Thread.sleep(50);
			}
			catch (ConnectException e)
			{
				refused = true;
			}
		}
		assertTrue("host port still bound after the server stopped", refused);
	}

	@Test
	public void commandInterfaceRefusesUnsignedRequest() throws Exception
	{
		Server server = Server.getInstance();
		server.startThreadPools();
		int port = freePort();
		// The host port has to be set before startCommandInterface, which listens on it.
		server.setCommandInterfaceHostPort(loopbackHostPort(port));
		server.startCommandInterface();

		Socket socket = new Socket("127.0.0.1", port);
		try
		{
			socket.setSoTimeout(10000);
			OutputStream os = socket.getOutputStream();
			// The request carries only a vhost parameter and no signature.
			os.write("GET /?vhost=_defaultVHost_ HTTP/1.1\r\nContent-Length: 0\r\n\r\n".getBytes("US-ASCII"));
			os.flush();
			InputStream is = socket.getInputStream();
			StringBuffer line = new StringBuffer();
			int b;
			// Reads up to the first LF; the CR left at the end of the line does not affect the
			// second field, the status code.
			while ((b = is.read()) >= 0 && b != '\n')
				line.append((char)b);
			// status line: protocol SP code SP reason
			assertEquals("404", line.toString().split(" ", -1)[1]);
		}
		finally
		{
			socket.close();
		}
	}
}
