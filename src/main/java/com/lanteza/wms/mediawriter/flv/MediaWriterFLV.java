/*
 * Writes a stream's buffered media packets to an FLV file. writePackets opens the stream's output
 * file, either appending to it or starting it fresh. On a new file it writes either a rewritten
 * first metadata packet or a plain header. It then writes the packets in bulk through FLVUtils or,
 * in wait-for-key-frame mode, one by one, dropping frames until the first video key frame.
 * Timecode and key-frame state is held in fields across calls, so later calls with newFile false
 * continue the same file and timeline. On lastWrite it patches the duration into the file and
 * notifies the application instance.
 */
package com.lanteza.wms.mediawriter.flv;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFLVWriterAdjustTimecode;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

public class MediaWriterFLV implements IMediaWriter
{
	
	protected IMediaStream parent = null;
	protected MediaWriterItem mediaWriterItem = null;
	/**
	 * Running timecodes, all seeded with startTC on a new file and handed to FLVUtils, which
	 * advances them. In normal mode their maximum becomes the duration.
	 */
	protected long[ ] currentTCs = new long[3];
	protected long duration = 0;
	protected Map<String, Object> extraMetadata = new HashMap<String, Object>( );
	/**
	 * When true and the file is neither new nor appended to, the existing file goes through
	 * FileUtils.versionFile instead of being deleted.
	 */
	protected boolean versionFile = false; 
	protected boolean waitForVideoKeyFrame = false;
	protected boolean audioWaitForVideoKeyFrame = false;
	protected boolean hitVideoKeyFrame = false;
	protected boolean waitForKeyFrameMode = false;
	protected long waitForKeyDuration = 0;
	/**
	 * Base timecode added to every packet written in wait-for-key-frame mode; it equals the last
	 * timecode of an appended file, or 0.
	 */
	protected long waitForKeyStartTC = 0;
	protected boolean hitFirstRealFrame = false;
	/**
	 * Codec config packets seen before the first key frame are held here and written just ahead of
	 * the first frame that is written.
	 */
	protected AMFPacket audioCodecConfig = null;
	protected AMFPacket videoCodecConfig = null;
	/**
	 * Reset on each new file and cleared after notifying, so the write-complete notification fires
	 * once per lastWrite.
	 */
	protected boolean notifyWriteComplete = true;
	/**
	 * Absolute timecode of the first written frame. Later packets are rebased against it: first
	 * frame at 5000 gives firstFrameTC 5000, and a packet at 5040 is written at 40 plus
	 * waitForKeyStartTC.
	 */
	private long firstFrameTC = 0;
	
	public MediaWriterFLV( )
	{
		
	}
	
	public void setMediaWriterItem( MediaWriterItem mediaWriterItem )
	{
		this.mediaWriterItem = mediaWriterItem;
	}

	public void setParent( IMediaStream parent )
	{
		this.parent = parent;
	}
	
