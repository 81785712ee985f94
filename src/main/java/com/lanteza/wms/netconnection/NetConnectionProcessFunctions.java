/*
 * Routes each fully received request function in a list to the handler that owns it, chosen by the
 * function's type code. Types 18 and 15 go to the stream named by the function's source id. Types
 * 20 and 17 are routed by the first value of their AMF message. A string equal to either of two
 * fixed names sends the message to the connection's call-result handler. Any other string sends it
 * to the source stream, or to the connection itself when the source id is 0 or below. Every other
 * type is only logged, together with its raw bytes.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;
import java.util.List;

public class NetConnectionProcessFunctions
{
	public static void processFunctions(INetConnection netConnection,List functionList)
	{
		MediaStreamMap streams = netConnection.getStreams();
		int defaultClientID = netConnection.getNetConnectionId();
		int defaultStreamID = netConnection.getClientId();
		
		int functionCount = 0;

		Iterator<RequestFunction> itFunctions = functionList.iterator();
		while(itFunctions.hasNext())
		{
			functionCount++;
			
			RequestFunction requestFunction = itFunctions.next();
			// Partial functions are skipped, so no handler ever sees a function whose data is
			// still being assembled.
			if (requestFunction.isPartial())
				continue;
			
			// Is this for a stream?
			if (requestFunction.getType() == 18 || requestFunction.getType() == 15)
			{
				int streamId = requestFunction.getSrc();
				// A source id of 0 or below names no stream, so such a stream function is dropped
				// silently, as is one whose stream is not found.
				if (streamId > 0)
				{
					// Locate the stream
					IMediaStream stream = streams.getStream(netConnection, streamId);
					if (stream != null)
					{
						stream.handleCallback(requestFunction);
					}
				}
			}
			
			// Is this a connection call?
			else if(requestFunction.getType() == 20 || requestFunction.getType() == 17)
			{
				AMFDataList currentMessage = requestFunction.getMessage();
				if (currentMessage != null)
				{
					AMFData data = currentMessage.get(0);
					// Only a string first value (AMF type 2) is routed, which keeps the String
					// cast below valid; messages starting with any other type are ignored.
					if (data.getType() == 2)
					{
						String value = (String)data.getValue();
						// A match against either fixed name takes precedence over stream routing,
						// even when the source id names a stream.
						if (value.equals(FileChunk.toString(86 + 121, "")) || value.equals(Base64.getChars("", 73 + 72)))
							netConnection.getCallResults().handleResult(netConnection, requestFunction, currentMessage);
						else
						{
							// Unlike the stream-type branch above, a non-positive source id falls
							// back to the connection's own callback instead of being dropped.
							int streamId = requestFunction.getSrc();
							if (streamId > 0)
							{
								// Locate the stream
								IMediaStream stream = streams.getStream(netConnection, streamId);
								if (stream != null)
									stream.handleCallback(requestFunction);
							}
							else
								netConnection.handleCallback(requestFunction);
						}
					}
				}
			}
			else
			{
				// Any other function type is only logged
				WMSLoggerFactory.getLogger(NetConnectionProcessFunctions.class).info(FileChunk.toString(67 - 23, "")+defaultClientID+""+defaultStreamID+FileChunk.toString(-37 - -44, "") + DebugUtils.formatBytes(requestFunction.getData()) + "\n");
			}
		}
	}
}
