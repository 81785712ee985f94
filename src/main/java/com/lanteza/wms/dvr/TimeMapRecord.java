package com.lanteza.wms.dvr;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * One mapping of DVR time to the stream's packet time and UTC time, taken where the packet timeline starts or jumps.
 */
public class TimeMapRecord
{
	public long dvrTime = 0;
	public long packetTimecode = 0;
	public long utcTimecode = 0;
	public String name = null;

	public TimeMapRecord()
	{
	}

	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode)
	{
		this.dvrTime = dvrTime;
		this.packetTimecode = packetTimecode;
		this.utcTimecode = utcTimecode;
	}

	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode, String name)
	{
		this(dvrTime, packetTimecode, utcTimecode);
		this.name = name;
	}

	private byte[] nameBytes()
	{
		return name == null ? new byte[0] : name.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * A fixed 28 bytes for three longs and the name length, plus the UTF-8 name; the name "ab"
	 * gives 30.
	 */
	public int getSerializeSize()
	{
		return 8 + 8 + 8 + 4 + nameBytes().length;
	}

	public int serialize(byte[] buf, int offset)
	{
		byte[] nb = nameBytes();
		// wrap throws if fewer than getSerializeSize bytes remain after offset; position starts at
		// offset, so the return value equals that size.
		ByteBuffer b = ByteBuffer.wrap(buf, offset, getSerializeSize());
		b.putLong(dvrTime);
		b.putLong(packetTimecode);
		b.putLong(utcTimecode);
		// -1 marks a null name, so deserialize restores null instead of creating a string.
		b.putInt(name == null ? -1 : nb.length);
		b.put(nb);
		return b.position() - offset;
	}

	/**
	 * Reads the layout serialize writes, big-endian like ByteBuffer's default; len must cover the
	 * name bytes or get throws a BufferUnderflowException.
	 */
	public void deserialize(byte[] buf, int offset, int len)
	{
		ByteBuffer b = ByteBuffer.wrap(buf, offset, len);
		dvrTime = b.getLong();
		packetTimecode = b.getLong();
		utcTimecode = b.getLong();
		int nlen = b.getInt();
		if (nlen < 0)
			name = null;
		else
		{
			byte[] nb = new byte[nlen];
			b.get(nb);
			name = new String(nb, StandardCharsets.UTF_8);
		}
	}
}
