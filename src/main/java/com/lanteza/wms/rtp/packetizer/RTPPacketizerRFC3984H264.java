/*
 * Turns FLV-wrapped H.264 video packets into RTP payloads: small NAL units are sent alone, several
 * small ones are packed into a STAP-A aggregate, and oversized ones are split into FU-A fragments.
 * handleAMFPacket reads a stream property once, then routes each packet to the single-pass or the
 * multi-pass method. Both methods cache the AVC configuration from sequence-header packets,
 * because its length-prefix size is needed to walk later frames. Every payload goes into a
 * PendingBlock whose first 12 bytes are left empty, the size of a fixed RTP header, and is queued
 * with addPendingBlock and sent by writePendingBlocks.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC3984H264
	extends RTPPacketizerVideoBase
	implements IRTPPacketizer
{
	/**
	 * Largest NAL unit sent whole. Larger units become FU-A fragments carrying at most
	 * maxPacketSize-2 payload bytes, so that with the two FU bytes they stay within this size.
	 */
	protected int maxPacketSize = 1360;
	/**
	 * NAL units collected for the next STAP-A in multi-pass mode. They are always flushed before
	 * that packet's handling ends.
	 */
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	/**
	 * In multi-pass mode, splits a large NAL into near-equal fragments instead of full-size ones
	 * followed by a short tail.
	 */
	protected boolean isBalanced = true;
	/**
	 * Count and summed byte size of pendingFragments, passed to flushPendingFragments to size the
	 * STAP-A, so they must stay in step with the list.
	 */
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	protected long lastTimecode = -1L;
	/**
	 * Selects handleAMFPacketSingleOptimization when true; it can be overridden once from the
	 * stream properties.
	 */
	protected boolean singleOptimization = true;
	protected boolean inited = false;
	
	/**
	 * Refreshed on each sequence header; nalUnitLen from the info sets the length-prefix size used
	 * to parse frames.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	
	public RTPPacketizerRFC3984H264()
	{
		// Payload type written into the SDP and passed to writePendingBlocks.
		this.sdpTypeId = 97;
	}

	
	/**
	 * On the first call only, reads the optimization flag from the stream properties, then
	 * delegates; the return value is the delegate's byte count.
	 */
	public int handleAMFPacket(OutputStream outStream, IMediaStream mediaStream, RTPTrack rtpTrack, AMFPacket amfPacket, long absTC)
	{
		if (!inited)
		{
			if (mediaStream != null)
			{
				WMSProperties wmsProperties = mediaStream.getProperties();
				if (wmsProperties != null)
					singleOptimization = wmsProperties.getPropertyBoolean(Base64.getChars("", 24 + 14), singleOptimization);
			}
			
			inited = true;
		}
		
		if (singleOptimization)
			return handleAMFPacketSingleOptimization(outStream, mediaStream, rtpTrack, amfPacket, absTC);
		
		return handleAMFPacketMultiOptimization(outStream, mediaStream, rtpTrack, amfPacket, absTC);
	}
	
	/**
	 * Walks the length-prefixed NAL units once, greedily packing small ones into STAP-A aggregates
	 * and fragmenting large ones. Returns the RTCP bytes plus the RTP bytes written.
	 */
	public int handleAMFPacketMultiOptimization(OutputStream outStream, IMediaStream mediaStream, RTPTrack rtpTrack, AMFPacket amfPacket, long absTC)
	{
		int totalOut = 0;
		// RTCP goes out first, even for packets that are then dropped as config.
		totalOut += rtcpSender.sendRTCP(outStream, this, mediaStream, rtpTrack, amfPacket, absTC);
		
		try
		{
			// Nine bytes is the 5-byte FLV video header plus one 4-byte length prefix; smaller
			// packets yield only RTCP.
			if (amfPacket.getSize() >= 9)
			{
				byte[] amfPacketBuffer = amfPacket.getData();
				int amfSize = amfPacket.getSize();
				int firstByte = amfPacket.getFirstByte();
				int secondByte = amfPacket.getSecondByte();
				// Codec 7 is AVC. Packet type 0 is the sequence header, which is cached; type 1
				// carries NAL units; any other type is dropped.
				if (FLVUtils.getVideoCodec(firstByte) == 7 && secondByte != 1)
				{
					if (secondByte == 0)
					{
						h264CodecConfigPart = H264Utils.breakApartAVCC(amfPacketBuffer, 5, amfSize-5);
						h264CodecConfigInfo = H264Utils.decodeAVCC(amfPacketBuffer, 5);
					}
					return totalOut;
				}
				else if (FLVUtils.isVideoCodecConfig(amfPacket))
					return totalOut;

				int timeScale = rtpTrack.getTimescale();
				// Adds the packet's timecode offset, then converts milliseconds to track ticks,
				// e.g. 40 ms at 90000 gives 40*90000/1000 = 3600.
				absTC = absTC + FLVUtils.getVideoTimecodeOffset(amfPacketBuffer);
				absTC=(absTC*timeScale)/1000;
				
				lastTimecode=absTC;
				
				// Assumes 4-byte length prefixes until a sequence header supplies the real length.
				int nalLen = 4;
				if (h264CodecConfigInfo != null)
					nalLen = h264CodecConfigInfo.nalUnitLen;
				
				int i=5;
				while (i + nalLen <= amfSize)
				{
					int nalNumberBytes = BufferUtils.byteArrayToInt(amfPacketBuffer, i, nalLen);
					i += nalLen;
					
					// A non-positive length, or one running past the packet, ends parsing; units
					// already queued are still flushed below.
					if (nalNumberBytes <= 0 || i + nalNumberBytes > amfSize)
						break;
					
					if (nalNumberBytes > maxPacketSize)
					{
						// Flushing the aggregate first keeps the NAL units in decode order ahead
						// of the fragments.
						if (pendingCount > 0)
						{
							flushPendingFragments(outStream, pendingCount, pendingSize, absTC);
							pendingCount = 0;
							pendingSize = 0;
						}
						
						PendingBlock tb = null;
						byte [] tmpBuffer = null;
						
						if (isBalanced)
						{
							// Fragment count and size, with the one-byte NAL header excluded. For
							// 3000 bytes and max 1360: 2999 % 1358 > 0, so parts = 2 + 1 = 3 and
							// tmpOut = 999 + 1 = 1000, giving fragments of 1000, 1000 and 999.
							int skipMod=(nalNumberBytes - 1) % (maxPacketSize-2)>0?1:0;
							int parts = (nalNumberBytes-1)/(maxPacketSize-2)+skipMod;
							
							int tmpOut = (nalNumberBytes-1)/(parts)+(((nalNumberBytes-1)% (parts))>0?1:0);
							
							int c = 1;
							int j=0;
							
							// The NAL header byte itself is not sent; its bits are rebuilt in the
							// FU indicator and FU header, which is why c starts at 1.
							byte nalHeader = amfPacketBuffer[i];
				
							do
							{
								int bytesToWrite = tmpOut;
								if (bytesToWrite + c > nalNumberBytes)
									bytesToWrite = nalNumberBytes - c;
								
								// 12 reserved header bytes, then the FU indicator and the FU
								// header, then the payload.
								tmpBuffer = new byte[4+8+1+1+bytesToWrite];
								tb = new PendingBlock(tmpBuffer, tmpBuffer.length, absTC);
								
								addPendingBlock(tb);
								
								// Keeps the F and NRI bits of the NAL header and sets type 28
								// (FU-A); e.g. header 0x65 gives 0x7C.
								tmpBuffer[12] = (byte)((nalHeader & 0xE0) + 28);
								int remain = 0;
								// FU header: start bit 0x80 on the first fragment, end bit 0x40 on
								// the last, and the original type in the low 5 bits; e.g. the
								// first fragment of 0x65 gets 0x85.
								if (j == 0)
									remain = 0x80;
								if (c + bytesToWrite == nalNumberBytes)
									remain += 0x40;
								remain = remain + (nalHeader & 0x1F);
								tmpBuffer[13] = (byte)(remain);
								System.arraycopy(amfPacketBuffer, i+c, tmpBuffer, 14, bytesToWrite);
								j++;
								c+=bytesToWrite;
								
							} while(c<nalNumberBytes);
							
							
						}
						
						else
						{
							
							
							int c = 1;
							int j=0;
							
							
							byte nalHeader = amfPacketBuffer[i];
				
							do
							{
								// Full-size fragments: 3000 bytes gives 1358, 1358 and 283.
								int bytesToWrite = maxPacketSize-2;
								if (bytesToWrite + c > nalNumberBytes)
									bytesToWrite = nalNumberBytes - c;
								
								
								tmpBuffer = new byte[4+8+1+1+bytesToWrite];
								tb = new PendingBlock(tmpBuffer, tmpBuffer.length, absTC);
								
								addPendingBlock(tb);
								
								tmpBuffer[12] = (byte)((nalHeader & 0xE0) + 28);
								int remain = 0;
								if (j == 0)
									remain = 0x80;
								if (c + bytesToWrite == nalNumberBytes)
									remain += 0x40;
								remain = remain + (nalHeader & 0x1F);
								tmpBuffer[13] = (byte)(remain);
								System.arraycopy(amfPacketBuffer, i+c, tmpBuffer, 14, bytesToWrite);
								j++;
								c+=bytesToWrite;
								
							} while(c<nalNumberBytes);
							
							
						}
						
	
					}
					
					else
					{
						// STAP-A size is 1 type byte plus a 2-byte length and the bytes of each
						// unit. With two pending units of 1300 bytes and a new 50-byte one:
						// 1+6+1350 = 1357 ≤ 1360, so the new unit joins without a flush.
						if (1 + 2 * (pendingCount + 1) + (pendingSize + nalNumberBytes) > maxPacketSize)
						{
							flushPendingFragments(outStream, pendingCount, pendingSize, absTC);
							pendingCount = 0;
							pendingSize = 0;
						}
						pendingFragments.add(new PacketFragment(amfPacketBuffer, i, nalNumberBytes));
						pendingCount++;
						pendingSize+=nalNumberBytes;
						
					}	
					
					i+=nalNumberBytes;
					
					if (i >= amfSize)
						break;
				}
				

				
				// Leftovers are flushed so nothing pending refers to this packet once the call
				// returns.
				if (pendingCount > 0)
				{
					flushPendingFragments(outStream, pendingCount, pendingSize, absTC);
					pendingCount = 0;
					pendingSize = 0;
				}

				
				totalOut += writePendingBlocks(outStream, rtpTrack, this.sdpTypeId);
				
			}
		}
		catch (Exception e)
		{
			// Errors are logged and swallowed; the return value then counts only what was written
			// before the failure.
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(FileChunk.toString(54 - 51, "") + e.toString());
			e.printStackTrace();
		}

		return totalOut;
	}
	
	/**
	 * Drains pendingFragments in order. A lone unit is sent as a plain single-NAL payload because
	 * an aggregate would only add overhead; otherwise one STAP-A is sized from the caller's
	 * counts.
	 */
	private final void flushPendingFragments(OutputStream outStream, int nalCount, int byteCount, long absTC)
	{
		int pendingFragmentCount = pendingFragments.size();
		if (pendingFragmentCount > 0)
		{
			if (pendingFragmentCount == 1)
			{
				PacketFragment pf = pendingFragments.remove(0);
				int bufferLen = 12+pf.getLen();
				byte[] tmpBuffer = new byte[bufferLen];
				PendingBlock tb = new PendingBlock(tmpBuffer, bufferLen, absTC);
				addPendingBlock(tb);
				System.arraycopy(pf.getBuffer(), pf.getOffset(), tmpBuffer, 12, pf.getLen());
			}
			else
			{
				// E.g. units of 10, 20 and 30 bytes: 1+6+60 = 67, so the buffer is 79.
				int totalFragmentSize = 1 + 2 * nalCount + byteCount;
				
				int bufferLen = 12+totalFragmentSize;
				byte[] tmpBuffer = new byte[bufferLen];
				PendingBlock tb = new PendingBlock(tmpBuffer, bufferLen, absTC);
				addPendingBlock(tb);
				
				tmpBuffer[12] = (byte) 24; // STAP-A
				
				int pos=1;
				while (pendingFragmentCount > 0)
				{
					PacketFragment pf = pendingFragments.remove(0);
					
					// Each unit is preceded by its 2-byte length.
					BufferUtils.intToByteArray(pf.getLen(), tmpBuffer, 12+pos, 2);
					pos+=2;
					System.arraycopy(pf.getBuffer(), pf.getOffset(), tmpBuffer, 12+pos, pf.getLen());
					pos+=pf.getLen();
					
					pendingFragmentCount--;
				}
			}
		}
	}

	/**
	 * Emits nothing, because each handle call already writes all its queued blocks.
	 */
	public int flushPackets(OutputStream outStream, IMediaStream mediaStream, RTPTrack rtpTrack)
	{
		return 0;
	}

	/**
	 * Builds the SDP text from the payload type, the timescale, the profile level id and parameter
	 * sets from the codec config packet, and optional frame size and frame rate values.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream mediaStream, AMFPacket amfMetaData, AMFPacket amfCodecConfig, int channels, int timescale)
	{
		StringBuffer sdpStr=new StringBuffer();
		
		// A non-positive timescale falls back to 90000.
		if (timescale <= 0)
			timescale = 90000;
		
		try
		{
			StringBuffer fmtpBuffer = new StringBuffer(Base64.getChars("", 220 / 48));
			
			String bufferSizeStr = null;
			String bufferDisplaySizeStr = null;
			boolean displayWidthEnabled = false;
			
			double frameRate = 0d;
			if (rtpTrack != null)
			{
				RTPStream rtpStream = rtpTrack.getRTPStream();
				if (rtpStream != null)
				{
					IApplicationInstance appInstance = rtpStream.getAppInstance();
					if (appInstance != null)
						displayWidthEnabled = appInstance.getRTPProperties().getPropertyBoolean(Base64.getChars("", 107 + 41), displayWidthEnabled);
				}
			}
			
			long fileTimecode = amfMetaData == null?0:amfMetaData.getAbsTimecode();

				
			if (amfCodecConfig != null && amfCodecConfig.getSize()>=7)
			{
				H264CodecConfigParts h264CodecConfigParts = H264Utils.breakApartAVCC(amfCodecConfig.getData(), 5, amfCodecConfig.getSize()-5);
				if (h264CodecConfigParts != null)
				{
					H264CodecConfigInfo h264CodecConfigInfo = null;
					// A decode failure is ignored: size and frame rate are left unset, but the
					// fmtp values from the parts are still added.
					try
					{
						h264CodecConfigInfo = H264Utils.decodeAVCC(amfCodecConfig.getData(), 5);
						if (h264CodecConfigInfo != null)
						{
							frameRate = h264CodecConfigInfo.frameRate;
							if (displayWidthEnabled)
							{
								bufferSizeStr = h264CodecConfigInfo.displayWidth+""+h264CodecConfigInfo.displayHeight;
								bufferDisplaySizeStr=Base64.getChars("", 899 / 196)+h264CodecConfigInfo.displayHeight+""+h264CodecConfigInfo.displayWidth;
							}
							else
							{
								bufferSizeStr = h264CodecConfigInfo.width+""+h264CodecConfigInfo.height;
								bufferDisplaySizeStr=FileChunk.toString(21 + 31, "")+h264CodecConfigInfo.height+""+h264CodecConfigInfo.width;
							}
						}
					}
					catch(Exception e)
					{
					}
					
					
					String profileLevelIdStr = h264CodecConfigParts.getProfileLevelIdStr();
					if (profileLevelIdStr.length()>0)
						fmtpBuffer.append(FileChunk.toString(43 - -56, "")+profileLevelIdStr.toUpperCase());
					String spropParamStr = h264CodecConfigParts.getSpropParameterSetsStr();
					if (spropParamStr.length() > 0)
						fmtpBuffer.append(FileChunk.toString(21 * 41, "") + spropParamStr);
				}
			}
			
			// When the config gave no size, the values are taken from the stream's video track.
			if (bufferDisplaySizeStr == null || bufferSizeStr == null)
			{
				if (mediaStream != null)
				{
					RTPStream rtpStream = mediaStream.getRTPStream();
					if (rtpStream != null)
					{
						RTPTrack videoTrack = rtpStream.getVideoTrack();
						if (videoTrack != null)
						{
							if (bufferDisplaySizeStr == null)
							{
								String spropParamStr = videoTrack.getTrackInfo(FileChunk.toString(242 / 46, ""));
								if (spropParamStr != null)
									bufferDisplaySizeStr = spropParamStr;
							}
							
							if (bufferSizeStr == null)
							{
								int frameLineWidth = videoTrack.getFrameWidth();
								int frameLineHeight = videoTrack.getFrameHeight();
								if (displayWidthEnabled)
								{
									frameLineWidth = videoTrack.getDisplayWidth();
									frameLineHeight = videoTrack.getDisplayHeight();
								}
								
								// Only positive dimensions produce a size entry.
								if (frameLineWidth > 0 && frameLineHeight > 0)
									bufferSizeStr = frameLineWidth+""+frameLineHeight;
							}
						}
					}
				}
			}
			
			int sdpTypeId = this.sdpTypeId;
			sdpStr.append(Base64.getChars("", 39 - 61)+sdpTypeId+Base64.getChars("", 108 - 59)+timescale+Base64.getChars("", 28 - -12));
			sdpStr.append(FileChunk.toString(21 + 110, "")+sdpTypeId+" "+fmtpBuffer.toString()+Base64.getChars("", -50 + 97));
			
			if (bufferDisplaySizeStr != null)
				sdpStr.append(FileChunk.toString(43 + 81, "")+bufferDisplaySizeStr+FileChunk.toString(-14 - 6, ""));
			if (bufferSizeStr != null)
				sdpStr.append(Base64.getChars("", 35 * 51)+sdpTypeId+" "+bufferSizeStr+FileChunk.toString(45 + 67, ""));
			
			if (frameRate > 0)
				sdpStr.append(Base64.getChars("", 63 + 88)+frameRate+FileChunk.toString(506 / 122, ""));
		}
		catch(Exception e)
		{
			// Failures are logged, and the result still carries whatever SDP text was appended
			// before the error.
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.getChars("", 3 * 63) + e.toString());
		}

		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpStr.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setSDPTypeId(this.sdpTypeId);
		return describeInfo;
	}
	/**
	 * A first pass counts the NAL units, their STAP-A size and whether any exceeds maxPacketSize.
	 * If none is oversized, there is more than one unit and the aggregate fits, the whole frame
	 * becomes one STAP-A. Otherwise each unit is sent alone or as FU-A fragments.
	 */
	public int handleAMFPacketSingleOptimization(OutputStream outStream, IMediaStream mediaStream, RTPTrack rtpTrack, AMFPacket amfPacket, long absTC)
	{
		int totalOut = 0;
		totalOut += rtcpSender.sendRTCP(outStream, this, mediaStream, rtpTrack, amfPacket, absTC);
		
		try
		{
			if (amfPacket.getSize() >= 9)
			{
				byte[] amfPacketBuffer = amfPacket.getData();
				int amfSize = amfPacket.getSize();
				int firstByte = amfPacket.getFirstByte();
				int secondByte = amfPacket.getSecondByte();
				if (FLVUtils.getVideoCodec(firstByte) == 7 && secondByte != 1)
				{
					if (secondByte == 0)
					{
						h264CodecConfigPart = H264Utils.breakApartAVCC(amfPacketBuffer, 5, amfSize-5);
						h264CodecConfigInfo = H264Utils.decodeAVCC(amfPacketBuffer, 5);
					}
					return totalOut;
				}
				else if (FLVUtils.isVideoCodecConfig(amfPacket))
					return totalOut;

				int timeScale = rtpTrack.getTimescale();
				absTC = absTC + FLVUtils.getVideoTimecodeOffset(amfPacketBuffer);
				absTC=(absTC*timeScale)/1000;
				
				lastTimecode=absTC;
				
				int nalLen = 4;
				if (h264CodecConfigInfo != null)
					nalLen = h264CodecConfigInfo.nalUnitLen;
				
				int pos=5;
				int nalCount = 0;
				int stapSize = 0;
				boolean hasFragmentedNalu = false;
				while (pos + nalLen <= amfSize)
				{
					int nalNumberBytes = BufferUtils.byteArrayToInt(amfPacketBuffer, pos, nalLen);
					pos += nalLen;
					
					if (nalNumberBytes <= 0 || pos + nalNumberBytes > amfSize)
						break;
					
					nalCount++;
					stapSize+=2+nalNumberBytes;
					if (nalNumberBytes > maxPacketSize)
						hasFragmentedNalu = true;
					
					pos+=nalNumberBytes;
					if (pos >= amfSize)
						break;
				}
				// E.g. units of 20 and 500 bytes give 2+20 + 2+500 + 1 = 525.
				stapSize+=1; // STAP-A header
				
				PendingBlock tb = null;
				byte [] tmpBuffer = null;
				
				// A single unit also takes the else branch, since a one-unit STAP-A would only add
				// 3 bytes.
				if (!hasFragmentedNalu && nalCount > 1 && stapSize <= maxPacketSize)
				{
					int bufferLen = 12+stapSize;
					tmpBuffer = new byte[bufferLen];
					tb = new PendingBlock(tmpBuffer, bufferLen, absTC);
					
					addPendingBlock(tb);

					int bufOffset = 0;
					tmpBuffer[12+bufOffset] = (byte)(24); // 24 = STAP-A
					bufOffset++;
					
					// The second pass repeats the same bound checks, so it writes exactly the
					// units that were counted.
					pos=5;
					while (pos + nalLen <= amfSize)
					{
						int nalNumberBytes = BufferUtils.byteArrayToInt(amfPacketBuffer, pos, nalLen);
						pos += nalLen;
						
						if (nalNumberBytes <= 0 || pos + nalNumberBytes > amfSize)
							break;
						
						BufferUtils.intToByteArray(nalNumberBytes, tmpBuffer, 12+bufOffset, 2);
						bufOffset+=2;
						System.arraycopy(amfPacketBuffer, pos, tmpBuffer, 12+bufOffset, nalNumberBytes);
						
						bufOffset+=nalNumberBytes;
						pos+=nalNumberBytes;
						if (pos >= amfSize)
							break;
					}
				}
				else
				{
					pos=5;
					while (pos + nalLen <= amfSize)
					{
						int nalNumberBytes = BufferUtils.byteArrayToInt(amfPacketBuffer, pos, nalLen);
						pos += nalLen;
						
						if (nalNumberBytes <= 0 || pos + nalNumberBytes > amfSize)
							break;
						
						if (nalNumberBytes <= maxPacketSize)
						{
							int bufferLen = 12 + nalNumberBytes;
							tmpBuffer = new byte[bufferLen];
							tb = new PendingBlock(tmpBuffer, bufferLen, absTC);
							
							addPendingBlock(tb);
							System.arraycopy(amfPacketBuffer, pos, tmpBuffer, 12, nalNumberBytes);
						}
						else
						{
							int c = 1;
							int j=0;
							byte nalHeader = amfPacketBuffer[pos];
				
							do
							{
								int bytesToWrite = maxPacketSize-2;
								if (bytesToWrite + c > nalNumberBytes)
									bytesToWrite = nalNumberBytes - c;
								
								// 12 reserved bytes, two FU bytes, then the payload.
								int bufferLen = 12 + 2 + bytesToWrite;
								tmpBuffer = new byte[bufferLen];
								tb = new PendingBlock(tmpBuffer, bufferLen, absTC);
								
								addPendingBlock(tb);
								
								tmpBuffer[12] = (byte)((nalHeader & 0xE0) + 28);
								int remain = 0;
								if (j == 0)
									remain = 0x80;
								if (c + bytesToWrite >= nalNumberBytes)
									remain += 0x40;
								remain = remain + (nalHeader & 0x1F);
								tmpBuffer[13] = (byte)(remain);
								System.arraycopy(amfPacketBuffer, pos+c, tmpBuffer, 14, bytesToWrite);
								j++;
								c+=bytesToWrite;
								
							} while(c<nalNumberBytes);
						}
						
						pos+=nalNumberBytes;
						if (pos >= amfSize)
							break;
					}
				}
				
				totalOut += writePendingBlocks(outStream, rtpTrack, this.sdpTypeId);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(FileChunk.toString(-45 - -16, "") + e.toString());
			e.printStackTrace();
		}

		return totalOut;
	}
}
