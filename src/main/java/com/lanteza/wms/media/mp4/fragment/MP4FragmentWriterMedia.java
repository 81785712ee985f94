package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.wms.drm.playready.PlayReadySampleData;

import java.util.ArrayList;
import java.util.List;

// what MP4FragmentWriter writes for one track: its packets and the values of its boxes
public class MP4FragmentWriterMedia
{
	public List<IMP4MediaPacket> packets = new ArrayList<IMP4MediaPacket>();
	public PlayReadySampleData playReadySampleData = null;

	public int sequenceNumber = 1;
	public int trackId = 1;
	public int trackType = 0;
	public int trackCodec = 0;
	public int trunFlags = 0;

	public long startTimecode = 0;
	public long lastTimecode = 0;
	public long duration = 0;
	public long timescale = 1000;
	public long timescaleAdjust = 1;
	public long createTime = 0;
	public long mediaSize = 0;

	public long trackTimescale = 1000;
	public long trackDuration = 0;
	public int trackWidth = 0;
	public int trackHeight = 0;
	public int trackAudioSampleRate = 0;
	public int trackAudioChannelCount = 0;
	public byte[] trackAVCCBytes = null;
	public byte[] trackAACConfigBytes = null;

	public String majorBrand = "";
	public int majorBrandVersion = 0;
	public String[] compatibleBrands = new String[0];
	public String componentName = "";
	public int mvhdVersion = 0;
	public int tkhdVersion = 0;
	public int mdhdVersion = 0;

	public int sidxReferenceId = 0;
	public long sidxFirstOffset = 0;

	public boolean writeUUID = true;
	public long[] readAheadStartTimes = new long[0];
	public long[] readAheadDurations = new long[0];

	public MP4FragmentWriterMedia()
	{
	}
}
