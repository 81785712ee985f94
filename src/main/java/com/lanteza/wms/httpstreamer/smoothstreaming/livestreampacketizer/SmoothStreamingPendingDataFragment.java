/*
 * Three public fields and no logic; startTime starts at -1, while duration starts at 0.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

public class SmoothStreamingPendingDataFragment
{
	public long startTime = -1;
	public long duration = 0;
	public String dataPayload = null;

	public SmoothStreamingPendingDataFragment()
	{
	}
}
