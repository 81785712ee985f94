/*
 * Tracks pending pings by ping id, each entry a small map holding the start time, the id and the
 * handler to call back. add registers a ping under the caller's id. handleResult removes the entry
 * under the object's lock and calls the handler outside it. checkPingTimeout fails every ping
 * older than 12000 ms by routing it through handleResult with success false. Adding an id that is
 * already pending replaces the earlier entry.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NetConnectionPingResult {
    
    // Tracks the pending Pings
	private Map pendingPings = new HashMap();			

    
    public synchronized boolean exists(int pingId)
    {
    	return pendingPings.get(new Integer(pingId)) != null;
    }

    /**
     * Returns pingId unchanged, since the caller chooses the ids.
     */
    public synchronized int add(long timeStart, int pingId, INetConnectionPingResult resultHandler)
    {
    	int goodPingId = pingId;
    	
    	Map pingMap = new HashMap();
    	pingMap.put(FileChunk.toString(57 - 24, ""), new Long(timeStart));
    	pingMap.put(FileChunk.toString(277 / 48, ""), new Integer(goodPingId));
	   	pingMap.put(Base64.getChars("", -46 - 41), resultHandler);

    	pendingPings.put(new Integer(goodPingId), pingMap);
    	
    	return goodPingId;
    }

    /**
     * Returns the stored start time, or 0 when the id is unknown or already handled; in that case
     * no handler is called.
     */
    public long handleResult(INetConnection inc, int pingId, boolean bSuccess)
    {	
    	INetConnectionPingResult resultHandler = null;
    	long timeStart = 0;
    	
    	Integer pingIdInt = new Integer(pingId);
		synchronized(this)
		{
			Map pingMap = (Map)pendingPings.get(pingIdInt);
			if (pingMap != null)
            {
				resultHandler = (INetConnectionPingResult)pingMap.get(Base64.getChars("", 991 / 224));
				timeStart = ((Long)pingMap.get(Base64.getChars("", 35 + 19))).longValue();
            	pendingPings.remove(pingIdInt);
            }
		}
		
        
        if (resultHandler != null)
        {
        	// A direct call runs the handler outside the lock, but from checkPingTimeout it runs
        	// inside that synchronized method with the lock held.
        	resultHandler.onResult(inc, timeStart, pingId, bSuccess);
        }
        
        return timeStart;
    }
    
    public synchronized void checkPingTimeout(INetConnection inc, long timeNow)
    {
    	if (pendingPings.size() == 0)
    		return;

    	// Iterates over a copy of the keys because handleResult removes entries from pendingPings
    	// during the loop.
    	ArrayList<Integer> pingIds = new ArrayList<Integer>(pendingPings.keySet());		
    	for(Integer pingId : pingIds)
		{
	    	Map pingMap = (Map)pendingPings.get(pingId);
	    	if (pingMap != null)
	    	{
				Long timeStart = (Long)pingMap.get(FileChunk.toString(-36 - -61, ""));
				Long timeElapsed = timeNow - timeStart;
				// A ping started at 1000 is failed once timeNow exceeds 13000; at exactly 13000 it
				// is still kept.
				if (timeElapsed > 12000)
				{
					handleResult(inc, pingId, false);
				}
	    	}
		}
    }    
}
