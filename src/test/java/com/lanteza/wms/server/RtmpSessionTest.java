package com.lanteza.wms.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.FastMinaMessage;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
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

	/**
	 * What ServerHandler does with a session's first RTMP message once its session check lets it through:
	 * open the client, serve the message, write the answer's buffers as one FastMinaMessage.
	 */
	private static class BehindSessionCheck extends IoHandlerAdapter
	{
		private final HostPort hostPort;
		private final ServerHandler serverHandler;

		BehindSessionCheck(HostPort hostPort)
		{
			this.hostPort = hostPort;
			this.serverHandler = new ServerHandler(VHOSTNAME, false, hostPort, server);
		}

		public void sessionCreated(IoSession session)
		{
			serverHandler.sessionCreated(session);
		}

		public void sessionOpened(IoSession session) throws Exception
		{
			serverHandler.sessionOpened(session);
		}

		public void sessionClosed(IoSession session)
		{
			serverHandler.sessionClosed(session);
		}

		private void dispatch(RtmpRequestMessage request, RtmpResponseMessage response)
		{
			request.setVHost(vhost);
			request.setHostPort(hostPort);
			RTMPRequestAdapter.service(request, response);
		}

		public void messageReceived(IoSession session, Object obj)
		{
			RtmpRequestMessage request = (RtmpRequestMessage)obj;
			RtmpSessionInfo sessionInfo = request.getSessionInfo();
			if (sessionInfo.getClientId() <= 0)
			{
				RtmpRequestMessage open = new RtmpRequestMessage(sessionInfo, VHOSTNAME, 1, false);
				open.setType(1);
				open.setClientId(-1);
				RtmpResponseMessage opened = new RtmpResponseMessage(VHOSTNAME);
				dispatch(open, opened);
				sessionInfo.setClientId(opened.getClientId());
				Client client = (Client)((VHost)vhost).getClient(opened.getClientId());
				client.setIoSession(session);
				session.addWriteListener(client.getWriteListener());
			}
			request.setVHostName(VHOSTNAME);
			request.setClientId(sessionInfo.getClientId());
			RtmpResponseMessage response = new RtmpResponseMessage(VHOSTNAME);
			dispatch(request, response);
			if (response.getContentLength() > 0)
			{
				ByteBuffer bb = ByteBuffer.allocate(1, false);
				bb.setExtra(new FastMinaMessage(response.getBodyList(), response.getContentLength()));
				session.write(bb);
				response.clearBody();
			}
		}
	}

	@Test
	public void handshakeAnswerReachesTheSocket() throws Exception
	{
		HostPort hostPort = loopbackHostPort();
		SocketAcceptor acceptor = new SocketAcceptor(1, vhost.getTransportThreadPool().getExecutor());
		SocketAcceptorConfig acceptorConfig = new SocketAcceptorConfig();
		acceptorConfig.setThreadModel(ThreadModel.MANUAL);
		hostPort.configureSocketAcceptor(acceptorConfig);
		acceptorConfig.getFilterChain().addLast("codec", new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
		acceptor.bind(new InetSocketAddress("127.0.0.1", hostPort.getPort()), new BehindSessionCheck(hostPort), acceptorConfig);

		Socket socket = new Socket("127.0.0.1", hostPort.getPort());
		try
		{
			socket.setSoTimeout(10000);
			byte[] c0c1 = c0c1();
			OutputStream os = socket.getOutputStream();
			// C0 and C1 in two writes: the session keeps the first part until C1 is complete
			os.write(c0c1, 0, 700);
			os.flush();
			Thread.sleep(100);
			os.write(c0c1, 700, c0c1.length - 700);
			os.flush();

			byte[] answer = new byte[1 + 1536 + 1536];
			new DataInputStream(socket.getInputStream()).readFully(answer);
			assertEquals(0x03, answer[0]);
			assertArrayEquals(Arrays.copyOfRange(c0c1, 1, c0c1.length), Arrays.copyOfRange(answer, 1 + 1536, answer.length));
			socket.setSoTimeout(300);
			try
			{
				int b = socket.getInputStream().read();
				fail("bytes after S2: " + b);
			}
			catch (SocketTimeoutException e)
			{
			}
		}
		finally
		{
			socket.close();
			acceptor.unbindAll();
		}
	}
}
