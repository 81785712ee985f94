package com.lanteza.wms.transcoder.model;

public class TranscoderStreamSourceAudio extends TranscoderStreamSourceBase
{
	public TranscoderStreamSourceAudio()
	{
	}
}
