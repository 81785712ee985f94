/*
 * Wraps an existing AMF packet and attaches a UTC time to it. Every AMFPacket method overridden
 * here forwards to the wrapped packet, so size, type, data and timecodes are read from and written
 * to that packet. Only utcTime is held by the wrapper itself. clone builds a new wrapper around
 * the wrapped packet's own clone and carries the same UTC time.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;

import java.nio.ByteBuffer;

public class DvrAMFPacket extends AMFPacket {

	private long utcTime;
	private AMFPacket packet;
	
	public DvrAMFPacket(AMFPacket amfPacket, long utcTime) {
		this.packet = amfPacket;
		this.utcTime = utcTime;
	}
	
	@Override
	public AMFPacket clone() {
		return new DvrAMFPacket(this.packet.clone(), this.utcTime);
	}
	
	public long getUtcTime() {
		return utcTime;
	}

	/**
	 * Changes only this wrapper. A clone made earlier keeps the UTC time it had when it was
	 * created.
	 */
	public void setUtcTime(long utcTime) {
		this.utcTime = utcTime;
	}
	
	public AMFPacket getPacket() {
		return packet;
	}

	@Override
	public int getSize() {
		return packet.getSize();
	}

	@Override
	public void setSize(int size) {
		packet.setSize(size);
	}

	@Override
	public void truncatePacket(int rtmpHeaderLen) {
		packet.truncatePacket(rtmpHeaderLen);
	}

	@Override
	public int getMissing() {
		return packet.getMissing();
	}

	@Override
	public void setDataBuffer(ByteBuffer data) {
		packet.setDataBuffer(data);
	}

	@Override
	public void setDataBuffer(byte[] data) {
		packet.setDataBuffer(data);
	}

	@Override
	public int addData(byte[] input, int offset, int diffMissing) {
		return packet.addData(input, offset, diffMissing);
	}

	@Override
	public int getType() {
		return packet.getType();
	}

	@Override
	public void setType(int type) {
		packet.setType(type);
	}

	@Override
	public int getSrc() {
		return packet.getSrc();
	}

	@Override
	public void setSrc(int src) {
		packet.setSrc(src);
	}

	@Override
	public long getTimecode() {
		return packet.getTimecode();
	}

	@Override
	public void setTimecodes(long timecode, long absTimecode) {
		packet.setTimecodes(timecode, absTimecode);
	}

	@Override
	public void setTimecode(long timecode) {
		packet.setTimecode(timecode);
	}

	@Override
	public long getAbsTimecode() {
		return packet.getAbsTimecode();
	}

	@Override
	public void setAbsTimecode(long absTimecode) {
		packet.setAbsTimecode(absTimecode);
	}

	@Override
	public long getSeq() {
		return packet.getSeq();
	}

	@Override
	public void setSeq(long seq) {
		packet.setSeq(seq);
	}

	@Override
	public boolean isAudio() {
		return packet.isAudio();
	}

	@Override
	public boolean isVideo() {
		return packet.isVideo();
	}

	@Override
	public ByteBuffer getDataBuffer() {
		return packet.getDataBuffer();
	}

	@Override
	public byte[] getData() {
		return packet.getData();
	}

	@Override
	public int getFirstByte() {
		return packet.getFirstByte();
	}

	@Override
	public int getSecondByte() {
		return packet.getSecondByte();
	}

	@Override
	public int addDataEx(byte[] input, int offset, int diffMissing, int packetSize) {
		return packet.addDataEx(input, offset, diffMissing, packetSize);
	}	
	
	@Override
	public String toString() {
		// Formats size, type, source, sequence, absolute timecode, timecode and UTC time, in that
		// order. Every value comes from the wrapped packet except the UTC time.
		return String.format(Base64.getChars("", 756/150), packet.getSize(), packet.getType(), packet.getSrc(), 
				packet.getSeq(), packet.getAbsTimecode(), packet.getTimecode(), this.utcTime);
	}
}
