/*
 * Holder for one packet fragment of header data, null until set. It has no other state.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.IPacketFragment;

public class SmoothStreamingFragmentHeader
{
	private IPacketFragment headerData = null;

	public SmoothStreamingFragmentHeader()
	{
	}

	public IPacketFragment getHeaderData()
	{
		return headerData;
	}

	public void setHeaderData(IPacketFragment headerData)
	{
		this.headerData = headerData;
	}
}
