/*
 * Parses RTMP-style chunked bytes from a buffer into per-channel messages and dispatches each
 * completed one. Bytes left over from the previous call come first. Each chunk's first byte picks
 * a 12-, 8-, 4- or 1-byte header by its top two bits and gives the channel. Then come the
 * timestamp, length, type and source, and up to the receive chunk size of payload, which is
 * appended to that channel's AMFObj. Once a message fills, audio, video and data go to the media
 * stream, control messages update the chunk size or answer pings, and command types become
 * RequestFunctions processed at once. An incomplete trailing chunk is kept as left-over data for
 * the next call, and the buffer is released in every case.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionProcessData
{
    /**
     * Parses the last bufLen bytes before buf.limit(); on return, functions holds only the
     * RequestFunctions not marked partial.
     */
    public static void processNextRequest(INetConnection inc, ByteBuffer buf, int bufPos, int bufLen, List functions)
    {
    	int pos = 0;
    	byte[] data = null;
    	
		try
		{
			int bufLeft = bufLen;
			int dataLen = bufLeft;
			int pos2 = 0;

			// Cleared before parsing; if a chunk is incomplete again, the unparsed tail is saved
			// afresh at the end, so no bytes are consumed twice.
			byte [] leftOverData = inc.getLeftOverData();
			inc.clearLeftOverData();
			
			if (leftOverData != null)
			{
	            // With 5 left-over bytes and bufLeft 100, a new 105-byte array holds the old bytes
	            // first, and parsing starts at 0.
	            dataLen = leftOverData.length + bufLeft;  	            
	            data = new byte[dataLen];
	            
	            System.arraycopy(leftOverData, 0, data, 0, leftOverData.length);

	            buf.position(buf.limit() - bufLeft);
	            buf.get(data, leftOverData.length, bufLeft);;
			}
			else
			{
				try
				{
					// Uses the buffer's backing array in place, starting at limit - bufLeft, and
					// dataLen becomes that start plus bufLeft; if array() fails, data stays null
					// and the bytes are copied instead.
					data = buf.array();
					pos = buf.limit()-bufLeft;
					dataLen += pos;
				}
				catch(Exception ex){ }

				if (data == null)
				{
			        data = new byte[bufLeft];

			        buf.position(buf.limit() - bufLeft);
					buf.get(data);
				}
			}
				
	        int dataPos = pos;
	        // From here the bytes to parse run from dataPos to dataPos + dataLen: limit 200 and
	        // bufLeft 50 give pos 150, dataLen 200, then 50, and end 200.
	        dataLen = dataLen - dataPos;
	
			// Holds per-channel functions carried over from earlier calls, keyed by channel
			// number; each is also put back into functions so it can be stashed again if still
			// partial.
			Map partialFunctions1 = new HashMap();			
	        Map partialFunctions2 = inc.getPartialFunctions();
	        for(Object key :partialFunctions2.keySet())
	        {
	        	partialFunctions1.put(key, partialFunctions2.get(key));
	        	functions.add(partialFunctions2.get(key));
	        }
	        inc.clearPartialFunctions();

	        List reqAMFObjs = inc.getReqAMFObjs();

	        MediaStreamMap streams = inc.getStreams();
	        
			// A local copy, changed by a type 1 message for the rest of this buffer and stored
			// back on inc.
			int chunkSize = inc.getReceiveChunkSize();

	        IMediaStream stream = null;
	        
	        // Caches the source id whose stream was last found, so consecutive media messages on
	        // that source skip the lookup.
	        int streamSrc = -1;
	        
	        int src = -1;
	        int type = 0;
	
	        AMFObj obj = null;
	        AMFObjChunk amfObjChunk = null;
	        List<AMFObjChunk> amfObjChunks = null;
	        
	        // Lets consecutive chunks on one channel reuse obj without another lookup in
	        // reqAMFObjs.
	        int lastCh = -1;
	        int	fsChannel = -1;

	        RequestFunction requestFunction = null;
	        boolean bClosed = false;
	        
	        do 
	        {
	        	// Marks where this chunk starts; each too-short exit rewinds pos here so the whole
	        	// chunk is saved as left-over data and reparsed later.
	        	pos2 = pos;
	
	        	int bh_len = 1;
	        	int bytesNeeded = 0;
	        	
	        	// Read the BaseHeader
	
	        	switch(data[pos] & 0xC0)
	        	{
	        		case 0x00: // Full Basic Header
	        			bh_len = 12;
	        			break;
	
	        		case 0x40: // 67% size of a full Basic Header
	        			bh_len = 8;
	        			break;
	
	        		case 0x80: // 33% size of a full Basic Header
	        			bh_len = 4;
	        			break;
	
	        		case 0xC0: // One byte header
	        			bh_len = 1;
	        			break;
	
						default:
						{
					        WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.getChars("", -61 + 65)+Integer.toHexString(0xFF & data[pos])+FileChunk.toString(1 - 63, "")+pos);
					        if (!bClosed)
					        {
					        	inc.close();
					        	bClosed = true;
					        }
						}
	
	        	}
	
	        	// Read the channel
	        	int ch = data[pos] & 0x3F;
	        	
	        	// Channel values 0 and 1 mean the id continues in ch+1 more bytes, whose value
	        	// plus 64 is the channel: low bits 0 followed by a byte 0x05 give channel 69.
	        	if (ch < 2) 
	        	{
	            	pos++;
	            	bytesNeeded += (ch+1);
	            	if (pos + bytesNeeded > dataPos + dataLen) 
	            	{
	            		pos = pos2;
	            		break;
	            	}

	        		ch = 64 + BufferUtils.byteArrayToInt(data, pos, bytesNeeded, true);
	        		
	            	// Leaves pos on the last id byte so the shared pos++ below steps past it, as
	            	// it steps past the single header byte otherwise.
	            	pos += bytesNeeded-1;
	        	}

	        	if (lastCh != ch)
	        	{
	        		lastCh = ch;

	        		// reqAMFObjs is indexed by channel number and padded with nulls as needed, so
	        		// channel 69 makes it at least 70 long.
	        		if (ch < reqAMFObjs.size())
	        			obj = (AMFObj)reqAMFObjs.get(ch);
	        		else
	        			obj = null;
		        	
		            if (obj == null) 
		            {
		            	obj = new AMFObj(ch, inc.getObjectEncoding());
		            	while(reqAMFObjs.size() <= ch)
		            		reqAMFObjs.add(null);
		                reqAMFObjs.set(ch, obj);
		            }        		
	        	}
	        	
	        	
	        	// The whole header must be present before any field is read; otherwise pos rewinds
	        	// and parsing stops.
	        	if (pos + bh_len + bytesNeeded > dataPos + dataLen) 
	        	{
	        		pos = pos2;
	        		break;
	        	}
	        	
	        	pos++;
	
	
	        	// Read the timestamp
	    		long tx = -1;
	    		
	        	// Headers of 12, 8 and 4 bytes carry a 3-byte timestamp; the all-ones value
	        	// 16777215 means a 4-byte extended timestamp follows.
	        	if (bh_len >= 4) 
	        	{
	    			tx = BufferUtils.byteArrayToInt(data, pos, 3, false);
	    			if (tx == 16777215)
	    			{
	        			obj.setLongTimecode(true);
	    			}
	    			else
	    			{
	        			obj.setLongTimecode(false);
	    			}
	    			pos += 3;
	        	}
	
	
	        	// Read the message length and type
	    		int ty = 0;
	        	// Only 8- and 12-byte headers carry length and type, and only the 12-byte one
	        	// carries the 4-byte source; smaller headers reuse the values stored on obj.
	        	if (bh_len >= 8) {
	    			int length = BufferUtils.byteArrayToInt(data, pos, 3, false);
	
	        		pos += 3;
	        		
	    			// Set the obj variables
	                obj.setSize(length);
	                
	                ty = data[pos] & 0xFF;
		            obj.setType(ty);

	    			pos += 1;
	
	
	                if (bh_len == 12)
	                {
	        			obj.setSrc(BufferUtils.byteArrayToInt(data, pos, 4, true));
	        			pos += 4;
	                }
	        	}
	        	
	        	
	        	// The flag stays on obj until its message completes, so continuation chunks of an
	        	// extended-timestamp message also carry the 4 extra bytes.
	        	if (obj.isLongTimecode())
	        	{
		        	if (pos + 4 > dataPos + dataLen) 
		        	{
		        		pos = pos2;
		        		break;
		        	}
		        	
	    			tx = BufferUtils.byteArrayToLong(data, pos, 4, false);
	    			obj.setTimecode(tx);
	    			pos += 4;
	        	}
	        	
	        	src = obj.getSrc();
	        	type = obj.getType();       	
	        	int readLen = chunkSize;
	
				// Any header with a timestamp starts a new message, so bytes gathered on this
				// channel for an unfinished one are dropped.
				if (bh_len >= 4)
				{
					obj.clearByteContainer();
				}

				// Bytes still missing from the message; the payload read is the smaller of this
				// and chunkSize: size 300, 256 already held and chunk size 128 give 44.
				int chunkReadSize = obj.getSize() - obj.getByteContainerLevel();

			    if( chunkReadSize < 0 )
			    {
	                WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.toString(247 / 70, "")+chunkReadSize);
				    
			    	if (!bClosed)
			        {
			    		inc.close();
			    		bClosed = true;
			    		break;
			        }
			    	chunkReadSize = 0;
			    }

			    
				if (readLen > chunkReadSize)
					readLen = chunkReadSize;
				
				
	        	// The payload must be wholly present; an incomplete chunk is kept for the next
	        	// call rather than split.
	        	if (pos + readLen > dataPos + dataLen) 
	        	{
	        		pos = pos2;
	        		break;
	        	}

	        	// tx is still -1 only for a 1-byte header, which reuses the channel's stored
	        	// timecode.
	        	if (tx == -1)
	        	{
	        		tx = obj.getTimecode();
	        	}
	        	else
	        	{
		        	if (bh_len < 12 && !obj.isLongTimecode())
		        		obj.setTimecode(tx);
	        	}
				
				// The absolute time changes only on a message's first chunk, not on continuation
				// chunks.
				if (obj.isByteContainerEmpty())
				{
		    		long tcPrev = obj.getAbsTimecode();

		    		if (obj.isLongTimecode())
		    		{
		    			obj.setAbsTimecodeLong(tx);
		    			FileChunk.toString(759 / 126, "");
		    	}
	    		else if (bh_len == 12)
	    		{
		    		// A full-header jump from the bottom of a 24-bit window (low ≤ 250) to near
		    		// its top (≥ 16776966) counts as a small step back: previous 16777316 and tx
		    		// 16777000 give 16777216 - 16777216 + 16777000 = 16777000.
		    		long tcPrevHi = obj.getAbsTimecode() & ~0xFFFFFFL;
		    		long tcPrevLow = obj.getAbsTimecode() & 0xFFFFFF;
	
		    		// Timecode stepped back across a 24-bit boundary
		    		if (tcPrevHi > 0 && tcPrevLow <= 250 && tx >= 16776966)
			        {
		    			long tcNew = tcPrevHi-16777216L+tx;
		    			obj.setAbsTimecodeLong(tcNew);
		    			Base64.getChars("", 46 - -57);
		    			
			            WMSLoggerFactory.getLogger(RequestProcessData.class).warn(Base64.getChars("", -61 + 120)+tcPrevHi+FileChunk.toString(1115 / 199, "")+tcPrevLow+FileChunk.toString(70 - 65, "")+tx+Base64.getChars("", 38 - 29)+tcNew);
			        }
		    		else
		    		{
		    			obj.setAbsTimecodeShort(tx);
		    			if (tcPrev == 0)
		    				obj.setTimecode(tx);
		    			Base64.getChars("", 906 / 148);
		    		}
	    		}
	    		else
	    		{
		    		// 8-, 4- and 1-byte headers add tx as a delta; for a 1-byte header that delta
		    		// is the channel's stored timecode.
		    		obj.incAbsTimecode(tx);
		    		FileChunk.toString(109 - 105, "");
	    		}
		    	}
			    
		    	amfObjChunk = null;
		    	amfObjChunks = null;
	    		boolean byteContainerFull;

	    		// The slice joins the channel's pending chunks, and the message is complete once
	    		// the fill level reaches its size.
	    		obj.addChunk(data, pos, readLen);
				obj.incByteContainerLevel(readLen);

	    		byteContainerFull = obj.isByteContainerFull();
				
				if (byteContainerFull)
				{
					amfObjChunks = obj.getChunks();
					if (amfObjChunks.size() > 0)
						amfObjChunk = amfObjChunks.get(0);

					// Clearing the container and the long-timecode flag readies the channel for
					// its next message.
					obj.clearByteContainer();
					obj.setLongTimecode(false);
				}
	    
		    	
				if (byteContainerFull)
				{
		    		// Types 8, 9, 18 and 15 feed the audio, video and data paths below; messages
		    		// with source 0 are not routed to any stream.
		    		if (type == 8 || type == 9 || type == 18 || type == 15)
					{
		    			// Find the stream
						if (src > 0)
						{
							if (src != streamSrc)
							{
								// A target stream on the connection, when set, takes priority over
								// the per-source lookup.
								stream = ((NetConnection)inc).getTargetStream();
								if (stream == null)
									stream = streams.getStream(inc, src);
							}
	
							if (stream != null)
							{
								streamSrc = src;
								int chSize = obj.getSize();
				    			if (type == 8)
				    			{
									stream.setAudioSize(chSize);
									stream.setAudioTC(obj.getAbsTimecode());
									stream.startAudioPacket();
		
									for(AMFObjChunk tmpChunk :amfObjChunks)
									{
										stream.addAudioData(tmpChunk.buffer, tmpChunk.offset, tmpChunk.len);
										((NetConnection)inc).incrementMediaInBytes(tmpChunk.len);
									}
				    			}
	
				    			if (type == 9)
				    			{
									stream.setVideoSize(chSize);
									stream.setVideoTC(obj.getAbsTimecode());
									stream.startVideoPacket();
					
									for(AMFObjChunk tmpChunk :amfObjChunks)
									{
										stream.addVideoData(tmpChunk.buffer, tmpChunk.offset, tmpChunk.len);
										((NetConnection)inc).incrementMediaInBytes(tmpChunk.len);;
									}
				    			}
				    			
				    			if (type == 18 || type == 15)
				    			{
									stream.setDataType(type);
									stream.setDataSize(chSize);
									stream.setDataTC(obj.getAbsTimecode());
									stream.startDataPacket();
		
									for(AMFObjChunk tmpChunk :amfObjChunks)
									{
										stream.addDataData(tmpChunk.buffer, tmpChunk.offset, tmpChunk.len);
										((NetConnection)inc).incrementMediaInBytes(tmpChunk.len);;
									}
				    			}
							}
							else
								streamSrc = -1;
						}
					}
		
					if (type == 8 || type == 9)
					{
						// Audio and video were handled above
					}
					else if (type == 1) 
					{
						if (amfObjChunk != null)
						{
							// The payload's leading integer gives the new chunk size; zero or
							// negative values keep the current one.
							int newChunkSize = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset);
							if (newChunkSize > 0)
								chunkSize = newChunkSize;
						}
						inc.setReceiveChunkSize(chunkSize);
						
						WMSLoggerFactory.getLogger(RequestProcessData.class).debug(FileChunk.toString(214 / 32, "")+chunkSize);
					} 
					else if (type == 3) 
					{
						int acknowledgementWindow = 0;
						if (amfObjChunk != null)
							acknowledgementWindow = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset);
					} 
					else if (type == 4) 
					{
						// User control payloads start with a 2-byte event type, followed by a
						// 4-byte stream id at offset 2.
						int eventType = 0;
						if (amfObjChunk != null)
							eventType = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset, 2);
						
						if (eventType == 3)
						{
							int streamId = 0;
							int pingUpTime = 0;
							if (amfObjChunk != null)
							{
								streamId = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset+2, 4);
								pingUpTime = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset+6, 4);
							}
							
							// Builds a reply holding a string item, 0.0, an empty item and the
							// value read at offset 6, and processes it at once as a type 20
							// message on this channel and stream.
							AMFDataList amfDataList = new AMFDataList();
				    		amfDataList.add(new AMFDataItem(Base64.getChars("", 687 / 141)));
				    		amfDataList.add(new AMFDataItem(0.0));
				    		amfDataList.add(new AMFDataItem());
				    		amfDataList.add(new AMFDataItem((double)pingUpTime));
							byte [] responseBytes = amfDataList.serialize();
	
							RequestFunction rf = new RequestFunction();
							rf.setSize(responseBytes.length);
							rf.setSrc(streamId);
							rf.setType(20);
							rf.setTimecode(obj.getAbsTimecode());
							rf.setWmsNumber(ch);
							rf.addData(responseBytes, 0, responseBytes.length);
							
							List responseList = new ArrayList();
							responseList.add(rf);
							NetConnectionProcessFunctions.processFunctions(inc, responseList);
						}
						else if (eventType == 6)
						{
							int streamId = 0;
							if (amfObjChunk != null)
								streamId = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset+2, 4);
							
							byte [] responseBytes = {};

							// Queues a response with no bytes on the connection's response list.
							ResponseFunction responseFunction = new ResponseFunction(inc);
							responseFunction.addBytes(responseBytes);
							inc.getRespFunctions().add(responseFunction);
						}
						else if (eventType == 7)
						{
		    				// Ping response
							int pongt = 0;
							// The 4-byte value at offset 2 goes to handlePingResult with success
							// true.
							if (amfObjChunk != null)
								pongt = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset+2, 4);
	
		    				inc.handlePingResult(pongt, true);
						}
						 
					} 
					else if (type == 20 || (type == 17 || type == 18 || type == 15 || type == 19) || type == 16)
					{
						boolean bCreate;
	
						// These types become RequestFunctions; because the message is already
						// complete here, a new function is built, registered under its channel,
						// filled from every chunk, processed at once, then removed from functions
						// and partialFunctions1.
						requestFunction = (RequestFunction)partialFunctions1.get(new Integer(ch));
		
		                // An empty command message closes the connection and stops parsing.
		                if (obj.getSize() <= 0)
		                {
		                    WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(FileChunk.toString(-11 - 61, "")+type+FileChunk.toString(1339 / 202, "")+obj.getSize());
		                    
		                    if (!bClosed)
		    		        {
		                    	inc.close();
		                        bClosed = true;
		                        break;
		    		        }
		                }
	
	
						bCreate = requestFunction == null;
		
						if (!bCreate)
							bCreate = true;
						
						if (bCreate)
						{
							requestFunction = new RequestFunction();
							requestFunction.setSize(obj.getSize());
							requestFunction.setSrc(obj.getSrc());
							requestFunction.setType(type);
							requestFunction.setTimecode(obj.getAbsTimecode());
							requestFunction.setWmsNumber(ch);

							partialFunctions1.put(new Integer(ch), requestFunction);
							
							if (obj.getSize() > 0)
								functions.add(requestFunction); 
						}
		
						if (requestFunction != null)
						{
							for(AMFObjChunk tmpChunk :amfObjChunks)
							{
								requestFunction.addData(tmpChunk.buffer, tmpChunk.offset, tmpChunk.len);
							}

							if (byteContainerFull)
							{
							    List x = new ArrayList();
							    x.add(requestFunction);
								NetConnectionProcessFunctions.processFunctions(inc, x);
		
								functions.remove(requestFunction);
								partialFunctions1.remove(new Integer(ch));
							}
							
						}
						else
						{
			                WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.getChars("", 39 - -7));
						}
					}
		        }
		    	
				// Steps past the payload; the loop continues while unparsed bytes remain before
				// the end.
				pos += readLen;
	        }
	        while (pos < dataPos + dataLen); 
			
	    	// A chunk stopped short: with end 200 and pos 190, 10 bytes are kept on inc and
	    	// prepended on the next call.
	    	if (pos < dataPos+dataLen)
	        	inc.setLeftOverData(data, pos, dataPos+dataLen-pos);
	    	
	        // Functions still marked partial move to inc under their channel number and leave the
	        // list, so only complete ones stay for the caller.
	        Iterator it = functions.iterator();
	        while(it.hasNext())
	        {
	        	requestFunction = (RequestFunction)it.next();
	        	if (requestFunction.isPartial())
	        	{
		        	inc.addPartialFunction(new Integer(requestFunction.getWmsNumber()), requestFunction);
		        	it.remove();
	        	}
	        }
		}
		catch(Exception ex)
		{
			// Any exception is logged and its stack trace printed, and it is not rethrown.
			WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.getChars("", 52 + 19)+ex.toString());
			ex.printStackTrace();
		} finally {
			// buf is released even on error, so callers must not use it after this returns.
			buf.release();
		}
    }
}
