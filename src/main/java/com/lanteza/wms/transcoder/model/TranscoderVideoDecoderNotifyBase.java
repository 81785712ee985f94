/*
 * Gives empty bodies for the four decode and scale callbacks, so a subclass overrides only the
 * hooks it needs.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderVideoDecoderNotifyBase implements ITranscoderVideoDecoderNotify
{
	public void onBeforeDecodeFrame(TranscoderSessionVideo session, TranscoderStreamSourceVideo sourceVideo, long totalPacketsProcessed)
	{
	}

	public void onAfterDecodeFrame(TranscoderSessionVideo session, TranscoderStreamSourceVideo sourceVideo, long totalPacketsProcessed)
	{
	}

	public void onBeforeScaleFrame(TranscoderSessionVideo session, TranscoderStreamSourceVideo sourceVideo, long totalPacketsProcessed)
	{
	}

	public void onAfterScaleFrame(TranscoderSessionVideo session, TranscoderStreamSourceVideo sourceVideo, long totalPacketsProcessed)
	{
	}
}
