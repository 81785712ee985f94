/*
 * Starts one server and virtual host for the whole class, binds loopback host ports through
 * Server.bindHostPort, and connects plain or TLS sockets that send an RTMP C0+C1. Each test
 * expects the vhost to gain exactly one session and the client to get no handshake answer. The
 * server and vhost are static and shared by both tests, so each test unbinds the vhost's ports in
 * finally before the next one binds new ones.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Random;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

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
		// A fresh temporary directory serves as the home for Bootstrap.init and the vhost.
		File home = Files.createTempDirectory("rtmpsession").toFile();
		Bootstrap.init(home.getPath(), null, null);
		server = Server.getInstance();
		server.startThreadPools();
		VHostSingleton.setServer(server);
		// setServer has to run before getInstance, and init runs on the vhost that getInstance has
		// just created.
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
		// C0 is the version byte 3; in C1, bytes 1 to 8 are the time and zero fields, both set to
		// zero, and the rest is random from seed 7, so every run sends the same bytes.
		byte[] c0c1 = new byte[1 + 1536];
		new Random(7).nextBytes(c0c1);
		c0c1[0] = 0x03;
		for (int i = 1; i < 9; i++)
			c0c1[i] = 0;
		return c0c1;
	}

	// writes an RTMP C0+C1 and expects no answer: ServerHandler's session check stops the first message
	private static void assertSessionCheckHolds(Socket socket, int sessionsBefore) throws Exception
	{
		// The 1500 ms read timeout is the passing path: SocketTimeoutException means no answer
		// arrived.
		socket.setSoTimeout(1500);
		OutputStream os = socket.getOutputStream();
		os.write(c0c1());
		os.flush();
		try
		{
			// Any return from read fails the test, including -1 for a closed connection.
			int b = socket.getInputStream().read();
			fail("an unlicensed session got a handshake answer: " + b);
		}
		catch (SocketTimeoutException e)
		{
		}
		assertEquals(sessionsBefore + 1, ((VHost)vhost).getSessions().size());
	}

	@Test
	public void sessionCheckHoldsTheHandshakeWithoutALicence() throws Exception
	{
		HostPort hostPort = loopbackHostPort();
		// The session count is taken before connecting, so the helper can expect exactly one more.
		int sessions = ((VHost)vhost).getSessions().size();
		server.bindHostPort(vhost, hostPort);
		Socket socket = new Socket("127.0.0.1", hostPort.getPort());
		try
		{
			assertSessionCheckHolds(socket, sessions);
		}
		finally
		{
			socket.close();
			server.unbindVHost(vhost);
		}
	}

	// a host port with SSL settings speaks TLS, a plain one does not; behind TLS the session check holds as on a plain port
	@Test
	public void sslHostPortHandshakesThenTheSessionCheckHolds() throws Exception
	{
		File keyStore = new File(Files.createTempDirectory("keystore").toFile(), "ssl.jks");
		// keytool from the running JRE creates a self-signed RSA key; the store and key passwords
		// are equal, so the single password in the config opens both.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "host",
			"-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "JKS", "-keystore", keyStore.getPath(),
			"-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
		// A nonzero exit code means the keystore was not made.
		assertEquals(0, keytool.waitFor());
		HostPortSSLConfig sslConfig = new HostPortSSLConfig();
		sslConfig.setKeyStorePath(keyStore.getPath());
		sslConfig.setKeyStorePass("changeit");
		sslConfig.setKeyStoreType("JKS");
		sslConfig.setSSLProtocol("TLS");
		sslConfig.setAlgorithm(KeyManagerFactory.getDefaultAlgorithm());
		HostPort sslHostPort = loopbackHostPort();
		sslHostPort.setSSLConfig(sslConfig);
		HostPort plainHostPort = loopbackHostPort();
		server.bindHostPort(vhost, sslHostPort);
		server.bindHostPort(vhost, plainHostPort);

		SSLContext client = SSLContext.getInstance("TLS");
		// This trust manager accepts any chain, because the self-signed certificate has no issuer
		// the client could check it against.
		client.init(null, new TrustManager[] {new X509TrustManager()
		{
			public void checkClientTrusted(X509Certificate[] chain, String authType) {}
			public void checkServerTrusted(X509Certificate[] chain, String authType) {}
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		}}, null);
		int sessions = ((VHost)vhost).getSessions().size();
		SSLSocket sslSocket = (SSLSocket)client.getSocketFactory().createSocket("127.0.0.1", sslHostPort.getPort());
		SSLSocket plainSocket = null;
		try
		{
			sslSocket.setSoTimeout(3000);
			// The TLS handshake runs explicitly and must finish before any RTMP bytes are sent.
			sslSocket.startHandshake();
			assertTrue(sslSocket.getSession().isValid());
			assertSessionCheckHolds(sslSocket, sessions);

			// A TLS client against the plain port should fail the handshake with an IOException,
			// either a protocol error or the 1500 ms timeout.
			plainSocket = (SSLSocket)client.getSocketFactory().createSocket("127.0.0.1", plainHostPort.getPort());
			plainSocket.setSoTimeout(1500);
			try
			{
				plainSocket.startHandshake();
				fail("a plain host port answered a TLS handshake");
			}
			catch (IOException e)
			{
			}
		}
		finally
		{
			sslSocket.close();
			if (plainSocket != null)
				plainSocket.close();
			server.unbindVHost(vhost);
		}
	}

}
