/*
 * Base for audio packetizers; its constructor only overrides the inherited base type string.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;

public abstract class RTPPacketizerAudioBase extends RTPPacketizerBase
{

	public RTPPacketizerAudioBase()
	{
		super();
		baseType = FileChunk.toString(48 - -25, "(?/");
	}

}
