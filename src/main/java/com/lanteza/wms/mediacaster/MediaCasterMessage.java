/*
 * A mutable holder for one byte array, null until set. The getter returns the stored array itself.
 */
package com.lanteza.wms.mediacaster;

/**
 * The bytes a media caster connection received, as decoded by MediaCasterDecoder.
 */
public class MediaCasterMessage
{
	private byte[] message = null;

	public byte[] getMessage()
	{
		return message;
	}

	public void setMessage(byte[] message)
	{
		this.message = message;
	}
}
