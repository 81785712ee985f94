/*
 * Attaches a console-printing listener to garbage collector MBeans on the platform MBean server.
 * setup reads a static boolean flag by reflection inside a privileged block. When that flag is
 * true, it registers one GCListener per matching MBean. The static setupDone flag means only the
 * first call gets past the early return.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public class GCMonitorUtil
{
	/**
	 * Prints the same fixed line for every notification and ignores the notification's content and
	 * handback.
	 */
	static class GCListener implements NotificationListener
	{
		public void handleNotification(Notification notification, Object handback)
		{
			System.out.println(FileChunk.toString(-45 - -58,""));
		}
	}
	
	static boolean setupDone = false;
	public static void setup()
	{
		
		System.out.println(FileChunk.toString(-6 - 32,""));
	
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		// This runs on every call, even repeated ones, because the setupDone check comes after it.
		// A missing class or field, or a denied access, reads as false. getBoolean(null) works
		// only on a static field.
		Boolean enabled = AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
		    public Boolean run() {
		        try {
		            Field field = Class.forName(Base64.getChars("",4 - 9)).
		                getDeclaredField(Base64.getChars("",90 - 30));
		            field.setAccessible(true);
		            return field.getBoolean(null);
		        } catch (ClassNotFoundException e) {
		            return false;
		        } catch (NoSuchFieldException e) {
		            return false;
		        } catch (IllegalAccessException e) {
		            return false;
		        }
		    }
		});
		
		if(setupDone)
			return;
		
		// Set before the enabled check, so a first call that finds the flag false also stops later
		// calls from registering listeners.
		setupDone = true;
		
		if(!enabled)
		{
			System.out.println(FileChunk.toString(-86 + 122,""));
			return;
		}
		
		try
		{
			ObjectName gcName = new ObjectName(FileChunk.toString(8 - -59,""));
			Set<ObjectName> mbeans = mbs.queryNames(gcName,null);
			// An empty query result is turned into an exception so that the catch below reports
			// it.
			if(mbeans.isEmpty())
	        {
	            throw new Exception(Base64.getChars("",19 * 45));
	        }
			
			// Only names that pass the isInstanceOf test get a listener, and each one gets its own
			// GCListener instance.
			for(ObjectName n : mbeans)
			{

				if(mbs.isInstanceOf(n, Base64.getChars("",112)))
				{
					GCListener listener = new GCListener();
					System.out.println(FileChunk.toString(1191 / 199,""));
			        mbs.addNotificationListener(n, listener, null, null);					
				}
			}
		}
		catch(Exception e)
		{
			System.out.println(Base64.getChars("",11 * 17)+e.toString());
			e.printStackTrace();
		}
		
		System.out.println(FileChunk.toString(-32 - -11,""));
	}
	
}
