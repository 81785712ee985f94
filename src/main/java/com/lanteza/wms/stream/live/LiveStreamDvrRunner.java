/*
 * Queues media packets and control commands from one live stream and drains them on a thread-pool
 * worker, handing each item to every named DVR recorder. The public enqueue methods append under
 * lock and submit this runner only while the scheduled flag is false, so at most one run is queued
 * or executing at a time. Each run handles up to maxCycleCount items, then clears the flag and
 * resubmits itself if items remain. For each recorder name a RecorderInfo tracks the first audio
 * and video codec seen and whether a codec config packet must still go ahead of media; a codec
 * change or a replaced recorder resets that state.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamDvrRunner implements Runnable {

	private static final Class<LiveStreamDvrRunner> logClass = LiveStreamDvrRunner.class;

	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;
	public static final int COMMAND_CLOSE = 3;

	private ThreadPool threadPool = null;
	/**
	 * Recorder last started for each name; run compares it with the stream's current recorder to
	 * spot a replacement and stores the new one after startStream.
	 */
	private Map<String, ILiveStreamDvrRecorder> dvrRecorders = null;
	/**
	 * Codec and config state per recorder name, used only inside run, which the scheduled flag
	 * keeps to one thread at a time.
	 */
	private Map<String, RecorderInfo> recorderInfos = new HashMap<String, RecorderInfo>();

	/**
	 * FIFO of pending work, guarded by lock: the enqueue methods append and run removes from the
	 * head.
	 */
	private List<PacketHolder> packetHolders = new ArrayList<PacketHolder>();
	/**
	 * True from submission until the end of run, so each enqueue call submits at most one task.
	 */
	private boolean scheduled = false;

	private Object lock = new Object();

	/**
	 * Queue items per run call: run ends on the iteration after the cap, so with 20 a backlog of
	 * 50 items is drained by three tasks taking 20, 20 and 10.
	 */
	private int maxCycleCount = 20;

	private IMediaStream stream = null;

	/**
	 * Copy of the map's keys taken in setLiveStreamDvrs; run iterates this list, so names added to
	 * the map later are seen only after the next call.
	 */
	private List<String> names = new ArrayList<String>();

	public LiveStreamDvrRunner(IMediaStream stream, ThreadPool threadPool) {
		this.threadPool = threadPool;
		this.stream = stream;
	}

	/**
	 * run reads dvrRecorders for every name in names, so both are set together here.
	 */
	public void setLiveStreamDvrs(Map<String, ILiveStreamDvrRecorder> dvrRecorders) {
		this.dvrRecorders = dvrRecorders;
		this.names.clear();
		this.names.addAll(dvrRecorders.keySet());
	}

	/**
	 * When drained, each current recorder has its RecorderInfo cleared and resetStream called.
	 */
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
	 * Picks up items left when run stopped at the cycle cap or that arrived while scheduled was
	 * still true and so were not submitted.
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

	/**
	 * A media packet with COMMAND_PACKET, or only a command code with a null packet for reset and
	 * close.
	 */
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

	/**
	 * A codec of -1 means not seen yet; a pending flag means a config packet may still have to
	 * precede the first media packet of that type.
	 */
	class RecorderInfo {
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
		
		ILiveStreamDvrRecorder dvrRecorder;
		
		do {
			
			PacketHolder packetHolder = null;
			
			try {
				
				// Only the queue take is locked, so enqueuers are never blocked while recorders
				// handle packets.
				synchronized (lock) {
					cycleCount++;
					if (cycleCount > this.maxCycleCount) {
						bDone = true;
					}
					else {
						if (this.packetHolders.size() > 0)
							packetHolder = this.packetHolders.remove(0);
						else
							bDone = true;
					}
				}

				if (packetHolder != null) {
					
					for(String name : names)
					{
						// A recorder instance other than the one last started gets startStream and
						// fresh pending flags; the same instance now bound to another stream is
						// reset instead.
						ILiveStreamDvrRecorder dvrRecorderOld = this.dvrRecorders.get(name);
						
						dvrRecorder = stream.getDvrRecorder(name);
						// Names with no recorder on the stream are skipped for this item and keep
						// their RecorderInfo unchanged.
						if (dvrRecorder == null)
							continue;

						RecorderInfo recorderInfo = recorderInfos.get(name);
						if (recorderInfo == null) {
							recorderInfo = new RecorderInfo();
							recorderInfos.put(name,  recorderInfo);
						}
	
						if (dvrRecorder!=dvrRecorderOld)
						{
							dvrRecorder.startStream(stream);
							dvrRecorders.put(name, dvrRecorder);
							recorderInfo.audioPending = true;
							recorderInfo.videoPending = true;
						}
						else {
							if (dvrRecorder.getStream()!=stream) {
								resetRecorder(dvrRecorder, recorderInfo);
							}
						}

						if (packetHolder.command == COMMAND_PACKET) 
						{
							boolean bResetRecorder = false;
							
							// 8 = audio, 9 = video
							int packetType = packetHolder.packet.getType();
							// The first non-empty audio packet fixes audioCodec; a later one with
							// another codec id resets state. Example: 10 stored, then 2 arrives,
							// reset sets audioCodec to -1 and both flags pending, and the next
							// audio packet stores its codec.
							if (packetType==8) {
								if (packetHolder.packet.getSize() > 0) {
									int audioCodec = FLVUtils.getAudioCodec(packetHolder.packet);
									if (recorderInfo.audioCodec < 0)
									{
										recorderInfo.audioCodec = audioCodec;
									}
									else if (recorderInfo.audioCodec != audioCodec) {
										bResetRecorder = true;
									}
								}
							}
							else if (packetType==9) {
								if (packetHolder.packet.getSize() > 0) {
									int videoCodec = FLVUtils.getVideoCodec(packetHolder.packet);
									if (recorderInfo.videoCodec < 0) {
										recorderInfo.videoCodec = videoCodec;
									}
									else if (recorderInfo.videoCodec != videoCodec) {
										bResetRecorder = true;
									}
								}
							}
	
							if (bResetRecorder)
								resetRecorder(dvrRecorder, recorderInfo);

							AMFPacket amfPacket = null;
	
							// Only the flag matching this packet's type is handled. It is cleared
							// first and restored when the packet is empty, or when a non-config
							// packet of codec 10 (audio) or 7 (video) needs a stored config packet
							// that the stream lacks, so the check repeats on the next packet of
							// that type.
							if (recorderInfo.audioPending || recorderInfo.videoPending) {
								if (recorderInfo.audioPending && packetType==8) {
									recorderInfo.audioPending = false;
	
									if (packetHolder.packet.getSize() > 0) {
										int audioCodec = FLVUtils.getAudioCodec(packetHolder.packet); 
										if (audioCodec == 10) {
											boolean bAudioCodecConfig = FLVUtils.isAudioCodecConfig(packetHolder.packet);
											if (!bAudioCodecConfig) {
												amfPacket = stream.getAudioCodecConfigPacket(packetHolder.packet.getAbsTimecode());
												if (amfPacket == null)
													recorderInfo.audioPending = true;
											}
										}
	
									}
									else {
										recorderInfo.audioPending = true;
									}
								}
								else if (recorderInfo.videoPending && packetType==9) {
									recorderInfo.videoPending = false;
	
									if (packetHolder.packet.getSize() > 0) {
										int videoCodec = FLVUtils.getVideoCodec(packetHolder.packet);
										if (videoCodec == 7) {
											boolean bVideoCodecConfig = FLVUtils.isVideoCodecConfig(packetHolder.packet);
											if (!bVideoCodecConfig) {
												amfPacket = stream.getVideoCodecConfigPacket(packetHolder.packet.getAbsTimecode());
												if (amfPacket == null)
													recorderInfo.videoPending = true;
											}
										}
	
									}
									else {
										recorderInfo.videoPending = true;
									}
								}
							}
	
							// Packets reach the recorder only while its license holder is non-null
							// and valid; otherwise they are dropped, but codec state above is
							// still updated.
							LicenseHolder licenseHolder = dvrRecorder.getLicenseHolder();

							if (amfPacket != null) {
								// The config packet is copied and stamped with the current
								// packet's absolute timecode, so it precedes that packet at the
								// same time and the stream's stored packet stays unmodified.
								AMFPacket amfPacketCopy = new AMFPacket(amfPacket.getType(), amfPacket.getSrc(), amfPacket.getSize());
								amfPacketCopy.setAbsTimecode(packetHolder.packet.getAbsTimecode());
								amfPacketCopy.addData(amfPacket.getData(), 0, amfPacket.getSize());
								
								if (licenseHolder!=null && licenseHolder.isValid())
									dvrRecorder.handlePacket(stream, amfPacketCopy);
							}
	
							if (licenseHolder!=null && licenseHolder.isValid())
								dvrRecorder.handlePacket(stream, packetHolder.packet);
						}
						else if (packetHolder.command == COMMAND_RESETSTREAM) {
							resetRecorder(dvrRecorder, recorderInfo);
						}
						else if (packetHolder.command == COMMAND_CLOSE) {
							// Runs once per name with a recorder, and a failure here is logged
							// without stopping the license release below.
							try {
								stream.getStreams().removeDvrRecorder(stream.getName());
							}
							catch (Exception e) {
								WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("",83-16)+e.toString());
							}
							
							LicenseHolder licenseHolder = dvrRecorder.getLicenseHolder();
							if (licenseHolder!=null)
							{
								IApplicationInstance appInstance = stream.getStreams().getAppInstance();
								int licenseType = 3;
								int i;
								BigInteger segment1 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.toString(-45-(-11), ""));
								BigInteger segment2 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.toString(19*35, ""));

								byte[] lb1 = segment1.toByteArray();
								byte[] lb2 = segment2.toByteArray();

								byte[] lc2 = null;

								// lc2 is the lc bytes each XORed with lb1 at (i+11) mod its
								// length; with a 16-byte lb1, byte 0 uses lb1[11] and byte 5 uses
								// lb1[0].
								lc2 = new byte[ModuleConnect.lc.length];
								System.arraycopy(ModuleConnect.lc, 0, lc2, 0, ModuleConnect.lc.length);

								for(i=0; i<lc2.length; i++)
									lc2[i] = (byte) (lc2[i] ^ (lb1[(i+11) % lb1.length]));

								// Disconnect runs while holding the server-wide counter object for
								// the same type.
								synchronized (Server.getInstance().getLicenseCounter(licenseType)) {
									((ApplicationInstance) appInstance).getLicenseCounter(licenseType).disconnect(licenseHolder, lc2);
								}

								byte[] lc3 = null;
								
								lc3 = new byte[ModuleConnect.lc.length];
								System.arraycopy(ModuleConnect.lc, 0, lc3, 0, ModuleConnect.lc.length);

								// lc3 repeats the lb1 XOR, then XORs with lb2 at (i+8) mod its
								// length; at the first byte differing from lc2 the values and
								// lengths are logged and the process exits with status 1.
								for(i=0; i<ModuleConnect.lc.length; i++)
								{
									byte x1,x2,x3;
									x1 = (byte)lc3[i];
									x2 = (lc3[i] ^= (lb1[(i+11) % lb1.length]));
									x3 = (lc3[i] ^= (lb2[(i+8) % lb2.length]));
									
									if (lc2[i] != lc3[i])
									{
										WMSLoggerFactory.getLogger(null).error(FileChunk.toString(11*7, "")+i+Base64.getChars("",66+27)+lc2[i]+FileChunk.toString(57*49, "")+lc3[i]+
												Base64.getChars("",596/157)+x1+""+x2+""+x3+""+Base64.getChars("",45*53)+lb1.length+""+lb2.length+Base64.getChars("",65+85)+lc2.length+""+ModuleConnect.lc.length+""+lc3.length+"");
										System.exit(1);
									}
								}
							}
						}
					}
				}
			}
			catch (Exception e) {
				// An exception skips the remaining names for this item only; the loop goes on with
				// the next item.
				WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("",316/52)+e.toString());
				e.printStackTrace();
			}
						
		} while (!bDone);

		// Clearing the flag and rechecking the queue under one lock means an item is either taken
		// by a new run here or enqueued after the flag is false and submitted by its caller.
		synchronized(lock) {
			this.scheduled = false;
			scheduleIfPending();
		}
	}
	
	/**
	 * Clearing codec state before resetStream makes the next packets re-detect codecs and re-send
	 * config packets.
	 */
	private final void resetRecorder(ILiveStreamDvrRecorder recorder, RecorderInfo recorderInfo) {
		recorderInfo.reset();
		recorder.resetStream(stream);		
	}

	public void close()
	{
		synchronized(lock) {
			packetHolders.add(new PacketHolder(COMMAND_CLOSE));
			if (!this.scheduled) {
				this.scheduled = true;
				threadPool.execute(this);
			}
		}
	}
	
}
