/*
 * Binds RTP over UDP through MINA, as a connector when direction is 2 and as an acceptor
 * otherwise, using pooled connectors and acceptors from the context's UDPTransportManager. bind
 * first reserves the address through acquireSocketAddress under the shared socket lock. It then
 * builds a filter chain that hands events to the executor, wraps the caller's handler in an
 * RTPUDPHandler and records it in an AcceptorHolder keyed by the requested address. unbind and
 * unbindAll remove holders, release the reservation, unbind the acceptor when there is one and
 * close every active session; the packet counters are read from the same holders.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class RTPUDPTransportMina extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Keyed by the address the caller asked for, not the possibly wildcard address actually bound.
	 * bind and unbind synchronize on the map itself.
	 */
	Map<InetSocketAddress,AcceptorHolder> acceptors = new HashMap<InetSocketAddress,AcceptorHolder>();
	
	// Tests whether a datagram socket can be bound to the given address
	private final boolean canBindAddress(InetSocketAddress socketAddress)
	{
		boolean retv = false;
		DatagramSocket s = null;
		try
		{
			// Opening and then closing a throwaway socket is the whole probe; any failure, such as
			// a non-local address or a port in use, leaves the result false.
			s = new DatagramSocket(socketAddress);
			retv = true;
		}
		catch(Exception e) {}
		
		try
		{
			if (s != null)
				s.close();
			s = null;
		}
		catch(Exception e) {}
		
		return retv;
	}
	
	public InetSocketAddress bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler handler, String bindAddress, int bindPort, String connectAddress, int connectPort, int direction)
	{
		InetSocketAddress socketAddress = null;
		if (bindAddress == null)
			socketAddress = new InetSocketAddress(bindPort);
		else
			socketAddress = new InetSocketAddress(bindAddress, bindPort);

		InetSocketAddress bindSocketAddress = socketAddress;
		boolean isReady = false;

		synchronized(getSocketLock())
		{
			// If the address is already reserved, bind logs a warning and returns null without
			// opening anything.
			if(!acquireSocketAddress(socketAddress))
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.toString(27 * 35, "")+loggingContextStr+Base64.getChars("", 119 + 122)+socketAddress.toString());
			else
			{
				// fall back to the wildcard address when the explicit address cannot be bound
				if(bindAddress!=null && !canBindAddress(bindSocketAddress))
					bindSocketAddress = new InetSocketAddress(bindPort);
				isReady = true;
			}
		}
				
		if(!isReady)
			return null;
		
		Executor executor = getExecutor();
		boolean failed = true;
		
		try
		{
			if (direction == 2)
			{
				InetSocketAddress connectSocketAddress = null;
				// With connectPort zero or negative the connect target stays null, and the log
				// line below prints a fixed text in its place.
				if(connectPort > 0)
				{
					if(connectAddress==null)
						connectSocketAddress = new InetSocketAddress(connectPort);
					else
						connectSocketAddress = new InetSocketAddress(connectAddress, connectPort);
				}
				
				DatagramConnectorConfig dcc = new DatagramConnectorConfig();
				UDPTransportUnicastConnector ttc = rtpContext.getUDPTransportManager().getNextConnector();
				// MANUAL leaves threading to the filter added next, which runs handler events on
				// the executor from the base transport.
				dcc.setThreadModel(ThreadModel.MANUAL);
				dcc.getFilterChain().addLast(Base64.getChars("", 0x171/0x3b),new ExecutorFilter(new ExecutorExecutor(executor)));
				// Sessions are tracked through the recycler owned by the pooled connector rather
				// than a new one per bind.
				dcc.setSessionRecycler(ttc.getRecycler());

				IoSessionConfig isc = dcc.getSessionConfig();
				// Datagram options are applied only when a config was given and MINA's session
				// config is the datagram kind; otherwise the defaults stay.
				if (datagramConfig!=null)
				{
					if (isc instanceof DatagramSessionConfig)
						datagramConfig.configureSessionConfig((DatagramSessionConfig)isc);	
				}

				// The adapter is given the address actually bound, which after the fallback can be
				// the wildcard rather than the requested one.
				RTPUDPHandler handlerAdapter = new RTPUDPHandler(handler, bindSocketAddress, rtpContext);

				DatagramConnector connector = ttc.getConnector();

				boolean success = true;
				String error=Base64.getChars("", 105 + 124);
				// Connect failures are caught here, so they are logged as warnings and leave
				// failed true, which later releases the reserved address.
				try
				{
					connector.connect(connectSocketAddress, bindSocketAddress,handlerAdapter, dcc);					
				}
				catch(Exception e)
				{
					success = false;
					error=e.toString();
				}
				
				if(success)
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.getChars("", -25 - 62)+loggingContextStr+Base64.getChars("", 637 / 143)+bindSocketAddress.toString()+FileChunk.toString(-54 - 58, "")+(connectSocketAddress==null ? Base64.getChars("", 100 + 55) : connectSocketAddress.toString()));
				else
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.toString(47 * 35, "")+loggingContextStr+FileChunk.toString(389 / 114, "")+bindSocketAddress.toString()+Base64.getChars("", 394 / 60)+error);

				if(success)
				{
					failed = false;
					synchronized(acceptors)
					{
						// A connector holder keeps a null acceptor, so unbind skips the acceptor
						// step and only closes sessions.
						AcceptorHolder holder = new AcceptorHolder(handlerAdapter, null, direction, bindSocketAddress);						
						acceptors.put(socketAddress, holder);					
					}
				}					
			}
			else
			{
				DatagramAcceptorConfig dac = new DatagramAcceptorConfig();				
				UDPTransportUnicastAcceptor ttc = rtpContext.getUDPTransportManager().getNextAcceptor();
				dac.setThreadModel(ThreadModel.MANUAL);
				dac.getFilterChain().addLast(Base64.getChars("", 0x69),new ExecutorFilter(new ExecutorExecutor(executor)));
				// Unbinding the acceptor then leaves sessions open, which is why unbind closes the
				// handler's active sessions itself.
				dac.setDisconnectOnUnbind(false);
				dac.setSessionRecycler(ttc.getRecycler());
				
				IoSessionConfig isc = dac.getSessionConfig();
				if (datagramConfig!=null)
				{
					if (isc instanceof DatagramSessionConfig)
						datagramConfig.configureSessionConfig((DatagramSessionConfig)isc);	    					
				}
				
				
				RTPUDPHandler handlerAdapter = new RTPUDPHandler(handler, bindSocketAddress, rtpContext);
				DatagramAcceptor acceptor = ttc.getAcceptor();

				boolean success = true;
				String error=FileChunk.toString(51 - 27, "");
				try
				{
					acceptor.bind(bindSocketAddress, handlerAdapter, dac);										
				}
				catch(Exception e)
				{
					success = false;
					error = e.toString();
				}
				
				if(success)
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.toString(53 * 63, "")+loggingContextStr+FileChunk.toString(6 + 108, "")+bindSocketAddress.toString());
				else
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.getChars("", -30 - -4)+loggingContextStr+FileChunk.toString(793 / 169, "")+bindSocketAddress.toString()+Base64.getChars("",583 / 131)+error);
			
				if(success)
				{
					failed = false;
					synchronized(acceptors)
					{
						AcceptorHolder holder = new AcceptorHolder(handlerAdapter, acceptor, direction, bindSocketAddress);
						acceptors.put(socketAddress, holder);	
					}
				}
            }

		}
		catch (Exception e)
		{
			// Any other setup failure lands here and also leaves failed true.
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(FileChunk.toString(-26 - 35, "")+loggingContextStr+Base64.getChars("", 23 - -55)+e.toString());
			e.printStackTrace();
		}
		
		// Every path that did not record a holder gives the reservation back, so a failed bind can
		// be retried on the same address.
		if(failed && socketAddress!=null)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.toString(119 - 11, "")+loggingContextStr+Base64.getChars("", 4 - 35)+socketAddress.toString());
			releaseSocketAddress(socketAddress);
		}
		
		// On success the requested address is returned, and that is the key unbind expects.
		return failed ? null : socketAddress;
	}
	
	public void unbindAll()
	{
		AcceptorHolder ah = null;
		try
		{
			// Holders are copied and the map is cleared under its lock, so teardown runs without
			// holding the lock and a concurrent bind sees an empty map.
			Map<InetSocketAddress,AcceptorHolder> tempAcceptors = new HashMap<InetSocketAddress,AcceptorHolder>();
			synchronized(acceptors)
			{
				tempAcceptors.putAll(acceptors);			
				acceptors.clear();				
			}
			
			for(InetSocketAddress socketAddress : tempAcceptors.keySet())
			{
				ah = tempAcceptors.get(socketAddress);
				if (ah != null)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.getChars("", 0x333/0xc8)+loggingContextStr+Base64.getChars("", -52 - -14)+socketAddress.toString());
					// The address is released before the socket is unbound. A teardown error is
					// swallowed so the remaining holders are still processed.
					releaseSocketAddress(socketAddress);
					
					try
					{
						if(ah.acceptor!=null)
							ah.acceptor.unbind(ah.bindAddress);
						ah.handlerAdapter.unbind();
						List<IoSession> sessions = ah.handlerAdapter.getActiveSessions();
						for(IoSession session : sessions)
							session.close();
					}
					catch(Exception e2) {}
				}			
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(FileChunk.toString(60 - 44, "")+loggingContextStr+Base64.getChars("", 29 - -15)+e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public long getReceivedPacketCount(InetSocketAddress socketAddress)
	{
		AcceptorHolder ah = null;
		long receivedPacketCount=0;
		// An address with no holder, such as one never bound or already unbound, reports zero.
		ah = acceptors.get(socketAddress);
		if (ah != null)
			receivedPacketCount = ah.handlerAdapter.getReceivedPacketCount();
		return receivedPacketCount;			
	}
	
	@Override
	public long getSentPacketCount(InetSocketAddress socketAddress)
	{
		long sentPacketCount = 0;
		AcceptorHolder ah = null;
		ah = acceptors.get(socketAddress);
		if (ah != null)
			sentPacketCount = ah.handlerAdapter.getSentPacketCount();
		return sentPacketCount;
	}
	
	public void unbind(InetSocketAddress socketAddress)
	{
		AcceptorHolder ah = null;
		synchronized(acceptors)
		{
			ah = acceptors.remove(socketAddress);
		}
		
		try
		{
			if (ah != null)
			{
				// Counts are read before teardown so the log line records the totals at the moment
				// of unbinding.
				long receivedPacketCount = ah.handlerAdapter.getReceivedPacketCount();
				long sentPacketCount = ah.handlerAdapter.getSentPacketCount();
				
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.toString(117 - 79, "")+loggingContextStr+Base64.getChars("", -43 - -52)+socketAddress.toString()+Base64.getChars("", 0xf3)+sentPacketCount+Base64.getChars("", 0x2fd/0x9b)+receivedPacketCount);
				releaseSocketAddress(socketAddress);				

				try
				{
					if(ah.acceptor!=null)
						ah.acceptor.unbind(ah.bindAddress);
					ah.handlerAdapter.unbind();
					List<IoSession> sessions = ah.handlerAdapter.getActiveSessions();
					for(IoSession session : sessions)
						session.close();
				}
				catch(Exception e2) {}
			}			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(FileChunk.toString(33 * 51, "")+loggingContextStr+FileChunk.toString(95 + 109, "")+e.toString());
			e.printStackTrace();
		}		
	}
	
	/**
	 * Ties together a bind's handler adapter, its acceptor (null for connector binds), its
	 * direction and the address actually bound, which can differ from the map key after the
	 * wildcard fallback.
	 */
	class AcceptorHolder
	{
		public RTPUDPHandler handlerAdapter = null;
		public DatagramAcceptor acceptor = null;
		public int direction = 0;
		public InetSocketAddress bindAddress = null;
		
		public AcceptorHolder(RTPUDPHandler handlerAdapter, DatagramAcceptor acceptor, int direction, InetSocketAddress bindAddress)
		{
			this.acceptor = acceptor;
			this.handlerAdapter = handlerAdapter;
			this.direction = direction;
			this.bindAddress = bindAddress;
		}						
	}
}
