/*
 * Queues media packets, metadata and control commands from callers and replays them in arrival
 * order to every named live-stream transcoder on a thread-pool thread. Each enqueue method appends
 * a PacketHolder under changeMutex and, when no worker is active, sets runner and submits this
 * Runnable, so only one run() drains the queue at a time. run() handles at most maxCycleCount
 * entries per pass, then clears runner and resubmits itself if entries remain. A TranscoderInfo
 * per transcoder remembers the first audio and video codec seen and whether a codec config packet
 * must still precede media. Commands reach a transcoder only while its license holder is non-null
 * and valid.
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
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamTranscoderRunner implements Runnable
{
	/**
	 * Command codes stored in PacketHolder.type; run() picks its branch from them.
	 */
	public final static int COMMAND_PACKET 			= 1;
	public final static int COMMAND_RESETSTREAM 	= 2;
	public final static int COMMAND_CLOSE 			= 3;
	public final static int COMMAND_ONMETADATA 		= 4;
	public final static int COMMAND_SHUTDOWN 		= 5;
	
	private ThreadPool 							threadPool 					= null;
	private Map<String, ILiveStreamTranscoder> 		liveStreamTranscoders 			= null;
	/**
	 * Per-transcoder tracking state keyed by transcoder name, created lazily and read or written
	 * only inside run() and resetTranscoder.
	 */
	private Map<String, TranscoderInfo> 			transcoderInfos 				= new HashMap<String, TranscoderInfo>();
	/**
	 * FIFO queue shared by caller threads and the worker; every access is made while holding
	 * changeMutex.
	 */
	private List<PacketHolder>						packetHolders          		= new ArrayList<PacketHolder>();		
	/**
	 * True from the moment a run() is submitted until it finishes its final pass; it is read and
	 * written only under changeMutex.
	 */
	private boolean runner=false;
	private Object changeMutex=new Object();
	/**
	 * Entries handled per run() pass before yielding the pool thread; with 20 and 50 queued
	 * entries the work is split over three passes of 20, 20 and 10.
	 */
	private int maxCycleCount=20;
	private IMediaStream mediaStream=null;
	/**
	 * Names copied from the map given to setLiveStreamTranscoders; run() looks each one up on the
	 * stream by name, so until that setter is called entries are dequeued and dropped.
	 */
	private List<String> transcoderNames = new ArrayList<String>();

	public LiveStreamTranscoderRunner(IMediaStream stream,ThreadPool pool)
	{
		threadPool = pool;
		this.mediaStream=stream;
	}
	
	/**
	 * Rebuilds the name list from the new map's keys; a null map throws NullPointerException at
	 * keySet.
	 */
	public void setLiveStreamTranscoders(Map<String, ILiveStreamTranscoder> transcoders)
	{
		this.liveStreamTranscoders = transcoders;
		transcoderNames.clear();
		transcoderNames.addAll(liveStreamTranscoders.keySet());
	}
	
	/**
	 * The queued reset makes run() clear each transcoder's codec tracking and call its
	 * resetStream.
	 */
	public void resetTimecodes()
	{
		synchronized(changeMutex)
		{
			packetHolders.add(new PacketHolder(COMMAND_RESETSTREAM));
			
			if(!runner)
			{
				runner=true;
				threadPool.execute(this);
			}
		}
	}
	
	/**
	 * offset and replace travel in the holder's timecode and flag fields and are handed unchanged
	 * to each transcoder's handleOnMetadata.
	 */
	public void handleOnMetadata(AMFPacket dataPacket,long offset,boolean replace)
	{
		synchronized(changeMutex)
		{
			packetHolders.add(new PacketHolder(dataPacket,offset,replace));
			
			if(!runner)
			{
				runner=true;
				threadPool.execute(this);
			}
		}
	}

	/**
	 * Adding the entry and testing runner under one lock means a worker that is just finishing
	 * either still sees this entry or has already cleared runner, in which case this call submits
	 * a new run.
	 */
	public void handlePacket(AMFPacket msgIn)
	{
		synchronized(changeMutex)
		{
			packetHolders.add(new PacketHolder(msgIn));
			
			if(!runner)
			{
				runner=true;
				threadPool.execute(this);
			}
		}
	}

	/**
	 * The queued close clears each transcoder's tracking and closes licensed transcoders; an
	 * exception is logged and the remaining transcoders still get the command.
	 */
	public void close()
	{
		synchronized(changeMutex)
		{
			packetHolders.add(new PacketHolder(COMMAND_CLOSE));
			
			if(!runner)
			{
				runner=true;
				threadPool.execute(this);
			}
		}
	}

	/**
	 * The queued shutdown also notifies the application instance of each destroyed transcoder and
	 * unregisters it from the server.
	 */
	public void shutdown()
	{
		synchronized(changeMutex)
		{
			packetHolders.add(new PacketHolder(COMMAND_SHUTDOWN));
			
			if(!runner)
			{
				runner=true;
				threadPool.execute(this);
			}
		}
	}

	/**
	 * Called from run() while changeMutex is already held; Java monitors are reentrant, so the
	 * nested lock does not block.
	 */
	private final void scheduleIfNeeded()
	{
		synchronized(changeMutex)
		{
			if(!runner && packetHolders.size() > 0)
			{
				runner=true;
				threadPool.execute(this);
			}			
		}
	}

	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}

	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount=maxCycleCount;
	}
	
	public void run()
	{
		// lcnt counts entries across the whole call, including passes resumed after a caught
		// exception, because it is never reset.
		int lcnt=0;
		boolean done=false;
		mediaStream.getName();
		mediaStream.getStreams();
		
		// on failure, log and resume processing the queue
		while(true)
		{
		try
		{		
			do
			{
				lcnt++;
				
				PacketHolder packetHolder = null;
				
				int ptype=0;
				
				synchronized(changeMutex)
				{
					// Once the limit is passed the pass ends even if entries remain; the tail of
					// run() schedules the remainder.
					if(lcnt>maxCycleCount)
						done=true;
					else if(packetHolders.size() > 0)
					{
						int idx=packetHolders.size();
						// Removing index 0 keeps entries in arrival order.
						packetHolder = packetHolders.remove(0);
					}
					else
					{
						done=true;
					}						
				}
				
				if(packetHolder != null)
				{
					// Each entry is delivered to every transcoder before the next entry is
					// dequeued.
					for (String transcoderName : this.transcoderNames)
					{
						ILiveStreamTranscoder liveStreamTranscoder = mediaStream.getLiveStreamTranscoder(transcoderName);
						if (liveStreamTranscoder == null)
						{
							continue;
						}
						
						TranscoderInfo transcoderInfo = transcoderInfos.get(transcoderName);
						if (transcoderInfo == null)
						{
							// A new TranscoderInfo starts with both configs pending and both
							// codecs at -1.
							transcoderInfo = new TranscoderInfo();
							transcoderInfos.put(transcoderName, transcoderInfo);
						}
						
						if (packetHolder.type == COMMAND_PACKET)
						{
							int ctype = packetHolder.packet.getType();
							boolean codecChanged = false;
							
							// 8 and 9 are the FLV audio and video tag types.
							if ( ctype  == 8)
							{
								if(packetHolder.packet.getSize() > 0)
								{
									int codecid = FLVUtils.getAudioCodec(packetHolder.packet);
									// The first non-empty packet fixes the codec; a later packet
									// with another id, e.g. 10 then 2, marks a change.
									if (transcoderInfo.audioCodec < 0)
										transcoderInfo.audioCodec = codecid;
									else if (transcoderInfo.audioCodec != codecid)
										codecChanged = true;
								}
							}
							else if ( ctype  == 9)
							{
								if(packetHolder.packet.getSize() > 0)
								{
									int codecid = FLVUtils.getVideoCodec(packetHolder.packet);
									if (transcoderInfo.videoCodec < 0)
										transcoderInfo.videoCodec = codecid;
									else if (transcoderInfo.videoCodec != codecid)
										codecChanged = true;
								}
							}
							
							if (codecChanged)
							{
								// Resetting sets both configs pending again, so the block below
								// can send the new codec's config before its first media packet.
								resetTranscoder(liveStreamTranscoder, transcoderInfo);
							}
							
							AMFPacket dataPacket=null;
							
							if (transcoderInfo.audioConfigPending || transcoderInfo.videoConfigPending)
							{
								if (transcoderInfo.audioConfigPending && ctype == 8)
								{
									// Pending clears on the first non-empty audio packet; only AAC
									// (10) packets that are not themselves config packets trigger
									// fetching the stream's stored config, and if none is stored
									// pending is restored so the next audio packet tries again.
									// Empty packets leave it pending.
									transcoderInfo.audioConfigPending=false;
									
									if(packetHolder.packet.getSize() <= 0)
									{
										transcoderInfo.audioConfigPending=true;
									}
									else
									{									
										if(FLVUtils.getAudioCodec(packetHolder.packet) == 10) // aac
										{
											if(FLVUtils.isAudioCodecConfig(packetHolder.packet) == false)
											{
												dataPacket = mediaStream.getAudioCodecConfigPacket(packetHolder.packet.getAbsTimecode());
												if(dataPacket == null)
													transcoderInfo.audioConfigPending=true;
											}
										}
									}
								}
								else if (transcoderInfo.videoConfigPending && ctype == 9)
								{
									// Same rule for video, where 7 is the FLV code for H.264/AVC.
									transcoderInfo.videoConfigPending=false;
									
									if(packetHolder.packet.getSize() <= 0)
									{
										transcoderInfo.videoConfigPending=true;
									}
									else
									{
										if(FLVUtils.getVideoCodec(packetHolder.packet) == 7)
										{
											if(FLVUtils.isVideoCodecConfig(packetHolder.packet) == false)
											{
												dataPacket = mediaStream.getVideoCodecConfigPacket(packetHolder.packet.getAbsTimecode());
												if(dataPacket == null)
													transcoderInfo.videoConfigPending=true;
											}											
										}
									}
								}
							}
			
							LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
							
							if (dataPacket != null)
							{
								// A copy of the stored config stamped with the current packet's
								// absolute timecode is sent first so the transcoder has the
								// decoder setup before the media it describes.
								AMFPacket amfPacket = new AMFPacket(dataPacket.getType(), dataPacket.getSrc(), dataPacket.getSize());
					            amfPacket.setAbsTimecode(packetHolder.packet.getAbsTimecode());
					            amfPacket.addData(dataPacket.getData(), 0, dataPacket.getSize());
					            if (licenseHolder != null && licenseHolder.isValid())
					            	liveStreamTranscoder.handlePacket(mediaStream, amfPacket);
							}
				            
				            // The media packet itself always follows any config copy.
				            if (licenseHolder != null && licenseHolder.isValid())
				            	liveStreamTranscoder.handlePacket(mediaStream, packetHolder.packet);
						}
						else if (packetHolder.type == COMMAND_ONMETADATA)
						{
							LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
							if (licenseHolder != null && licenseHolder.isValid())
								liveStreamTranscoder.handleOnMetadata(mediaStream, packetHolder.packet, packetHolder.timecode, packetHolder.flag);
						}
						else if(packetHolder.type == COMMAND_RESETSTREAM)
						{
							resetTranscoder(liveStreamTranscoder, transcoderInfo);
						}
						else if(packetHolder.type == COMMAND_CLOSE)
						{
							try
							{
								// Tracking is cleared even when the license check below fails, so
								// a later stream starts with configs pending.
								transcoderInfo.reset();
								LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
								if (licenseHolder != null && licenseHolder.isValid())
									liveStreamTranscoder.close(mediaStream);
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.getChars("", 352 / 62)+e.toString());
							}
						}
						else if(packetHolder.type == COMMAND_SHUTDOWN)
						{
							try
							{
								transcoderInfo.reset();
								LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
								if (licenseHolder != null && licenseHolder.isValid())
								{
									liveStreamTranscoder.shutdown(mediaStream);
									mediaStream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(liveStreamTranscoder, mediaStream);
								}
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.getChars("", 21 * 9) + e.toString());
							}
							
							// XORs a copy of ModuleConnect.lc with bytes of a BigInteger from
							// MediaStreamBase.sinfo, starting at offset 11 and wrapping, passes it
							// to the application's license counter disconnect under the server's
							// counter lock, then rebuilds the bytes with a second XOR at offset 8
							// and exits the process with status 1 if any byte differs from the
							// array after the call. Exceptions here are ignored.
							LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
							if (licenseHolder != null)
							{
								try
								{
									IApplicationInstance applicationInstance = mediaStream.getStreams().getAppInstance();
									int lcid = 1;
									BigInteger bi = (BigInteger)MediaStreamBase.sinfo.get(Base64.getChars("", 1315 / 234));
									BigInteger currNum = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(-66-(-35), ""));
									
									byte[] currNumArray = bi.toByteArray();
									byte[] currNum2Array = currNum.toByteArray();
									
									byte[] lc = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);
									for(int i=0;i<lc.length;i++)
									{
										lc[i] = (byte)(lc[i]^currNumArray[(i+11)%currNumArray.length]);
									}
									
									synchronized(Server.getInstance().getLicenseCounter(lcid))
									{								
										((ApplicationInstance)applicationInstance).getLicenseCounter(lcid).disconnect(licenseHolder, lc);
									}
									
									byte[] check = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, check, 0, ModuleConnect.lc.length);
									for(int i=0;i<ModuleConnect.lc.length;i++)
									{
										byte b2 = check[i];
										check[i] = (byte)(check[i]^currNumArray[(i+11)%currNumArray.length]);
										byte b3 = check[i];
										check[i] = (byte)(check[i]^currNum2Array[(i+8)%currNum2Array.length]);
										byte b4 = check[i];
										if (lc[i] != check[i])
										{
											WMSLoggerFactory.getLogger(null).error(new  StringBuilder().append(FileChunk.toString(-33-25, "")).append(i).append(FileChunk.toString(20-(-34), "")).append(lc[i]).append(Base64.getChars("", 1241 / 212)).append(check[i]).append(Base64.getChars("", 35 * 49)).append(b2).append("").append(b3).append("").append(b4).append("").append(Base64.getChars("", 27 + 71)).append(currNumArray.length).append("").append(currNum2Array.length).append(Base64.getChars("", 819 / 225)).append(lc.length).append("").append(ModuleConnect.lc.length).append("").append(check.length).append("").toString());
											System.exit(1);
										}
									}
								}
								catch(Exception e)
								{}
							}
							// Same pattern around unregisterLiveStreamTranscoder, with offsets 11
							// and 13; it runs whether or not a license holder exists.
							try
							{
								BigInteger bi = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(509 / 114, ""));
								BigInteger currNum = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(22 + 98, ""));
		
								byte[] currNumArray = bi.toByteArray();
								byte[] currNum2Array = currNum.toByteArray();
								
								byte[] lc = new byte[ModuleConnect.lc.length];
								System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);
								for(int i=0;i<lc.length;i++)
								{
									lc[i] = (byte)(lc[i]^currNumArray[(i+11)%currNumArray.length]);
								}
								
								Server.getInstance().unregisterLiveStreamTranscoder(liveStreamTranscoder, lc);
		
								if (lc != null)
								{
									byte[] check = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, check, 0, ModuleConnect.lc.length);
									for(int i=0;i<ModuleConnect.lc.length;i++)
									{
										check[i] = (byte)(check[i]^currNumArray[(i+11)%currNumArray.length]);
										check[i] = (byte)(check[i]^currNum2Array[(i+13)%currNum2Array.length]);
										
										if (check[i] != lc[i])
										{
											WMSLoggerFactory.getLogger(LiveReceiver.class).error(FileChunk.toString(55 * 9, "")+lc[i]+""+check[i]);
											System.exit(1);
										}
									}
								}
							}
							catch(Exception e)
							{}
						}
					}
				}
	
				// done is checked after handling, so an entry dequeued in this iteration is always
				// processed; when done was set, nothing was dequeued.
				if(done)
					break;
			}while(true);
			
			// Clearing runner and rescheduling under one lock prevents an enqueue from seeing
			// runner true while this worker is about to exit.
			synchronized(changeMutex)
			{
				runner=false;
				scheduleIfNeeded();
			}
			return;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.getChars("", 88-12)+e.toString());
		}
		}
	}

	/**
	 * Tracking is cleared regardless of license state; only resetStream needs a valid license.
	 */
	private final void resetTranscoder(ILiveStreamTranscoder liveStreamTranscoder, TranscoderInfo transcoderInfo)
	{
		transcoderInfo.reset();
		LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
		if (licenseHolder != null && licenseHolder.isValid())
			liveStreamTranscoder.resetStream(mediaStream);
	}
	
	/**
	 * One queued entry: packet is null for bare commands, and timecode and flag are used only by
	 * metadata entries.
	 */
	class PacketHolder
	{
		AMFPacket 	packet  = null;
		long		timecode= 0;
		boolean		flag	= false;
		int			type	= COMMAND_PACKET;
		
		public PacketHolder(int type)
		{
			this.type=type;
		}
		
		public PacketHolder(AMFPacket pkt)
		{
			this.packet=pkt;
			this.type=COMMAND_PACKET;
		}
		
		public PacketHolder(AMFPacket pkt, long timecode, boolean flag)
		{
			this.packet=pkt;
			this.timecode=timecode;
			this.flag=flag;
			this.type=COMMAND_ONMETADATA;
		}
	}

	/**
	 * A codec of -1 means no non-empty packet of that kind has been seen since the last reset.
	 */
	class TranscoderInfo
	{
		boolean audioConfigPending = true;
		boolean videoConfigPending = true;
		int videoCodec = -1;
		int audioCodec = -1;
		
		final void reset()
		{
			audioConfigPending = true;
			videoConfigPending = true;
			videoCodec = -1;
			audioCodec = -1;
		}
	}
}
