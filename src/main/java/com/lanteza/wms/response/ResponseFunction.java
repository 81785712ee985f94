/*
 * Builds one outgoing RTMP message and writes it as chunks. Callers choose the body with a create
 * method, addBody or setBody, or supply preformatted bytes with addBytes. write() emits any raw
 * bytes first, then a type 0 chunk header, an optional extended timecode and the body cut into
 * pieces of the chunk size, each later piece after a type 3 header. The AMF encoding comes from
 * the client, else from the net connection, unless AMF0 is forced. The client's chunk stream
 * object is updated with the header last sent on it.
 */
package com.lanteza.wms.response;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * One outgoing RTMP message: an AMF body (command, result, status or data message), a shared object message,
 * or bytes that are already formatted and go out as they are. write() splits the body into chunks.
 */
public class ResponseFunction
{
	public static final int DEFAULT_CHUNKSTREAM = 3;

	/**
	 * Read by ResponseFunctions.output: a queued message with this set ends the batch written in
	 * that round.
	 */
	public boolean doBreak = false;

	private IClient client = null;
	private INetConnection netConnection = null;
	/**
	 * Chunk stream state that the message goes out on; its id becomes the chunk stream id, and
	 * write() records the header values on it.
	 */
	private AMFObj amfObj = null;
	/**
	 * The default 0x14 is an AMF0 command.
	 */
	private int type = 0x14;
	private int src = 0;
	private long timecode = 0;
	private boolean forceAMF0 = false;
	private AMFDataList body = null;
	private byte[] bodyBytes = null;
	private ByteArrayOutputStream rawBytes = null;

	public ResponseFunction(IClient client)
	{
		this.client = client;
		// Without a client no chunk stream object is taken, and write() then uses chunk stream 3.
		if (client != null)
			this.amfObj = client.getResponseAMFObj(DEFAULT_CHUNKSTREAM);
	}

	public ResponseFunction(IClient client, AMFObj amfObj)
	{
		this.client = client;
		this.amfObj = amfObj;
	}

	public ResponseFunction(IMediaStream stream, AMFObj amfObj)
	{
		this.client = stream.getClient();
		this.amfObj = amfObj;
	}

	public ResponseFunction(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}

	/**
	 * forceAMF0 wins over the client's or net connection's encoding; with neither, encoding 0 is
	 * used.
	 */
	private int getObjectEncoding()
	{
		if (this.forceAMF0)
			return 0;
		if (this.client != null)
			return this.client.getObjectEncoding();
		if (this.netConnection != null)
			return this.netConnection.getObjectEncoding();
		return 0;
	}

	/**
	 * A command or result: method name, transaction id and a null command object; addBody() adds the arguments.
	 */
	public void createDefaultMessage(String method, double id)
	{
		this.type = 0x14;
		this.body = new AMFDataList();
		this.body.add(new AMFDataItem(method));
		this.body.add(new AMFDataItem(id));
		this.body.add(new AMFDataItem());
	}

	/**
	 * A data message (method name followed by the values added with addBody()).
	 */
	public void createPlayStatusMessage(String method)
	{
		this.type = 0x12;
		this.body = new AMFDataList();
		this.body.add(new AMFDataItem(method));
	}

	public void createSeekMessage(String method)
	{
		createPlayStatusMessage(method);
	}

	/**
	 * A data message whose AMF body is already serialized.
	 */
	public void createBroadcastMessage(ByteBuffer data)
	{
		this.type = 0x12;
		this.body = null;
		// duplicate() reads the remaining bytes without moving the caller's buffer position.
		ByteBuffer buffer = data.duplicate();
		this.bodyBytes = new byte[buffer.remaining()];
		buffer.get(this.bodyBytes);
	}

	/**
	 * A shared object message (AMF0 or AMF3 form by objectEncoding).
	 */
	public void createSOMessage(byte[] data, int objectEncoding)
	{
		this.type = objectEncoding == 3 ? 0x10 : 0x13;
		this.body = null;
		// The array is kept as given, so later changes by the caller show up in what is written.
		this.bodyBytes = data;
	}

	public void addBody(AMFData data)
	{
		if (this.body == null)
			this.body = new AMFDataList();
		this.body.add(data);
	}

	public void setBody(int index, AMFData data)
	{
		if (this.body == null)
			this.body = new AMFDataList();
		// Pads with empty items until index exists; e.g. setBody(4, x) on a 3-item body adds items
		// 3 and 4, then replaces item 4.
		while (this.body.size() <= index)
			this.body.add(new AMFDataItem());
		this.body.set(index, data);
	}

	/**
	 * Bytes that are already formatted as RTMP chunks; they are written as they are.
	 */
	public void addBytes(byte[] bytes)
	{
		if (this.rawBytes == null)
			this.rawBytes = new ByteArrayOutputStream();
		this.rawBytes.write(bytes, 0, bytes.length);
	}

	public void setForceAMF0(boolean forceAMF0)
	{
		this.forceAMF0 = forceAMF0;
	}

