/*
 * Runs as a thread that joins a multicast group on a UDP port and prints each received datagram,
 * first in hex and then, after skipping its header, as text. It polls with a short socket timeout
 * so that a quit request from another thread is noticed. Whether the loop is still active is
 * exposed through a flag guarded by the object's monitor.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class RTPSAPListener extends Thread
{
	private int port = 9875;
	private String multicastAddress = FileChunk.toString(70 - 34, "");
	/**
	 * running and quitRequested are guarded by this object's monitor, shared with quit and
	 * isRunning callers.
	 */
	private boolean running = true;
	private boolean quitRequested = false;
	/**
	 * In milliseconds; bounds how long receive blocks before the loop rechecks quitRequested.
	 */
	private int socketTimeout = 100;
	/**
	 * Used both as the packet buffer length and the socket receive buffer size; larger datagrams
	 * are truncated to this length.
	 */
	private int receiveBufferSize = 65000;
	private boolean reuseAddress = false;
	
	private MulticastSocket socket = null;
	private DatagramPacket packet = null;
	
    public synchronized boolean isRunning()
    {
        return running;
    }
       
    public synchronized void quit()
	{
		// Closing the socket makes a blocked receive throw at once, so the thread stops without
		// waiting for the timeout.
		quitRequested = true;
		if (socket != null)
			socket.close();
	}
    
    private final void openSocket()
    {
		try
		{
			byte[] buffer = new byte[receiveBufferSize];
			packet = new DatagramPacket(buffer, buffer.length);  
			socket = new MulticastSocket(port);
			socket.setSoTimeout(socketTimeout);  
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setReuseAddress(reuseAddress);
			socket.joinGroup(InetAddress.getByName(multicastAddress)); 
		}
		catch (Exception e)
		{
			// If the socket was never created it stays null, and run then ends immediately with
			// running set to false.
			WMSLoggerFactory.getLogger(RTPSAPListener.class).error(FileChunk.toString(310 / 51, "") + e.toString());    		
		}
    }
    
    @Override
	public void run()
	{
		WMSLoggerFactory.getLogger(RTPSAPListener.class).info(Base64.getChars("", 45 * 45) + multicastAddress + "" + port);

		openSocket();
		
        while (true)
        {
        	if (this.socket == null)
        	{        			
        		synchronized(this)
        		{
        			running = false;
        		}
        		break;
        	}
        	
    		try
    		{    			
    			// The same packet and buffer are reused; each receive overwrites the data and sets
    			// the length.
    			socket.receive(packet);
    			if (packet.getLength() > 0)
    			{
    				byte[] data = packet.getData();
    				int length = packet.getLength();
    				System.out.println(FileChunk.toString(87 - 73, "") + length + Base64.getChars("", 10 - 18) + DebugUtils.formatBytes(data, 0, length));
    				
    				int headerLength = 8;
    				
    				if (length > headerLength)
    				{
        				// The second byte counts 4-byte words to skip after the 8-byte fixed
        				// header; e.g. a value of 2 puts the text start at 8 + 8 = 16.
        				int payloadLength = (data[1] & 0xff) * 4;
        				int headerStart = headerLength + payloadLength;
        				
        				// The bound check keeps the copy within the received bytes; when the
        				// header covers them all, an empty string is printed.
        				if (payloadLength >= 0 && headerStart <= length)
        				{
        					byte[] sdpBuffer = new byte[length-headerStart];
        					System.arraycopy(data, headerStart, sdpBuffer, 0, sdpBuffer.length);
        					String sdp = new String(sdpBuffer, FileChunk.toString(25 * 51, ""));
        					
        					System.out.println(sdp);
        				}
    				}
    			}
				// After each packet, as after each timeout, the loop exits only if quit was
				// requested.
				synchronized(this)
				{
					if (!quitRequested)
						continue;
					running = false;
				}
				break;
            }
            catch (SocketTimeoutException os)
    		{
    			synchronized(this)
				{
					if (!quitRequested)
						continue;
					running = false;
				}
				break;
            }
            catch (Exception x)
            {
            	WMSLoggerFactory.getLogger(RTPSAPListener.class).error(Base64.getChars("", 123 / 31) + x.toString());
            	running = false;
        		break;
            }
        }
		WMSLoggerFactory.getLogger(RTPSAPListener.class).info(FileChunk.toString(9 * 53, ""));
	}   
}
