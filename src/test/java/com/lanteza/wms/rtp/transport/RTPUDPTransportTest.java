/*
 * Exercises the UDP side of RTP. A unicast transport on a loopback port, a sender and the Echo
 * handler run a round trip, then the test checks that unbinding frees the port. It also covers
 * even/odd port pair allocation in UDPPortManager, two multicast listeners and three bind paths on
 * a port another socket already holds. Echo records the session passed to sessionOpened and uses
 * it to answer in handleMessage, so a message only gets an answer after the session has been
 * opened.
 */
package com.lanteza.wms.rtp.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.ApplicationTestSupport;
import com.lanteza.wms.rtp.RTPTestSupport;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.transport.udp.UnicastIncoming;
import com.lanteza.wms.vhost.IVHost;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

/**
 * RTP over UDP: a transport bound on a loopback port hands the datagrams sent to it to its handler, and
 * answers through the session it opened; the UDP port pairs RTP sessions take.
 */
public class RTPUDPTransportTest
{
	/**
	 * Handler that stores the last opened session, copies each received buffer, writes the copy
	 * back to its source address and releases receivedLatch once.
	 */
	static class Echo implements IUDPMessageHandler
	{
		IUDPTransportSession session = null;
		byte[] received = null;
		CountDownLatch receivedLatch = new CountDownLatch(1);

		public void sessionOpened(IUDPTransportSession session)
		{
			this.session = session;
		}

		public void sessionClosed(IUDPTransportSession session)
		{
		}

		public void handleMessage(SocketAddress address, Object msg)
		{
			ByteBuffer buffer = (ByteBuffer)msg;
			// The message is a MINA ByteBuffer; only the bytes from its position to its limit are
			// copied.
			received = new byte[buffer.remaining()];
			buffer.get(received);
			session.write(received, 0, received.length, address);
			receivedLatch.countDown();
		}
	}

