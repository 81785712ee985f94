/*
 * Checks SmoothStreamingRepeaterList: the sequence numbers given to added items, and trim. Trim
 * removes whole old fragments but keeps a minimum count, a duration target and any fragment held
 * back by its third argument. Each fragment is four items (repeater types 1 to 4), and fragments
 * start 10 s apart.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The repeater items a live smooth packetizer keeps for edges: whole fragments, trimmed by count and duration.
 */
public class SmoothStreamingRepeaterListTest
{
	private static final long SECOND = 10000000L;

	private static SmoothStreamingRepeaterList fragments(int count)
	{
		// A list for track type 9, matching the type set on every holder.
		SmoothStreamingRepeaterList list = new SmoothStreamingRepeaterList(new Object(), 9);
		for (int i = 0; i < count; i++)
		{
			for (int repeaterType = 1; repeaterType <= 4; repeaterType++)
			{
				SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
				holder.setType(9);
				holder.setRepeaterType(repeaterType);
				holder.setFragmentId(i);
				// Fragment i starts at i * 10 s, so six fragments start at 0 to 50 s.
				holder.setStartTime(i * 10 * SECOND);
				list.addRepeaterItem(holder);
			}
		}
		return list;
	}

	/**
	 * Lists one start per fragment, in whole seconds, taken from its type 1 item among the items
	 * returned from startSeq on.
	 */
	private static List<Long> fragmentStarts(SmoothStreamingRepeaterList list, long startSeq)
	{
		List<SmoothStreamingRepeaterHolder> items = new ArrayList<SmoothStreamingRepeaterHolder>();
		list.getRepeaterItems(items, startSeq);
		List<Long> starts = new ArrayList<Long>();
		for (SmoothStreamingRepeaterHolder holder : items)
			if (holder.getRepeaterType() == 1)
				starts.add(holder.getStartTime() / SECOND);
		return starts;
	}

	@Test
	public void trimDropsWholeOldFragmentsDownToCountAndDuration()
	{
		SmoothStreamingRepeaterList list = fragments(6);
		// Six fragments of four items, numbered from 0, end at sequence 23.
		assertEquals(23, list.getRepeaterLastSeqence());

		// Keeping 4 of 6 fragments drops the two oldest, at 0 s and 10 s.
		list.trim(4, 24000, -1);
		assertEquals(java.util.Arrays.asList(20L, 30L, 40L, 50L), fragmentStarts(list, 0));
		// Sequence numbers survive the trim: fragment i holds items 4i to 4i + 3, so asking from
		// 16 returns only fragments 4 and 5.
		assertEquals(java.util.Arrays.asList(40L, 50L), fragmentStarts(list, 16));

		// a fragment not yet complete on every track stays
		SmoothStreamingRepeaterList held = fragments(6);
		// With 10 s as the third argument, the fragment starting at 10 s is kept and only the one
		// at 0 s is dropped.
		held.trim(4, 24000, 10 * SECOND);
		assertEquals(java.util.Arrays.asList(10L, 20L, 30L, 40L, 50L), fragmentStarts(held, 0));

		// short fragments: the duration target keeps more than the minimum count
		SmoothStreamingRepeaterList longTarget = fragments(6);
		// A minimum of 2 alone would drop four fragments; the larger duration target keeps five.
		longTarget.trim(2, 45000, -1);
		assertEquals(java.util.Arrays.asList(10L, 20L, 30L, 40L, 50L), fragmentStarts(longTarget, 0));
	}
}
