/*
 * Builds raw HTTP GET and HEAD request text for an HTTPByteReader subclass and can add a
 * keyed-hash authorization line to it. Each constructor stores an optional application instance or
 * virtual host and then calls configure. configure takes its properties from the application
 * first, then the vhost, then the server. It reads the addressing mode and the two key properties,
 * and calls initAuth only when both keys are non-empty. initAuth prepares the shared mac. On every
 * call, getGetCommand and getHeadCommand sign a string built from the verb, the date and the
 * prefixed path, and write the request into the inherited msgBuf.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPByteReaderS3 extends HTTPByteReader
{
	/**
	 * After configure, the two key fields are either both set or both null, and a blank property
	 * value counts as absent.
	 */
	private String awsSecretAccessKey = null;
	private String awsAccessKeyId = null;
	
	private SecretKeySpec signingKey = null;
	/**
	 * Created and keyed by initAuth; while it is null, the request builders add no authorization
	 * line.
	 */
	private Mac mac = null;
	/**
	 * When false, configure overwrites the inherited host and proxyHost, and request lines carry
	 * pathPrefix in front of the uri.
	 */
	private boolean useVirtualHost = true;
	/**
	 * Derived from the hostname and placed in the signed string in both addressing modes, so the
	 * signature always covers the prefixed path.
	 */
	private String pathPrefix = null;
	private boolean debugLogging = false;
	private IVHost vhost = null;
	private IApplicationInstance appInstance = null;

	public HTTPByteReaderS3(String hostname, int port)
	{
		super(hostname, port);
		configure(hostname, port);
	}
	
	public HTTPByteReaderS3(String hostname, int port, IApplicationInstance appInstance)
	{
		super(hostname, port);
		// Set before configure runs, so properties from this application instance win over the
		// vhost and server properties.
		this.appInstance = appInstance;
		configure(hostname, port);
	}

	public HTTPByteReaderS3(String hostname, int port, IVHost vhost)
	{
		super(hostname, port);
		this.vhost = vhost;
		configure(hostname, port);
	}
	
	private final void configure(String hostname, int port)
	{
		WMSProperties props = null;
		
		if (appInstance != null)
			props = appInstance.getProperties();
		else if (vhost != null)
			props = vhost.getProperties();
		else
			props = Server.getInstance().getProperties();
				
		if (WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).isDebugEnabled())
			debugLogging = true;

		useVirtualHost = props.getPropertyBoolean(Base64.getChars("", 67), useVirtualHost);		
		pathPrefix = hostname;
		int len = FileChunk.toString(6, "").length();
		// The trim applies only when the hostname is longer than a fixed length, and it removes
		// one character more than the length of another fixed string. Shorter hostnames are used
		// whole.
		if (pathPrefix.length() > len)
		{
			pathPrefix = pathPrefix.substring(0, pathPrefix.length()-(FileChunk.toString(80, "").length() + 1));
		}
	
		
		if (!useVirtualHost)
		{
			host = FileChunk.toString(98, "");
			proxyHost = FileChunk.toString(87, "");
		}

		awsSecretAccessKey = props.getPropertyStr(FileChunk.toString(3339, ""), null);
		if (awsSecretAccessKey != null && awsSecretAccessKey.length() <= 0)
			awsSecretAccessKey = null;

		awsAccessKeyId = props.getPropertyStr(Base64.getChars("", 17), null);
		if (awsAccessKeyId != null && awsAccessKeyId.length() <= 0)
			awsAccessKeyId = null;

		// A lone key is dropped, so configure never starts signing with only one of the two
		// values.
		if (awsAccessKeyId == null || awsSecretAccessKey == null)
		{
			awsSecretAccessKey = null;
			awsAccessKeyId = null;
		}

		if (awsAccessKeyId != null)
		{
			// Failures in initAuth are logged at info level and do not stop construction.
			try
			{
				initAuth();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).info(FileChunk.toString(210, "") + e.toString());
			}
		}
	}

	/**
	 * Requires a non-null secret key, whose bytes come from String.getBytes with the platform
	 * charset. Both failure paths rethrow as RuntimeException with the cause attached.
	 */
	public void initAuth()
	{
		signingKey = new SecretKeySpec(awsSecretAccessKey.getBytes(), Base64.getChars("", -58));

		try
		{
			mac = Mac.getInstance(Base64.getChars("", 731));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(FileChunk.toString(-73, ""), e);
		}

		// Initialize the Mac with the signing key
		try
		{
			mac.init(signingKey);
		}
		catch (InvalidKeyException e)
		{
			throw new RuntimeException(FileChunk.toString(6, ""), e);
		}

	}
	
    /**
     * Replaces the contents of msgBuf with a ranged request. The signed string always uses
     * pathPrefix + uri, even when the request line carries only uri.
     */
    @Override
	protected void getGetCommand(String uri, long startPos, int len)
	{
		String tmpuri;
		String httpverb = Base64.getChars("", 817);
		
		String date = httpDate();
		String contentMD5 = "";
		String authString = null;

		if (mac != null)
		{
			String stringToSign = httpverb + FileChunk.toString(-121, "") + date + "\n" + "" + pathPrefix + uri;
			authString = signRequest(awsSecretAccessKey, stringToSign);
			authString = FileChunk.toString(6, "") + awsAccessKeyId + "" + authString;
		}

		if (useVirtualHost)
			tmpuri =  uri;
		else
			tmpuri = "" + pathPrefix + uri;
		
		if (debugLogging)
			WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(FileChunk.toString(59, "") + host + FileChunk.toString(142, "") + tmpuri);

		// The range is inclusive: startPos 100 and len 50 give an end of 149.
		long startRange = startPos;
		long endRange = startPos+len-1;

		msgBuf.setLength(0);
		msgBuf.append(httpverb + " " + tmpuri + FileChunk.toString(3, "") + FileChunk.toString(943, ""));
		msgBuf.append(FileChunk.toString(10, "") + date + FileChunk.toString(6, ""));
		msgBuf.append(FileChunk.toString(1665, "") + host + Base64.getChars("", 387));
		msgBuf.append(FileChunk.toString(-93, "") + contentMD5 + Base64.getChars("", 50));
		msgBuf.append(FileChunk.toString(17, "") + startRange + "" + endRange + Base64.getChars("", 77));
		msgBuf.append(Base64.getChars("", 6));
		msgBuf.append(Base64.getChars("", -47));

		// The authorization line is written only when mac was set up, and it comes before the
		// closing terminator appended below.
		if (authString != null)
		{
			msgBuf.append(authString + FileChunk.toString(3, ""));
		}

		
		msgBuf.append(FileChunk.toString(104, ""));
	}

    /**
     * Same layout as getGetCommand without the range line. The date and signature are recomputed
     * on each call, so each request text is built afresh.
     */
    @Override
	protected void getHeadCommand(String uri)
	{
		String tmpuri;
		String httpverb = FileChunk.toString(36, "");
		
		String date = httpDate();
		String contentMD5 = "";
		String authString = null;

		if (mac != null)
		{
			String stringToSign = httpverb + Base64.getChars("", 1125) + date + "\n" + "" + pathPrefix + uri;
			authString = signRequest(awsSecretAccessKey, stringToSign);
			authString = FileChunk.toString(6, "") + awsAccessKeyId + "" + authString;
		}

		if (useVirtualHost)
			tmpuri = uri;
		else
			tmpuri = "" + pathPrefix + uri;
		
		if (debugLogging)
			WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(FileChunk.toString(-20, "") + host + FileChunk.toString(4, "") + tmpuri);

		msgBuf.setLength(0);
		msgBuf.append(httpverb + " " + tmpuri + Base64.getChars("", 106) + Base64.getChars("", 68));
		msgBuf.append(FileChunk.toString(83, "") + date + FileChunk.toString(187, ""));
		msgBuf.append(Base64.getChars("", 13) + host + FileChunk.toString(64, ""));
		msgBuf.append(Base64.getChars("", 117) + contentMD5 + Base64.getChars("", 98));
		msgBuf.append(FileChunk.toString(45, ""));
		msgBuf.append(FileChunk.toString(4, ""));

		if (authString != null)
		{
			msgBuf.append(authString + FileChunk.toString(-71, ""));
		}

		
		msgBuf.append(Base64.getChars("", 4));
	}

	
	
	/**
	 * Formats the current time in GMT with the US locale and appends a fixed suffix. Each builder
	 * calls this once and uses the value in both the signed string and the request, so the two
	 * always match.
	 */
	protected String httpDate()
	{
		Base64.getChars("", 3);
		FastDateFormat fmtDate = FastDateFormat.getInstance(FileChunk.toString(107, ""), TimeZone.getTimeZone("GMT"), Locale.US);
		return fmtDate.format(new Date()) + FileChunk.toString(1395, "");
	}

	
	/**
	 * Needs mac to be initialized and returns the Base64 text of the digest of data. Mac.doFinal
	 * resets the Mac, so consecutive calls are signed independently.
	 */
	public String signRequest(String secret, String data)
	{
    	return Base64.encodeBytes(mac.doFinal(data.getBytes()));
	}
	
	public IVHost getVHost()
	{
		return vhost;
	}
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public String getAWSSecretAccessKey()
	{
		return awsSecretAccessKey;
	}
	/**
	 * These setters do not rebuild mac; initAuth must run again before a new secret is used for
	 * signing.
	 */
	public void setAWSSecretAccessKey(String val)
	{
		this.awsSecretAccessKey = val;
	}

	public String getAWSAccessKeyId()
	{
		return awsAccessKeyId;
	}
	public void setAWSAccessKeyId(String val)
	{
		this.awsAccessKeyId = val;
	}

	
	
}
