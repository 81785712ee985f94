/*
 * Builds an outgoing response: status code, header map, a body accumulated in a byte stream, and
 * flags telling RtmpResponseEncoder whether to emit header and body and which length to advertise.
 * The header map is created lazily. setHeader, removeHeader, getHeaders and setContentType install
 * a default set first. initHeadersHTTP and initHeadersMinimal act only while no map exists, so
 * they must run before any of those. The body stream comes from the named VHost when one is found,
 * or is a local 10 KB stream otherwise.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayDynamicStreaming;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class RtmpResponseMessage
{
	public static final String HTTPLEVEL_HTTP10						= "HTTP/1.0";
	public static final String HTTPLEVEL_HTTP11						= "HTTP/1.1";
	
	public static final int HTTP_STATUS_SUCCESS						= 200;
	public static final int HTTP_STATUS_NOT_FOUND					= 404;
	public static final int HTTP_STATUS_REDIRECT					= 302;

	/**
	 * Stays null until a header method or an initHeaders call creates it, which fixes the default
	 * set.
	 */
	private Map<String, String>				headers					= null;
	private IFasterByteArrayOutputStream	body					= null;
	private int								responseCode			= HTTP_STATUS_SUCCESS;
	/**
	 * Lets isResponseValid accept a response that has an explicit code but no body.
	 */
	private boolean 						responseCodeSet			= false;
	private int								clientId				= -1;
	private IClient							client					= null;
	private boolean							didClose				= false;
	private boolean							immediateIdle			= false;
	private String							vhostName				= "";
	private List<IResponseListener>			responseListeners		= new ArrayList<IResponseListener>();
	private boolean							sendBody				= true;
	private String 							protocolStr				= FileChunk.toString(449/149, "");
	private boolean 						addCRLF					= false;
	/**
	 * -1 means not forced; the encoder treats any value of 0 or more as the length to advertise.
	 */
	private long							forcedContentLength		= -1;
	private boolean							sendHeader				= true;

	public RtmpResponseMessage(String vhostName)
	{
		this.vhostName = vhostName;
	}
	
	/**
	 * Estimates what outputHeader writes without writing it. The status line counts protocol,
	 * space, code digits, space, reason text and CRLF: an 8-character protocol, code 200 and a
	 * 2-character reason give 8+1+3+1+2+2 = 17. Each header adds key length + 2, and value length
	 * + 2 when the value is non-null. The length header counts only when a body exists and
	 * sendBody is set.
	 */
	public int getHeaderSize()
	{
		int size = 0;
		
		size += protocolStr.length()+1+String.valueOf(responseCode).length()+1+HTTPUtils.statusCodeToStr(responseCode).length()+2;

		if (headers != null)
		{
			Iterator<String> keys = headers.keySet().iterator();
			while (keys.hasNext())
			{
				String key = (String)keys.next();
				// Null keys add nothing; a null value still leaves the key's count added.
				if (key == null)
					continue;
				size += key.length()+2;
				String value = headers.get(key);
				if (value == null)
					continue;
				size += value.length()+2;
			}
		}
		
		if (sendBody && body != null)
		{
			size += Base64.getChars("", 29*35).length() + String.valueOf(body.size()).length()+2;
		}	
		
		size += 4; // CRLFCRLF added to header
		
		return size;
	}

	public void addResponseListener(IResponseListener responseListener)
	{
		synchronized(responseListeners)
		{
			responseListeners.add(responseListener);
		}
	}
	
	public void removeResponseListener(IResponseListener responseListener)
	{
		synchronized(responseListeners)
		{
			responseListeners.remove(responseListener);
		}
	}

	public void notifyResponseStart()
	{
		ArrayList<IResponseListener> listeners = null;
		
		synchronized(responseListeners)
		{
			// A copy is taken under the lock so callbacks run without holding it and may add or
			// remove listeners without disturbing the loop.
			listeners = new ArrayList<IResponseListener>(responseListeners);
		}

		for(IResponseListener listener: listeners)
		{
			listener.onResponseWriteStart(this);
		}
	}	

	public void notifyResponseStop()
	{
		ArrayList<IResponseListener> listeners = null;
		
		synchronized(responseListeners)
		{
			listeners = new ArrayList<IResponseListener>(responseListeners);
		}

		for(IResponseListener listener: listeners)
		{
			listener.onResponseWriteStop(this);
		}
	}	
	
	/**
	 * Runs only when no map exists, so headers already set or removed are never restored.
	 */
	private final void ensureDefaultHeaders()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(Base64.getChars("", 59-42), "no-cache");
			headers.put(Base64.getChars("", 53*7), "Keep-Alive");
			headers.put(FileChunk.toString(33+107, ""), "FlashCom/3.5.7");
			headers.put(Base64.getChars("", 51-48), "application/x-fcs");
		}
	}
	
	/**
	 * Same guard: once any header map exists this call changes nothing.
	 */
	public void initHeadersHTTP()
	{		
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(FileChunk.toString(57*33, ""), "no-cache");
			headers.put(Base64.getChars("", 349/105), "Keep-Alive");
			headers.put(FileChunk.toString(37*47, ""), "FlashCom/3.5.7");
			headers.put(FileChunk.toString(6+124, ""), "text/html");
		}
	}
	
	public void initHeadersMinimal()
	{		
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(Base64.getChars("\festfv", -14 - -13), "FlashCom/3.5.7");
		}
	}
	
	/**
	 * The VHost is looked up by name only when no stream exists yet; later appends reuse the same
	 * stream.
	 */
	private final IFasterByteArrayOutputStream getOrCreateBodyStream()
	{
		if (body == null)
		{
			VHost vHost = (VHost)VHostSingleton.getInstance(vhostName);
			if (vHost != null)
				body = vHost.getOutputStream();
			else
				body = new FasterByteArrayOutputStream(10*1024);
		}
		
		return body;
	}
	
	public void setHeader(String name, String value)
	{
		ensureDefaultHeaders();
		headers.put(name, value);
	}

	public void removeHeader(String name)
	{
		ensureDefaultHeaders();
		headers.remove(name);
	}

	public Map<String, String> getHeaders()
	{
		ensureDefaultHeaders();
		
		return headers;
	}
	
	public void setContentType(String contentType)
	{
		ensureDefaultHeaders();
		headers.put(Base64.getChars("", 238/49), contentType);
	}
	
	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
		responseCodeSet = true;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void appendBody(byte[] buffer)
	{
		try
		{
			getOrCreateBodyStream();
			// A null array throws inside the try and is only printed; the body stream has still
			// been created.
			body.write(buffer, 0, buffer.length);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public OutputStream getOutputStream()
	{
		return (OutputStream)getOrCreateBodyStream();
	}
	
	public void appendBody(String body)
	{
		try
		{
			getOrCreateBodyStream();
			// getBytes uses the platform default charset.
			byte[] bytes = body.getBytes();
			this.body.write(bytes, 0, bytes.length);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public ByteBuffer getBody()
	{
		return body == null ? null : body.toByteBuffer();
	}

	public List<ByteBuffer> getBodyList()
	{
		// With no body a fresh empty list is returned, so callers may add to it without touching
		// any stream.
		return body == null ? new ArrayList<ByteBuffer>() : body.getBuffers();
	}

	public List<ByteBuffer> getBeforeBlocks()
	{
		if (body != null && body instanceof IFasterByteArrayDynamicStreaming)
			return ((IFasterByteArrayDynamicStreaming)body).getBeforeBlocks();
		return null;
	}
	
	public List<ByteBuffer> getAfterBlocks()
	{
		if (body != null && body instanceof IFasterByteArrayDynamicStreaming)
			return ((IFasterByteArrayDynamicStreaming)body).getAfterBlocks();
		return null;		
	}
	
	/**
	 * Dropping the reference after reset makes the next append fetch a new stream.
	 */
	public void clearBody()
	{
		if (body != null)
			body.reset();
		body = null;
	}
	
	public int getBodyLength()
	{
		return body == null ? 0 : body.size();
	}
	
	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getContentLength()
	{
		return body == null ? 0 : body.size();
	}
	
	/**
	 * True once any body stream exists, even an empty one, or once a code was set explicitly.
	 */
	public boolean isResponseValid()
	{
		return body != null || responseCodeSet;
	}

	public IClient getClient()
	{
		return client;
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public boolean isDidClose()
	{
		return didClose;
	}

	public void setDidClose(boolean didClose)
	{
		this.didClose = didClose;
	}

	/**
	 * Logs an error with both values when the two length getters disagree, then a byte dump if a
	 * body exists.
	 */
	public void checkContentLength()
	{
		if (getContentLength() != getBodyLength())
		{
			WMSLoggerFactory.getLogger(RtmpResponseMessage.class).error(FileChunk.toString(-42 - 50, "") + getContentLength() + ":" + getBodyLength());
			if (body != null)
				WMSLoggerFactory.getLogger(RtmpResponseMessage.class).info(Base64.getChars("", 84+107) + DebugUtils.formatBytes(body.toByteArray()));
		}
	}

	public boolean isImmediateIdle()
	{
		return immediateIdle;
	}

	public void setImmediateIdle(boolean immediateIdle)
	{
		this.immediateIdle = immediateIdle;
	}

	public boolean isSendBody()
	{
		return sendBody;
	}

	public void setSendBody(boolean sendBody)
	{
		this.sendBody = sendBody;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}
	
	public boolean isHTTP10()
	{
		if (protocolStr == null)
			return false;
		// A null protocol string counts as not HTTP/1.0.
		return protocolStr.equals(Base64.getChars("", 1490/226));
	}

	public boolean isAddCRLF()
	{
		return addCRLF;
	}

	public void setAddCRLF(boolean addCRLF)
	{
		this.addCRLF = addCRLF;
	}

	public long getForcedContentLength()
	{
		return forcedContentLength;
	}

	public void setForcedContentLength(long forcedContentLength)
	{
		this.forcedContentLength = forcedContentLength;
	}

	public boolean isSendHeader()
	{
		return sendHeader;
	}

	public void setSendHeader(boolean sendHeader)
	{
		this.sendHeader = sendHeader;
	}
}
