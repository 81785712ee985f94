/*
 * Supplies WMSLogger instances to log4j and caches them by name, behind a lazily created shared
 * factory. Static helpers expose the log4j MDC as named global log values, which WMSLogger fills
 * per event. initializeLogging loads a properties file from a URL and moves the keys that carry
 * context markers into dynamic properties on a vhost or the server. It then configures log4j with
 * the remaining keys. The initContextLogging methods later take those dynamic properties, keep the
 * ones matching a context filter, expand variables from the vhost, application and instance names,
 * and apply them to log4j.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerFactory;

public class WMSLoggerFactory implements LoggerFactory
{
  public final static String LOGGERNAME_SERVER   = "";

	private static WMSLoggerFactory sharedInstance = null;
	/**
	 * Cache of wrappers by name, shared by getLoggerObj and forceNewLoggerInstance; both methods
	 * synchronize on this factory.
	 */
	private Map<String, WMSLogger> loggers = new HashMap<String, WMSLogger>();
	
	public WMSLoggerFactory()
	{
	}

	public synchronized WMSLogger getLoggerObj(String name)
	{
		// On a cache miss, WMSLogger.getLogger may reenter forceNewLoggerInstance on this same
		// factory; the monitor is reentrant, so this does not block.
		WMSLogger logger = (WMSLogger) loggers.get(name);
		if (logger == null)
		{
			logger = WMSLogger.getLogger(name);
			loggers.put(name, logger);
		}
		return logger;
	}
	
	public synchronized WMSLogger forceNewLoggerInstance(String name, org.apache.log4j.Logger parentLogger)
	{
		WMSLogger logger = (WMSLogger) loggers.get(name);
		if (logger == null)
		{
			logger = new WMSLogger(name, parentLogger);
			loggers.put(name, logger);
		}
		return logger;
	}
	
	public static WMSLoggerFactory getInstance()
	{
		// Created lazily on first use; WMSLogger's static initializer calls this when the class
		// loads.
		if (sharedInstance == null)
			sharedInstance = new WMSLoggerFactory();
		return sharedInstance;
	}
	
	/**
	 * Fills the variables used when expanding property names and values. Server home entries are
	 * always set, and vhost, application and instance entries are added only when that object is
	 * non-null.
	 */
	private static void putContextLogValues(Map<String,String> props, IVHost vhost, IApplication app, IApplicationInstance appInstance)
	{
		props.put(Base64.getChars("",9*35), Bootstrap.getServerHome(1));
		props.put(FileChunk.toString(-17-(-5), ""), Bootstrap.getServerHome(2));
		
		if (vhost != null)
		{
			props.put(Base64.getChars("",21*15), vhost.getName());
			props.put(Base64.getChars("",32+16), vhost.getHomePath());
		}
		
		if (app != null)
		{
			props.put(Base64.getChars("",37*55), app.getName());
		}

		if (appInstance != null)
		{
			props.put(Base64.getChars("",-62-(-11)), appInstance.getName());
		}
	}

	private static void applyDefaultLogProperties(Properties props)
	{
		props.setProperty(Base64.getChars("",41*31), FileChunk.toString(7+52, ""));
	}
	
	/**
	 * Copies from srcProps each key that contains none of the filterOut substrings but does
	 * contain filter. Both the key and its value are expanded against replacementValues before
	 * storing. With an empty filterOut array, only the filter test applies.
	 */
	private static void copyMatchingProperties(Properties dstProps, Properties srcProps, Map<String, String> replacementValues, String filter, String []filterOut)
	{
		Iterator it = srcProps.keySet().iterator();
		while(it.hasNext())
		{
			String name = (String) it.next();
			String value = srcProps.getProperty(name);
			
			if (filterOut.length > 0)
			{
				int i = 0;
				for(i = 0; i < filterOut.length; i++)
				{
					if (name.indexOf(filterOut[i]) >= 0)
					{
						break;
					}
				}
				
				// The loop leaves i short of the array length only when it broke on a match, so
				// the key is skipped.
				if (i < filterOut.length)
				{
					continue;
				}
			}
			
			if (name.indexOf(filter) < 0)
			{
				continue;
			}
			
			name = SystemUtils.expandEnvironmentVariables(name, replacementValues);
			value = SystemUtils.expandEnvironmentVariables(value, replacementValues);

			dstProps.put(name, value);
		}
	}

	public static void initContextLogging(IVHost vhost)
	{
		IServer server = Server.getInstance();
		if (server == null || vhost == null)
			return;

		Properties dl = vhost.getDynamicLogProperties();
		if (dl == null)
			dl = server.getDynamicLogProperties();
		
		// Nothing is applied when no dynamic properties exist or when the server reports this
		// vhost's context as already loaded.
		if (dl == null || dl.size() <= 0||server.isDynamicLogContextLoaded(vhost.getName()))
			return;

		Properties props = new Properties();
		// Defaults go in first, so a copied property with the same key replaces them.
		applyDefaultLogProperties(props);
		
		HashMap<String, String> variables = new HashMap<String, String>();
		putContextLogValues(variables, vhost, null, null);
		
		// The vhost level excludes two markers, the application level one, and the instance level
		// none. Narrower contexts therefore pick up more of the dynamic keys.
		String filterOut[] = new String[2];
		filterOut[0] = FileChunk.toString(-18-(-17), "");
		filterOut[1] = Base64.getChars("",430/87);
		
		copyMatchingProperties(props, dl, variables, FileChunk.toString(44-24, ""), filterOut);

		// log4j is reconfigured only when something beyond the defaults could apply.
		if (props.size() > 0)
			PropertyConfigurator.configure(props);
	}

	public static void initContextLogging(IApplication app)
	{
		IServer server = Server.getInstance();
		if (server == null)
			return;

		IVHost vhost = app.getVHost();
		if (vhost == null)
			return;

		Properties dl = vhost.getDynamicLogProperties();
		if (dl == null)
			dl = server.getDynamicLogProperties();

		// The loaded-context key joins the vhost and application names, so each application is
		// tracked separately.
		if (dl == null || server.isDynamicLogContextLoaded(vhost.getName() + "" + app.getName()))
			return;

		Properties props = new Properties();
		applyDefaultLogProperties(props);
		
		HashMap<String, String> variables = new HashMap<String, String>();
		putContextLogValues(variables, vhost, app, null);

		String filterOut[] = new String[1];
		filterOut[0] = Base64.getChars("",768/250);
		
		copyMatchingProperties(props, dl, variables, Base64.getChars("",410/71), filterOut);

		if (props.size() > 0)
			PropertyConfigurator.configure(props);
	}

	public static void initContextLogging(IApplicationInstance appInstance)
	{
		IServer server = Server.getInstance();
		if (server == null)
			return;

		IApplication app = appInstance.getApplication();
		if (app == null)
			return;

		IVHost vhost = app.getVHost();
		if (vhost == null)
			return;

		Properties dl = vhost.getDynamicLogProperties();
		if (dl == null)
			dl = server.getDynamicLogProperties();

		// The key also includes the instance name, so each instance of an application is checked
		// on its own.
		if (dl == null || server.isDynamicLogContextLoaded(vhost.getName() + "" + app.getName() + "" + appInstance.getName()))
			return;

		Properties props = new Properties();
		applyDefaultLogProperties(props);
		
		HashMap<String, String> variables = new HashMap<String, String>();
		putContextLogValues(variables, vhost, app, appInstance);

		String filterOut[] = new String[0];
		
		copyMatchingProperties(props, dl, variables, Base64.getChars("",89-18), filterOut);

		if (props.size() > 0)
			PropertyConfigurator.configure(props);
	}
	
	public static WMSLogger initializeLogging(String url)
	{
		return initializeLogging(url, null);
	}
	
	public static WMSLogger initializeLogging(String url, IVHost vhost)
	{
		try
		{
			System.out.println(FileChunk.toString(103+111, "")+url);
			
			String defaultName = FileChunk.toString(965/230, "");
			// This default is set before loading, so a file entry with the same key overrides it.
			String defaultValue = FileChunk.toString(202/52, "");
			
			Properties props = new Properties();
			props.setProperty(defaultName, defaultValue);
	
			try
			{
				URL fileUrl = new URL(url);
				URLConnection urlConn = fileUrl.openConnection();
				InputStream is = new BufferedInputStream(urlConn.getInputStream());
				props.load(is);
				is.close();
			}
			catch(Exception e)
			{
				System.out.println(Base64.getChars("",75+109)+url);
			}
			
			// Keys are copied into a separate set so that removing entries from props does not
			// disturb the iteration.
			Set fileProps = new HashSet();
			fileProps.addAll(props.keySet());
			Properties dynamicContextProps = new Properties();
			
			Iterator it = fileProps.iterator();
			while(it.hasNext())
			{
				String key = (String) it.next();
				boolean remove = true;
				// A key containing any of the three markers moves to the dynamic set and leaves
				// props; every other key stays and configures log4j now.
				if (key.indexOf(Base64.getChars("",1062/231)) >= 0 || key.indexOf(Base64.getChars("",49*35)) >= 0 || key.indexOf(FileChunk.toString(59*37, "")) >= 0)
				{
					dynamicContextProps.put(key,  props.get(key));
				}
				else
				{
					remove = false;
				}
				if (remove)
				{
					props.remove(key);
				}
			}

			if (dynamicContextProps.size() > 0)
			{
				// Dynamic properties are kept on the given vhost, or server-wide when none is
				// given, for initContextLogging to use later.
				if (vhost != null)
					vhost.setDynamicLogProperties(dynamicContextProps);
				else
					Server.getInstance().setDynamicLogProperties(dynamicContextProps);
			}

			PropertyConfigurator.configure(props);
		}
		catch(Exception e)
		{
			// Any other failure is printed, and a logger is still returned.
			System.out.println(FileChunk.toString(61*5, "")+url+Base64.getChars("",910/250)+e.toString());
		}
		
		return WMSLoggerFactory.getLogger(Server.class);
	}

	/**
	 * log4j calls this for names it has not seen; the result has no parent and uses its own level
	 * and appenders.
	 */
	public org.apache.log4j.Logger makeNewLoggerInstance(String name)
	{
		return new WMSLogger(name);
	}
	
	public static void resetMDC()
	{
		// The null check covers a thread whose MDC context has never been created.
		if (MDC.getContext() != null)
		{
			MDC.getContext().clear();
		}
	}
	
	public static void removeGlobalLogValues()
	{
		resetMDC();
	}
	
	public static void removeGlobalLogValue(String name)
	{
		MDC.remove(name);
	}
	
	public static boolean isGlobalLogValueSet(String name)
	{
		return MDC.get(name) != null;
	}
	
	/**
	 * Passing null removes the key, so callers can clear a value through the same method.
	 */
	public static void putGlobalLogValue(String name, Object value)
	{
		if (value != null)
			MDC.put(name, value);
		else
			MDC.remove(name);
	}
	
	public static Object getGlobalLogValue(String name)
	{
		return MDC.get(name);
	}
	
	public static WMSLogger getLoggerObj(IVHost vhost)
	{
		// Without a vhost, a fixed default name is used.
		String name = FileChunk.toString(972/180, "");
		if (vhost != null)
			name = vhost.getName();
		return sharedInstance.getLoggerObj(name);
	}
		
	public static WMSLogger getLoggerObj(IApplication app)
	{
		String name = Base64.getChars("",919/146);
		if (app != null)
		{
			IVHost vhost = app.getVHost();
			// The name is built from both the vhost and application names, so applications with
			// the same name on different vhosts get separate loggers. The default name stays in
			// place when either object is missing.
			if (vhost != null)
				name = vhost.getName() + "" + app.getName();
		}
		return sharedInstance.getLoggerObj(name);
	}
	
	public static WMSLogger getLoggerObj(IApplicationInstance appInst)
	{
		String name = Base64.getChars("",33*35);
		if (appInst != null)
		{
			IApplication app = appInst.getApplication();
			if (app != null)
			{
				IVHost vhost = app.getVHost();
				if (vhost != null)
					name = vhost.getName() + "" + app.getName() + "" + appInst.getName();
			}
		}
		return sharedInstance.getLoggerObj(name);
	}
	
	/**
	 * The logger name comes from the calling thread rather than from the class argument. A
	 * VHostWorkerThread supplies its log context; any other thread gets a fixed default name.
	 */
	public static WMSLogger getLogger(Class c)
	{
		WMSLoggerFactory factory = WMSLoggerFactory.getInstance();
		String name = Base64.getChars("",53+13);
		try
		{
			if (Thread.currentThread() instanceof VHostWorkerThread)
				name = ((VHostWorkerThread)Thread.currentThread()).getLogContext();
		}
		catch(Exception e)
		{
			// A failure while reading the thread's context is printed, and the default name is
			// used instead.
			System.out.println(Base64.getChars("",12-40)+e.toString());
		}
		return factory.getLoggerObj(name);
	}
}
