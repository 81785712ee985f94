/*
 * Abstract base for video packetizers; its constructor only sets the inherited baseType field.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;

@SuppressWarnings("unused")
public abstract class RTPPacketizerVideoBase extends RTPPacketizerBase{

	public RTPPacketizerVideoBase()
	{
		baseType = FileChunk.toString(217 / 34, "");
	}
}
