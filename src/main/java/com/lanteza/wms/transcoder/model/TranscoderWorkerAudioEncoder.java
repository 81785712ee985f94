/*
 * Encodes decoded audio frames, or forwards packets unchanged, for one transcoder destination, and
 * delivers the result either to the session's packet sorter or straight to the destination
 * publisher. Callers queue work through addEncoderFrame or addPassThroughPacket under the shared
 * session-audio lock, and run drains that queue in order, calling the native encoder once per
 * frame. setupEncoder creates the native encoder whose handle initializeEncoder then configures,
 * after which its header packets are collected as private data. When the destination asks for
 * codec config, an encoded packet is first turned into a Vorbis or AAC config packet and then sent
 * as a normal frame.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Worker that encodes audio for a single transcoder destination
 */

public class TranscoderWorkerAudioEncoder extends TranscoderWorkerBase
{
	private String destinationName = null;
	private TranscoderStreamDestinationAudio streamDestination = null;
	private TranscoderSessionAudio sessionAudio = null;
	private TranscoderSessionDestination sessionDestination = null;

	private TranscoderVideoFrameSize videoFrameSize = null;

	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;

	/**
	 * Native encoder handle; it stays -1 until setupEncoder gets a handle back from
	 * audioEncoderAdd with no error.
	 */
	private long encoderHandle = -1;

	/**
	 * FIFO of pending work, each holder carrying either a decoded frame to encode or a packet to
	 * forward; it is read and changed only while holding lock.
	 */
	private List<TranscoderEncodeFrameHolder> encodeFrameHolders = new LinkedList<TranscoderEncodeFrameHolder>();

	private boolean passThrough = false, disabled = false;

	private int codec = -1;

	/**
	 * Built by initializeEncoder from the encoder's header packets and stays null if
	 * initialization stops early or yields no header bytes.
	 */
	private byte audioPrivateData[] = null;
	/**
	 * Stored even for pass-through or disabled destinations, because the send methods divide by
	 * sampleRate to turn sample timecodes into milliseconds.
	 */
	private int channels = 0, sampleRate = 0;
	
	private TranscoderSessionAudioEncode sessionAudioEncode = null;
	
	/**
	 * Limits the MP3 layer check in sendPassThroughPacket to the first non-config packet.
	 */
	private boolean checkFormat = true;
	
