/*
 * Wraps another depacketizer and feeds it RTP packets in sequence-number order after holding each
 * one for a set delay. handleRTPPacket queues packets under a shared lock, both in arrival order
 * and in a map keyed by sequence number. A daemon PacketSender thread later takes out the lowest
 * sequence at or after the next expected one, records any skipped numbers as lost for a while, and
 * hands packets to the wrapped depacketizer outside the lock. Packets that arrive for numbers
 * already marked lost are dropped. Packets whose first byte is 71 skip all of this and pass
 * straight through. setDePacketizer must come first, because every other call is delegated to it.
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
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorter implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;
	private WMSProperties properties = new WMSProperties();
	/**
	 * Milliseconds a packet is held after arrival before it may be sent, which gives late packets
	 * time to fill gaps.
	 */
	private int packetDelay = 500;
	private int sleepInterval = 10;
	/**
	 * How long skipped sequence numbers stay marked lost; init sets it to three times packetDelay
	 * unless a property sets it (1500 ms with the default 500).
	 */
	private int lostPacketDelay = -1;
	private int maxLostPackets = 30;	
	private boolean logLostPackets = false;
	private String streamContext = "";
	private boolean needsStreamInfo = true;
	private PacketSender packetSender = null;
	private Object lock = new Object();
	private LinkedList<SortedRTPPacket> sortedPackets = new LinkedList<SortedRTPPacket>();
	private SortedMap<Integer, SortedRTPPacket> sortedPacketMap = new TreeMap<Integer, SortedRTPPacket>();
	private LinkedList<LostPacket> lostPackets = new LinkedList<LostPacket>();
	private SortedMap<Integer, LostPacket> lostPacketMap = new TreeMap<Integer, LostPacket>();
	private boolean firstInterleavedPacket = true;
	
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;		
	}

	public boolean canHandle(RTPTrack track)
	{
		return this.dePacketizer.canHandle(track);
	}

	public void setProperties(WMSProperties properties)
	{
		this.dePacketizer.setProperties(properties);
		// Copies the properties so that init can read its own settings; they only take effect if
		// this runs before init.
		this.properties.putAll(properties);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void init(RTPContext appContext, RTPDePacketizerItem dePacketizerItem)
	{
		this.dePacketizer.init(appContext, dePacketizerItem);
		
		packetDelay = properties.getPropertyInt(FileChunk.toString(76,""), packetDelay);
		sleepInterval  = properties.getPropertyInt(Base64.getChars("",75), sleepInterval);
		logLostPackets = properties.getPropertyBoolean(FileChunk.toString(765,""), logLostPackets);
		
		lostPacketDelay = (packetDelay * 3);
		lostPacketDelay = properties.getPropertyInt(FileChunk.toString(2793,""), lostPacketDelay);
		
		maxLostPackets = properties.getPropertyInt(Base64.getChars("",-32), maxLostPackets);
		
		WMSLoggerFactory.getLogger(null).info(Base64.getChars("",-1)+packetDelay);
		WMSLoggerFactory.getLogger(null).info(Base64.getChars("",-12)+sleepInterval);
		WMSLoggerFactory.getLogger(null).info(FileChunk.toString(5,"")+logLostPackets);
	}

	public void startup(RTPTrack track)
	{
		this.dePacketizer.startup(track);
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return this.dePacketizer.getReceiverReportHandler();
	}
	
	public void shutdown(RTPTrack track)
	{
		this.dePacketizer.shutdown(track);
		if (packetSender != null)
			packetSender.quit();
		packetSender = null;
	}

	public void handleRTCPPacket(SocketAddress sender, RTPTrack track, byte[] data, int offset, int length)
	{
		this.dePacketizer.handleRTCPPacket(sender, track, data, offset, length);
	}

	public void handleRTPPacket(SocketAddress sender, RTPTrack track, byte[] data, int offset, int length)
	{		
		long arrivalTime = System.currentTimeMillis();
		// These packets go to the wrapped depacketizer at once with no sorting or delay, and only
		// the first one is logged.
		if (data[offset] == 71)
		{
			dePacketizer.handleRTPPacket(sender, track, data, offset, length);
			
			if (firstInterleavedPacket)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.getChars("",4)+streamContext+""+track.getTrackId()+Base64.getChars("",165));
				firstInterleavedPacket = false;
			}			
			return;
		}
		else if (needsStreamInfo)
		{
			RTPStream stream = track.getStream();
			if (stream != null)
			{
				IApplicationInstance appInstance = stream.getAppInstance();
				if (appInstance != null)
				{
					streamContext = appInstance.getContextStr()+""+stream.getStreamName();
					needsStreamInfo = false;
				}
			}
			
			// The sender thread is started when the first sorted packet arrives, and only while
			// stream info is still needed.
			if (this.packetSender == null)
			{
				this.packetSender = new PacketSender();
				this.packetSender.setDaemon(true);
				this.packetSender.setName(Base64.getChars("",3));
				this.packetSender.start();
			}			
		}
		
		SortedRTPPacket sortedRTPPacket = new SortedRTPPacket();
		int sequenceNumber = BufferUtils.byteArrayToInt(data, offset+2, 2);
		
		sortedRTPPacket.sequenceNumber = sequenceNumber;
		sortedRTPPacket.address = sender;
		sortedRTPPacket.track = track;
		sortedRTPPacket.buffer = data;
		sortedRTPPacket.offset = offset;
		sortedRTPPacket.length = length;
		sortedRTPPacket.arrivalTime = arrivalTime;
		Integer sequenceNumberObj = new Integer(sequenceNumber);		
				
		synchronized(this.lock)
		{
			// A number still marked lost was already skipped, so a late copy of it is dropped
			// here, and its lost marker is removed at the same time.
			if (lostPacketMap.remove(sequenceNumberObj) == null)
			{
				this.sortedPackets.add(sortedRTPPacket);
				this.sortedPacketMap.put(sequenceNumberObj, sortedRTPPacket);
			}
		}
	}
	
	/**
	 * One queued packet; it keeps a reference to the caller's buffer and does not copy it.
	 */
	class SortedRTPPacket
	{
		int sequenceNumber = 0;
		SocketAddress address = null;
		RTPTrack track = null;
		byte[] buffer = null;
		int offset = 0;
		int length = 0;
		long arrivalTime = 0;
	}
	
	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		/**
		 * The next sequence number expected, or -1 before the first packet is sent.
		 */
		private int lastSequence = -1;
		
		public PacketSender()
		{			
		}
		
		public synchronized void quit()
		{
			this.quitRequested = true;
		}

		public void run()
		{
			List<String> msgs = new ArrayList<String>();
			List<SortedRTPPacket> packetList = new ArrayList<SortedRTPPacket>();
			
			while(true)
			{
				try
				{
					long currentTime = System.currentTimeMillis();
					long targetTime = currentTime - packetDelay;
					long lostTargetTime = currentTime - lostPacketDelay;
					
					synchronized(lock)
					{
						SortedMap<Integer, SortedRTPPacket> packetMap = null;
						
						// Looks first at numbers at or above the expected one; if there are none,
						// it uses the whole map so that numbers after a wrap past 65535 are found.
						if (lastSequence >= 0)
						{			
							packetMap = sortedPacketMap.tailMap(lastSequence);							
							if (packetMap.size() <= 0)
								packetMap = sortedPacketMap;
						}
						else
						{
							packetMap = sortedPacketMap;
						}							

						if (lostPackets.size() > 0)
						{
							// Lost markers come out in the order they were added, which is also
							// the order of their times, so removal stops at the first one that has
							// not expired.
							while ((lostPackets.size() > 0) && lostPackets.peek().lostTime <= lostTargetTime)
							{
								LostPacket lostPacket = lostPackets.remove();
								lostPacketMap.remove(new Integer(lostPacket.sequenceNumber));
							}
						}
												
						// Sending is paced by the oldest arrival in the queue, but the packet
						// taken is the lowest sequence number in the chosen view.
						while ((sortedPackets.size() > 0) && sortedPackets.peek().arrivalTime <= targetTime && packetMap.size() > 0)
						{
							SortedRTPPacket p = packetMap.remove(packetMap.firstKey());							
							sortedPackets.remove(p);
							packetList.add(p);
							if (lastSequence < 0)
							{
								lastSequence = p.sequenceNumber;
							}
							else
							{
								if (lastSequence != p.sequenceNumber)
								{
									if (logLostPackets)
										msgs.add(Base64.getChars("",-15)+streamContext+""+p.track.getTrackId()+Base64.getChars("",28)+lastSequence+FileChunk.toString(189,"")+p.sequenceNumber);
									
									// remember the skipped sequence numbers as lost
									int seq = lastSequence;
									int idx = 0;
									do
									{										
										LostPacket lp = new LostPacket(seq, currentTime);
										lostPacketMap.put(new Integer(seq), lp);
										lostPackets.add(lp);										
										seq = (seq + 1) % 0x10000;
										idx++;
									}
									while (seq != p.sequenceNumber && idx <= maxLostPackets);
								}
							}							
							// The expected number wraps modulo 65536; at 0 the view becomes the
							// full map, since the old tail view would be past 65535.
							lastSequence = (p.sequenceNumber + 1) % 0x10000;
							if (lastSequence == 0)
							{
								packetMap = sortedPacketMap.tailMap(lastSequence);
							}							
						}						
					}
					
					// The wrapped depacketizer and the logger run outside the lock, so
					// handleRTPPacket is not blocked while packets are processed.
					if (packetList.size() > 0)
					{
						for(SortedRTPPacket p : packetList)
							dePacketizer.handleRTPPacket(p.address, p.track, p.buffer, p.offset, p.length);	
						packetList.clear();
					}
					
					if (msgs.size() > 0)
					{
						for (String msg : msgs)
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(msg);
						msgs.clear();
					}					
					
					// A quit request is checked both before and after the sleep, so shutdown takes
					// effect within one sleep interval.
					synchronized(this)
					{
						if (this.quitRequested)
						{
							this.running = false;
							return;
						}							
					}
					
					sleep(sleepInterval);
					
					synchronized(this)
					{
						if (this.quitRequested)
						{
							this.running = false;
							return;
						}							
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.getChars("",78)+streamContext+Base64.getChars("",127)+e.toString());
					e.printStackTrace();
				}
			}
		}		
	}
	
	/**
	 * A sequence number that was skipped, together with the time it was recorded, which is used to
	 * expire the marker after lostPacketDelay.
	 */
	class LostPacket
	{
		int sequenceNumber = 0;
		long lostTime = 0;
		
		public LostPacket(int sequenceNumber, long lostTime)
		{
			this.sequenceNumber = sequenceNumber;
			this.lostTime = lostTime;
		}
	}
}
