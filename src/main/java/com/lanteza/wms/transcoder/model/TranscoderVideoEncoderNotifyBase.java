/*
 * Gives empty bodies for the before-encode and after-encode callbacks, so a subclass overrides
 * only one of them.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderVideoEncoderNotifyBase implements ITranscoderVideoEncoderNotify
{
	public void onBeforeEncodeFrame(TranscoderSessionVideoEncode session, TranscoderStreamDestinationVideo destinationVideo, long totalPacketsProcessed)
	{
	}

	public void onAfterEncodeFrame(TranscoderSessionVideoEncode session, TranscoderStreamDestinationVideo destinationVideo, long totalPacketsProcessed)
	{
	}
}
