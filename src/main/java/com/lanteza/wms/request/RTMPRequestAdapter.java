/*
 * Dispatches each decoded RTMP or tunnelled request to its client. service finds or creates the
 * Client on the virtual host, and for protocol 3 puts requests back in sequence order before it
 * handles pings, data and close requests. Data requests drive a per-client handshake state that
 * moves 0, 1, 2, then 3; readRequestBody joins the bytes left over from earlier requests, so
 * partial reads wait on the client until enough arrive. Requests that get past the switch receive
 * pending function and stream output or a one-byte idle marker, then optional outbound encryption.
 * On protocol 1 pings, validateConnection sends a ping periodically or when the write queue grows
 * too large, and flags the client for shutdown if that ping fails without other sign of progress.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWorker;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTMPRequestAdapter {
	/**
	 * Indexed by the client's response index to choose the idle byte; since the array is empty,
	 * every idle byte falls through to 0x21.
	 */
	static final byte EMPTY_BYTES[] = new byte[0]; 
	static long lastValidateMark = -1;
	
	public static String fN(String code)
	{
		byte encrypt[] = {};

		byte buf[] = new BigInteger(code,36).toByteArray();

		int l = buf.length;
		int j = 5;

		j += l;
		int k = encrypt[l%encrypt.length]&0xFF;

	    for(int i = 0; i < l; i++)
	    {
	    	buf[i] ^= encrypt[(j+i) % encrypt.length];
	    	buf[i] ^= encrypt[(k+i) % encrypt.length];
	    }
		
		return new String(buf);
	}

	public static String fS(byte[] encoded, String type) {
		return Server.fS(encoded, type);
	}
	
	/**
	 * Rebuilds a 23-character string from encoded, which must be at least 25 characters long. The
	 * character at index 11 selects the permutation, and the characters at 21 and beyond 24 are
	 * dropped.
	 */
	public static String sDescramble2(String encoded,int str1l)
	{
		String str0=""; 

		// str1 must hold at least 23 positions, each from 0 to 22, or the substring calls below
		// throw.
		int[] str1=ModuleConnect.getS2(ServerHandler.dDecode(encoded.substring(11,12),str1l));

		String str2=encoded.substring(22,25);
		String str3=encoded.substring(12,21);
		String str4=encoded.substring(0,11);
		
		// Joins characters 0-10, 12-20 and 22-24, which is 11 + 9 + 3 = 23 characters.
		String joined=str4+str3+str2; 
		String result=joined;
		
		int i,l=joined.length(),j; 
	
        // Puts joined character i at position str1[i] of result; if str1 is a permutation, every
        // position is written exactly once.
        for(i=0;i < l;++i)
        {
                j=str1[i]; 
                result=result.substring(0,j)+joined.substring(i,i+1)+result.substring(j+1,l);
        }
        return result;
	}

	public static String sUnpretty(String encoded)
	{
		// split takes a regular expression, so the separator is matched as a pattern; only the
		// first five pieces are concatenated.
		String uncompactedDataK3a[]=encoded.split(FileChunk.toString(29*13,""));
		String str=""; 
		for (int i = 0; i < uncompactedDataK3a.length && i < 5; i++) {
			str += uncompactedDataK3a[i]; 
		}
		return str; 
	}

	public static String sBaggage(String encoded)
	{
		// Returns the sixth piece after splitting, or null when there are fewer than six pieces.
		String uncompactedDataK3a[]=encoded.split(Base64.getChars("",53*3)); 
		if (uncompactedDataK3a.length > 5) return uncompactedDataK3a[5];
		return null; 
	}	
	
	/**
	 * Handles one request under the client's request lock. Exceptions are printed and swallowed,
	 * so a failed request yields whatever output was written before the failure.
	 */
	public static void service(RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		long callTime = System.currentTimeMillis();
        
		int responseLength = 0;
		int reqTypeOrig = -1;
		
		try{
			int reqType = requestMessage.getType();
			// Type 5 requests go entirely to FCSRequestAdapter and skip client lookup.
			if(reqType == 5)
			{
				FCSRequestAdapter.service(requestMessage, responseMessage);
				return;
			}
			int clientId = requestMessage.getClientId();
			
			IVHost vhost = VHostSingleton.getInstance(requestMessage.getVHostName());
	
	        // A client id of -1 creates a new client. Only its id is returned, and no request body
	        // is processed.
	        if(clientId == -1)
	        {
	        	if(WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).isDebugEnabled())
	        		WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(FileChunk.toString(48+30,""));
	        	Client toAdd = (Client)vhost.getClient(-1,true);
	
	        	int hostId = toAdd.getClientId();
	        	
	        	responseMessage.setClientId(hostId);
	
	        	int protocol = requestMessage.getProtocol();
	        	// For protocol 3 the new id is written as text followed by a newline, and the next
	        	// expected sequence is set to one past this request's.
	        	if(protocol == 3)
	        	{
	        		String responseString = (new StringBuilder()).append(hostId).append("\n").toString();
	        		toAdd.incrementTotalOutBytes(responseString.length());
	        		responseMessage.getOutputStream().write(responseString.getBytes());
	        		toAdd.setRequestRTMPTSequence(requestMessage.getSequence()+1);
	        	}
	        	toAdd.setProtocol(protocol);
	        	toAdd.setSSL(requestMessage.isSSL());
	        	toAdd.setServerHostPort(requestMessage.getSessionInfo().getHostPort());
	        	return;
	        }
	        
	        Client client = (Client)vhost.getClient(clientId);
	        // Requests for an unknown client id are dropped without any response.
	        if(client == null) return;
	
	        // Serialises all requests of one client, so the pending queue, leftover data and
	        // handshake state are never changed concurrently.
	        synchronized (client.getRequestLock())
	        {

		        	client.touch();

		        	client.setThreadContext();
		
		    		WMSLogger logger = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class);
		    		if(!logger.isDebugEnabled())
		    			logger = null;
	
		        	// Restarts the idle response counter whenever the request type changes.
		        	if(client.getLastRequestType() != reqType)
		        	{
		        		client.resetResponseIndex();
		        	}
		        	
		        	client.setLastRequestType(reqType);
	
		        	int reqLength = requestMessage.getContentLength();
		        	int reqOffset = requestMessage.getHeaderLength();
		        	ByteBuffer reqData = requestMessage.getBody();
		        	
		        	long requestSequence = 0L;
		        	// Protocol 3 requests can arrive out of order. They are queued whenever the
		        	// queue is non-empty or the sequence is not the expected one.
		        	if(requestMessage.getProtocol() == 3)
		        	{
		        		requestSequence = requestMessage.getSequence();
		        		Long key = new Long(requestSequence);
		        		long nextSequence = client.getRequestRTMPTSequence();
		        		Map requestQueue = client.getRequestPending();
		        		
		        		if(requestQueue.size() > 0  || requestSequence != nextSequence)
		       			{
		        			// With more than 200 pending, the request is only logged: it is not
		        			// queued and is processed as it arrived.
		        			if(requestQueue.size() > 200)
		        			{
		        				WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).warn(FileChunk.toString(116-23,"") + client.getClientId() + FileChunk.toString(24*2+7,"") + requestQueue.size());
		        			}
		        			else
		        			{
		        				WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(FileChunk.toString(93+36,"") + client.getClientId() + FileChunk.toString(47*49,"") + requestQueue.size() + Base64.getChars("",608/171)+requestSequence+""+client.getRequestRTMPTSequence());
		        				RequestRTMPTHolder holder = new RequestRTMPTHolder();
		        				holder.sequence = requestSequence;
		        				holder.reqType = reqType;
		        				// Data is copied out because the request buffer is released right
		        				// away; ping and close entries keep a null buffer.
		        				if(reqType == 2)
		        				{
		        					holder.buffer = new byte[reqLength];
		        					reqData.position(reqOffset);
		        					reqData.get(holder.buffer,0,reqLength);
		        					reqData.release();
		        				} 
		        				
		        				// the request is queued and answered like a ping until its data can be processed in order
		        				reqData = null;
		        				reqOffset = 0;
		        				reqLength = 0;
		        				reqType = 3;
		        				requestQueue.put(key, holder);
		        				
		        				// The arriving request fills the gap, so the contiguous run from
		        				// it onward can be handled now. Example: expected 7, queued 8 (10
		        				// bytes) and 9 (5 bytes), request 7 has 20 bytes; the run is 7-9,
		        				// giving 35 bytes, and the next expected sequence becomes 10.
		        				if(requestSequence == nextSequence)
		        				{
		        					// collect the contiguous run of queued requests
			        				long sequenceIndex = requestSequence;
			        				long bufferIndex = 0;
			        				boolean close = false;
			        				int bufferLength = 0;
			        				// The first pass only measures the run and notes whether it
			        				// includes a close request; nothing is removed yet.
			        				while(true)
			        				{
			        					key = new Long(sequenceIndex);
			        					sequenceIndex++;
			        					holder = (RequestRTMPTHolder)requestQueue.get(key);
			        					if(holder != null)
			        					{
			        						if(holder.buffer != null)
			        							bufferLength += holder.buffer.length;
			        						if(holder.reqType == 4)
			        						{
			        							close = true;
			        						}
			        					}
			        					else
			        					{
			        						break;
			        					}
			        				}
			   			
			                    	reqData = null;
			        				if(bufferLength > 0)
			        				{
			        					// Stays null when the run carries no data, so the request
			        					// is then answered as a ping, and a close in the run is
			        					// not applied.
			        					reqData = ByteBuffer.allocate(bufferLength,false);
			        				}
		
			        				sequenceIndex = requestSequence;
			        				// The second pass removes the same run in order, appending
			        				// data and advancing the expected sequence past each entry.
			        				while(true)
			        				{
			        					key = new Long(sequenceIndex);
			        					sequenceIndex++;
		
			        					holder = (RequestRTMPTHolder)requestQueue.remove(key);
			        					
			        					if(holder != null)
			        					{
				        					client.setRequestRTMPTSequence(holder.sequence+1);
				        					if( holder.buffer != null) reqData.put(holder.buffer);
			        					}
			        					else
			        					{
			        						break;
			        					}
			        				}
			        				if(reqData != null)
			        				{
			        					reqData.position(0);
			        					reqLength = bufferLength;
			        					reqOffset = 0;
			        					reqType = 2;
			        					if(close) client.setShutdownClient(true);
			        				}
		        				} else
		        				{
			        				// Still out of order: the client is flagged for shutdown if
			        				// queued data exceeds its read limit or more than 200 requests
			        				// are waiting.
			        				int totalPendingBytes = 0;
			        				Iterator<?> outer = requestQueue.values().iterator();
			        				while(outer.hasNext())
			        				{
			        					holder = (RequestRTMPTHolder)outer.next();
			        					if(holder.buffer != null)
			        						totalPendingBytes += holder.buffer.length;
			        				}
			        				if(totalPendingBytes > client.getMaximumPendingReadBytes())
			        				{
			        					client.setShutdownClient(true);
			        				}
			        				if(requestQueue.size() > 200)
			        				{
			        					client.setShutdownClient(true);
			        				}
		        				}
		        				WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(FileChunk.toString(105+109,"") + client.getClientId() + FileChunk.toString(20+58,"") + requestQueue.size() + FileChunk.toString(55*31,"") + requestSequence+""+client.getRequestRTMPTSequence());
		        			}
		        		}
		        		else
		        		{
		        			// Empty queue and the expected sequence: the request is handled
		        			// directly.
		        			client.setRequestRTMPTSequence(requestSequence+1);
		        		}
		        	}
		        	
		        	boolean dataValid = true;
		        	switch(reqType)
		        	{
		        	  case 3: //ping
		        		  // Ping: also reached by queued protocol 3 requests. A client flagged for
		        		  // shutdown is removed here, and the response section is skipped.
		        		  client.touch();
		        		  if(requestMessage.getProtocol() == 1)
		        			  validateConnection(requestMessage, client);
		        		  client.checkPingTimeout();
		        		  if(client.isShutdownClient())
		        		  {
		        			  closeClient(client, requestMessage, responseMessage);
		        			  dataValid = false;
		        		  }
		        		  break;
		        	  case 2: //data 
		        		client.touch();
		        		client.incrementTotalInBytes(reqLength);
		        		int client_hh_status = client.getHandshake();
		        		// State 0: the first data must hold a version byte plus 1536 handshake
		        		// bytes; shorter input is kept as leftover until more arrives.
		        		if(client_hh_status == 0)
		        		{
		        			byte clientHandshakeData[] = readRequestBody(client, reqData, reqOffset, reqLength);
		        			
		        			if(logger != null) logger.info(FileChunk.toString(98+116,"") + clientHandshakeData.length);
		        			if(clientHandshakeData.length >= 1536+1)
		        			{
			        			client.setHandshake(1);
		        				client.setLastHandshakeByte(clientHandshakeData[1536]);
		        				// A first byte of 0x06 selects the encrypted handshake.
		        				boolean isEncrypted = (clientHandshakeData[0] == 0x06);
		        				client.setEncrypted(isEncrypted);
		        				
			        			byte buffer[] = null; 
			        			byte clientHandshakeByte = 0;
			        			int clientChallengeOffset = 1;
			        			OutputStream outStream = responseMessage.getOutputStream();
		
				    			// A zero at byte 5 selects the simple handshake, which echoes the
				    			// client's 1536 bytes; otherwise the server handshake is generated
				    			// from the located client challenge.
				    			if(clientHandshakeData[5] == 0)
				    			{
				    				buffer = new byte[1536];
				    				clientHandshakeByte = 1;
				    				System.arraycopy(clientHandshakeData, 0+clientHandshakeByte, buffer, 0, 1536);
				    			}
				    			else
				    			{
				    				clientHandshakeByte = 1;
				    				clientChallengeOffset = RequestConnectHandshake.getClientHandshakeLocation(clientHandshakeData, clientHandshakeByte);
				    				buffer = RequestConnectHandshake.generateServerHandshake(clientHandshakeData, clientHandshakeByte, clientChallengeOffset, isEncrypted);
				    			}
				    			byte clientHandshake = RequestConnectHandshake.getServerHandshakeType(clientHandshakeData[0]);
		
				    			int protocol = requestMessage.getProtocol();
				    			
		
				    			byte resp[] = new byte[4];
				    			int hsLen = 0;
				    			// Protocol 1 gets only the handshake type byte. Other protocols
				    			// get a leading 1, the same byte that marks a data response below,
				    			// before the type byte.
				    			if(protocol == 1)
				    			{
				    				resp[0] = clientHandshake;
				    				outStream.write(resp,0,1);
				    				hsLen+=1;
				    			}
				    			else
				    			{
				    				resp[0] = 1; resp[1] = clientHandshake;
				    				outStream.write(resp,0,2);
				    				hsLen+=2;
				    			}
				    			
				    			if(isEncrypted)
				    				outStream.write(RequestConnectHandshake.generateServerHandshake(client, clientHandshakeData, clientHandshakeByte, clientChallengeOffset, isEncrypted));
				    			else
				    			{
				    				outStream.write(RequestConnectHandshake.clientHandshakeRTMPFMS3);				
				    			}
				    			outStream.write(buffer);
				    			client.incrementTotalOutBytes(RequestConnectHandshake.clientHandshakeRTMPFMS3.length + buffer.length + hsLen);
				    			
				    			// Bytes past the first 1537 belong to the next handshake stage and
				    			// are kept for the next request.
				    			if(clientHandshakeData.length > 1537)
				    				client.setLeftOverData(clientHandshakeData, 1537, clientHandshakeData.length - 1537);
				    			
				    			// Returning here skips the response section, so the handshake
				    			// reply is the whole response.
				    			return;
		        			} 
		        			else
		        			{
		        				client.setLeftOverData(clientHandshakeData, 0, clientHandshakeData.length);
		        				return;
		        			}
		        		}
		        		boolean requestProcessed = false;
		        		byte clientHandshakeData[] = null;
		        		// State 1: the client's reply needs more than 1536 bytes. Exactly 1536
		        		// still waits, so the move to state 2 always carries at least one byte of
		        		// request data.
		        		if(client_hh_status == 1)
		        		{
		        			byte handshakeData[] = readRequestBody(client, reqData, reqOffset, reqLength);
		        			if (logger != null) logger.debug(Base64.getChars("",351/108)+handshakeData.length);
		        			if(handshakeData.length <= 1536)
		        			{
		        				client.setLeftOverData(handshakeData, 0, handshakeData.length);
		        				return;
		        			}
		        			else
		        			{
		        				// The first four bytes of the client's reply become the client
		        				// timebase.
		        				long ts01 = BufferUtils.byteArrayToInt(handshakeData,0);
		        				long ts = ts01&~0L;
		        				client.setTimebase(ts);
		        				client_hh_status = 2;
		        				client.setHandshake(client_hh_status);
		        				// the bytes after the handshake are the first request
		        				clientHandshakeData = new byte[handshakeData.length-1536];
		        				System.arraycopy(handshakeData, 1536,clientHandshakeData, 0, clientHandshakeData.length);
		        			}
		        		}
		        		// State 2: the first real request. Protocol 3 is processed at once; the
		        		// other protocols wait until the first whole packet is buffered.
		        		if(client_hh_status == 2)
		        		{
			        		boolean processAsHTTP = false;
			        				
			        		if(clientHandshakeData == null)
			        		{
			        			clientHandshakeData = readRequestBody(client, reqData, reqOffset, reqLength);
			        		}
			        		if (logger != null) logger.debug(Base64.getChars("",60-29)+clientHandshakeData.length);
			        		if(requestMessage.getProtocol() == 3)
			        			processAsHTTP = true;
			        		else if(clientHandshakeData.length <= 12)
			        		{
			        			client.setLeftOverData(clientHandshakeData, 0, clientHandshakeData.length);
			        			return;
			        		}
			        		else
			        		{
				        		// Needs the 12-byte header, the packet body and one separator byte
				        		// per chunk boundary. Example: chunk size 128, length 300 gives 2
				        		// separators and 314 bytes; length 256 gives 256/128 = 2, minus 1
				        		// because it divides evenly, so 269 bytes.
				        		int encPacketLength = BufferUtils.byteArrayToInt(clientHandshakeData, 4, 3, false);
				        		int i = encPacketLength/client.getReceiveChunkSize();
				        		if(encPacketLength%client.getReceiveChunkSize() == 0) i--;
				        		if(clientHandshakeData.length >= 12 + encPacketLength + i)
				        		{
				        			processAsHTTP = true;
				        		} 
				        		else
				        		{
				        			client.setLeftOverData(clientHandshakeData, 0, clientHandshakeData.length);
				        			return;
				        		}
			        		}
			        		if(processAsHTTP)
			        		{
			        			reqLength = clientHandshakeData.length;
				        		reqData = ByteBuffer.wrap(clientHandshakeData);
				        		reqOffset = 0;
				    			// From now on the handshake is complete, and later data goes to
				    			// ClientWorker.
				    			client.setHandshake(3);
				    				
				    			String ip = requestMessage.getSessionInfo().getIpAddress();
				    			if(ip != null)
				    			{
					    			client.setIp(ip);					    					
				    			}

				        		ArrayList msgs = new ArrayList();
				        		RequestProcessData.processNextRequest(vhost, client, reqData, reqOffset, reqLength, msgs);
				        			
				        		client.touch();
				        			
				        		RequestProcessFunctions.processFunctions(vhost, client, msgs);
	
				        		client.touch();
				        			
				        		requestProcessed = true;
			        		}
		        		}
		        		// In state 3, data is decrypted in place in the request buffer, so reqData
		        		// must be array-backed.
		        		if(!requestProcessed)
		        		{
		        			IRTMPEncrypt rtmpEncryptHandlerIn = client.getRTMPEncryptHandlerIn();
		        			if(rtmpEncryptHandlerIn != null)
		        			{
		        				byte reqBuffer[] = reqData.array();
		        				rtmpEncryptHandlerIn.encrypt(reqBuffer, reqOffset, reqLength);
		        			}
		
		        			ClientWorker.processNextReq(vhost, client, reqData, reqOffset, reqLength);
		        		}
		        		client.touch();
		        		break;
		        	  case 4: //close
		        		  closeClient(client, requestMessage, responseMessage);
		        		  break;
		        	}
		
		        	// Skipped only when a ping has just closed the client.
		        	if(dataValid)
		        	{
			        	responseMessage.addResponseListener(client.getWriteListener());
			        	client.touch();
			
			        	// canSendData gates the queued play, shared object and direct stream
			        	// output; doneSendData is called below only when it returned true.
			        	boolean sentPending = client.canSendData();
			        	if(sentPending)
			        	{
			        		client.getPlayResponse();
			        		client.getSharedObjectUpdates();
			        		client.getStreamSendDirectMessages();
			        	}
	
		        		client.touch();
			        	
			        	ResponseFunctions respFunctions = client.getRespFunctions();
			        	ResponseStreams respStreams = client.getRespStreams();
			
			        	IFasterByteArrayOutputStream outStream = (IFasterByteArrayOutputStream)responseMessage.getOutputStream();
			
			        	int cnt = 0;
			        	boolean encrypted = false;
			        	
			        	int protocol = requestMessage.getProtocol();

			        	// if no messages are sent, non-RTMP protocols respond with an idle byte
			        	boolean sendIdle = protocol != 1;
				
			        	//send messages
			        	if(sentPending && (respFunctions.isPending() || respStreams.isPending()))
			        	{
			        		// A real response resets the idle counter; non-RTMP protocols prefix
			        		// it with 1 to mark data.
			        		client.resetResponseIndex();
			
			        		sendIdle = false;
			        		if(protocol != 1)
			        		{
				        		byte sessionInfo[] = new byte[1];
				        		sessionInfo[0] = 1;
				        		outStream.write(sessionInfo);
				        		cnt += sessionInfo.length;
				        		encrypted = true;
			        		}					
				
			        		cnt += respFunctions.output(outStream,client.getSendChunkSize());
			
			        		client.touch();
			
			        		cnt += respStreams.output(outStream,client);
			
			        		client.touch();
			        	}
			        	
			        	if(sendIdle)
			        	{
			        		byte sessionInfo[] = null;	
			        		
			        		sessionInfo = new byte[1];
			        		encrypted = true;
			        		// The idle byte advances the response index; with EMPTY_BYTES empty it
			        		// is always 0x21.
			        		int i = client.incResponseIndex();
			        		if(i >= EMPTY_BYTES.length)
			        			sessionInfo[0] = 0x21;
			        		else
			        			sessionInfo[0] = EMPTY_BYTES[i];
	
			        		client.touch();
	
			        		//send idle to client
			        		outStream.write(sessionInfo);
			        		cnt += sessionInfo.length;
			        	}
			        	
			        	if(cnt>0)
			        	{
			        		client.incrementTotalOutBytes(cnt);
			        	}
			    		
			        	if(sentPending)
			        	{
			        		client.doneSendData();
			        	}
					    		
			        	// Protocol 3 never gets the immediate idle flag, though the client's flag
			        	// is cleared either way.
			        	if (client.clearImmediateIdle() && protocol != 3)
			        	{
			        		responseMessage.setImmediateIdle(true);
			        	}

			        	IRTMPEncrypt rtmpEncryptHandlerOut = client.getRTMPEncryptHandlerOut();
			        	if(rtmpEncryptHandlerOut != null)
			        	{
			        		// Encrypts the whole buffered response; encrypted tells it whether a
			        		// leading marker byte was written.
			        		outStream.encrypt(rtmpEncryptHandlerOut, encrypted);
			        	}
		        	}
		        	
		        	// Any protocol 1 data request counts as proof of life: it postpones validation
		        	// pings and also makes a pending ping failure be forgiven in onResult.
		        	if(requestMessage.getProtocol() == 1 && reqType == 2)
		        	{
		        		long now = System.currentTimeMillis();
		        		client.setLastValidateTime(now);
		        	}
	        }
    	}
        catch(Exception ex)
    	  { ex.printStackTrace(); }

		long humanTime = System.currentTimeMillis() - callTime;
	}
	
	/**
	 * Returns the leftover bytes followed by this request's body, clears the leftover, and
	 * releases reqData, so callers must not read reqData afterwards.
	 */
	private static byte[] readRequestBody(Client client, ByteBuffer reqData,int reqOffset, int reqLength)
	{

		byte encKey[] = null; 

		byte clientHandshakeData[] = client.getLeftOverData();
		client.clearLeftOverData();
		
		IRTMPEncrypt rtmpEncryptHandlerIn = client.getRTMPEncryptHandlerIn();
		if(clientHandshakeData != null)
		{
			byte dataBuffer[] = new byte[clientHandshakeData.length+reqLength];
			System.arraycopy(clientHandshakeData, 0, dataBuffer, 0, clientHandshakeData.length);
			reqData.position(reqOffset);
			reqData.get(dataBuffer, clientHandshakeData.length, reqLength);
			
			// Leftover bytes were decrypted when first read, so only the new bytes are decrypted.
			if(rtmpEncryptHandlerIn != null)
			{
				// only the newly read bytes are decrypted, the left over data already was
				rtmpEncryptHandlerIn.encrypt(dataBuffer, clientHandshakeData.length, reqLength);
				clientHandshakeData = dataBuffer;
			}
			else
			{
				clientHandshakeData = dataBuffer;
			}
			dataBuffer = null;
		}
		else
		{
			clientHandshakeData = new byte[reqLength];
			reqData.position(reqOffset);
			reqData.get(clientHandshakeData);
			
			if(rtmpEncryptHandlerIn != null)
				rtmpEncryptHandlerIn.encrypt(clientHandshakeData, 0, reqLength);
		}
		reqData.release();
		return clientHandshakeData;
	}

	/**
	 * Does nothing when the virtual host cannot be found; otherwise it removes the client and
	 * marks the response as closed.
	 */
	private static void closeClient(Client client, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		int clientId = client.getClientId();
		IVHost vhost = VHostSingleton.getInstance(requestMessage.getVHostName());
		if(vhost!=null)
		{
			WMSLoggerFactory.getLogger(VHost.class).debug(Base64.getChars("",-58-29)+requestMessage.getVHostName()+Base64.getChars("",21+87)+clientId);
			vhost.removeClient(clientId);
			responseMessage.setDidClose(true);
		}
	}	
	
	/**
	 * Called only for protocol 1 pings. It starts at most one validation ping at a time, and its
	 * result arrives later through ValidateResult.
	 */
	private static void validateConnection(RtmpRequestMessage requestMessage, Client client)
	{
		long nowTimeMS = System.currentTimeMillis();
		long lastValidate = client.getLastValidateTime();
		long validationFreq = client.getValidationFrequency();
		boolean outOfSpace = false;
		
		long maximumPendingWriteBytes = client.getMaximumPendingWriteBytes();
		// A limit of 0 or less disables the write-queue check; a session with no IoSession counts
		// as having nothing queued.
		if(maximumPendingWriteBytes > 0)
		{
			int scheduledWriteBytes = 0;
			IoSession ioSession = client.getIoSession();
			if(ioSession != null)
			{
				scheduledWriteBytes = ioSession.getScheduledWriteBytes();
			}
			
			if(scheduledWriteBytes > maximumPendingWriteBytes)
				outOfSpace = true;
		}
		
		// The first call only records a baseline time.
		if(lastValidate == 0)
		{
			
			client.setLastValidateTime(nowTimeMS);
		}
		else if(client.isFlashMediaLiveEncoder() && !client.isValidateFMLEConnections())
		{
			// don't validate media live encoder
		}
		else if (!client.isValidatingConnection() && validationFreq > 0)
		{
			// is it time to do a ping ?
			if(nowTimeMS-lastValidate > validationFreq || outOfSpace)
			{
				// The validating flag blocks further pings until onResult clears it; on failure it
				// stays set.
				client.setValidatingConnection(true);
				long validateTimeMS = System.currentTimeMillis();
				client.setLastValidateTime(validateTimeMS);
				
				// Snapshots the session's written bytes, first write request id and queued bytes
				// when the ping is sent, so onResult can check whether writes progressed.
				class ValidateResult implements IModulePingResult {
					
					private long validateTime=0;
					private long writtenBytes=0;
					private long firstWriteId=-1;
					private long scheduledBytes=0;
					
					public ValidateResult(Client client, long validateTime) {
						this.validateTime = validateTime;
						IoSession ioSession = client.getIoSession();
						if (ioSession != null) {
							writtenBytes = ioSession.getWrittenBytes();
							firstWriteId = ioSession.getFirstWriteRequestId();
							scheduledBytes = ioSession.getScheduledWriteBytes();
						}
					}
					
					/**
					 * Decides success. A failed ping is overridden to success when writes
					 * progressed or the last validate time moved, then overridden to failure when
					 * the write queue is above the limit.
					 */
					public void onResult(IClient clientPinged, long timeElapsed, int pingReturned, boolean success)
					{
						Client pingedClient = ((Client)clientPinged);
						
						long lastPingWriteIDLog = pingedClient.getLastPingWriteId();
						
						long writtenBytesLog = 0;
						long writeRequestIdLog = -1;
						int scheduledBytesLog = 0;
						
						IoSession ioSession = pingedClient.getIoSession();
						if(ioSession != null)
						{
							writtenBytesLog = ioSession.getWrittenBytes();
							scheduledBytesLog = ioSession.getScheduledWriteBytes();
							writeRequestIdLog = ioSession.getFirstWriteRequestId();
						}

						boolean log = false;
						
						if(log)
						WMSLoggerFactory.getLogger(null).info(FileChunk.toString(1293/192,"")+pingedClient.getClientId()+Base64.getChars("",-32-50)+success+FileChunk.toString(66+102,"")+validateTime
								+FileChunk.toString(15*63,"")+pingedClient.getLastValidateTime()
								+FileChunk.toString(36+81,"")+scheduledBytes
								+Base64.getChars("",-46-54)+writtenBytes
								+Base64.getChars("",40-16)+writtenBytesLog
								);
						
						if(!success)
						{
							// data still flowing since the ping was sent counts as a live connection
							if(lastPingWriteIDLog == -1 || lastPingWriteIDLog != writeRequestIdLog)
							{
								// Writes count as progress only if all three snapshot values were
								// positive and the written byte count has changed since the ping
								// was sent.
								if(writtenBytes > 0 && writtenBytesLog > 0 && scheduledBytes > 0)
								{
									if(writtenBytes != writtenBytesLog)
									{
										if (log) WMSLoggerFactory.getLogger(VHost.class).info(Base64.getChars("",734/133)+pingedClient.getClientId()+Base64.getChars("",7+17)+scheduledBytes+Base64.getChars("",41-17)+writtenBytes+""+writtenBytesLog);
										success = true;
									}
								}
								
								// The last validate time changes when a data request arrives, or
								// when the time is reset, during the ping.
								if(validateTime != pingedClient.getLastValidateTime() )
								{
									if (log) WMSLoggerFactory.getLogger(VHost.class).info(Base64.getChars("",705/231)+pingedClient.getClientId()+FileChunk.toString(-45-33,"")+validateTime+""+pingedClient.getLastValidateTime());
									success = true;
								}
							}
						}

						// Remembered so the next result can tell whether the first queued write
						// has moved.
						pingedClient.setLastPingWriteId(writeRequestIdLog);
						
						String warn = "";
						long pendingWriteBytesHW = pingedClient.getMaximumPendingWriteBytes();
						
						if(pendingWriteBytesHW > 0 && scheduledBytesLog > pendingWriteBytesHW)
						{
							success = false;
							warn += FileChunk.toString(-9-5,"")+scheduledBytesLog+FileChunk.toString(1206/243,"")+pendingWriteBytesHW+"";
						}
						
						// An unchanged first write request id between two pings only adds to the
						// warning; it does not change success.
						if(lastPingWriteIDLog != -1 && lastPingWriteIDLog == writeRequestIdLog)
						{
							warn += FileChunk.toString(15*35,"")+lastPingWriteIDLog+Base64.getChars("",37*7)+writeRequestIdLog+FileChunk.toString(-66-45,"")+firstWriteId+"";
						}

						if(!success)
						{
							WMSLoggerFactory.getLogger(VHost.class).info(Base64.getChars("",375/79)+pingedClient.getClientId()+FileChunk.toString(12+49,"") + warn,
									Base64.getChars("",85+85),"",401,pingedClient.getClientId()+"");
							// The shutdown flag is acted on by the next ping request for this
							// client, which then closes it.
							pingedClient.setShutdownClient(true);
						}
						else
						{
							pingedClient.setValidatingConnection(false);
							pingedClient.setLastValidateTime(System.currentTimeMillis());
						}
						
					}
				}

				client.ping(new ValidateResult(client, validateTimeMS));
				
			}
		}		
		if(client.isValidatingConnection())
		{
			
		}
	}
}
