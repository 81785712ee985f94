/*
 * Answers an authenticated HTTP request with a version string made from the product name, release
 * version and build number, which is inserted twice between fixed text fragments; a failed write
 * is only logged.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

public class HTTPServerVersion extends HTTProvider2Base
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		if (!doHTTPAuthentication(vhost, httpRequest, httpResponse))
			return;

		String serverVersion = MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + Base64.getChars("", -0x26-(-0x25)) + ReleaseInfo.getBuildNumber();
		// The same serverVersion value appears at two places in the output.
		String xmlOutput = FileChunk.toString(0x76-0x40, "") + serverVersion + FileChunk.toString(-0x40-(-0x2c), "") + serverVersion + Base64.getChars("", -0x1-(-0x1d));
		try
		{
			httpResponse.getOutputStream().write(xmlOutput.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.toString(-0x44+0x70, "") + e.toString());
		}
	}
}
