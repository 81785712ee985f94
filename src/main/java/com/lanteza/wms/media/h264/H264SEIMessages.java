/*
 * Reads the SEI messages out of a length-prefixed H.264 video packet, lets callers add messages,
 * and writes the set back as a single SEI NAL unit. extractSEIMessages parses each SEI unit's RBSP
 * into a payload type and bytes; addMessage marks the set as modified; injectSEIMessages rebuilds
 * the packet data with the old SEI units removed and the new one inserted, then clears the flag.
 * Existing messages survive only if the caller adds to the object that extraction returned.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.wms.amf.AMFPacket;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

// the SEI messages (H.264 7.3.2.3) of an H.264 video packet (5 byte FLV video header, then NAL units with nalLen byte lengths)
public class H264SEIMessages
{
	public static class Message
	{
		private int payloadType = 0;
		private byte[] payload = null;

		public Message(int payloadType, byte[] payload)
		{
			this.payloadType = payloadType;
			this.payload = payload;
		}

		public int getPayloadType()
		{
			return payloadType;
		}

		public byte[] getPayload()
		{
			return payload;
		}
	}

	private List<Message> messages = new ArrayList<Message>();
	/**
	 * Set only by addMessage and cleared by injectSEIMessages; extraction and direct edits through
	 * getMessages leave it unchanged.
	 */
	private boolean modified = false;

	public H264SEIMessages()
	{
	}

	public List<Message> getMessages()
	{
		return messages;
	}

	public void addMessage(int payloadType, byte[] payload)
	{
		messages.add(new Message(payloadType, payload));
		modified = true;
	}

	public boolean isModified()
	{
		return modified;
	}

	public static H264SEIMessages extractSEIMessages(AMFPacket packet, int nalLen)
	{
		byte[] data = packet.getData();
		int size = packet.getSize();
		// Returns null when nothing follows the 5-byte header or when the NAL lengths don't fit; a
		// packet with no SEI units gives an empty set instead.
		if (data == null || size <= 5)
			return null;

		List<int[]> nalUnits = H264Utils.splitLengthPrefixedNALUnits(data, 5, size - 5, nalLen);
		if (nalUnits == null)
			return null;

		H264SEIMessages seiMessages = new H264SEIMessages();
		for (int[] nal : nalUnits)
		{
			if ((data[nal[0]] & 0x1F) != H264Utils.NALTYPE_SEI)
				continue;
			// Skips the one-byte NAL header and strips emulation prevention bytes before parsing.
			byte[] rbsp = H264Utils.nalToRBSP(data, nal[0] + 1, nal[1] - 1);
			int pos = 0;
			// A 0x80 byte where a message would start is the RBSP trailing bits and ends the unit.
			while (pos < rbsp.length && (rbsp[pos] & 0xFF) != 0x80)
			{
				int payloadType = 0;
				while (pos < rbsp.length && (rbsp[pos] & 0xFF) == 0xFF)
				{
					// Each 0xFF byte adds 255 and the first other byte ends the value, so FF 05
					// gives 260; the size is coded the same way.
					payloadType += 255;
					pos++;
				}
				if (pos >= rbsp.length)
					break;
				payloadType += rbsp[pos++] & 0xFF;
				int payloadSize = 0;
				while (pos < rbsp.length && (rbsp[pos] & 0xFF) == 0xFF)
				{
					payloadSize += 255;
					pos++;
				}
				if (pos >= rbsp.length)
					break;
				payloadSize += rbsp[pos++] & 0xFF;
				// A truncated message stops parsing of this unit but keeps the messages already
				// read.
				if (pos + payloadSize > rbsp.length)
					break;
				byte[] payload = new byte[payloadSize];
				System.arraycopy(rbsp, pos, payload, 0, payloadSize);
				pos += payloadSize;
				seiMessages.messages.add(new Message(payloadType, payload));
			}
		}
		return seiMessages;
	}

	// SEI NAL unit of the messages, emulation prevention bytes added
	private byte[] toNALUnit()
	{
		ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
		for (Message message : messages)
		{
			int value = message.payloadType;
			while (value >= 255)
			{
				rbsp.write(0xFF);
				value -= 255;
			}
			rbsp.write(value);
			byte[] payload = message.payload == null ? new byte[0] : message.payload;
			value = payload.length;
			while (value >= 255)
			{
				rbsp.write(0xFF);
				value -= 255;
			}
			rbsp.write(value);
			rbsp.write(payload, 0, payload.length);
		}
		rbsp.write(0x80);

		byte[] rbspBytes = rbsp.toByteArray();
		ByteArrayOutputStream nal = new ByteArrayOutputStream();
		// The header byte is NALTYPE_SEI with nal_ref_idc 0.
		nal.write(H264Utils.NALTYPE_SEI);
		int zeros = 0;
		for (int i = 0; i < rbspBytes.length; i++)
		{
			int b = rbspBytes[i] & 0xFF;
			// After two zero bytes, any byte from 0 to 3 gets a 03 inserted before it: 00 00 01
			// becomes 00 00 03 01.
			if (zeros >= 2 && b <= 3)
			{
				nal.write(3);
				zeros = 0;
			}
			nal.write(b);
			zeros = (b == 0) ? zeros + 1 : 0;
		}
		return nal.toByteArray();
	}

	// replaces the SEI NAL units of the packet with one that holds these messages
	public void injectSEIMessages(AMFPacket packet, int nalLen)
	{
		byte[] data = packet.getData();
		int size = packet.getSize();
		if (data == null || size < 5)
			return;

		List<int[]> nalUnits = H264Utils.splitLengthPrefixedNALUnits(data, 5, size - 5, nalLen);
		if (nalUnits == null)
			return;

		byte[] seiNAL = messages.size() > 0 ? toNALUnit() : null;
		ByteArrayOutputStream out = new ByteArrayOutputStream(size + (seiNAL == null ? 0 : seiNAL.length + nalLen));
		out.write(data, 0, 5);
		// With no messages, the new unit is skipped, so injecting an empty set just removes all
		// SEI units.
		boolean seiWritten = (seiNAL == null);
		for (int i = 0; i < nalUnits.size(); i++)
		{
			int[] nal = nalUnits.get(i);
			int nalType = data[nal[0]] & 0x1F;
			// The SEI unit goes in front of the first unit that is not an access unit delimiter,
			// so a leading delimiter stays first.
			if (!seiWritten && nalType != H264Utils.NALTYPE_AUD)
			{
				writeNAL(out, seiNAL, 0, seiNAL.length, nalLen);
				seiWritten = true;
			}
			if (nalType == H264Utils.NALTYPE_SEI)
				continue;
			writeNAL(out, data, nal[0], nal[1], nalLen);
		}
		// Reached when every unit is a delimiter or there are no units; the SEI unit is then
		// appended.
		if (!seiWritten)
			writeNAL(out, seiNAL, 0, seiNAL.length, nalLen);

		packet.setDataBuffer(out.toByteArray());
		modified = false;
	}

	private static void writeNAL(ByteArrayOutputStream out, byte[] data, int offset, int len, int nalLen)
	{
		// Writes len big-endian in nalLen bytes: 300 with nalLen 4 gives 00 00 01 2C.
		for (int i = nalLen - 1; i >= 0; i--)
			out.write((len >> (i * 8)) & 0xFF);
		out.write(data, offset, len);
	}
}
