/*
 * Decodes the URI once, in the constructor, into user, host and port. It then passes the user part
 * to RTPUrl to obtain the app name, instance name and stream name. When there is no user part,
 * those three keep their defaults.
 */
package com.lanteza.wms.sip;

import com.lanteza.wms.rtp.model.RTPUrl;

/**
 * A SIP Request-URI (RFC 3261 19.1: sip:user@host:port;params?headers); its user part names the application,
 * instance and stream the way the path of an RTP URL does (RTPUrl).
 */
public class SIPUrl
{
	private String url = null;
	private String user = null;
	private String host = null;
	private int port = -1;
	private String appName = null;
	private String appInstanceName = null;
	private String streamName = "";

	/**
	 * The string is kept unchanged for getUrl. The asPath flag is used only when it is handed on
	 * to RTPUrl.
	 */
	public SIPUrl(String url, boolean asPath)
	{
		this.url = url;
		decode(asPath);
	}

	private final void decode(boolean asPath)
	{
		String rest = url.trim();
		// Picks the first whitespace-separated token that contains a colon, so a full request line
		// such as INVITE sip:x@h SIP/2.0 yields the URI. If no token has a colon, the whole
		// trimmed string is used.
		for (String token : rest.split("\\s+"))
		{
			if (token.indexOf(':') >= 0)
			{
				rest = token;
				break;
			}
		}
		// Cuts everything through the first colon, which removes the scheme, then drops any
		// ?headers part.
		int pos = rest.indexOf(':');
		if (pos >= 0)
			rest = rest.substring(pos + 1);
		pos = rest.indexOf('?');
		if (pos >= 0)
			rest = rest.substring(0, pos);

		// Splitting at the last @ lets an @ inside the user part survive. A user:password pair has
		// its password cut off.
		pos = rest.lastIndexOf('@');
		String hostPort = rest;
		if (pos >= 0)
		{
			user = rest.substring(0, pos);
			hostPort = rest.substring(pos + 1);
			int passwordPos = user.indexOf(':');
			if (passwordPos >= 0)
				user = user.substring(0, passwordPos);
		}
		// Params after ; are stripped from the host side only; anything after a ; in the user part
		// is passed on to RTPUrl.
		pos = hostPort.indexOf(';');
		if (pos >= 0)
			hostPort = hostPort.substring(0, pos);
		pos = hostPort.lastIndexOf(':');
		// A colon counts as the port separator only if it comes after any ], so [::1] stays whole
		// and [::1]:5060 gives host [::1] and port 5060. A port that is not a number leaves port
		// at -1, but the suffix is still removed.
		if (pos >= 0 && hostPort.indexOf(']') < pos)
		{
			try
			{
				port = Integer.parseInt(hostPort.substring(pos + 1));
			}
			catch (Exception e)
			{
			}
			hostPort = hostPort.substring(0, pos);
		}
		host = hostPort;

		if (user == null)
			return;

		RTPUrl rtpUrl = new RTPUrl(user, asPath);
		appName = rtpUrl.getAppName();
		appInstanceName = rtpUrl.getAppInstanceName();
		streamName = rtpUrl.getStreamName();
	}

	public String getUrl()
	{
		return url;
	}

	public String getHost()
	{
		return host;
	}

	public int getPort()
	{
		return port;
	}

	public String getAppName()
	{
		return appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public String getStreamName()
	{
		return streamName;
	}
}
