/*
 * Hands out sequential integer indices for outgoing calls and keeps one handler per index until
 * its reply arrives. add stores a handler under the current index and advances the counter.
 * handleResult reads the index from the reply's second parameter, removes the matching handler
 * under the object's lock, then calls it outside that lock. Each stored handler is therefore
 * called at most once, and a reply with no registered handler is only logged as an error.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class NetConnectionCallResults {
	public final static int RESULTINDEX_CLIENT2SERVER = 1;  
	public final static int RESULTINDEX_SERVER2CLIENT = 120781448;  

    // Tracks the results of each function call
	private Map results = new HashMap();			
    
    // Incrementing result index that is sent with each call function.
    private int	resultIndex = RESULTINDEX_SERVER2CLIENT;

    public NetConnectionCallResults()
    {
    	initResultIndex(NetConnectionCallResults.RESULTINDEX_SERVER2CLIENT);
    }

    public NetConnectionCallResults(int resultIndex)
    {
    	initResultIndex(resultIndex);
    }
    
    private final void initResultIndex(int resultIndex)	
    {
    	this.resultIndex = resultIndex;
    }

    /**
     * Returns the index the caller must send with its call: with the counter at 120781448 the
     * handler is stored under 120781448 and the counter becomes 120781449; past Integer.MAX_VALUE
     * the increment wraps to a negative value.
     */
    public synchronized int add(INetConnectionCallResult resultHandler)
    {
    	int goodResultIndex = resultIndex;
    	results.put(new Integer(goodResultIndex), resultHandler);
    	resultIndex += 1;
    	WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(FileChunk.toString(-32 - -15, "")+goodResultIndex);
    	return goodResultIndex;
    }
    
    public void handleResult(INetConnection inc, RequestFunction function, AMFDataList params)
    {	
    	INetConnectionCallResult resultHandler = null;
    	synchronized(this)
		{
			// The reply carries the index as a Double in slot 1; truncating it to int reproduces
			// the key that add stored.
			Integer resultIndex = new Integer(((Double)params.get(1).getValue()).intValue());
            resultHandler = (INetConnectionCallResult)results.get(resultIndex);
            if (resultHandler != null)            	
            {
            	results.remove(resultIndex);
                WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(Base64.getChars("", 204 / 57)+inc.getNetConnectionId() + FileChunk.toString(120 - 38, "") + resultIndex);
            }
            else
            {
                WMSLoggerFactory.getLogger(NetConnectionCallResults.class).error(Base64.getChars("", 7 + 126)+inc.getNetConnectionId() + FileChunk.toString(33 + 22, "") + resultIndex);            	
            }
		}
        // Called after leaving the synchronized block, so the handler does not run while this
        // object's lock is held.
        if (resultHandler != null)
        {
        	resultHandler.onResult(inc, function, params);
        }
        	
    }
    
    public int getResultIndex()
    {
    	return resultIndex;
    }

    /**
     * Not synchronized, unlike add; a value that repeats a still-pending index makes the next add
     * replace that handler in the map.
     */
    public void setResultIndex(int value) 
    {
    	this.resultIndex = value;
    }

}