	/**
	 * Sends the message on the client's response chunk stream of this number.
	 */
	public void setRetAMFNumber(int number)
	{
		// Without a client the current chunk stream object is kept.
		if (this.client != null)
			this.amfObj = this.client.getResponseAMFObj(number);
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	/**
	 * The message body as it goes on the wire.
	 */
	public byte[] getBodyBytes()
	{
		// A body list wins over bodyBytes and is serialized again on every call with the current
		// encoding.
		if (this.body != null)
		{
			byte[] bytes = this.body.serialize(AMFData.createContextSerialize(getObjectEncoding()));
			if (this.type == 0x11 || this.type == 0x0F)
			{
				// AMF3 command/data messages start with a format byte
				byte[] withFormat = new byte[bytes.length + 1];
				System.arraycopy(bytes, 0, withFormat, 1, bytes.length);
				return withFormat;
			}
			return bytes;
		}
		if (this.bodyBytes != null)
			return this.bodyBytes;
		return null;
	}

	public int write(OutputStream out, int chunkSize)
	{
		// This form leaves the timecode field 0.
		return write(out, false, chunkSize);
	}

	/**
	 * Writes the message as RTMP chunks; the first chunk has a full (type 0) header with the message stream id
	 * and, when writeTimecode is set, the message timecode. Returns the number of bytes written.
	 */
	public int write(OutputStream out, boolean writeTimecode, int chunkSize)
	{
		int count = 0;
		try
		{
			// Raw bytes go out before the message, and they are written even when there is no
			// body.
			if (this.rawBytes != null)
			{
				byte[] raw = this.rawBytes.toByteArray();
				out.write(raw);
				count += raw.length;
			}

			byte[] data = getBodyBytes();
			if (data == null)
				return count;

			// Without writeTimecode the header carries timecode 0, and the chunk stream object
			// records 0 as well.
			long tc = writeTimecode ? this.timecode : 0;
			int channel = this.amfObj != null ? this.amfObj.getId() : DEFAULT_CHUNKSTREAM;
			// 16 bytes cover the largest header: 3 bytes of basic header plus 11 bytes of message
			// header; the extended timecode is written separately.
			byte[] header = new byte[16];
			int idLen = channelIdBytes(header, 0, channel);
			// Timecodes of 0xFFFFFF and above are sent as 0xFFFFFF, with the full value in a
			// 4-byte field after the header; e.g. 20000000 gives 0xFFFFFF, then 01 31 2D 00.
			long tcField = tc >= 0xFFFFFFL ? 0xFFFFFFL : tc;
			int pos = idLen;
			header[pos++] = (byte)((tcField >> 16) & 0xFF);
			header[pos++] = (byte)((tcField >> 8) & 0xFF);
			header[pos++] = (byte)(tcField & 0xFF);
			// The message length is a 3-byte big-endian field; e.g. 300 gives 00 01 2C.
			header[pos++] = (byte)((data.length >> 16) & 0xFF);
			header[pos++] = (byte)((data.length >> 8) & 0xFF);
			header[pos++] = (byte)(data.length & 0xFF);
			header[pos++] = (byte)this.type;
			// the message stream id is little endian
			header[pos++] = (byte)(this.src & 0xFF);
			header[pos++] = (byte)((this.src >> 8) & 0xFF);
			header[pos++] = (byte)((this.src >> 16) & 0xFF);
			header[pos++] = (byte)((this.src >> 24) & 0xFF);
			out.write(header, 0, pos);
			count += pos;
			byte[] extTimecode = null;
			if (tcField == 0xFFFFFFL)
			{
				extTimecode = new byte[] {(byte)(tc >> 24), (byte)(tc >> 16), (byte)(tc >> 8), (byte)tc};
				out.write(extTimecode);
				count += 4;
			}

			// Stores the header values just sent on the chunk stream object and marks it as no
			// longer new.
			if (this.amfObj != null)
			{
				this.amfObj.setNew(false);
				this.amfObj.setSrc(this.src);
				this.amfObj.setSize(data.length);
				this.amfObj.setType(this.type);
				this.amfObj.setTimecode(tc);
				this.amfObj.setAbsTimecodeLong(tc);
				this.amfObj.setLastSentAbsTimecode(true);
			}

			int offset = 0;
			do
			{
				// The first piece follows the full header directly; each later piece gets a type 3
				// basic header, followed by the extended timecode again when one was sent.
				if (offset > 0)
				{
					// continuation chunk (type 3)
					int len = channelIdBytes(header, 0xC0, channel);
					out.write(header, 0, len);
					count += len;
					if (extTimecode != null)
					{
						out.write(extTimecode);
						count += 4;
					}
				}
				// E.g. 300 body bytes at chunk size 128 go out as 128, 128 and 44 bytes; an empty
				// body runs the loop once and writes nothing after the header.
				int len = Math.min(chunkSize, data.length - offset);
				out.write(data, offset, len);
				offset += len;
				count += len;
			}
			while (offset < data.length);
		}
		catch (Exception e)
		{
			// A failure is logged and the bytes counted so far are returned, so the count can fall
			// short of a whole message.
			WMSLoggerFactory.getLogger(ResponseFunction.class).error(e.toString());
		}
		return count;
	}

	/**
	 * Basic header: format bits and chunk stream id (1, 2 or 3 bytes); returns its length.
	 */
	private static int channelIdBytes(byte[] header, int fmt, int channel)
	{
		// E.g. with fmt 0xC0, channel 3 gives 0xC3; channel 100 gives 0xC0, then 36; channel 400
		// gives 0xC1, then the low and high bytes of 336 (0x50, 0x01).
		if (channel < 64)
		{
			header[0] = (byte)(fmt | channel);
			return 1;
		}
		if (channel < 320)
		{
			header[0] = (byte)fmt;
			header[1] = (byte)(channel - 64);
			return 2;
		}
		header[0] = (byte)(fmt | 1);
		header[1] = (byte)((channel - 64) & 0xFF);
		header[2] = (byte)(((channel - 64) >> 8) & 0xFF);
		return 3;
	}
}
