/*
 * Builds the trust manager array once, at class load, for every server context to share.
 */
package com.lanteza.wms.vhost;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * The trust managers the server side SSL contexts are made with: those of the JDK's TrustManagerFactory
 * (default algorithm) on the Java runtime's default trust store. When they cannot be made, trustManagers
 * is null, so that SSLContext.init looks for the default trust managers itself and reports the failure.
 */
public class LantezaTrustManagerFactory
{
	public static final TrustManager[] trustManagers;

	static
	{
		TrustManager[] managers = null;
		try
		{
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore)null);
			managers = tmf.getTrustManagers();
		}
		catch (GeneralSecurityException e)
		{
		}
		// Assigned once, outside the try, so the final field is definitely assigned whether or not
		// the factory throws.
		trustManagers = managers;
	}
}
