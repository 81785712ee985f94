/*
 * Collects the fragments of one encoded packet together with its packet type and media timecode,
 * then hands itself to a sorter sender when send is called. Both submitTimecode and encodeTimecode
 * start at the wall-clock time of construction, and a sorter may later overwrite submitTimecode.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;

public class TranscoderPacketSorterHolder {
	
	protected long submitTimecode = -1;
	protected long encodeTimecode = -1;
	protected long packetTimecode = -1;
	protected int packetType = 0;
	
	protected PacketFragmentList fragmentList = new PacketFragmentList();
	
	protected ITranscoderWorkerSorterSender sorterSender = null;
	
	protected long addIndex = 0;
	
	public TranscoderPacketSorterHolder(ITranscoderWorkerSorterSender sorterSender, int packetType, long packetTimecode)
	{
		this.sorterSender = sorterSender;
		this.packetType = packetType;
		this.packetTimecode = packetTimecode;
		submitTimecode = encodeTimecode = System.currentTimeMillis();
	}
	
	public void addFragment(byte[] packetBuffer, int offset, int len)
	{
		fragmentList.addPacketFragment(new PacketFragment(packetBuffer, offset, len));
	}
	
	public void addFragment(byte[] packetBuffer)
	{
		fragmentList.addPacketFragment(new PacketFragment(packetBuffer,0,packetBuffer.length));
	}
	
	public void send()
	{
		// With no sender the holder is dropped without notice.
		if (sorterSender!=null)
			sorterSender.addSorterPacket(this);
	}
	
}
