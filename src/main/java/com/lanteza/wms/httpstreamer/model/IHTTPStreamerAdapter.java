/*
 * Contract for an HTTP streaming adapter attached to a virtual host. canHandle says whether the
 * adapter takes a request, and service answers it over the MINA session. Setters carry the
 * adapter's ID, HTTPStreamerItem definition, properties and vhost. The remaining methods decide
 * live or repeater mode per application instance. They also map stream names to repeater and
 * resolved names, look up or force-activate the per-session application context, and shut sessions
 * down.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IHTTPStreamerAdapter
{
	public void init();

	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response);

	public boolean canHandle(String request);

	public String getID();

	public void setID(String ID);

	public String getAdapterName();

	public int getIdleFrequency();

	public WMSProperties getProperties();

	public void setProperties(WMSProperties properties);

	public HTTPStreamerItem getHTTPStreamerItem();

	public void setHTTPStreamerItem(HTTPStreamerItem item);

	public IVHost getVHost();

	public void setVHost(IVHost vhost);

	public boolean isLive(IApplicationInstance appInstance);

	public boolean isRepeater(IApplicationInstance appInstance);

	public String getRepeaterName(IApplicationInstance appInstance, String streamName);

	public String extractResolvedName(IApplicationInstance appInstance, String resolvedStreamName);

	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appAndInstanceName, String streamName, String sessionID);

	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appAndInstanceName, String streamName, String sessionID, boolean forceActivate);

	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpStreamerSession, IApplicationInstance appInstance, boolean isRepeater, String origStreamName);

	public void setThreadContext(IApplicationInstance appInstance);

	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession);
}
