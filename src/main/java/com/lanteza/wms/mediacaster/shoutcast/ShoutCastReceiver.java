/*
 * Receives an audio feed over a network session and republishes it as a live stream inside an
 * application instance. init publishes a clientless stream, resolves the stream name to a source
 * URL and schedules a Reconnector, which connects through the virtual host's media caster
 * connection. Bytes from the session arrive in onData and go to a ShoutCastDecoder, which calls
 * back into FrameReceiver; FrameReceiver writes audio and data packets into the stream with
 * timecodes derived from sample counts. Stream writes, the source URLs, the decoder and the
 * metadata history are guarded by the inherited lock, while reconnectPending and watchdogRunning
 * are guarded by reconnectLock so the reconnect task and the watchdog pass do not overlap. Closed
 * sessions and watchdog timeouts lead back to scheduleReconnect, and shutdown releases the session
 * and unpublishes the stream.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Serves as both the data receiver and the metadata listener handed to the session handler and the
 * decoder.
 */
public class ShoutCastReceiver extends MediaCaster implements IMediaCasterDataReceiver, IShoutCastMetaDataListener
{

	/**
	 * Background task that scheduleReconnect submits to the vhost thread pool; it loops until a
	 * connection succeeds or the source is no longer usable.
	 */
	class Reconnector implements Runnable
	{
		private ShoutCastReceiver owner = null;

		public Reconnector(ShoutCastReceiver owner)
		{
			this.owner = owner;
		}

		public void run()
		{
			try
			{
				// Dropping the decoder state and frameReceiver means the next connection gets a
				// fresh FrameReceiver whose first frame is at timecode 0, which matches the stream
				// timecodes reset on the next line.
				resetStream();
				resetStreamTimecodes();
				setStreamRunning(false);
				while (true)
				{
					long lngTimeNow = System.currentTimeMillis();
					int delay = getReconnectDelay(lngTimeNow);

					// A floor of 100 ms keeps a zero or negative delay from getReconnectDelay from
					// spinning the loop; for example, 0 becomes 100.
					delay = Math.max(delay, 100);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(55 * 13, "") + delay);
					if (delay > 0)
					{
						Thread.sleep(delay);
					}

					//
					// Check watchdog status
					//
					synchronized (reconnectLock)
					{
						// While doWatchdog is in progress this pass is skipped and the loop sleeps
						// again, so a connect attempt never runs alongside a watchdog check.
						if (watchdogRunning)
						{
							continue;
						}
					}

					//
					// Check that we are still valid
					//
					boolean valid = true;
					valid = getMediaCasterStreamItem().isValid();

					//
					// Update last reconnect attempt
					//
					lngTimeNow = System.currentTimeMillis();
					// Stored before the attempt, so the attempt time is recorded even when the
					// connect fails.
					setConnectLastAttempt(lngTimeNow);
					resetStreamTimeout();

					//
					// Try to connect to the source
					//
					synchronized (lock)
					{
						// Exits without connecting once releaseStream has cleared sourceUrl and
						// streamAliasResolved, or once the stream item is invalid. Clearing
						// reconnectPending lets a later scheduleReconnect submit a new task.
						if ((sourceUrl == null) || !streamAliasResolved || !valid)
						{
							synchronized (reconnectLock)
							{
								reconnectPending = false;
							}
							return;
						}

						((ApplicationInstance) appInstance).notifyMediaCasterConnectStart(owner);
						// connectSession takes lock again, which Java monitors allow because this
						// thread already holds it.
						IoSession session = connectSession();
						if (session != null)
						{
							setConnectLastSuccess(lngTimeNow);
							addSession(session);

							//
							// Update state
							//
							synchronized (reconnectLock)
							{
								// Cleared only after the session is registered. Until then,
								// scheduleReconnect calls from other threads do nothing, so no
								// second task starts.
								reconnectPending = false;
							}

							((ApplicationInstance) appInstance).notifyMediaCasterConnectSuccess(owner);
							return;
						}
						else
						{
							((ApplicationInstance) appInstance).notifyMediaCasterConnectFailure(owner);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.toString(2 + 115, "") + e.toString());
			}
		}

	}

	/**
	 * Turns decoded MP3 and AAC frames and metadata maps into packets on the published stream. An
	 * instance is created lazily in onData and dropped by resetStream, so its timing state starts
	 * over on each reconnect.
	 */
	class FrameReceiver implements IShoutCastFrameReceiver
	{
		boolean firstFrame = true;
		long timecodeOffset = 0L;

		/**
		 * accumulatedSamples and timecode are shared by the MP3 and AAC paths. Each timecode is
		 * recomputed from the total samples since the last format change rather than summed frame
		 * by frame, so truncation does not build up.
		 */
		long accumulatedSamples = 0L;
		long timecode = 0L;
		int frameCount = 0;

		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		long mp3BaseTimecode = 0L;

		int aacSampleRate = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		long aacBaseTimecode = 0L;

		PacketInfo packetInfo = new PacketInfo();
		PacketBuffer packetBuffer = null;

		public FrameReceiver()
		{
		}

		/**
		 * Integer division truncates: 1152 samples at 44100 gives 1152000 / 44100 = 26 ms. A
		 * frequency of 0 would throw ArithmeticException.
		 */
		private final long toMillis(long sampleCount, int frequency)
		{
			return (sampleCount * 1000) / frequency;
		}

