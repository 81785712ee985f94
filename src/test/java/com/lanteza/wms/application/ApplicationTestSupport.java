package com.lanteza.wms.application;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.nio.file.Files;

/**
 * The vhost and application instance as the start builds them behind the licence gate.
 */
public class ApplicationTestSupport
{
	public static IApplicationInstance appInstance(String vhostName) throws Exception
	{
		String home = Files.createTempDirectory(vhostName).toFile().getPath();
		Bootstrap.init(home, null, null);
		Server server = Server.getInstance();
		server.startThreadPools();
		VHostSingleton.setServer(server);
		IVHost vhost = VHostSingleton.getInstance(vhostName, true);
		VHostSingleton.init(vhostName, home);
		// VHost.getApplication finds no application folder: its path is a hidden string; this is the application it builds
		return new Application("app", vhost).getAppInstance("instance");
	}
}
