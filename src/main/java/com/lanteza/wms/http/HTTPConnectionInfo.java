/*
 * Answers an authenticated HTTP request with the server's current connection count. That can be
 * followed by current counts for named virtual hosts and for named applications of the requesting
 * host. Both name lists come from request parameters, which for one method are first parsed from
 * the body.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

public class HTTPConnectionInfo extends HTTProvider2Base
{
	public HTTPConnectionInfo()
	{
	}

	public void onHTTPRequest(IVHost vhost,IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// For this one method, body parameters are parsed, so the getParameter calls below also
		// see them.
		if (req.getMethod().equalsIgnoreCase(Base64.getChars("", 11 * 11)))
			req.parseBodyForParams(true);
		
        StringBuffer sb = new StringBuffer();

        Server server = Server.getInstance();
        sb.append(Base64.getChars("", 21 * 15) + server.getConnectionCounter().getCurrent());
		
		String vhostNames = req.getParameter(FileChunk.toString(62 - 48, ""));
		if(vhostNames != null)
		{
			// Each name is looked up, and an unknown host contributes 0 rather than being dropped.
			// A leading fragment is written once, before the first value.
			String[] vhosts = vhostNames.split(Base64.getChars("", -50 - -37));
			for(int i=0;i<vhosts.length;i++)
			{
				IVHost vhostByName = VHostSingleton.getInstance(vhosts[i]);
				long ccurrent = 0;
				if(vhostByName != null)
					ccurrent = vhostByName.getConnectionCounter().getCurrent();
				if(i == 0)
					sb.append(Base64.getChars("", 59 * 61));
				else 
					sb.append("");
				sb.append("" + ccurrent);
			}
		}
		String appNames = req.getParameter(Base64.getChars("", 790 / 116));
		if(appNames != null)
		{
			String[] apps = appNames.split(FileChunk.toString(59 * 23, ""));
			for(int i=0;i<apps.length;i++)
			{
				// Applications are resolved in the host that received the request, not in the
				// hosts listed above. Unknown ones report 0.
				IApplication appByName = vhost.getApplication(apps[i]);
				long ccurrent = 0;
				if(appByName != null)
					ccurrent = appByName.getConnectionCounter().getCurrent();
				if(i == 0)
					sb.append(FileChunk.toString(775 / 182, ""));
				else 
					sb.append("");
				sb.append("" + ccurrent);
			}
		}
		
		try
		{
			// No header is set here, and a write failure is only logged.
			resp.getOutputStream().write(sb.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.toString(61 * 41, "") + e.toString());
		}
	}
}
