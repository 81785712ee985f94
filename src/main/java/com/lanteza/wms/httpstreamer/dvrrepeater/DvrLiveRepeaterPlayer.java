/*
 * Acts as a live player that repeats a DVR stream: each call to the output-stream play method
 * pulls repeater items from the stream's DVR stream manager and writes them to the client as
 * chunked messages. init reads DVR properties and checks whether the repeater also has a
 * packetizer, in which case the first play locks the repeater streams and close releases them.
 * play tracks the packetizer id and next item sequence across calls and sends a heartbeat when
 * idle. sendRepeaterItems serializes each item and packetOutput frames it, using the AMF base
 * object as per-chunk-stream header state that persists between messages.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DvrLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<DvrLiveRepeaterPlayer> logClass = DvrLiveRepeaterPlayer.class;
	
	private boolean debugEnabled = false;
	private IMediaStream mediaStream = null;
	private String liveStreamPacketizerName = null;
	private String liveStreamRepeaterName = null;
	
	/**
	 * Sequence of the next repeater item to request; reset to -1 when the packetizer changes,
	 * otherwise set to the last sent item's sequence plus one.
	 */
	private long nextSequence = -1;
	
	/**
	 * Scratch space for chunk headers; packetOutput writes header bytes at indices 0 through 11,
	 * so it must hold at least 12 bytes.
	 */
	private byte[] workBuffer = null;
	private int sendChunkSize = 0;
	/**
	 * Stays -1 until the first successful fetch, so the first pass always counts as a packetizer
	 * change.
	 */
	private int lastPacketizerId = -1;
	
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	/**
	 * Computed once in init; decides whether the first play locks the repeater streams.
	 */
	private boolean hasPacketizerInRepeater = false;

	private IApplicationInstance appInstance = null;
	private boolean firstPlay = true;
	/**
	 * Warning flags make each warning log once; a successful pass re-arms both.
	 */
	private boolean warnNoPacketizer = true;
	private boolean warnEncryption = true;
	
	/**
	 * Milliseconds of silence before a heartbeat item is sent; zero or less disables heartbeats.
	 */
	private int heartBeatInterval = 4000;
	/**
	 * Stays -1 until something is sent, so no heartbeat goes out before the first real send.
	 */
	private long lastSendTime = -1;
	
	@Override
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		super.init(stream, streamMap);
		
		this.mediaStream = stream;
		this.liveStreamPacketizerName = mediaStream.getLiveStreamPacketizer();
		this.liveStreamRepeaterName = mediaStream.getLiveStreamRepeater();

		appInstance = streamMap.getAppInstance();
		WMSProperties props = appInstance.getDvrProperties();
		
		// The current field values serve as defaults when the DVR properties lack these keys.
		heartBeatInterval = props.getPropertyInt(Base64.getChars("", 183), heartBeatInterval);
		debugEnabled = props.getPropertyBoolean(Base64.getChars("", -1), debugEnabled);
		
		// True when the repeater name also names a live stream packetizer in this application
		// instance.
		hasPacketizerInRepeater = appInstance.containsLiveStreamPacketizer(liveStreamRepeaterName);
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(38, ""), Base64.getChars("", 169), getContextStr(), liveStreamPacketizerName, liveStreamRepeaterName, hasPacketizerInRepeater));
	}

	@Override
	public void close()
	{
		streamLock.unlockRepeaterStreams(appInstance);

		super.close();
	}
	
	/**
	 * Grows only: a buffer of 4096 stays when later asked for 128, and a null buffer is allocated
	 * at the requested length.
	 */
	protected void checkWorkBuffer(int readLen)
	{
		boolean newBuffer = false;
		
		if (workBuffer == null)
			newBuffer = true;
		else if (workBuffer.length < readLen)
			newBuffer = true;
		
		if (newBuffer)
		{
			workBuffer = new byte[readLen];
		}
	}
	
	/**
	 * This overload sends nothing and reports zero bytes.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj amfobj, AMFObj amfBaseObj, AMFObj amfTempObj, long[] lBytesToSend)
	{
		return 0;
	}
	
	public int play(OutputStream out, AMFObj amfobj, AMFObj amfBaseObj, AMFObj amfTempObj, long[] lBytesToSend)
	{
		int bytesSent = 0;

		// Locking happens only on the first call; the flag is cleared even when no lock is taken.
		if(firstPlay)
		{
			if (debugEnabled)
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(1053, ""), FileChunk.toString(465, ""), getContextStr(), hasPacketizerInRepeater));
			
			if (hasPacketizerInRepeater)
			{
				String streamName = mediaStream.getName();
				String streamNameBase = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				String id = Base64.getChars("", 81);
				streamLock.lockRepeaterStreams(streamNameBase, appInstance, liveStreamPacketizerName, liveStreamRepeaterName, id);

			}
			firstPlay = false;
		}
		
		Client client = (Client)mediaStream.getClient();
		
		// Re-read on every call so the work buffer follows the client's current chunk size.
		sendChunkSize = client.getSendChunkSize();
		checkWorkBuffer(sendChunkSize);
		
		try
		{
			String streamName = mediaStream.getName();
			ILiveStreamPacketizer streamPacketizer = mediaStream.getStreams().getLiveStreamPacketizer(streamName, liveStreamPacketizerName, true);
			// With no packetizer the call sends nothing and returns 0.
			if (streamPacketizer == null)
			{
				if(warnNoPacketizer)
				{
					warnNoPacketizer = false;
				}
				return bytesSent;
			}
			
			// Only DVR stream managers can supply repeater items; other packetizers yield 0 bytes.
			if (!(streamPacketizer instanceof DvrStreamManagerBase))
				return bytesSent;
			
			IDvrStreamManager streamManager = (IDvrStreamManager)streamPacketizer;
			
			IDvrStreamStore playItem = streamManager.getDefaultStreamingStore();
			if (playItem != null && playItem.canPlay())
			{
				String sharedSecret = streamManager.getEncryptionRepeaterSharedSecret();
				
				// Items go out when a shared secret exists or the store is unencrypted; an
				// encrypted store without a secret logs an error once instead.
				if (!StringUtils.isEmpty(sharedSecret) || !playItem.hasEncryption())
				{
					warnNoPacketizer = true;
					warnEncryption = true;

					List<DvrRepeaterHolder> repeaterItems = new ArrayList<DvrRepeaterHolder>();

					int packetizerId = streamPacketizer.getLiveStreamPacketizerId();
					
					// On a packetizer change the sequence restarts and a restart message precedes
					// the manager's initial items; the message depends on whether the old id was
					// positive, so -1 to 5 picks the second text and 5 to 6 picks the first.
					if (lastPacketizerId != packetizerId)
					{
						if (debugEnabled)
							WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(-67, ""), Base64.getChars("", 100), mediaStream.getContextStr(), lastPacketizerId, packetizerId));

						nextSequence  = -1;
						
						String restartMessage = lastPacketizerId > 0 ?  Base64.getChars("", 89) : FileChunk.toString(925, "");
						
						repeaterItems.add(DvrRepeaterHolder.createRepeaterMessage(restartMessage));
						streamManager.getInitialRepeaterItems(repeaterItems);
					}
					else
					{
						// With the same packetizer, items are fetched from nextSequence onward.
						streamManager.getRepeaterItemsDvr(repeaterItems, nextSequence);
					}
					
					lastPacketizerId = packetizerId;
					
					// A heartbeat needs an empty fetch, a prior send and an active manager; with
					// interval 4000 and the last send at t, a call at t+4001 adds a heartbeat and
					// re-fetches it.
					if (heartBeatInterval>0)
					{
						if (repeaterItems.size() == 0)
						{
							if (lastSendTime>0 && ((System.currentTimeMillis()-lastSendTime) >heartBeatInterval && streamManager.isActive()))
							{
								streamManager.addRepeaterHeartBeatItem();
								streamManager.getRepeaterItemsDvr(repeaterItems, nextSequence);
							}
						}
					}
					
					// nextSequence advances past every fetched item, including items skipped
					// during serialization, and lastSendTime moves only when items were fetched.
					int itemCount = repeaterItems.size();
					if (itemCount>0)
					{
						bytesSent += sendRepeaterItems(repeaterItems, sharedSecret, out, amfobj, amfBaseObj, amfTempObj, lBytesToSend);
						
						DvrRepeaterHolder lastItem = repeaterItems.get(itemCount-1);
	
						nextSequence = lastItem.getSequence() + 1;
						lastSendTime = System.currentTimeMillis();
					}
				}
				else
				{
					if (warnEncryption)
					{
						String contextStr = appInstance.getApplication().getName()+""+appInstance.getName()+"";
						contextStr+=streamName;
						WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars("", 441), FileChunk.toString(46, ""), contextStr, Base64.getChars("", 6)));
						warnEncryption = false;
					}
				}
			}
			else
			{
				if(warnNoPacketizer)
				{
					String contextStr = appInstance.getApplication().getName()+""+appInstance.getName()+"";
					contextStr+=streamName;
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(188, ""), Base64.getChars("", 3), contextStr, playItem));
					warnNoPacketizer = false;
				}
			}		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("", 3) + e.toString());
			e.printStackTrace();
		}
		
		return bytesSent;
	}
	
	/**
	 * Both no-argument-style play overloads always report success without sending.
	 */
	public boolean play(IMediaStream stream) 
	{
		return true;
	}
	
	public boolean play() 
	{
		return true;
	}

	/**
	 * Each item is serialized with the shared secret and framed by packetOutput; null
	 * serializations are skipped, and an exception ends the loop, returning the bytes sent so far.
	 */
	private final int sendRepeaterItems(List<DvrRepeaterHolder> repeaterItems, String sharedSecret, OutputStream out, AMFObj amfobj, AMFObj amfBaseObj, AMFObj amfTempObj, long[] lBytesToSend)
	{
		int bytesSent = 0;
		
		try
		{
			for(DvrRepeaterHolder repeaterItem : repeaterItems)
			{
				DvrRepeaterHolderSerialized serializedItem = repeaterItem.serialize(sharedSecret);
				
				if (serializedItem == null)
					continue;
				
				bytesSent += packetOutput(out, 
						serializedItem.getHeader(),
						serializedItem.getHoffset(),
						serializedItem.getHlen(),
						serializedItem.getData(),
						serializedItem.getDoffset(),
						serializedItem.getDlen(),
						serializedItem.getTimecode(),
						serializedItem.getType(), 
						amfBaseObj, 
						workBuffer, 
						sendChunkSize);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("", 23) + e.toString());
		}
		
		return bytesSent;
	}

	/**
	 * Frames one message as a chunk header followed by header and data bytes split into chunks of
	 * chunkSize, updating amfBaseObj so the next message can use a relative timecode.
	 */
	public int packetOutput(OutputStream out, byte[] headerBuffer, int headerOffset, int headerLen, byte[] dataBuffer, int dataOffset, int dataLen, long timecode, int type, AMFObj amfBaseObj, byte[] workBuffer, int chunkSize)
	{
		int bytesWritten = 0;
		int streamNum = 0;
		try
		{
			streamNum = amfBaseObj.getId();
			// Message source id written into full headers, little-endian.
			int src = 1;

			int packetSize = headerLen + dataLen;

			IFasterByteArrayWriteReference fba_out = null;
			if (out instanceof IFasterByteArrayWriteReference)
			{
				fba_out = (IFasterByteArrayWriteReference) out;
			}

			// The timecode is absolute when the chunk stream is new or time goes backward,
			// otherwise a delta: previous 1000 and timecode 1040 give 40, timecode 900 gives 900.
			boolean big4ByteHeader = amfBaseObj.isNew();
			if (!big4ByteHeader)
				big4ByteHeader = timecode < amfBaseObj.getAbsTimecode();

			long relTimecode = 0;
			if (big4ByteHeader)
				relTimecode = timecode;
			else
				relTimecode = timecode - amfBaseObj.getAbsTimecode();

			// Stored before the header is built so the next message's delta is measured from this
			// one.
			amfBaseObj.setAbsTimecodeLong(timecode);
			boolean bNeedTimecode = big4ByteHeader;

			amfBaseObj.setNew(false);

			int headerSize = 1;
			workBuffer[0] = (byte) (0xFF & streamNum);

			// Writing the source makes a 12-byte header; since length and time are always written,
			// headerSize ends at 12 here or 8 otherwise.
			if ((bNeedTimecode) || (amfBaseObj.getSrc() != src))
			{
				workBuffer[8] = (byte) (0xFF & src); // -- Source
				workBuffer[9] = (byte) (0xFF & (src >> 8));
				workBuffer[10] = (byte) (0xFF & (src >> 16));
				workBuffer[11] = (byte) (0xFF & (src >> 24));

				amfBaseObj.setSrc(src);
				headerSize += 4;
				bNeedTimecode = true;
			}

			if (!bNeedTimecode && amfBaseObj.getSize() == packetSize)
			{
				// the size header is written in any case
			}

			// Length is 24-bit big-endian at bytes 4 to 6: 70000 is 0x011170, giving 0x01, 0x11,
			// 0x70.
			workBuffer[4] = (byte) (0xFF & (packetSize >> 16)); // -- Packet Size
			workBuffer[5] = (byte) (0xFF & (packetSize >> 8));
			workBuffer[6] = (byte) (0xFF & packetSize);

			workBuffer[7] = (byte) type;

			amfBaseObj.setSize(packetSize);
			amfBaseObj.setType(type);

			headerSize += 4;
			bNeedTimecode = true;

			// never set, so the extended timecode blocks below are not written
			boolean add4ByteHeader = false;

			if ((bNeedTimecode) || (amfBaseObj.getTimecode() != relTimecode)
					|| amfBaseObj.isLastSentAbsTimecode())
			{ // Time
				// Only the low 24 bits fit; the all-ones value is reserved in the chunk format for
				// an extended timestamp, so it is sent as 0.
				long lh = relTimecode & 0xFFFFFF;
				if (lh == 16777215L)
					lh = 0L;

				workBuffer[1] = (byte)(0xFF & lh >> 16);
				workBuffer[2] = (byte)(0xFF & lh >> 8);
				workBuffer[3] = (byte)(0xFF & lh);

				// Absolute headers leave a stored delta of 0, so the following delta comparison
				// starts fresh.
				amfBaseObj.setTimecode(big4ByteHeader?0:relTimecode);

				headerSize += 3;
			}

			if (AMFObj.AMFDEBUGHEADERSIZE)
			{
				String msg = FileChunk.toString(156, "") + headerSize;
				if (headerSize <= 4)
					WMSLoggerFactory.getLogger(null).error(msg);
				else
					WMSLoggerFactory.getLogger(null).info(msg);
			}
			
			// Remembered so the next message's time block is written after an absolute header.
			amfBaseObj.setLastSentAbsTimecode(big4ByteHeader);
			
			// Stream numbers 64 and up use a 2- or 3-byte basic header carrying the number minus
			// 64, low byte first: 70 gives 6 in two bytes, 400 gives 336 as 0x50, 0x01 in three.
			if (streamNum >= 64)
			{ // 2 or 3 byte chunk basic header

				int _str = streamNum - 64;
				int _isx = _str > 255 ? 3 : 2;
				byte[] chunkHeaderWorkBuffer = new byte[_isx];

				switch(headerSize)
				{
				case 12:
					chunkHeaderWorkBuffer[0] = (byte)(0x00 + (_isx - 2));
					break;
				case 8:
					chunkHeaderWorkBuffer[0] = (byte)(0x40 + (_isx - 2));
					break;
				case 4:
					chunkHeaderWorkBuffer[0] = (byte)(0x80 + (_isx - 2));
					break;						
				case 1:
					chunkHeaderWorkBuffer[0] = (byte)(0xC0 + (_isx - 2));
					break;
				}
				chunkHeaderWorkBuffer[1] = (byte)(0xFF & _str);
				if (_isx == 3)
					chunkHeaderWorkBuffer[2] = (byte)(0xFF & _str >> 8);

				if (fba_out != null)
				{
					fba_out.write(chunkHeaderWorkBuffer, 0, _isx, true);
					// The basic header replaces workBuffer[0], so only bytes 1 onward are copied
					// for the writer.
					byte[] buff = new byte[headerSize - 1];
					System.arraycopy(workBuffer, 1, buff, 0, headerSize - 1);
					fba_out.write(buff, 0, buff.length, true);

				}
				else
				{
					out.write(chunkHeaderWorkBuffer, 0, _isx);
					out.write(workBuffer, 1, headerSize - 1);
				}
				// The one-byte id slot is replaced by the longer basic header, hence headerSize -
				// 1 + _isx.
				bytesWritten += headerSize + _isx - 1;
			}
			else
			{
				// Write first byte of the header using the stream ID
				switch(headerSize)
				{
				// A 12-byte header keeps format bits 00 and so needs no case.
				case 8:
						workBuffer[0] |= (byte)0x40;
					break;
				case 4:
						workBuffer[0] |= (byte)0x80;
					break;						
				case 1:
						workBuffer[0] |= (byte)0xC0;
					break;
				}

				if (fba_out != null)
				{
					byte[] buff = new byte[headerSize];
					System.arraycopy(workBuffer, 0, buff, 0, headerSize);
					fba_out.write(buff, 0, buff.length, true);

				}
				else
				{
					out.write(workBuffer, 0, headerSize);
				}
				bytesWritten += headerSize;
			}

			if (add4ByteHeader)
			{ // 4 byte absolute timecode of chunk
				workBuffer[0] = (byte)(0xFF & relTimecode >> 24);
				workBuffer[1] = (byte)(0xFF & relTimecode >> 16);
				workBuffer[2] = (byte)(0xFF & relTimecode >> 8);
				workBuffer[3] = (byte)(0xFF & relTimecode);
				if (fba_out != null)
				{
					byte[] buff = new byte[4];
					System.arraycopy(workBuffer, 0, buff, 0, 4);
					fba_out.write(buff, 0, buff.length, true);

				}
				else
				{
					out.write(workBuffer, 0, 4);
				}
				bytesWritten = 4;
			}

			// Header bytes go out before data bytes; with headerLen 5, dataLen 300 and chunkSize
			// 128 the chunks hold 128, 128 and 49 bytes, the first being 5 header plus 123 data.
			if (packetSize > 0)
			{
				int totalLen = headerLen + dataLen;
				int headerPos = 0;
				int dataPos = 0;
				do
				{
					// Every chunk after the first gets a continuation basic header with format
					// bits 11.
					if (headerPos + dataPos > 0)
					{
						// continuation chunk header
						if (streamNum >= 64)
						{
							int _str = streamNum - 64;
							int _isx = _str > 255 ? 3 : 2;

							workBuffer[0] = (byte) (0xC0 + (_isx - 2));
							workBuffer[1] = (byte) (0xFF & _str);
							if (_isx == 3)
								workBuffer[2] = (byte) (0xFF & _str >> 8);

							if (fba_out != null)
							{
								byte[] buff = new byte[_isx];
								System.arraycopy(workBuffer, 0, buff, 0, _isx);
								fba_out.write(buff, 0, buff.length, true);
							}
							else
							{
								out.write(workBuffer, 0, _isx);
							}
							bytesWritten += _isx;
						}
						else
						{
							workBuffer[0] = (byte)(0xFF & streamNum | 0xC0);
							if (fba_out != null)
							{
								byte[] buff = new byte[1];
								System.arraycopy(workBuffer, 0, buff, 0, buff.length);
								fba_out.write(buff, 0, buff.length, true);
							}
							else
							{
								out.write(workBuffer, 0, 1);
							}
							bytesWritten++;
						}

						if (add4ByteHeader)
						{
							workBuffer[0] = (byte)(0xFF & relTimecode >> 24);
							workBuffer[1] = (byte)(0xFF & relTimecode >> 16);
							workBuffer[2] = (byte)(0xFF & relTimecode >> 8);
							workBuffer[3] = (byte)(0xFF & relTimecode);
							if (fba_out != null)
							{
								byte[] buff = new byte[4];
								System.arraycopy(workBuffer, 0, buff, 0, 4);
								fba_out.write(buff, 0, buff.length, true);
							}
							else
							{
								out.write(workBuffer, 0, 4);
							}
							bytesWritten = 4;
						}
					}

					// Capped at what remains of the message so the last chunk is shorter.
					int writeBytes = chunkSize;

					if (writeBytes > totalLen - (headerPos + dataPos))
					{
						writeBytes = totalLen - (headerPos + dataPos);
					}
					if (writeBytes > 0 && headerPos < headerLen)
					{
						int bytesToCopy = writeBytes;
						if (bytesToCopy > headerLen - headerPos)
						{
							bytesToCopy = headerLen - headerPos;
						}
						if (fba_out != null)
						{
							fba_out.write(headerBuffer, headerOffset + headerPos, bytesToCopy, true);

						}
						else
						{
							out.write(headerBuffer, headerOffset + headerPos, bytesToCopy);
						}
						headerPos += bytesToCopy;
						bytesWritten += bytesToCopy;
						writeBytes -= bytesToCopy;
					}
					if (writeBytes > 0 && dataPos < dataLen)
					{
						int bytesToCopy = writeBytes;
						if (bytesToCopy > dataLen - dataPos)
						{
							bytesToCopy = dataLen - dataPos;
						}
						if (fba_out != null)
						{

							fba_out.write(dataBuffer, dataOffset + dataPos, bytesToCopy, true);

						}
						else
						{
							out.write(dataBuffer, dataOffset + dataPos, bytesToCopy);
						}
						dataPos += bytesToCopy;
						bytesWritten += bytesToCopy;
						writeBytes -= bytesToCopy;
					}
				}
				while (headerPos + dataPos < totalLen);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(-32, "") + e.toString());
			e.printStackTrace();
		}

		return bytesWritten;
	}
	
	/**
	 * Concatenates application, instance and stream names with empty separators; without an
	 * application instance a fixed text replaces the first two.
	 */
	public String getContextStr()
	{
		String ctxStr = "";
		
		if (appInstance != null)
			ctxStr += appInstance.getApplication().getName() + "" 
			+ appInstance.getName()+ "";
		else 
			ctxStr = FileChunk.toString(5, "");
		
		if (mediaStream != null)
			ctxStr += mediaStream.getName();

		return ctxStr;
	}
}
