/*
 * Binds incoming UDP sockets and spreads them over a fixed number of MINA DatagramAcceptors, which
 * are created lazily. init must run first; it sizes the acceptor slots and takes the executor from
 * the vhost's transport thread pool. bind picks an acceptor, builds a per-bind config with manual
 * threading and an executor filter, binds (retrying on the wildcard address), and records the
 * connection. unbind reverses the bookkeeping and unbinds the address from its acceptor. The
 * connection list and all counters are changed only under lock.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastIncoming implements IUDPTransportIncoming
{
	/**
	 * Per-acceptor load below which an acceptor is reused before the least-loaded one is searched
	 * for.
	 */
	public static int MINCONNECTIONS = 20; 
	private IVHost vhost = null;
	private int connectorCount = -1;
	private ConnectorHolder[] connectorHolders = null;
	private List<UnicastIncomingConnection> connections = new ArrayList<UnicastIncomingConnection>();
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
	 * Scans slots in order: an empty slot gets a new acceptor and wins; otherwise the first
	 * acceptor with fewer than MINCONNECTIONS wins; otherwise the least loaded one. With three
	 * slots and counts 20, 25, empty, index 2 gets a new acceptor. With counts 20, 25, 22, index 0
	 * is chosen. Callers must hold lock.
	 */
	private final int selectConnectorIndex()
	{
		int connectorIndex = 0;
		int minCount = Integer.MAX_VALUE;
		
		for(int i = 0; i < connectorHolders.length; i++)
		{
			if(connectorHolders[i] == null)
			{
				connectorHolders[i] = new ConnectorHolder(new DatagramAcceptor(executor));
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
	
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig transportConfig, IUDPMessageHandler handler, String localHost, int localPort)
	{
		UnicastIncomingConnection handlerAdapter = null;
		
		try
		{
			synchronized(lock)
			{
				int connectorIndex = selectConnectorIndex();
				ConnectorHolder ch = connectorHolders[connectorIndex];
	
				InetSocketAddress localAddr = null;
				// A null host gives the wildcard address on the given port.
				if(localHost == null)
					localAddr = new InetSocketAddress(localPort);
				else
					localAddr = new InetSocketAddress(localHost, localPort);
				
				DatagramAcceptorConfig config = new DatagramAcceptorConfig();
				// Manual threading plus the executor filter hands event processing to the vhost
				// executor.
				config.setThreadModel(ThreadModel.MANUAL);
				
				config.getFilterChain().addLast(FileChunk.toString(39 * 47, ""), new ExecutorFilter(new ExecutorExecutor(executor)));
	
				IoSessionConfig sessionConfig = config.getSessionConfig();
				if(transportConfig != null && sessionConfig instanceof DatagramSessionConfig)
				{
					transportConfig.configureSessionConfig((DatagramSessionConfig)sessionConfig);
				}
				
				// Each attempt gets a handler built for the exact address being tried, so a retry
				// creates a fresh one.
				RTPUDPHandler rtpHandler = new RTPUDPHandler(handler, localAddr, null);
				boolean isBound = false;
				String bindError = Base64.getChars("", 61 * 21);
	
				try
				{
					ch.acceptor.bind(localAddr, rtpHandler, config);
					isBound = true;
				}
				catch(Exception e)
				{
					bindError = e.toString();
				}
	
				// retry on the wildcard address if binding to the given host failed
				if(!isBound && (localAddr.getAddress() != null))
				{
					localAddr = new InetSocketAddress(localAddr.getPort());
					rtpHandler = new RTPUDPHandler(handler, localAddr, null);
					try
					{
						ch.acceptor.bind(localAddr, rtpHandler, config);
						isBound = true;
					}
					catch(Exception e)
					{
						bindError = e.toString();
					}
				}
	
				if(isBound)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.getChars("", 1396 / 250) + localAddr.toString());
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.getChars("", 41 - 24) + localAddr.toString() + FileChunk.toString(57 - 7, "") + bindError);
					// A failed bind returns before anything is counted or recorded.
					return null;
				}
				
				// Counts go up only after a successful bind; they are released in unbind through
				// connectorIndex.
				handlerAdapter = new UnicastIncomingConnection(this, ch.acceptor, connectorIndex, rtpHandler);	
				connections.add(handlerAdapter);
				ch.count++;
				connectionCount++;
			}
		}
		catch(Exception e)
		{
			// An unexpected exception before the adapter exists leaves bind returning null.
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(FileChunk.toString(25 * 15, "") + e.toString());
			e.printStackTrace();
		}
		
		return handlerAdapter;
	}
	
	public void unbind(IUDPTransportIncomingConnection conn)
	{
		UnicastIncomingConnection handlerAdapter = null;
		
		try
		{
			synchronized(lock)
			{
				if(conn instanceof UnicastIncomingConnection)
				{
					// Only connections this instance still tracks are counted down, so unbinding
					// the same connection twice changes nothing the second time.
					if(connections.contains(conn))
					{
						handlerAdapter = (UnicastIncomingConnection)conn;
						int connectorIndex = handlerAdapter.connectorIndex;
						connectorHolders[connectorIndex].count--;
						connectionCount--;
						connections.remove(handlerAdapter);
					}
				}
			}
			
			if(handlerAdapter != null)
			{
				// Socket teardown happens outside the manager lock, serialized per connection.
				synchronized(handlerAdapter)
				{
					handlerAdapter.handlerAdapter.unbind();
					handlerAdapter.acceptor.unbind(handlerAdapter.getAddress());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.getChars("", -32 - 39) + e.toString());
			e.printStackTrace();
		}
	}
	
	public long getConnectionCount()
	{
		// Read under the lock so the long is never seen half-written.
		synchronized(lock)
		{
			return connectionCount;
		}
	}

	class ConnectorHolder
	{
		public DatagramAcceptor acceptor = null;
		public int count = 0;
		
		public ConnectorHolder(DatagramAcceptor acceptor)
		{
			this.acceptor = acceptor;
		}
	}

}
