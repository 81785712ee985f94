/*
 * Builds a server-side SSLContext from a keystore file. The default key manager algorithm is
 * resolved once, at class load, from a security property or a fallback. createServerContext checks
 * that the file exists and loads the keystore of the given type with the password. It then builds
 * key managers from that keystore and initialises the context with them and with the trust
 * managers shared by LantezaTrustManagerFactory.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LantezaSSLContextFactory
{
    /**
     * Standard JSSE names for SSLContext.getInstance and KeyStore.getInstance; createServerContext
     * takes its own arguments instead of these.
     */
    public static final String PROTOCOL = "TLS";
    public static final String KEYSTORE_TYPE = "JKS";
    /**
     * Final and assigned in the static block below, before any caller can read it.
     */
    public static final String KEY_MANAGER_FACTORY_ALGORITHM;

    /**
     * Uses the security property when set, otherwise a fixed fallback.
     */
    static
    {
        String algorithm = Security.getProperty(Base64.getChars("x\u007fa Duh_rztqrj_{xhrlf.`ndkwos`d",-27-(-38)));
        if (algorithm == null)
        {
            algorithm = Base64.getChars("InrE+/9",-79+105);
        }
        KEY_MANAGER_FACTORY_ALGORITHM = algorithm;
    }

    /**
     * Returns a Server Side SSL Context
     */
    public static SSLContext createServerContext(String keyStorePath, String keyStorePassword, String keyStoreType, String protocol, String keyManagerFactoryAlgorithm) throws GeneralSecurityException, IOException
    {
        // The same chars unlock the keystore and recover the key, so the key password must match
        // the store password. A null password throws here.
        char[] keyStorePasswordChars = keyStorePassword.toCharArray();
        File fKeyStore = new File(keyStorePath);
        // The file is checked first, so a wrong path fails with the path in the message instead of
        // inside the stream code.
        if (!fKeyStore.exists())
            throw new IOException(Base64.getChars("Nc~{}eyi-hf|t2zg5{~kjsu{'>",1489/252) + keyStorePath);

        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        InputStream is = null;

        try
        {
            is = new FileInputStream(fKeyStore);
            // With a wrong password, KeyStore.load throws an IOException.
            keyStore.load(is, keyStorePasswordChars);            
        }
        finally {
            // A failure on close is ignored so it cannot mask the result of load.
            if (is != null)
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                }
        }

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(keyManagerFactoryAlgorithm);
        kmf.init(keyStore, keyStorePasswordChars);
        // The protocol argument selects the SSLContext; the next step pairs the key managers with
        // the shared trust managers.
        SSLContext serverContext = SSLContext.getInstance(protocol);
        // A null SecureRandom makes the context use the default source of randomness.
        serverContext.init(kmf.getKeyManagers(), LantezaTrustManagerFactory.trustManagers, null);
        return serverContext;    	
    }

}
