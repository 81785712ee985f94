/*
 * Declares the operations of a media caster. init binds it to its stream item, definition,
 * application instance, id and stream extension. Getters expose those plus its virtual host,
 * stream, idle timeout and type. Players register and unregister, network session open and close
 * events are delivered to it, and shutdown, forceReset and a boolean doWatchdog complete the
 * contract.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IMediaCaster
{
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt);
	public void shutdown(boolean flag);
	public IVHost getVHost();
	public String getMediaCasterId();
	public IMediaStream getStream();
	public int getIdleTimeout();
	public int getMediaCasterType();
	public MediaCasterItem getMediaCasterDef();
	public MediaCasterStreamItem getMediaCasterStreamItem();
	public void registerPlayer(IMediaStreamPlay player);
	public void unregisterPlayer(IMediaStreamPlay player);
	public void sessionOpened(IoSession session);
	public void sessionClosed(IoSession session);
	public void forceReset();
	public boolean doWatchdog();
}
