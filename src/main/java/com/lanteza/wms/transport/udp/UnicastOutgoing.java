/*
 * Opens outgoing UDP sessions and spreads them over a fixed number of lazily created MINA
 * DatagramConnectors. init must run first to size the slots and take the vhost's transport
 * executor. connect picks a connector with the same load rule as the incoming side, builds a
 * per-connection config with manual threading and an executor filter, starts the connect, and
 * records the connection. disconnect marks the connection closed and closes its session. Counts
 * and the connection list are changed only under lock.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastOutgoing implements IUDPTransportOutgoing
{
	public static int MINCONNECTIONS = 20; 
	private IVHost vhost = null;
	private int connectorCount = -1;
	private ConnectorHolder[] connectorHolders = null;
	private List<UnicastOutgoingConnection> connections = new ArrayList<UnicastOutgoingConnection>();
	private Object lock = new Object();
	private Executor executor = null;
	private long connectionCount = 0;

	public void init(int connectorCount, IVHost vhost)
	{
		this.connectorCount = connectorCount;
		connectorHolders = new ConnectorHolder[connectorCount];
		this.vhost = vhost;
		this.executor = vhost.getTransportThreadPool().getExecutor();
	}
	
	/**
	 * The first empty slot gets a new connector; otherwise the first connector with fewer than
	 * MINCONNECTIONS is used, else the least loaded. Counts 20, 21, 25 pick index 0. Callers must
	 * hold lock.
	 */
	private final int selectConnectorIndex()
	{
		int connectorIndex = 0;
		int minCount = Integer.MAX_VALUE;
		
		for(int i = 0; i < connectorHolders.length; i++)
		{
			if(connectorHolders[i] == null)
			{
				connectorHolders[i] = new ConnectorHolder(new DatagramConnector(executor));
				connectorIndex = i;
				break;
			}
			
			if(connectorHolders[i].count < MINCONNECTIONS)
			{
				connectorIndex = i;
				break;
			}
			
			if(connectorHolders[i].count < minCount)
			{
				minCount = connectorHolders[i].count;
				connectorIndex = i;
			}
		}
				
		return connectorIndex;
	}
	
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String remoteHost, int remotePort)
	{
		UnicastOutgoingConnection handlerAdapter = null;
		
		try
		{
			synchronized(lock)
			{
				int connectorIndex = selectConnectorIndex();
				ConnectorHolder ch = connectorHolders[connectorIndex];
	
				InetSocketAddress remoteAddr = null;
				// A null host gives an address built from the port alone.
				if(remoteHost == null)
					remoteAddr = new InetSocketAddress(remotePort);
				else
					remoteAddr = new InetSocketAddress(remoteHost, remotePort);
				
				DatagramConnectorConfig connectionConfig = new DatagramConnectorConfig();
				// Manual threading plus the executor filter runs session events on the vhost
				// executor.
				connectionConfig.setThreadModel(ThreadModel.MANUAL);
				connectionConfig.getFilterChain().addLast(Base64.getChars("", -9 - 63), new ExecutorFilter(new ExecutorExecutor(executor)));

				connectionConfig.setSessionRecycler(new ExpiringSessionRecycler(0));
	
				IoSessionConfig sessionConfig = connectionConfig.getSessionConfig();
				if(config != null && sessionConfig instanceof DatagramSessionConfig)
				{
					config.configureSessionConfig((DatagramSessionConfig)sessionConfig);
				}
				
				// No message handler is attached here, unlike the incoming side.
				RTPUDPHandler rtpHandler = new RTPUDPHandler(null, remoteAddr, null);
				// connect does not wait on the future, so the connection is recorded and counted
				// as soon as the attempt starts.
				ConnectFuture future = ch.connector.connect(remoteAddr, rtpHandler, connectionConfig);
				
				handlerAdapter = new UnicastOutgoingConnection(this, ch.connector, connectorIndex, rtpHandler, future);	
				connections.add(handlerAdapter);
				ch.count++;
				connectionCount++;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.getChars("", 24 - 30) + e.toString());
			e.printStackTrace();
		}
		
		// Returns null when an exception occurred before the adapter was created.
		return handlerAdapter;
	}
	
	public void disconnect(IUDPTransportOutgoingConnection conn)
	{
		IoSession session = null;
		UnicastOutgoingConnection handlerAdapter = null;
		
		try
		{
			synchronized(lock)
			{
				if(conn instanceof UnicastOutgoingConnection)
				{
					// Untracked or already-disconnected connections are ignored, so counts fall
					// only once per connection.
					if(connections.contains(conn))
					{
						handlerAdapter = (UnicastOutgoingConnection)conn;
						int connectorIndex = handlerAdapter.connectorIndex;
						connectorHolders[connectorIndex].count--;
						connectionCount--;
						// The session is taken from the future while the lock is held, then closed
						// after the lock is released.
						session = handlerAdapter.connectFuture.getSession();
						connections.remove(handlerAdapter);
					}
				}
			}
			
			if(handlerAdapter != null)
			{
				// isOpen is cleared under the connection's own monitor; the session is closed only
				// if the future produced one.
				synchronized(handlerAdapter)
				{
					handlerAdapter.isOpen = false;
					if(session != null)
						session.close();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.getChars("", 83 - 44) + e.toString());
			e.printStackTrace();
		}
	}
	
	public long getConnectionCount()
	{
		synchronized(lock)
		{
			return connectionCount;
		}
		
	}

	class ConnectorHolder
	{
		public DatagramConnector connector = null;
		public int count = 0;
		
		public ConnectorHolder(DatagramConnector connector)
		{
			this.connector = connector;
		}
	}
}
