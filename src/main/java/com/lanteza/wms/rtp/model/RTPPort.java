/*
 * Wraps one RTP port pair for a track. It binds the in and out addresses and ports on the UDP
 * transport of the track's stream, and it acts as that transport's message handler, passing
 * received datagrams to a replaceable RTP handler. Outgoing packets are written through the
 * transport session. The transport sets the session through sessionOpened and clears it through
 * sessionClosed, so sendResponse drops packets outside that window with a debug log. setTrack must
 * come before getUDPTransport and bind, because both read the stream, vhost and application
 * instance from the track.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMinaSession;
import com.lanteza.wms.transport.udp.IUDPTransportOutgoingConnection;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;

public class RTPPort implements IUDPMessageHandler
{
	private RTPTrack track = null;
	/**
	 * The only constructor overwrites both address fields, so these initial values never reach an
	 * instance's callers.
	 */
	private String inIpAddress = Base64.getChars("", 44 - -10);
	private String outIpAddress = FileChunk.toString(17 * 55, "");
	private int inPort = -1;
	private int outPort = -1;
	private IRTPMessageHandler handler = null;
	private boolean inMulticast = false;
	private boolean outMulticast = false;
	private boolean multicast = false;
	/**
	 * Multicast time-to-live that bind hands to the transport; a change takes effect only on the
	 * next bind.
	 */
	private int ttl = 63;
	private int addressCount = 1;
	/**
	 * Address returned by the transport's bind; non-null means bound, and unbind uses it to
	 * release the port.
	 */
	private InetSocketAddress boundAddress = null;
	private IUDPTransportSession session = null;
	private IUDPTransportOutgoingConnection outgoingConnection = null;
	/**
	 * Send decision cached by sendResponse on its first call with a session; nothing in this class
	 * resets it.
	 */
	private int writeState = 0;
	/**
	 * Copied from the stream on every bind when the stream exists, so a value from setBlockUDPOut
	 * lasts only until the next bind.
	 */
	private boolean blockUDPOut = false;

	public RTPPort(String inIpAddress, int inPort, String outIpAddress, int outPort, boolean multicast)
	{
		this.inIpAddress = inIpAddress;
		this.inPort = inPort;
		this.outIpAddress = outIpAddress;
		this.outPort = outPort;
		this.multicast = multicast;

		// Both multicast flags are derived once from the constructor arguments and are not
		// recomputed.
		this.inMulticast = NetworkUtils.isAddressMulticast(this.inIpAddress);
		this.outMulticast = NetworkUtils.isAddressMulticast(this.outIpAddress);
	}

	public RTPTrack getTrack()
	{
		return track;
	}

	public void setTrack(RTPTrack _track)
	{
		this.track = _track;
	}

	public IUDPTransport getUDPTransport()
	{
		// Picks the stream's multicast or unicast transport by the constructor flag on every call,
		// and throws NullPointerException if no track is set.
		return track.getRTPStream().getUDPTransport(multicast);
	}

	public String getInIpAddress()
	{
		return this.inIpAddress;
	}

	public String getOutIpAddress()
	{
		return this.outIpAddress;
	}

	public int getInPort()
	{
		return inPort;
	}

	public int getOutPort()
	{
		return outPort;
	}

	/**
	 * Releases any earlier binding first, then gives the transport the vhost's RTP context, the
	 * TTL and an optional multicast interface before binding. serviceType 1 selects the vhost's
	 * incoming datagram config, and any other value selects the outgoing one. Any failure is
	 * logged and swallowed; boundAddress stays null when bind itself throws.
	 */
	public void bind(int serviceType)
	{
		try
		{
			if (boundAddress != null)
				unbind();
			IUDPTransport udpTransport = getUDPTransport();
			IVHost vhost = track.getVHost();

			udpTransport.setRTPContext(vhost.getRTPContext());

			udpTransport.setTimeToLive(ttl);

			InetAddress inetAddress = null;

			// A failed interface lookup only logs a warning; binding continues with inetAddress
			// null.
			try
			{
				IApplicationInstance appInstance = track.getRTPStream().getAppInstance();
				if (appInstance != null)
				{
					String interfaceIP = appInstance.getRTPProperties().getPropertyStr(FileChunk.toString(791 / 178, ""), null);
					if (interfaceIP != null)
						inetAddress = InetAddress.getByName(interfaceIP);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).warn(FileChunk.toString(120 + 24, "") + e.toString());
			}

			// Receives null when the application has no interface property or the lookup failed.
			udpTransport.setMulticastInterfaceAddress(inetAddress);

			RTPUDPDatagramConfig datagramConfig = null;

			if (serviceType == 1)
				datagramConfig = vhost.getRTPDatagramConfigIncoming();
			else
				datagramConfig = vhost.getRTPDatagramConfigOutgoing();

			RTPStream rtpStream = track.getRTPStream();
			if (rtpStream != null)
				blockUDPOut = rtpStream.isBlockUDPOut();

			boundAddress = udpTransport.bind(datagramConfig, this, inIpAddress, inPort, outIpAddress, outPort, serviceType);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(FileChunk.toString(477 / 91, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * The finally block clears boundAddress even if the transport's unbind throws, so the port
	 * always counts as unbound afterwards.
	 */
	public void unbind()
	{
		try
		{
			if (boundAddress != null)
				getUDPTransport().unbind(boundAddress);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(FileChunk.toString(11 * 19, "") + e.toString());
		}
		finally
		{
			boundAddress = null;
		}
	}

	public void shutdown()
	{
		unbind();
	}

	public synchronized IRTPMessageHandler getHandler()
	{
		return handler;
	}

	public synchronized void setHandler(IRTPMessageHandler handler)
	{
		this.handler = handler;
	}

	/**
	 * Does nothing when no outgoing connection is set; exceptions from the send are discarded.
	 */
	public void sendMessage(byte[] bufs, int start, int length)
	{
		try
		{
			if (outgoingConnection != null)
				outgoingConnection.sendMessage(bufs, start, length);
		}
		catch (Exception e)
		{}
	}

	public void sendResponse(byte buf[])
	{
		sendResponse(buf, 0, buf.length, null);
	}

	public void sendResponse(byte buf[], int start, int length)
	{
		sendResponse(buf, start, length, null);
	}

	/**
	 * Runs under the port's lock. The first call made with a session fixes writeState from the
	 * stream. A playing stream with forced RTSP interleaving gets 1, so that call and every later
	 * one return without writing. Any other stream gets -1 and writes go through. For example, a
	 * forced-interleaved play stream sets writeState 1 on the first call and then returns at
	 * writeState > 0 on every later call.
	 */
	public void sendResponse(byte buf[], int start, int length, SocketAddress socketAddress)
	{
		synchronized (this)
		{
			if (session == null)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).debug(FileChunk.toString(58 - -37, ""));
				return;
			}

			// writeState: 0 = not yet decided, 1 = interleaved only (no UDP), -1 = send over UDP
			if (writeState > 0)
			{
				return;
			}
			else if (writeState == 0)
			{
				RTPStream rtpStream = track.getRTPStream();
				if (rtpStream.isModePlay() && rtpStream.isForceRTSPInterleaved())
				{
					writeState = 1;
					return;
				}
				else
				{
					writeState = -1;

					if (blockUDPOut)
						WMSLoggerFactory.getLogger(RTPPort.class).info(Base64.getChars("", 49 * 25));
				}
			}

			try
			{
				// With writeState -1 and blockUDPOut true, every packet is dropped here; the info
				// log above fires only on the deciding call.
				if (blockUDPOut && writeState < 0)
					return;

				session.write(buf, start, length, socketAddress);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.getChars("", 19 + 94) + e.toString());
			}
		}
	}

	/**
	 * Stores the session for sendResponse. If the stream's managed delivery delay and count are
	 * both above zero and the session is the MINA type, both values are set as attributes on the
	 * underlying MINA session, with an info log naming the application context and stream.
	 */
	public synchronized void sessionOpened(IUDPTransportSession session)
	{
		this.session = session;

		if (track != null)
		{
			RTPStream rtpStream = track.getRTPStream();
			if (rtpStream != null)
			{
				int udpManagedDeliveryDelay = rtpStream.getUDPManagedDeliveryDelay();
				int udpManagedDeliveryCount = rtpStream.getUDPManagedDeliveryCount();
				if (udpManagedDeliveryDelay > 0 && udpManagedDeliveryCount > 0)
				{
					if (session instanceof RTPUDPTransportMinaSession)
					{
						IApplicationInstance appInstance = rtpStream.getAppInstance();
						if (appInstance != null)
						{
							WMSLoggerFactory.getLogger(RTPPort.class).info(FileChunk.toString(-46 - -64, "") + appInstance.getContextStr() + "" + rtpStream.getStreamName() + FileChunk.toString(59 * 31, "") + udpManagedDeliveryCount + FileChunk.toString(107 + 3, "") + udpManagedDeliveryDelay);
							RTPUDPTransportMinaSession minaSession = (RTPUDPTransportMinaSession) session;
							minaSession.session.setAttribute(Base64.getChars("", 21 - 43), new Integer(udpManagedDeliveryDelay));
							minaSession.session.setAttribute(FileChunk.toString(35 * 15, ""), new Integer(udpManagedDeliveryCount));
						}
					}
				}
			}
		}
	}

	public synchronized void sessionClosed(IUDPTransportSession session)
	{
		this.session = null;
	}

	/**
	 * The message must be a MINA ByteBuffer; any other type throws ClassCastException, which is
	 * logged. The handler gets the backing array from index 0 up to the buffer's limit.
	 */
	public void handleMessage(SocketAddress socketAddress, Object message)
	{
		try
		{
			ByteBuffer buffer = (ByteBuffer) message;
			if (handler != null)
			{
				byte[] bufs = buffer.array();
				handler.handleMessage(socketAddress, bufs, 0, buffer.limit());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(FileChunk.toString(12 - 40, "") + e.toString());
			e.printStackTrace();
		}
	}

	public boolean isInMulticast()
	{
		return inMulticast;
	}

	public boolean isOutMulticast()
	{
		return outMulticast;
	}

	public boolean isMulticast()
	{
		return multicast;
	}

	public int getTTL()
	{
		return ttl;
	}

	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}

	public int getAddressCount()
	{
		return addressCount;
	}

	public void setAddressCount(int addressCount)
	{
		this.addressCount = addressCount;
	}

	public boolean isBlockUDPOut()
	{
		return blockUDPOut;
	}

	public void setBlockUDPOut(boolean blockUDPOut)
	{
		this.blockUDPOut = blockUDPOut;
	}

}
