/*
 * A slice of a byte array, given by offset and len. RtmpSessionInfo keeps a list of these for each
 * session.
 */
package com.lanteza.wms.server;

/**
 * Bytes of a session that were read but not used yet.
 */
public class RtmpLeftover
{
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;
}
