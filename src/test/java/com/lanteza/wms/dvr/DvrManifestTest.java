/*
 * Builds DVR manifests and stream stores from synthetic 2 s audio and video chunk entries, each
 * list led by a time map entry and, for the first segment, a codec entry. The tests run them
 * through import, playlist lookup by packet and UTC time, time map translation across a packet
 * clock reset, purging, and multi-rendition alignment. The recording helper fixes every time
 * relation, so each expected index below follows from its arguments.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.impl.DvrLiveStreamManager;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrUtils;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The DVR manifest as the stores keep it: entries of 2 s chunks (audio 8, video 9) with a time map that puts DVR
 * time 0 at packet time 5000 and UTC 1000000.
 */
public class DvrManifestTest
{
	private static final long UTC0 = 1000000L;

	/**
	 * Each chunk i gets DVR time dvrStart+2000i, packet time packetStart+2000i and UTC UTC0 plus
	 * its DVR start, with one type-8 and one type-9 entry per index. recording(3, 6000, 0, 3, 1)
	 * gives time map index 1 and chunks 3, 4, 5 at DVR 6000, 8000 and 10000, packet 0, 2000 and
	 * 4000, with no codec entry.
	 */
	private static List<DvrManifestEntry> recording(int chunks, long dvrStart, long packetStart, int firstIndex, int timeMapIndex, int... missing)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		entries.add(new DvrManifestTimeMapEntry(timeMapIndex, firstIndex, dvrStart, packetStart, UTC0 + dvrStart, new TimeMapRecord(dvrStart, packetStart, UTC0 + dvrStart)));
		if (firstIndex == 0)
			entries.add(new DvrManifestCodecEntry(0, dvrStart, packetStart, UTC0 + dvrStart, null, null));
		for (int i = 0; i < chunks; i++)
		{
			int index = firstIndex + i;
			// Arrays.binarySearch needs missing to be in ascending order, or a listed index may
			// still be recorded.
			if (Arrays.binarySearch(missing, index) >= 0)
				continue;
			// 2000L makes the product long, so large chunk counts do not overflow int.
			long start = dvrStart + i * 2000L;
			for (int type : new int[]{8, 9})
				entries.add(new DvrManifestChunkEntry(type, index, start, start + 2000, packetStart + i * 2000L, UTC0 + start, new DvrChunkArtifact("g0", type + "_" + index, 100)));
		}
		return entries;
	}

	private static DvrRepeaterStreamStore store(DvrLiveStreamManager manager, String name, List<DvrManifestEntry> entries)
	{
		DvrRepeaterStreamStore store = new DvrRepeaterStreamStore(manager, name);
		store.createManifest();
		store.addManifestEntries(entries);
		return store;
	}

	/**
	 * Reduces entries to their indexes so that lists can be compared by position.
	 */
	private static List<Integer> indexes(List<DvrManifestEntry> entries)
	{
		List<Integer> result = new ArrayList<Integer>();
		for (DvrManifestEntry entry : entries)
			result.add(entry.getIndex());
		return result;
	}

	// the manifest a store hands on (repeater, archive import) comes back with the same entries and indexes
	@Test
	public void serializedManifestLoadsWithSameEntries()
	{
		DvrInternalManifest manifest = new DvrInternalManifest();
		manifest.addToManifest(recording(5, 0, 5000, 0, 0));

		DvrInternalManifest loaded = new DvrInternalManifest();
		// Imports rather than serializes, so the loaded manifest must rebuild every per-type list
		// from the source entries.
		loaded.importManifest(manifest, false);

		for (int type : new int[]{8, 9, 998, 999})
		{
			List<DvrManifestEntry> a = manifest.getRecordedEntries(type);
			List<DvrManifestEntry> b = loaded.getRecordedEntries(type);
			assertEquals(indexes(a), indexes(b));
			for (int i = 0; i < a.size(); i++)
			{
				assertEquals(a.get(i).getStartTimecode(), b.get(i).getStartTimecode());
				assertEquals(a.get(i).getStopTimecode(), b.get(i).getStopTimecode());
				assertEquals(a.get(i).getManifestRepresentation(), b.get(i).getManifestRepresentation());
			}
		}
		// With chunks 0–4 recorded, the next chunk index is 5 and the next codec index is 1. The
		// DVR time of type 9 is 10000, where chunk 4 (8000 to 10000) ends.
		assertEquals(5, loaded.getNextChunkIndex());
		assertEquals(1, loaded.getNextCodecIndex());
		assertEquals(10000L, loaded.getDvrTime(9));

		DvrInternalManifest empty = new DvrInternalManifest();
		// The test expects deserialize of serialize(true) to leave no video and a next chunk index
		// of 0.
		empty.deserialize(manifest.serialize(true));
		assertFalse(empty.hasVideo());
		assertEquals(0, empty.getNextChunkIndex());
	}

	// a start and a duration in packet time give the chunks that cover [start, start + duration]
	@Test
	public void playlistRequestGivesCoveringChunks()
	{
		DvrRepeaterStreamStore store = store(new DvrLiveStreamManager(), "s", recording(5, 0, 5000, 0, 0));
		DvrPlaylistRequest request = new DvrPlaylistRequest(DvrTimeScale.PACKET_TIME);
		// Packet 7500 to 10500 maps to DVR 2500 to 5500 through the 5000 offset, which overlaps
		// chunk 1 (2000 to 4000) and chunk 2 (4000 to 6000).
		request.setPlaylistStart(5000 + 2500);
		request.setPlaylistEnd(5000 + 2500 + 3000);

		List<DvrManifestEntry> entries = new DvrPlayerAdapterBase(){}.getEntries(store, request, true);
		assertEquals(Arrays.asList(1, 2), indexes(entries));
		assertEquals(9, entries.get(0).getType());

		request.setTimeScale(DvrTimeScale.UTC_TIME);
		request.setPlaylistStart(UTC0 + 6000);
		request.setPlaylistEnd(UTC0 + 6000 + 1000);
		// UTC0+6000 to UTC0+7000 is DVR 6000 to 7000, which lies inside chunk 3 alone.
		assertEquals(Arrays.asList(3), indexes(new DvrPlayerAdapterBase(){}.getEntries(store, request, true)));
	}

	// after the publisher restarts its packet clock the time map maps each segment on its own and alignment moves to UTC
	@Test
	public void timeMapFollowsPacketClockReset()
	{
		DvrInternalManifest manifest = new DvrInternalManifest();
		manifest.addToManifest(recording(3, 0, 5000, 0, 0));
		manifest.addToManifest(recording(3, 6000, 0, 3, 1));
		IDvrTimeMap timeMap = manifest.getTimeMap();

		// Packet 1000 lies only in the second segment, whose packet 0 is DVR 6000, so it maps to
		// 7000.
		assertEquals(7000L, timeMap.toDvr(1000, DvrTimeScale.PACKET_TIME));
		// Packet 7000 is past the second segment's packet range (0 to 6000), so it falls in the
		// first segment: 7000 − 5000 = 2000.
		assertEquals(2000L, timeMap.toDvr(7000, DvrTimeScale.PACKET_TIME));
		assertEquals(9000L, timeMap.toDvr(UTC0 + 9000, DvrTimeScale.UTC_TIME));
		// The last chunk ends at DVR 12000, so UTC0+12000 is inside the map and one millisecond
		// later is not.
		assertTrue(timeMap.containsTime(UTC0 + 12000, DvrTimeScale.UTC_TIME));
		assertFalse(timeMap.containsTime(UTC0 + 12001, DvrTimeScale.UTC_TIME));

		DvrRepeaterStreamStore store = store(new DvrLiveStreamManager(), "r", new ArrayList<DvrManifestEntry>());
		store.getManifest().importManifest(manifest, false);
		// Packet times run 5000 to 11000 and then restart at 0, so they are not increasing and
		// alignment falls back to UTC.
		assertFalse(DvrMbrUtils.arePacketTimesIncreasing(store));
		assertEquals(DvrTimeScale.UTC_TIME, DvrMbrUtils.chooseAlignmentTimeScale(Arrays.<IDvrStreamStore>asList(store)));
	}

	// purging up to a time drops the chunks that end before it but keeps the codec and time map entries in force
	@Test
	public void purgeKeepsEntriesInForce()
	{
		DvrInternalManifest manifest = new DvrInternalManifest();
		manifest.addToManifest(recording(3, 0, 5000, 0, 0));
		manifest.addToManifest(recording(3, 6000, 0, 3, 1));

		// The test expects chunks 0–2, which end by 6000, to go, while chunk 3, ending exactly at
		// 8000, stays. The second time map entry also stays, and a codec entry still answers for
		// time 9000 though it was written at DVR 0.
		List<DvrManifestEntry> removed = manifest.purgeEntries(manifest.getEntriesToPurge(8000));
		assertEquals(Arrays.asList(0, 1, 2), indexes(removedOfType(removed, 9)));
		assertEquals(Arrays.asList(3, 4, 5), indexes(manifest.getRecordedEntries(9)));
		assertEquals(Arrays.asList(1), indexes(manifest.getRecordedEntries(998)));
		assertEquals(1, manifest.getRecordedEntries(999).size());
		assertNotNull(manifest.getCodecEntryForTime(9000));
	}

	// a channel purge keeps the last retainCount entries before the first live one, also when purged again
	@Test
	public void channelPurgeKeepsItsRetainWindow()
	{
		DvrChannelManifest channel = new DvrChannelManifest(9, false, 2, 0);
		for (DvrManifestEntry entry : recording(10, 0, 5000, 0, 0))
			if (entry.getType() == 9)
				channel.addToManifest(entry);

		// Ten type-9 chunks: the first purge(5) removes 0–3, and a second purge(5) removes
		// nothing, so repeating the purge is harmless.
		assertEquals(Arrays.asList(0, 1, 2, 3), indexes(channel.purge(5)));
		assertTrue(channel.purge(5).isEmpty());
	}

	// chunks that are equal hash alike, so a set or map finds one by the other
	@Test
	public void equalChunksHashAlike()
	{
		DvrChunk chunk = new DvrChunk();
		DvrChunk same = new DvrChunk();
		// Sharing the encryption holder makes the two chunks equal, so their hash codes must match
		// too, as the equals/hashCode contract requires.
		same.setEncrypts(chunk.getEncryptionHolder());
		assertEquals(chunk, same);
		assertEquals(chunk.hashCode(), same.hashCode());
	}

	private static List<DvrManifestEntry> removedOfType(List<DvrManifestEntry> entries, int type)
	{
		List<DvrManifestEntry> result = new ArrayList<DvrManifestEntry>();
		for (DvrManifestEntry entry : entries)
			if (entry.getType() == type)
				result.add(entry);
		return result;
	}

	// two renditions are aligned on their packet time line; where one paused, the other fills the gap
	@Test
	public void mbrAlignmentFillsGapFromOtherRendition()
	{
		DvrLiveStreamManager manager = new DvrLiveStreamManager();
		DvrRepeaterStreamStore high = store(manager, "high", recording(6, 0, 5000, 0, 0));
		List<DvrManifestEntry> paused = recording(2, 0, 5000, 0, 0);
		// The low rendition has chunks 0–1 at packet 5000–9000, then chunks 2–4 at packet
		// 11000–15000, leaving packet 9000 to 11000 unrecorded. The high rendition's chunk 2
		// covers that span.
		paused.addAll(recording(3, 4000, 11000, 2, 1));
		DvrRepeaterStreamStore low = store(manager, "low", paused);

		IDvrMbrPlaylistAlignment alignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(null, Arrays.asList(800000L, 400000L), Arrays.<IDvrStreamStore>asList(high, low));
		assertEquals(2, alignment.size());
		assertEquals(DvrTimeScale.PACKET_TIME, alignment.getTimeScale());

		// Pairs are playlist index and expected store index; a negative value means the high store
		// at its absolute index. Index 2 is filled by high chunk 2, and low chunk 2 then lines up
		// with playlist index 3 because both start at packet 11000.
		long[][] expected = {{0, 0}, {1, 1}, {2, -2}, {3, 2}, {4, 3}, {5, 4}};
		for (long[] e : expected)
		{
			DvrMbrAlignedEntry aligned = alignment.getAlignedEntryByIndex(low, e[0]);
			assertEquals("playlist index " + e[0], e[1] < 0 ? high : low, aligned.actualStore);
			assertEquals("playlist index " + e[0], Math.abs(e[1]), aligned.actualStoreIndex);
		}
	}
}
