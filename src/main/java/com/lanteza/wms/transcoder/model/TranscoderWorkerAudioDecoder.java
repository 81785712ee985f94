/*
 * Decodes a live stream's incoming audio packets through a native decoder and hands each decoded
 * frame to the session's audio encoder workers. handlePacket queues packets on the shared audio
 * session under its lock, and run drains that queue, taking each packet's frame slot and calling
 * decodePacket outside the lock. decodePacket forwards raw packets to pass-through encoders and
 * learns codec parameters from a config packet or from the first MP3, G.711 or Speex packet. It
 * then creates the decoder and sets up the encoders once, and primes the decoder with a first
 * frame before decoding regular frames. The two setup flags and the MP3 decoder type are kept
 * across packets, and no frame is decoded until both setup steps have completed.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Iterator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class TranscoderWorkerAudioDecoder extends TranscoderWorkerBase 
{
	private TranscoderStreamSourceAudio source = null;
	private TranscoderWorkerAudioEncoder audioEncoderWorker = null;
	private TranscoderSessionAudio sessionAudio = null;
	/**
	 * Both flags start true and are each cleared once: after the decoder step and after every
	 * encoder's setupEncoder has run. Nothing here sets them back.
	 */
	private boolean decoderSetupPending = true;
	private boolean encoderSetupPending = true;
	/**
	 * Decoder type used for codec 2 in place of the transcoder's per-codec choice. It starts at 3
	 * and is replaced by the layer read from the first parsed MP3 header.
	 */
	private int mp3DecoderImplementation = 3;
	
	public TranscoderWorkerAudioDecoder()
	{
	}

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceAudio source)
	{
		super.init(liveStreamTranscoder);
		// Every other method synchronizes on lock and reads sessionAudio, so init must run before
		// packets or frame notices arrive. The lock is the audio session's own, so it is shared
		// with anything else that locks that session.
		this.sessionAudio = transcodingSession.getSessionAudio();
		this.lock = sessionAudio.getLock();
		this.source = source;
	}

	/**
	 * Sets up the native decoder's output buffers in two steps: create them for the session's
	 * total frame count, then allocate them with a per-frame sample count chosen by codec. A
	 * nonzero return from the first step skips the second, and exceptions are only logged.
	 */
	private void createDecoderBuffers(int codecId, int channels, int sampleFrequency)
	{
		try
		{
			long retVal = 0;
			retVal = nativeSession.audioDecoderBuffersCreate(nativeObj, sessionAudio.getDecoderTotalFrames());
			doNativeLogging();

			if (retVal != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 55 * 35) + retVal);
			else
			{
				// MP3 (2) and G.711 (7, 8) allocate with 2048 samples, while AAC (10) and any
				// unlisted codec keep 1024.
				long numSamples = 1024;
				switch (codecId)
				{
				case 2: 
					numSamples = 2048;
					break;
					
				case 7: 
				case 8: 
					numSamples = 2048;
					break;
					
				case 10: 
					numSamples = 1024;
					break;
				}
				
				retVal = nativeSession.audioDecoderBuffersAllocate(nativeObj, numSamples, channels, sampleFrequency);
				doNativeLogging();

				if (retVal != 0)
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 68 - 33) + retVal);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(FileChunk.toString(63 * 59, "") + e.toString());
		}
	}
	
	/**
	 * Creates and then initializes the native decoder. A nonzero return from either step stops
	 * with a warning; on success it logs a summary of the session's codec info and sets the
	 * source's log-stop flag.
	 */
	private void createAudioDecoder(int codecId)
	{
		try
		{
			long retVal = 0;
			int decoderType = liveStreamTranscoder.getDecoderAudioImplementation(codecId);
			// For MP3 the type is the header layer stored by decodePacket, not the transcoder
			// setting.
			if(codecId == 2)
				decoderType = mp3DecoderImplementation;
			retVal = nativeSession.audioDecoderCreate(nativeObj, codecId, decoderType);
			doNativeLogging();

			if (retVal != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 10 - 54) + retVal);
			else
			{
				retVal = nativeSession.audioDecoderInitialize(nativeObj);
				doNativeLogging();

				if (retVal != 0)
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(461 / 137, "") + retVal);
				else
				{
					MediaCodecInfoAudio mediaCodecInfoAudio = sessionAudio.getCodecInfo();
					// Stays empty when no codec info has been stored, so the info line is then
					// logged with an empty description.
					StringBuffer audioCodecConfigStr = new StringBuffer();
					if (mediaCodecInfoAudio != null)
					{
						audioCodecConfigStr.append(FileChunk.toString(11 * 35, "") + FLVUtils.audioCodecToString(mediaCodecInfoAudio.getCodecId()) + Base64.getChars("", -44 - 17)); 
						// Codecs 10 and 2 show the object type as an AACUtils profile name; the
						// others show the raw number.
						audioCodecConfigStr.append(Base64.getChars("", 1005 / 148) + (mediaCodecInfoAudio.getCodecId()==10 || mediaCodecInfoAudio.getCodecId()==2?AACUtils.profileObjectTypeToString(mediaCodecInfoAudio.getAudioObjectType()):(""+mediaCodecInfoAudio.getAudioObjectType()))+FileChunk.toString(4 + 20, "")); 
						audioCodecConfigStr.append(Base64.getChars("", 7 * 31) + mediaCodecInfoAudio.getAudioSampleFrequency() + Base64.getChars("", 1219 / 195)); 
						audioCodecConfigStr.append(Base64.getChars("", 63 * 59) + mediaCodecInfoAudio.getAudioChannels());
					}
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info("" + audioCodecConfigStr.toString() + "", null, FileChunk.toString(-51 - 9, ""), "", 200, liveStreamTranscoder.getStreamName()); 
					source.setLogStop(true);
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(FileChunk.toString(57 * 3, "") + e.toString());
		}
	}
	
	/**
	 * Reports work only while active and while the session says decoder work is waiting. Both are
	 * read under the same lock run uses.
	 */
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;
			
			return sessionAudio.isDecoderWorkWaiting();
		}
	}
	
	/**
	 * Packets are only queued here; decoding happens later in run, which the base class is asked
	 * to start if needed.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		synchronized(lock)
		{
			sessionAudio.addPacket(new TranscoderAMFPacketHolder(packet));
			runIfNeeded();
		}
	}

	/**
	 * Passes one frame's completion to the session, then rechecks whether the worker should run,
	 * since the session's waiting-work state may have changed.
	 */
	public void markEncoderFrameDone(long frameNumber)
	{
		synchronized(lock)
		{
			sessionAudio.markEncoderFrameDone(frameNumber);
			runIfNeeded();
		}
	}

	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			sessionAudio.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}

	/**
	 * Drains queued packets until the worker is inactive, the cycle limit is passed, the session
	 * gives a negative next frame, or the queue is empty. Each exit clears isRunning and calls
	 * runIfNeeded under lock before returning.
	 */
	public void run()
	{
		// Counts only packets that will be decoded. With maxCycleCount 10, the eleventh accepted
		// packet is decoded and the next pass exits.
		int cycleCount = 0;
		long decoderNextFrame = -1;

		while(true)
		{
			try
			{
	        	AMFPacket packet = null;;
	        	boolean getFrame = false;
	        	
				synchronized (lock)
				{
					if (!active || cycleCount > maxCycleCount)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
					
					// The frame slot is read under the same lock as the pop, so each packet is
					// paired with the slot number current when it was taken.
					decoderNextFrame = sessionAudio.getDecoderNextFrame();
					if (decoderNextFrame < 0)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
					
					TranscoderAMFPacketHolder packetHolder = sessionAudio.popPacket();
					if (packetHolder != null)
					{
						packet = packetHolder.packet;
						
						// with decoder filter 255 only codec config packets are decoded
						if(packet!=null && (!FLVUtils.isAudioCodecConfig(packet) && sessionAudio.getDecoderFilter()==255))
							getFrame = false;
						else
							getFrame = true;
							
						if(getFrame)
							cycleCount++;
					}
					else
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
				}
				
				// Native decoding runs outside the lock, so queuing and frame notices can proceed
				// meanwhile. A packet rejected by the filter is simply dropped.
				if(getFrame)
					decodePacket(packet, decoderNextFrame);
			}
			catch (Exception e)
			{
				// The exception is logged and the loop goes on to the next packet.
				WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(FileChunk.toString(4 - -8, "") + e.toString());
			}
		}
	}
	
	/**
	 * Handles one audio packet for slot decoderNextFrame. Early returns leave the packet
	 * undecoded, and exceptions are logged with a stack trace.
	 */
	private final void decodePacket(AMFPacket packet, long decoderNextFrame)
	{
		try
		{
			long retVal = 0;
			long totalAudioFrames = sessionAudio.getDecoderTotalFrames();
			boolean decoded = true;
			List<TranscoderWorkerAudioEncoder> encoders = transcodingSession.getAudioEncoderWorkers();
			
			// do nothing if not audio packet
			if(packet==null || packet.getType()!= 8)
				return;

			// send packet to pass-through
			if(sessionAudio.getPassThroughCount()>0 )
			{
				// Every pass-through encoder gets the raw packet, and the others are counted to
				// decide whether decoding is needed at all.
				int countNotPassThrough = 0;
				Iterator<TranscoderWorkerAudioEncoder> encodersIter = encoders.iterator();
				while(encodersIter.hasNext())
				{
					TranscoderWorkerAudioEncoder encoder = encodersIter.next();
					if(encoder.isPassThrough())
					{
						encoder.addPassThroughPacket(packet);
					}
					else 
						countNotPassThrough++;
				}
				
				// all encoders are pass-through, nothing to decode
				if(countNotPassThrough == 0)
				{
					// With no encoder needing decoded audio, the frame is counted as sent and all
					// encoder frames are marked done at once. decoded stays false, so codec info
					// is still parsed below, but no decoder work follows.
					synchronized(lock)
					{
						sessionAudio.incDecoderSentFrames();
						sessionAudio.markEncoderAllFramesDone();
						decoded = false;
					}
				}
			}

			boolean isAudioCodecConfig = FLVUtils.isAudioCodecConfig(packet);
			byte[] packetDataOrg = packet.getData();
			// Pass-through encoders already received the packet above, so the size check below
			// stops only the decode path.
			int packetSize = packet.getSize();
			
			// skip audio without frame data
			if(packetSize<=2)
				return;
			
			long timecode = packet.getAbsTimecode();

			// The FLV sound-format bits of the first byte give the codec. AAC tags carry one more
			// byte, the AAC packet type, so their payload starts at offset 2 instead of 1.
			int codecId = FLVUtils.getAudioCodec(packetDataOrg[0]);
			int byteOffset = 1;
			if(codecId == 10)
				byteOffset = 2;
			
			boolean createDecoder = false;
			MediaCodecInfoAudio mediaCodecInfoAudio = null;
			// set up audio decoder
			if(isAudioCodecConfig)
			{
				// setup AAC packet types
				if(codecId == 10)
				{
					long retValAAC = 0;

					// If the AAC config fails to parse, no codec info is stored, but createDecoder
					// is still set below.
					AACFrame aacFrame = AACUtils.decodeAACCodecConfig(packetDataOrg, byteOffset);
					if (aacFrame != null)
					{
						// Copies the config bytes without the two FLV header bytes; for example, a
						// 4-byte tag yields 2 config bytes.
						byte[] audioCodecConfig = new byte[packet.getSize()-byteOffset];
						System.arraycopy(packetDataOrg, byteOffset, audioCodecConfig, 0, audioCodecConfig.length);

						mediaCodecInfoAudio = new MediaCodecInfoAudio();
						mediaCodecInfoAudio.setCodecId(10);
						mediaCodecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
						mediaCodecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
						mediaCodecInfoAudio.setAudioChannels(aacFrame.getChannels());
						mediaCodecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
						mediaCodecInfoAudio.setCodecConfig(audioCodecConfig);
						
						sessionAudio.setCodecInfo(mediaCodecInfoAudio);
						liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(mediaCodecInfoAudio);
					}
				}
				createDecoder = true;
			}
			else if((decoderSetupPending || encoderSetupPending))
			{
				// setup mp3 packet types
				if(codecId == 2)
				{
					// These defaults are overwritten from the parsed header. This runs only while
					// a setup flag is still pending.
					int mode = 0;
					int nChannels  = 2;
					int frameSamples  = 1152;
					int frequency  = 44100;

					// Four header bytes are copied from offset 1, so at least five bytes are
					// needed.
					if(packet.getSize()<5)
						return;
					
					MP3HeaderData mp3Header = new MP3HeaderData();
					byte[] data = new byte[4];
					System.arraycopy(packet.getData(), 1, data, 0, 4);
				
					// A zero result ends handling of this packet and leaves setup pending for a
					// later one.
					int header = MP3BufferedDecoder.syncHeader((byte)0, data, mp3Header);
					if(header==0)
						return;
				
					MP3BufferedDecoder.decodeHeader(header, 0, mp3Header);
					mode      = mp3Header.h_mode;
					frameSamples = MP3BufferedDecoder.samples_per_frame(mp3Header);
					frequency = MP3BufferedDecoder.frequency(mp3Header);
					
					// MPEG header mode 3 is single channel. Every other mode, including an
					// unexpected value, is treated as two channels.
					switch(mode)
					{
					case 3:
						nChannels = 1;
						break;
					case 1:
					case 0:
					default:
						nChannels=2;
						break;
					}
					
					mediaCodecInfoAudio = new MediaCodecInfoAudio();
					
					mediaCodecInfoAudio.setCodecId(2);
					mediaCodecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(mp3Header.h_layer));
					mediaCodecInfoAudio.setAudioSamplesPerFrame(frameSamples);
					mediaCodecInfoAudio.setAudioChannels(nChannels);
					mediaCodecInfoAudio.setAudioSampleFrequency(frequency);
					// The layer becomes the decoder type createAudioDecoder passes for codec 2.
					mp3DecoderImplementation = mp3Header.h_layer;
					
					sessionAudio.setCodecInfo(mediaCodecInfoAudio);
					liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(mediaCodecInfoAudio);
					createDecoder = true;
				}
				// setup G.711 codecs
				else if(codecId == 7 || codecId == 8)
				{
					// G.711 codec info uses fixed values; nothing is read from the packet.
					int frequency  = 16000;
					int channels = 1;
					int frameSamples = 1024;
					
					mediaCodecInfoAudio = new MediaCodecInfoAudio();
					
					mediaCodecInfoAudio.setCodecId(codecId);
					mediaCodecInfoAudio.setAudioObjectType(0);
					mediaCodecInfoAudio.setAudioSamplesPerFrame(frameSamples);
					mediaCodecInfoAudio.setAudioChannels(channels);
					mediaCodecInfoAudio.setAudioSampleFrequency(frequency);
					
					sessionAudio.setCodecInfo(mediaCodecInfoAudio);
					liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(mediaCodecInfoAudio);
					createDecoder = true;
				}
				// setup Speex codec
				else if(codecId == 11)
				{
					// Speex info is also fixed: 16000 Hz, one channel, 320 samples per frame and
					// object type 1.
					int frequency  = 16000;
					int mode = 1;
					int channels = 1;
					int frameSamples = 320;
					
					mediaCodecInfoAudio = new MediaCodecInfoAudio();
					
					mediaCodecInfoAudio.setCodecId(codecId);
					mediaCodecInfoAudio.setAudioObjectType(mode);
					mediaCodecInfoAudio.setAudioSamplesPerFrame(frameSamples);
					mediaCodecInfoAudio.setAudioChannels(channels);
					mediaCodecInfoAudio.setAudioSampleFrequency(frequency);
					
					sessionAudio.setCodecInfo(mediaCodecInfoAudio);
					liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(mediaCodecInfoAudio);
					createDecoder = true;
				}
			}
			
			// create decoder
			if(decoded && createDecoder)
			{
				// create decoder
				if(decoderSetupPending)
				{
					// Without encoders no decoder is created, and the flag below is cleared
					// anyway.
					if(sessionAudio.getEncoderCount() > 0)
					{	
						// create audio decoder object
						
						createAudioDecoder(codecId);
					
						// pass codec config to the decoder
						if (isAudioCodecConfig)
						{
							retVal = nativeSession.audioDecoderDecodeCodecConfig(nativeObj, packetDataOrg, byteOffset, packetSize - byteOffset);
							doNativeLogging();
	
							if (retVal != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 118 - 41) + retVal);
								// Returning here leaves decoderSetupPending set, so the next
								// packet that triggers setup repeats creation.
								return;
							}
						}
					}

					decoderSetupPending = false;
				}

				// set up the encoders
				if (encoderSetupPending)
				{
					Iterator<TranscoderWorkerAudioEncoder> encodersIter = encoders.iterator();
					while(encodersIter.hasNext())
					{
						TranscoderWorkerAudioEncoder encoder = encodersIter.next();
						// Each encoder, pass-through ones included, gets setupEncoder once, after
						// the decoder step.
						encoder.setupEncoder();
					}
					
					encoderSetupPending = false;
				}
			}
			
			// Frames are decoded only after both setup steps, with encoders present and a
			// non-config packet; config packets end here.
			if (decoded && !isAudioCodecConfig && !decoderSetupPending && !encoderSetupPending && sessionAudio.getEncoderCount() > 0)
			{
				boolean firstFrameDecodered = false;

				// if first frame has not been decodered yet
				long decodered = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
				doNativeLogging();

				if(decodered != 0)
					firstFrameDecodered = true;
				
				// The native decoder must accept a first frame before regular frames. After that
				// step, its sample rate and channel count size the encoders and buffers.
				if (!firstFrameDecodered)
				{
					if(codecId==7 || codecId==8)
					{
						// G.711 first frame is a setup block: flag byte, timescale, channel count
						byte[] packetData = new byte[9];
						// The timescale defaults to 8000 and is replaced by the RTP audio track's
						// timescale when the stream is found through the application instance.
						int timeScale = 8000;
						int numChannels = 1;

						String streamName = liveStreamTranscoder.getStreamName();
						if (streamName != null)
						{
							IMediaStream mediaStream = liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
							if (mediaStream != null)
							{
								RTPStream rtpStream = mediaStream.getRTPStream();
								if (rtpStream != null)
								{
									RTPTrack audioTrack = rtpStream.getAudioTrack();
									if (audioTrack != null)
										timeScale = audioTrack.getTimescale();
								}

							}
						}

						// Layout is one flag byte, then a 4-byte timescale at offset 1 and a
						// 4-byte channel count at offset 5, filling all 9 bytes.
						int nextPos = 0;
						packetData[nextPos++] = (byte) 1;
						BufferUtils.intToByteArray(timeScale, packetData, nextPos, 4);
						nextPos += 4;
						BufferUtils.intToByteArray(numChannels, packetData, nextPos, 4);

						retVal = nativeSession.audioDecoderDecodeFirstFrame( nativeObj, packetData, 0, packetData.length);
					}
					else
						retVal = nativeSession.audioDecoderDecodeFirstFrame( nativeObj, packetDataOrg, byteOffset, packetSize - byteOffset);
					
					doNativeLogging();

					if (retVal != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(378 / 58, "") + retVal);
						return;
					}

					// A zero return may still leave the first frame pending. The packet is then
					// dropped without decoding, and the next packet retries.
					firstFrameDecodered = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj) != 0;
					if (!firstFrameDecodered)
						return;

					// get audio sample rate
					TranscoderLongByReference audioSampleRate = new TranscoderLongByReference();
					nativeSession.audioDecoderGetSampleRate(nativeObj, audioSampleRate);
					doNativeLogging();
					// The native values are longs, narrowed to int for the encoders and buffer
					// setup.
					int audioSampleRateInt = (int)audioSampleRate.value; 

					// get audio channels
					TranscoderLongByReference audioChannels = new TranscoderLongByReference();
					nativeSession.audioDecoderGetChannels(nativeObj, audioChannels);
					doNativeLogging();
					int audioChannelsInt = (int)audioChannels.value;

					Iterator<TranscoderWorkerAudioEncoder> encodersIter = encoders.iterator();
					while(encodersIter.hasNext())
					{
						TranscoderWorkerAudioEncoder encoder = encodersIter.next();
						// Every encoder, pass-through ones included, is initialized with the
						// decoded channel count and sample rate before the buffers are allocated.
						encoder.initializeEncoder(audioChannelsInt, audioSampleRateInt);
					}
					
					createDecoderBuffers(codecId, audioChannelsInt, audioSampleRateInt);
					
					sessionAudio.setDecoderAudioInfo(audioChannelsInt, audioSampleRateInt);
				}

				// This also runs for the packet that just finished first-frame setup. The decoder
				// writes into slot decoderNextFrame modulo the total frame count; for example,
				// frame 19 with 8 total frames lands in slot 3. A zero total would throw
				// ArithmeticException, which the catch below logs.
				if (firstFrameDecodered)
				{
					// decode the frame
					retVal = nativeSession.audioDecoderDecodeFrame( nativeObj, packetDataOrg, byteOffset, packetSize - byteOffset, timecode, decoderNextFrame % totalAudioFrames);
					doNativeLogging();

					if (retVal != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(51 * 9, "") + retVal);
					}
					else
					{
						// mark that we decoded a frame 
						synchronized(lock)
						{
							// Counts the frame as sent, then queues a frame record on each
							// non-pass-through encoder. All of this happens under lock, so the
							// counter below is registered together with the queued frames.
							sessionAudio.incDecoderSentFrames();
	
							// increment encoder frames
							int encoderCount = 0;
							Iterator<TranscoderWorkerAudioEncoder> encodersIter = encoders.iterator();
							while(encodersIter.hasNext())
							{
								TranscoderWorkerAudioEncoder encoder = encodersIter.next();
								if(encoder.isPassThrough())
									continue;
	
								encoderCount ++;
								TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
								decodedFrame.decoderNextFrame = decoderNextFrame;
								encoder.addEncoderFrame(decodedFrame);
							}
	
							// The session records how many encoders received this frame number,
							// and markEncoderFrameDone reports completions to the same session.
							// With only pass-through encoders, nothing is registered.
							if(encoderCount > 0)
								sessionAudio.addEncoderFrameCounter(decoderNextFrame, encoderCount);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// An exception ends handling of this packet only, and run continues with the next one.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(100 - 42, "") + e.toString());
			e.printStackTrace();
		}
	}
}
