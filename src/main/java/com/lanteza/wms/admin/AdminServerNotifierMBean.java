/*
 * Management interface exposing the descriptions of the notifications this bean can send.
 */
package com.lanteza.wms.admin;

import javax.management.MBeanNotificationInfo;

public interface AdminServerNotifierMBean
{
	public MBeanNotificationInfo[] getNotificationInfo();
}