		/**
		 * Builds a data packet (message type 18) whose body is the AMF serialization of the name
		 * atype followed by a mixed array holding the map's entries.
		 */
		private final AMFPacket buildMetaDataPacket(Map metaDataSrc, String atype, int streamId)
		{
			AMFDataList list = new AMFDataList();
			AMFDataMixedArray da = new AMFDataMixedArray();

			WMSLogger debugLog = null;

			if (WMSLoggerFactory.getLogger(ShoutCastDecoder.class).isDebugEnabled())
				debugLog = WMSLoggerFactory.getLogger(ShoutCastDecoder.class);

			if (debugLog != null)
			{
				debugLog.debug(Base64.getChars("", 118 + 4));
			}

			// Keys and values are cast to String, so the map must hold only strings or a
			// ClassCastException follows.
			Iterator itr = metaDataSrc.keySet().iterator();
			while (itr.hasNext())
			{
				String key = (String) itr.next();
				String value = (String) metaDataSrc.get(key);

				if (debugLog != null)
				{
					debugLog.debug(FileChunk.toString(9 * 63, "") + key + Base64.getChars("", 90 + 48) + value);
				}

				// Four specific keys are stored as numbers. A value that does not parse as an int
				// becomes 0; for example, "abc" is stored as 0.0. Every other key keeps its string
				// value.
				if (key.equals(Base64.getChars("", 193 / 32)))
				{
					int intValue = 0;
					try
					{
						intValue = Integer.parseInt(value);
					}
					catch (Exception e)
					{
					}
					da.put(key, new AMFDataItem((double) intValue));
				}
				else if (key.equals(FileChunk.toString(19 * 33, "")))
				{
					int intValue = 0;
					try
					{
						intValue = Integer.parseInt(value);
					}
					catch (Exception e)
					{
					}
					da.put(key, new AMFDataItem((double) intValue));
				}
				else if (key.equals(Base64.getChars("", 15 * 27)))
				{
					int intValue = 0;
					try
					{
						intValue = Integer.parseInt(value);
					}
					catch (Exception e)
					{
					}
					da.put(key, new AMFDataItem((double) intValue));
				}
				else if (key.equals(FileChunk.toString(424 / 89, "")))
				{
					int intValue = 0;
					try
					{
						intValue = Integer.parseInt(value);
					}
					catch (Exception e)
					{
					}
					da.put(key, new AMFDataItem((double) intValue));
				}
				else
				{
					da.put(key, new AMFDataItem(value));
				}
			}

			list.add(new AMFDataItem(atype));
			list.add(da);

			byte[] adata = list.serialize();
			int asize = adata.length;

			AMFPacket dataPacket = new AMFPacket(18, streamId, asize);
			dataPacket.addData(adata, 0, asize);

			return dataPacket;
		}

		/**
		 * Listeners are notified first and outside lock. An exception thrown by a listener is
		 * logged, so it cannot stop the stream packets below.
		 */
		public void onMetaData(Map metaData)
		{
			try
			{
				notifyMetaDataMetaData(metaData);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.toString(-25 - -36, "") + e.toString());
			}

			//
			// Need to synchronize around writes to shared state
			//
			synchronized (lock)
			{
				IMediaStream stream = getStream();
				if (sendOnMetaDataEvents && stream != null)
				{
					// The first packet goes into the history list, stamped with the current audio
					// timecode, so MetaDataProvider can replay it to players that join later. The
					// second packet, built under a different type name, is written into the live
					// stream now.
					AMFPacket dataPacket = buildMetaDataPacket(metaData, Base64.getChars("", -21 - -37), stream.getSrc());
					dataPacket.setAbsTimecode(timecode);
					metaDataPackets.add(dataPacket);
					dataPacket = buildMetaDataPacket(metaData, FileChunk.toString(-1 + 108, ""), stream.getSrc());
					AMFDataList list = new AMFDataList(dataPacket.getData());

					// Written as a data packet at the current audio timecode, the same value used
					// to stamp the history copy.
					stream.setDataType(18);
					stream.setDataTC(timecode, true);
					stream.setDataSize(dataPacket.getSize());
					stream.startDataPacket();
					stream.addDataData(dataPacket.getData(), 0, dataPacket.getSize());
				}
			}
		}

		/**
		 * Header metadata replaces any earlier header packet instead of accumulating;
		 * connectSession clears it on each new connection.
		 */
		public void onHeaderData(Map headerMetaData)
		{
			try
			{
				notifyMetaDataHeaderData(headerMetaData);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.toString(30 - -35, "") + e.toString());
			}

			synchronized (lock)
			{
				IMediaStream stream = getStream();
				if (sendOnMetaDataEvents && stream != null)
				{
					AMFPacket dataPacket = buildMetaDataPacket(headerMetaData, FileChunk.toString(115 + 78, ""), stream.getSrc());
					headerMetaDataPacket.set(dataPacket);
				}
			}
		}

		/**
		 * Writes a four-byte config packet at audio timecode 0. It differs from the frame prefix
		 * only in its second byte, 0x00, and its last two bytes are filled by encodeAACCodecConfig
		 * from the frame.
		 */
		public void onCodecConfigAAC(AACFrame aacFrame, byte[] data, long timecodeOffset)
		{
			synchronized (lock)
			{
				IMediaStream stream = getStream();
				if (stream != null)
				{
					stream.setAudioTC(0, true);

					int sampleIndex = aacFrame.getRateIndex();
					int channelConfig = aacFrame.getChannelIndex();

					byte[] eData = new byte[4];
					eData[0] = (byte) 0xaf;
					eData[1] = (byte) 0x00;
					AACUtils.encodeAACCodecConfig(aacFrame, eData, 2);

					stream.setAudioSize(eData.length);
					stream.startAudioPacket();
					stream.addAudioData(eData, 0, eData.length);
				}
			}
		}

