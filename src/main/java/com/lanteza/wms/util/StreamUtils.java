/*
 * Static helpers that measure a stored stream's length and bitrate through a media reader, write
 * one message as a chunked header plus payload, and load stream definitions from an XML file. The
 * length and bitrate methods either take a live IMediaStream or build a disconnected stream from a
 * name. They then ask MediaReaderFactory for a reader matching the extension, open it under the
 * application's storage path, read its duration and byte count, and close it. directOutput and
 * packetOutput share the caller's header buffer and AMFObj, whose stored stream id, size, type,
 * timecode and new flag carry state from one message on a channel to the next.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;

import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StreamUtils
{
	public StreamUtils()
	{
	}
	
	/**
	 * Picks a reader by the stream's own extension, opens it at the application's stream storage
	 * path and turns its millisecond duration into seconds, so 90500 ms gives 90.5. Returns 0.0
	 * when no reader matches the extension or an exception is thrown before the duration is read.
	 */
	public static double getStreamLength(IMediaStream stream)
	{
		double streamLength = 0.0;
		
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String streamName = stream.getName();

		try
		{
			IMediaReader mr = MediaReaderFactory.getInstance(appInstance,appInstance.getVHost().getMediaReaders(),stream.getExt());
			if (mr != null)
			{
				String wmsStreamPath = appInstance.getStreamStoragePath();
				
				mr.init(appInstance,stream,stream.getExt(),wmsStreamPath,stream.getName());
				streamLength = (double)mr.getDuration()/1000.0;
				mr.close();
			}			
		}
		catch (Exception e)
		{
			// Errors are only logged, with the application instance and stream name attached; the
			// caller gets the value reached so far, which is 0.0 unless only close failed.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.getChars("",459/137)+appInstance+""+streamName+FileChunk.toString(1234/221,"")+e.toString());
		}
	
		return streamLength;
	}
	
	/**
	 * Bitrate in bits per second is the reader's byte length times 8 over its duration in seconds,
	 * so 1,000,000 bytes over 8.0 s gives 1,000,000.
	 */
	public static double getStreamBitrate(IMediaStream stream)
	{
		double streamBitrate = 0.0;
		
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String streamName = stream.getName();

		try
		{
			IMediaReader mr = MediaReaderFactory.getInstance(appInstance,appInstance.getVHost().getMediaReaders(),stream.getExt());
			if (mr != null)
			{
				String wmsStreamPath = appInstance.getStreamStoragePath();
				
				mr.init(appInstance,stream,stream.getExt(),wmsStreamPath,stream.getName());
				double streamLength = (double)mr.getDuration()/1000.0;
				long bytesRead = mr.getLength();
				// A zero duration leaves the result at 0.0 instead of dividing by zero, which
				// would give infinity or NaN.
				if (streamLength != 0)
				{
					streamBitrate = (bytesRead * 8.0) / streamLength;
				}
				mr.close();
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.toString(76-57,"")+appInstance+""+streamName+FileChunk.toString(49-30,"")+e.toString());
		}
	
		return streamBitrate;
	}

	/**
	 * Name-only variant: splits the extension off the name with ModuleUtils.decodeStreamExtension,
	 * starting from a default extension. It then measures duration as the IMediaStream overload
	 * does, but through a disconnected stream object it builds itself.
	 */
	public static double getStreamLength(IApplicationInstance appInstance,String streamName)
	{
		double streamLength = 0.0;
		
		String fileExt = FileChunk.toString(95+100,"");
		String fileName = streamName;
		String path = "";
		// parts[0] is the bare name and parts[1] the extension that chooses the reader.
		String []parts = ModuleUtils.decodeStreamExtension(fileName,fileExt);
		fileName = parts[0];
		fileExt = parts[1];

		// Names containing this marker keep their full form; no path is split off them.
		boolean hasMediaCasterPrefix = fileName.indexOf(Base64.getChars("",369/77)) >= 0;
		
		if (!hasMediaCasterPrefix)
		{
			int pathIndex = fileName.indexOf("");
			if (pathIndex >= 0)
			{
				path = fileName.substring(pathIndex+1);
				fileName = fileName.substring(0,pathIndex);
			}		
		}

		String streamNameBase = null;
		
		try
		{
			IMediaReader mr = MediaReaderFactory.getInstance(appInstance,appInstance.getVHost().getMediaReaders(),fileExt);
			if (mr != null)
			{
				MediaStreamMap streams = appInstance.getStreams();
				// The reader's init needs a stream. A MediaStreamDisconnected, initialised on the
				// application's stream map with fresh properties, carries the name, extension and
				// path to it.
				IMediaStream tmpstream = new MediaStreamDisconnected();
				tmpstream.init(streams,0,new WMSProperties());				
				tmpstream.setName(fileName,streamNameBase,fileExt,path,0, -1, 1);
				String wmsStreamPath = appInstance.getStreamStoragePath();
				
				mr.init(appInstance,tmpstream,fileExt,wmsStreamPath,fileName);
				streamLength = (double)mr.getDuration()/1000.0;
				
				mr.close();
			}			
		}
		catch (Exception e)
		{
			// Logged with the parsed file name rather than the raw streamName passed in; the
			// method still returns the value reached so far.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.getChars("",127-84)+appInstance+""+fileName+FileChunk.toString(132/34,"")+e.toString());
		}

		return streamLength;
	}
		
	/**
	 * Same name parsing and disconnected stream as the name-based getStreamLength, combined with
	 * the bytes-times-8-over-seconds arithmetic of the IMediaStream getStreamBitrate.
	 */
	public static double getStreamBitrate(IApplicationInstance appInstance,String streamName)
	{
		double streamBitrate = 0.0;
		
		String fileExt = Base64.getChars("",23*37);
		String fileName = streamName;
		String path = "";
		String []parts = ModuleUtils.decodeStreamExtension(fileName,fileExt);
		fileName = parts[0];
		fileExt = parts[1];

		boolean hasMediaCasterPrefix = fileName.indexOf(Base64.getChars("",1086/165)) >= 0;
		
		if (!hasMediaCasterPrefix)
		{
			int pathIndex = fileName.indexOf("");
			if (pathIndex >= 0)
			{
				path = fileName.substring(pathIndex+1);
				fileName = fileName.substring(0,pathIndex);
			}		
		}
		
		String streamNameBase = null;
			
		try
		{
			IMediaReader mr = MediaReaderFactory.getInstance(appInstance,appInstance.getVHost().getMediaReaders(),fileExt);
			if (mr != null)
			{
				MediaStreamMap streams = appInstance.getStreams();
				IMediaStream tmpstream = new MediaStreamDisconnected();
				tmpstream.init(streams,0,new WMSProperties());				
				tmpstream.setName(fileName,streamNameBase,fileExt,path,0, -1, 1);
				String wmsStreamPath = appInstance.getStreamStoragePath();
				
				mr.init(appInstance,tmpstream,fileExt,wmsStreamPath,fileName);
				double streamLength = (double)mr.getDuration()/1000.0;
				long bytesRead = mr.getLength();
				if (streamLength != 0 )
				{
					streamBitrate = (bytesRead * 8.0) / streamLength;
				}
				
				mr.close();
				
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.getChars("",27*33)+appInstance+""+fileName+Base64.getChars("",59-(-23))+e.toString());
		}
	
		return streamBitrate;
	}
	
	/**
	 * Writes one message as a header followed by its payload, split into chunks of at most
	 * chunkSize bytes, and returns the number of bytes written. offsets holds type, length and
	 * timecode at indexes 0, 1 and 2, and the payload is read from src starting at index 0. header
	 * must hold at least 12 bytes and serves as scratch space. Any exception is logged and the
	 * count written up to that point is returned.
	 */
	public static int directOutput(byte []src,int []offsets,boolean skipTimecode,int dts,OutputStream out,AMFObj amfObj,byte []header,int chunkSize)
	{
		int outCount = 0;
		
		try
		{
			// The mask treats the int as an unsigned 32-bit value, so -1 becomes 4294967295 and
			// takes the extended-timecode branch below.
			long timecode = (long)offsets[2] & 0xffffffffL;
			int length = offsets[1];
			int type = offsets[0];
			int channel = amfObj.getId();

			// A caller-forced or first-use header carries the stream id. The flag is cleared at
			// once, so later messages with the same id on this AMFObj send a shorter header.
			boolean newHeader = skipTimecode|amfObj.isNew();
			amfObj.setNew(false);
			int headerSize = 1;

			header[0] = (byte)(0xff & channel);

			// The stream id goes into bytes 8 to 11, low byte first, unlike the big-endian length
			// and timecode fields. It is sent only when the header is new or the id has changed.
			if (newHeader || amfObj.getSrc() != dts)
			{
				header[8] = (byte)(0xff & dts);
				header[9] = (byte)(0xff & dts >> 8);
				header[10] = (byte)(0xff & dts >> 16);
				header[11] = (byte)(0xff & dts >> 24);
				amfObj.setSrc(dts);
				headerSize+=4;
				newHeader = true;
			}
			
			if (newHeader || amfObj.getSize() != length)
			{				
			}

			// The 24-bit length goes big-endian into bytes 4 to 6 and the type into byte 7. Both
			// are always sent, so headerSize grows by 4 every time.
			header[4] = (byte)(0xff & length >> 16);
			header[5] = (byte)(0xff & length >> 8);
			header[6] = (byte)(0xff & length);
			header[7] = (byte)type;
			
			amfObj.setSize(length);
			amfObj.setType(type);
			
			headerSize+=4;

			// the timecode field is always written
			boolean writeTimecode = true;
			boolean extraTime = false;
			
			// The 24-bit timecode fills bytes 1 to 3. A value of 0xffffff or more writes 0xffffff
			// there and sets extraTime, so the full 32-bit value follows the header and every
			// continuation header. A header with the stream id comes to 1+4+4+3 = 12 bytes, and
			// one without it comes to 1+4+3 = 8.
			if (writeTimecode || amfObj.getTimecode() != timecode)
			{
				if (timecode >= 0xffffff)
				{
					extraTime = true;
					header[1] = (byte)0xff;
					header[2] = (byte)0xff;
					header[3] = (byte)0xff;
				}
				else
				{
					header[1] = (byte)(0xff & timecode >> 16);
					header[2] = (byte)(0xff & timecode >> 8);
					header[3] = (byte)(0xff & timecode);
				}
				amfObj.setTimecode(timecode);
				headerSize+=3;
				newHeader = true;
			}
			
			// Debug-only logging of the computed size, at info level above 4 bytes and at error
			// level otherwise.
			if (AMFObj.AMFDEBUGHEADERSIZE)
			{
				String line = Base64.getChars("",1024/173) + headerSize;
				if (headerSize>4)
					WMSLoggerFactory.getLogger(null).info(line);
				else
					WMSLoggerFactory.getLogger(null).error(line);
			}
			
			byte[] aheader = null;
			
			// Channels 64 and up need a two-byte basic header: a format byte with zero low bits,
			// then the channel minus 64, so channel 70 sends 6 in the second byte. The header that
			// follows starts at header[1], and outCount adds one for the extra byte.
			if (channel >= 64)
			{
				aheader = new byte[2];
				// The top two bits encode the header form: 0xc0 for 1 byte, 0x80 for 4, 0x40 for 8
				// and 0x00 for the full 12.
				switch (headerSize)
				{
					case 1:
						aheader[0] = (byte)0xc0;										
						break;
					case 4:
						aheader[0] = (byte)0x80;										
						break;
					case 8:
						aheader[0] = (byte)0x40;										
						break;
					case 12:
						aheader[0] = (byte)0x00;										
						break;
				}
				aheader[1] = (byte)((channel-64) & 0xff);										
				out.write(aheader,0,2);
				out.write(header,1,(int)headerSize-1);
				outCount+=(headerSize+1);
			}
			else
			{
				// Below 64 the channel fits in the low six bits of header[0], so the format bits
				// are ORed into it and the whole header goes out in one write.
				switch (headerSize)
				{
					case 1:
						header[0] |= (byte)0xc0;										
						break;
					case 4:
						header[0] |= (byte)0x80;										
						break;
					case 8:
						header[0] |= (byte)0x40;										
						break;
					case 12:
						break;
				}
				out.write(header,0,(int)headerSize);
				outCount+=headerSize;
			}
			
			// write 4byte timecode for extended timecodes
			if (extraTime)
			{
				// The message header has already been written, so bytes 0 to 3 of the buffer can
				// be reused for the 32-bit timecode.
				header[0] = (byte)(0xff & timecode >> 24);
				header[1] = (byte)(0xff & timecode >> 16);
				header[2] = (byte)(0xff & timecode >> 8);
				header[3] = (byte)(0xff & timecode);
				out.write(header,0,4);
				outCount+=4;
			}
			
			// The first chunk follows the header directly, and each later chunk gets a
			// continuation header of one byte, or two for channels 64 and up. For example, length
			// 300 with chunkSize 128 writes 128, 128 and 44 bytes with two continuation headers.
			// chunkSize must be positive, or pos never advances.
			if (length > 0)
			{												
				int pos = 0;
				int count = length;
				
				do
				{
					if (pos>0)
					{
						// write next chunk header for each chunk after the first chunk
						if (channel >= 64)
						{
							// 0xc0 marks a continuation header that reuses every field of the
							// previous header.
							header[0] = (byte)0xc0;
							header[1] = (byte)((channel-64) & 0xff);
							out.write(header,0,2);
							outCount+=2;
						}
						else
						{
							header[0] = (byte)(0xc0 | (0xff&channel));
							out.write(header,0,1);
							outCount++;
						}
						
						// write 4byte timecode for extended timecodes for each chunk after the first chunk
						if (extraTime)
						{
							header[0] = (byte)(0xff & timecode >> 24);
							header[1] = (byte)(0xff & timecode >> 16);
							header[2] = (byte)(0xff & timecode >> 8);
							header[3] = (byte)(0xff & timecode);
							out.write(header,0,4);
							outCount+=4;
						}
					}
					
					// The last chunk is trimmed to the bytes that remain.
					int chunkReadSize = chunkSize;
					if (chunkReadSize > (count-pos))
						chunkReadSize = (count-pos);
											
					out.write(src,pos,chunkReadSize);
					
					pos+=chunkReadSize;
					outCount+=chunkReadSize;
				} while (pos != count);
			}			
		}
		catch (Exception e)
		{
			// The error is logged and the stack trace printed; the partial byte count is still
			// returned.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.toString(59*31,"")+e.toString());
			e.printStackTrace();
		}

		return outCount;
	}

	/**
	 * Convenience form that uses the reference writer whenever out supports it.
	 */
	public static int packetOutput(OutputStream out, IMediaStream stream, AMFPacket packet, long absTimecode, AMFObj amfObj,byte []header,int chunkSize)
	{
		return packetOutput(out,stream,packet,absTimecode,amfObj,header,chunkSize,true);
	}
	
	/**
	 * Works like directOutput, but takes the payload and type from the packet and the stream id
	 * from the stream, and sends each timecode relative to the previous message on this AMFObj.
	 * When useByteArrayWriteRef is set and out implements IFasterByteArrayWriteReference, every
	 * write goes through that interface's four-argument write instead of the OutputStream methods.
	 */
	public static int packetOutput(OutputStream out, IMediaStream stream, AMFPacket packet, long absTimecode, AMFObj amfObj,byte []header,int chunkSize,boolean useByteArrayWriteRef)
	{
		int outCount = 0;
		
		try
		{
			byte []src = packet.getData();
			int channel = amfObj.getId();
			int dts = stream.getSrc();
			// A packet with no data is sent as a header with length 0 and no payload.
			int length = (src != null)?src.length:0;
			int pts = packet.getType();

			boolean forceNewHeader = amfObj.isNew();
			
			IFasterByteArrayWriteReference outf = null;
			if (useByteArrayWriteRef)
			{
				if (out instanceof IFasterByteArrayWriteReference)
					outf = (IFasterByteArrayWriteReference)out;
			}
			
			// A timecode earlier than the last one sent on this channel cannot be sent as a
			// positive delta, so the header falls back to an absolute timecode.
			if (!forceNewHeader)
				forceNewHeader = absTimecode < amfObj.getAbsTimecode();
			
			// For example, a previous absolute timecode of 1000 and a new one of 1040 send 40,
			// while a new 900 forces a new header and sends 900. The absolute value is stored
			// either way for the next call.
			long timecode = forceNewHeader?absTimecode:(absTimecode-amfObj.getAbsTimecode());
			amfObj.setAbsTimecodeLong(absTimecode);
			
			boolean newHeader = forceNewHeader;
			amfObj.setNew(false);
			
			int headerSize = 1;

			header[0] = (byte)(0xff & channel);

			if (newHeader || amfObj.getSrc() != dts)
			{
				header[8] = (byte)(0xff & dts);
				header[9] = (byte)(0xff & dts >> 8);
				header[10] = (byte)(0xff & dts >> 16);
				header[11] = (byte)(0xff & dts >> 24);
				amfObj.setSrc(dts);
				headerSize+=4;
				newHeader = true;
			}
			
			if (newHeader || amfObj.getSize() != length)
			{				
			}

			header[4] = (byte)(0xff & length >> 16);
			header[5] = (byte)(0xff & length >> 8);
			header[6] = (byte)(0xff & length);
			header[7] = (byte)pts;
			
			amfObj.setSize(length);
			amfObj.setType(pts);
			
			headerSize+=4;

			// the timecode field is always written
			boolean writeTimecode = true;
			boolean extraTime = false;
			
			if (writeTimecode || amfObj.getTimecode() != timecode || amfObj.isLastSentAbsTimecode())
			{
				// Only the low 24 bits are sent, so 0x1000005 goes out as 5, and a value of
				// exactly 0xffffff is sent as 0.
				long timecodeBytes = (0xffffffL & timecode);
				if (timecodeBytes == 0xffffff)
					timecodeBytes = 0;
				
				header[1] = (byte)(0xff & timecodeBytes >> 16);
				header[2] = (byte)(0xff & timecodeBytes >> 8);
				header[3] = (byte)(0xff & timecodeBytes);
				
				// The stored timecode is 0 after an absolute header and otherwise the delta just
				// sent.
				amfObj.setTimecode(forceNewHeader?0:timecode);
				headerSize+=3;
				newHeader = true;
			}
						
			if (AMFObj.AMFDEBUGHEADERSIZE)
			{
				String line = Base64.getChars("",23-(-10)) + headerSize;
				if (headerSize>4)
					WMSLoggerFactory.getLogger(null).info(line);
				else
					WMSLoggerFactory.getLogger(null).error(line);
			}
			
			// Records whether this message carried an absolute timecode.
			amfObj.setLastSentAbsTimecode(forceNewHeader);
		
			if (channel >= 64)
			{
				int chunkId = channel - 64;
				// Ids from 0 to 255, which are channels 64 to 319, take one extra byte. Larger ids
				// take two, low byte first, with the first byte's low bits set to 1. For example,
				// channel 400 with a 12-byte header gives chunkId 336 and the bytes 0x01, 0x50,
				// 0x01.
				int chunkIdLen = chunkId>255?3:2;

				byte[] aheader = new byte[chunkIdLen];
				
				switch (headerSize)
				{
					case 1:
						aheader[0] = (byte)(0xc0 + (chunkIdLen - 2));										
						break;
					case 4:
						aheader[0] = (byte)(0x80 + (chunkIdLen - 2));										
						break;
					case 8:
						aheader[0] = (byte)(0x40 + (chunkIdLen - 2));										
						break;
					case 12:
						aheader[0] = (byte)(0 + (chunkIdLen - 2));										
						break;
				}
				aheader[1] = (byte)(0xFF & chunkId);
				
				// add chunk ID byte 3
				if (chunkIdLen==3)
					aheader[2] = (byte)(0xFF & (chunkId>>8));
				
				// Header slices go to the reference writer in new arrays of exactly their length,
				// not as the shared header buffer, which is overwritten for later chunk headers.
				if (outf != null)
				{
					outf.write(aheader,0,chunkIdLen,true);
					byte[] packetHeader = new byte[(int)headerSize-1];
					System.arraycopy(header,1,packetHeader,0,(int)headerSize-1);
					outf.write(packetHeader,0,packetHeader.length,true);
				}		
				else
				{
					out.write(aheader,0,chunkIdLen);
					out.write(header,1,(int)headerSize-1);
				}		
					
				// Counts the basic-header bytes plus the header bytes from header[1] onward.
				outCount+=(headerSize+aheader.length-1);
			}
			else
			{
				switch (headerSize)
				{
					case 1:
						header[0] |= (byte)0xc0;										
						break;
					case 4:
						header[0] |= (byte)0x80;										
						break;
					case 8:
						header[0] |= (byte)0x40;										
						break;
					case 12:
						break;
				}
				if (outf != null)
				{
					byte[] packetHeader = new byte[(int)headerSize];
					System.arraycopy(header, 0, packetHeader, 0, (int)headerSize); 
					outf.write(packetHeader, 0, packetHeader.length, true);
				}
				else
					out.write(header,0,(int)headerSize);
				outCount+=headerSize;
			}
			
			// write 4byte timecode for extended timecodes
			if (extraTime)
			{
				header[0] = (byte)(0xff & timecode >> 24);
				header[1] = (byte)(0xff & timecode >> 16);
				header[2] = (byte)(0xff & timecode >> 8);
				header[3] = (byte)(0xff & timecode);
				if (outf != null)
				{
					byte[] packetHeader = new byte[4];
					System.arraycopy(header,0,packetHeader,0,4);
					outf.write(packetHeader,0,packetHeader.length,true);
				}
				else
					out.write(header,0,4);
				outCount=4;
			}
			
			if (length > 0)
			{												
				// A payload that fits in one chunk is written in a single call with no
				// continuation header.
				if (length <= chunkSize)
				{
					if (outf != null)
					{
						outf.write(src,0,length,true);
					}
					else
						out.write(src,0,length);

					outCount+=length;
				}
				else
				{
					// The multi-chunk path mirrors directOutput, adding the three-byte
					// continuation form for channel ids above 319.
					int pos = 0;
					int count = src.length;
										
					int chunkReadSize;
					
					do
					{
						if (pos>0)
						{
							// write next chunk header for each chunk after the first chunk
							
							if (channel >= 64)
							{
								int chunkId = channel - 64;
								int chunkIdLen = chunkId>255?3:2;

								header[0] = (byte)(0xc0 + (chunkIdLen - 2));
								header[1] = (byte)(0xFF & chunkId);
								
								// add chunk ID byte 3
								if (chunkIdLen==3)
									header[2] = (byte)(0xFF & (chunkId>>8));
								
								if (outf != null)
								{
									byte[] tmpHeader = new byte[chunkIdLen];
									System.arraycopy(header,0,tmpHeader,0,chunkIdLen);
									outf.write(tmpHeader,0,tmpHeader.length,true);
								}
								else
									out.write(header,0,chunkIdLen);
								outCount+=chunkIdLen;
							}
							else
							{
								header[0] = (byte)(0xc0 | (0xff&channel));
								if (outf != null)
								{
									byte[] tmpHeader = new byte[1];
									System.arraycopy(header,0,tmpHeader,0,1);
									outf.write(tmpHeader,0,tmpHeader.length,true);
								}
								else
									out.write(header,0,1);
								outCount++;
							}
							
							// write 4byte timecode for extended timecodes for each chunk after the first chunk
							if (extraTime)
							{
								header[0] = (byte)(0xff & timecode >> 24);
								header[1] = (byte)(0xff & timecode >> 16);
								header[2] = (byte)(0xff & timecode >> 8);
								header[3] = (byte)(0xff & timecode);
								if (outf != null)
								{
									byte[] tmpHeader = new byte[4];
									System.arraycopy(header,0,tmpHeader,0,4);
									outf.write(tmpHeader,0,tmpHeader.length,true);
								}
								else
									out.write(header,0,4);
								outCount=4;
							}
						}
	
						chunkReadSize = chunkSize;
						if (chunkReadSize > (count-pos))
							chunkReadSize = (count-pos);
						
						if (outf != null)
						{
							outf.write(src,pos,chunkReadSize,true);
						}
						else
							out.write(src,pos,chunkReadSize);
						
						pos+=chunkReadSize;
						outCount+=chunkReadSize;
	
					} while (pos != count);
				}
			}			
		}
		catch (Exception e)
		{
			// The error is logged and the stack trace printed; the byte count reached so far is
			// returned.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.toString(405/127,"")+e.toString());
			e.printStackTrace();
		}

		return outCount;
	}

	/**
	 * Parses configFilePath with external general and parameter entities turned off. For each node
	 * the first XPath query matches, it builds a StreamItem from three child elements found by tag
	 * and stores it in the StreamList's stream definitions under its name. Nodes missing any of
	 * the three elements are skipped without a log entry. Parse or XPath failures are logged and
	 * printed, and entries already added stay in place.
	 */
	public static void loadConfigFile(StreamList streamList,String configFilePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.getChars("",1-(-60))+configFilePath);
		
		try
		{
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document document = documentBuilderFactory.newDocumentBuilder().parse(configFilePath);
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			
			String Query		  = FileChunk.toString(11*41,"");
			String ConfigQuery	  = Base64.getChars("",-85+121);
			
			if (document != null)
			{
				Element documentElement = document.getDocumentElement();
				
				// Both queries are compiled once; the second is evaluated relative to each matched
				// definition node, not the document root.
				XPathExpression streamdefsQuery = xPath.compile(Query);
				XPathExpression streamConfigQuery = xPath.compile(ConfigQuery);
	
				NodeList streamdefNodes = (NodeList) streamdefsQuery.evaluate(documentElement, XPathConstants.NODESET);
				if (streamdefNodes != null)
				{
					for (int i=0; i<streamdefNodes.getLength(); i++)
					{
						Node streamdefNode = streamdefNodes.item(i);
						Element streamdefElem = (Element)streamdefNode ;
						Node streamNameNode = XMLUtils.getNodeByTagName(streamdefElem, FileChunk.toString(634/158,""));
						Node streamTypeNode = XMLUtils.getNodeByTagName(streamdefElem, FileChunk.toString(27*3,""));
						Node streamSrcNode = XMLUtils.getNodeByTagName(streamdefElem, FileChunk.toString(708/145,""));
						if (streamNameNode != null && streamTypeNode != null && streamSrcNode != null)
						{
							String streamName = XMLUtils.getNodeValue(streamNameNode);
							String streamType = XMLUtils.getNodeValue(streamTypeNode);
							String streamSrc  = XMLUtils.getNodeValue(streamSrcNode);
							
							// A source equal to this value, ignoring case, is stored as null.
							if (streamSrc.compareToIgnoreCase(FileChunk.toString(398/78,""))==0)
								streamSrc = null;
							StreamItem streamItem = new StreamItem(streamName,streamType,streamSrc);
							streamList.getStreamDefs().put(streamName, streamItem);
							
							// The description element is optional; when present, its text is set
							// on the item.
							Element streamdefDescripElem  = (Element)XMLUtils.getNodeByTagName(streamdefElem, Base64.getChars("",-44-40));
							if (streamdefDescripElem != null)
								streamItem.setDescription(XMLUtils.getNodeValue(streamdefDescripElem));
							
							WMSProperties props = streamItem.getProperties();
							NodeList streamConfigNodes = (NodeList) streamConfigQuery.evaluate(streamdefNode, XPathConstants.NODESET);
							if (streamConfigNodes != null)
							{
								// The matched config nodes are loaded into the item's own
								// WMSProperties.
								XMLUtils.loadConfigProperies(streamConfigNodes,props);
							}
							
							WMSLoggerFactory.getLogger(StreamUtils.class).debug(streamItem.toString());
						}
					}
				}
				else
				{
					// Reached only when the query returns no node set; the message names the file
					// and the query.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.toString(77+25,"")+configFilePath+FileChunk.toString(60-(-25),"")+Query+FileChunk.toString(512/90,""));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.getChars("",-58-54)+configFilePath+FileChunk.toString(11*41,"")+e.toString());
			e.printStackTrace();
		}		
	}
	
}
