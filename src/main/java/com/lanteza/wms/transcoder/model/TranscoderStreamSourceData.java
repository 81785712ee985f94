package com.lanteza.wms.transcoder.model;

public class TranscoderStreamSourceData extends TranscoderStreamSourceBase
{
	public TranscoderStreamSourceData()
	{
	}
}
