package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.PacketFragmentList;

public interface IMP4MediaPacket
{
	public PacketFragmentList getFragmentList();

	public long getSize();

	public long getTimecode();

	public long getCTTS();

	public int getFrameType();
}
