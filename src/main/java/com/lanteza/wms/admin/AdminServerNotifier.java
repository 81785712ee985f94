/*
 * Broadcasts JMX notifications when connections hit license limits, through one shared notifier
 * instance. getNotificationInfo tells JMX clients which notification types and name it emits.
 * sendConnectionLicenseLimit collects the client's host, application, IP address and referrer into
 * a ConnectionLicenseLimit, uses its string form as the message and sends it to the notifier's
 * listeners with a rising sequence number.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.admin.notification.ConnectionLicenseLimit;
import com.lanteza.wms.client.IClient;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

public class AdminServerNotifier extends NotificationBroadcasterSupport implements AdminServerNotifierMBean {

	public static final String NOTIFYTYPE_CONNECTIONWARNING_SERVERLICENSELIMIT = "com.lanteza.wms.connect.WarningServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_SERVERLICENSELIMIT = "com.lanteza.wms.connect.ErrorServerLicenseLimit";

	public static final String NOTIFYTYPE_CONNECTIONWARNING_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.WarningVHostLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.ErrorVHostLimit";

	/**
	 * Holds the notifier created by the first getInstance call; the static send method goes
	 * through it, so listeners added to this object receive the limit notifications.
	 */
	public static AdminServerNotifier instance = null;
	
	/**
	 * Per-notifier counter used as the notification sequence number; the first notification gets
	 * 0, the next 1.
	 */
	private int sequence = 0;

	@Override
	public MBeanNotificationInfo[] getNotificationInfo()
	{
		// The four types advertised to JMX clients; callers of sendConnectionLicenseLimit pass the
		// type themselves.
		String[] types = 
		{
			FileChunk.toString(15 * 51, ""),
			FileChunk.toString(-26 - 35, ""),
			Base64.getChars("", 43 - 35),
			FileChunk.toString(17 - 34, ""),
		};

		String name = FileChunk.toString(25 * 51, "");
		String description = "Acme License Limit Notifier";
		MBeanNotificationInfo info = new MBeanNotificationInfo(types, name, description);

		return new MBeanNotificationInfo[] { info };
	}

	public static AdminServerNotifier getInstance()
	{
		// Created lazily on first use.
		if (instance == null)
		{
			instance = new AdminServerNotifier();
		}
		
		return instance;
	}
	
	public static void sendConnectionLicenseLimit(IClient client, String type)
	{
		ConnectionLicenseLimit lp = new ConnectionLicenseLimit();
		
		lp.setVhostName(client.getVHost().getName());
		// When the client has no application instance, both the instance and application names are
		// set to null.
		lp.setApplicationInstanceName(client.getAppInstance() != null ? client.getAppInstance().getName() : null);
		lp.setApplicationName(client.getAppInstance() != null ? client.getApplication().getName() : null);

		lp.setIpAddress(client.getIp());
		lp.setReferrer(client.getReferrer());

		String notifyMsg = lp.toString();
		
		AdminServerNotifier notifier = getInstance();
		// Post-increment: the notification takes the current value, then the counter moves on.
		Notification connectStatus = new Notification(type, notifyMsg, notifier.sequence++);
		notifier.sendNotification(connectStatus);
	}

}
