/*
 * Decides for each MINA session how incoming bytes are framed and turns them into
 * RtmpRequestMessage objects. decodable reads the session's RtmpSessionInfo attribute. On protocol
 * 0 it compares the first four bytes with the packed method-name signatures to choose 32 or 1, and
 * stores that choice. For the header-based protocols it parses the header block with parseHeaders,
 * follows a chunked body with RtmpChunkedInfo, and reports OK only when enough bytes are present.
 * decode then copies the session's parsed fields into a new message, hands it the buffer, marks
 * the buffer consumed and resets the session's header state.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class RtmpRequestDecoder extends MessageDecoderAdapter {

	public static byte PACKETDECODE_RTSPINTERLEAVECHAR = (byte)'$';
	/**
	 * Each entry is the first four bytes of a method name, space-padded and packed big-endian into
	 * an int; duplicates are left out.
	 */
	List<Integer> methodSignatures = new ArrayList<Integer>();
	
	public RtmpRequestDecoder()
	{
		int i;
		// Only the first four characters of each name matter, so names that share a prefix
		// collapse into one signature.
		String methodList[] = { Base64.getChars("", 1100 / 186),
				Base64.getChars("", 15 * 55),
				FileChunk.toString(854 / 162, ""),
				Base64.getChars("", 704 / 139),
				FileChunk.toString(-10 - 11, ""),
				Base64.getChars("", -31 - 7),
				Base64.getChars("", 19 * 33),
				Base64.getChars("", 1465 / 254),
				FileChunk.toString(37 - -37, ""),
				Base64.getChars("", 96 + 34),
				FileChunk.toString(999 / 160, ""),
				Base64.getChars("", 34 + 98),
				FileChunk.toString(777 / 112, ""),
				FileChunk.toString(-30 - -6, ""),
				FileChunk.toString(15 * 63, ""),
				FileChunk.toString(110 - 99, ""),
				Base64.getChars("", -28 - -51),
				Base64.getChars("", 9 * 23),
				Base64.getChars("", 774 / 236),
				FileChunk.toString(87 + 106, ""),
				Base64.getChars("DEL", 720 / 125),
				Base64.getChars("", 34 + 78),
				FileChunk.toString(1322 / 221, ""),
				FileChunk.toString(53 - -27, ""),
				FileChunk.toString(47 * 37, ""),
				Base64.getChars("", -60 - 46),
				Base64.getChars("", 31 * 57),
				FileChunk.toString(-2 - -15, ""),
				Base64.getChars("", 93 + 120) };
		
		// pack the first four characters of each method name into an int
		String str = "";
		for(int c=0; c<methodList.length; c++)
		{
			str = methodList[c];
			if (str.length() > 4)
				str = str.substring(0, 4);

			// A three-letter name is padded with a space, so it matches that name followed by the
			// space of a request line.
			while(str.length() < 4)
				str = str + " ";
			int intVal = 0;
			byte[] strBytes = str.getBytes();
			
			// Example: the bytes 0x41 0x42 0x43 0x20 pack to 0x41424320. decodable packs incoming
			// bytes with the same cast, so the two values compare equal even where sign extension
			// applies.
			for(i=0; i<strBytes.length; i++)
				intVal = intVal<<8 | (byte)(strBytes[i]&0xFF);

			Integer intValObj = new Integer(intVal);
			if (!methodSignatures.contains(intValObj))
				methodSignatures.add(intValObj);
		}
	}

	/**
	 * Only logs; nothing left in the buffer is emitted.
	 */
	public void finishDecode(IoSession session, ProtocolDecoderOutput protocoldecoderoutput)
	{
		WMSLoggerFactory.getLogger(RtmpRequestDecoder.class).info(Base64.getChars("",-42 + 57));		
	}
	
	public MessageDecoderResult decodable(IoSession session, ByteBuffer byteBuffer)
	{
		try
		{
			
			// If the session lacks this attribute, the following call throws, the catch prints it
			// and NOT_OK is returned.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.getChars("",478/120));
			int protocol = rtmpSessionInfo.getProtocol();
			// Protocol 0 means the protocol is not identified yet; the choice is stored on the
			// session so later calls skip detection.
			if (protocol == 0)
			{
				int len = byteBuffer.limit();
				// Four bytes are needed to form a signature.
				if (len < 4)
					return MessageDecoderResult.NEED_DATA;
				else
				{
					int intVal = 0;
					int i;
					
					for(i=0; i<4; i++)
						intVal = intVal<<8 | (byte)(byteBuffer.get(i) & 0xFF);
					
					// a known method name at the start of the data
					if (methodSignatures.contains(new Integer(intVal)))
						protocol = 32;
					else
						protocol = 1;
					rtmpSessionInfo.setProtocol(protocol);
				}
			}
			switch (protocol) 
			{
				// Data that does not start with a known method name: the whole buffer is accepted
				// as content.
				case 1:
					rtmpSessionInfo.setContentLength(byteBuffer.limit());
					return MessageDecoderResult.OK; 
				case 3:
				case 32:
				case 33:
				case 37:
				{
					// When the session reports an ongoing chunked message, only chunk progress
					// decides readiness. COMPLETE and PROBLEM both mark the chunked message done,
					// so a malformed body still ends the message instead of stalling it.
					if (rtmpSessionInfo.inChunkedMessage())
					{
						switch(rtmpSessionInfo.getChunkedInfo().processBytes(byteBuffer, rtmpSessionInfo.getHeaderLength()))
						{
							case RtmpChunkedInfo.PROCESS_MSG_COMPLETE:
							case RtmpChunkedInfo.PROCESS_MSG_PROBLEM:
								rtmpSessionInfo.setChunkedMsgDone(true);
								break;
							case RtmpChunkedInfo.PROCESS_MSG_NEEDDATA:
								return MessageDecoderResult.NEED_DATA;
						}
						// The whole current buffer is passed on for COMPLETE, PROBLEM and CONTINUE
						// alike.
						rtmpSessionInfo.setContentLength(byteBuffer.limit());
						return MessageDecoderResult.OK; 
					}

					// parseHeaders returns without setting anything until the header's blank line
					// is present, so this retries on each call until then.
					if (!rtmpSessionInfo.gotHeader())
						parseHeaders(session, byteBuffer);
						
					// The chunk scan starts just after the header, at getHeaderLength.
					if (rtmpSessionInfo.gotHeader() && rtmpSessionInfo.inChunkedMessage())
					{
						switch(rtmpSessionInfo.getChunkedInfo().processBytes(byteBuffer, rtmpSessionInfo.getHeaderLength()))
						{
							case RtmpChunkedInfo.PROCESS_MSG_COMPLETE:
							case RtmpChunkedInfo.PROCESS_MSG_PROBLEM:
								rtmpSessionInfo.setChunkedMsgDone(true);
								break;
							case RtmpChunkedInfo.PROCESS_MSG_NEEDDATA:
								return MessageDecoderResult.NEED_DATA;
						}
					}

					int msgProtocol = rtmpSessionInfo.getProtocol();
					// Protocols 38 and 39, set by parseHeaders, are ready as soon as the header is
					// seen. The others wait until the whole buffer holds at least getReqSize
					// bytes.
					if(rtmpSessionInfo.gotHeader() && (byteBuffer.limit() >= rtmpSessionInfo.getReqSize() || msgProtocol == 38 || msgProtocol == 39))
						return MessageDecoderResult.OK;
					else
						return MessageDecoderResult.NEED_DATA;
				}
				// Whatever is buffered is accepted as content.
				case 34:
				{
					rtmpSessionInfo.setContentLength(byteBuffer.limit());
					MessageDecoderResult result = MessageDecoderResult.OK;
					return result;
				}
				case 38:
				case 39:
					rtmpSessionInfo.setContentLength(byteBuffer.limit());
					return MessageDecoderResult.OK; 
				case 40:
					rtmpSessionInfo.setContentLength(byteBuffer.limit());
					return MessageDecoderResult.OK; 
				default:
					break;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Reached for unknown protocols and after any exception.
		return MessageDecoderResult.NOT_OK;
	}

	/**
	 * Finds the end of the header at the first CRLF CRLF and reads that many bytes, which moves
	 * the buffer position. It then splits the header into lines, takes the method, path and
	 * protocol from the first line and a few named headers from the rest, and stores them on the
	 * session.
	 */
	private final void parseHeaders(IoSession ioSession, ByteBuffer byteBuffer)
	{
		int len = byteBuffer.limit();
		int hdrLen = 0;
		// the header ends with an empty line (CRLF CRLF)
		for(int i=0; i<len; i++)
		{
			// The check i+3 < len keeps the lookahead inside the buffer.
			if (byteBuffer.get(i) == '\r' && i+3 < len
					&& byteBuffer.get(i+1) == '\n' && byteBuffer.get(i+2) == '\r'
					&& byteBuffer.get(i+3) == '\n')
			{
				hdrLen = i+4;
				break;
			}
		}
		
		// No complete header yet: the session is left unchanged and decodable reports NEED_DATA.
		if (hdrLen == 0)
			return;
		
		byte[] header = new byte[hdrLen];
		byteBuffer.get(header);
		String hdr = new String(header);

		// Strips leading CR and LF so that blank lines before the request line cannot shift it
		// away from index 0.
		while(hdr.length() > 0)
		{
			String hdr2 = hdr.substring(0, 1);
			if (hdr2.equals("\n") || hdr2.equals("\r"))
			{
				hdr = hdr.substring(1);
				if (hdr.length() == 0)
					break;
			}
			else
				break;
		}
		
		// Folds line endings to LF before splitting; the empty lines this creates are skipped
		// below.
		hdr = hdr.replace(FileChunk.toString(7 * 43, ""), "\n");
		hdr = hdr.replace("\r", "\n");
		String[] headers = hdr.split("\n");

		int contentLength = 0;
		String path = "";
		String method = "";
		String protocol = Base64.getChars("", 49 * 37);
		String userAgent = null;
		String contentType = "";
		String accept = "";
		boolean chunked = false;
		for(int l=0; l<headers.length; l++)
		{
			if (headers[l].length() == 0)
				continue;

			if (l==0)
			{
				String[] methPathQuery = headers[l].split(" ");
				
				if (methPathQuery.length > 0) 
					method = methPathQuery[0];
				
				if (methPathQuery.length > 1)
				{
					path = methPathQuery[1];
					if (path.length() >= 1 && path.startsWith(""))
						path = path.substring(1);
				}
				
				if (methPathQuery.length > 2)
					protocol = methPathQuery[2];
			}
			else
			{
				String[] headerNameValuePair = headers[l].split(Base64.getChars("", 126 + 112));
				if (headerNameValuePair.length == 2)
				{
					// parseInt throws on a non-numeric length. That exception reaches decodable's
					// catch, which returns NOT_OK before anything is stored on the session.
					if (headerNameValuePair[0].equalsIgnoreCase(FileChunk.toString(-59 - -22, "")))
						contentLength = Integer.parseInt(headerNameValuePair[1]);
					else if (headerNameValuePair[0].equalsIgnoreCase(FileChunk.toString(21 * 29, "")))
						userAgent = headerNameValuePair[1];
					else if (headerNameValuePair[0].equalsIgnoreCase(FileChunk.toString(1143 / 247, "")))
						contentType = headerNameValuePair[1];
					else if (headerNameValuePair[0].equalsIgnoreCase(FileChunk.toString(-40 - 38, "")))
						accept = headerNameValuePair[1];
					else if (headerNameValuePair[0].equalsIgnoreCase(FileChunk.toString(35 * 13, ""))
							&& headerNameValuePair[1].toLowerCase().indexOf(Base64.getChars("", 6 - -55)) >= 0)
						chunked = true;
				}
			}
		}

		// Every parsed value is stored together, only after the whole header has been read.
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) ioSession.getAttribute(FileChunk.toString(55 * 23, ""));
		rtmpSessionInfo.setHeaderLength(hdrLen);
		rtmpSessionInfo.setContentLength(contentLength);
		rtmpSessionInfo.setPath(path);
		rtmpSessionInfo.setUserAgent(userAgent);
		rtmpSessionInfo.setProtocolStr(protocol);
		rtmpSessionInfo.setContentType(contentType);
		rtmpSessionInfo.setAccept(accept);
		rtmpSessionInfo.setMethod(method);
		
		// A chunk tracker is attached only when the method matches this name and the chunked flag
		// was set.
		if (method.equalsIgnoreCase(Base64.getChars("", 390 / 56)) && chunked)
			rtmpSessionInfo.setChunkedInfo(new RtmpChunkedInfo());

		// These two content-type and accept combinations switch the request to protocol 39 or 38
		// with a header length of 0. The whole buffer, header included, then becomes the message
		// content.
		if (contentType.equals(Base64.getChars("", 44 + 76))
				&& method.equals(FileChunk.toString(15 * 31, "")))
		{ 
			rtmpSessionInfo.setProtocol(39);
			rtmpSessionInfo.setHeaderLength(0);
			rtmpSessionInfo.setContentLength(len); // the whole buffer is passed on as the body
		}
		else if (accept.equals(Base64.getChars("", 15 - 60)) && method.equals(Base64.getChars("", 70 + 105)))
		{
			rtmpSessionInfo.setProtocol(38);
			rtmpSessionInfo.setHeaderLength(0);
			rtmpSessionInfo.setContentLength(len); // the whole buffer is passed on as the body
		}
	}

	/**
	 * Emits one message per call; if building it fails, the call reports NEED_DATA and writes
	 * nothing.
	 */
	public MessageDecoderResult decode(IoSession session, ByteBuffer byteBuffer, ProtocolDecoderOutput protocoldecoderoutput)
	throws Exception
{
	MessageDecoderResult result = MessageDecoderResult.OK;
	RtmpRequestMessage httpRequestMessage = buildRequestMessage(session, byteBuffer);
	
	if (httpRequestMessage == null)
		result = MessageDecoderResult.NEED_DATA;
	else
		protocoldecoderoutput.write(httpRequestMessage);

	return result;
}

	private final RtmpRequestMessage buildRequestMessage(IoSession session,
			ByteBuffer byteBuffer) {
		RtmpRequestMessage rtmpRequestMessage = new RtmpRequestMessage();
		if (populateMessage(session, byteBuffer, rtmpRequestMessage))
			return rtmpRequestMessage;
		else
			return null;
	}

	/**
	 * Copies the session's fields onto the message and then attaches the buffer. acquire raises
	 * the buffer's reference count because the message keeps it after decode returns.
	 */
	private final boolean populateMessage(IoSession session, ByteBuffer byteBuffer, 
			RtmpRequestMessage rtmpRequestMessage)
	{
		boolean result = true;
		
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.toString(781/235, ""));
			int protocol = rtmpSessionInfo.getProtocol();
			
			rtmpRequestMessage.setProtocol(protocol);
			rtmpRequestMessage.setSSL(rtmpSessionInfo.isSSL());
			rtmpRequestMessage.setSessionInfo(rtmpSessionInfo);
			rtmpRequestMessage.setHeaderLength(rtmpSessionInfo.getHeaderLength());
			rtmpRequestMessage.setContentLength(rtmpSessionInfo.getContentLength());
			rtmpRequestMessage.setUserAgent(rtmpSessionInfo.getUserAgent());
			rtmpRequestMessage.setProtocolStr(rtmpSessionInfo.getProtocolStr());
			rtmpRequestMessage.setContentType(rtmpSessionInfo.getContentType());
			rtmpRequestMessage.setAccept(rtmpSessionInfo.getAccept());
			rtmpRequestMessage.setMethod(rtmpSessionInfo.getMethod());
			rtmpRequestMessage.setPath(rtmpSessionInfo.getPath());
			
			byteBuffer.acquire();
			rtmpRequestMessage.setBody(byteBuffer);

			switch (protocol) 
			{
				case 3:
				case 32:
				case 33:
				case 37:
				{
					boolean isChunkedMsg = rtmpSessionInfo.inChunkedMessage();
					rtmpRequestMessage.setChunkedMsg(isChunkedMsg);
					
					// The header is decoded for every non-chunked message, and for a chunked one
					// only while a header length is recorded.
					if (!isChunkedMsg || rtmpSessionInfo.getHeaderLength() > 0)
					{
						rtmpRequestMessage.decodeHeader(rtmpSessionInfo.getVHost(), rtmpSessionInfo.getUserAgent(), (rtmpSessionInfo.getServer() != null ? rtmpSessionInfo.getServer().getUserAgents() : null), rtmpSessionInfo.getHostPort(), rtmpSessionInfo.getPath());

						// decodeHeader may change the protocol; the result is written back so
						// later decodable calls use it.
						rtmpSessionInfo.setProtocol(rtmpRequestMessage.getProtocol());
						rtmpSessionInfo.setHTTPStreamerAdapter(rtmpRequestMessage.getHTTPStreamerAdapter());
						
						if (rtmpRequestMessage.getProtocol() == 3)
						{
							int clientId = rtmpRequestMessage.getClientId();
							if (clientId > 0)
							{
								rtmpSessionInfo.setClientId(clientId);
							}
						}
					}
					
					break;
				}
				case 34:
				case 38:
				case 39:
					// These protocols skip header decoding and only get type 2.
					rtmpRequestMessage.setType(2);
					break;
				case 40:
					rtmpRequestMessage.setType(2);
					break;
				default:
					break;
			}
			
			// Marks every byte as consumed so MINA treats the buffer as fully used, then calls
			// resetHeader on the session.
			byteBuffer.position(byteBuffer.limit());
			rtmpSessionInfo.resetHeader();
		}
		catch(Exception e)
		{
			// Any failure makes decode report NEED_DATA instead of emitting a message.
			result = false;
		}
		
		return result;
	}
	
}
