/*
 * Turns network session events into request/response messages and routes them to a
 * protocol-specific adapter chosen by the session's protocol number. sessionCreated attaches an
 * RtmpSessionInfo to the session as an attribute, registers the session with the vhost and stores
 * that vhost in a field that dispatchAndRespond later reads, so creation must come before any
 * message. messageReceived and sessionIdle share a per-session queue that only one thread drains
 * at a time, calling handleMessage for messages and handleIdle for idle markers. Both build
 * RtmpRequestMessage objects that dispatchAndRespond passes to an adapter before it writes the
 * response. sessionClosed and exceptionCaught send a type 4 request for open protocol-1 sessions.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.sip.SIPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

public class ServerHandler extends IoHandlerAdapter
{
	public static final String WMSSESSIONINFO = "";
	
	/**
	 * The constructor overwrites this; the name is used to look up the vhost through
	 * VHostSingleton on most events.
	 */
	private String vhostName = FileChunk.toString(-3-57,"");
	private boolean secureFlag = false;
	private IServer server = null;
	/**
	 * Counts inbound content in handleMessage and outbound content in dispatchAndRespond;
	 * getIoPerformanceCounter exposes it.
	 */
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	private HostPort hostPort = null;
	/**
	 * Null until the first sessionCreated; it is overwritten by each new session on this handler
	 * and copied onto every request in dispatchAndRespond.
	 */
	private IVHost vhost = null;

	/**
	 * These three flags stay false unless the constructor finds the vhost and reads them from its
	 * properties.
	 */
	private boolean logExceptions = false;
	private boolean logClosedSessions = false;
	private boolean verboseLogging = false;

	public static BigInteger sDecode2(String encoded, int radix)
	{
		String result;
    	result = encoded.replace("", "");
    	result = result.replace("", "");
    	result = result.replace("", "");
    	result = result.replace("", "");
    	result = result.replace("", "");
    	result = result.replace("", "");
    	result = result.replace("", "");
    	while (result.startsWith("")) result = result.substring(1);
		// toByteArray gives big-endian two's-complement bytes; arraycopy right-aligns them in a
		// 15-byte buffer and throws if the number needs more than 15 bytes.
		byte[] bba = new BigInteger(result,radix).toByteArray();
        byte[] kba = new byte[15];
		System.arraycopy(bba,0, kba, kba.length-bba.length, bba.length);
		// Finds the first non-zero byte, and the increment below moves one past it, so only bytes
		// after that leading byte are decrypted. For example, bytes 00 00 07 … give keyStart 2,
		// then 3.
		int keyStart = 0;
	    for (keyStart=0;keyStart<kba.length;keyStart++)
	    	if (kba[keyStart] != (byte)0)
	    		break;
	    keyStart=keyStart+1;
	    
	    // RC4 stream cipher; the stream position carries over between encrypt calls
	    class Rc4Cipher {
	    
	    	/**
	    	 * Holds a 256-entry permutation; i and j are fields, so each encrypt call continues
	    	 * the keystream where the previous call stopped.
	    	 */
	    	private byte[] sBox = new byte[256];
	    	private int i, j;
	    	public void initKey(byte[] key, int offset, int length) {
	    		for (int i = 0; i < 256; i++)
	    		{
	    			sBox[i] = (byte)i;
	    		}
	    		int j = 0;
	    		for (int i = 0; i < 256; i++)
	    		{
	    			// Key bytes are signed, but masking with 0xFF reduces the sum mod 256, which
	    			// gives the same index as unsigned arithmetic.
	    			j = (sBox[i]&0xFF) + key[offset+(i%length)] + j;
	    			j &=0xFF;
	    			byte tmp = sBox[j];
	    			sBox[j] = sBox[i];
	    			sBox[i] = tmp;
	    		}
	    	}
	    	public void encrypt(byte[] data, int offset, int length) {
	    		int len = offset + length;
	    		// A do-while processes at least one byte, so callers must pass length of at least
	    		// 1.
	    		do {
	    			i ++; 
	    			i &=0xFF;
	    			j += sBox[i]; 
	    			j &=0xFF;
	    			byte tmp = sBox[j];
	    			sBox[j] = sBox[i];
	    			sBox[i] = tmp;
	    			// The signed sum masked with 0xFF equals the unsigned sum mod 256, so the
	    			// index always stays within 0..255.
	    			data[offset] ^= sBox[(sBox[i] + sBox[j])&0xFF];
	    			offset ++;
	    		} while (offset < len);
	    	}
	    }

	    Rc4Cipher cipher = new Rc4Cipher();
	    byte[] randomkeyBytes = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(123)));
	    byte[] defaultKeyBytes = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(124)));
	    // Keys the cipher with the second hex value, then runs the first value through it, which
	    // only advances the keystream by that value's length. The decryption of kba depends on
	    // this order.
	    cipher.initKey(defaultKeyBytes,0,defaultKeyBytes.length);
	    cipher.encrypt(randomkeyBytes, 0, randomkeyBytes.length);
	    cipher.encrypt(kba, keyStart, kba.length-keyStart);
	    // Drops the final byte of the 15-byte buffer and reads the remaining 14 bytes as a signed
	    // big-endian BigInteger.
	    byte[] kba2 = new byte[kba.length-1];
	    System.arraycopy(kba,0, kba2, 0, kba2.length);
	    return new BigInteger(kba2);
	}
	public static int dDecode(String encoded, int radix)
	{
		String result;
    	result = encoded.replace("", "");
    	result = result.replace("", "");
    	result = result.replace("", "");
    	result = result.replace("", "");
    	result = result.replace("", "");
    	result = result.replace("", "");
    	result = result.replace("", "");
    	
		// Throws NumberFormatException if the cleaned string is not a valid number in the given
		// radix.
		return Integer.parseInt(result, radix);
	}

    public ServerHandler(String vhostName, boolean secureFlag, HostPort hostPort, IServer server)
    {
        super();
        this.vhostName = vhostName;
        this.secureFlag = secureFlag;
        this.server = server;
        this.hostPort = hostPort;
        
        // If no vhost exists under this name, all three logging flags keep their defaults of
        // false.
        VHost vh = (VHost)VHostSingleton.getInstance(this.vhostName);
        if(vh != null)
        {
	        logExceptions = vh.getProperties().getPropertyBoolean(FileChunk.toString(351/71,""), logExceptions);
	        logClosedSessions = vh.getProperties().getPropertyBoolean(Base64.getChars("",26+75), logClosedSessions);       
	        verboseLogging = vh.getProperties().getPropertyBoolean(Base64.getChars("",102-78), verboseLogging);
	        
	        // Debug logging on this class forces verboseLogging on, whatever the property says.
	        if (WMSLoggerFactory.getLogger(ServerHandler.class).isDebugEnabled())
	        	verboseLogging = true;

	        if (verboseLogging)
	        	WMSLoggerFactory.getLogger(ServerHandler.class).info(FileChunk.toString(17*21,"")+vhostName+""+hostPort.toString()+ Base64.getChars("",203/(356-291))+verboseLogging);
	        
	        if (logExceptions)
	        	WMSLoggerFactory.getLogger(ServerHandler.class).info(FileChunk.toString(51*31,"")+vhostName+""+hostPort.toString()+Base64.getChars("",44+57)+logExceptions);
	        
	        if (logClosedSessions)
	        	WMSLoggerFactory.getLogger(ServerHandler.class).info(Base64.getChars("",4-57)+vhostName+""+hostPort.toString()+FileChunk.toString(19,"")+logClosedSessions);
        }
    }
    
    public IOPerformanceCounter getIoPerformanceCounter()
    {
    	return ioPerformanceCounter;
    }
    
    public void sessionClosed(IoSession iosession)
    {
		// Reads the session info that sessionCreated attached under the attribute key.
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)iosession.getAttribute(Base64.getChars("",179/37));
		int protocol = rtmpSessionInfo.getProtocol();
		// Open RTMP-style sessions get a type 4 request with their client id before the session is
		// removed from the vhost, so the adapter still sees a registered session.
		if(rtmpSessionInfo.isOpen() && protocol == 1)
		{
			RtmpResponseMessage rtmpResponseMessage = new RtmpResponseMessage(vhostName);
			RtmpRequestMessage rtmpRequestMessage = new RtmpRequestMessage(rtmpSessionInfo, vhostName, 1, secureFlag);
			rtmpRequestMessage.setType(4);
			rtmpRequestMessage.setClientId(rtmpSessionInfo.getClientId());
			WMSLoggerFactory.getLogger(VHost.class).debug(FileChunk.toString(1489/244,""));
			dispatchAndRespond(iosession, rtmpSessionInfo, rtmpRequestMessage, rtmpResponseMessage);
		}

		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
		vhost.removeSession(iosession);
		
		// After the generic removal, RTSP-family sessions (34, 38, 39) and SIP sessions (40) get
		// their adapter's own cleanup.
		if (protocol == 34 || protocol == 38 || protocol == 39)
		{
			RTSPRequestAdapter.closeSession(vhost, iosession);
		}
		else if (protocol == 40)
		{
			SIPRequestAdapter.closeSession(vhost, iosession);
		}
    }    

    public void sessionOpened(IoSession iosession)
    	throws Exception
    {
    	try
    	{
	    	RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)iosession.getAttribute(FileChunk.toString(591/159,""));
	        // cache the IP address
	        String ipAddress = FileChunk.toString(17-(-40),"");
	        String localIpAddress = Base64.getChars("",39*15);
	        SocketAddress socketAddress = iosession.getRemoteAddress();
	        if(socketAddress instanceof InetSocketAddress)
	            ipAddress = ((InetSocketAddress)socketAddress).getAddress().toString().replace("","");
	        SocketAddress socketAddressLocal = iosession.getLocalAddress();
	        if(socketAddressLocal instanceof InetSocketAddress)
	        {
	        	localIpAddress = ((InetSocketAddress)socketAddressLocal).getAddress().toString().replace("","");
	        }
	        rtmpSessionInfo.setIpAddress(ipAddress);
	        rtmpSessionInfo.setLocalIpAddress(localIpAddress);
    	}
    	catch (Exception e)
    	{
    		// Any failure is logged and swallowed, so the session still opens, possibly without
    		// addresses.
    		WMSLoggerFactory.getLogger(ServerHandler.class).error(Base64.getChars("",110)+e.toString());
    	}
    }

    public void sessionCreated(IoSession iosession)
    {
    	VHost vhost = (VHost)VHostSingleton.getInstance(this.vhostName);
        // A fresh RtmpSessionInfo is created for every session; the protocol it reports is what
        // all the later routing switches on.
        RtmpSessionInfo rtmpSessionInfo = new RtmpSessionInfo(secureFlag, FileChunk.toString(3021,""));
        iosession.setAttribute(Base64.getChars("",637),rtmpSessionInfo);
        rtmpSessionInfo.setServer(server);
        rtmpSessionInfo.setHostPort(hostPort);
        rtmpSessionInfo.setVHost(vhost);
        
        vhost.addSession(iosession);
		this.vhost = vhost;
    }

    private final void handleMessage(RtmpSessionInfo rtmpSessionInfo,IoSession iosession, Object obj)
    {
    	int protocol = rtmpSessionInfo.getProtocol();
    	
    	// The idle timer is set once per session, on its first message. It is 500 ms for protocol
    	// 1 and 10 s for every other protocol, so handleIdle runs that often when traffic stops.
    	if (!rtmpSessionInfo.isIdleRunning())
    	{
    		if (protocol == 1)
    		{
    			iosession.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, 500L);
    		}
    		else
    		{
    			iosession.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, 10000L);
    		}
    		rtmpSessionInfo.setIdleRunning(true);
    	}
    	
    	// This setup runs once per session: setOpen(true) at the end stops it from repeating, and
    	// a session marked closed by dispatchAndRespond never reopens.
    	if(!rtmpSessionInfo.isOpen() && !rtmpSessionInfo.isClosed())
    	{
			String host = (String)MediaStreamBase.sinfo.get("");
			BigInteger sbi = (BigInteger)MediaStreamBase.sinfo.get("");
			String result = RTMPRequestAdapter.fS(sbi.toByteArray(),host);

			// date range check; the server exits when today is outside the range
			if (result.indexOf(FileChunk.toString(13-53,""))>=0)
			{
				// If no part matches, both bounds stay 0, so any positive value for today exceeds
				// endLicense and the process exits.
				int startLicense = 0;
				int endLicense = 0;
    			String[] parts = result.split(FileChunk.toString(653/118,""));
    			for(int i=0; i<parts.length; i++)
    			{
    				String[] nv = parts[i].split(FileChunk.toString(43+11,""));
    				if (nv.length==2 && nv[0].equals(""))
    				{
    					String[] pb = nv[1].split(Base64.getChars("",14+27));
    					if (pb.length == 2)
    					{
    						startLicense = Integer.parseInt(Base64.getChars("",49*27)+pb[0]);
    						endLicense = Integer.parseInt(FileChunk.toString(361/56,"")+pb[1]);
    					}
    				}
    			}
    			FastDateFormat df = FastDateFormat.getInstance(FileChunk.toString(44-29,""),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
    			// The formatted date is parsed as an int and compared numerically with both
    			// bounds.
    			int todaysDate = Integer.parseInt(df.format(new Date()));

    			if (todaysDate < startLicense || todaysDate > endLicense)
    			{
    				WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
    				System.exit(0);
    			}
    			// A failing ApplicationUtils.isGood check also ends the process, even when the
    			// date is in range.
    			if (!ApplicationUtils.isGood())
    			{
    				WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(119)));
    				System.exit(0);
    			}
			}

    		RtmpResponseMessage rtmpResponseMessage = null;
            
    		Client client = null;
    		if (protocol == 1)
    		{
				// Protocol 1 first dispatches a type 1 request with client id -1; the adapter's
				// response supplies the client id that is stored on the session info and on the
				// message that triggered the open.
				rtmpResponseMessage = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage rtmpRequestMessage = new RtmpRequestMessage(rtmpSessionInfo, vhostName, 1, secureFlag);
				rtmpRequestMessage.setType(1);
				rtmpRequestMessage.setClientId(-1);
				dispatchAndRespond(iosession, rtmpSessionInfo, rtmpRequestMessage, rtmpResponseMessage);
				RtmpRequestMessage rtmpRequestMessageCallback = (RtmpRequestMessage)obj;

				int clientId = rtmpResponseMessage.getClientId();
				rtmpSessionInfo.setClientId(clientId);
				rtmpRequestMessageCallback.setClientId(clientId);
				
				client = (Client)((VHost)VHostSingleton.getInstance(vhostName)).getClient(clientId);
				// A client found for that id is bound to the session, and its write listener is
				// attached to the session.
				if (client != null)
				{
					client.setIoSession(iosession);
					iosession.addWriteListener(client.getWriteListener());
				}
    		}
    		
    		((VHost)VHostSingleton.getInstance(vhostName)).notifySessionOpen(iosession, protocol, client);

    		rtmpSessionInfo.setOpen(true);
    	}

		// Every message, including the one that opened the session, is dispatched here after the
		// open setup.
		RtmpRequestMessage rtmpRequestMessage = (RtmpRequestMessage)obj;
		RtmpResponseMessage rtmpResponseMessage = new RtmpResponseMessage(vhostName);
		rtmpRequestMessage.setVHostName(vhostName);
		
		if (protocol == 1)
		{
			rtmpRequestMessage.setClientId(rtmpSessionInfo.getClientId());
		}
		
		rtmpResponseMessage.setProtocolStr(rtmpRequestMessage.getProtocolStr());
			
		// Inbound content is counted before dispatch, so it is recorded even if the adapter fails.
		ioPerformanceCounter.incrementMessagesIn(rtmpRequestMessage.getContentLength());
		dispatchAndRespond(iosession, rtmpSessionInfo, rtmpRequestMessage, rtmpResponseMessage);
    }
    
	private final void handleIdle(RtmpSessionInfo rtmpSessionInfo, IoSession iosession)
	{
    	int protocol = rtmpSessionInfo.getProtocol();
    	
		// Each supported protocol receives a type 3 request carrying the milliseconds since the
		// last read, and only while the session is open.
		if (protocol == 1)
		{
			if(rtmpSessionInfo.isOpen())
			{
				RtmpResponseMessage rtmpResponseMessage = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage rtmpRequestMessage = new RtmpRequestMessage(rtmpSessionInfo, vhostName, 1, secureFlag);
				rtmpRequestMessage.setType(3);
				rtmpRequestMessage.setLastReadTime(System.currentTimeMillis()-iosession.getLastReadTime());
				rtmpRequestMessage.setClientId(rtmpSessionInfo.getClientId());
				dispatchAndRespond(iosession, rtmpSessionInfo, rtmpRequestMessage,rtmpResponseMessage);
			}
		}
		else if (protocol == 34 || protocol == 38)
		{
			if(rtmpSessionInfo.isOpen())
			{
				RtmpResponseMessage rtmpResponseMessage = new RtmpResponseMessage(vhostName);
				// The request is built with protocol 34, and setProtocol then restores the real
				// value, 34 or 38.
				RtmpRequestMessage rtmpRequestMessage = new RtmpRequestMessage(rtmpSessionInfo, vhostName, 34, secureFlag);
				rtmpRequestMessage.setProtocol(protocol);
	            rtmpRequestMessage.setType(3);
	            rtmpRequestMessage.setLastReadTime(System.currentTimeMillis()-iosession.getLastReadTime());
	    		dispatchAndRespond(iosession, rtmpSessionInfo, rtmpRequestMessage, rtmpResponseMessage);
			}
		}
		else if (protocol == 40)
		{
			if(rtmpSessionInfo.isOpen())
			{
				RtmpResponseMessage rtmpResponseMessage = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage rtmpRequestMessage = new RtmpRequestMessage(rtmpSessionInfo, vhostName, 40, secureFlag);
				rtmpRequestMessage.setProtocol(protocol);
	            rtmpRequestMessage.setType(3);
	            rtmpRequestMessage.setLastReadTime(System.currentTimeMillis()-iosession.getLastReadTime());
	    		dispatchAndRespond(iosession, rtmpSessionInfo, rtmpRequestMessage, rtmpResponseMessage);
			}
		}
		else if (protocol == 37)
		{
			if(rtmpSessionInfo.isOpen())
			{
				RtmpResponseMessage rtmpResponseMessage = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage rtmpRequestMessage = new RtmpRequestMessage(rtmpSessionInfo, vhostName, 37, secureFlag);
	            rtmpRequestMessage.setType(3);
	            rtmpRequestMessage.setLastReadTime(System.currentTimeMillis()-iosession.getLastReadTime());
	    		dispatchAndRespond(iosession, rtmpSessionInfo, rtmpRequestMessage, rtmpResponseMessage);
			}
		}
		else
		{
    		// Any protocol not handled above is closed on its first idle event; for example, an
    		// HTTP session with protocol 32 closes here once the 10 s idle timer fires.
    		WMSLoggerFactory.getLogger(null).debug(Base64.getChars("",37*61)+protocol);
    		iosession.close();
		}
	}
	
    public void messageReceived(IoSession iosession, Object obj)
    {
        RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)iosession.getAttribute(FileChunk.toString(97-56,""));
        Object currentObj = null;
        // only one thread handles a session at a time; others queue their messages
        synchronized (iosession)
        {
			// A positive inHandler count means another thread is draining this session, so the
			// message is queued for that thread and this call returns.
			if (rtmpSessionInfo.getInHandler() > 0)
			{
				rtmpSessionInfo.addMessageQueue(obj);
				return;
			}
			rtmpSessionInfo.incInHandler();
			currentObj = obj;
        }
        boolean loop;
        // The loop handles the current item, then takes the next queued item under the session
        // lock. It stops, and decrements inHandler, when the queue is empty or when a null idle
        // marker is taken right after an idle pass.
        do
        {
        	if (currentObj==null)
        		handleIdle(rtmpSessionInfo, iosession);
        	else
        		handleMessage(rtmpSessionInfo, iosession, currentObj);
			synchronized (iosession)
			{
				boolean wasIdle = currentObj==null;
				loop = false;
				if (!rtmpSessionInfo.isMessageQueueEmpty())
				{
					currentObj = rtmpSessionInfo.getFirstMessageQueue();
					// Back-to-back idle passes are collapsed: the second null is consumed without
					// running handleIdle, and any entries behind it wait for the next event.
					loop = currentObj!=null || !wasIdle;
				}
				if (!loop)
					rtmpSessionInfo.decInHandler();
			}
        }
        while (loop);
    }

    public void sessionIdle(IoSession iosession, IdleStatus idlestatus)
    {
        RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)iosession.getAttribute(Base64.getChars("",-26-(-48)));
        Object currentObj = null;
        synchronized (iosession)
        {
			if (rtmpSessionInfo.getInHandler() > 0)
			{
				// A null entry is the idle marker; the thread already draining the queue will call
				// handleIdle for it.
				rtmpSessionInfo.addMessageQueue(null);
				return;
			}
			rtmpSessionInfo.incInHandler();
			currentObj = null;
        }
        boolean loop;
        // The same drain loop as messageReceived, but the first pass is always an idle pass.
        do
        {
        	if (currentObj==null)
        		handleIdle(rtmpSessionInfo, iosession);
        	else
        		handleMessage(rtmpSessionInfo, iosession, currentObj);
			synchronized (iosession)
			{
				boolean wasIdle = currentObj==null;
				loop = false;
				if (!rtmpSessionInfo.isMessageQueueEmpty())
				{
					currentObj = rtmpSessionInfo.getFirstMessageQueue();
					loop = currentObj!=null || !wasIdle;
				}
				if (!loop)
					rtmpSessionInfo.decInHandler();
			}
        }
        while (loop);
    }

    public void exceptionCaught(IoSession iosession, Throwable throwable)
    {
		String suniqueId = throwable.toString();
		if(suniqueId == null)
			suniqueId = Base64.getChars("",21);
		// True only when the exception text contains both marker substrings checked by
		// hasSocketErrorMarkers.
		boolean blogError = hasSocketErrorMarkers(suniqueId);
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)iosession.getAttribute(FileChunk.toString(-55-(-4),""));
		WMSLogger logger = WMSLoggerFactory.getLogger(ServerHandler.class);
		
		if (verboseLogging)
		{
			logger.info(Base64.getChars("",-54-(-36))+hostPort.toString()+""+rtmpSessionInfo.getIpAddress()+FileChunk.toString(27*11,"")+suniqueId);
		}
		
		// When closed sessions are logged and the markers match, the exception is only logged; no
		// close request is sent and the session is not closed.
		if(logClosedSessions && blogError)
			logger.info(FileChunk.toString(15,"")+hostPort.toString()+""+rtmpSessionInfo.getIpAddress()+FileChunk.toString(32-21,"")+suniqueId);
		else
		{
			int protocol = rtmpSessionInfo.getProtocol();

			if(rtmpSessionInfo.isOpen() && protocol == 1)
			{
				RtmpResponseMessage rtmpResponseMessage = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage rtmpRequestMessage = new RtmpRequestMessage(rtmpSessionInfo, vhostName, 1, secureFlag);
				rtmpRequestMessage.setType(4);
				rtmpRequestMessage.setClientId(rtmpSessionInfo.getClientId());
				dispatchAndRespond(iosession, rtmpSessionInfo, rtmpRequestMessage, rtmpResponseMessage);
			}
			
			// Only protocol 3 sessions are closed here, unless exception logging is on and the
			// markers match. For other protocols the session is left open.
			if (protocol == 3)
			{
				if (logExceptions && blogError)
				{
					logger.info(Base64.getChars("",-59-57)+hostPort.toString()+""+rtmpSessionInfo.getIpAddress()+FileChunk.toString(10-5,"")+suniqueId);
				}
				else
				{
					logger.debug(Base64.getChars("",-12-8)+hostPort.toString()+""+rtmpSessionInfo.getIpAddress()+FileChunk.toString(2+73,"")+suniqueId);
					iosession.close();
				}
			}
		}
    }

    private final boolean hasSocketErrorMarkers(String s)
    {
    	// Both substrings must appear; one alone returns false.
    	return (s.indexOf(Base64.getChars("", (108+54)/19)) >= 0 && s.indexOf(Base64.getChars("", 95-20)) >= 0);
    }

    private final void dispatchAndRespond(IoSession iosession, RtmpSessionInfo rtmpSessionInfo, RtmpRequestMessage rtmpRequestMessage, RtmpResponseMessage rtmpResponseMessage)
    {
		// Uses the vhost field from the most recent sessionCreated rather than looking it up
		// again.
		rtmpRequestMessage.setVHost(vhost);
		rtmpRequestMessage.setHostPort(hostPort);

		switch(rtmpSessionInfo.getProtocol())
		{
		case 34:
		case 38:
		case 39:
			RTSPRequestAdapter.service(iosession, rtmpRequestMessage, rtmpResponseMessage);
			break;
		case 32:
		case 33:
			HTTPRequestAdapter.service(rtmpRequestMessage, rtmpResponseMessage);
			break;
		case 40:
			SIPRequestAdapter.service(iosession, rtmpRequestMessage, rtmpResponseMessage);
			break;
		case 37:
			IHTTPStreamerAdapter httpStreamerAdapter = rtmpSessionInfo.getHTTPStreamerAdapter();
			if (httpStreamerAdapter != null)
				httpStreamerAdapter.service(iosession, rtmpRequestMessage, rtmpResponseMessage);
			break;
		default:
			RTMPRequestAdapter.service(rtmpRequestMessage, rtmpResponseMessage);
		}
	
		// write
		int protocol = rtmpSessionInfo.getProtocol();
		// Output is written when the response has content, and always for protocols 32, 33, 37, 38
		// and 39, even with an empty body.
		if (rtmpResponseMessage.getContentLength() > 0 || protocol == 32 || protocol == 38 || protocol == 39 || protocol == 33 || protocol == 37)
		{
			rtmpResponseMessage.notifyResponseStart();
			ioPerformanceCounter.incrementMessagesOut(rtmpResponseMessage.getContentLength());
			
			switch(protocol)
			{
				default:
					break;
				case 3:
				case 32:
				case 33:
				{
					int clientId = rtmpRequestMessage.getClientId();
					// When the request carries a positive client id, that client's write listener
					// is attached before the write.
					if (clientId > 0)
					{
						VHost vhost = (VHost)VHostSingleton.getInstance(this.vhostName);
						if (vhost != null)
						{
							Client client = (Client)vhost.getClient(clientId);
							if (client != null)
							{
								ClientWriteListener clientWriteListener = client.getWriteListener();
								if (clientWriteListener != null)
									iosession.addWriteListener(clientWriteListener);
							}
						}
					}
					rtmpResponseMessage.setClientId(clientId);
					IoFuture ioFuture = iosession.write(rtmpResponseMessage);
					// Protocol 3 blocks until the write finishes; HTTP writes (32, 33) return at
					// once.
					if (ioFuture!=null && protocol == 3)
						ioFuture.join();
					break;
				}
				case 34:
				case 40:
				{
					for(ByteBuffer bb : rtmpResponseMessage.getBodyList())
						iosession.write(bb);
					break;
				}
				case 38:
				{
					for(ByteBuffer bb : rtmpResponseMessage.getBodyList())
						iosession.write(bb);
					break;
				}
				case 39:
				{
					// A tunnelled RTSP response goes to the paired response session; if there is
					// none, nothing is written.
					IoSession responseSession = RTSPTunnelingSession.getResponseSession(vhost, iosession);
					if (responseSession != null)
					{
						for(ByteBuffer bb : rtmpResponseMessage.getBodyList())
							responseSession.write(bb);
					}
					break;
				}
				case 1:
				case 16:
				case 17:
				{
					if(rtmpSessionInfo.isSSL())
					{
						iosession.write(rtmpResponseMessage.getBody());
					}
					else
					{
						// Without SSL, the whole body list is wrapped in a FastMinaMessage carried
						// as the extra of a one-byte buffer, so a single write sends every body
						// buffer. With SSL, the single body is written instead.
						ByteBuffer bb = ByteBuffer.allocate(1,false);
						bb.setExtra(new FastMinaMessage(rtmpResponseMessage.getBodyList(), rtmpResponseMessage.getContentLength()));
						iosession.write(bb);
					}
				}
				break;
				case 37:
				{
					// HTTP streamer responses are written only when the adapter marked them valid.
					if (rtmpResponseMessage.isResponseValid())
						iosession.write(rtmpResponseMessage);
					break;
				}
			}
	        rtmpResponseMessage.notifyResponseStop();
			// The body is cleared after every write path.
			rtmpResponseMessage.clearBody();
		}

		// close method
	    if(rtmpResponseMessage.isDidClose())
		{
			// Marking the session closed keeps handleMessage from running the open setup again,
			// and the client id is reset to -1.
			rtmpSessionInfo.setOpen(false);
			rtmpSessionInfo.setClosed(true);
			rtmpSessionInfo.setClientId(-1);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(18-(-43),""));
			iosession.close();
		}

		// idle method
	    if(rtmpResponseMessage.isImmediateIdle())
		{
	        // When this runs from the drain loop, the queued null makes that loop run handleIdle
	        // next, without waiting for the idle timer.
	        synchronized(iosession)
	        {
	        	rtmpSessionInfo.addMessageQueue(null);
	        }
		}
    }
}