	/**
	 * The lists are parallel, with entry i of each describing one packet. newFile starts or
	 * resumes a file, and lastWrite finalizes its duration.
	 */
	public void writePackets(List buffers,List types,List metaBuffers,List timecodes, List flags, List sizes, List extras, boolean newFile, boolean lastWrite)
	{
		File outputFile = parent.getStreamFileForWrite();
		
		boolean isAppend = parent.isAppend();
		if (newFile)
		{
			long startTC = 0;
			if (outputFile.exists())
			{
				// Appending continues the timeline from the file's last tag timecode, so new tags
				// follow the existing ones instead of restarting at 0.
				if (isAppend)
				{
					startTC = FLVUtils.getLastTC(outputFile);
				}
				else
				{
					if (versionFile)
						FileUtils.versionFile(outputFile);
					else
					{
						try
						{
							outputFile.delete();
						}
						catch (Exception e) {
							
						}
					}
				}
			}
			else
				isAppend = false;
			
			currentTCs[0] = startTC;
			currentTCs[1] = startTC;
			currentTCs[2] = startTC;
			waitForKeyStartTC = startTC;
			
			notifyWriteComplete = true;
		}
		else
		{
			// Calls after the first for a file always append to what earlier calls wrote.
			isAppend = true;
		}
		
		if (newFile && waitForVideoKeyFrame)
		{
			// Audio gating is enabled only when this batch holds more than two type entries.
			audioWaitForVideoKeyFrame = types.size() > 2;
			waitForKeyFrameMode = true;
		}

		try
		{
			File parentFile = outputFile.getParentFile();
			// These checks only log; opening the stream below is still attempted, and a failure
			// lands in the outer catch.
			if (parentFile == null)
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(Base64.getChars("", 198 / 59) + outputFile.getPath());
			else if (!outputFile.getParentFile().exists())
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(FileChunk.toString(1323 / 196, "") + outputFile.getParentFile().getPath());
			else if (outputFile.exists() && !outputFile.canWrite())
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(Base64.getChars("",  35) + outputFile.getPath());
			
			FileOutputStream out = new FileOutputStream(outputFile,isAppend);
			
			if (newFile)
			{

				String lastKeyFrame = null;
				
				int lastKeyFrameSeek = -1;
				int lastKeyFrameTime = -1;

				if (!isAppend)
				{
					// Starts true and is cleared only when the first metadata packet is rewritten
					// and written as the file's opening data tag.
					boolean writeHeader = isAppend == false;
					if (metaBuffers.size() > 0)
					{
						try
						{
							ByteBuffer metaBB = (ByteBuffer) metaBuffers.get(0);
							if (metaBB != null)
							{
								AMFDataList list = new AMFDataList(metaBB);
								if (list != null && list.size() >= 2)
								{
									String onMetaString = list.getString(0);
									if(onMetaString != null) {
										// If the first string matches this value it is dropped, so
										// the following string is the one tested against the
										// metadata name.
										if(onMetaString.equalsIgnoreCase(Base64.getChars("", 96 + 68))) {
											list.remove(0);
											onMetaString = list.getString(0);
										}
										if(onMetaString.equalsIgnoreCase(Base64.getChars("", -62 - 13))) {
											
											AMFDataMixedArray metaData = (AMFDataMixedArray)list.get(1);
											if(metaData != null) {
												// Each default below is added only when the key is
												// absent, so values already present in the stream's
												// metadata are kept.
												if(!metaData.containsKey(FileChunk.toString(63 * 25, ""))) {
													metaData.put(FileChunk.toString(28 + 64, ""), new AMFDataItem(0.0));
												}
												
												if(!metaData.containsKey(Base64.getChars("", 33 * 55))) {
													Date now = new Date();
													String date = FastDateFormat.getInstance(Base64.getChars("", 9 * 21), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(now);
													metaData.put(FileChunk.toString(52 - -17, ""), new AMFDataItem(date));
												}
												
												if(!metaData.containsKey(FileChunk.toString(97 + 90, "")) && lastKeyFrameTime >= 0) {
													metaData.put(Base64.getChars("", 110 + 75), new AMFDataItem(lastKeyFrameTime));
												}
												
												if(!metaData.containsKey(FileChunk.toString(21 + 92, "")) && lastKeyFrameSeek >= 0) {
													metaData.put(FileChunk.toString(44 - -47, ""), new AMFDataItem(lastKeyFrameSeek));
												}
												
												if(!metaData.containsKey(Base64.getChars("", -18 - 30)) && lastKeyFrame != null) {
													metaData.put(FileChunk.toString(1368 / 229, ""), new AMFDataItem(lastKeyFrame));
												}
												
												// The application instance may add entries to
												// extraMetadata first. Each entry is then converted
												// with AMFUtils.convertParams and overwrites any
												// same-named key.
												if (parent != null)
													parent.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(parent, extraMetadata);
												
												if (extraMetadata != null)
												{
													Iterator<String> it = extraMetadata.keySet().iterator();
													String key;
													Object[] params = new Object[1];
													while(it.hasNext())
													{
														key = it.next();
														params[0] = extraMetadata.get(key);
														AMFData[] data = AMFUtils.convertParams(params);
														if (data != null)
															metaData.put(key, data[0]);
													}
												}

												// Tag type 18 carries script data; it is written at
												// timecode 0 right after the short file header.
												int amfType = 18;
												byte[] dataBytes = list.serialize();
												int dataSize = dataBytes.length;
												FLVUtils.writeShortHeader(out);
												FLVUtils.writeChunk(out, ByteBuffer.wrap(dataBytes), dataSize, 0, (byte)amfType);
												writeHeader = false;
																								
												metaBuffers.remove(0); // we handled the meta data, so we don't need to worry about it later
												// Removed together with metaBuffers so sizes and
												// extras stay aligned with it.
												sizes.remove(0);
												if (extras != null)
													extras.remove(0);
											}
										}
									}
								}
							}
						}
						catch(Exception e) {}
					}

					if (writeHeader) {
						FLVUtils.writeHeader(out, 0.0, lastKeyFrameSeek, lastKeyFrameTime, lastKeyFrame, extraMetadata);
					}
					
					// An empty type 8 tag is written at the start timecode unless the first buffer
					// is already an empty packet at timecode 0.
					boolean writeFirst8 = true;
					
					if (buffers.size() != 0)
					{
						ByteBuffer tempBB = (ByteBuffer)buffers.get(0); 
						long tempTC = (Long)timecodes.get(0);
						if (tempTC == 0 && tempBB.limit() == 0)
						{
							writeFirst8 = false;
						}
					}
					
					if (writeFirst8)
					{
						FLVUtils.writeChunk(out, null, 0, currentTCs[0], (byte)8);
					}
				}
			}

			if (waitForKeyFrameMode)
			{
				int audioCodecId;
				int secondByte;
				int videoCodecId;
				
				// The parallel lists are merged into one packet list and then cleared, because
				// their contents now live in packetList.
				List<AMFPacket> packetList = FLVUtils.interleavePackets(buffers, types, metaBuffers, timecodes, flags, sizes, extras, currentTCs);
				buffers.clear();
				types.clear();
				metaBuffers.clear();
				timecodes.clear();
				flags.clear();
				sizes.clear();
				if(extras != null){
					extras.clear();
				}

				for(AMFPacket packet : packetList)
				{
					long newTC = packet.getAbsTimecode() - firstFrameTC;
					
					// Packets older than the first written frame are clamped to 0 instead of going
					// negative.
					if (newTC < 0)
						newTC = 0;

					int dataSize = packet.getSize();
					int packetType = packet.getType();
					int flag = 0;
					if (dataSize > 0)
						flag = packet.getFirstByte();
					
					switch (packetType)
					{
						case 8:
						{
							if (audioWaitForVideoKeyFrame)
							{
								if (dataSize > 1)
								{
									audioCodecId = FLVUtils.getAudioCodec(flag);
									secondByte = packet.getSecondByte();
									// An audio packet with codec id 10 and second byte 0 is kept
									// as the pending config, replacing any earlier one. All other
									// audio is dropped while gating is active.
									if(audioCodecId == 10 && secondByte == 0)
									{
										audioCodecConfig = packet;
									}
								}
							}
							else
							{
								if (!hitFirstRealFrame)
								{
									firstFrameTC = newTC;
									newTC = 0;
									hitFirstRealFrame = true;
								}

								if (audioCodecConfig != null)
								{
									writePacket(out, audioCodecConfig, newTC + waitForKeyStartTC);
									audioCodecConfig = null;
								}
								
								writePacket(out, packet, newTC + waitForKeyStartTC);
								waitForKeyDuration = Math.max(newTC + waitForKeyStartTC, waitForKeyDuration);
							}
							
							break;
						}
						
						case 9:
						{
							if (dataSize >= 2)
							{
								secondByte = packet.getSecondByte(); 
								// A two-byte video packet with both 0x50 flag bits set and second
								// byte 0 or 1 is skipped entirely.
								if (dataSize == 2 && (flag & 0x50)  == 0x50 && (secondByte == 0 || secondByte == 1))
								{
									break;
								}
							}
							
							boolean isKey = FLVUtils.isVideoKeyFrame(packet);
							// Before the first key frame, non-key video is dropped, but a codec id
							// 7 packet with second byte 0 is kept as the pending config. The key
							// frame also ends audio gating.
							if (waitForVideoKeyFrame && !hitVideoKeyFrame)
							{
								if (isKey)
								{
									hitVideoKeyFrame = true;
									audioWaitForVideoKeyFrame = false;
								}
								else
								{
									if (dataSize > 1)
									{
										videoCodecId = FLVUtils.getVideoCodec(flag);
										secondByte = packet.getSecondByte();
										if (videoCodecId == 7 && secondByte == 0)
										{
											videoCodecConfig = packet;
										}
									}
									
									break;
								}
							}
							
							// The first frame actually written fixes the timeline origin at 0.
							if (!hitFirstRealFrame)
							{
								firstFrameTC = newTC;
								newTC = 0;
								hitFirstRealFrame = true;
							}

							if (videoCodecConfig != null)
							{
								writePacket(out, videoCodecConfig, newTC + waitForKeyStartTC);
								videoCodecConfig = null;
							}

							writePacket(out, packet, newTC + waitForKeyStartTC);
							waitForKeyDuration = Math.max(newTC + waitForKeyStartTC, waitForKeyDuration);
							
							break;
						}
						
						case 18:
						case 15:
						{
							if (!hitFirstRealFrame)
							{
								firstFrameTC = newTC;
								newTC = 0;
								hitFirstRealFrame = true;
							}

							// Data packets get their cue point timecode rewritten to the output
							// timecode; if FLVUtils returns null, the original packet is written.
							AMFPacket newPacket = FLVUtils.updateOnCuePointTimecode(packet, newTC + waitForKeyStartTC);
							if (newPacket != null)
							{
								packet = newPacket;
							}

							writePacket(out, packet, newTC + waitForKeyStartTC);
							waitForKeyDuration = Math.max(newTC + waitForKeyStartTC, waitForKeyDuration);
							
							break;
						}
					}
				}
			}
			else
			{
				// class to adjust the onCuePoint
				class MyTimecodeFixer implements IFLVWriterAdjustTimecode
				{
					
					MyTimecodeFixer()
					{
						
					}
					
					/**
					 * Callback FLVUtils.writePackets uses to rewrite the timecode embedded in a
					 * data buffer at dataOffset.
					 */
					public ByteBuffer adjustDataTimecode(ByteBuffer dataBuffer, int dataOffset, long timecode)
					{
						return FLVUtils.updateOnCuePointTimecode(dataBuffer, dataOffset, timecode);
					}
				}
				
				FLVUtils.writePackets(
						out, 
						buffers, types,
						metaBuffers, timecodes,
						flags, sizes, extras,
						currentTCs, new MyTimecodeFixer());
			}
			
			out.flush();
			out.close();
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaWriterFLV.class).error(Base64.getChars("", 94 + 81) + outputFile.getPath() + Base64.getChars("", 7 * 17) + e.toString());
			e.printStackTrace();
		}
		
		if (lastWrite)
		{
			if (waitForKeyFrameMode)
			{
				// In wait mode the duration is the largest output timecode written; otherwise it
				// is the largest of the three running timecodes. It is stored in milliseconds and
				// written in seconds, so 12500 becomes 12.5.
				duration = waitForKeyDuration;
			}
			else
			{
				long lastTC = Math.max(Math.max(currentTCs[0],currentTCs[1]),currentTCs[2]);
				duration = lastTC;
			}
			FLVUtils.writeDuration(outputFile, duration / 1000.0);
			
			// Notification happens even when the write above failed and was only logged.
			if (parent != null && notifyWriteComplete)
			{
				parent.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(parent, outputFile);
				notifyWriteComplete = false;
			}
		}
	}

	/**
	 * Writes the packet buffer up to its limit as one tag with its own type, using the given
	 * timecode instead of the packet's.
	 */
	private final void writePacket(OutputStream out, AMFPacket packet, long timecode)
	{
		ByteBuffer dataBuffer = packet.getDataBuffer();
		int dataSize = dataBuffer.limit();
		int dataType = packet.getType();
		FLVUtils.writeChunk(out, dataBuffer, dataSize, timecode, (byte)dataType);
	}
	
	public Map getExtraMetadata()
	{
		return extraMetadata;
	}

	/**
	 * Replaces the map that putMetaData writes into and that is merged into the metadata of the
	 * next new file.
	 */
	public void setExtraMetadata(Map extraMetadata)
	{
		this.extraMetadata = extraMetadata;
	}
	

	public boolean isVersionFile()
	{
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}

	public void putMetaData(String key, AMFData metaData)
	{
		extraMetadata.put(key, metaData);
	}

	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}
	
	/**
	 * Set only by a call with lastWrite, in milliseconds; 0 until then.
	 */
	public long getDuration()
	{
		return duration;
	}
	
}
