/*
 * Mutable carrier for one media packet: a buffer slice plus its type, timecodes, frame type and
 * audio format.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderPacket {
	
	public byte[] buffer = null;
	public int offset = 0;
	public long len = 0;
	public int type = 0;
	public long timecode = 0;
	public long timecodeOffset = 0;
	
	public int frameType = 0;
	
	public int sampleRate = 0;
	public int channels = 0;
	
}
