/*
 * Tracks progress through a chunked body that can arrive across several reads. processBytes scans
 * from a given buffer offset: each hex size line ending in CRLF sets skipBytes to pass over that
 * chunk's data plus its closing CRLF, and a size of zero ends the message at the next CRLF.
 * skipBytes carries over between calls, and the status constants tell the caller whether the body
 * is complete, needs more data or is malformed.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;

public class RtmpChunkedInfo {
	public static final int PROCESS_MSG_COMPLETE = 0;
	public static final int PROCESS_MSG_CONTINUE = 1;
	public static final int PROCESS_MSG_NEEDDATA = 2;
	public static final int PROCESS_MSG_PROBLEM = 3;
	
	/**
	 * Bytes of chunk data plus the closing CRLF still to pass over; carried from one call to the
	 * next.
	 */
	public int skipBytes = 0;

	/**
	 * Returns one of the PROCESS_MSG constants. Example from offset 0 over
	 * "5\r\nhello\r\n0\r\n\r\n" (15 bytes): size 5 sets skipBytes to 7 and moves to 3, the skip
	 * reaches 10, size 0 is read, and the CRLF at 13 gives COMPLETE with bufferPos 15.
	 */
	public int processBytes(ByteBuffer buffer, int bufferPos)
	{
		int status = PROCESS_MSG_CONTINUE;
		int limit = buffer.limit();
		int skipBytesTmp = skipBytes;
		
		while (bufferPos<limit)
		{
			if (skipBytes > 0)
			{
				int skip = skipBytes;
				// Clamps the skip at limit; whatever remains is skipped on the next call.
				if (skip > limit-bufferPos)
					skip = limit-bufferPos;
				skipBytes-=skip;
				bufferPos+=skip;
			}
			
			if (bufferPos >= limit)
				break;
			
			if (skipBytes <= 0)
			{
				// state is length or end
				boolean stop = false;
				// Stops at limit-1 so that i+1 stays in range; a CR as the last byte waits for
				// more data.
				for(int i=bufferPos; i<limit-1; i++)
				{
					if (buffer.get(i+0) == '\r' && buffer.get(i+1)=='\n')
					{
						if ((i-bufferPos) > 0)
						{
							byte[] lenBuf = new byte[i-bufferPos];
							int lenBufLen = lenBuf.length;
							for(int c=0; c<lenBufLen; c++)
								lenBuf[c] = buffer.get(bufferPos+c);

							int clen = -1;
							String cLenStr = "";
							try
							{
								cLenStr = new String(lenBuf);
								// When the marker is found past index 0, only the text before it
								// is parsed as the size.
								int zIdx = cLenStr.indexOf("");
								if (zIdx > 0)
									cLenStr = cLenStr.substring(0, zIdx);
								// Radix 16: "1A" gives 26 data bytes, so skipBytes becomes 28.
								clen = Integer.parseInt(cLenStr,16);
							}
							catch(Exception e)
							{
								status = PROCESS_MSG_PROBLEM;
								bufferPos = i+2;
								WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(Base64.getChars("",39*13) + cLenStr);
								stop = true;
								break;
							}
							
							// After a zero size, the scan looks for one more CRLF. If the buffer
							// has none, the outer scan runs out with stop still false, and the
							// call reports NEEDDATA.
							if (clen == 0)
							{
								// the last chunk is followed by one more CRLF
								for(i++; i<limit-1; i++)
								{
									if (buffer.get(i+0) == '\r' && buffer.get(i+1)=='\n')
									{
										status = PROCESS_MSG_COMPLETE;
										bufferPos = i+2;
										stop = true;
										break;
									}
								}
								continue;
							}
							else
							if (clen > 0)
								skipBytes = clen + 2; // +2 for ending CRLF
							else
							{
								status = PROCESS_MSG_PROBLEM;
								bufferPos = i+2;
								WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(FileChunk.toString(87 + 24, "") + cLenStr);
								stop = true;
								break;
							}
							
							bufferPos = i+2;
							stop = true;
							break;
						}
						else
						{
							// A CRLF with no size text before it counts as malformed.
							status = PROCESS_MSG_PROBLEM;
							bufferPos = i+2;
							WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(Base64.getChars("",9 - -21));
							stop = true;
							break;
						}
					}
				}
				// No complete size line is in the buffer yet, so the caller is asked for more
				// bytes.
				if (!stop)
				{
					status = PROCESS_MSG_NEEDDATA;
					break;
				}
				
				if (status == PROCESS_MSG_COMPLETE || status == PROCESS_MSG_PROBLEM)
					break;
			}
			
			if (bufferPos >= limit)
			{
				break;
			}
		}	
		
		// Restores skipBytes because the decoder rescans from the header length on every call, so
		// the next call must start from the same state.
		if (status == PROCESS_MSG_NEEDDATA)
			skipBytes = skipBytesTmp;
		
		return status;
	}
}
