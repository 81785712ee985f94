/*
 * Holds vhost-wide HTTP streamer state: the session set, properties, and random encryption keys
 * made per application context and stream. init starts a timer that checks the sessions for
 * timeouts every TIMEOUTINTERVAL ms (1000) until shutdown cancels it.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class HTTPStreamerContext
{
	public static final int TIMEOUTINTERVAL = 1000;
	public static final int ENCKEYSIZE = 16;

	private IVHost vhost = null;
	private HTTPStreamerSessions sessions = null;
	private WMSProperties properties = new WMSProperties();
	private Map<String, Map<String, byte[]>> encKeys = new HashMap<String, Map<String, byte[]>>();
	private SecureRandom random = new SecureRandom();
	private Timer timer = null;

	public HTTPStreamerContext(IVHost vhost)
	{
		this.vhost = vhost;
		this.sessions = new HTTPStreamerSessions(vhost);
	}

	public void init()
	{
		// Locking on this object, together with the null check, makes repeated init calls start
		// only one timer.
		synchronized (this)
		{
			if (timer != null)
				return;
			// A daemon timer does not keep the JVM alive at exit.
			timer = new Timer(true);
			timer.schedule(new TimerTask()
			{
				public void run()
				{
					try
					{
						sessions.checkTimeout(System.currentTimeMillis());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerContext.class).error(e.toString());
					}
				}
			}, TIMEOUTINTERVAL, TIMEOUTINTERVAL);
		}
	}

	public void shutdown()
	{
		synchronized (this)
		{
			if (timer != null)
				timer.cancel();
			// Clearing the field lets a later init start a new timer.
			timer = null;
		}
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public HTTPStreamerSessions getSessions()
	{
		return sessions;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * A key is made on the first request and kept, so every call with the same context string and
	 * stream name returns the same 16-byte array.
	 */
	public byte[] getEncKey(IApplicationInstance appInstance, String streamName)
	{
		synchronized (encKeys)
		{
			Map<String, byte[]> appKeys = encKeys.get(appInstance.getContextStr());
			if (appKeys == null)
			{
				appKeys = new HashMap<String, byte[]>();
				encKeys.put(appInstance.getContextStr(), appKeys);
			}
			byte[] encKey = appKeys.get(streamName);
			if (encKey == null)
			{
				encKey = new byte[ENCKEYSIZE];
				random.nextBytes(encKey);
				appKeys.put(streamName, encKey);
			}
			return encKey;
		}
	}
}
