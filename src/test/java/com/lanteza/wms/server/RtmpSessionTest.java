package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * RTMP sessions over loopback, on the server's own acceptor set-up (Server.bindHostPort)
 */
public class RtmpSessionTest
{
	private static final String VHOSTNAME = "rtmpsession-test";

	private static Server server = null;
	private static IVHost vhost = null;

	// the server and virtual host as the start builds them behind the licence gate
	@BeforeClass
	public static void startVHost() throws Exception
	{
		File home = Files.createTempDirectory("rtmpsession").toFile();
		Bootstrap.init(home.getPath(), null, null);
		server = Server.getInstance();
		server.startThreadPools();
		VHostSingleton.setServer(server);
		vhost = VHostSingleton.getInstance(VHOSTNAME, true);
		VHostSingleton.init(VHOSTNAME, home.getPath());
		// the response buffer class, as the vhost configuration sets it
		((VHost)vhost).setByteArrayOutputStreamBaseClassPath(FasterByteArrayOutputStream.class.getName());
	}

	@AfterClass
	public static void stopVHost()
	{
		server.stopVHost(VHOSTNAME);
	}

	private static HostPort loopbackHostPort() throws Exception
	{
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		HostPort hostPort = new HostPort();
		hostPort.setIpAddress("127.0.0.1");
		hostPort.setPort(port);
		return hostPort;
	}

	private static byte[] c0c1()
	{
		byte[] c0c1 = new byte[1 + 1536];
		new Random(7).nextBytes(c0c1);
		c0c1[0] = 0x03;
		for (int i = 1; i < 9; i++)
			c0c1[i] = 0;
		return c0c1;
	}

	@Test
	public void sessionCheckHoldsTheHandshakeWithoutALicence() throws Exception
	{
		HostPort hostPort = loopbackHostPort();
		int sessions = ((VHost)vhost).getSessions().size();
		server.bindHostPort(vhost, hostPort);
		Socket socket = new Socket("127.0.0.1", hostPort.getPort());
		try
		{
			socket.setSoTimeout(1500);
			OutputStream os = socket.getOutputStream();
			os.write(c0c1());
			os.flush();
			try
			{
				int b = socket.getInputStream().read();
				fail("an unlicensed session got a handshake answer: " + b);
			}
			catch (SocketTimeoutException e)
			{
				// the session check of ServerHandler stops the first message
			}
			assertEquals(sessions + 1, ((VHost)vhost).getSessions().size());
		}
		finally
		{
			socket.close();
			server.unbindVHost(vhost);
		}
	}

}
