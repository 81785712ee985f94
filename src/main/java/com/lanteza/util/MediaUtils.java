/*
 * Codec number to name helpers that hand the code straight to FLVUtils.
 */
package com.lanteza.util;

public class MediaUtils
{
	public static String audioCodecTypeToString(int codec)
	{
		return FLVUtils.audioCodecToString(codec);
	}

	public static String videoCodecTypeToString(int codec)
	{
		return FLVUtils.videoCodecToString(codec);
	}
}
