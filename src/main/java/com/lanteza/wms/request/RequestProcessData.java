/*
 * Parses one network read for a client into framed messages, resuming from bytes and partial
 * functions left over by the previous call. The read is split into ContentChunk spans, and each
 * span is walked header by header: the top two bits of the first byte choose the header size, the
 * chunk stream id selects the per-stream AMFObj that accumulates payload, and timecodes are
 * updated. A completed message is dispatched by type: audio, video and data messages go to the
 * owning IMediaStream; protocol-control types update client state; function types become
 * RequestFunction objects appended to returnFunctions. Bytes that do not yet form a whole chunk,
 * and functions still partial, are stored back on the client for the next call.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Stateless: all parsing state between calls lives on the Client, so the static methods can be
 * called for any client as long as calls for one client arrive in read order.
 */
public class RequestProcessData
{
	/**
	 * Width of the window on both sides of the 24-bit timecode wrap. Inside it, a small stored
	 * value followed by a near-maximum new value is taken as a timecode from the previous 24-bit
	 * period rather than a forward jump.
	 */
	public static final long TIMEROLLOVERSLOP = 250;
	
	/**
	 * Logs an error, closes the client's IoSession and unregisters the client from the vhost. A
	 * failure while closing is swallowed so that removeClient still runs.
	 */
	private static void disconnectClient(IVHost vhost, Client client)
	{
		WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.toString(41 + 81, ""));
		
		if (vhost == null || client == null)
			return;
		
		IoSession ioSession = client.getIoSession();
		
		if (ioSession != null)
		{
			try
			{
				ioSession.close();
			}
			catch (Exception e)
			{
			}
		}
		
