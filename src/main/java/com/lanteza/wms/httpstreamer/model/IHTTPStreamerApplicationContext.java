/*
 * Declares the per-application context of an HTTP streamer. It is initialized with an application
 * instance and a streamer item. It then exposes properties, the application, the virtual host, a
 * repeater media caster definition, a stream type string and a stream-domain protection flag; the
 * last three can also be set.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.vhost.IVHost;

public interface IHTTPStreamerApplicationContext {

    public void init(IApplicationInstance appInstance, HTTPStreamerItem item);

    public WMSProperties getProperties();

    public IApplicationInstance getAppInstance();

    public IVHost getVHost();

    public MediaCasterItem getRepeaterMediaCasterDef();
    public void setRepeaterMediaCasterDef(MediaCasterItem mediaCasterDef);

    public String getStreamTypeStr();
    public void setStreamTypeStr(String streamTypeStr);
    
    public boolean isStreamDomainProtectionActive();
    public void setStreamDomainProtectionActive(boolean status);
}
