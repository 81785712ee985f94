/*
 * Builds a server and a virtual host in a new temporary home and gives it a 300 ms client timeout.
 * Two clients are created, and only one is touched again. The test polls every 50 ms for up to 5
 * seconds until the quiet client is gone. The virtual host is stopped after each test.
 */
package com.lanteza.wms.vhost;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.server.Server;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/**
 * The virtual host's watchdog drops a client that has gone quiet for longer than the client timeout
 */
public class VHostWatchdogTest
{
	private static final String VHOSTNAME = "watchdog-test";

	@After
	public void stopVHost()
	{
		// Runs whether or not the test passed, so the virtual host named VHOSTNAME does not stay
		// up.
		Server.getInstance().stopVHost(VHOSTNAME);
	}

	@Test
	public void watchdogKillsAQuietClient() throws Exception
	{
		// the server and virtual host as the start builds them behind the licence gate; VHost.init starts the watchdog
		File home = Files.createTempDirectory("watchdog").toFile();
		Bootstrap.init(home.getPath(), null, null);
		Server server = Server.getInstance();
		server.startThreadPools();
		VHostSingleton.setServer(server);
		// The cast to VHost is needed for setClientTimeout.
		VHost vhost = (VHost)VHostSingleton.getInstance(VHOSTNAME, true);
		VHostSingleton.init(VHOSTNAME, home.getPath());
		vhost.setClientTimeout(300);

		Client quiet = (Client)vhost.getClient(-1, true);
		Client busy = (Client)vhost.getClient(-1, true);
		// The quiet client is touched once and never again.
		quiet.touch();
		long end = System.currentTimeMillis() + 5000;
		while (vhost.getClient(quiet.getClientId()) != null && System.currentTimeMillis() < end)
		{
			// Touched every 50 ms, well inside 300 ms, so the busy client never goes quiet for as
			// long as the timeout.
			busy.touch();
			Thread.sleep(50);
		}
		assertNull("the quiet client outlived the client timeout", vhost.getClient(quiet.getClientId()));
		assertNotNull("a client that keeps sending was dropped", vhost.getClient(busy.getClientId()));
	}
}
