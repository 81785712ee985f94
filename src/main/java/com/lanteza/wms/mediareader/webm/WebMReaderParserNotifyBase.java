/*
 * Gives every parser callback an empty default body. For each track entry, onTrackVideo and
 * onTrackAudio come first when the entry has those children, then onTrack always follows.
 * onTrackAudio carries no track number, so a listener that ties audio values to a track must take
 * it from the onTrack that follows.
 */
package com.lanteza.wms.mediareader.webm;

// receives what WebMReaderParser finds; override the calls of interest
public class WebMReaderParserNotifyBase
{
	public WebMReaderParserNotifyBase()
	{
	}

	public void onTrack(long trackNumber, long trackType, byte[] trackData, long defaultDuration, String codecId, String codecName, byte[] codecPrivateData)
	{
	}

	/**
	 * displayParams holds the display width, then the display height.
	 */
	public void onTrackVideo(long trackNumber, long trackType, long frameWidth, long frameHeight, long[] displayParams, double framerate, boolean hasTrackVideoFourCC)
	{
	}

	public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
	{
	}
}
