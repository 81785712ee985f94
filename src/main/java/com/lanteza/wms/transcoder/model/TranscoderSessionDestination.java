/*
 * Manages one transcoder output of a session. It owns a Publisher that republishes the encoded
 * output under a destination stream name, and it builds the metadata list that goes with that
 * output. The constructor splits the configured name into a bare name and an extension;
 * init(stream) then expands that name against the source stream and installs a fresh publisher.
 * Encoder callbacks (updateEncodeCodecInfoVideo/Audio, updateOnMetadata) all call
 * updateWaitingOnMetadata, which stages a pending list. sendOnMetadataUpdate later serializes that
 * list and hands it to the session's data encoder worker. Most access to the mutable fields goes
 * through the single lock object.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.util.ModuleUtils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TranscoderSessionDestination
{
	private String									name				= null;
	private TranscoderSession						session				= null;
	private TranscoderStreamDestination				destination			= null;
	private String									dstStreamName		= null;
	private String									dstStreamExt		= null;
	private String									srcStreamName		= null;
	private Publisher								publisher			= null;
	/**
	 * Monitor for the fields below; getLock hands it out, so outside code can hold it across
	 * several calls.
	 */
	private Object									lock				= new Object();
	private MediaCodecInfoVideo						videoCodecInfo	= null;
	private MediaCodecInfoAudio						audioCodecInfo	= null;
	/**
	 * Raw bytes of the most recent incoming metadata packet, reparsed on every
	 * updateWaitingOnMetadata call so the list is rebuilt from the source each time.
	 */
	private byte[]									onMetadataBytes		= null;
	/**
	 * Serialized list from the last send, taken before any prefix item is added; used to suppress
	 * resending identical metadata.
	 */
	private byte[]									lastSentMetadata	= null;
	/**
	 * Staged list, its timecode and its prefix flag; set by updateWaitingOnMetadata, then consumed
	 * and cleared by sendOnMetadataUpdate.
	 */
	private AMFDataList								pendingMetadata		= null;
	private long									pendingAbsTimecode	= -1;
	private boolean									pendingIsUpdate		= false;
	/**
	 * Start true and are set true again by reset and close; callers read and change them through
	 * the accessors below.
	 */
	private boolean									sendCodecConfigVideo = true;
	private boolean									sendCodecConfigAudio = true;
	/**
	 * One-shot flags read by the getAndClear methods, so a start is reported once until a setter
	 * raises the flag again.
	 */
	private boolean									logEncoderStartAudio = true;
	private boolean									logEncoderStartVideo = true;

	public TranscoderSessionDestination(TranscoderSession session, TranscoderStreamDestination destination)
	{
		this.destination = destination;
		this.session = session;
		this.name = destination.getName();

		// decodeStreamExtension yields a two-element array: index 0 is the bare stream name and
		// index 1 is the extension that init passes to the publisher.
		String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(destination.getStreamName(), Base64.getChars("", 626 / 201));
		this.dstStreamName = streamNameAndExt[0];
		this.dstStreamExt = streamNameAndExt[1];
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Reads under the lock so the result is consistent with init and shutdown, which replace the
	 * field under the same lock.
	 */
	public Publisher getPublisher()
	{
		Publisher result = null;
		synchronized (lock)
		{
			result = this.publisher;
		}
		return result;
	}

	/**
	 * Builds and publishes the new publisher outside the lock, then swaps it in under the lock,
	 * unpublishing and closing any previous one, so the slow setup does not hold the lock other
	 * threads use.
	 */
	public void init(IMediaStream stream)
	{
		synchronized (lock)
		{
			this.srcStreamName = stream.getName();

			Map hashMap = new HashMap<>();
			// The map binds one key to the source stream name, so a matching variable in the
			// configured destination name is replaced by that name.
			hashMap.put(Base64.getChars("", 32 - -41), srcStreamName);
			this.dstStreamName = SystemUtils.expandEnvironmentVariables(this.dstStreamName, hashMap);
		}

		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		WMSLoggerFactory.getLogger(TranscoderSession.class).debug(FileChunk.toString(92 + 28, "") + appInstance.getContextStr() + "" + stream.getName() + FileChunk.toString(913 / 190, "") + this.dstStreamName);

		Publisher publisher = null;

		try
		{
			publisher = Publisher.createInstance(appInstance);
			publisher.setFileExtension(this.dstStreamExt);
			publisher.setStreamType(appInstance.getStreamType());
			publisher.createStream();

			IMediaStream pubStream = publisher.getStream();
			// Marks the new stream as transcode output before it is published.
			pubStream.setTranscodeResult(true);

			// Builds a byte string from the extension, the destination name and the hex form of a
			// value read from MediaStreamBase.sinfo; its hash is stored on the stream below.
			byte[] sibBytes = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
			byte[] tssBytes = (this.dstStreamExt + "" + this.dstStreamName + "" + BufferUtils.encodeHexString(sibBytes) + FileChunk.toString(117 + 72, "")).getBytes();

			// The shifts sum to multiplying by 16777619 (1+2+16+128+256+16777216), so each step is
			// a wrapping 32-bit multiply followed by an XOR with the byte, seeded with
			// Integer.MAX_VALUE; masking with 0x7fffffff clears the sign bit, so setTss always
			// gets a non-negative int.
			int value = Integer.MAX_VALUE;
			for (int i = 0; i < tssBytes.length; i++)
				value = (value + (value << 1) + (value << 4) + (value << 7) + (value << 8) + (value << 24)) ^ tssBytes[i];

			((MediaStream) pubStream).setTss(value & 0x7fffffff);

			publisher.publish(this.dstStreamName);
			appInstance.getStreams().addLicense(pubStream, 2);
		}
		catch (Exception e)
		{
			// Failures are logged and swallowed; init still runs the swap below with whatever
			// publisher reference it obtained.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(63 * 61, "") + appInstance.getContextStr() + "" + stream.getName() + Base64.getChars("", 1476 / 233) + this.dstStreamName + FileChunk.toString(1025 / 197, "") + e.toString());
			e.printStackTrace();
		}

		synchronized (lock)
		{
			if (publisher != null)
			{
				// The old publisher is torn down only when a replacement exists; if createInstance
				// threw, the previous publisher stays installed.
				if (this.publisher != null)
				{
					try
					{
						this.publisher.unpublish();
						this.publisher.close();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars("", 85 - 49) + this.dstStreamName + Base64.getChars("", 41 * 55) + e.toString());
						e.printStackTrace();
					}
				}
				this.publisher = publisher;
			}
		}
	}

	/**
	 * Keeps the publisher but resets its stream's timecodes when the stream implements
	 * IMediaStreamTimecodeControl, and re-arms both codec config flags so the
	 * isSendPublisherCodecConfig methods report true again.
	 */
	public void reset()
	{

		synchronized (lock)
		{
			this.sendCodecConfigVideo = true;
			this.sendCodecConfigAudio = true;
			
			if (this.publisher != null)
			{
				try
				{
					IMediaStream stream = this.publisher.getStream();
					if (stream != null)
					{
						if (stream instanceof IMediaStreamTimecodeControl)
							((IMediaStreamTimecodeControl) stream).resetTimecodes();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars("", -48 - 52) + this.dstStreamName + Base64.getChars("", 87 - 82) + e.toString());
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Closes the publisher's stream without unpublishing it or dropping the publisher, unlike
	 * shutdown; the stream is then flagged open again and both codec config flags are re-armed.
	 */
	public void close()
	{
		synchronized (lock)
		{
			this.sendCodecConfigVideo = true;
			this.sendCodecConfigAudio = true;
			
			if (this.publisher != null)
			{
				try
				{
					IMediaStream stream = this.publisher.getStream();
					if (stream != null)
					{
						stream.close();
						stream.setOpen(true);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars("", 336 / 49) + this.dstStreamName + FileChunk.toString(120 - 45, "") + e.toString());
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Final teardown: unpublishes and closes the publisher, and clears the field even if that
	 * threw, so getPublisher returns null afterwards and a new init is needed to publish again.
	 */
	public void shutdown()
	{
		synchronized (lock)
		{
			if (this.publisher != null)
			{
				try
				{
					this.publisher.unpublish();
					this.publisher.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(26 - -56, "") + this.dstStreamName + Base64.getChars("", 40 - -52) + e.toString());
					e.printStackTrace();
				}
			}
			this.publisher = null;
		}
	}

	public String getName()
	{
		synchronized (lock)
		{
			return this.name;
		}
	}

	public void setName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}

	public TranscoderStreamDestination getDestination()
	{
		synchronized (lock)
		{
			return this.destination;
		}
	}

	public void setDestination(TranscoderStreamDestination destination)
	{
		synchronized (lock)
		{
			this.destination = destination;
		}
	}

	public String getSrcStreamName()
	{
		synchronized (lock)
		{
			return this.srcStreamName;
		}
	}

	public String getDstStreamExt()
	{
		synchronized (lock)
		{
			return this.dstStreamExt;
		}
	}

	public String getDstStreamName()
	{
		synchronized (lock)
		{
			return this.dstStreamName;
		}
	}

	/**
	 * Stores the encoder's output video parameters, then rebuilds the staged metadata;
	 * updateWaitingOnMetadata takes the same lock again. With isNew false, the result is staged
	 * only if its bytes differ from the last sent list.
	 */
	public void updateEncodeCodecInfoVideo(long absTimecode, MediaCodecInfoVideo videoCodecInfo)
	{
		synchronized (lock)
		{
			this.videoCodecInfo = videoCodecInfo;
		}
		updateWaitingOnMetadata(absTimecode, false);
	}

	public void updateEncodeCodecInfoAudio(long absTimecode, MediaCodecInfoAudio audioCodecInfo)
	{
		synchronized (lock)
		{
			this.audioCodecInfo = audioCodecInfo;
		}
		updateWaitingOnMetadata(absTimecode, false);
	}

	/**
	 * isNew is the inverse of updateRequested: a fresh metadata packet is always staged even when
	 * unchanged, while a requested update is staged only when its bytes differ.
	 */
	public void updateOnMetadata(AMFPacket metaDataPacket, long absTimecode, boolean updateRequested)
	{
		boolean isNew = false;
		synchronized (lock)
		{
			this.onMetadataBytes = metaDataPacket.getData();
			isNew = !updateRequested;
		}
		updateWaitingOnMetadata(absTimecode, isNew);
	}

	/**
	 * Parses the last source packet or starts an empty list, strips the video or audio keys of
	 * each re-encoded track, and adds values and a track entry from the encoder's codec info. It
	 * then serializes the list and stages it if it is new or changed. Passthrough tracks keep
	 * their source keys untouched.
	 */
	public void updateWaitingOnMetadata(long absTimecode, boolean isNew)
	{

		synchronized (lock)
		{
			AMFDataList onMetadata = null;
			IAMFDataObj dataObj = null;
			AMFDataArray metaDataValuesList = null;

			if (this.onMetadataBytes != null)
			{
				try
				{
					byte[] metaDataBytes = this.onMetadataBytes;
					if (metaDataBytes.length > 0)
					{
						// A leading zero byte is skipped; for example, a 40-byte buffer starting
						// with 0 is parsed from offset 1 for 39 bytes.
						int offset = 0;
						if (metaDataBytes[0] == 0)
							offset++;

						AMFDataList metadata = new AMFDataList(metaDataBytes, offset, metaDataBytes.length - offset);
						// The list needs at least two items and a first item of type 2, read as a
						// string; otherwise onMetadata stays null and a fresh list is built below.
						if (metadata.size() > 1 && metadata.get(0).getType() == 2)
						{
							String method = metadata.getString(0);
							int typeIdx = 0;
							// When the first string matches this value, the name to check sits at
							// index 1, so every index below shifts by one.
							if (method.equals(FileChunk.toString(24 + 9, "")))
								typeIdx++;

							// The parsed list is adopted only if the item at typeIdx matches; the
							// element after it becomes dataObj, and a failed cast there is caught
							// and logged like a parse error.
							if (metadata.size() > typeIdx + 1 && metadata.get(typeIdx).getType() == 2 && metadata.getString(typeIdx).equalsIgnoreCase(FileChunk.toString(-12 - -47, "")))
							{
								onMetadata = metadata;
								if (onMetadata.size() > typeIdx + 1)
									dataObj = (IAMFDataObj) onMetadata.get(typeIdx + 1);
							}
						}
					}

				}
				catch (Exception e)
				{
					// Parse errors are logged, not rethrown, and the method goes on with a fresh
					// list.
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.getChars("", 53 * 15) + this.name + Base64.getChars("", 35 + 103) + e.toString());
				}

			}

			// Used when there were no bytes, no match or a parse error: an empty mixed array
			// becomes the value object.
			if (dataObj == null)
				dataObj = new AMFDataMixedArray();

			// A new list gets a fixed name item followed by dataObj, giving it the same two-item
			// layout as a parsed one.
			if (onMetadata == null)
			{
				onMetadata = new AMFDataList();
				onMetadata.add(new AMFDataItem(Base64.getChars("", 3 * 55)));
				onMetadata.add((AMFData) dataObj);
			}

			// Per-track entries live in an array under one key of dataObj; it is created and
			// attached when absent, so metaDataValuesList is non-null from here on.
			if (dataObj != null)
				metaDataValuesList = (AMFDataArray) dataObj.get(Base64.getChars("", 35 * 19));
			if (metaDataValuesList == null)
			{
				metaDataValuesList = new AMFDataArray();
				dataObj.put(Base64.getChars("", 1504 / 232), metaDataValuesList);
			}

			// For re-encoded video, these source keys are removed; they reappear only if set from
			// the encoder's info below.
			if (!destination.isVideoPassThru())
			{
				dataObj.remove(FileChunk.toString(22 + 11, ""));
				dataObj.remove(FileChunk.toString(43 * 11, ""));
				dataObj.remove(Base64.getChars("", 638 / 152));
				dataObj.remove(FileChunk.toString(610 / 115, ""));
				dataObj.remove(FileChunk.toString(14 + 2, ""));
				dataObj.remove(Base64.getChars("", 35 * 37));
				dataObj.remove(FileChunk.toString(45 * 53, ""));
				dataObj.remove(FileChunk.toString(-19 - 45, ""));
				dataObj.remove(Base64.getChars("", 33 * 31));

				if (metaDataValuesList != null)
				{
					// Scans from the end and removes at most one entry whose key matches, namely
					// the last one; any earlier matches stay.
					for (int i = metaDataValuesList.size() - 1; i >= 0; i--)
					{
						String trackStr = ((AMFDataObj) metaDataValuesList.get(i)).getString(Base64.getChars("", 843 / 130));
						if (trackStr != null && trackStr.equalsIgnoreCase(Base64.getChars("", -13 - 33)))
						{
							metaDataValuesList.remove(i);
							break;
						}
					}
				}

				int videoWidth = 0;
				int videoHeight = 0;
				int width = 0;
				int height = 0;
				int displayWidth = 0;
				int displayHeight = 0;
				double frameRate = 0;

				// Without encoder video info, no video values or track entry are added, so the
				// removed keys stay absent.
				if (this.videoCodecInfo != null)
				{
					videoWidth = videoCodecInfo.getVideoWidth();
					videoHeight = videoCodecInfo.getVideoHeight();
					width = videoCodecInfo.getVideoWidth();
					height = videoCodecInfo.getVideoHeight();
					displayWidth = videoCodecInfo.getDisplayWidth();
					displayHeight = videoCodecInfo.getDisplayHeight();

					AMFDataObj trackObj = new AMFDataObj();
					trackObj.put(FileChunk.toString(28 - 19, ""), "");

					byte[] extraData = videoCodecInfo.getCodecConfig();

					if (extraData != null)
					{
						int codecId = videoCodecInfo.getCodecId();
						switch (codecId)
						{
							// Codec id 7 config is parsed as AVCC: its profile-level and
							// parameter-set strings go on the track entry, and the decoded values
							// fill gaps.
							case 7:
								try
								{
									H264CodecConfigParts parts = H264Utils.breakApartAVCC(extraData, 0, extraData.length);
									if (parts != null)
									{
										String profLevStr = parts.getProfileLevelIdStr();
										String spsStr = parts.getSpropParameterSetsStr();
										trackObj.put(Base64.getChars("", 306 / 60), profLevStr);
										trackObj.put(Base64.getChars("", 46 + 9), spsStr);
									}

									H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(extraData);
									if (configInfo != null)
									{
										trackObj.put(FileChunk.toString(1442 / 222, ""), configInfo.toString());
										// Config dimensions are used only when the codec info gave
										// neither width nor height. For example, an encoder
										// reporting 0x0 with a 1280x720 config gets 1280x720. A
										// width of 1280 with a height of 0 keeps the zeros, and
										// the size keys are then skipped below.
										if (videoWidth <= 0 && videoHeight <= 0)
										{
											videoWidth = configInfo.displayWidth;
											videoHeight = configInfo.displayHeight;
											width = configInfo.width;
											height = configInfo.height;
											displayWidth = configInfo.displayWidth;
											displayHeight = configInfo.displayHeight;
										}
										// Frame rate comes only from the decoded config, so for
										// other codecs it stays 0 and is omitted.
										frameRate = configInfo.frameRate;

									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.getChars("", 1001 / 215) + this.name + FileChunk.toString(43 * 39, "") + e.toString());
								}
								break;
						}
					}

					String videoCodecString = FLVUtils.videoCodecToMetaDataString(videoCodecInfo.getCodecId());
					dataObj.put(Base64.getChars("", 59 * 27), videoCodecString);

					if (videoWidth > 0 && videoHeight > 0)
					{	
						dataObj.put(Base64.getChars("", -64 - 13), new AMFDataItem(videoWidth));
						dataObj.put(FileChunk.toString(9 + 13, ""), new AMFDataItem(videoHeight));
						dataObj.put(Base64.getChars("", -47 - -26), new AMFDataItem(width));
						dataObj.put(FileChunk.toString(5 * 13, ""), new AMFDataItem(height));
						dataObj.put(Base64.getChars("", 45 + 95), new AMFDataItem(displayWidth));
						dataObj.put(Base64.getChars("", 56 - -37), new AMFDataItem(displayHeight));
					}

					if (frameRate > 0)
						dataObj.put(FileChunk.toString(9 + 42, ""), new AMFDataItem(frameRate));

					TranscoderStreamDestinationVideo videoDest = destination.getVideo();
					if (videoDest != null)
					{
						int videoBitrate = videoDest.getBitrate();
						// Divided by 1024 in integer math; for example, 800000 becomes 781.
						if (videoBitrate > 0)
							dataObj.put(FileChunk.toString(8 + 57, ""), new AMFDataItem(videoBitrate / 1024));
					}

					// The track entry is appended even when the config was missing or failed to
					// parse.
					metaDataValuesList.add(trackObj);
				}
			}

			// Audio follows the same pattern: drop the source audio keys, remove the last matching
			// track entry, then add values from the encoder's audio info.
			if (!destination.isAudioPassThru())
			{
				dataObj.remove(FileChunk.toString(-43 - -51, ""));
				dataObj.remove(FileChunk.toString(748 / 155, ""));
				dataObj.remove(Base64.getChars("", 44 + 39));
				dataObj.remove(FileChunk.toString(15 - 3, ""));

				if (metaDataValuesList != null)
				{
					for (int i = metaDataValuesList.size() - 1; i >= 0; i--)
					{
						String trackStr = ((AMFDataObj) metaDataValuesList.get(i)).getString(FileChunk.toString(-50 - -27, ""));
						if (trackStr != null && trackStr.equalsIgnoreCase(Base64.getChars("", 387 / 68)))
						{
							metaDataValuesList.remove(i);
							break;
						}
					}
				}

				if (audioCodecInfo != null)
				{
					AMFDataObj trackObj = new AMFDataObj();
					trackObj.put(FileChunk.toString(13 * 41, ""), "");

					byte[] extraData = null;
					int channels = this.audioCodecInfo.getAudioChannels();
					int sampleRate = this.audioCodecInfo.getAudioSampleFrequency();
					extraData = this.audioCodecInfo.getCodecConfig();

					// The config is stored as hex on the track entry; for codec id 10 it is
					// decoded as AAC config, and the channels and sample rate found there override
					// the codec info values.
					if (extraData != null)
					{
						trackObj.put(FileChunk.toString(10 + 77, ""), BufferUtils.encodeHexString(extraData));

						int codecId = audioCodecInfo.getCodecId();
						switch (codecId)
						{
							case 10:
								try
								{
									AACFrame frame = AACUtils.decodeAACCodecConfig(extraData, 0);
									if (frame != null)
									{
										trackObj.put(Base64.getChars("", 49 * 57), frame.toString());
										channels = frame.getChannels();
										sampleRate = frame.getSampleRate();
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.getChars("", 9 * 49) + this.name + FileChunk.toString(13 * 17, "") + e.toString());
								}
								break;
						}

					}

					// Unlike the video dimensions, channels and sample rate are written even when
					// they are zero.
					String audioCodecString = FLVUtils.audioCodecToMetaDataString(audioCodecInfo.getCodecId());
					dataObj.put(FileChunk.toString(476 / 131, ""), new AMFDataItem(channels));
					dataObj.put(FileChunk.toString(51 * 25, ""), new AMFDataItem(sampleRate));
					dataObj.put(FileChunk.toString(97 + 82, ""), new AMFDataItem(audioCodecString));

					TranscoderStreamDestinationAudio audioDest = destination.getAudio();
					if (audioDest != null)
					{
						int audioBitrate = audioDest.getBitrate();
						if (audioBitrate > 0)
							dataObj.put(FileChunk.toString(1116 / 217, ""), new AMFDataItem(audioBitrate / 1024));
					}

					metaDataValuesList.add(trackObj);
				}
			}

			// If serialization throws, nothing is staged and any earlier pending list is kept.
			byte[] metadataBytes = null;
			try
			{
				metadataBytes = onMetadata.serialize();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.getChars("", 59 * 39) + this.name + FileChunk.toString(-15 - 7, "") + e.toString());
			}

			if (metadataBytes != null)
			{
				// Compares with the last sent bytes, not with the pending list, so a changed
				// rebuild replaces any staged one and takes its timecode.
				if (isNew || !Arrays.equals(metadataBytes, this.lastSentMetadata))
				{
					this.pendingMetadata = onMetadata;
					this.pendingAbsTimecode = absTimecode;
					// The flag is only raised here; a later rebuild with isNew false leaves it set
					// until sendOnMetadataUpdate clears it.
					if (isNew)
						this.pendingIsUpdate = true;
				}
			}
		}
	}

	/**
	 * Serializes and clears the staged list under the lock, then builds and queues the packet
	 * outside it; does nothing when nothing is staged.
	 */
	public void sendOnMetadataUpdate()
	{
		byte[] metaDataUpdateBytes = null;
		synchronized (lock)
		{
			if (this.pendingMetadata != null)
			{
				try
				{
					metaDataUpdateBytes = this.pendingMetadata.serialize();
					// Stores the bytes from before the prefix item, matching the form
					// updateWaitingOnMetadata serializes for its comparison.
					this.lastSentMetadata = metaDataUpdateBytes;

					// When the flag is false, a leading name item is inserted and the list
					// reserialized; if that second serialize throws, the bytes from the first pass
					// are still sent.
					if (!this.pendingIsUpdate)
					{
						this.pendingMetadata.add(0, new AMFDataItem(Base64.getChars("", 124 + 99)));
						metaDataUpdateBytes = this.pendingMetadata.serialize();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.getChars("", 335 / 73) + this.name + FileChunk.toString(39 - -54, "") + e.toString());
				}

				// Cleared even after a failure, so a list that could not be serialized is dropped
				// rather than retried.
				this.pendingMetadata = null;
				this.pendingIsUpdate = false;
			}
		}

		if (metaDataUpdateBytes != null)
		{
			// The packet is sized exactly to the bytes; its timecode is the staged value, read
			// here after the lock has been released.
			AMFPacket packet = new AMFPacket(18, 0, metaDataUpdateBytes.length);
			packet.setAbsTimecode(this.pendingAbsTimecode);
			packet.addData(metaDataUpdateBytes, 0, metaDataUpdateBytes.length);

			// Delivery goes through the data encoder worker registered under this destination's
			// name; with no such worker the packet is dropped.
			TranscoderWorkerDataEncoder dataWorker = this.session.getDataEncoderWorker(this.name);
			if (dataWorker != null)
				dataWorker.addPassThroughOnMetadataUpdate(packet);
		}
	}

	public boolean isSendPublisherCodecConfigVideo()
	{
		synchronized (lock)
		{
			return sendCodecConfigVideo;
		}
	}

	public void setSendPublisherCodecConfigVideo(boolean send)
	{
		synchronized (lock)
		{
			this.sendCodecConfigVideo = send;
		}
	}
	
	public boolean isSendPublisherCodecConfigAudio()
	{
		synchronized (lock)
		{
			return sendCodecConfigAudio;
		}
	}

	public void setSendPublisherCodecConfigAudio(boolean send)
	{
		synchronized (lock)
		{
			this.sendCodecConfigAudio = send;
		}
	}

	public boolean isLogEncoderStartAudio()
	{
		synchronized (lock)
		{
			return logEncoderStartAudio;
		}
	}
	
	/**
	 * Returns true to the first caller after the flag was set, then false until
	 * setLogEncoderStartAudio(true) is called.
	 */
	public boolean getAndClearLogEncoderStartAudio()
	{
		synchronized (lock)
		{
			boolean log = logEncoderStartAudio;
			logEncoderStartAudio = false;
			return log;
		}
	}

	public void setLogEncoderStartAudio(boolean logEncoderStartAudio)
	{
		synchronized (lock)
		{
			this.logEncoderStartAudio = logEncoderStartAudio;
		}
	}

	public boolean isLogEncoderStartVideo()
	{
		synchronized (lock)
		{
			return logEncoderStartVideo;
		}
	}
	
	public boolean getAndClearLogEncoderStartVideo()
	{
		synchronized (lock)
		{
			boolean log = logEncoderStartVideo;
			logEncoderStartVideo = false;
			return log;
		}
	}

	public void setLogEncoderStartVideo(boolean logEncoderStartVideo)
	{
		synchronized (lock)
		{
			this.logEncoderStartVideo = logEncoderStartVideo;
		}
	}

}
