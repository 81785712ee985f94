/*
 * Hands out pooled MINA acceptors and connectors in round robin, creating each pool entry lazily
 * from the vhost given to init. It also defers closing sessions to a periodic idle pass. The
 * unicast counts set the pool sizes, while the multicast counts are only stored and reported by
 * toString here. getNextAcceptor and getNextConnector share one lock; killSession and doIdle share
 * another.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public class UDPTransportManager
{
	private IVHost vhost = null;
	private int unicastIncomingProcessorCount = 2;
	private int unicastOutgoingProcessorCount = 4;
	private int multicastIncomingProcessorCount = 1;
	private int multicastOutgoingProcessorCount = 1;
	private Object lock = new Object();
	/**
	 * Grows up to unicastIncomingProcessorCount entries as getNextAcceptor is called; entries are
	 * never removed.
	 */
	private List<UDPTransportUnicastAcceptor> acceptors = new ArrayList<UDPTransportUnicastAcceptor>();
	private int acceptorIndex = 0;
	private List<UDPTransportUnicastConnector> connectors = new ArrayList<UDPTransportUnicastConnector>();
	private int connectorIndex = 0;
	
	private List<IoSession> sessionsToKill = new ArrayList<IoSession>();
	public UDPTransportManager()
	{
	}
	
	public void init(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	/**
	 * Only queues the session; it is closed on the next doIdle call.
	 */
	public void killSession(IoSession session)
	{
		synchronized(sessionsToKill)
		{
			sessionsToKill.add(session);
		}
	}

	public void doIdle()
	{
		// The queue is swapped out under its lock and the closes run afterwards, so killSession
		// callers are not blocked while sessions close. Close failures are ignored.
		List<IoSession> tempSessionsToKill = new ArrayList<IoSession>();
		synchronized (sessionsToKill)
		{
			tempSessionsToKill.addAll(sessionsToKill);
			sessionsToKill.clear();
		}

		for (IoSession session : tempSessionsToKill)
		{
			try
			{
				session.close();
			}
			catch(Exception e)
			{
				
			}
		}
		tempSessionsToKill.clear();
	}
	
	public UDPTransportUnicastAcceptor getNextAcceptor()
	{
		UDPTransportUnicastAcceptor retv = null;
		synchronized(lock)
		{
			// Example with the default count 2: the first call creates acceptor 0 and moves the
			// index to 1, the second creates acceptor 1 and wraps to 0, and the third reuses
			// acceptor 0. A count of zero makes the modulo throw ArithmeticException.
			if (acceptorIndex >= acceptors.size())
				acceptors.add(UDPTransportUnicastAcceptor.newInstance(vhost));
			retv = acceptors.get(acceptorIndex);
			acceptorIndex = (acceptorIndex+1)%unicastIncomingProcessorCount;
		}		
		return retv;
	}
	
	public UDPTransportUnicastConnector getNextConnector()
	{		
		UDPTransportUnicastConnector retv = null;
		synchronized(lock)
		{
			// Same scheme using unicastOutgoingProcessorCount, default 4, so the fifth call reuses
			// connector 0.
			if (connectorIndex >= connectors.size())
				connectors.add(UDPTransportUnicastConnector.newInstance(vhost));
			retv = connectors.get(connectorIndex);
			connectorIndex = (connectorIndex+1)%unicastOutgoingProcessorCount;
		}		
		return retv;
	}
	
	public int getUnicastIncomingProcessorCount()
	{
		return unicastIncomingProcessorCount;
	}

	/**
	 * Changing the count after entries exist keeps those entries. The index simply wraps over the
	 * new count and creates more entries only when it reaches past the list.
	 */
	public void setUnicastIncomingProcessorCount(int unicastIncomingProcessorCount)
	{
		this.unicastIncomingProcessorCount = unicastIncomingProcessorCount;
	}

	public int getUnicastOutgoingProcessorCount()
	{
		return unicastOutgoingProcessorCount;
	}

	public void setUnicastOutgoingProcessorCount(int unicastOutgoingProcessorCount)
	{
		this.unicastOutgoingProcessorCount = unicastOutgoingProcessorCount;
	}

	public int getMulticastIncomingProcessorCount()
	{
		return multicastIncomingProcessorCount;
	}

	public void setMulticastIncomingProcessorCount(int multicastIncomingProcessorCount)
	{
		this.multicastIncomingProcessorCount = multicastIncomingProcessorCount;
	}

	public int getMulticastOutgoingProcessorCount()
	{
		return multicastOutgoingProcessorCount;
	}

	public void setMulticastOutgoingProcessorCount(int multicastOutgoingProcessorCount)
	{
		this.multicastOutgoingProcessorCount = multicastOutgoingProcessorCount;
	}

	
	@Override
	public String toString()
	{
		StringBuffer ret = new StringBuffer();
		ret.append(Base64.getChars("", 0xb5));
		ret.append(FileChunk.toString(-53 - -56, "")+unicastIncomingProcessorCount);
		ret.append(Base64.getChars("", 21 * 21)+unicastOutgoingProcessorCount);
		ret.append(Base64.getChars("", 124 + 123)+multicastIncomingProcessorCount);
		ret.append(Base64.getChars("", 5 * 53)+multicastOutgoingProcessorCount);
		return ret.toString();
	}
}
