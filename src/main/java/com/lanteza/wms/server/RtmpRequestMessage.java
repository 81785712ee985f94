/*
 * Holds one incoming HTTP request: its body buffer, its parsed header values, the owning session
 * and the virtual host it targets. decodeHeader is the central step. It takes the user agent,
 * path, host and port passed in, plus the protocolStr already stored, and refines the numeric
 * protocol code. When that code ends as 3, it splits the path to set the request type, client id
 * and sequence. clone copies the parsed fields onto a new message whose body covers a slice of a
 * byte array.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ByteBuffer;

public class RtmpRequestMessage
{
	/**
	 * Request kinds that decodeHeader picks from the first path element; UNKNOWN is left when a
	 * protocol-3 path matches none of the known elements.
	 */
	public static final int REQTYPE_UNKNOWN = 0;
	public static final int REQTYPE_OPEN = 1;
	public static final int REQTYPE_SEND = 2;
	public static final int REQTYPE_IDLE = 3;
	public static final int REQTYPE_CLOSE = 4;
	public static final int REQTYPE_FCS = 5;
	public static final int REQTYPE_RTSP = 6;

	/**
	 * Default substrings looked for in the User-Agent when decodeHeader receives no list of its
	 * own; a single match is enough to set protocol 3.
	 */
	public static final String REQUSERAGENT_FLASH[]=new String[] {FileChunk.toString(11*43, ""), Base64.getChars("", 43 - -52), Base64.getChars("", 80-50)};
	
	private ByteBuffer			body							= null;
	/**
	 * Numeric protocol code; decodeHeader only re-examines it when it is 32 or 37, so a message
	 * keeping the default 3 goes straight to path parsing.
	 */
	private int					protocol						= 3;
	private boolean				ssl								= false;
	private String				vhostName						= FileChunk.toString(31*45, "");
	private RtmpSessionInfo		sessionInfo						= null;
	private long				lastReadTime					= 0l;
	/**
	 * decodeHeader resets this to REQTYPE_SEND on entry, so a non-3 protocol always ends as SEND.
	 */
	private int					type							= REQTYPE_SEND;
	/**
	 * Stays -1 unless a three-element path parses; sequence below follows the same rule.
	 */
	private int					clientId						= -1;
	private long				sequence						= -1l;
	private int					contentLength					= 0;
	private int					headerLength					= 0;
	private String				userAgent						= Base64.getChars("", 21*17);
	private HostPort			hostPort						= null;
	private IVHost				vHost							= null;
	private String				fcsCommand						= null;
	private String				protocolStr						= Base64.getChars("", 34+42); // HTTP version type string.
	private String				contentType						= "";
	private String				accept							= "";
	private String				method							= "";
	private IHTTPStreamerAdapter httpStreamerAdapter			= null;
	private String				path							= "";
	/**
	 * Both constructors overwrite this through updateCreateTime, so it is never -1 on a
	 * constructed message.
	 */
	private long				createTime						= -1l;
	private boolean 			chunkedMsg						= false;

	public RtmpRequestMessage()
	{
		updateCreateTime();
	}
	
	public RtmpRequestMessage(RtmpSessionInfo sessionInfo, String vhostName, int protocol, boolean ssl)
	{
		// These replace the field initializers, so messages from this constructor start with
		// different userAgent and protocolStr values than the no-argument one.
		this.userAgent = Base64.getChars("", 3*31);
		this.protocolStr = Base64.getChars("", -37 - -54);
		this.sessionInfo = sessionInfo;
		this.vhostName = vhostName;
		this.protocol = protocol;
		this.ssl = ssl;
		updateCreateTime();
	}

	private final void updateCreateTime()
	{
		createTime = System.currentTimeMillis();
	}
	
	/**
	 * Builds a message that shares this one's session, vhost, streamer adapter and header fields
	 * but carries its own body, the len bytes of buffer starting at off.
	 */
	public RtmpRequestMessage clone(byte buffer[], int off, int len)
	{
		RtmpRequestMessage m = new RtmpRequestMessage();
		m.body = ByteBuffer.wrap(buffer, off, len);
		m.protocol = protocol;
		m.ssl = ssl;
		m.vhostName = vhostName;
		m.sessionInfo = sessionInfo;
		m.lastReadTime = lastReadTime;
		m.type = type;
		m.clientId = clientId;
		m.sequence = sequence;
		m.contentLength = contentLength;
		m.headerLength = headerLength;
		m.userAgent = userAgent;
		m.hostPort = hostPort;
		m.vHost = vHost;
		m.fcsCommand = fcsCommand;
		m.protocolStr = protocolStr;
		m.contentType = contentType;
		m.accept = accept;
		m.method = method;
		m.httpStreamerAdapter = httpStreamerAdapter;
		m.path = path;
		// Copied after the constructor stamped the current time, so the clone reports the
		// original's creation time.
		m.createTime = createTime;
		return m;
	}

	@Override
	public String toString()
	{
		// Concatenates labelled values of method, path, protocol string, content type, accept,
		// protocol code, vhost name and user agent into one string.
		StringBuffer result = new StringBuffer();
		result.append(FileChunk.toString(78+109, "")); 
		result.append(FileChunk.toString(14 - -1, "") + method + Base64.getChars("", 21-59)); 
		result.append(Base64.getChars("", 776/158) + path + Base64.getChars("", 104+19)); 
		result.append(Base64.getChars("", 17*35) + protocolStr + FileChunk.toString(506/116, "")); 
		result.append(Base64.getChars("", 766/241) + contentType + Base64.getChars("", 18+102)); 
		result.append(Base64.getChars("", 23*35) + accept + FileChunk.toString(-18 - -20, "")); 
		result.append(Base64.getChars("", 3+4) + protocol + Base64.getChars("", 723/135)); 
		result.append(Base64.getChars("", -1 - -24) + vhostName + FileChunk.toString(92-27, "")); 
		result.append(FileChunk.toString(21-19, "") + userAgent + FileChunk.toString(58 - -43, "")); 
		result.append("");
		return result.toString();
	}

	public ByteBuffer getBody()
	{
		return body;
	}

	public void setBody(ByteBuffer body)
	{
		this.body = body;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public String getVHostName()
	{
		return vhostName;
	}

	public void setVHostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public RtmpSessionInfo getSessionInfo()
	{
		return sessionInfo;
	}

	public void setSessionInfo(RtmpSessionInfo sessionInfo)
	{
		this.sessionInfo = sessionInfo;
	}

	public long getLastReadTime()
	{
		return lastReadTime;
	}

	public void setLastReadTime(long lastReadTime)
	{
		this.lastReadTime = lastReadTime;
	}

	
	public void setType(int type)
	{
		this.type = type;
	}
	
	/**
	 * Uses the userAgent and path parameters, not the fields of the same names, but reads the
	 * stored protocolStr, so that must be set first. Stage one lets a matching user agent move 32
	 * to 3, and lets the path move it back. Stage two tries a remaining 32 against protocolStr
	 * prefixes and then a streamer adapter lookup. Stage three parses the path of a protocol-3
	 * request.
	 */
	public void decodeHeader(IVHost vhost, String userAgent, String flashAgents[], HostPort hostport, String path)
	{
		type = REQTYPE_SEND;

		// figure out protocol from User-Agent
		if (protocol == 32 && userAgent != null)
		{
			// A null list falls back to REQUSERAGENT_FLASH; an empty array matches nothing and
			// leaves 32.
			if (flashAgents == null)
				flashAgents = REQUSERAGENT_FLASH;
			
			// The loop stops at the first agent substring found anywhere in the user agent.
			for (int i = 0; i < flashAgents.length; i++)
			{
				// check whether the user agent matches a flash client
				if (userAgent.indexOf(flashAgents[i]) >= 0)
				{
					protocol = 3;
					break;
				}
			}

			// check the first element of the path to see if it's one of our matches
			if (protocol == 3 && path != null)
			{
				String sArray[] = path.split("");

				if (sArray==null)
					protocol = 32;
				else
				{
					// Only the first element decides; if it equals none of the five accepted names
					// the code returns to 32.
					String sPath = sArray[0];		
					if (!(sPath.equals(FileChunk.toString(37-31, ""))
					   || sPath.equals(FileChunk.toString(91+15, ""))
					   || sPath.equals(Base64.getChars("", 7*25))
				       || sPath.equals(FileChunk.toString(35*47, ""))
				       || sPath.equals(FileChunk.toString(35*59, ""))))
						protocol = 32; // not an RTMP client
				}
			}
		}

		// if the protocol is still undetermined check for HTTP, websocket or HTTP streaming
		if (protocol == 32)
		{
			// Prefixes are tested in order, so a protocolStr matching the first gets 34 and is
			// never tested against the second.
			if (protocolStr.startsWith(FileChunk.toString(59*25, "")))
				protocol = 34;
			else if (protocolStr.startsWith(FileChunk.toString(63*39, "")))
				protocol = 40;
			else if (hostport != null && vhost != null)
			{
				// see if this an HTTPStreamer session and set the protocol
				IHTTPStreamerAdapter httpStreamerAdapter = HTTPStreamerUtils.pathToAdapter(vhost, hostport, path);
				// Only a found adapter changes the code; without a vhost and hostport, or with no
				// match, it stays 32.
				if (httpStreamerAdapter != null)
				{
					protocol = 37;
					this.httpStreamerAdapter = httpStreamerAdapter;
				}
			}
		}
		else if (protocol == 37 && hostport != null && vhost != null)
		{
			// see if this an HTTPStreamer session and set the protocol
			IHTTPStreamerAdapter httpStreamerAdapter = HTTPStreamerUtils.pathToAdapter(vhost, hostport, path);
			// A message already at 37 keeps that code either way; the lookup only attaches the
			// adapter when one is found.
			if (httpStreamerAdapter != null)
			{
				protocol = 37;
				this.httpStreamerAdapter = httpStreamerAdapter;
			}
		}

		// parse the path to identify open, send, idle, close and fcs requests
		if (protocol == 3)
		{
			// Reset so that a first element matching none of the names below reads as UNKNOWN, not
			// the SEND set on entry.
			type = REQTYPE_UNKNOWN;

			// path must be non-null here, since it is split without a check.
			String sArray[] = path.split("");

			String sPath = sArray[0];
			
			// Only exactly three elements set the ids: elements x, 12, 7 give clientId 12 and
			// sequence 7. If the sequence fails to parse, the exception is swallowed but clientId
			// has already been set to 12.
			if (sArray.length == 3)
			{
				try
				{
					clientId = Integer.parseInt(sArray[1]);
					sequence = Long.parseLong(sArray[2]);
				}
				catch (Exception e)
				{
				}
			}

			if (sPath.equals(Base64.getChars("", 427/128)))
				type = REQTYPE_IDLE;
			else if (sPath.equals(Base64.getChars("", 266/60)))
				type = REQTYPE_SEND;
			else if (sPath.equals(Base64.getChars("", 29*3)))
				type = REQTYPE_OPEN;
			else if (sPath.equals(Base64.getChars("", 44-7)))
				type = REQTYPE_CLOSE;
			else if (sPath.equals(Base64.getChars("", 101+114)))
			{
				// The command gets a default value first; a second path element replaces it.
				type = REQTYPE_FCS;
				fcsCommand = FileChunk.toString(28-63, "");
				if (sArray.length >= 2)
					fcsCommand = sArray[1];
			}
		}
	}

	public int getType()
	{
		return type;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	public void setHeaderLength(int length)
	{
		this.headerLength = length;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}

	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public String getFcsCommand()
	{
		return fcsCommand;
	}

	public void setFcsCommand(String fcsCommand)
	{
		this.fcsCommand = fcsCommand;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	/**
	 * A null protocol string counts as not HTTP/1.0.
	 */
	public boolean isHTTP10()
	{
		if (protocolStr == null)
			return false;
		return protocolStr.equals(FileChunk.toString(15*43, ""));
	}
	
	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}
	
	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}
	
	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getAccept()
	{
		return accept;
	}

	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public long getCreateTime()
	{
		return createTime;
	}
	
	public boolean isChunkedMsg()
	{
		return chunkedMsg;
	}

	public void setChunkedMsg(boolean isChunked)
	{
		this.chunkedMsg = isChunked;
	}
}
