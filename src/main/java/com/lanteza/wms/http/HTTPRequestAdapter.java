/*
 * Sends a request to the HTTP providers registered on the request's host and port. One request and
 * one response wrapper are built and shared by all providers. Each provider is asked in list
 * order, and the first one that accepts the request handles it. Nothing is written when no host
 * port, no provider list or no accepting provider exists.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;

import java.util.Iterator;
import java.util.List;

public class HTTPRequestAdapter {

	public static void service(RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage) 
	{
		HostPort hostPort = requestMessage.getHostPort();
		
		List<IHTTPProvider> httpProviders = hostPort == null?null:hostPort.getHttpProviders();
		
		if (httpProviders != null)
		{
			IHTTPRequest request = new HTTPRequest(requestMessage);
			IHTTPResponse response = new HTTPResponse(responseMessage);
			
			String httpObject = requestMessage.getPath();
			
			Iterator<IHTTPProvider> iter = httpProviders.iterator();
			while (iter.hasNext()) 
			{
				try
				{
					IHTTPProvider httpProvider = iter.next();
					if (httpProvider != null)
					{
						boolean canHandle = true; 
						// Providers that only implement IHTTPProvider are treated as handling
						// every path. IHTTPProvider2 providers are asked with the message path.
						if (httpProvider instanceof IHTTPProvider2)
							canHandle = ((IHTTPProvider2)httpProvider).canHandle(httpObject);
						if (canHandle)
						{
							httpProvider.onHTTPRequest(requestMessage.getVHost(), request, response);
							// The return stops dispatch after the first provider that handles the
							// request, so later providers never see it.
							return;
						}
					}
					
					
				}
				catch (Exception e)
				{
					// A provider that throws is logged, and the loop moves on to the next provider
					// with the same request and response objects. Anything the failed provider
					// already wrote to the response stays there.
					WMSLoggerFactory.getLogger(HTTPRequestAdapter.class).error(com.lanteza.util.Base64.getChars("", 0x2b-0x9) + e.toString());
					e.printStackTrace();
				}
			}
		}
	}
	
}
