/*
 * Measures how a client response is written to the network. getPendingTracker creates a tracker
 * for the response about to be sent. Each write queued while that tracker exists adds its byte
 * size and one packet to it and is mapped by write id. Written-byte events subtract from the
 * tracker's remaining size, and completion events count packets down until the tracker gets a
 * completion time. onResponseWriteStop clears the pending tracker, so later writes are not charged
 * to it.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseEncoder;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

public class ClientWriteListener implements IWriteListener, IResponseListener
{
    private IClient client = null;

    private ClientResponseTracker pendingTracker = null;                                  // Tracker for the response currently being written
    private ClientResponseTracker lastTracker = null;                                     // Last tracker used in WriteListener events

	/**
	 * A tracker stays here from queueing until its completion event removes it.
	 */
	private Map<Long,ClientResponseTracker> trackersByWriteId = new HashMap<Long,ClientResponseTracker>();

    /**
     * Limits the client-mismatch debug message to once per listener.
     */
    private boolean loggedClientMismatch = false;

    public ClientWriteListener(IClient client)
    {
        this.client = client;
    }

    synchronized public void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
    {
        if (pendingTracker == null)                           // If no response tracker pending return - do not track
            return;

        boolean track = true;
    	int size = 0;
        
        Object oBuff = writeRequest.getMessage();
        if (oBuff instanceof ByteBuffer)
        {
        	ByteBuffer buff = (ByteBuffer)oBuff;
        	// A raw buffer counts its limit, unless it carries a FastMinaMessage, whose own size
        	// is used instead.
        	size = buff.limit();
        	Object extra = buff.getExtra();
        	if (extra != null && extra instanceof FastMinaMessage)
        		size = ((FastMinaMessage)extra).getSize();
        }
        else if (oBuff instanceof RtmpResponseMessage)
        {
        	RtmpResponseMessage response = (RtmpResponseMessage)oBuff;
        	// The header size comes from outputHeader with no target buffer, and the body length
        	// is added; a 12-byte header with a 100-byte body counts 112.
        	size = RtmpResponseEncoder.outputHeader(response, null);
        	size += response.getBodyLength();
        	if (response.getClientId() == client.getClientId())
        	{
        		// Stamping the write with this client's id lets the write and completion events
        		// below discard writes that belong to other clients.
        		writeRequest.setClientId(client.getClientId());
        	}
        	else
        	{
                // messages for another client are not tracked; the mismatch is logged once
        		track = false;
                
        		if (!loggedClientMismatch)
        		{
        			loggedClientMismatch = true;
        			WMSLoggerFactory.getLogger(ClientWriteListener.class).debug(FileChunk.toString(18, "") + response.getClientId() + FileChunk.toString(3, "") + client.getClientId() + Base64.getChars("", 5) + client.getProtocol());
        		}
        	}
        }
        else
        {
            // Other message types are still tracked, with a size of 0.
            WMSLoggerFactory.getLogger(ClientWriteListener.class).warn(Base64.getChars("", 1357));
        }
        
        if (track)
        {
        	long remaining =  pendingTracker.incTotalSize(size);
        	pendingTracker.incPacketCount();

        	// The send time is set when the value returned by incTotalSize equals the size just
        	// added, which marks the first write of the response.
        	if (remaining == size)
        		pendingTracker.setSendTime(System.currentTimeMillis());

        	// Keyed by write id, because later events carry only the write request.
        	trackersByWriteId.put(new Long(writeRequest.getWriteId()),pendingTracker);
       	}
    }

    synchronized public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long bytesWritten)
    {
        long writeId = writeRequest.getWriteId();
        if (writeId < 0)
            return;
        
        int clientId = writeRequest.getClientId();
        // A negative client id, as on buffers that were never stamped, passes this check; only a
        // different non-negative id is rejected.
        if (clientId >= 0 && clientId != client.getClientId())
       		return;

       	ClientResponseTracker ct = trackersByWriteId.get(new Long(writeId));
       	if (ct == null)
       		return;
       	
   		ct.decRemaingSize(bytesWritten);
   		// lastTracker is the most recent tracker that received written bytes and is read through
   		// getLastTracker.
   		lastTracker = ct;
   	}

    synchronized public void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
    {
        long writeId = writeRequest.getWriteId();
        if (writeId < 0)
            return;
        
        int clientId = writeRequest.getClientId();
        if (clientId >= 0 && clientId != client.getClientId())
       		return;

       	// Removing the entry means a second completion event for the same write id is ignored.
       	ClientResponseTracker ct = trackersByWriteId.remove(new Long(writeId));
       	if (ct == null)
       		return;

			ct.decPacketCount();
			// Only when the last packet completes is any unwritten remainder subtracted and the
			// completion time set.
			if (ct.getPacketCount() == 0)
			{
				long remaining = ct.getRemaining();
				if (remaining != 0)
					ct.decRemaingSize(remaining);
				ct.setCompleteTime(System.currentTimeMillis());
			}
	}

    /**
     * Does nothing; tracking starts from getPendingTracker instead.
     */
    synchronized public void onResponseWriteStart(RtmpResponseMessage inResponse)
    {

    }

    synchronized public void onResponseWriteStop(RtmpResponseMessage inResponse)
    {
        pendingTracker = null;
    }

    synchronized public ClientResponseTracker getLastTracker()
    {
    	return lastTracker;
    }

    /**
     * Created lazily; repeated calls before onResponseWriteStop return the same tracker, so all
     * writes of one response add up in it.
     */
    synchronized public ClientResponseTracker getPendingTracker()
    {
    	if (pendingTracker == null)
            pendingTracker = new ClientResponseTracker();

    	return pendingTracker;
    }
}
