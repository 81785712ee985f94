/*
 * Public-field record grouping a fragment id, start time, duration, accumulated duration, size, a
 * list of media packets and optional audio info, video info and PlayReadySampleData.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;

import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingPendingFragment
{
	public long fragmentId = 0;
	public long startTime = -1;
	public long duration = 0;
	public long durationAccum = 0;
	public long size = 0;
	/**
	 * Created per instance, so two fragments never share a frame list.
	 */
	public List<IMP4MediaPacket> frames = new ArrayList<IMP4MediaPacket>();
	public SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	public SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	public PlayReadySampleData playReadySampleData = null;

	public SmoothStreamingPendingFragment()
	{
	}
}
