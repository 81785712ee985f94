/*
 * Logging helpers that write DVR packet holders at a chosen log4j level, using each holder's
 * toString.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.logging.WMSLogger;

import org.apache.log4j.Level;

public class DvrDebugUtils
{
	/**
	 * Logs one line per channel whose holder is present, as prefix, duration and holder; null
	 * holders are skipped.
	 */
	public static void logChunk(WMSLogger logger, Level level, String prefix, int videoDuration, DvrPacketHolder videoHolder, int audioDuration, DvrPacketHolder audioHolder, int dataDuration, DvrPacketHolder dataHolder)
	{
		if (videoHolder != null)
			logger.log(level, prefix + " " + videoDuration + " " + videoHolder);
		if (audioHolder != null)
			logger.log(level, prefix + " " + audioDuration + " " + audioHolder);
		if (dataHolder != null)
			logger.log(level, prefix + " " + dataDuration + " " + dataHolder);
	}

	/**
	 * A group holder logs itself first, then each sub-holder with an extra space after the prefix.
	 */
	public static void logPacketHolder(WMSLogger logger, Level level, String prefix, DvrPacketHolder holder)
	{
		if (holder == null)
			return;
		logger.log(level, prefix + holder);
		if (holder.isGroup())
		{
			for (DvrPacketHolder subHolder : holder.getHolders())
				logger.log(level, prefix + " " + subHolder);
		}
	}
}