	private ITranscoderWorkerSorterSender sortAdderWorker = null;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationAudio streamDestination)
	{
		super.init(liveStreamTranscoder);

		
		destinationName = streamDestination.getDestination().getName();
		sessionAudio = transcodingSession.getSessionAudio();
		sessionDestination = transcodingSession.getSessionDestination(destinationName);
		
		sortAdderWorker = transcodingSession.getSortAdderWorker(destinationName);

		// Replaces the base lock with the session-audio lock, so the queue here and the
		// private-data update in initializeEncoder use the same monitor.
		lock = sessionAudio.getLock();

		// Pass-through and disabled flags are copied once here and used by run, while setupEncoder
		// and initializeEncoder read them again from streamDestination.
		passThrough = streamDestination.isPassThrough();
		disabled = streamDestination.isDisable();
		this.streamDestination = streamDestination;
		this.audioDecoderWorker = transcodingSession.getAudioDecoderWorker();

		codec = streamDestination.getCodec();
		
		sessionAudioEncode = sessionAudio.getEncode(destinationName);
		
	}

	public void initializeEncoder(int channels, int sampleRate)
	{
		// Kept outside the try so the catch block can log the last native error code.
		long err = 0;
		try
		{
			this.channels = channels;
			this.sampleRate = sampleRate;
			
			// No native encoder is created for these destinations in setupEncoder, so there is
			// nothing to configure.
			if (streamDestination.isPassThrough() || streamDestination.isDisable())
				return;

			// configure the audio encoder
			
			// set sample rate
			err = nativeSession.audioEncoderSetSampleRate(nativeObj, encoderHandle, sampleRate);
			doNativeLogging();
			// Each failed setter logs and returns, leaving the later settings and initialization
			// undone and audioPrivateData unset.
			if (err != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 92 + 76) + destinationName + FileChunk.toString(-18 - 13, "") + err);
				return;
			}

			// set audio channels
			err = nativeSession.audioEncoderSetChannels(nativeObj, encoderHandle, channels);
			doNativeLogging();
			if (err != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(900 / 233, "") + destinationName + Base64.getChars("", 29 + 73) + err);
				return;
			}

			// set quality
			err = nativeSession.audioEncoderSetQuality(nativeObj, encoderHandle, 1.0);
			doNativeLogging();
			if (err != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 35 + 50) + destinationName + FileChunk.toString(667 / 222, "") + err);
				return;
			}

			// set bitrate
			int bitrate = streamDestination.getBitrate();
			err = nativeSession.audioEncoderSetBitrate(nativeObj, encoderHandle, bitrate);
			doNativeLogging();
			if (err != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 55 * 13) + destinationName + FileChunk.toString(41 * 31, "") + err);
				return;
			}

			// initialize it
			err = nativeSession.audioEncoderInitialize(nativeObj, encoderHandle);
			doNativeLogging();
			if (err != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(43 + 88, "") + destinationName + FileChunk.toString(47 - 23, "") + err);
				return;
			}

			List<TranscoderPacket> headerPackets = new ArrayList<TranscoderPacket>();
			nativeSession.audioEncoderGetHeaders(nativeObj, encoderHandle, headerPackets);
			doNativeLogging();

			// First pass totals the header lengths so the private-data array can be sized exactly.
			int opqLen = 0;

			Iterator<TranscoderPacket> pe = headerPackets.iterator();
			int cnt = 0;
			while (pe.hasNext())
			{
				TranscoderPacket pkt = pe.next();
				opqLen += pkt.len;
				cnt += 1;
			}

			if (opqLen > 0)
			{
				// 3 byte prefix followed by the concatenated header packets
				audioPrivateData = new byte[opqLen + 3];

				int pos = 3;
				pe = headerPackets.iterator();
				while (pe.hasNext())
				{
					TranscoderPacket pkt = pe.next();
					System.arraycopy(pkt.buffer, 0, audioPrivateData, pos, (int) pkt.len);
					pos += pkt.len;
				}

				// Layout is a byte holding 2, then the low eight bits of the first and second
				// header lengths, then the headers back to back; the last header's length is
				// whatever is left. Example: headers of 30, 45 and 3000 bytes give a 3078-byte
				// array starting 2, 30, 45.
				audioPrivateData[0] = 2;
				audioPrivateData[1] = (byte) (headerPackets.get(0).len & 0xFF);
				audioPrivateData[2] = (byte) (headerPackets.get(1).len & 0xFF);

				// update sessionAudioEncode
				synchronized (lock)
				{
					TranscoderSessionAudioEncode encode = sessionAudio.getEncode(destinationName);
					if (encode != null)
					{
						encode.setAudioPrivateData(audioPrivateData);
						encode.setEncoderAudioInfo(channels, sampleRate);
					}
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 116 - 42) + destinationName + Base64.getChars("", 45 + 123) + err);
		}
	}

	public void setupEncoder()
	{
		// setup encoder
		long err = 0;
		try
		{
			// Pass-through and disabled destinations skip native setup but are still marked set up
			// and announced below.
			if (!streamDestination.isPassThrough() && !streamDestination.isDisable())
			{
				TranscoderLongByReference encoderHandleRef = new TranscoderLongByReference();

				err = nativeSession.audioEncoderAdd(nativeObj, streamDestination.getCodec(), 0, encoderHandleRef);
				if (err != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(3 * 41, "") + err);
				}
				else
				{
					// Registers the handle with the destination name in the session's log context
					// so native log output can be tied to this destination.
					encoderHandle = encoderHandleRef.value;
					transcodingSession.addLogContextMap(Base64.getChars("", 445 / 102) + encoderHandle, destinationName);
					doNativeLogging();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 19 * 5) + destinationName + FileChunk.toString(8 - -41, "") + err);
		}

		// Runs even when audioEncoderAdd failed or threw, so listeners are always told setup
		// finished.
		sessionAudioEncode.setSetup(true);
		liveStreamTranscoder.notifySessionAudioEncodeSetup(sessionAudioEncode);
	}
	
	/**
	 * Builds one info line from the destination name, its bitrate and, if known, the codec,
	 * profile, sample rate and channels of the codec info.
	 */
	private final void logEncoderInfo()
	{
		MediaCodecInfoAudio mci = sessionAudioEncode.getCodecInfo();
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.getChars("", 1016 / 146) + destinationName + FileChunk.toString(23 - 18, ""));
		sb.append(FileChunk.toString(65 - 59, "") + streamDestination.getBitrate() + FileChunk.toString(773 / 243, ""));
		if (mci != null)
		{
			sb.append(FileChunk.toString(1245 / 219, "") + FLVUtils.audioCodecToString(mci.getCodecId()) + FileChunk.toString(717 / 208, ""));
			// Codec ids 10 and 2 show the object type as an AAC profile name; other codecs show
			// the raw number.
			sb.append(FileChunk.toString(309 / 52, "") + (mci.getCodecId() == 10 || mci.getCodecId() == 2 ? AACUtils.profileObjectTypeToString(mci.getAudioObjectType()) : mci.getAudioObjectType() + "") + FileChunk.toString(306 / 99, ""));
			sb.append(FileChunk.toString(-44 - -64, "") + mci.getAudioSampleFrequency() + Base64.getChars("", 477 / 85));
			sb.append(Base64.getChars("", 23 - 18) + mci.getAudioChannels());
		}
		
		// Logs only when getAndSetLogStop returns false.
		if (!streamDestination.getAndSetLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(sb.toString(), null, FileChunk.toString(1446 / 215, ""), "", 200, liveStreamTranscoder.getStreamName());
	}

	public void addPassThroughPacket(com.lanteza.wms.amf.AMFPacket packet)
	{
		// Adding and runIfNeeded happen under the same lock that run uses to pick work and exit.
		synchronized (lock)
		{
			encodeFrameHolders.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}

	public void addEncoderFrame(TranscoderDecodedFrame encoderNextFrame)
	{
		synchronized (lock)
		{
			encodeFrameHolders.add(new TranscoderEncodeFrameHolder(encoderNextFrame));
			runIfNeeded();
		}
	}

	/**
	 * Reports work only while the worker is active and at least one holder is queued.
	 */
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{		
			if(!active)
				return false;
			
			if(encodeFrameHolders.size() > 0)
				return true;
		}
		
		return false;
	}

	public String getName()
	{
		return destinationName;
	}

	public void setName(String destinationName)
	{
		this.destinationName = destinationName;
	}

	public boolean sendPassThroughPacket(com.lanteza.wms.amf.AMFPacket packet)
	{
		boolean responded = false;
		try
		{
			// With a packet sorter the packet is wrapped in a holder with its absolute timecode
			// for ordering; without one it is written straight to the publisher under the
			// destination lock, and dropped if there is no publisher.
			TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();

			if (packetSorter != null)
			{
				TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sortAdderWorker,8,packet.getAbsTimecode());
				holder.addFragment(packet.getData(),0,packet.getSize());
				packetSorter.addAudioPacket(destinationName, holder);
			}
			else
			{
				synchronized (sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
					{
						publisher.addAudioData(packet.getData(),0,packet.getSize(),packet.getAbsTimecode());
					}
				}
			}
			responded = true;
			
			// warn once if a passed-through MP3 packet is below layer 3
			if(checkFormat && !FLVUtils.isAudioCodecConfig(packet))
			{
				if(FLVUtils.getAudioCodec(packet) == 2)
				{
					int layer = FLVUtils.getAudioMP3Layer(packet);
					if(layer < 3)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 41 * 29) + destinationName + Base64.getChars("", 67 - 12) + layer + Base64.getChars("", 35 + 66));
				}
				
				checkFormat = false;
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars("", -2 - 2) + destinationName + FileChunk.toString(43 - 23, "") + e.toString());
		}
		return responded;
	}

	public boolean sendAACFrame(TranscoderPacket packet)
	{
		return sendAACFrame(packet, null);
	}

	public boolean sendAACFrame(TranscoderPacket packet, byte config[])
	{
		boolean responded = false;
		try
		{
			// A packet of seven bytes or fewer has nothing after the ADTS header, so nothing is
			// sent and false is returned.
			if (packet.buffer == null || packet.len <= 0 || packet.len <= 7)
				return responded;

			byte header[] = null;
			byte outBuf[] = config;
			int outOffset = 0, outLen = 0;

			if(config == null)
			{
				// raw frame: skip the 7 byte ADTS header
				outBuf = packet.buffer;
				outOffset = 7;
				outLen = (int) (packet.len - outOffset);

				header = new byte[2];
				// Two-byte FLV audio prefix: 0xAF puts codec id 10 in the top four bits, and
				// packet type 1 marks a raw AAC frame (0 marks config).
				header[0] = (byte) 0xAF;
				header[1] = (byte) 1;
			}
			else
				outLen = config.length;

			// Converts a timecode counted in samples to milliseconds. Example: timecode 96000 at
			// 48000 Hz gives (960000000 + 5) / 480000 = 2000.
			long tc = (packet.timecode * 10000 + 5) / (sampleRate * 10);

			try
			{
				TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();

				if (packetSorter != null)
				{
					TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sortAdderWorker,8,tc);
					if(header != null)
						holder.addFragment(header, 0, header.length);
					holder.addFragment(outBuf,outOffset,outLen);
					packetSorter.addAudioPacket(destinationName, holder);
				}
				else
				{
					synchronized (sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							// The publisher is told the full length first, prefix plus payload,
							// and the pieces are then appended in that order.
							publisher.startAudioData((int) (outLen + (header == null ? 0 : header.length)), tc);
							if(header != null)
								publisher.addAudioDataInc(header, 0, header.length);
							publisher.addAudioDataInc(outBuf,outOffset,outLen);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(-59 - 57, "") + destinationName + FileChunk.toString(1422 / 225, "") + e.toString());
			}

			// Set even when the inner send threw, since that error is only logged.
			responded = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(1 - 4, "") + destinationName + FileChunk.toString(15 + 40, "") + e.toString());
			e.printStackTrace();
		}
		return responded;
	}

	public boolean sendVorbisFrame(TranscoderPacket packet)
	{
		return sendVorbisFrame(packet, null);
	}
	
	public boolean sendVorbisFrame(TranscoderPacket packet, byte config[])
	{
		boolean responded = false;
		try
		{
			if (packet.buffer == null || packet.len <= 0)
				return responded;

			byte header[] = null;
			byte outBuf[] = config;

			if(config == null)
			{
				outBuf = packet.buffer;
				header = new byte[2];
				// 0x90 puts codec id 9 in the top four bits of the prefix, with packet type 1 for
				// a frame; unlike AAC, the whole packet buffer follows with no header skipped.
				header[0] = (byte) 0x90;
				header[1] = (byte) 1;
			}
			
			long tc = (packet.timecode * 10000 + 5) / (sampleRate * 10);

			try
			{
				TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();

				if (packetSorter != null)
				{
					TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sortAdderWorker,8,tc);
					if(header != null)
						holder.addFragment(header, 0, header.length);
					holder.addFragment(outBuf,0,outBuf.length);
					packetSorter.addAudioPacket(destinationName, holder);
				}
				else
				{
					synchronized (sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startAudioData(outBuf.length + (header == null ? 0 : header.length), tc);
							if(header != null)
								publisher.addAudioDataInc(header, 0, header.length);
							publisher.addAudioDataInc(outBuf,0,outBuf.length);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars("", 43 * 29) + destinationName + FileChunk.toString(82 + 41, "") + e.toString());
			}

			responded = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars("", 47 + 67) + destinationName + Base64.getChars("", 7 * 53) + e.toString());
		}
		return responded;
	}

	public boolean sendVorbisCodecConfig(TranscoderPacket packet)
	{
		boolean responded = false;
		try
		{
			// Codec info is built from the stored channel count and sample rate, not from the
			// packet, and carries audioPrivateData when initializeEncoder produced it.
			MediaCodecInfoAudio mci = new MediaCodecInfoAudio();
			mci.setCodecId(9);
			mci.setAudioChannels(channels);
			mci.setAudioSampleFrequency(sampleRate);
			if (audioPrivateData != null)
				mci.setCodecConfig(audioPrivateData);

			long tc = (packet.timecode * 10000 + 5) / (sampleRate * 10);

			// this allows other classes to know the metadata
			sessionAudioEncode.setCodecInfo(mci);
			// Codec info is published to the session state, the destination and listeners, and
			// logged, before the config packet is sent.
			sessionDestination.updateEncodeCodecInfoAudio(tc, mci);

			liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(sessionAudioEncode, mci);

			logEncoderInfo();
			
			byte hdr[] = WebMUtils.audioCodecConfigToWebMTrack(mci,0,2);
			
			// The first two bytes of the WebM track data are overwritten with the codec-9 prefix
			// and packet type 0, so the config goes out through sendVorbisFrame like a frame.
			hdr[0] = (byte)0x9F;
			hdr[1] = (byte)0x00;
			
			sendVorbisFrame(packet, hdr);

			responded = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars("", 19 * 7) + destinationName + FileChunk.toString(48 - -24, "") + e.toString());
		}
		return responded;
	}

	public boolean sendAACCodecConfig(TranscoderPacket packet)
	{
		boolean responded = false;
		try
		{
			if (packet.buffer != null)
			{
				// The ADTS header of the first encoded packet supplies the profile, rate and
				// channel fields used to build the two-byte AudioSpecificConfig.
				AACFrame adtsFrame = AACUtils.decodeFrame(packet.buffer, 0);
				if (adtsFrame != null)
				{
					byte opqData[] = new byte[2];
					AACUtils.encodeAACCodecConfig(adtsFrame, opqData, 0);

					MediaCodecInfoAudio mci = new MediaCodecInfoAudio();
					mci.setCodecId(10);
					mci.setAudioChannels(channels);
					mci.setAudioSampleFrequency(sampleRate);
					mci.setAudioObjectType(adtsFrame.getProfileObjectType());
					mci.setCodecConfig(opqData);

					long tc = (packet.timecode * 10000 + 5) / (sampleRate * 10);

					// this allows other classes to know the metadata
					sessionAudioEncode.setCodecInfo(mci);
					sessionDestination.updateEncodeCodecInfoAudio(tc, mci);

					liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(sessionAudioEncode, mci);
					
					logEncoderInfo();

					byte newData[] = new byte[2 + opqData.length];
					// Same codec-10 prefix as frames but with packet type 0, marking the payload
					// as codec config.
					newData[0] = (byte)0xAF;
					newData[1] = (byte)0;
					
					System.arraycopy(opqData, 0, newData, 2, opqData.length);
					
					sendAACFrame(packet, newData);

					responded = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars("", 13 * 33) + destinationName + FileChunk.toString(31 - 16, "") + e.toString());
			e.printStackTrace();
		}
		return responded;
	}
	
	public void setPublishCodec(int codec)
	{
		synchronized (sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if(publisher != null)
				publisher.getStream().setPublishAudioCodecId(codec);
		}
	}	

	public void run()
	{
		int count = 0;
		
		// Total decoder frame count, read once per run call; decoder frame numbers are reduced
		// modulo this value before they reach the native encoder.
		long st = sessionAudio.getDecoderTotalFrames();

		while (true)
		{
			try
			{
				TranscoderEncodeFrameHolder encodeFrameHolder = null;

				boolean exit = false;
				synchronized (lock)
				{
					// Stops after more than maxCycleCount holders in one call. Exiting clears
					// isRunning and calls runIfNeeded inside the same lock the add methods take,
					// so no add can slip in between the empty check and the exit.
					if(!active || count > maxCycleCount)
						exit = true;
					else if (encodeFrameHolders.size() > 0)
					{
						encodeFrameHolder = encodeFrameHolders.remove(0);
						count++;
					}
					else
						exit = true;
					
					if (exit)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
				}

				if (encodeFrameHolder.encoderNextFrame != null)
				{
					boolean marker = true;
					
					// A disabled destination still gets its frame marked done below, without any
					// encoding.
					if (disabled)
						marker = false;

					if (marker)
					{
						// encoder frame
						try
						{
							incFrameCount();
							
							List<TranscoderPacket> encodedData = new ArrayList<TranscoderPacket>();

							// Example: with st = 8, decoder frame 19 is passed as 3.
							long fn = encodeFrameHolder.encoderNextFrame.decoderNextFrame % st;

							nativeSession.audioEncoderAddSampleBuffer(nativeObj, encoderHandle, fn, encodedData);
							doNativeLogging();

							Iterator<TranscoderPacket> ve = encodedData.iterator();
							while (ve.hasNext())
							{
								TranscoderPacket dPacket = ve.next();
								
								boolean code = sessionDestination.isSendPublisherCodecConfigAudio();
							
								// audio codec config
								if (code)
								{
									setPublishCodec(codec);
									switch (codec)
									{
										case 9:
											if(sendVorbisCodecConfig(dPacket))
												code = false;
											break;
										case 10:
											if(sendAACCodecConfig(dPacket))
												code = false;
											break;
										default:
											code = false;
									}

									sessionDestination.setSendPublisherCodecConfigAudio(code);
									
								}

								if (!code)
								{
									switch (codec)
									{
										case 9:
											sendVorbisFrame(dPacket);
											break;
										case 10:
											sendAACFrame(dPacket);
											break;
											
										default:
									}
								}
							}

						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.getChars("", 1474 / 215) + destinationName + FileChunk.toString(33 * 49, "") + e.toString());
						}
					}
					
					// mark the frame done
					audioDecoderWorker.markEncoderFrameDone(encodeFrameHolder.encoderNextFrame.decoderNextFrame);
					
				}

				if (encodeFrameHolder.packet != null)
					sendPassThroughPacket(encodeFrameHolder.packet);

				// Called after every holder, whichever kind it carried.
				sessionDestination.sendOnMetadataUpdate();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.toString(1 + 83, "") + e.toString());
				e.printStackTrace();
			}
		}
	}

	public boolean isPassThrough()
	{
		return passThrough;
	}

}
