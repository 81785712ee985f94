/*
 * Holds a DRM system id and its extra data as raw bytes; the setters keep the caller's arrays as
 * given.
 */
package com.lanteza.wms.drm.playready;

/**
 * Protection header of a protected MP4: the DRM system id and the system specific data.
 */
public class PlayReadyMediaInfo
{
	private byte[] systemId = null;
	private byte[] extraData = null;

	public PlayReadyMediaInfo()
	{
	}

	public void setSystemId(byte[] systemId)
	{
		this.systemId = systemId;
	}

	/**
	 * Formats the system id the same way PlayReadyKeyInfo formats key ids, or gives null when no
	 * id was set.
	 */
	public String getSystemIdAsString()
	{
		return systemId == null ? null : PlayReadyKeyInfo.getKeyIdAsString(systemId);
	}

	public byte[] getExtraData()
	{
		return extraData;
	}

	public void setExtraData(byte[] extraData)
	{
		this.extraData = extraData;
	}
}