		public void onFrameAAC(AACFrame aacFrame, byte[] data, long timecodeOffset)
		{
			synchronized (lock)
			{
				IMediaStream stream = getStream();
				if (stream != null)
				{
					// These locals shadow the fields of the same names, so the comparisons below
					// use this. to reach the stored values.
					int aacSamplesPerFrame = aacFrame.getSampleCount();
					int aacSampleRate = aacFrame.getSampleRate();
					int aacChannels = aacFrame.getChannels();

					// The first AAC frame only records the format and informs listeners; the
					// change check below then finds no difference.
					if (this.aacSampleRate == -1)
					{
						this.aacSampleRate = aacSampleRate;
						this.aacChannels = aacChannels;
						this.aacSamplesPerFrame = aacSamplesPerFrame;
						notifyAACEncodeInfo(aacSampleRate, aacChannels, aacSamplesPerFrame);
					}

					// When the rate, samples per frame or channels change, the current timecode
					// becomes the new base and the sample count restarts, so timecodes continue
					// from where the old format stopped.
					if (this.aacSampleRate != aacSampleRate || this.aacSamplesPerFrame != aacSamplesPerFrame || this.aacChannels != aacChannels)
					{
						this.aacSampleRate = aacSampleRate;
						this.aacSamplesPerFrame = aacSamplesPerFrame;
						this.aacChannels = aacChannels;
						notifyAACEncodeInfo(aacSampleRate, aacChannels, aacSamplesPerFrame);

						// Reset the base timecode and samples.
						this.aacBaseTimecode = timecode;
						this.accumulatedSamples = 0;
					}

					long timecodeDelta = 0;

					// Trace at 44100 Hz and 1024 samples per frame: frame one gets 0, then
					// 1024000/44100 = 23, 2048000/44100 = 46, 3072000/44100 = 69 and 4096000/44100
					// = 92. Deltas are 23 each until the fifth, 5120000/44100 = 116, which is 24.
					if (firstFrame)
					{
						// The first frame starts at timecode 0.
						accumulatedSamples = 0;
						timecodeDelta = 0;
						timecode = 0;
					}
					else
					{
						accumulatedSamples += aacSamplesPerFrame;
						timecodeDelta = (aacBaseTimecode + toMillis(accumulatedSamples, aacSampleRate)) - timecode;
						timecode += timecodeDelta;
					}

					stream.setAudioTC(timecodeDelta, firstFrame);

					// Frame prefix; its second byte is 0x01 where the config packet has 0x00.
					byte[] rawframe = new byte[2];
					rawframe[0] = (byte) 0xaf;
					rawframe[1] = (byte) 0x01;

					// The first seven bytes of the frame are dropped and the two-byte prefix takes
					// their place, so a 371-byte frame becomes a 366-byte packet. The
					// timecodeOffset argument is used as the frame's start position within data.
					stream.setAudioSize(rawframe.length + aacFrame.getSize() - 7);
					stream.startAudioPacket();
					stream.addAudioData(rawframe, 0, rawframe.length);
					stream.addAudioData(data, (int) (timecodeOffset + 7), aacFrame.getSize() - 7);

					firstFrame = false;
				}
			}
		}

		/**
		 * The first argument is used as the frequency in toMillis and the second as the per-frame
		 * sample count. mp3header is written before the frame bytes and mp3trailer after them.
		 */
		public void onFrameMP3(int samplingRateIndex, int bitRateIndex, int channelConfig, byte[] frameData, byte[] mp3header, byte[] mp3trailer)
		{
			synchronized (lock)
			{
				// Unlike the AAC path, the format is tracked and listeners are notified even when
				// no stream is set.
				if (mp3Frequency == -1)
				{
					mp3Frequency = samplingRateIndex;
					mp3SamplesPerFrame = bitRateIndex;
					mp3Channels = channelConfig;
					notifyMP3EncodeInfo(samplingRateIndex, channelConfig, bitRateIndex);
				}
				if (mp3Frequency != samplingRateIndex || mp3SamplesPerFrame != bitRateIndex || mp3Channels != channelConfig)
				{
					mp3Frequency = samplingRateIndex;
					mp3SamplesPerFrame = bitRateIndex;
					mp3Channels = channelConfig;
					notifyMP3EncodeInfo(samplingRateIndex, channelConfig, bitRateIndex);

					// Reset the base timecode and samples.
					mp3BaseTimecode = timecode;
					accumulatedSamples = 0;
				}

				IMediaStream stream = getStream();
				if (stream != null)
				{
					long timecodeDelta = 0L;

					// Trace at 44100 with 1152 samples per frame: 0, 26, 52 (2304000/44100), 78
					// (3456000/44100) ms for the first four frames.
					if (firstFrame)
					{
						// The first frame starts at timecode 0.
						accumulatedSamples = 0;
						timecodeDelta = 0;
						timecode = 0;
					}
					else
					{
						accumulatedSamples += bitRateIndex;
						timecodeDelta = (mp3BaseTimecode + toMillis(accumulatedSamples, samplingRateIndex)) - timecode;
						timecode += timecodeDelta;
					}

					// When bufferPackets is above 1, frames are batched. Each batch becomes one
					// audio packet with mp3header written once, followed by each frame's data and
					// trailer in order.
					if (bufferPackets > 1)
					{
						if (packetBuffer == null)
							packetBuffer = new PacketBuffer(bufferPackets);

						// A format change flushes the frames buffered under the old format before
						// the new frame is added. packetInfo still holds the previous frame's
						// values, while the mp3 fields were already updated above.
						if (packetInfo.isSet() && !packetInfo.isEqualMP3(mp3Frequency, mp3SamplesPerFrame, mp3Channels))
						{
							packetBuffer.flush(stream, mp3header);
						}

						packetBuffer.setTimecode(timecode);
						packetBuffer.setSize(frameData.length + mp3trailer.length);
						packetBuffer.add(frameData, 0, frameData.length);
						packetBuffer.add(mp3trailer, 0, mp3trailer.length);
						packetBuffer.inc();

						// With bufferPackets at 4, every fourth frame triggers a flush; a partial
						// batch waits for more frames or for a format change.
						if (packetBuffer.packetCount >= bufferPackets)
						{
							packetBuffer.flush(stream, mp3header);
						}

						packetInfo.setMP3channels(mp3Channels);
						packetInfo.setMP3frequency(mp3Frequency);
						packetInfo.setMP3samplesPerFrame(mp3SamplesPerFrame);
					}
					else
					{
						// Unbatched path: one packet per frame, made of header, frame and trailer,
						// carrying this frame's own delta.
						stream.setAudioTC(timecodeDelta, firstFrame);
						stream.setAudioSize(frameData.length + mp3header.length + mp3trailer.length);
						stream.startAudioPacket();
						stream.addAudioData(mp3header, 0, mp3header.length);
						stream.addAudioData(frameData, 0, frameData.length);
						stream.addAudioData(mp3trailer, 0, mp3trailer.length);
					}

					firstFrame = false;
				}
			}
		}

