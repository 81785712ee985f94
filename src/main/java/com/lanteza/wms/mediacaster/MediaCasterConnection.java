/*
 * Opens outbound TCP sessions for media casters through a MINA SocketConnector that is built on
 * first use from the virtual host's media caster settings and thread pool. connect blocks until
 * the connection attempt finishes and returns the session, or null after logging when the connect
 * fails with RuntimeIOException.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class MediaCasterConnection
{
	private VHost vhost = null;
    private SocketConnector connector = null;
    private SocketConnectorConfig connectorConfig = null;
	
	public MediaCasterConnection(VHost vhost)
	{
		this.vhost = vhost;
	}
    
    /**
     * The connector and its config are created together on the first call, using the configured
     * processor count and the vhost executor, and are reused for every later connect.
     */
    private final SocketConnector getConnector()
    {
        if (connector == null) 
        {
            connector = new SocketConnector(vhost.getMediaCasterSettings().getMediaCasterProcessorCount(),vhost.getThreadPool().getExecutor());
            connectorConfig = new SocketConnectorConfig();
            vhost.getMediaCasterSettings().getMediaCasterHostPortConfig().configureSocketConnector(connectorConfig);
        }
        return connector;
    }
    
    /**
     * Passes a null local address, so the operating system picks the local binding.
     */
    public IoSession connect(IoHandlerAdapter sessionHandler,String targetHost, int targetPort, int timeout)
    {
    	return connect(sessionHandler,targetHost,targetPort,timeout,null);
    }
    
    public IoSession connect(IoHandlerAdapter sessionHandler,String targetHost, int targetPort, int timeout, String localAddress)
    {
    	IoSession session;
    	SocketConnector connector = getConnector();
    	ConnectFuture future = null;
    	
		try
		{
    		// Local port 0 binds to the given local address while letting the operating system
    		// choose the port.
    		if (localAddress != null)
    			future = connector.connect(new InetSocketAddress(targetHost,  targetPort),new InetSocketAddress(localAddress,  0),sessionHandler, connectorConfig);
    		else
    			future = connector.connect(new InetSocketAddress(targetHost,  targetPort),sessionHandler, connectorConfig);
    		
			// join blocks the caller until the attempt completes; getSession then throws
			// RuntimeIOException if the connection failed, which the catch below turns into a null
			// result.
			future.join();
			session = future.getSession();
		}
		catch (RuntimeIOException e)
		{
	    	WMSLoggerFactory.getLogger(MediaCasterConnection.class).error(Base64.getChars("",61+58) + targetHost + "" + targetPort + FileChunk.toString(67+57, "") + e.toString());
			session = null;
		}
		
		return session;
    }
}
