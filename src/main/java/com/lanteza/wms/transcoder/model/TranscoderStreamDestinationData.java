/*
 * Data-track settings for one destination; beyond the base fields, it adds only a constructor that
 * binds the owning destination and a toString that returns a fixed text fragment.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;

public class TranscoderStreamDestinationData extends TranscoderStreamDestinationBase
{	
	public TranscoderStreamDestinationData(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.toString(118 + 82, ""));
		return sb.toString();
	}
	
	
}
