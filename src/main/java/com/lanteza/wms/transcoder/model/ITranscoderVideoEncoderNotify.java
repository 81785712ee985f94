/*
 * Hooks around encoding each video frame for a destination, given the session and the count of
 * packets processed.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderVideoEncoderNotify
{
	public void onBeforeEncodeFrame(TranscoderSessionVideoEncode session, TranscoderStreamDestinationVideo destinationVideo, long totalPacketsProcessed);
	public void onAfterEncodeFrame(TranscoderSessionVideoEncode session, TranscoderStreamDestinationVideo destinationVideo, long totalPacketsProcessed);
}
