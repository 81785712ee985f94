/*
 * Data holder that adds the stream name and key rotation settings to VerimatrixResource.
 * positionCount, variant and rotateInterval start at -1, and the chunk counts start at 0.
 */
package com.lanteza.wms.drm.module.verimatrix;

/**
 * The resource a stream is encrypted with, and how its keys rotate.
 */
public class VerimatrixResourceToStream extends VerimatrixResource
{
	public String streamName = null;
	public long positionCount = -1;
	public int variant = -1;
	public int rotateInterval = -1;
	public int liveRotateChunks = 0;
	public int vodRotateChunks = 0;

	public VerimatrixResourceToStream()
	{
	}
}