		vhost.removeClient(client.getClientId());
	}
	
	/**
	 * offset and size locate the new bytes inside ioBuffer.array(), and returnFunctions collects
	 * the RequestFunctions ready for the caller. ioBuffer is always released on exit, so the
	 * caller must not touch it afterwards.
	 */
	@SuppressWarnings("unchecked")
	public static void processNextRequest(IVHost vhost, Client client, ByteBuffer ioBuffer, int offset, int size, List returnFunctions)
	{
		// Set by each disconnect path, but parsing of the remaining bytes still continues after it
		// is set.
		boolean disconnectRequest = false;
		
		try
		{
			ContentChunk chunks[];
		
		byte myData[] = null;
				int myDataLen = 0;
		List reqAMFObjs = null;

		// Leftover bytes are taken and cleared up front, so a truncated chunk found later in this
		// call can store a fresh leftover without mixing in the old one.
		byte leftOverData[] = client.getLeftOverData();
		int leftOverMissing = client.getLeftOverMissing();
		client.clearLeftOverData();
		ioBuffer.position(0);
		
		if (leftOverData != null)
		{
			// leftOverMissing is the payload shortfall recorded when the last call stopped. It is
			// 0 when the stop happened inside a header, so only a positive count that fits in this
			// read can complete the chunk exactly.
			if (leftOverMissing > 0 && leftOverMissing <= size)
			{
				// With leftover 10 bytes, missing 20 and size 100, chunks[0] is a fresh 30-byte
				// array holding the completed chunk. chunks[1] then parses in place from offset+20
				// to offset+100. When missing equals size, nothing follows the completed chunk.
				if (leftOverMissing < size)
				{
					chunks = new ContentChunk[2];
				}
				else
				{
					chunks = new ContentChunk[1];
				}
				chunks[0] = new ContentChunk();
				// For every ContentChunk, myDataLen is an end position (exclusive) in myData, not
				// a count; here index stays 0.
				chunks[0].myDataLen = leftOverData.length + leftOverMissing;
				chunks[0].myData = new byte[chunks[0].myDataLen];
				System.arraycopy(leftOverData, 0, chunks[0].myData, 0, leftOverData.length);
				System.arraycopy(ioBuffer.array(), offset, chunks[0].myData, leftOverData.length, leftOverMissing);
				
				if (chunks.length > 1)
				{
					chunks[1] = new ContentChunk();
					// The second span reuses the buffer array in place, so its end is offset+size
					// and its start skips the bytes already copied into chunks[0].
					chunks[1].myDataLen = offset + size;
					chunks[1].myData = ioBuffer.array();
					chunks[1].index = offset + leftOverMissing;
				}
			}
			else
			{
				// Shortfall unknown or larger than this read: all new bytes are appended to the
				// leftover and parsing restarts from the leftover's first header byte.
				chunks = new ContentChunk[1];
				chunks[0] = new ContentChunk();
				chunks[0].myDataLen = leftOverData.length + size;
				chunks[0].myData = new byte[chunks[0].myDataLen];
				System.arraycopy(leftOverData, 0, chunks[0].myData, 0, leftOverData.length);
				System.arraycopy(ioBuffer.array(), offset, chunks[0].myData, leftOverData.length, size);
			}
		}
		else
		{

				// No leftover: parse straight from the buffer array between offset and
				// offset+size.
				chunks = new ContentChunk[1];
				chunks[0] = new ContentChunk();
				chunks[0].myData = (byte[])ioBuffer.array();
				chunks[0].myDataLen = offset + size;
				chunks[0].index = offset;

		}
		
		// The client's partial functions are copied into the local map and appended to
		// returnFunctions, then cleared on the client. The final loop files back whichever are
		// still partial.
		Map partialFunctions = new HashMap();
		Map clientMap = client.getPartialFunctions();
		for (Iterator i = clientMap.keySet().iterator(); i.hasNext();)
		{
			Integer wmsNumber = (Integer)i.next();
			partialFunctions.put(wmsNumber, clientMap.get(wmsNumber));
			returnFunctions.add(clientMap.get(wmsNumber));
		}
		client.clearPartialFunctions();
		
		// List indexed by chunk stream id. Entries are AMFObjs that keep header fields and
		// collected payload across chunks and calls, with null slots for ids not yet seen.
		reqAMFObjs = client.getReqAMFObjs();
		
		IApplicationInstance appInstance = client.getAppInstance();
		MediaStreamMap streams = null;
		if (appInstance != null)
			streams = appInstance.getStreams();


		int headerSize;
		// Local copy so that a chunk-size message takes effect for the chunks that follow in this
		// same read.
		int recieveChunkSize = client.getReceiveChunkSize();
		IMediaStream stream = null;
		// Cache key for the stream lookup: -1 forces a lookup on the next media message.
		int lastSrc = -1;
		AMFObj tempObj = null;
		int lastWmsNumber = -1;
		int wmsNumber = -1;
		int leftOverByport = 0;
		
		for (int chunkNum = 0; chunkNum < chunks.length; chunkNum++)
		{
			int index = chunks[chunkNum].index;
			myData = chunks[chunkNum].myData;		
			myDataLen = chunks[chunkNum].myDataLen;
			
				do
				{
					// tempIndex marks this chunk's first byte. Every "not enough bytes" exit
					// resets index to it, so the whole chunk, header included, is saved as
					// leftover.
					leftOverByport = 0;
					headerSize = 1;
					int tempIndex = index;
					
					// The top two bits select how much header follows the id byte. Byte 0x43 gives
					// 0x40 and an 8-byte header: timecode, size and type, no src.
					switch (0xFF & myData[index] & 0xC0)
					{
						case 0x00:
							headerSize = 12;
							break;
						case 0x40:
							headerSize = 8;
							break;
						case 0x80:
							headerSize = 4;
							break;
						case 0xC0:
							headerSize = 1;
							break;
						default:
						{
							String flashVer = client.getFlashVer(); 
							if (flashVer == null)
								flashVer = Base64.getChars("", 43 * 51);
							
							String header = ""; 
							if (tempIndex >= 0)
							{
								int headerLen = 128;
								if (headerLen > (myDataLen - tempIndex))
									headerLen = myDataLen - tempIndex;
								if (headerLen > 0)
									header = BufferUtils.encodeHexString(myData, tempIndex, headerLen);
							}
							
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.getChars("", 11 * 45) + client.getClientId()
									+ "" + flashVer + Base64.getChars("", 25 * 19) +
									(myData[index] & 0xC0) + FileChunk.toString(10 + 10, "")
                                   + header);
							if (!disconnectRequest)
								disconnectRequest = true;
							disconnectClient(vhost, client);
							
							break;
						}
					}
	
					// Chunk stream id; 0 and 1 mean that a one- or two-byte extended id follows
					wmsNumber = (0x3F & myData[index]);
					// Ids 0 and 1 mean one or two further id bytes, and 64 is added to their
					// value. After the read, index rests on the last id byte so that the index++
					// below steps past it.
					int extraIdBytes = 0;
					
					if (wmsNumber <= 1)
					{
						index += 1;
						extraIdBytes += (wmsNumber + 1);
						if (index + extraIdBytes > myDataLen)
						{
							index = tempIndex;
							break;
						}
	
						wmsNumber = BufferUtils.byteArrayToInt(myData, index, extraIdBytes, true) + 64;
						index += (extraIdBytes - 1);
					}
					
					/** 
					 * Look up the AMFObj for this chunk stream only when
					 * wmsNumber is changed from last wmsNumber
					 */
					if (lastWmsNumber != wmsNumber)
					{
						// Only looked up when the id changes. The list is padded with nulls so
						// that set(wmsNumber) is in range for a new id.
						tempObj = null;
						if (wmsNumber < reqAMFObjs.size())
							tempObj = (AMFObj)reqAMFObjs.get(wmsNumber);
					
						if (tempObj == null)
						{
							tempObj = new AMFObj(wmsNumber, client.getObjectEncoding());
							while (reqAMFObjs.size() <= wmsNumber)
								reqAMFObjs.add(null);
							reqAMFObjs.set(wmsNumber, tempObj);
						}
						lastWmsNumber = wmsNumber;
					}
					
					// Requires the whole fixed header to be present before any field is read.
					// Otherwise the partial chunk stays unparsed.
					if (index + headerSize + extraIdBytes > myDataLen)
					{
						index = tempIndex;
						break;
					}
	
					index++;
					int src = -1;
					int type = -1;
					long timecode = -1;
	
					// A 3-byte timecode of 0xFFFFFF marks that a 4-byte extended timecode follows
					// the fixed header. The flag is stored on the AMFObj so that later
					// 1-byte-header chunks of the same message also carry the extended field.
					if (headerSize >= 4)
					{
						timecode = BufferUtils.byteArrayToInt(myData, index, 3, false);
						tempObj.setLongTimecode(timecode == 0xFFFFFF);
						index += 3;
					}
	
					// Headers of 8 or more bytes restate body size and type. Shorter headers reuse
					// the values kept on the AMFObj.
					if (headerSize >= 8)
					{
						int bodySize = BufferUtils.byteArrayToInt(myData, index, 3, false);
						index += 3;
						tempObj.setSize(bodySize);
						type = 0xFF & myData[index];
						tempObj.setType(type);
						index++;
					}
	
					// Only 12-byte headers carry the 4-byte src; otherwise the AMFObj's last src
					// is kept.
					if (headerSize == 12)
					{
						src = BufferUtils.byteArrayToInt(myData, index, 4, true);
						index += 4;
						tempObj.setSrc(src);
					}
	
					if (tempObj.isLongTimecode())
					{
						if (index + 4 > myDataLen)
						{
							index = tempIndex;
							break;
						}
						timecode = BufferUtils.byteArrayToLong(myData, index, 4, false);
						index += 4;
					}
		
					// From here on, src and type always come from the AMFObj, whether just set or
					// inherited.
					src = tempObj.getSrc();
					type = tempObj.getType();
					int chunkSize = recieveChunkSize;
					// Any header with a timecode starts a new message, so payload collected for an
					// unfinished message on this id is dropped.
					if (headerSize >= 4)
					{
						tempObj.clearByteContainer();
					}
					// Bytes still owed to the current message. A negative value means more was
					// collected than the declared size; that is logged, the client is
					// disconnected, and the count is treated as 0.
					int objLeftOverByports = tempObj.getSize() - tempObj.getByteContainerLevel();
					if (objLeftOverByports < 0)
					{
						String flashVer = client.getFlashVer(); 
						if (flashVer == null)
							flashVer = FileChunk.toString(5 * 43, "");
						
						String header = ""; 
						if (tempIndex >= 0)
						{
							int headerLen = 128;
							if (headerLen > (myDataLen - tempIndex))
								headerLen = myDataLen - tempIndex;
							if (headerLen > 0)
								header = BufferUtils.encodeHexString(myData, tempIndex, headerLen);
						}

						WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.getChars("", 82 + 41) + client.getClientId()
								+ "" + flashVer + Base64.getChars("", 20 - -26) +
								headerSize + "" + tempObj.getByteContainerLevel() + ""
                                         + header);
						if (!disconnectRequest)
							disconnectRequest = true;
						disconnectClient(vhost, client);
						
						objLeftOverByports = 0;
					}
					// Payload in this chunk is the smaller of the receive chunk size and the
					// remainder. With chunk size 128, body 300 and 256 collected, 44 bytes are
					// taken.
					if (chunkSize > objLeftOverByports)
						chunkSize = objLeftOverByports;
	
					// leftOverByport is how many bytes are missing for this chunk; it is stored
					// with the leftover for the next call.
					if (index + chunkSize > myDataLen)
					{
						leftOverByport = index + chunkSize - myDataLen;
						index = tempIndex;
						break;
					}
	
					/** VALIDATE ABS TIME CODE FOR LONG | ROLLOVER ERROR */
					if (timecode == -1)
						timecode = tempObj.getTimecode();
					else
					{
						// Shorter, non-extended headers carry a delta, kept on the AMFObj so that
						// 1-byte-header messages, which have no timecode, reuse it.
						if (headerSize < 12 && !tempObj.isLongTimecode())
							tempObj.setTimecode(timecode);
					}
					
					// Absolute time is advanced only at a message's first chunk, so continuation
					// chunks do not add the delta again.
					if (tempObj.isByteContainerEmpty())
					{
						long absTimecode = tempObj.getAbsTimecode();
						String readLog = "";
						if (tempObj.isLongTimecode())
						{
							tempObj.setAbsTimecodeLong(timecode);
							readLog = FileChunk.toString(-58 - -19, "");
						}
						else
						{
							// A 12-byte header gives an absolute 24-bit value. The bits above 24
							// hold the number of periods already wrapped.
							if (headerSize == 12)
							{
								long absTimeB = tempObj.getAbsTimecode();
								long rollOver = absTimeB & ~0xFFFFFFL;
								long lower24Bit = absTimeB & 0xFFFFFFL;
								
								// Stored abs 0x1000064 splits into rollOver 0x1000000 and lower
								// 100. A new timecode of 0xFFFFF0 is at least 0xFFFF06, so it is
								// placed in the previous period: 0x1000000 - 0x1000000 + 0xFFFFF0
								// = 0xFFFFF0.
								if (rollOver > 0 && lower24Bit <= TIMEROLLOVERSLOP && timecode >= 0xFFFFFF - (TIMEROLLOVERSLOP - 1))
								{
									absTimecode = rollOver - 0x1000000 + timecode;
									tempObj.setAbsTimecodeLong(absTimecode);
									Base64.getChars("", 35 * 15);
									WMSLoggerFactory.getLogger(RequestProcessData.class).warn(FileChunk.toString(1346 / 233, "") + rollOver
											+ Base64.getChars("", 737 / 172) + lower24Bit +
											Base64.getChars("", 22 - -41) + timecode +
                                    FileChunk.toString(156 / 34, "") + absTimecode);
								}
								else
								{
									// When the stored absolute time is 0, the value is also saved
									// as the reusable timecode.
									tempObj.setAbsTimecodeShort(timecode);
									if (absTimecode == 0)
										tempObj.setTimecode(timecode);
									Base64.getChars("", -47 - 50);
								}
							}
							else
							{
								// Non-12-byte headers carry a delta added to the running absolute
								// time.
								tempObj.incAbsTimecode(timecode);
								FileChunk.toString(19 * 47, "");
							}
						}
					}
					
					AMFObjChunk objChunk = null;		
					List tempObjChunks = null;
					// A per-client counter stamped on the AMFObj. The pending-bytes check below
					// uses it to see how long ago each stream id last received a chunk.
					long chunkCounter = client.incAndGetLastReqChunkCounter();
					tempObj.addChunk(myData, index, chunkSize);
					tempObj.incByteContainerLevel(chunkSize);
					tempObj.setChunkCounter(chunkCounter);
					
					// See if we have enough data in our buffer to handle the packet						
					boolean validChunk = false;
					// A message is complete once the collected bytes reach its size. objChunk is
					// its first piece, read by the control handlers for their fixed fields, and
					// the container is reset for the next message.
					if (tempObj.isByteContainerFull())
					{
						tempObjChunks = tempObj.getChunks();
						if (tempObjChunks.size() > 0)
							objChunk = (AMFObjChunk)tempObjChunks.get(0);
						
						tempObj.clearByteContainer();
						tempObj.setLongTimecode(false);
						validChunk = true;
					}				
	
	
					/** 
					 * Every 100 chunks check how many bytes are pending in incomplete packets
					 */
					if ((chunkCounter % 100) == 0)
					{
						// Sums payload held in unfinished messages across all stream ids. For ids
						// above 63 not touched by this chunk, their bytes count toward
						// totalRemainingNonVideo, which is compared to the client's limit; a limit
						// of 0 or less disables the check.
						long totalRemaining = 0;
						long totalRemainingNonVideo = 0;
						long worstVideoRemaining = 0;
						for (int i = 0; i < reqAMFObjs.size(); i++)
						{
							AMFObj tempAMFObj = (AMFObj)reqAMFObjs.get(i);
							
							if (tempAMFObj == null)
								continue;
							
							long bytesRemaining = tempAMFObj.getByteContainerLevel();
							if (bytesRemaining <= 0)
								continue;
							
							totalRemaining += bytesRemaining;
							
							if (tempAMFObj.getChunkCounter() != chunkCounter)
							{
								if (tempAMFObj.getId() > 63)
								{
									long worstVideoRemainingTemp = chunkCounter - tempAMFObj.getChunkCounter();
									if (worstVideoRemainingTemp > worstVideoRemaining)
										worstVideoRemaining = worstVideoRemainingTemp;
									
									totalRemainingNonVideo += bytesRemaining;
								}
							}
						}
						
						long maxPendingReadBytes = client.getMaximumPendingReadBytes();
						if (maxPendingReadBytes > 0 && totalRemainingNonVideo > maxPendingReadBytes)
						{
							String flashVer = client.getFlashVer(); 
							if (flashVer == null)
								flashVer = FileChunk.toString(1357 / 198, "");
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.toString(1193 / 243, "")
									+ client.getClientId() + "" + flashVer +
									FileChunk.toString(31 + 123, "") + type
                                           + Base64.getChars("", 124 + 91) + tempObj.getSize() + Base64.getChars("", 63 * 39) + totalRemainingNonVideo + "" + maxPendingReadBytes);
							
							disconnectClient(vhost, client);
						}
					}
					
	 
					// Only whole messages are dispatched; a message spread over several chunks is
					// handled on the chunk that fills it.
					if (validChunk)
					{
						// Media and data messages are routed only when src is positive. Types 0x12
						// and 0x0F also fall through to the function handling below.
						if (type == 0x08 || type == 0x09 || type == 0x12 || type == 0x0F)
						{
							if (src > 0)
							{
								// The stream is looked up again only when src changes from the
								// last routed message.
								if (src != lastSrc)
									stream = streams.getStream(client, src);
	
								if (stream != null)
								{
									// A stream owned by another client is ignored, and lastSrc is
									// reset so that the next message looks it up again.
									IClient sc = stream.getClient();
									if (sc != null && sc.getClientId() != client.getClientId())
										stream = null;
								}
	
								// Update the stream for this packet
								if (stream != null)
								{
									lastSrc = src;
									int objSize = tempObj.getSize();
									if (type == 0x08)
									{
										stream.setAudioSize(objSize);
										stream.setAudioTC(tempObj.getAbsTimecode());
										stream.setHeaderSize(headerSize);
										stream.startAudioPacket();

										for (Iterator it = tempObjChunks.iterator(); it.hasNext();)
										{
											AMFObjChunk dataChunk = (AMFObjChunk)it.next();
											stream.addAudioData(dataChunk.buffer, dataChunk.offset, dataChunk.len);
										}										
									}
									else if (type == 0x09)
									{
										stream.setVideoSize(objSize);
										stream.setVideoTC(tempObj.getAbsTimecode());
										stream.setHeaderSize(headerSize);
										stream.startVideoPacket();
										
										for (Iterator it = tempObjChunks.iterator(); it.hasNext();)
										{
											AMFObjChunk dataChunk = (AMFObjChunk)it.next();
											stream.addVideoData(dataChunk.buffer, dataChunk.offset, dataChunk.len);
										}										
									}
									else if (type == 0x12 || type == 0x0F)
									{
										stream.setDataType(type);
										stream.setDataSize(objSize);
										stream.setDataTC(tempObj.getAbsTimecode());
										stream.setHeaderSize(headerSize);
										stream.startDataPacket();
										
										for (Iterator it = tempObjChunks.iterator(); it.hasNext();)
										{
											AMFObjChunk dataChunk = (AMFObjChunk)it.next();
											stream.addDataData(dataChunk.buffer, dataChunk.offset, dataChunk.len);
										}										
									}
									// Estimates bytes on the wire: payload, one header, and one
									// extra byte per chunk boundary. Size 1000, header 12, chunk
									// size 128 gives 1000 + 12 + 7 = 1019.
									int mediaIn = objSize + headerSize + (objSize / recieveChunkSize);
									client.incrementMediaInBytes(mediaIn);
									
									stream.incrementMediaInBytes(mediaIn);
								}
								else
								{
									lastSrc = -1;
								}
							}
						}
						
						// Control and function messages; audio and video end here.
						if (type != 0x08 && type != 0x09)
						{
							if (type == 0x01)
							{
								// The first 4 payload bytes give the new receive chunk size. It is
								// applied both locally and on the client, so it holds for the rest
								// of this read and later reads.
								if (objChunk != null)
									recieveChunkSize = BufferUtils.byteArrayToInt(objChunk.buffer, objChunk.offset);
								client.setReceiveChunkSize(recieveChunkSize);
							}
							else if (type == 0x03)
							{
								int bytesRead = 0;
								if (objChunk != null)
									bytesRead = BufferUtils.byteArrayToInt(objChunk.buffer,	objChunk.offset);
							} 
							else if (type == 0x04)
							{
								// The 2-byte event type leads the payload. Event 3 carries a
								// 4-byte src at +2 and a 4-byte time at +6.
								int strmDatatype = 0;
								if (objChunk != null)
									strmDatatype = BufferUtils.byteArrayToInt(objChunk.buffer, objChunk.offset, 2);
								if (strmDatatype == 3)
								{
									int markSrc = 0;
									int markTime = 0;
									if (objChunk != null)
									{
										markSrc = BufferUtils.byteArrayToInt(objChunk.buffer, objChunk.offset + 2, 4);
										markTime = BufferUtils.byteArrayToInt(objChunk.buffer, objChunk.offset + 6, 4);
									}
									// A src of 0 sets the client's buffer time. Any other src
									// produces a synthetic 0x14 function for that src, carrying an
									// AMF argument list that ends with the time, and queues it for
									// the caller.
									if (markSrc == 0)
									{
										client.setBufferTime(markTime);
									}
									else
									{
										byte requestData[] = null;
										AMFDataList arguments = new AMFDataList();
										arguments.add(new AMFDataItem(Base64.getChars("", -31 - 11)));
										arguments.add(new AMFDataItem(0.0));
										arguments.add(new AMFDataItem());
										arguments.add(new AMFDataItem((double)markTime));
										requestData = arguments.serialize();
										RequestFunction rFunction = new RequestFunction();
										rFunction.setSize(requestData.length);
										rFunction.setSrc(markSrc);
										rFunction.setType(0x14);
										rFunction.setTimecode(tempObj.getAbsTimecode());
										rFunction.setWmsNumber(wmsNumber);
										rFunction.addData(requestData, 0, requestData.length);
										
										returnFunctions.add(rFunction);
									}
								}
								else if (strmDatatype == 6)
								{
									int msTime = 0;
									if (objChunk != null)
										msTime = BufferUtils.byteArrayToInt(objChunk.buffer, objChunk.offset + 2, 4);
									
									byte[] array = new byte[0];
									// Event 6 queues a response on the client's own response list,
									// not in returnFunctions.
									ResponseFunction pongResponse = new ResponseFunction(client);
									pongResponse.addBytes(array);
									client.getRespFunctions().add(pongResponse);
								}
								else if (strmDatatype == 0x07)
								{
									int msTime = 0;
									if (objChunk != null)
										msTime = BufferUtils.byteArrayToInt(objChunk.buffer, objChunk.offset + 2, 4);
									// Event 7 passes the time at +2 to the client's ping handling.
									client.handlePingResult(msTime, true);
								}
							}
							else if (type == 0x14 || type == 0x11 || type == 0x12 || type == 0x0F || type == 0x13 || type == 0x10)
							{
								boolean newContinuedRequestFunction = false;
								Integer wmsNumberInteger = new Integer(wmsNumber);
								RequestFunction rFunction = (RequestFunction)partialFunctions.get(wmsNumberInteger);
								
								// A function message of size 0 or less is logged with its payload
								// in hex, and the client is disconnected.
								if (tempObj.getSize() <= 0)
								{
									String flashVer = client.getFlashVer(); 
									if (flashVer == null)
										flashVer = Base64.getChars("", 39 * 35);
									
									String header = ""; 
									int headerLen = 0;
									if (tempIndex >= 0 && objChunk != null)
									{
										header = BufferUtils.encodeHexString(objChunk.buffer, objChunk.offset, objChunk.len);
									}
		
									WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.toString(119 / 33, "") +
											client.getClientId() + "" + flashVer +
											Base64.getChars("", 13 * 31) + type + Base64.getChars("", 115 - 85)
                                           + tempObj.getSize() + "" + header);
									if (!disconnectRequest)
										disconnectRequest = true;
									disconnectClient(vhost, client);
								}
					
								if (rFunction == null)
									newContinuedRequestFunction = true;
								
								if (!newContinuedRequestFunction)
								{
									newContinuedRequestFunction = true;
								}
								
								if (newContinuedRequestFunction)
								{
									// A fresh RequestFunction takes size, src, type, absolute
									// time, id and header size from the AMFObj. It is returned
									// only when its size is positive.
									rFunction = new RequestFunction();
									rFunction.setSize(tempObj.getSize());
									rFunction.setSrc(tempObj.getSrc());
									rFunction.setType(type);
									rFunction.setTimecode(tempObj.getAbsTimecode());
									rFunction.setWmsNumber(wmsNumber);
									rFunction.setHeaderSize(headerSize);
									partialFunctions.put(wmsNumberInteger, rFunction);
									if (tempObj.getSize() > 0)
										returnFunctions.add(rFunction);
								}
	
								if (rFunction != null)
								{
									// All collected pieces are copied in order, so the function
									// holds the whole message payload.
									for (Iterator it = tempObjChunks.iterator(); it.hasNext();)
									{
										objChunk = (AMFObjChunk)it.next();
										rFunction.addData(objChunk.buffer, objChunk.offset, objChunk.len);
									}
									
									if (validChunk)
									{
										// A completed message no longer counts as a partial for
										// this id.
										partialFunctions.remove(wmsNumberInteger);
									}
								}
								else
								{
									WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.getChars("", 41 * 59));
									if (!disconnectRequest)
										disconnectRequest = true;
								}
							}
						}
					}
					
					// Skips this chunk's payload; the loop ends once index reaches the span's end.
					index += chunkSize;

				} while (index < myDataLen);
							
				// Reached only through a break on too few bytes. The unparsed tail from tempIndex
				// and the missing count are stored on the client for the next call.
				if (index < myDataLen)
				{
					client.setLeftOverData(myData, index, myDataLen - index, leftOverByport);
				}
	
			}
			
			/** 
			 * Functions that are still partial are kept on the client
			 * until the rest of their data arrives
			 */
			for (Iterator it = returnFunctions.iterator(); it.hasNext();)
			{
				// Any function still partial goes back to the client under its id and is removed
				// from the list handed to the caller.
				RequestFunction tempFunction = (RequestFunction)it.next();
				if (tempFunction.isPartial())
				{
					client.addPartialFunction(new Integer(tempFunction.getWmsNumber()), tempFunction);
					it.remove();
				}
			}

		}
		catch (Exception e)
		{
			// Any parse error is logged with its text and stack trace and is not rethrown, so the
			// caller sees only the functions added before the failure.
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.getChars("", 5 * 27) + e.toString());
			e.printStackTrace();
		}	
		finally
		{
			// remember to release the ByteBuffer
			ioBuffer.release();
		}
	
	}
	
	/**
	 * A span to parse: myData from index up to, but not including, myDataLen.
	 */
	public static class ContentChunk
	{
		public byte myData[] = null;
		public int myDataLen = 0;
		public int index = 0;
	}
}
