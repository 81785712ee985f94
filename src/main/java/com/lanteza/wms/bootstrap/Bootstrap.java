/*
 * Entry point that records where the server lives and then starts the server singleton. main
 * passes its arguments to init, which turns both folders into absolute paths, and the static
 * getters derive the config, VHosts and native library locations from them. init must run before
 * the getters, since each of them returns null until then.
 */
package com.lanteza.wms.bootstrap;

import com.lanteza.util.URLUtils;
import com.lanteza.wms.server.Server;

import java.io.File;

/**
 * Starts the server. Arguments: the server home (installation folder), then optionally the
 * configuration home (the folder that holds the configuration and the licence key; default: the
 * server home) and a configuration URL (a service asked for configuration files that are absent locally).
 */
public class Bootstrap
{
	public static final int SERVERHOME_CONFIG = 2;

	private static String serverHome = null;
	private static String configHome = null;
	private static String configURL = null;

	public static void main(String[] args) throws Exception
	{
		if (args.length < 1)
		{
			System.err.println("usage: " + Bootstrap.class.getName() + " <server home> [<config home> [<config URL>]]");
			// Exits with status 1 when no server home is given; nothing else is checked here.
			System.exit(1);
		}
		init(args[0], args.length > 1 ? args[1] : null, args.length > 2 ? args[2] : null);

		Server.getInstance().startServer();
	}

	/**
	 * Sets the two server homes and the configuration URL, as main does
	 */
	public static void init(String serverHomeIn, String configHomeIn, String configURLIn)
	{
		serverHome = new File(serverHomeIn).getAbsolutePath();
		// With no configuration home given, the server home is used for both.
		configHome = configHomeIn == null ? serverHome : new File(configHomeIn).getAbsolutePath();
		configURL = configURLIn;
	}

	/**
	 * @param homeType 1: the server (installation) home, 2: the configuration home
	 */
	public static String getServerHome(int homeType)
	{
		if (homeType == SERVERHOME_CONFIG)
			return configHome;
		// Any value other than SERVERHOME_CONFIG, not just 1, returns the server home.
		return serverHome;
	}

	public static boolean isServerURLConfig()
	{
		return configURL != null;
	}

	public static String getConfigURL()
	{
		return configURL;
	}

	public static String getServerConfigPath()
	{
		return configHome == null ? null : configHome + File.separatorChar + "Server.xml";
	}

	public static String getVHostsXMLURL()
	{
		return configHome == null ? null : URLUtils.pathToFileURL(configHome + File.separatorChar + "VHosts.xml");
	}

	public static String getNativeLibPath()
	{
		// Example: server home /opt/srv gives /opt/srv/lib-native/ followed by a separator, so
		// file names can be appended directly.
		return serverHome == null ? null : serverHome + File.separatorChar + "lib-native" + File.separatorChar;
	}
}
