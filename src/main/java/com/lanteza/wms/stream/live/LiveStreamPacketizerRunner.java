/*
 * Feeds a live stream's packets to its named packetizers using the same scheme: callers append
 * items under lock and submit this runner once, and each run drains up to maxCycleCount items
 * before resubmitting itself if work remains. Packetizers are looked up in the stream map by
 * stream name and packetizer name. Items are handed on only while this stream object is the one
 * registered under its name; otherwise they are taken from the queue and dropped. Per name,
 * TranscoderInfo tracks codecs and pending config packets as in the DVR runner, with no license
 * check and no close command.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerRunner implements Runnable {

	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;

	private ThreadPool threadPool = null;
	private Map<String, ILiveStreamPacketizer> packetizers = null;
	/**
	 * Codec and config state per packetizer name, used only from run.
	 */
	private Map<String, TranscoderInfo> transcoderInfos = new HashMap<String, TranscoderInfo>();

	private List<PacketHolder> packetHolders = new ArrayList<PacketHolder>();
	private boolean scheduled = false;

	private Object lock = new Object();

	/**
	 * Items per run call; 20 drains a backlog of 45 as 20, 20 and 5.
	 */
	private int maxCycleCount = 20;

	private IMediaStream stream = null;

	/**
	 * Key copy taken in setLiveStreamPacketizers, so run's loop is not tied to later changes of
	 * the map's keys.
	 */
	private List<String> names = new ArrayList<String>();
	
	public LiveStreamPacketizerRunner(IMediaStream stream, ThreadPool threadPool) {
		this.threadPool = threadPool;
		this.stream = stream;
	}

	public void setLiveStreamPacketizers(Map<String, ILiveStreamPacketizer> packetizers) {
		this.packetizers = packetizers;
		this.names.clear();
		this.names.addAll(packetizers.keySet());
	}
	
	public void resetTimecodes() {
		synchronized(lock) {
			packetHolders.add(new PacketHolder(COMMAND_RESETSTREAM));
			if (!this.scheduled) {
				this.scheduled = true;
				threadPool.execute(this);
			}
		}
	}

	public void handlePacket(AMFPacket amfpacket) {
		synchronized(lock) {
			packetHolders.add(new PacketHolder(amfpacket));
			if (!this.scheduled) {
				this.scheduled = true;
				threadPool.execute(this);
			}
		}
	}

	/**
	 * Resubmits when items remain after a run stopped at the cap or arrived while scheduled was
	 * true.
	 */
	final private void scheduleIfPending() {
		synchronized(lock) {
			if (!this.scheduled && packetHolders.size()>0)
			{
				this.scheduled = true;
				threadPool.execute(this);
			}
		}

	}

	public int getMaxCycleCount() {
		return maxCycleCount;
	}

	public void setMaxCycleCount(int maxCycleCount) {
		this.maxCycleCount = maxCycleCount;
	}

	class PacketHolder {
		AMFPacket packet = null;
		int command = COMMAND_PACKET;
		
		public PacketHolder(int command) {
			this.command = command;
		}
		
		public PacketHolder(AMFPacket packet) {
			this.packet = packet;
			this.command = COMMAND_PACKET;
		}
	}

	class TranscoderInfo {
		boolean audioPending = true;
		boolean videoPending = true;
		int videoCodec = -1;
		int audioCodec = -1;
		
		final void reset() {
			audioPending = true;
			videoPending = true;
			audioCodec = -1;
			videoCodec = -1;
		}
		
	}

	public void run() {
		int cycleCount = 0;
		boolean bDone = false;

		ILiveStreamPacketizer streamPacketizer;
		
		// The registered stream is read once per run; if another object holds the name, every item
		// this run takes is discarded.
		String streamName = stream.getName();
		MediaStreamMap mediaStreamMap = stream.getStreams();
		IMediaStream mapStream = mediaStreamMap.getStream(streamName);
		
		do {

			PacketHolder packetHolder = null;

			try
			{
				synchronized (lock) {
					cycleCount++;
					if (cycleCount > this.maxCycleCount) {
						bDone = true;
					}
					else {
						if (this.packetHolders.size() > 0) {
							packetHolder = this.packetHolders.remove(0);
						}
						else {
							bDone = true;
						}
					}
				}

				if (stream == mapStream && packetHolder != null) {

					for(String name : this.names)
					{
						ILiveStreamPacketizer packetizerOld = packetizers.get(name);
						
						streamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamName,name,true);
						// Names without a packetizer are skipped for this item, leaving their
						// state unchanged.
						if (streamPacketizer == null)
							continue;

						TranscoderInfo transcoderInfo = transcoderInfos.get(name);
						if (transcoderInfo == null) {
							transcoderInfo = new TranscoderInfo();
							transcoderInfos.put(name,  transcoderInfo);
						}

						// A new packetizer instance is started on this stream with fresh pending
						// flags; the same instance started on another stream is reset.
						if (streamPacketizer!=packetizerOld)
						{
							streamPacketizer.startStream(stream);
							packetizers.put(name, streamPacketizer);
							transcoderInfo.audioPending = true;
							transcoderInfo.videoPending = true;
						}
						else if (streamPacketizer.getStartStream()!=stream) {
							resetPacketizer(streamPacketizer,transcoderInfo);
						}

						if (packetHolder.command == COMMAND_PACKET) 
						{
							boolean bResetPacketizer = false;
							
							// 8 = audio, 9 = video
							int packetType = packetHolder.packet.getType();
							// First non-empty packet of each type fixes its codec; a later
							// differing codec id, such as 10 then 2, resets state and the
							// following packet records the new codec.
							if (packetType==8) {
								if (packetHolder.packet.getSize() > 0) {
									int audioCodec = FLVUtils.getAudioCodec(packetHolder.packet);
									if (transcoderInfo.audioCodec < 0)
									{
										transcoderInfo.audioCodec = audioCodec;
									}
									else if (transcoderInfo.audioCodec != audioCodec) {
										bResetPacketizer = true;
									}
								}
							}
							else if (packetType==9) {
								if (packetHolder.packet.getSize() > 0) {
									int videoCodec = FLVUtils.getVideoCodec(packetHolder.packet);
									if (transcoderInfo.videoCodec < 0) {
										transcoderInfo.videoCodec = videoCodec;
									}
									else if (transcoderInfo.videoCodec != videoCodec) {
										bResetPacketizer = true;
									}
								}
							}

							if (bResetPacketizer)
								resetPacketizer(streamPacketizer,transcoderInfo);

							AMFPacket amfPacket = null;

							// Only the flag for this packet's type is handled; it is restored when
							// the packet is empty or a needed stored config packet for codec 10 or
							// 7 is missing.
							if (transcoderInfo.audioPending || transcoderInfo.videoPending) {
								if (transcoderInfo.audioPending && packetType==8) {
									transcoderInfo.audioPending = false;

									if (packetHolder.packet.getSize() > 0) {
										int audioCodec = FLVUtils.getAudioCodec(packetHolder.packet); 
										if (audioCodec == 10) {
											boolean bAudioCodecConfig = FLVUtils.isAudioCodecConfig(packetHolder.packet);
											if (!bAudioCodecConfig) {
												amfPacket = stream.getAudioCodecConfigPacket(packetHolder.packet.getAbsTimecode());
												if (amfPacket == null)
													transcoderInfo.audioPending = true;
											}
										}

									}
									else {
										transcoderInfo.audioPending = true;
									}
								}
								else if (transcoderInfo.videoPending && packetType==9) {
									transcoderInfo.videoPending = false;

									if (packetHolder.packet.getSize() > 0) {
										int videoCodec = FLVUtils.getVideoCodec(packetHolder.packet);
										if (videoCodec == 7) {
											boolean bVideoCodecConfig = FLVUtils.isVideoCodecConfig(packetHolder.packet);
											if (!bVideoCodecConfig) {
												amfPacket = stream.getVideoCodecConfigPacket(packetHolder.packet.getAbsTimecode());
												if (amfPacket == null)
													transcoderInfo.videoPending = true;
											}
										}

									}
									else {
										transcoderInfo.videoPending = true;
									}
								}
							}

							// The config copy carries the current packet's timecode and goes
							// before the media packet, which is always passed on.
							if (amfPacket != null) {
								AMFPacket amfPacketCopy = new AMFPacket(amfPacket.getType(), amfPacket.getSrc(), amfPacket.getSize());
								amfPacketCopy.setAbsTimecode(packetHolder.packet.getAbsTimecode());
								amfPacketCopy.addData(amfPacket.getData(), 0, amfPacket.getSize());
								streamPacketizer.handlePacket(stream, amfPacketCopy);
							}

							streamPacketizer.handlePacket(stream, packetHolder.packet);
						}
						else if (packetHolder.command == COMMAND_RESETSTREAM) {
							resetPacketizer(streamPacketizer,transcoderInfo);
						}
					}
				}
			} catch (Exception e) {
				// Logged without a stack trace; the rest of the names for this item are skipped
				// and the loop continues.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.getChars("",51*11)+e.toString());
			}

		} while (!bDone);

		// Flag clear and queue recheck share the lock, so no item is left queued without a run.
		synchronized(lock) {
			this.scheduled = false;
			scheduleIfPending();
		}
	}

	/**
	 * State is cleared first so codecs are re-detected and config packets re-sent after
	 * resetStream.
	 */
	private final void resetPacketizer(ILiveStreamPacketizer streamTranscoder, TranscoderInfo transcoderInfo) {
		transcoderInfo.reset();
		streamTranscoder.resetStream(this.stream);
	}

}
