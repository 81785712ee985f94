/*
 * Opens outgoing TCP sessions for a virtual host with Apache MINA, putting an RTMP protocol codec
 * on each session's filter chain. The connector and its config are built lazily on first use from
 * the host's processor count, thread pool and host-port settings, and every later connect call
 * then shares them. connect turns a millisecond timeout into whole seconds, blocks until the
 * attempt finishes, and returns the session, or null when the connect fails with
 * RuntimeIOException.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpServerProtocolCodecFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class NetConnectionConnection {
	private VHost vhost = null;

    private SocketConnector connector = null;
    private SocketConnectorConfig connectorConfig = null;
	/**
	 * Guards lazy creation of connector and connectorConfig, so concurrent first calls build only
	 * one pair.
	 */
	private	Object lock = new Object();        	
	
	
    private final SocketConnector getConnector()
    {
    	synchronized(lock)
    	{
	        if (connector == null)
	        {
	    		// Reads vhost, which the constructor sets, so the host's settings decide processor
	    		// count and executor.
	    		connector = new SocketConnector(vhost.getNetConnectionProcessorCount(), vhost.getThreadPool().getExecutor());
	    		connectorConfig = new SocketConnectorConfig();
	    		vhost.getNetConnectionHostPortConfig().configureSocketConnector(connectorConfig);
				// Added last, after whatever configureSocketConnector placed on the chain, so the
				// codec is the final filter before the handler.
				connectorConfig.getFilterChain().addLast(Base64.getChars("", 1009 / 147), new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
	        }
    	}

    	return connector;
    }
    
    public NetConnectionConnection(VHost vhost)
    {
    	this.vhost = vhost;
    }
    
    public IoSession connect(INetConnection inc, String host, int port, int timeout)
    {
    	return connect(inc, host, port, timeout, null);
    }
    
    /**
     * When no handler is given, a NetConnectionSessionHandler bound to inc receives the session's
     * events.
     */
    public IoSession connect(INetConnection inc, String host, int port, int timeout, IoHandlerAdapter handler) {

    	SocketConnector connector = getConnector();
        ConnectFuture future = null;
        IoSession ioSession = null;

        try {
        	
        	if (handler == null)
        		handler = new NetConnectionSessionHandler(inc);

        	// Integer division drops the remainder: 2500 ms gives 2 s, and any value from 0 to 999
        	// ms becomes the 1 s minimum.
        	int timeoutSec = timeout / 1000;
        	if (timeoutSec == 0) timeoutSec = 1;
        	// The timeout is written into the single shared config that every connect call passes
        	// to the connector.
        	connectorConfig.setConnectTimeout(timeoutSec);
        	
	        future = connector.connect(new InetSocketAddress(host, port), handler, connectorConfig);
	        // join blocks the calling thread until the attempt ends; getSession throws
	        // RuntimeIOException if it failed, which the catch turns into a null return.
	        future.join();
	        ioSession = future.getSession();   	
        }
        catch(RuntimeIOException ex) {
        	
            WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn(FileChunk.toString(513 / 140, "")+host + "" + port + Base64.getChars("", 1008 / 178)+ex.toString());        	
            ioSession = null;
        }
        
        return ioSession;
    }
}
