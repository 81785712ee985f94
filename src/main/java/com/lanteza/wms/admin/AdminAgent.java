/*
 * Publishes a server's monitoring objects as MBeans in the MBeanServer held by the commons-modeler
 * registry, and can expose that MBeanServer remotely through an RMI-based JMX connector. Every
 * constructor stores its arguments and then calls registerMBeans, so the server and vhost list
 * must be set before registration runs. start(config) later builds the remote connector, storing
 * the connector and RMI registry in fields that stopRemoteConnector clears. shutdown unregisters
 * the components and then stops the connector. Static helpers read one attribute by object name,
 * falling back to null or a caller default on any failure.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

public class AdminAgent
{
	public static final String AGENT_DOMAINNAME = "";

	private JMXRemoteConfig	jmxConfig		= null;
	private IServer			server			= null;
	private VHostList		vhostList		= null;
	/**
	 * Set only when the factory returns a connector; stopRemoteConnector stops it and resets it to
	 * null, so a second stop skips it.
	 */
	private JMXConnectorServer connectorServer = null;
	/**
	 * RMI registry created on the configured registry port; stays null if creation failed, in
	 * which case stopRemoteConnector has nothing to unexport.
	 */
	private Registry registry = null;

	/**
	 * Recomputed on every call from the same constant arguments, so registerMBeans and shutdown
	 * both prefix their object names identically.
	 */
	private final String getDomainPrefix()
	{
		return FileChunk.toString(31 * 35, "");
	}
	
	/**
	 * With no server, registerMBeans skips all component registration and only attaches the vhost
	 * listener.
	 */
	public AdminAgent()
	{
		registerMBeans();
	}
	
	public AdminAgent(IServer serverInstance)
	{
		this.server = serverInstance;
		registerMBeans();
	}

	/**
	 * Supplying the vhost list also makes registerMBeans attach an item listener to it.
	 */
	public AdminAgent(IServer serverInstance, VHostList vhostListIn)
	{
		this.server = serverInstance;
		this.vhostList = vhostListIn;
		registerMBeans();
	}

	public static MBeanServer getMBeanServer()
	{
		return org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
	}

	/**
	 * Any failure, such as a malformed name, an unknown MBean or a missing attribute, is swallowed
	 * and yields null, which cannot be told apart from an attribute whose value is null.
	 */
	public static Object getMBeanValue(String name, String attribute)
	{
		Object value = null;
		try
		{
			ObjectName on = new ObjectName(name);
			MBeanServer mbs = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			value = mbs.getAttribute(on, attribute);
		}
		catch (Exception e)
		{
		}

		return value;
	}

	/**
	 * The cast happens before assignment, so a non-String attribute throws ClassCastException and
	 * the default is kept; a null attribute casts fine and null is returned instead of the
	 * default.
	 */
	public static String getMBeanValueStr(String name, String attribute, String defaultValue)
	{
		String value = defaultValue;
		try
		{
			ObjectName on = new ObjectName(name);
			MBeanServer mbs = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			value = (String)(mbs.getAttribute(on, attribute));
		}
		catch (Exception e)
		{
		}

		return value;
	}

	/**
	 * Returns false both when the registry yields no MBeanServer and when asking for it throws.
	 */
	public static boolean isMBeanServerRunning()
	{
		try
		{
			return org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer()!=null;
		}
		catch (Exception e)
		{
		}

		return false;
	}
	
	/**
	 * Only an exact Long is accepted: an Integer attribute of 5 with default -1 fails the cast and
	 * returns -1, and a null attribute fails on unboxing and also returns the default.
	 */
	public static long getMBeanValueLong(String name, String attribute, long defaultValue)
	{
		long value = defaultValue;
		try
		{
			ObjectName on = new ObjectName(name);
			MBeanServer mbs = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			value = (Long)(mbs.getAttribute(on, attribute));
		}
		catch (Exception e)
		{
		}

		return value;
	}

	/**
	 * Same pattern as the long variant; the attribute must be an Integer, and null or any other
	 * type gives the default.
	 */
	public static int getMBeanValueInteger(String name, String attribute, int defaultValue)
	{
		int value = defaultValue;
		try
		{
			ObjectName on = new ObjectName(name);
			MBeanServer mbs = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			value = (Integer)(mbs.getAttribute(on, attribute));
		}
		catch (Exception e)
		{
		}

		return value;
	}
	
	/**
	 * Requires a Double attribute; a Float or null value returns the default.
	 */
	public static double getMBeanValueDouble(String name, String attribute, double defaultValue)
	{
		double value = defaultValue;
		try
		{
			ObjectName on = new ObjectName(name);
			MBeanServer mbs = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			value = (Double)(mbs.getAttribute(on, attribute));
		}
		catch (Exception e)
		{
		}

		return value;
	}

	/**
	 * Requires a Float attribute; a Double or null value returns the default.
	 */
	public static float getMBeanValueFloat(String name, String attribute, float defaultValue)
	{
		float value = defaultValue;
		try
		{
			ObjectName on = new ObjectName(name);
			MBeanServer mbs = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			value = (Float)(mbs.getAttribute(on, attribute));
		}
		catch (Exception e)
		{
		}

		return value;
	}
	
	/**
	 * The registration order is server, aggregate and indexed I/O counters, aggregate and indexed
	 * connection counters, the two thread pools, then the notifier. The first exception aborts the
	 * rest of the try block and is only logged, leaving earlier registrations in place. The
	 * listeners below are outside the try, so they are attached even when registration fails.
	 */
	private final void registerMBeans()
	{
		try
		{
			if (server != null)
			{
				String domain = getDomainPrefix();
				
				// Each component is named domain prefix plus a fixed suffix, with its runtime
				// class name as the third argument.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server,domain + Base64.getChars("", 28 - 61),server.getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(),domain + FileChunk.toString(426 / 66, ""),server.getIoPerformanceCounter().getClass().getName());
				
				// Indexed counters are registered in the order 0, 1, 2, 4, 3; every index must be
				// valid for the server or the remaining registrations are skipped.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(0),domain + Base64.getChars("", -26 - 22),server.getIoPerformanceCounter(0).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(1),domain + Base64.getChars("", 82 - 44),server.getIoPerformanceCounter(1).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(2),domain + Base64.getChars("", -23 - -48),server.getIoPerformanceCounter(2).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(4),domain + Base64.getChars("", 688 / 121),server.getIoPerformanceCounter(4).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(3),domain + Base64.getChars("", -34 - 38),server.getIoPerformanceCounter(3).getClass().getName());
				
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(),domain + Base64.getChars("", 1147 / 215),server.getConnectionCounter().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(0),domain + FileChunk.toString(33 * 37, ""),server.getConnectionCounter(0).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(1),domain + Base64.getChars("", 39 + 53),server.getConnectionCounter(1).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(2),domain + Base64.getChars("", 870 / 251),server.getConnectionCounter(2).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(4),domain + Base64.getChars("", 17 * 35),server.getConnectionCounter(4).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(3),domain + Base64.getChars("", -15 - 44),server.getConnectionCounter(3).getClass().getName());

				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getHandlerThreadPool(),domain + FileChunk.toString(1575 / 238, ""),server.getHandlerThreadPool().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getTransportThreadPool(),domain + Base64.getChars("", 948 / 138),server.getTransportThreadPool().getClass().getName());
				
				// The notifier singleton goes straight to the MBeanServer rather than through
				// registerComponent, which is why shutdown removes it with unregisterMBean.
				org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().registerMBean(AdminServerNotifier.getInstance(),new ObjectName(getDomainPrefix() + FileChunk.toString(9 * 61, "")));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.getChars("", 45 * 9) + e.toString());
		}

		// Added on every construction, so building several agents adds one vhost listener each.
		VHostSingleton.addVHostListener(new AdminVHostListener(this));

		if (vhostList != null)
		{
			AdminVHostItemListener vhostItemListener = new AdminVHostItemListener(this);
			vhostList.addVHostItemListener(vhostItemListener);
		}
	}

	/**
	 * The config is stored even when null; a null config simply leaves the remote connector
	 * unstarted.
	 */
	public void start(JMXRemoteConfig jmxConfig)
	{
		this.jmxConfig = jmxConfig;
		if (jmxConfig != null)
			startRemoteConnector(jmxConfig);
	}

	/**
	 * All settings are read before the enabled check, so a disabled config returns before any
	 * system property or registry is touched.
	 */
	private final void startRemoteConnector(JMXRemoteConfig jmxConfig)
	{
		boolean enabled = jmxConfig.isEnabled();
		int rmiConnectionPort = jmxConfig.getRmiConnectionPort();
		int rmiRegistryPort = jmxConfig.getRmiRegistryPort();
		String ipAddress = jmxConfig.getIpAddress();
		String rmiServerHostname = jmxConfig.getRmiServerHostName();
		String jmxRemotePasswordFile = jmxConfig.getPasswordFile();
		String jmxRemoteAccessFile = jmxConfig.getAccessFile();
		boolean enableSSL = jmxConfig.isSSL();
		boolean authenticate = jmxConfig.isAuthenticate();
		
		if (enabled == false)
			return;

		HashMap<String, Object> env = new HashMap<String, Object>();
		String serverHostName = ipAddress;
		
		// Each of these settings is applied twice: JVM-wide as a system property, affecting every
		// RMI user in the process, and in the connector environment map.
		System.setProperty(Base64.getChars("", 23 * 7),"");
		env.put(FileChunk.toString(51 * 5, ""),"");

		System.setProperty(Base64.getChars("", 931 / 185),"");
		env.put(Base64.getChars("", 29 * 45),"");

		// A non-empty override changes the host only in the logged URL; the real service URL below
		// still uses ipAddress.
		if (rmiServerHostname != null && rmiServerHostname.length() > 0)
		{
			System.setProperty(FileChunk.toString(-40 + 110, ""), rmiServerHostname);
			env.put(FileChunk.toString(116 + 13, ""), rmiServerHostname);
			serverHostName = rmiServerHostname;
			WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.toString(55 + 91, "")+rmiServerHostname);
		}

		// Built from ipAddress with the connection port in the first part and the registry port in
		// the second.
		String serviceUrlStr = FileChunk.toString(13 * 21, "") + ipAddress+""+rmiConnectionPort 
				+ Base64.getChars("", 1299 / 207) + ipAddress +""+rmiRegistryPort+FileChunk.toString(38 - 26, "");

		// Same shape as serviceUrlStr but using serverHostName, so the log shows the override host
		// when one is set.
		String logServiceUrlStr = Base64.getChars("", 29 - 45) + serverHostName +""+rmiConnectionPort 
				+ Base64.getChars("", -26 - 47) + serverHostName +""+rmiRegistryPort+Base64.getChars("", 53 + 40);

		WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.getChars("", 116 - 100) + logServiceUrlStr);

		// A failure here, for example a port already in use, is logged but not fatal; the
		// connector is still attempted and registry stays null.
		try
   		{
   			registry = LocateRegistry.createRegistry(rmiRegistryPort);
   		}
   		catch (Exception e)
   		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.getChars("", 93 - 36) + e.toString());
   		}
		
		try
		{
			// Both socket factories go into the environment, so the connector is created with the
			// SSL client and server socket factories.
			if (enableSSL)
			{
				
				WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.toString(30 - 28, ""));
				SslRMIClientSocketFactory csf = new SslRMIClientSocketFactory();
	  			SslRMIServerSocketFactory ssf = new SslRMIServerSocketFactory();
	  			
	  			env.put(FileChunk.toString(306 / 98, ""), csf);
	  			env.put(FileChunk.toString(13 * 27, ""), ssf);
			}

			// The password file must exist or the method returns without creating a connector. The
			// access file is optional: an empty path skips it, and a missing file is only warned
			// about while the connector still starts. A null path for either file throws inside
			// this try and also returns.
			if (authenticate)
			{
				try
				{
					if (new File(jmxRemotePasswordFile).exists())
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.getChars("", 1 - -42) + jmxRemotePasswordFile.replace("", ""));
						env.put(Base64.getChars("", 43 * 29), jmxRemotePasswordFile);
					}
					else
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).warn(FileChunk.toString(-58 - -48, "") + jmxRemotePasswordFile);
						return;
					}
					
					if (jmxRemoteAccessFile.length() > 0)
					{
						if (new File(jmxRemoteAccessFile).exists())
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.getChars("", 694 / 150) + jmxRemoteAccessFile.replace("", ""));
							env.put(FileChunk.toString(117 - 71, ""), jmxRemoteAccessFile);
						}
						else
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).warn(FileChunk.toString(818 / 140, "") + jmxRemoteAccessFile);
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.getChars("", 15 - -28) + e.toString());
					return;
				}
			}

			// The connector serves the same MBeanServer that registerMBeans populated.
			MBeanServer mbs = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
	
			connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(serviceUrlStr), env, mbs);
			if(connectorServer != null)	
			{
				connectorServer.start();
			}
			
			WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.toString(-66 - -62, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.toString(63 - -8, "") + e.toString());
		}
	}

	/**
	 * Stops the connector first, then forcibly unexports the registry. Each step logs its own
	 * failure and still nulls its field, so repeated calls do nothing.
	 */
	private final void stopRemoteConnector()
	{
		if (connectorServer != null)
		{
			WMSLoggerFactory.getLogger(Server.class).debug(FileChunk.toString(21 + 21, ""));
			try
			{
				connectorServer.stop();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.toString(63 * 17, "") + e.toString());
			}
			connectorServer = null;
		}

		if (registry != null)
		{
			try {
				// Passing true unexports the registry even if calls are still in progress.
				UnicastRemoteObject.unexportObject(registry, true);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.getChars("", 13 * 19) + e.toString());
			}
			registry = null;
		}
	}

	/**
	 * Unregisters the components in the same grouping as registerMBeans: server, I/O counters,
	 * connection counters, thread pools, then the notifier. The first failure skips the remaining
	 * removals; the connector is stopped regardless because it sits in a separate try.
	 */
	public void shutdown()
	{
		try
		{
			if (server != null)
			{
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + Base64.getChars("", 51 * 51));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + FileChunk.toString(103 - 37, ""));
				
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + Base64.getChars("", 34 - 17));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + Base64.getChars("", 111 - 37));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + FileChunk.toString(57 * 29, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + FileChunk.toString(-55 + 67, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + FileChunk.toString(-42 - 32, ""));

				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + Base64.getChars("", 97 - 12));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + Base64.getChars("", -36 - -43));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + FileChunk.toString(1063 / 201, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + FileChunk.toString(58 - 38, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + Base64.getChars("", 16 - -34));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + Base64.getChars("", 52 + 34));

				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + Base64.getChars("", 55 - 35));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + Base64.getChars("", 9 - 34));

				// The notifier is removed through the MBeanServer directly, matching how it was
				// registered.
				org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().unregisterMBean(new ObjectName(getDomainPrefix() + Base64.getChars("", 61 * 43)));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.toString(23 * 49, "") + e.toString());
		}
		
		try 
		{
			// stopRemoteConnector handles its own stop and unexport failures; this outer catch
			// covers anything else it throws.
			stopRemoteConnector();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.toString(104 - 92, "")+e.toString());
			e.printStackTrace();
		}
	}

}