	/**
	 * Binds an ephemeral loopback port to learn a number, then closes the socket so the test can
	 * bind that port itself.
	 */
	private static int freePort() throws Exception
	{
		DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	@Test
	public void loopbackPacketsReachTheHandlerAndAreAnswered() throws Exception
	{
		int port = freePort();
		RTPUDPTransport transport = new RTPUDPTransport();
		Echo echo = new Echo();
		InetSocketAddress bound = transport.bind(new RTPUDPDatagramConfig(), echo, "127.0.0.1", port, null, 0, 1);
		assertEquals(port, bound.getPort());

		DatagramSocket sender = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		sender.setSoTimeout(5000);
		try
		{
			byte[] packet = RTPTestSupport.rtp(97, true, 7, 90000, 0x01020304L, RTPTestSupport.bytes(300, 9), 0, 300);
			// Resends up to 50 times with 100 ms waits, so a datagram dropped or sent before the
			// listener runs does not fail the test; the loop stops as soon as the latch reaches
			// zero.
			for (int i = 0; i < 50 && echo.receivedLatch.getCount() > 0; i++)
			{
				sender.send(new DatagramPacket(packet, packet.length, bound.getAddress(), port));
				echo.receivedLatch.await(100, TimeUnit.MILLISECONDS);
			}
			assertArrayEquals(packet, echo.received);

			DatagramPacket answer = new DatagramPacket(new byte[2048], 2048);
			// Blocks for at most the 5000 ms socket timeout and throws SocketTimeoutException if
			// no answer comes.
			sender.receive(answer);
			assertEquals(packet.length, answer.getLength());
			// The answer's source port equals the bound port, so the session wrote back through
			// the bound socket.
			assertEquals(port, answer.getPort());
		}
		finally
		{
			sender.close();
			transport.unbindAll();
		}

		// the port is free again once the listener has stopped
		boolean rebound = false;
		// Retries a bind for up to about five seconds, because the listener may still hold the
		// socket just after unbindAll returns.
		for (int i = 0; i < 50 && !rebound; i++)
		{
			try
			{
				new DatagramSocket(port, InetAddress.getByName("127.0.0.1")).close();
				rebound = true;
			}
			catch (Exception e)
			{
				Thread.sleep(100);
			}
		}
		assertTrue(rebound);
	}

	@Test
	public void portPairsAreEvenAndHandedOutOnce() throws Exception
	{
		UDPPortManager portManager = new UDPPortManager();
		// OR-ing with 1 makes the starting port odd, for example 40001, so the assertions below
		// cover a start that cannot begin a pair.
		portManager.setDatagramStaringPort(freePort() | 1);

		int first = portManager.acquireUDPPortPair();
		int second = portManager.acquireUDPPortPair();
		assertEquals(0, first % 2);
		// The pair may start at the even port just below an odd starting port, hence the minus
		// one.
		assertTrue(first >= portManager.getDatagramStartingPort() - 1);
		assertTrue(second != first);
		// The odd partner of an auto-assigned pair counts as auto-assigned too.
		assertTrue(portManager.isPortAutoAssigned(first + 1));

		// a port asked for by number is refused while its pair is taken, unless ports are shared
		assertEquals(-1, portManager.acquireUDPPortPair(first + 1));
		portManager.setDatagramPortSharing(true);
		assertEquals(first + 1, portManager.acquireUDPPortPair(first + 1));
		portManager.setDatagramPortSharing(false);

		portManager.releaseUDPPortPair(first);
		assertEquals(first, portManager.acquireUDPPortPair(first));
		assertTrue(!portManager.isPortAutoAssigned(first));
		// An odd port expands to its even base and itself, for example 40003 to {40002, 40003}.
		assertArrayEquals(new int[]{first, first + 1}, portManager.expandToPortPair(first + 1));
	}

	@Test
	public void sendOnlyMulticastListenerStopsAndClosesItsSessionOnUnbind() throws Exception
	{
		final CountDownLatch closed = new CountDownLatch(1);
		RTPMulticastListener listener = new RTPMulticastListener();
		// The handler overrides only sessionClosed, so closed counts the session closing on
		// unbind.
		listener.bind(new RTPUDPDatagramConfig(), null, new Echo()
		{
			public void sessionClosed(IUDPTransportSession session)
			{
				closed.countDown();
			}
		}, "239.1.2.3", freePort(), 2);
		listener.start();
		Thread.sleep(100);

		listener.unbind();
		listener.join(5000);
		assertTrue(!listener.isAlive());
		// A zero timeout only checks the count, so the session must already be closed once join
		// returns.
		assertTrue(closed.await(0, TimeUnit.MILLISECONDS));
	}

	@Test
	public void multicastGroupListenerHandsTheGroupsPacketsToItsHandler() throws Exception
	{
		int port = freePort();
		final CountDownLatch handled = new CountDownLatch(1);
		// Unlike RTPMulticastListener, the port is given at construction and the group and handler
		// at bind.
		RTPMulticastListener2 listener = new RTPMulticastListener2(new RTPUDPDatagramConfig(), port, null);
		listener.bind("239.1.2.5", new Echo()
		{
			public void handleMessage(SocketAddress address, Object msg)
			{
				handled.countDown();
			}
		});
		listener.start();

		MulticastSocket sender = new MulticastSocket();
		try
		{
			byte[] packet = RTPTestSupport.rtp(97, true, 7, 90000, 0x01020304L, RTPTestSupport.bytes(100, 9), 0, 100);
			for (int i = 0; i < 50 && handled.getCount() > 0; i++)
			{
				sender.send(new DatagramPacket(packet, packet.length, InetAddress.getByName("239.1.2.5"), port));
				handled.await(100, TimeUnit.MILLISECONDS);
			}
			// A count of zero means at least one datagram sent to the group reached handleMessage.
			assertEquals(0, handled.getCount());
		}
		finally
		{
			sender.close();
			// The listener is unbound before it is told to quit, then joined so its thread does
			// not outlive the test.
			listener.unbindAll();
			listener.quit();
			listener.join(5000);
		}
	}

	@Test
	public void portThatAnotherSocketHoldsIsNotHandedOutAsBound() throws Exception
	{
		IVHost vhost = ApplicationTestSupport.appInstance("rtpbind").getVHost();
		// Port 0 binds an ephemeral port on the wildcard address; it stays held until the finally
		// block.
		DatagramSocket taken = new DatagramSocket(0);
		int port = taken.getLocalPort();
		try
		{
			RTPUDPTransportMina transport = new RTPUDPTransportMina();
			transport.setRTPContext(vhost.getRTPContext());
			// Each bind below meets the held port; a null result, or no opened session, is how
			// each one reports the failure rather than throwing.
			assertNull(transport.bind(new RTPUDPDatagramConfig(), new Echo(), null, port, null, 0, 1));

			UnicastIncoming incoming = new UnicastIncoming();
			incoming.init(1, vhost);
			assertNull(incoming.bind(new RTPUDPDatagramConfig(), new Echo(), null, port));

			UDPPortSharingManager sharingManager = new UDPPortSharingManager();
			sharingManager.init(Server.getInstance());
			UDPTransportShared shared = new UDPTransportShared();
			shared.setRTPContext(vhost.getRTPContext());
			shared.init(sharingManager, false);
			Echo handler = new Echo();
			sharingManager.bind(shared, new InetSocketAddress(port), handler, null, new RTPUDPDatagramConfig());
			// sessionOpened never ran, so the shared transport opened no session for the taken
			// port.
			assertNull(handler.session);
		}
		finally
		{
			taken.close();
		}
	}
}
