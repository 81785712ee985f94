/*
 * Callbacks for header and metadata maps and for the AAC or MP3 encoding found, given as
 * frequency, channel count and samples per frame. Each call names the listener that sent it.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import java.util.Map;

@SuppressWarnings("rawtypes")
public interface IShoutCastMetaDataNotify
{
	public void onHeaderData(IShoutCastMetaDataListener source, Map headerData);
	public void onMetaData(IShoutCastMetaDataListener source, Map metaData);
	public void onAACEncodeInfo(IShoutCastMetaDataListener source, int frequency, int channels, int samplesPerFrame);
	public void onMP3EncodeInfo(IShoutCastMetaDataListener source, int frequency, int channels, int samplesPerFrame);
}
