/*
 * Decides which time scale lines up the renditions of a multi-bitrate recording.
 * chooseAlignmentTimeScale asks arePacketTimesIncreasing about each store, and that method walks
 * the time map entries of the store's manifest in order, comparing each record with the one before
 * it.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;

import java.util.List;

public class DvrMbrUtils
{
	/**
	 * True when the packet timeline of the store never runs back: each time map record starts at or after the
	 * point the packet time of the record before it had reached.
	 */
	public static boolean arePacketTimesIncreasing(IDvrStreamStore store)
	{
		// A missing store or manifest counts as increasing, so it never pushes the choice to UTC.
		if (store == null)
			return true;
		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
			return true;

		TimeMapRecord previous = null;
		for (DvrManifestEntry entry : manifest.getRecordedEntries(998))
		{
			TimeMapRecord record = ((DvrManifestTimeMapEntry)entry).getTimeMapping();
			if (record == null)
				continue;
			if (previous != null)
			{
				// This is where the previous packet time should have got to by now. For example,
				// previous packet 1000 at dvr 5000, with this record at dvr 7000, gives 3000, so a
				// packet time of 2500 returns false.
				long reached = previous.packetTimecode + (record.dvrTime - previous.dvrTime);
				if (record.packetTimecode < reached)
					return false;
			}
			previous = record;
		}
		return true;
	}

	/**
	 * Packet time aligns the renditions while every store's packet time increases; else UTC time.
	 */
	public static IDvrConstants.DvrTimeScale chooseAlignmentTimeScale(List<IDvrStreamStore> stores)
	{
		IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
		if (stores == null)
			return timeScale;
		for (IDvrStreamStore store : stores)
		{
			// There is no early exit: one non-increasing store switches the result to UTC, and
			// nothing switches it back.
			if (store != null && !arePacketTimesIncreasing(store))
				timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		}
		return timeScale;
	}
}