		/**
		 * The stream is fetched outside lock, but the trim runs under it so it cannot interleave
		 * with packet writes.
		 */
		public void onTrim()
		{
			IMediaStream stream = getStream();
			if (stream != null)
			{

				synchronized (lock)
				{
					stream.trim();
				}
			}
		}

	}

	/**
	 * Holds the format of the last frame added to the PacketBuffer so that a change can be
	 * detected. -1 means no value is recorded; isSet is true once either the MP3 or the AAC
	 * frequency has been set.
	 */
	class PacketInfo
	{
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;

		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;

		public boolean isSet()
		{
			return mp3Frequency != -1 || aacFrequency != -1;
		}

		public boolean isEqualAAC(int frequency, int samplesPerFrame, int channels)
		{
			return aacFrequency == frequency && aacSamplesPerFrame == samplesPerFrame && aacChannels == channels;
		}

		public boolean isEqualMP3(int frequency, int samplesPerFrame, int channels)
		{
			return mp3Frequency == frequency && mp3SamplesPerFrame == samplesPerFrame && mp3Channels == channels;
		}

		public int getMP3frequency()
		{
			return mp3Frequency;
		}

		public void setMP3frequency(int mp3Frequency)
		{
			this.mp3Frequency = mp3Frequency;
		}

		public int getMP3samplesPerFrame()
		{
			return mp3SamplesPerFrame;
		}

		public void setMP3samplesPerFrame(int mp3SamplesPerFrame)
		{
			this.mp3SamplesPerFrame = mp3SamplesPerFrame;
		}

		public int getMP3channels()
		{
			return mp3Channels;
		}

		public void setMP3channels(int mp3Channels)
		{
			this.mp3Channels = mp3Channels;
		}

		public int getAACfrequency()
		{
			return aacFrequency;
		}

		public void setAACfrequency(int aacFrequency)
		{
			this.aacFrequency = aacFrequency;
		}

		public int getAACsamplesPerFrame()
		{
			return aacSamplesPerFrame;
		}

		public void setAACsamplesPerFrame(int aacSamplesPerFrame)
		{
			this.aacSamplesPerFrame = aacSamplesPerFrame;
		}

		public int getAACchannels()
		{
			return aacChannels;
		}

		public void setAACchannels(int aacChannels)
		{
			this.aacChannels = aacChannels;
		}
	}

	/**
	 * Collects several MP3 frames in one byte array so they go out as a single audio packet.
	 * Timecodes are sent as the gap between the start of one batch and the start of the previous
	 * one.
	 */
	class PacketBuffer
	{
		byte[] buffer = null;
		int bufferLength = 0;
		int packetCount = 0;
		long timecode = 0L;
		/**
		 * Batch length taken from bufferPackets; it scales the one-time allocation.
		 */
		int sizeFactor = 0;
		/**
		 * firstTimecode is the start of the batch being filled (-1 while empty); lastTimecode is
		 * the start of the previously flushed batch (-1 before the first flush).
		 */
		long firstTimecode = -1;
		long lastTimecode = -1;

		public PacketBuffer(int sizeFactor)
		{
			this.sizeFactor = sizeFactor;
		}

		/**
		 * Trace with frames at 0, 26, 52, 78 and then 104 through 182: the first flush has no
		 * lastTimecode, so it sends 0 with the flag true; the second sends 104 - 0 = 104. The
		 * counters reset even when nothing was written.
		 */
		public void flush(IMediaStream stream, byte[] header)
		{
			if (!(buffer == null || bufferLength <= 0))
			{
				if (lastTimecode < 0)
					stream.setAudioTC(0, true);
				else
					stream.setAudioTC(firstTimecode - lastTimecode, false);

				lastTimecode = firstTimecode;
				firstTimecode = -1;

				stream.setAudioSize(header.length + bufferLength);
				stream.startAudioPacket();
				stream.addAudioData(header, 0, header.length);
				stream.addAudioData(buffer, 0, bufferLength);
			}
			this.bufferLength = 0;
			this.packetCount = 0;
		}

		/**
		 * Only the first timecode of each batch is kept; later calls in the same batch are
		 * ignored.
		 */
		public void setTimecode(long timecode)
		{
			if (firstTimecode < 0)
				firstTimecode = timecode;
		}

		public void setSize(int size)
		{
			if (buffer == null)
			{
				// Multiplication binds tighter than the shift: for a 418-byte frame and sizeFactor
				// 4 this is (512 * 4) << 1 = 4096 bytes. The array is created once and later calls
				// keep it.
				buffer = new byte[Math.max(size, 512) * sizeFactor << 1];
			}
		}

		public void inc()
		{
			packetCount += 1;
		}

		/**
		 * Appends at bufferLength into the existing array; the array is not grown, so its capacity
		 * stays the one set at allocation.
		 */
		public void add(byte[] b, int off, int len)
		{
			if (buffer == null)
			{
				buffer = new byte[Math.max(len, 512) * sizeFactor << 1];
			}

			System.arraycopy(b, off, buffer, bufferLength, len);
			bufferLength += len;
		}

	}

	/**
	 * connectSession sets this to null so that onData builds a fresh decoder for each connection.
	 */
	private ShoutCastDecoder decoder = null;

	private FrameReceiver frameReceiver = null;
	/**
	 * null means there is no source to connect to; when redirectUrl is set, connectSession uses it
	 * instead.
	 */
	private ShoutCastURL sourceUrl = null;
	private ShoutCastURL redirectUrl = null;
	private ShoutCastSessionHandler sessionHandler = null;
	/**
	 * Gates reconnects in sessionClosed, resetConnection and Reconnector; releaseStream clears it.
	 */
	private boolean streamAliasResolved = false;

	/**
	 * reconnectPending is true while a Reconnector is queued or running, and watchdogRunning is
	 * true during doWatchdog. Both are read and written only under reconnectLock.
	 */
	private boolean reconnectPending = false;
	private boolean watchdogRunning = false;
	private Object reconnectLock = new Object();

	/**
	 * Latest header metadata packet; MetaDataProvider reads it without taking lock.
	 */
	private AtomicReference headerMetaDataPacket = new AtomicReference(null);
	/**
	 * Metadata packets in arrival order, each stamped with its stream timecode. onStreamStart
	 * relies on that order to stop at the first later packet.
	 */
	private LinkedList metaDataPackets = new LinkedList();

	private String characterEncoding = Base64.getChars("", 45 * 61);

	/**
	 * Frames per batched MP3 packet; a value of 1 or less writes each frame as its own packet.
	 */
	private int bufferPackets = 4;
	private int connectRetries = 1;
	private Set<IShoutCastMetaDataNotify> metaDataListeners = new HashSet<IShoutCastMetaDataNotify>();
	/**
	 * When false, metadata still reaches listeners, but no stream or history packets are built.
	 */
	private boolean sendOnMetaDataEvents = true;

	public ShoutCastReceiver()
	{
		super();
		mediaCasterType = 2;
		// The handler receives this receiver in both of its constructor roles.
		sessionHandler = new ShoutCastSessionHandler(this, this);
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.toString(105 + 9, ""));
	}

	@Override
	public void init(MediaCasterStreamItem msi, MediaCasterItem mediaCaster, IApplicationInstance application, String internalStreamName, String externalStreamName)
	{
		super.init(msi, mediaCaster, application, internalStreamName, externalStreamName);

		// Each property overrides the current value; when a property is absent, the existing
		// default is kept.
		streamTimeout = getProperties().getPropertyInt(FileChunk.toString(675 / 124, ""), streamTimeout);
		characterEncoding = getProperties().getPropertyStr(Base64.getChars("", 116 + 68), characterEncoding);
		bufferPackets = getProperties().getPropertyInt(FileChunk.toString(1225 / 248, ""), bufferPackets);
		connectRetries = getProperties().getPropertyInt(FileChunk.toString(16 - 6, ""), connectRetries);

		MediaStreamMap streamMap = application.getStreams();

		// The stream is created without a client under the next free index. releaseStream later
		// removes it from the map by that index (getSrc).
		int cid = streamMap.getNextStreamIndex();
		IMediaStream mediaStream = streamMap.getStreamClientless(cid, mediaCaster.getStreamType());

		WMSLoggerFactory.getLogger(null).info(null, mediaStream, Base64.getChars("", 31 + 14), "", 200, null);

		String streamName = mediaCaster.idStringToName(internalStreamName);
		boolean isRecord = false;
		boolean isAppend = mediaStream.isAppend();

		mediaStream.setOpen(true);
		mediaStream.setPlay(false);
		mediaStream.setRecord(isRecord);
		mediaStream.setAppend(isAppend);
		mediaStream.setName(internalStreamName);
		mediaStream.setExt(externalStreamName);
		mediaStream.setQueryStr("");
		// Lets players that join mid-stream receive the saved header packet and the most recent
		// metadata packet.
		mediaStream.setMetaDataProvider(new MetaDataProvider());
		streamMap.notifyPlayPublish(mediaStream);
		mediaStream.startPublishing();
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(57 - -23, ""), application.getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(14 + 42, ""), application.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(250 / 55, ""), application.getName());
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, FileChunk.toString(-45 - -4, ""), "", 200, internalStreamName);
		mediaStream.notifyActionPublish(internalStreamName, isRecord, isAppend);

		// Must come before resolveSource, because scheduleReconnect reaches the thread pool
		// through getStream().
		setStream(mediaStream);
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.getChars("", 21 * 29) + bufferPackets);

		resolveSource(streamName);
	}

	/**
	 * Connects session and starts receiving media stream.
	 * 
	 * @return session
	 */
	private final IoSession connectSession()
	{
		synchronized (lock)
		{
			if (this.sourceUrl == null)
			{
				return null;
			}

			// A redirect target, once set, wins over the resolved source for every later connect.
			ShoutCastURL url = sourceUrl;
			if (redirectUrl != null)
			{
				url = redirectUrl;
			}

			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.getChars("", -62 - -57) + url.toString());
			// Metadata from the previous connection is dropped so that new players are not sent
			// stale values.
			headerMetaDataPacket.set(null);
			metaDataPackets.clear();
			MediaCasterConnection mediaCasterConnection = ((VHost) this.getStream().getStreams().getVHost()).getMediaCasterConnection();
			sessionHandler.setPath(url.getPathWithQuery());
			// Nulling the decoder makes the next onData start a new decoder, so partial data from
			// the old connection is not mixed in.
			decoder = null;

			int connectTimeout = getMediaCasterDef().getConnectionTimeout();
			IoSession session = null;
			try
			{
				// A failure is logged and null is returned, which Reconnector treats as a failed
				// attempt.
				session = mediaCasterConnection.connect(sessionHandler, url.getIp(), url.getPort(), connectTimeout);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.toString(1397 / 246, "") + e.toString());
			}
			return session;
		}

	}

	private final ShoutCastURL parseUrl(String urlstr)
	{
		String host = null;
		int port = -1;
		String path = null;
		String query = null;
		try
		{
			URI url = new URI(urlstr);
			host = url.getHost();
			port = url.getPort();
			path = url.getPath();
			query = url.getQuery();
		}
		catch (Exception e)
		{
			host = null;
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.toString(1198 / 174, "") + e.toString());
		}

		// URI.getPort returns -1 when the URI has no port, so 80 is used.
		if (port == -1)
		{
			port = 80;
		}

		if (path == null)
		{
			path = "";
		}
		else if (path.length() == 0)
		{
			path = "";
		}

		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(
				FileChunk.toString(19 * 41, "") + urlstr + Base64.getChars("", 47 * 3) + host + Base64.getChars("", -25 - -31) + port + Base64.getChars("", -3 - -10) + path);

		// A parse error, or a URI with no host, leaves host null, and the method returns null;
		// resolveSource treats that as unresolved.
		if (host != null)
		{
			ShoutCastURL url = new ShoutCastURL(host, port, path);
			if (query != null)
			{
				url.setQuery(query);
			}
			return url;
		}

		return null;
	}

	/**
	 * Only the caller that switches reconnectPending from false to true submits a task, so at most
	 * one Reconnector is queued or running at a time. The submit happens after reconnectLock is
	 * released.
	 */
	private final void scheduleReconnect()
	{
		boolean doConnect = false;

		synchronized (reconnectLock)
		{
			if (!reconnectPending)
			{
				reconnectPending = true;
				doConnect = true;
			}
		}

		if (doConnect)
		{
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}

	private final boolean resolveSource(String inputStreamName)
	{
		boolean retval = false;
		synchronized (lock)
		{
			String urlStr = inputStreamName;
			String aliasStr = ((ApplicationInstance) appInstance).internalResolveStreamAlias(urlStr, this);
			// With no alias, streamAliasResolved becomes true, but sourceUrl is left unchanged and
			// no reconnect is scheduled here.
			if (aliasStr != null)
			{
				sourceUrl = parseUrl(aliasStr);
				if (sourceUrl != null)
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.toString(-42 - -47, "") + aliasStr + "" + sourceUrl.toString());
					retval = true;
					streamAliasResolved = true;
					scheduleReconnect();
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.toString(47 - 31, ""));
					streamAliasResolved = false;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).warn(Base64.getChars("", 1109 / 160) + urlStr);
				streamAliasResolved = true;
			}
		}
		return retval;
	}

	private final void releaseStream()
	{
		synchronized (lock)
		{
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.toString(38 - 57, "") + sourceUrl);
			// Clearing these first means that the session closed below, and any Reconnector
			// already running, will not start another connection.
			sourceUrl = null;
			redirectUrl = null;
			streamAliasResolved = false;

			IoSession session = getLastSession();
			if (session != null)
			{
				removeSession(session);

				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.toString(-30 - -56, ""));
				session.close();
			}

			IMediaStream stream = getStream();
			if (stream != null)
			{
				MediaStreamMap streamMap = getAppInstance().getStreams();
				// The index is captured now because setStream(null) runs at the end.
				int cid = getStream().getSrc();

				try
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 69 + 49), appInstance.getVHost().getName());
						WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 554 / 139), appInstance.getApplication().getName());
						WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(53 * 57, ""), appInstance.getName());
					}
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.getChars("", -56 - -35), "", 200, stream.getName());

					// Unpublish sequence; an exception is logged and the stream is still removed
					// from the map.
					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.getChars("", 698 / 182) + e.toString());
				}

				streamMap.removeStream(cid);
				setStream(null);
			}
		}
	}

	public void onData(ByteBuffer bb)
	{
		synchronized (lock)
		{
			if (decoder == null)
			{
				// create a new decoder
				if (frameReceiver == null)
					frameReceiver = new FrameReceiver();
				decoder = new ShoutCastDecoder(this, frameReceiver);
			}

			byte[] bbarray = null;
			// The size is taken from the limit, and the decoder is fed starting at index 0.
			int dataSize = bb.limit();
			try
			{
				// array() throws for buffers without an accessible backing array; in that case the
				// bytes are copied out instead.
				bbarray = bb.array();
			}
			catch (Exception e)
			{
			}
			if (bbarray == null)
			{
				bbarray = new byte[bb.limit()];
				bb.get(bbarray);
			}

			// feed the decoder
			decoder.addData(bbarray, 0, dataSize);

			IMediaStream stream = getStream();
			if (stream != null)
				stream.getMediaIOPerformance().incrementMessagesIn(dataSize, 1);

			IApplicationInstance appInstance = getAppInstance();
			if (appInstance != null)
				appInstance.getIOPerformanceCounter().incrementMessagesIn(dataSize, 1);
		}
	}

	public void sessionOpened(IoSession session)
	{
		// ignored
		return;
	}

	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();

		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug(FileChunk.toString(-43 - -17, ""));
				((IMediaStreamTimecodeControl) stream).resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).warn(Base64.getChars("", 1069 / 196));
			}
		}
	}

	public void resetStream()
	{
		if (decoder != null)
			decoder.reset();
		// The next onData creates a new FrameReceiver with firstFrame set, so audio timecodes
		// restart at 0.
		frameReceiver = null;

		streamMissingTime = -1;
		streamLastSeq = -1;

	}

	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.getChars("", 63 * 59));

		// try reconnecting the stream
		synchronized (lock)
		{
			// Checked before removeSession, so the result still reflects the session as it was.
			boolean wasLastSession = isCurrentSession(session);

			removeSession(session);

			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.toString(55 * 59, "") + wasLastSession + Base64.getChars("", 45 + 91) + streamAliasResolved);
			// Reconnects only when the closed session was current and the source is still
			// resolved; after releaseStream the flag is false, so shutdown does not start a
			// reconnect.
			if (wasLastSession && streamAliasResolved)
			{
				scheduleReconnect();
			}
		}
	}

	/**
	 * The complete argument is not consulted; every shutdown releases the stream.
	 */
	public void shutdown(boolean complete)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.getChars("", 1332 / 218) + sourceUrl);

		releaseStream();

		return;
	}

	public void registerPlayer(IMediaStreamPlay streamPlay)
	{
		return;
	}

	public void unregisterPlayer(IMediaStreamPlay streamPlay)
	{
		return;
	}

	/**
	 * Closes the current session and, if the source is still resolved, schedules a reconnect;
	 * forceReset from the watchdog ends up here.
	 */
	public void resetConnection()
	{
		synchronized (lock)
		{
			IoSession session = getLastSession();

			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.toString(-50 - -12, "") + session);

			if (session != null)
			{
				removeSession(session);
				session.close();
			}

			// try reconnecting
			if (streamAliasResolved)
			{
				scheduleReconnect();
			}
		}
	}

	@Override
	public void forceReset()
	{
		resetConnection();
	}

	/**
	 * Applies at the next connectSession. A string that fails to parse sets redirectUrl to null,
	 * so the resolved source is used again.
	 */
	public void doRedirect(String redirectUrl)
	{
		synchronized (lock)
		{
			this.redirectUrl = parseUrl(redirectUrl);
		}

		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.getChars("", 27 * 7) + this.redirectUrl);
	}

	/**
	 * Skipped entirely while a reconnect is pending. Setting watchdogRunning makes Reconnector
	 * skip its attempts until the flag is cleared, which happens even if the check throws.
	 */
	@Override
	public boolean doWatchdog()
	{
		boolean isRestart = false;

		synchronized (reconnectLock)
		{
			if (reconnectPending)
			{
				return false;
			}

			watchdogRunning = true;
		}

		try
		{
			isRestart = doWatchdogInternal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCaster.class).error(FileChunk.toString(41 * 63, "") + e.toString());
		}

		synchronized (reconnectLock)
		{
			watchdogRunning = false;
		}

		return isRestart;
	}

	/**
	 * Returns false in every case; any restart happens inside, through forceReset. The reason code
	 * set at the end records which branch was taken.
	 */
	public boolean doWatchdogInternal()
	{
		if (validateMediaCaster())
		{
			boolean isRestart = false;
			boolean streamIsValid = false;
			int streamTimeoutReason;

			long lngTimeNow = System.currentTimeMillis();
			// A timeout of zero or less turns off the data check.
			if (streamTimeout <= 0)
			{
				streamTimeoutReason = 1;
			}
			else
			{
				synchronized (lock)
				{
					IoSession lastSession = getLastSession();

					if (lastSession == null)
					{

						streamTimeoutReason = 2;

					}
					else
					{
						IMediaStream stream = getStream();
						if (stream == null)
						{

							streamTimeoutReason = 4;

						}
						else
						{
							streamTimeoutReason = 100;

							// Get play list
							List playPackets = stream.getPlayPackets();

							// If playlist empty and has been empty past
							// timeout, then stop the stream
							boolean streamMissing = false;

							// Data counts as missing when the play list is empty or when its
							// newest packet has the same sequence number as on the previous pass.
							if (playPackets.size() == 0)
							{

								streamMissing = true;

							}
							else
							{

								AMFPacket pkt = (AMFPacket) playPackets.get(playPackets.size() - 1);
								long pktSeq = pkt.getSeq();
								// are we waiting for the stream to start?
								if (pktSeq != streamLastSeq)
								{
									// we got some data
									streamLastSeq = pktSeq;
								}
								else
								{
									streamMissing = true;
								}
							}

							if (streamMissing)
							{
								streamTimeoutReason = 101;

								// Trace with streamTimeout 12000: the first missing pass at t = 0
								// records 0; at t = 10000 nothing happens; at t = 13000, 13000 >
								// 12000, so a restart follows.
								if (streamMissingTime == -1L)
								{
									streamMissingTime = lngTimeNow;
								}
								else if ((lngTimeNow - streamMissingTime) > streamTimeout)
								{

									isRestart = true;

								}
							}
							else
							{
								// there is a stream packet, so clear the timeout
								streamMissingTime = -1;
							}

							// restart the connection?
							if (isRestart)
							{
								// The restart goes ahead only when resetMediaCaster allows it;
								// forceReset then closes the session and schedules a reconnect.
								if (resetMediaCaster())
								{
									setStreamRunning(false);
									setStreamTimeoutLastReset(lngTimeNow);
									WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.toString(291 / 85, "") + sourceUrl + FileChunk.toString(9 * 45, ""));
									forceReset();
								}
							}
							else if (!streamMissing)
							{
								// stream is good
								setStreamRunning(true);

							}

						}

					}

				}
			}
			setStreamTimeoutReason(streamTimeoutReason);
			setStreamTimeoutLastTime(lngTimeNow);
		}
		return false;
	}

	public String getCharacterEncoding()
	{
		return characterEncoding;
	}

	public void setCharacterEncoding(String characterEncoding)
	{
		this.characterEncoding = characterEncoding;
	}

	public void addMetaDataListener(IShoutCastMetaDataNotify metaDataNotify)
	{
		synchronized (metaDataListeners)
		{
			metaDataListeners.add(metaDataNotify);
		}
	}

	public boolean removeMetaDataListener(IShoutCastMetaDataNotify metaDataNotify)
	{
		synchronized (metaDataListeners)
		{
			return metaDataListeners.remove(metaDataNotify);
		}
	}

	/**
	 * The listener set is copied under its own monitor and the callbacks run outside it, so
	 * listeners may add or remove listeners during a callback. The other notify methods below
	 * follow the same pattern.
	 */
	public void notifyMetaDataHeaderData(Map metaData)
	{
		IShoutCastMetaDataNotify metaDataNotify;
		List notifyList = new ArrayList();
		synchronized (metaDataListeners)
		{
			notifyList.addAll(metaDataListeners);
		}

		Iterator listeners = notifyList.iterator();
		while (listeners.hasNext())
		{
			metaDataNotify = (IShoutCastMetaDataNotify) listeners.next();
			metaDataNotify.onHeaderData(this, metaData);
		}
	}

	public void notifyMetaDataMetaData(Map metaData)
	{
		IShoutCastMetaDataNotify metaDataNotify;
		List notifyList = new ArrayList();
		synchronized (metaDataListeners)
		{
			notifyList.addAll(metaDataListeners);
		}

		Iterator listeners = notifyList.iterator();
		while (listeners.hasNext())
		{
			metaDataNotify = (IShoutCastMetaDataNotify) listeners.next();
			metaDataNotify.onMetaData(this, metaData);
		}
	}

	public void notifyAACEncodeInfo(int frequency, int channels, int samplesPerFrame)
	{
		IShoutCastMetaDataNotify metaDataNotify;
		List notifyList = new ArrayList();
		synchronized (metaDataListeners)
		{
			notifyList.addAll(metaDataListeners);
		}

		Iterator listeners = notifyList.iterator();
		while (listeners.hasNext())
		{
			metaDataNotify = (IShoutCastMetaDataNotify) listeners.next();
			metaDataNotify.onAACEncodeInfo(this, frequency, channels, samplesPerFrame);
		}
	}

	public void notifyMP3EncodeInfo(int frequency, int channels, int samplesPerFrame)
	{
		IShoutCastMetaDataNotify metaDataNotify;
		List notifyList = new ArrayList();
		synchronized (metaDataListeners)
		{
			notifyList.addAll(metaDataListeners);
		}

		Iterator listeners = notifyList.iterator();
		while (listeners.hasNext())
		{
			metaDataNotify = (IShoutCastMetaDataNotify) listeners.next();
			metaDataNotify.onMP3EncodeInfo(this, frequency, channels, samplesPerFrame);
		}
	}

	/**
	 * Supplies the packets a player receives when it starts on the stream: the header packet
	 * first, then the latest history packet at or before the start timecode.
	 */
	class MetaDataProvider implements IMediaStreamMetaDataProvider
	{

		public void onStreamStart(List packets, long timecode)
		{
			// Check header data
			AMFPacket headerPkt = (AMFPacket) headerMetaDataPacket.get();
			if (headerPkt != null)
			{
				packets.add(headerPkt);
			}

			synchronized (lock)
			{
				AMFPacket pkt = null;
				long pktTimecode = -1;
				Iterator itr = metaDataPackets.iterator();
				// Scans in list order and stops at the first packet later than timecode, keeping
				// the last packet that was not later.
				while (itr.hasNext())
				{
					AMFPacket p2 = (AMFPacket) itr.next();
					if (timecode >= p2.getAbsTimecode())
					{
						pkt = p2;
						pktTimecode = p2.getAbsTimecode();
					}
					else
					{
						break;
					}
				}
				if (pkt != null)
				{
					packets.add(pkt);

					// Purge old packets from history
					itr = metaDataPackets.iterator();
					// Trims old entries from the front, stopping at the chosen packet or at the
					// first packet within 600000 ms. Trace at timecode 1000000 with entries at
					// 100000, 350000 and 900000: 900000 is chosen, the first two are removed (gaps
					// 900000 and 650000), and the loop stops at 900000.
					while (itr.hasNext())
					{
						AMFPacket p2 = (AMFPacket) itr.next();
						long diff = timecode - p2.getAbsTimecode();
						if (p2.getAbsTimecode() == pktTimecode || diff <= 600000)
						{
							break;
						}
						itr.remove();
					}
				}
			}

		}

	}

	/**
	 * The packet is appended at the end, so callers should add packets in timecode order for
	 * onStreamStart's scan to work.
	 */
	public void addPacketToMetaDataPackets(AMFPacket packet)
	{
		synchronized (lock)
		{
			metaDataPackets.add(packet);
		}
	}

	public void setHeaderMetaDataPacket(AMFPacket packet)
	{
		synchronized (lock)
		{
			headerMetaDataPacket.set(packet);
		}
	}

	public boolean isSendOnMetaDataEvents()
	{
		return sendOnMetaDataEvents;
	}

	/**
	 * Read in onMetaData and onHeaderData at each event, so a change applies from the next
	 * metadata callback.
	 */
	public void setSendOnMetaDataEvents(boolean sendOnMetaDataEvents)
	{
		this.sendOnMetaDataEvents = sendOnMetaDataEvents;
	}

}
