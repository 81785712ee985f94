/*
 * Buffers the output of several media streams separately and then writes their chunked messages to
 * the parent stream in turns. Outside interleaved mode every write goes straight to
 * FasterByteArrayOutputStream. The calls must come in order. startResponseStreams turns
 * interleaving on only when there is more than one response stream. Each startStreamPlay then adds
 * a per-stream buffer, and writes land in the buffer added most recently. stopResponseStreams
 * parses each buffer's message headers and copies one whole message per stream per round until
 * every buffer is drained.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.IMediaStreamOutputControl;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class FasterByteArrayOutputStreamInterleave extends FasterByteArrayOutputStream implements IMediaStreamOutputControl
{
	 /**
	  * True only between a startResponseStreams call with more than one stream and the next
	  * stopResponseStreams; while it is set, writes are captured here instead of reaching the
	  * parent stream.
	  */
	 private boolean interleaved = false;
	 /**
	  * The capture target for interleaved writes; each addStream replaces it with the new stream's
	  * buffer.
	  */
	 private ByteBuffer buffer = null;
	 /**
	  * Holds one entry per stream, filled in startStreamPlay order; streamIndex is the next free
	  * slot.
	  */
	 StreamInfo[] streamInfos;
	 int streamIndex = 0;
	 
	 /**
	  * Pad the output buffer by adding an empty byte every chunksize bytes
	  * 
	  * @param buf buffer to be written
	  * @param off offset
	  * @param len length to write
	  * @param pos current position
	  * @param padValue writes this byte at padPoint
	  * @param padPoint index to add padding every padPoint bytes
	  * @return number of bytes written
	  */
	 public int write(byte[] buf, int off, int len, int pos, byte padValue, int padPoint)
	 {
	 	// For example, with padPoint 128, pos 0 and len 300, the loop writes 128 bytes, a pad
	 	// byte, 128 bytes, a pad byte and then 44 bytes, and returns 302.
	 	if (interleaved)
	 	{
	 		int totCount = 0;
	 		int count;
	 		int index = 0;
	 		int writeCount = len;
	 		do
	 		{
	 			// Gives the bytes left before the next pad point; it equals padPoint exactly on a
	 			// boundary, and the pos > 0 test keeps a pad byte off the very start.
	 			count = padPoint - (pos%padPoint);
	 			if (count == padPoint && pos > 0)
	 			{
	 				// The pad byte goes through this class's write, so in interleaved mode it is
	 				// captured in the stream buffer along with the data.
	 				this.write(new byte[] {padValue}, 0, 1);
	 				this.count++;
	 				currPos++;
	 				totCount++;
	 			}

	 			if (count > writeCount)
	 				count = writeCount;
	 			
	 			this.write(buf,off+index, count);
	 			
	 			index += count;
	 			pos += count;
	 			writeCount -= count;
	 			totCount += count;
	 		}
	 		while (writeCount != 0);
	 		return totCount;
	 	}
	 	else
	 	{
	 		return super.write(buf, off, len, pos, padValue, padPoint);
	 	}
	 }

	 
	 @Override
	 public void write(byte[] buf, int off, int len)
	 {
	 	// The bytes are redirected into the current stream's buffer, so the parent stream sees
	 	// nothing until writeInterleaved runs.
	 	if (interleaved)
	 		buffer.put(buf,off,len);
	 	else
	 		super.write(buf, off, len);
	 }

	 @Override
	 public void write(int b)
	 {
	 	// Single-byte and whole-array writes pass through the three-argument write, so they follow
	 	// the same routing.
	 	this.write(new byte[] {(byte)b},0,1);
	 }
	 
	 @Override
	 public void write(byte[] b)
	 {
	 	this.write(b,0,b.length);
	 }

	 public FasterByteArrayOutputStreamInterleave()
	 {
	 	super();
	 }
	 
	 public void startResponseStreams(IClient client, ResponseStreams responseStreams)
	 {
	 	interleaved = responseStreams.size()>1;
	 	if (interleaved)
	 	{
	 		int size = responseStreams.size();
	 		// Sized to the response stream count, with one slot filled per startStreamPlay.
	 		this.streamInfos = new StreamInfo[size];
	 		WMSLoggerFactory.getLogger(FasterByteArrayOutputStreamInterleave.class).debug(FileChunk.toString(122 - 29, "")+size);
	 	}
	 }
	 
	 public void stopResponseStreams(IClient client, ResponseStreams responseStreams)
	 {
	 	// Captured data is flushed to the parent before the flag is cleared, and later writes then
	 	// go straight through.
	 	if (interleaved)
	 		writeInterleaved();
	 	interleaved = false;
	 }
	 
	 public void startStreamPlay(IMediaStream mediaStream)
	 {
	 	if (interleaved)
	 		addStream(mediaStream);
	 }

	 public void stopStreamPlay(IMediaStream mediaStream)
	 {
	 	if (interleaved)
	 		removeStream(mediaStream);
	 }

	 /**
	  * Keeps one stream's captured bytes, its read cursor, its chunk size and the header state for
	  * each chunk id, because compressed headers inherit size and timecode from the previous
	  * message on the same id.
	  */
	 class StreamInfo
	 {
	 	ByteBuffer buffer = null;

	 	AMFObj audioObj;
	 	AMFObj videoObj;
	 	AMFObj dataObj;
	 	
	 	Map amfObjects = new HashMap();

	 	byte[] data;
	 	int readPos;
	 	int dataLimit;
	 	int chunkSize = 128;
	 	
	 	public StreamInfo(ByteBuffer buffer,AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, Client client)
	 	{
	 		super();
	 		this.buffer = buffer;

	 		// Fresh AMFObj copies are made, so header decoding updates this stream's state rather
	 		// than the client's objects.
	 		this.audioObj = new AMFObj(audioObj.getId());
	 		this.audioObj.setSize(audioObj.getSize());
	 		this.audioObj.setTimecode(audioObj.getTimecode());
	 		this.amfObjects.put(new Integer(audioObj.getId()), this.audioObj);

	 		this.videoObj = new AMFObj(videoObj.getId());
	 		this.videoObj.setSize(videoObj.getSize());
	 		this.videoObj.setTimecode(videoObj.getTimecode());
	 		this.amfObjects.put(new Integer(videoObj.getId()), this.videoObj);

	 		this.dataObj = new AMFObj(dataObj.getId());
	 		this.dataObj.setSize(dataObj.getSize());
	 		this.dataObj.setTimecode(dataObj.getTimecode());
	 		this.amfObjects.put(new Integer(dataObj.getId()), this.dataObj);
	 		
	 		this.chunkSize = client.getSendChunkSize();
	 	}

	 };

	 
	 /**
	  * Parses the messages in each stream buffer and copies them to the parent, one message per
	  * stream per round, so the streams alternate message by message.
	  */
	 private final void writeInterleaved()
	 {
	 	int inactiveCount = 0;
	 	StreamInfo info = null;
	 	
	 	int count = streamInfos.length;
	 	
	 	for(int i=0;i<count;i++)
	 	{
	 		info = streamInfos[i];
	 		// flip sets the limit to the number of bytes captured, and the backing array is then
	 		// indexed directly from 0 up to that limit.
	 		info.buffer.flip();
	 		info.readPos = 0;
	 		info.dataLimit = info.buffer.limit();
	 		info.data = info.buffer.array();
	 	}

	 	byte[] data;
	 	int readPos;

	 	// read source
	 	int size = 0;
	 	int amfHeaderType = 0;
	 	int amfHeaderId = 0;
	 	int headerSize = 0;
	 	int headerExtra = 0;
	 	
	 	int dataSize = 0;
	 	int timecode = 0;
	 	int timecodex = 0;
	 	int chunkCount = 0;
	 	
	 	do
	 	{
	 		// Counts the streams that still hold unread bytes after this round; the do loop stops
	 		// after a round that leaves none.
	 		inactiveCount = 0;
	 		for(int i=0;i<count;i++)
	 		{
	 			info = streamInfos[i];

	 			data = info.data;
	 			readPos = info.readPos;

	 			// have we read all written bytes
	 			if (readPos == info.dataLimit)
	 				continue;
	 			
	 			// get hedader types
	 			amfHeaderType = (data[readPos]&0xff)&0xc0;
	 			// The top two bits of the first byte choose the header length: 12, 8, 4 or 1
	 			// bytes.
	 			switch(amfHeaderType)
	 			{
	 				case 0: {
	 					headerSize = 12;
	 					break;
	 				}
	 				case 64: {
	 					headerSize = 8;
	 					break;
	 				}
	 				case 128: {
	 					headerSize = 4;
	 					break;
	 				}
	 				case 192: {
	 					headerSize = 1;
	 					break;
	 				}
	 				
	 			}
	 			
	 			// get amf header id
	 			amfHeaderId = data[readPos]&0x3f;
	 			readPos++;

	 			// headerExtra is the length of the id part of the header, which is 1 byte unless
	 			// the low six bits are 0 or 1; then 1 or 2 more bytes follow, and the id is 64
	 			// plus their value.
	 			headerExtra = 1;
	 			
	 			// read more id bytes
	 			if (amfHeaderId<=1)
	 			{
	 				int idBytes = amfHeaderId+1;
	 				headerExtra += idBytes;
	 				amfHeaderId = 64+BufferUtils.byteArrayToInt(data, readPos, idBytes, true);
	 				readPos += idBytes;
	 			}
	 			
	 			// get AMF header
				AMFObj obj = (AMFObj)info.amfObjects.get(new Integer(amfHeaderId));
				
				if (obj == null)
				{
					obj = new AMFObj(amfHeaderId);
					info.amfObjects.put(new Integer(amfHeaderId), obj);
				}
				
				// A 4-byte or 1-byte header carries no size, so the size kept from this id's
				// previous message is used.
				dataSize = obj.getSize();
				
				timecode = -1;
				timecodex = 0;
				
	 			// read timecode
				if (headerSize >= 4)
				{
					timecode = BufferUtils.byteArrayToInt(data, readPos, 3, false);
					// 0xffffff is a marker meaning a 4-byte timecode follows the header, which is
					// read below.
					if (timecode != 0xffffff)
						obj.setTimecode(timecode);
					readPos += 3;
				}

				
				// read size and type
				if (headerSize >= 8)
				{
					dataSize = BufferUtils.byteArrayToInt(data, readPos, 3, false);
					readPos += 3;
					obj.setSize(dataSize);
					obj.setType(data[readPos]&0xff);
					readPos++;
				}

				// read src
	 			if (headerSize == 12)
	 			{
	 				obj.setSrc(BufferUtils.byteArrayToInt(data, readPos, 4, true));
	 				readPos += 4;
	 			}
				
				// read extended timecode
	 			if (timecode == 0xffffff)
	 			{
	 				obj.setTimecode(BufferUtils.byteArrayToInt(data, readPos, 4, false));
	 				readPos += 4;
	 				headerSize+=4;
	 				timecodex+=4;
	 			}

	 			// how many chunks?
	 			chunkCount = (dataSize/info.chunkSize);

	 			if (dataSize>0 && dataSize%info.chunkSize==0)
	 				chunkCount--;
	 			
	 			// headerSize already includes one id byte, while each continuation chunk repeats
	 			// the id bytes and any extended timecode. A 12-byte header with a 1-byte id and
	 			// 300 data bytes gives 12+0+2+0+300 = 314. The copy starts at info.readPos, the
	 			// start of the message, and uses super.write so the bytes reach the parent instead
	 			// of being captured again.
	 			size = headerSize+(headerExtra-1)+chunkCount*headerExtra+(chunkCount*timecodex)+dataSize;

	 			// write amf message
	 			super.write(data, info.readPos, size);
	 			
	 			// increment read position
	 			info.readPos += size;

	 			// check read position for stream count
 				if (info.readPos < info.dataLimit)
	 				inactiveCount++;
	 		}
	 	}
	 	while(inactiveCount != 0);
	 }
	 
	 private final void addStream(IMediaStream mediaStream)
	 {
	 	// The client's current audio, video and data response objects are the starting header
	 	// state for this stream.
	 	Client client = ((Client)mediaStream.getClient());
	 	
	 	AMFObj respAMFAudioObj = client.getRespAMFAudioObj(mediaStream);
	 	AMFObj respAMFVideoObj = client.getRespAMFVideoObj(mediaStream);
	 	AMFObj respAMFDataObj = client.getRespAMFDataObj(mediaStream);
	 			 	
	 	// The buffer starts at 64 KB and grows on demand.
	 	buffer = ByteBuffer.allocate(65536, false);
	 	buffer.setAutoExpand(true);

	 	StreamInfo streamInfo = new StreamInfo(buffer, respAMFAudioObj, respAMFVideoObj, respAMFDataObj, client); 
	 	
	 	streamInfos[streamIndex++] = streamInfo;
	 }
	 
	 private final void removeStream(IMediaStream mediaStream)
	 {
	 	
	 }
	 
}
