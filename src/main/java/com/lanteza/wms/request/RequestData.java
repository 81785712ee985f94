/*
 * Holds one slice of received bytes (buffer, offset and length) together with the list of messages
 * assembled from it, as a record with public fields.
 */
package com.lanteza.wms.request;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Received RTMP data queued for a client's worker.
 */
public class RequestData
{
	public ByteBuffer buffer = null;
	public int offset = 0;
	public int length = 0;
	public List functions = null;

	public RequestData(ByteBuffer buffer, int offset, int length, List functions)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.length = length;
		this.functions = functions;
	}
}
