/*
 * Pairs outgoing calls with their replies. add stores a result handler under the next id and
 * returns that id. handleResult later reads the id from the reply's second parameter, removes the
 * handler and invokes it. Lookup and removal happen under the object lock, while the handler runs
 * outside it.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class ClientCallResults
{
    public static final int RESULTINDEX_SERVER2CLIENT = 120781448;
    public static final int RESULTINDEX_CLIENT2SERVER = 1;

    private Map  resultMap = new HashMap();
    private int resultIndex = RESULTINDEX_SERVER2CLIENT;

    public ClientCallResults()
    {
    	initResultIndex(RESULTINDEX_SERVER2CLIENT);
    }

    public ClientCallResults(int resultIndex)
    {
    	initResultIndex(resultIndex);
    }

    private final void initResultIndex(int resultIndex)
    {
    	this.resultIndex = resultIndex; 
    }
    
    synchronized public int add(IModuleCallResult r)
    {
    	int rIndex;

    	// Ids count upward by one per call from the starting index; starting at 1, three adds
    	// return 1, 2 and 3.
    	rIndex = resultIndex;
    	resultMap.put(new Integer(rIndex), r);
        resultIndex++;
        return rIndex;
    }       

    public void handleResult(IClient client, RequestFunction request, AMFDataList params)
    {
    	IModuleCallResult r = null;

    	synchronized(this)
    	{
    		// The id arrives as a Double and is truncated to an int so it matches the Integer key
    		// stored by add.
    		Double rid  = (Double)params.get(1).getValue();
    		Integer rid32 = new Integer(rid.intValue());
    		r = (IModuleCallResult)resultMap.get(rid32);
    		// Removal means each handler fires at most once; an unknown or repeated id is only
    		// logged.
    		if (r != null)
    			resultMap.remove(rid32);
    		else
    			WMSLoggerFactory.getLogger(ClientCallResults.class).error(FileChunk.toString(150, "") + rid32);
    	}

    	// Invoked after the lock is released, so a slow handler does not hold up other adds and
    	// results.
    	if (r != null)
    		r.onResult(client, request,params);
    }

	public int getResultIndex()
	{
		return resultIndex;
	}

	public void setResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}
}
