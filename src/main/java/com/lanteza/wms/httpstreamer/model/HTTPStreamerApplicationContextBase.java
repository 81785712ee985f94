/*
 * Base for per-application HTTP streamer contexts. init records the application instance and
 * streamer item, takes the vhost and stream type from the instance, and builds one property set
 * from the item's properties followed by the instance's HTTP streamer properties. The remaining
 * fields are plain settable state for subclasses.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.vhost.IVHost;

public abstract class HTTPStreamerApplicationContextBase implements IHTTPStreamerApplicationContext
{
	protected IApplicationInstance appInstance = null;
	protected IVHost vhost = null;
	protected HTTPStreamerItem httpStreamerItem = null;
	protected WMSProperties properties = new WMSProperties();
	protected MediaCasterItem repeaterMediaCasterDef = null;
	protected String streamTypeStr = null;
	protected boolean streamDomainProtectionActive = false;

	public HTTPStreamerApplicationContextBase()
	{
	}

	public void init(IApplicationInstance appInstance, HTTPStreamerItem item)
	{
		this.appInstance = appInstance;
		this.httpStreamerItem = item;
		// A null instance leaves vhost and streamTypeStr null, so callers of those getters must
		// allow for that.
		if (appInstance != null)
		{
			this.vhost = appInstance.getVHost();
			this.streamTypeStr = appInstance.getStreamType();
		}
		// Item properties are merged before the instance's. properties is never cleared, so
		// calling init twice adds to the earlier entries.
		if (item != null)
			properties.putAll(item.getProperties());
		if (appInstance != null && appInstance.getHTTPStreamerProperties() != null)
			properties.putAll(appInstance.getHTTPStreamerProperties());
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}

	public MediaCasterItem getRepeaterMediaCasterDef()
	{
		return repeaterMediaCasterDef;
	}

	public void setRepeaterMediaCasterDef(MediaCasterItem mediaCasterDef)
	{
		this.repeaterMediaCasterDef = mediaCasterDef;
	}

	public String getStreamTypeStr()
	{
		return streamTypeStr;
	}

	public void setStreamTypeStr(String streamTypeStr)
	{
		this.streamTypeStr = streamTypeStr;
	}

	public boolean isStreamDomainProtectionActive()
	{
		return streamDomainProtectionActive;
	}

	public void setStreamDomainProtectionActive(boolean status)
	{
		this.streamDomainProtectionActive = status;
	}
}
