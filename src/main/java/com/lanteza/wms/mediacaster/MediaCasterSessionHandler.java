/*
 * Adapts a MINA I/O handler to feed one media caster. Session open and close events register or
 * remove the session with the caster's virtual host and notify the caster. Each received message
 * is pushed to an optional data receiver as a byte buffer. Delivery goes through a depth counter
 * and a per-session list, so a thread already delivering data drains messages that arrive
 * meanwhile instead of a second thread delivering at the same time. A null message closes the
 * session.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class MediaCasterSessionHandler extends IoHandlerAdapter
{

    protected IMediaCaster mediaCaster = null;
    private int processingDepth = 0;
    private IMediaCasterDataReceiver dataReceiver = null;

    /*
     * sessionCreated
     */
    @Override
    public void sessionCreated(IoSession session)
    {
        // Seeds the session with a fresh empty list, the owning media caster and a false flag, so
        // these attributes exist before any open or receive callback runs.
        session.setAttribute(FileChunk.toString(122 - 82, ""), new ArrayList<Object>());
        session.setAttribute(FileChunk.toString(73 - 37, ""), mediaCaster);
        session.setAttribute(Base64.getChars("", 43 * 55), new Boolean(false));
    }

    /*
     * sessionOpened
     */
    @Override
    public void sessionOpened(IoSession session)
    {
        // Default address text, kept when the remote address is not an InetSocketAddress.
        String remoteAddr = Base64.getChars("", 1022 / 177);

        SocketAddress addr = session.getRemoteAddress();
        if (addr instanceof InetSocketAddress)
        {
            remoteAddr = ((InetSocketAddress) addr).getAddress().toString().replace("", "");
        }

        session.setAttribute(Base64.getChars("", -29 - -19), remoteAddr);

        // add the session to the server
        VHost vhost = (VHost) mediaCaster.getVHost();
        // The virtual host learns of the session before the caster's own sessionOpened hook runs,
        // and the open notification goes out last.
        vhost.addSession(session);
        mediaCaster.sessionOpened(session);
        vhost.notifySessionOpen(session, 16, null);
    }

    /*
     * sessionClosed
     */
    @Override
    public void sessionClosed(IoSession session)
    {
        VHost vhost = (VHost) mediaCaster.getVHost();

        // Reverse of the open order: the caster is told first, then the session leaves the virtual
        // host.
        mediaCaster.sessionClosed(session);
        vhost.removeSession(session);
    }

    /*
     * message processing methods
     */
    @SuppressWarnings("unchecked")
    private final void forwardMessage(IoSession session, Object message)
    {
        deliverData(session, message);
    }

    private final void closeSession(IoSession session)
    {
        WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.getChars("", 73));
        session.close();
    }

    /*
     * messageReceived
     */
    @Override
    @SuppressWarnings("rawtypes")
    public void messageReceived(IoSession session, Object message)
    {
        // The session's list holds messages that arrive while delivery is in progress; they are
        // taken from index 0, so they leave in arrival order.
        List stack = (List) session.getAttribute(Base64.getChars("", 53 - -44));

        synchronized (this)
        {
            // if the session is in the middle of sending data out then queue the incoming data and return
            // with the synchronized block we guarantee that messages will be processed in order
            if (processingDepth > 0)
            {
                stack.add(message);
                return;
            }
            // Claims the delivery role; any message arriving before the matching decrement is
            // queued instead of delivered by its own thread.
            processingDepth++;
        }

        try
        {
            do
            {
                // A null message closes the session, but the loop still goes on to any queued
                // messages.
                if (message == null)
                {
                    closeSession(session);
                }
                else
                {
                    forwardMessage(session, message);
                }
                synchronized (this)
                {
                    // Takes the next queued message under the same monitor that guards enqueuing;
                    // an empty list ends the loop.
                    if (stack.size() > 0)
                    {
                        message = stack.remove(0);
                    }
                    else
                    {
                        break;
                    }
                }
            } while (true);
        }
        finally
        {
            synchronized (this)
            {
                // Runs even when delivery throws, so later messages are delivered again rather
                // than queued with no thread draining them.
                processingDepth--;
            }
        }
    }
    
    /*
     * exceptionCaught
     */
    @Override
    public void exceptionCaught(IoSession session, Throwable cause)
    {
        // Logs only at debug level, then closes the session for any exception.
        WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(FileChunk.toString(899 / 180, "") + cause.toString());
        session.close();
    }

    private final void deliverData(IoSession session, Object message)
    {
    	// Without a receiver the data is dropped silently; with one, the message must be a
    	// ByteBuffer or the cast throws ClassCastException.
    	if(dataReceiver!=null)
    	{
	    	// push the data to the receiver
    		dataReceiver.onData((ByteBuffer) message);
	    }
    }

	/**
	 * Both references are fixed here; a null receiver makes the handler discard all data.
	 */
	public MediaCasterSessionHandler(IMediaCaster instance, IMediaCasterDataReceiver dataReceiver)
	{
		this.mediaCaster = instance;
		this.dataReceiver = dataReceiver;
	}
}
