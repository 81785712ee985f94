/*
 * Collects the gaps found by all members in one readiness pass: members only ever set these flags
 * to true, so a fresh object reads as ready and any single gap makes isReady false. toString
 * prints the four flags after fixed labels, and hasBitrate reports the bitrate flag alone.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class TranscoderStreamNameGroupRediness
{
	protected boolean bitrateMissing = false;
	protected boolean videoCodecIdMissing = false;
	protected boolean audioCodecIdMissing = false;
	protected boolean sizeMissing = false;

	public String toString()
	{
		StringBuilder msgbuilder = new StringBuilder();
		msgbuilder.append(Base64.getChars("",470/108));
		msgbuilder.append(bitrateMissing);
		msgbuilder.append(FileChunk.toString(864/152, ""));
		msgbuilder.append(videoCodecIdMissing);
		msgbuilder.append(FileChunk.toString(-21-5, ""));
		msgbuilder.append(audioCodecIdMissing);
		msgbuilder.append(Base64.getChars("",58-27));
		msgbuilder.append(sizeMissing);
		return msgbuilder.toString();
	}

	final boolean isReady()
	{
		return !bitrateMissing && !videoCodecIdMissing && !audioCodecIdMissing && !sizeMissing;
	}

	final boolean hasBitrate()
	{
		return !bitrateMissing;
	}
}
