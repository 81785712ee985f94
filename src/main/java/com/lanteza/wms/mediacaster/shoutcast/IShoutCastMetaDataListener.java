/*
 * Registers and removes metadata notify callbacks, with removal returning a boolean result.
 */
package com.lanteza.wms.mediacaster.shoutcast;

public interface IShoutCastMetaDataListener
{
	public void addMetaDataListener(IShoutCastMetaDataNotify metaDataNotify);
	public boolean removeMetaDataListener(IShoutCastMetaDataNotify metaDataNotify);
}
