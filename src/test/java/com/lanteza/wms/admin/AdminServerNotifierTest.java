/*
 * Builds a server and a virtual host with a client, registers a JMX listener on
 * AdminServerNotifier and sends it two limit notifications. Setup runs Bootstrap.init, then the
 * thread pools, then VHostSingleton.setServer before the virtual host is fetched and initialised.
 * The listener must receive both notifications synchronously, in order, with their types, a source
 * that names the virtual host and rising sequence numbers.
 */
package com.lanteza.wms.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.management.Notification;
import javax.management.NotificationListener;

import org.junit.After;
import org.junit.Test;

/**
 * A connection refused at a limit reaches the JMX listeners of the server notifier
 */
public class AdminServerNotifierTest
{
	private static final String VHOSTNAME = "notifier-test";

	/**
	 * Filled by the listener in the order of delivery.
	 */
	private final List<Notification> received = new ArrayList<Notification>();
	private final NotificationListener listener = new NotificationListener()
	{
		public void handleNotification(Notification notification, Object handback)
		{
			received.add(notification);
		}
	};

	@After
	public void stop() throws Exception
	{
		// Runs even when the test fails, so no later test keeps this listener or the virtual host.
		AdminServerNotifier.getInstance().removeNotificationListener(listener);
		Server.getInstance().stopVHost(VHOSTNAME);
	}

	@Test
	public void limitNotificationCarriesTypeAndClient() throws Exception
	{
		// the server and virtual host as the start builds them behind the licence gate
		File home = Files.createTempDirectory("notifier").toFile();
		Bootstrap.init(home.getPath(), null, null);
		Server server = Server.getInstance();
		server.startThreadPools();
		VHostSingleton.setServer(server);
		IVHost vhost = VHostSingleton.getInstance(VHOSTNAME, true);
		VHostSingleton.init(VHOSTNAME, home.getPath());
		// A client created through the virtual host, so the notification can describe it.
		Client client = (Client)vhost.getClient(-1, true);

		AdminServerNotifier.getInstance().addNotificationListener(listener, null, null);
		AdminServerNotifier.sendConnectionLicenseLimit(client, AdminServerNotifier.NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT);
		AdminServerNotifier.sendConnectionLicenseLimit(client, AdminServerNotifier.NOTIFYTYPE_CONNECTIONWARNING_SERVERLICENSELIMIT);

		// No wait happens before the asserts, so both notifications must have been delivered
		// before the sends return.
		assertEquals(2, received.size());
		assertEquals(AdminServerNotifier.NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT, received.get(0).getType());
		assertEquals(AdminServerNotifier.NOTIFYTYPE_CONNECTIONWARNING_SERVERLICENSELIMIT, received.get(1).getType());
		// the notifier hands the limit's description over as the notification's source
		assertTrue(String.valueOf(received.get(0).getSource()), String.valueOf(received.get(0).getSource()).contains(VHOSTNAME));
		assertTrue(received.get(1).getSequenceNumber() > received.get(0).getSequenceNumber());
	}
}
