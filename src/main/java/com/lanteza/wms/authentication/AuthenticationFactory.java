/*
 * Builds an authentication provider by looking up a named item in the virtual host's
 * authentication list, loading the class the item names through reflection and initialising it
 * with the item. Both overloads take the same steps; they differ only in whether an application
 * instance or a vhost is passed to init. The application overload uses the application's vhost for
 * the lookup. Any failure is logged and turns into a null result, so callers must check for null.
 */
package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

public class AuthenticationFactory
{
    /**
     * Returns null when the application has no vhost, the name is not listed, the base class is
     * blank, or loading fails.
     */
    public static IAuthenticate createInstance(IApplicationInstance appInstance, String authClass)
    {
        IAuthenticate instance = null;

        try
        {
            IVHost vhost = appInstance.getVHost();
            if (vhost != null)
            {
                AuthenticationList authenticationList = vhost.getAuthenticationList();
                AuthenticationItem authenticationItem = authenticationList.getAuthenticationItem(authClass);
                if (authenticationItem == null)
                {
                    WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(FileChunk.toString(556 / 117, "") + authClass);
                    return instance;
                }

                String baseClass = authenticationItem.getBaseClass();
                if (baseClass == null || baseClass.length() == 0)
                    return instance;

                // Loading needs a public no-argument constructor. A class that does not implement
                // IAuthenticate fails the cast before the assignment, lands in the catch block and
                // leaves the result null.
                instance = (IAuthenticate)Class.forName(baseClass).newInstance();
                if (instance != null)
                    instance.init(appInstance, authenticationItem);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(FileChunk.toString(47 * 55, "") + e.toString());
            e.printStackTrace();
        }
        return instance;
    }

    /**
     * Uses the same lookup as the overload above, but the vhost is given directly; a null vhost
     * yields null without any log entry.
     */
    public static IAuthenticate createInstance(IVHost vhost, String authClass)
    {
        IAuthenticate instance = null;

        try
        {
            if (vhost != null)
            {
                AuthenticationList authenticationList = vhost.getAuthenticationList();
                AuthenticationItem authenticationItem = authenticationList.getAuthenticationItem(authClass);
                if (authenticationItem == null)
                {
                    WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(Base64.getChars("", -10 - 38) + authClass);
                    return instance;
                }

                String baseClass = authenticationItem.getBaseClass();
                if (baseClass == null || baseClass.length() == 0)
                    return instance;

                instance = (IAuthenticate)Class.forName(baseClass).newInstance();
                if (instance != null)
                    instance.init(vhost, authenticationItem);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(FileChunk.toString(711 / 123, "") + e.toString());
            e.printStackTrace();
        }
        return instance;
    }
}
