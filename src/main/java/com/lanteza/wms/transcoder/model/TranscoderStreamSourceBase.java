package com.lanteza.wms.transcoder.model;

public class TranscoderStreamSourceBase
{
	protected TranscoderStream stream = null;
	private boolean logStop = false;

	public void init(TranscoderStream stream)
	{
		this.stream = stream;
	}

	public boolean isLogStop()
	{
		return logStop;
	}

	public void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}
}
