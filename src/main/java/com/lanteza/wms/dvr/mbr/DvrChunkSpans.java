/*
 * Collects a store's chunk spans in insertion order and its gaps in a TreeSet ordered by
 * DvrSpanGap's own comparison. getSpansAndGaps merges the two for a chosen time scale. getSpans
 * and getGaps return the live collections, so callers share and can change this state.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * The runs of contiguous chunks of one store (in time order) and the gaps found between them.
 */
public class DvrChunkSpans
{
	public String identifier = null;
	public TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>();
	private List<DvrChunkSpan> spans = new ArrayList<DvrChunkSpan>();

	public DvrChunkSpans(String identifier)
	{
		this.identifier = identifier;
	}

	public void addSpan(DvrChunkSpan span)
	{
		spans.add(span);
	}

	public void addGap(DvrSpanGap gap)
	{
		gaps.add(gap);
	}

	public DvrChunkSpan get(int i)
	{
		return spans.get(i);
	}

	public int size()
	{
		return spans.size();
	}

	public List<DvrChunkSpan> getSpans()
	{
		return spans;
	}

	public TreeSet<DvrSpanGap> getGaps()
	{
		return gaps;
	}

	public DvrChunkSpan getFirstSpan()
	{
		return spans.isEmpty() ? null : spans.get(0);
	}

	public DvrChunkSpan getLastSpan()
	{
		return spans.isEmpty() ? null : spans.get(spans.size() - 1);
	}

	/**
	 * Any scale other than UTC or packet time, including null, uses DVR time.
	 */
	private static long spanTime(DvrChunkSpan span, IDvrConstants.DvrTimeScale timeScale)
	{
		if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return span.utcTimecode;
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			return span.packetTimecode;
		return span.dvrTime;
	}

	/**
	 * The spans and the gaps merged in time order (a gap before a span that starts at the same time).
	 */
	public List<Object> getSpansAndGaps(IDvrConstants.DvrTimeScale timeScale)
	{
		// Relies on the spans having been added in time order and the gaps iterating by startTime.
		// Each gap comes before the first span whose time is at or after its startTime, and any
		// remaining gaps go last. Example: spans at 0 and 100 with gaps at 50 and 200 give span 0,
		// gap 50, span 100, gap 200.
		List<Object> combined = new ArrayList<Object>();
		Iterator<DvrSpanGap> gapIter = gaps.iterator();
		DvrSpanGap gap = gapIter.hasNext() ? gapIter.next() : null;
		for (DvrChunkSpan span : spans)
		{
			long time = spanTime(span, timeScale);
			// gap.startTime is compared as given with the span's time in the chosen scale.
			while (gap != null && gap.startTime <= time)
			{
				combined.add(gap);
				gap = gapIter.hasNext() ? gapIter.next() : null;
			}
			combined.add(span);
		}
		while (gap != null)
		{
			combined.add(gap);
			gap = gapIter.hasNext() ? gapIter.next() : null;
		}
		return combined;
	}
}
