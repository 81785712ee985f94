/*
 * Server-wide services for the rest of the program, implemented by Server. They cover
 * configuration properties, lifecycle listeners, the transport and handler thread pools with their
 * core sizes, and the UDP port manager. They also cover connection and I/O counters, both in total
 * and per type index, dynamic log settings, the command interface handler and its port, user agent
 * strings and the admin interface object list. In Server the index getters take 0 to 7, and the
 * core pool sizes count only if they are set before the pools are created.
 */
package com.lanteza.wms.server;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.List;
import java.util.Properties;

public interface IServer
{
	public WMSProperties getProperties();
	public void addServerListener(IServerNotify listener);
	public ThreadPool getTransportThreadPool();
	public ThreadPool getHandlerThreadPool();
	public int getCoreTransportPoolSize();
	public void setCoreTransportPoolSize(int coreTransportPoolSize);
	public int getCoreHandlerPoolSize();
	public void setCoreHandlerPoolSize(int coreHandlerPoolSize);
	public UDPPortManager getUDPPortManager();
	public ConnectionCounter getConnectionCounter();
	public ConnectionCounterSimple getConnectionCounter(int index);
	public IOPerformanceCounter getIoPerformanceCounter();
	public IOPerformanceCounter getIoPerformanceCounter(int index);
	public Properties getDynamicLogProperties();
	public void setDynamicLogProperties(Properties dynamicLogProperties);
	public boolean isDynamicLogContextLoaded(String context);
	public void updateLoggingDuration();
	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler();
	public void setCommandInterfaceHostPort(HostPort hostPort);
	public void setUserAgents(String[] userAgents);
	public String[] getUserAgents();
	public List<String> getAdminInterfaceObjectList();
}
