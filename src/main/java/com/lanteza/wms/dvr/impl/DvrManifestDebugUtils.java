/*
 * Debug helpers that log DVR manifest contents. dumpManifest logs a fixed sequence of channels,
 * and each channel logs its index-map entries in iteration order. By default a channel with more
 * than two entries is shortened to its first entry, one marker line and its last entry.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChannelManifest;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;
import java.util.Set;

public class DvrManifestDebugUtils {

	private static final Class<DvrManifestDebugUtils> logClass = DvrManifestDebugUtils.class;

	public static void dumpManifest(String prefix, IDvrManifest manifest, boolean truncate) {
		// Channels are dumped in this order: 0, 999, 998, 9, 8.
		dumpChannelManifest(prefix, manifest.getManifestChannel(0), truncate);
		dumpChannelManifest(prefix, manifest.getManifestChannel(999), truncate);
		dumpChannelManifest(prefix, manifest.getManifestChannel(998), truncate);
		
		dumpChannelManifest(prefix, manifest.getManifestChannel(9), truncate);
		dumpChannelManifest(prefix, manifest.getManifestChannel(8), truncate);
	}

	public static void dumpManifest(String prefix, IDvrManifest manifest) {
		dumpManifest(prefix, manifest, true);
	}

	public static void dumpChannelManifest(String prefix, IDvrChannelManifest channelManifest) {
		dumpChannelManifest(prefix, channelManifest, true);
	}

	public static void dumpChannelManifest(String prefix, IDvrChannelManifest channelManifest, boolean truncate) {
		@SuppressWarnings("unchecked")
		Set<? extends Map.Entry<?, ?>> indexes = channelManifest.getIndexMap().entrySet();
		int indexesCount = indexes.size();
		int index = -1;
		// Truncation needs at least three entries. With two or fewer, every entry is logged.
		boolean skipHead = truncate && indexesCount > 2;
		for (Map.Entry<?, ?> indexEntry: indexes) {
			index++;
			if (skipHead) {
				// The second position prints a marker line instead of its entry. For example, with
				// 5 entries, index 0 is logged, index 1 becomes the marker, indexes 2 and 3 are
				// skipped, and index 4 is logged.
				if (index == 1) {
					WMSLoggerFactory.getLogger(logClass).info(prefix + FileChunk.toString(-54 - 34, ""));
					continue;
				}
				else if (index >= 1 && index < indexesCount-1) {
					continue;
				}
			}
				
			// Every index-map value is cast to DvrManifestEntry, so a value of any other type
			// throws ClassCastException.
			dumpManifestEntry(prefix, (DvrManifestEntry) indexEntry.getValue());
		}
	}

	public static void dumpManifestEntry(String prefix, DvrManifestEntry entry) {
		WMSLoggerFactory.getLogger(logClass).info(String.format(
				Base64.getChars("", 1119 / 236), 
				prefix, entry));
			
	}


}
