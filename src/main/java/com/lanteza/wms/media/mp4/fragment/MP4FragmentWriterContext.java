package com.lanteza.wms.media.mp4.fragment;

import java.util.ArrayList;
import java.util.List;

// the start locations of the boxes that are open while a fragment is written
public class MP4FragmentWriterContext
{
	private List<Integer> startLocs = new ArrayList<Integer>();
	int sampleSizeLoc = -1;

	public MP4FragmentWriterContext()
	{
	}

	public void pushStartLoc(int loc)
	{
		startLocs.add(Integer.valueOf(loc));
	}

	public int popStartLoc()
	{
		return startLocs.remove(startLocs.size() - 1).intValue();
	}
}
