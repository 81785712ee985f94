/*
 * One key position of a resource. The resource id, position and stream id together form its
 * identity for equality and hashing.
 */
package com.lanteza.wms.drm.module.verimatrix;

/**
 * A key of the key server: one position of a resource for a stream.
 */
public class VerimatrixResource
{
	public long resourceId = -1;
	public long position = 0;
	public String streamId = null;
	public byte[] key = null;
	public byte[] keyBytes = null;
	public String keyId = null;
	public String keyUrl = null;
	public String location = null;
	public String locationBase = null;
	public long lastAccessed = 0;

	protected VerimatrixResource()
	{
	}

	public VerimatrixResource(long resourceId, long position, String streamId)
	{
		this.resourceId = resourceId;
		this.position = position;
		this.streamId = streamId;
	}

	/**
	 * Joins the three parts with slashes; for example 42, 3 and "s1" give "42/3/s1", and a null
	 * stream id appears as "null".
	 */
	public static String getPositionId(long resourceId, long position, String streamId)
	{
		return resourceId + "/" + position + "/" + streamId;
	}

	public String getPositionId()
	{
		return getPositionId(resourceId, position, streamId);
	}

	/**
	 * Two resources are equal when their position ids match, whatever their keys or access times
	 * differ in; hashCode uses the same string, so maps and sets see the two methods agree.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof VerimatrixResource))
			return false;
		return getPositionId().equals(((VerimatrixResource)obj).getPositionId());
	}

	@Override
	public int hashCode()
	{
		return getPositionId().hashCode();
	}
}
