/*
 * Record of a buffered RTMPT request: its sequence number, request type and body bytes.
 */
package com.lanteza.wms.request;

/**
 * An RTMPT request that arrived out of sequence, kept until the requests before it are in.
 */
public class RequestRTMPTHolder
{
	public long sequence = 0;
	public int reqType = 0;
	public byte[] buffer = null;
}
