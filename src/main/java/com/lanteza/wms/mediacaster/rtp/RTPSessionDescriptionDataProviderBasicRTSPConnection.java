/*
 * Keeps one lazily created MINA SocketConnector, shared by callers through getInstance, for
 * opening RTSP TCP connections. The connector and its configuration are built on first connect
 * from a HostPortConfig that enables address reuse and keep-alive. Each connect sets the timeout,
 * optionally binds the local side to a given address, blocks until the attempt completes, and
 * returns the session or null on failure.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPortConfig;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class RTPSessionDescriptionDataProviderBasicRTSPConnection
{
	static private RTPSessionDescriptionDataProviderBasicRTSPConnection instance = null;
	static private Object instanceLock = new Object();
	
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	private HostPortConfig hostPortConfig = new HostPortConfig();
	
	/**
	 * instanceLock makes the lazy creation of the single instance happen once.
	 */
	static public RTPSessionDescriptionDataProviderBasicRTSPConnection getInstance()
	{
		synchronized(instanceLock)
		{
			if (instance == null)
			{
				instance = new RTPSessionDescriptionDataProviderBasicRTSPConnection();
			}
			return instance;
		}
	}
	
	public RTPSessionDescriptionDataProviderBasicRTSPConnection()
	{
		hostPortConfig.setReuseAddress(true);
		hostPortConfig.setKeepAlive(true);
	}

	/**
	 * Creates the connector and connectorConfig together; connect relies on this call to have set
	 * connectorConfig.
	 */
	private final SocketConnector getConnector()
	{
		if (connector == null)
		{
			connector = new SocketConnector();
			
			connectorConfig = new SocketConnectorConfig();
			hostPortConfig.configureSocketConnector(connectorConfig);
		}
		return connector;
	}

	public IoSession connect(IoHandlerAdapter ioHandler, String host, int port, int connectTimeout, String imgressIP)
	{
		IoSession rtspSession = null;
		try
		{
			SocketConnector connector = getConnector();
			
			// The timeout is written to the shared config before each connect, so it applies to
			// this attempt.
			connectorConfig.setConnectTimeout(connectTimeout);
			
			ConnectFuture connFuture = null;
			// With a local address given, port 0 lets the system pick the local port.
			if (imgressIP != null)
				connFuture = connector.connect(new InetSocketAddress(host, port), new InetSocketAddress(imgressIP, 0), ioHandler, connectorConfig);
			else
				connFuture = connector.connect(new InetSocketAddress(host, port), ioHandler, connectorConfig);
			
			// join blocks until the attempt completes; a failed attempt surfaces as a
			// RuntimeIOException from getSession, which is logged and turned into a null result.
			connFuture.join();
			rtspSession = connFuture.getSession();
		}
		catch(RuntimeIOException e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPConnection.class).error(Base64.getChars("",46+55)+host+""+port+FileChunk.toString(1+18,"")+e.toString());
			rtspSession = null;
		}
		return rtspSession;
	}

	
	
}
