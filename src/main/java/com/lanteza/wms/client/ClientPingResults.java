/*
 * Tracks pings awaiting a reply by id, each stored with its send time and result handler.
 * handleResult removes an entry, records the client's round-trip time and notifies the handler. It
 * runs either when a reply arrives or when checkPingTimeout finds the entry older than the
 * client's ping timeout; in the timeout case the client is reported as not alive. Entries are
 * removed in both cases, so each ping is reported at most once.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.module.IModulePingResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ClientPingResults
{
    private Map pendingPings = new HashMap();
    private Client client = null;

    public ClientPingResults()
    {
    	
    }

    synchronized public boolean exists(int id)
    {
        return (pendingPings.get(new Integer(id)) != null);
    }

    /**
     * Adding an id that is already pending replaces its entry; the id is returned unchanged.
     */
    synchronized public int add(long timeSent, int id, IModulePingResult r)
    {
    	Map p = new HashMap();
    	p.put(FileChunk.toString(969, ""), new Long(timeSent));
    	p.put(FileChunk.toString(5, ""), new Integer(id));
    	p.put(Base64.getChars("", 5), r);
    	
        pendingPings.put(new Integer(id), p);
        return id;
    }
    
    public long handleResult(IClient client, int pingId, boolean clientAlive)
    {
    	long timeSent = 0L;
        IModulePingResult r = null;

        Integer pid = new Integer(pingId);

        Map pp = null;
        synchronized(this)
        {
        	pp = (Map)pendingPings.get(pid);
        	if (pp != null)
        	{
        		r = (IModulePingResult)pp.get(Base64.getChars("", 215));
        		timeSent = (Long)pp.get(Base64.getChars("", 72));
        		pendingPings.remove(pid);
        		
	        	// A send time of zero or less skips the round-trip measurement but still notifies
	        	// the handler.
	        	if (timeSent > 0)
	        	{
	                // The send time is counted from the client's connect time: with connect time
	                // 10000, send time 400 and current time 10500, the round trip is 100 ms.
	                long rtt = System.currentTimeMillis() - client.getConnectTime() - timeSent;
	                ((Client)client).setPingRoundTripTime(rtt);
	                rtt = 0L;
	        	}
        	}
        }

        // On a reply the handler runs outside the lock; when reached from checkPingTimeout it runs
        // with the lock still held.
        if (r != null)
        	r.onResult(client, timeSent, pingId, clientAlive);
        
        pp = null;
        r = null;

        return timeSent;
    }
    
    synchronized public void checkPingTimeout(IClient client, long systemTime)
    {
    	if (pendingPings.size() == 0)
    		return;
    	
    	int pingTimeout = client.getPingTimeout();

    	Integer k = null;
    	Map pp = null;

    	// The keys are copied first because handleResult removes entries from the map during the
    	// loop.
    	List<Integer> keys = new ArrayList<Integer>(pendingPings.keySet());
    	Iterator<Integer> kiter = keys.iterator();
        while (kiter.hasNext())
        {
        	k = kiter.next();
        	pp = (Map)pendingPings.get(k);
        	if (pp != null)
        	{
        		// An entry expires once systemTime minus its stored time exceeds the client's ping
        		// timeout, and it is then reported with clientAlive false.
        		if ((systemTime - (Long)pp.get(Base64.getChars("", 2745))) > pingTimeout)
        			handleResult(client, k, false);
        	}
		}
    }

}
