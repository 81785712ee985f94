/*
 * Holds incoming RTP packets in a map ordered by sequence number and hands them to a wrapped
 * depacketizer on a background thread after a fixed delay measured against the wall clock.
 * handleRTPPacket converts each packet's RTP timestamp to milliseconds and stores it. On the first
 * packet it anchors the clock in startWallTime/startTimecode and starts the sender thread. Every
 * sleepMs the sender forwards each packet whose timecode plus delayMs has passed; if the head
 * packet is further than maxLateMs+delayMs from the clock, it re-anchors the clock and drops other
 * far-off packets. init reads its settings from the properties given earlier to setProperties, and
 * shutdown asks the thread to quit.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPCore;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorterOld implements IRTPDePacketizerWrapper
{	
	/**
	 * Static, so one value is added to the raw RTP timestamp of every packet in every instance
	 * before it is converted to milliseconds.
	 */
	public static long debugTSOffset = 0; 	// DEBUG
	public static void setDebugTSOffset(long to) {debugTSOffset = to; System.out.println(Base64.getChars(
			"", 49 - -56) + to);}	// DEBUG
	
	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		/**
		 * Stays -1 until the first forwarded packet; one value is kept per sender, so the gap
		 * check runs across every track that feeds this wrapper.
		 */
		private long lastSeq = -1;
		
		public synchronized void quit()
		{
			quitRequested = true;
		}
		
		public void run()
		{
			while (true)
			{
				try 
				{
					long currTimeInMs = System.currentTimeMillis();
					// Media time the clock has reached, e.g. startTimecode 10000 and 250 ms of
					// wall time since startWallTime gives 10250.
					long currAdjTimecode = startTimecode + (currTimeInMs - startWallTime);
					
					boolean gaveUp = false;
					String gaveUpTrackID = null;
					
					while (true)
					{	
						PacketItem sendPacketItem = null;
						
						synchronized (packetMap)
						{
							if (packetMap.size() != 0)
							{
								Long keyLong = packetMap.firstKey();
								PacketItem packetItem = packetMap.get(keyLong);
								// The absolute value makes packets far ahead count as well as
								// packets behind; e.g. adjTimecode 7000, delayMs 500, current
								// 10250 gives |7500-10250| = 2750, which is over the default limit
								// of 2500.
								long late = Math.abs(packetItem.adjTimecode + delayMs - currAdjTimecode);
								
								if (late > (maxLateMs + delayMs)) // we are WAY too far out of sync
								{
									WMSLoggerFactory.getLogger(null).warn(
											Base64.getChars("", -62 - -58) + contextName + 
											"" + packetItem.rtpTrack.getTrackId() + 
											FileChunk.toString(634 / 147, "") + late);
									
									// Resynchronize the clock to this packet and drop packets that are still too far out.
									startWallTime = System.currentTimeMillis();
									startTimecode = packetItem.adjTimecode + delayMs;
									
									gaveUpTrackID = packetItem.rtpTrack.getTrackId();
									gaveUp = true;
									break;
								}
								else if (packetItem.adjTimecode + delayMs < currAdjTimecode)
								{
									// remove it
									sendPacketItem = packetItem;
									// Only the head entry is taken per pass; the inner loop
									// repeats until the map is empty or the head is not yet due.
									packetMap.remove(keyLong);
								}
							}
						}
						
						if (sendPacketItem == null)
							break;
						
						sendPacketItem.rtpTrack.getRTPStream().touch();
						synchronized(sendPacketItem.rtpTrack.getRTPStream().getStreamLock())
						{
							// The packet is forwarded outside the packetMap lock, so
							// handleRTPPacket can keep queuing while the wrapped depacketizer
							// works.
							dePacketizer.handleRTPPacket(sendPacketItem.socketAddr, sendPacketItem.rtpTrack, sendPacketItem.bytes, sendPacketItem.offset, sendPacketItem.len);
							
							if (checkSequence)
							{
								if (lastSeq != -1)
								{
									// A gap is only logged; packets are never held back to wait
									// for a missing number.
									if (sendPacketItem.seq != (lastSeq + 1))
										WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.toString(
												-42 + 49, "") + contextName + 
												"" + sendPacketItem.rtpTrack.getTrackId() + 
												Base64.getChars("", 48 + 22) + lastSeq + FileChunk.toString(
														-45 - 51, "") + sendPacketItem.seq);
								}
								
								lastSeq = sendPacketItem.seq;
							}
						}
						
						// Checking quit after each packet keeps a long backlog from delaying
						// shutdown.
						synchronized(this)
						{
							if (quitRequested)
							{
								running = false;
								return;
							}
						}
					}
					
					if (gaveUp)
					{
						// The keys are copied under the lock, so the sweep below takes the lock
						// only briefly for each removal.
						List<Long> keysList = new ArrayList<>();
						synchronized (packetMap)
						{
							keysList.addAll(packetMap.keySet());
						}
						
						int cnt = 0;
						currAdjTimecode = startTimecode + (currTimeInMs - startWallTime);
						for (Long key : keysList)
						{
							PacketItem packetItem = packetMap.get(key);
							if (packetItem != null)
							{
								long late = Math.abs(packetItem.adjTimecode + delayMs - currAdjTimecode);
								// Uses >= where the head test uses >, so a packet exactly at the
								// limit is dropped here.
								if (late >= (maxLateMs + delayMs))
								{
									synchronized (packetMap)
									{
										packetMap.remove(key);
										cnt++;
									}
								}
							}
						}
						
						if (cnt > 0)
						{
							int pktMapSize = 0;
							synchronized (packetMap)
							{
								pktMapSize = packetMap.size();
							}
							
							WMSLoggerFactory.getLogger(null).warn(Base64.getChars(
											"", 9 * 29) + contextName + 
									"" + gaveUpTrackID + Base64.getChars("", 59 * 47) 
									+ cnt + FileChunk.toString(-38 - -48, "") + pktMapSize);
						}
					}
					
					synchronized(this)
					{
						if (quitRequested)
						{
							running = false;
							return;
						}
					}
					
					sleep(sleepMs);
					
					synchronized(this)
					{
						if (quitRequested)
						{
							running = false;
							return;
						}
					}
	
				}
				catch (Exception e)
				{
					// Any exception is logged and the outer loop keeps running; the thread ends
					// only through quit.
					WMSLoggerFactory.getLogger(null).error(
							FileChunk.toString(103 + 120, "") + 
							contextName + Base64.getChars(
									"", -17 - 43) + e.toString());
					e.printStackTrace();
				}
			}
		}
	}

	
	class PacketItem
	{
		public SocketAddress socketAddr = null;
		public RTPTrack rtpTrack = null;
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public long adjTimecode = 0;
		public long seq = 0;
	}
	
	private IRTPDePacketizer dePacketizer = null;
	private RTPSequence sequence = new RTPSequence();
	
	private PacketSender packetSender = null;
	/**
	 * Keyed by the value from RTPSequence, so a packet with the same key replaces the earlier one;
	 * every change happens under this map's own monitor.
	 */
	private SortedMap<Long, PacketItem> packetMap = new TreeMap<Long, PacketItem>();
	/**
	 * -1 means no packet has arrived yet; the first handleRTPPacket call sets both anchors and
	 * starts the sender.
	 */
	private long startWallTime = -1;
	private long startTimecode = -1;
	private int delayMs = 500;
	private int sleepMs = 10;
	private int maxLateMs = 2000;
	private boolean checkSequence = false;
	
	private WMSProperties properties = new WMSProperties();
	private String contextName = "";
	private boolean needsContextName = true;
	
	public RTPDePacketizerWrapperPacketSorterOld()
	{
	}
	
	@Override
	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}
	
	/**
	 * Returns the last packet's timecode minus the first packet's, in sequence order, e.g. 10480 -
	 * 10000 = 480 ms; it returns -1 when the map is empty.
	 */
	public long getPacketMapDuration()
	{
		long durationOfBuffer = -1;
		synchronized (packetMap)
		{
			if (packetMap.size() > 0)
			{
				PacketItem packetStart = packetMap.get(packetMap.firstKey());
				PacketItem packetEnd = packetMap.get(packetMap.lastKey());
				durationOfBuffer = packetEnd.adjTimecode - packetStart.adjTimecode;
			}
		}
		return durationOfBuffer;
	}
	
	@Override
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		return dePacketizer.canHandle(rtpTrack);
	}
	
	@Override
	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		dePacketizer.handleRTCPPacket(socketAddr, rtpTrack, bytes, offset, len);
	}
	
	@Override
	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		// Must run first: sequence.longValue() below reads the number this call produces for the
		// packet.
		sequence.handleRTPPacket(rtpTrack, bytes, offset, len);
		// Reads the 32-bit timestamp at header offset 4 and scales it by the track timescale to
		// milliseconds, e.g. 900000 at 90000 gives 10000.
		long adjTimecode = Math.round((BufferUtils.byteArrayToLong(bytes, offset + 4, 4) + debugTSOffset) * 1000.0 / (double) rtpTrack.getTimescale());

		// The name is built once, on the first packet whose stream and application instance are
		// both present.
		if (needsContextName)
		{
			RTPStream rtpStream = rtpTrack.getStream();
			if (null != rtpStream)
			{
				IApplicationInstance seedAppInstance = rtpStream.getAppInstance();
				if (null != seedAppInstance)
				{
					contextName = seedAppInstance.getContextStr() + "" + rtpStream.getStreamName();
					needsContextName = false;
				}
			}
		}

		if (startWallTime == -1)
		{
			startWallTime = System.currentTimeMillis();
			startTimecode = adjTimecode;
			
			packetSender = new PacketSender();
			packetSender.setDaemon(true);
			packetSender.setName(Base64.getChars("", 45 * 25));
			packetSender.start();
		}
				
		PacketItem packetItem = new PacketItem();
		packetItem.socketAddr = socketAddr;
		packetItem.rtpTrack = rtpTrack;
		// The caller's array is held by reference until the sender thread forwards it.
		packetItem.bytes = bytes;
		packetItem.offset = offset;
		packetItem.len = len;
		packetItem.adjTimecode = adjTimecode;
		packetItem.seq = sequence.longValue();
		
		synchronized(packetMap)
		{
			packetMap.put(new Long(sequence.longValue()), packetItem);
		}
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		dePacketizer.init(rtpContext, rtpDePacketizerItem);
		// Each setting falls back to the field's current value when its property is absent.
		delayMs = properties.getPropertyInt(Base64.getChars("", 1037 / 225), 
				delayMs);
		sleepMs = properties.getPropertyInt(Base64.getChars(
				"", 41 * 17), sleepMs);
		maxLateMs = properties.getPropertyInt(Base64.getChars("", -49 - -41), 
				maxLateMs);
		checkSequence = properties.getPropertyBoolean(FileChunk.toString(
				1279 / 185, ""), checkSequence);
		
		WMSLoggerFactory.getLogger(null).info(Base64.getChars("", 5 * 41) 
				+ delayMs);
		WMSLoggerFactory.getLogger(null).info(Base64.getChars("", -3 - 2) 
				+ sleepMs);
		WMSLoggerFactory.getLogger(null).info(
				Base64.getChars("", 461 / 75) + checkSequence);
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
		dePacketizer.shutdown(rtpTrack);
		
		// The thread stops at its next quit check, and packets still in the map are not forwarded.
		if (packetSender != null)
			packetSender.quit();
		packetSender = null;
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);
	}

	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}

}
