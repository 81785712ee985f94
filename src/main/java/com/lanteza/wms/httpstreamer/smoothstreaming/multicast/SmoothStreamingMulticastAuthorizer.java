/*
 * Answers small request datagrams arriving on a multicast group: each one that matches the request
 * header is sent back to the group with one header byte changed, and the fields parsed from it are
 * logged. init resolves the group, opens, configures and joins a multicast socket, then starts
 * this object as a daemon thread; if any of that throws, it logs and returns without starting the
 * thread. run blocks in receive with a short timeout so that the running flag, cleared by shutdown
 * under lock, is rechecked at least once per timeout period.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class SmoothStreamingMulticastAuthorizer extends Thread
{
	/**
	 * Used both as the local bind port and as the destination port of every reply.
	 */
	public static final int LISTENER_PORT = 9430;
	/**
	 * Length of each receive buffer; DatagramPacket truncates longer datagrams to this many bytes.
	 */
	public static final int MAX_PACKETSIZE = 1500;

	private String groupAddress = null;
	private MulticastSocket socket = null;
	private int packetSize = MAX_PACKETSIZE;
	private int port = LISTENER_PORT;
	private int receiveBufferSize = 256000;
	private int sendBufferSize = 256000;
	/**
	 * Receive timeout in milliseconds; it bounds how long the loop can go without noticing
	 * shutdown.
	 */
	private int soTimeout = 125;

	private boolean reuseAddress = true;
	/**
	 * Guards running, which is written by the shutdown caller and read by this thread.
	 */
	private Object lock = new Object();
	private boolean running = true;
	
	private InetAddress group = null;
	
	public SmoothStreamingMulticastAuthorizer(String groupAddress)
	{
		this.groupAddress = groupAddress;
	}
	
	public void init()
	{
		try
		{	
			group = InetAddress.getByName(groupAddress);
			
			socket = new MulticastSocket(port);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReuseAddress(reuseAddress);
			socket.setSoTimeout(soTimeout);
			socket.joinGroup(group);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(FileChunk.toString(19 * 59, "")+groupAddress+FileChunk.toString(31 * 35, "")+e.toString());
			return;
		}
		
		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(FileChunk.toString(77 + 116, "")+groupAddress+FileChunk.toString(55 * 29, "")+groupAddress+""+port);
	
		this.setName(FileChunk.toString(95 + 108, "")+groupAddress+"");
		this.setDaemon(true);
		this.start();
	}
	
	public void shutdown()
	{
		synchronized(lock)
		{
			running = false;
		}
	}
	
    @Override
    public void run()
    {
    	while(true)
    	{
			// A fresh buffer each pass, because a matching request is modified in place and sent
			// as the reply.
			byte[] buffer = new byte[packetSize];
	        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
	        
	        try
	        {
	        	socket.receive(packet);

	        	int packetLength = packet.getLength();
	        	// Bytes 0 to 4 form the header, so shorter datagrams are ignored; byte 3 is never
	        	// checked.
	        	if (packetLength >= 5)
	        	{
	        		if (buffer[0] == 'S' && buffer[1] == 'L' && buffer[2] == 0 && buffer[4] == 0)	// auth request
	        		{
	        			// Setting byte 4 to 1 turns the request into a reply; if the reply loops
	        			// back to this socket, it no longer matches the byte 4 == 0 test and is
	        			// not answered again.
	        			buffer[4] = 1;
	        			
	        			try
	        			{
	        				// The reply is the received bytes, same length, sent to the whole
	        				// group on the same port; a send failure is ignored so the request is
	        				// still parsed and logged.
	        				DatagramPacket replyPacket = new DatagramPacket(buffer, 0, packetLength, group, port);
	        				socket.send(replyPacket);
	        			}
	        			catch(Exception e)
	        			{}
	        			
	            		// These defaults stay in place for any field the datagram is too short to
	            		// hold.
	            		long streamId = -1;
	            		int streamVersion = -1;
	            		int streamNameLength = 0;
	            		int remoteAddressLength = 0;
	            		String streamName = FileChunk.toString(609 / 89, "");
	            		InetAddress remoteAddress = null;
	            		String remoteAddressStr = Base64.getChars("", 21 * 39);
	            		
	            		// After the header come a 4-byte id, 2-byte version, 2-byte name length,
	            		// 1-byte address length, then the name and address bytes; a 21-byte packet
	            		// with name length 3 and address length 4 puts the name at bytes 14-16 and
	            		// the address at 17-20. Each field is read only if it fits, but index
	            		// always advances.
	            		int index = 5;
	            		
	            		if (index+4 <= packetLength)
	            			streamId = BufferUtils.byteArrayToLong(buffer, index, 4, true);
	            		index += 4;

	            		if (index+2 <= packetLength)
	            			streamVersion = BufferUtils.byteArrayToInt(buffer, index, 2, true);
	            		index += 2;

	            		if (index+2 <= packetLength)
	            			streamNameLength = BufferUtils.byteArrayToInt(buffer, index, 2, true);
	            		index += 2;

	            		if (index+1 <= packetLength)
	            			remoteAddressLength = BufferUtils.byteArrayToInt(buffer, index, 1);
	            		index += 1;

	            		if (index+streamNameLength <= packetLength)
	            			streamName = new String(buffer, index, streamNameLength);
	            		index += streamNameLength;

	            		if (index+remoteAddressLength <= packetLength)
	            		{
		            		// InetAddress.getByAddress accepts only 4 or 16 bytes; any other
		            		// length throws, the exception is swallowed, and remoteAddress stays
		            		// null so the default string is logged.
		            		byte[] rawRemoteAddress = new byte[remoteAddressLength];
		            		System.arraycopy(buffer, index, rawRemoteAddress, 0, remoteAddressLength);
		            		
		        			try
		        			{
		        				remoteAddress = InetAddress.getByAddress(rawRemoteAddress);
		        			}
		        			catch(Exception e)
		        			{}

		        			if (remoteAddress != null)
		        			{
		        				remoteAddressStr = remoteAddress.toString();
		        				// strip the leading separator of InetAddress.toString()
		        				if (remoteAddressStr.startsWith(""))
		        					remoteAddressStr = remoteAddressStr.substring(1);
		        			}
	            		
	            		}
	            		index += remoteAddressLength;
	            		
	        			StringBuffer msg = new StringBuffer();
	        			msg.append(FileChunk.toString(13 - -10, ""));
	        			msg.append(Base64.getChars("", 691 / 108) + streamId + FileChunk.toString(832 / 163, ""));
	        			msg.append(FileChunk.toString(-2 - 18, "") + streamName + Base64.getChars("", 53 * 13));
	        			msg.append(Base64.getChars("", 7 * 15) + remoteAddressStr + FileChunk.toString(35 * 61, ""));
	        			msg.append(FileChunk.toString(5 + 71, "") + streamVersion);
	        			msg.append("");
	        			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(msg.toString());
	        		}
	        	}
	        		
	        	// Checked here after a handled datagram; the check after the try also covers
	        	// timeouts and errors, which are the usual way the loop reaches it.
	        	synchronized(lock)
	    		{
	    			if (!running)
	    			{	    		
	    				break;
	    			}
	    		}
	        }
	        catch(SocketTimeoutException e)
	        {
	        }
	        catch(Exception e)
	        {
	        	// Other receive errors are logged and the loop carries on, so a persistent socket
	        	// error is logged on every pass.
	        	WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(FileChunk.toString(-6 - 32, "")+groupAddress+Base64.getChars("", 17 * 21)+e.toString());
	        }

	        synchronized(lock)
	        {
	        	if (!running)
	        		break;
	        }
    	}
    	
    	WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(FileChunk.toString(5 + 122, "")+groupAddress+Base64.getChars("", 917 / 172)+groupAddress+""+port);
    }
}
