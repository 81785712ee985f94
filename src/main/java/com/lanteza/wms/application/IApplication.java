/*
 * Describes one server application. It owns named application instances that can be looked up,
 * tested for being loaded and shut down one at a time or all together. It reports its paths,
 * virtual host, properties, connection counters, running time and I/O counters; the counters and
 * connections can be read in total or per stream id. Listeners registered here are told when
 * instances are created or destroyed.
 */
package com.lanteza.wms.application;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.vhost.IVHost;
import java.util.List;

public interface IApplication
{
	public void shutdown(boolean finalWarning);
	public void shutdownAppInstance(String appInstanceName);
	public List<String> getAppInstanceNames();
	public String getApplicationPath();
	public String getConfigPath();
	public boolean isAppInstanceLoaded(String appInstanceName);
	public IApplicationInstance getAppInstance(String appInstanceName);
	public String getName();
	public IVHost getVHost();
	public WMSProperties getProperties();
	public void addApplicationInstanceListener(IApplicationInstanceNotify listener);
	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener);
	public ConnectionCounter getConnectionCounter();
	public ConnectionCounterSimple getConnectionCounter(int streamID);
	public double getTimeRunningSeconds();
	public IOPerformanceCounter getIoPerformanceCounter();
	public IOPerformanceCounter getIoPerformanceCounter(int streamID);
	/**
	 * Takes a caller-supplied flag array rather than returning one.
	 */
	public void getProtocolUsage(boolean[] used);
}
