/*
 * Sends a stream's packets as RTP to an output. Packets come either from a live source's play
 * packets or from a media reader, paced at real-time speed. Each play call routes every packet to
 * the stream's single track, or to its audio or video track, and to that track's packetizer, then
 * flushes all packetizers. One lock guards the sequence targets, the last handled sequence and the
 * VOD read state; reset clears all of them.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPlayer
{
	private MediaStreamRTPPlay playStream = null;
	/**
	 * setLock can swap this so the player shares a lock with other objects. Swap it before
	 * concurrent use: threads holding the old lock do not exclude threads on the new one.
	 */
	private Object lock = new Object();

	/**
	 * Highest live sequence already handled; -1 lets the first packet pass.
	 */
	private long lastSeq = -1;
	/**
	 * Live packets of the matching type with a lower sequence are dropped; -1 lets all through.
	 */
	private long targetAudioSeq = -1;
	private long targetVideoSeq = -1;

	/**
	 * VOD state: packets read but not yet sent, the reader cursor, counters passed to
	 * writePackets, the timecode read up to, and the stream timecode and wall time that pacing
	 * starts from.
	 */
	private List<AMFPacket> vodPackets = new ArrayList<AMFPacket>();
	private PlaylistCursor vodCursor = new PlaylistCursor();
	private long[] vodCounts = new long[8];
	private long vodReadTC = -1;
	private long vodStartTC = 0;
	/**
	 * -1 means pacing is anchored on the next playVOD call.
	 */
	private long vodStartTime = -1;

	public RTPPlayer(MediaStreamRTPPlay playStream)
	{
		this.playStream = playStream;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public int getNextAudioSequence()
	{
		return getNextSequence(getRTPStream().getAudioTrack());
	}

	public int getNextVideoSequence()
	{
		return getNextSequence(getRTPStream().getVideoTrack());
	}

	public void setTargetAudioPacketSeq(long seq)
	{
		synchronized (lock)
		{
			targetAudioSeq = seq;
		}
	}

	public void setTargetVideoPacketSeq(long seq)
	{
		synchronized (lock)
		{
			targetVideoSeq = seq;
		}
	}

	/**
	 * Restarts pacing so the given timecode is due now.
	 */
	public void resetVODThrottling(long timecode)
	{
		synchronized (lock)
		{
			vodStartTC = timecode;
			vodStartTime = System.currentTimeMillis();
		}
	}

	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, long duration)
	{
		synchronized (lock)
		{
			// Reads ahead to duration ms past the last sent timecode. It returns a copy, so
			// callers cannot change the pending queue.
			long maxTC = rtpStream.getVODLastTimeTC() + duration;
			if (maxTC > vodReadTC)
				readVODPackets(rtpStream.getMediaReader(), maxTC);
			return new ArrayList<AMFPacket>(vodPackets);
		}
	}

	public void reset()
	{
		synchronized (lock)
		{
			lastSeq = -1;
			targetAudioSeq = -1;
			targetVideoSeq = -1;
			vodPackets.clear();
			vodCursor = new PlaylistCursor();
			vodReadTC = -1;
			vodStartTC = 0;
			vodStartTime = -1;
		}
	}

	public int play(OutputStream out)
	{
		IMediaStream parent = playStream.getParent();
		RTPStream rtpStream = parent.getRTPStream();
		// Without an RTP stream nothing is sent.
		if (rtpStream == null)
			return 0;

		synchronized (lock)
		{
			int bytesSent = rtpStream.isLive() ? playLive(out, parent, rtpStream) : playVOD(out, parent, rtpStream);
			// The flush runs on every call, even when nothing new went out, so packetizers emit
			// what they have buffered.
			bytesSent += flush(out, parent, rtpStream);
			return bytesSent;
		}
	}

	private int playLive(OutputStream out, IMediaStream parent, RTPStream rtpStream)
	{
		// The live source is looked up by the parent's name. A missing source or a null packet
		// list sends nothing.
		IMediaStream source = parent.getStreams().getStream(parent.getName());
		if (source == null)
			return 0;

		int bytesSent = 0;
		List<AMFPacket> packets = source.getPlayPackets();
		if (packets == null)
			return 0;

		for (AMFPacket packet : packets)
		{
			long seq = packet.getSeq();
			// Anything at or below lastSeq was handled on an earlier call. lastSeq advances before
			// the target check, so a held-back packet is never reconsidered.
			if (seq <= lastSeq)
				continue;
			lastSeq = seq;

			int type = packet.getType();
			// sendPacket routes type 8 to the audio track and type 9 to the video track. Each type
			// is held back until its target sequence.
			if (type == 8 && seq < targetAudioSeq)
				continue;
			if (type == 9 && seq < targetVideoSeq)
				continue;

			bytesSent += sendPacket(out, source, rtpStream, packet);
		}
		return bytesSent;
	}

	private int playVOD(OutputStream out, IMediaStream parent, RTPStream rtpStream)
	{
		long now = System.currentTimeMillis();
		// The first VOD call anchors pacing: the stream's start timecode maps to now.
		if (vodStartTime < 0)
		{
			vodStartTime = now;
			vodStartTC = rtpStream.getVODStartTimeTC();
		}

		// The allowed timecode grows with wall time. Example: start timecode 5000, anchored 2000
		// ms ago, so packets up to 7000 may go out.
		long maxTC = vodStartTC + (now - vodStartTime);
		if (maxTC > vodReadTC)
			readVODPackets(rtpStream.getMediaReader(), maxTC);

		long playLen = rtpStream.getVODPlayLen();
		int bytesSent = 0;
		// Sends in read order while the head packet is within maxTC; later packets wait for a
		// future call.
		while (vodPackets.size() > 0 && vodPackets.get(0).getAbsTimecode() <= maxTC)
		{
			AMFPacket packet = vodPackets.remove(0);
			long timecode = packet.getAbsTimecode();
			// Past the play length, a packet is removed but not sent. Example: start 5000 and
			// length 10000, so a packet at 15001 is skipped.
			if (playLen > 0 && timecode > vodStartTC + playLen)
				continue;
			bytesSent += sendPacket(out, parent, rtpStream, packet);
			// The last sent timecode is where peekVODPackets reads ahead from.
			rtpStream.setVODLastTimeTC(timecode);
		}
		return bytesSent;
	}

	private void readVODPackets(IMediaReader mediaReader, long maxTC)
	{
		// With no open reader nothing is read and vodReadTC is unchanged, so the next call tries
		// again.
		if (mediaReader == null || !mediaReader.isOpen())
			return;

		PlaylistWriteControl writeControl = vodCursor.getWriteControl();
		// Limits this read to maxTC; the cursor keeps its position between reads.
		writeControl.setMaxTC(maxTC);

		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		mediaReader.writePackets(packets, vodCursor, writeControl, vodCursor.getWriteResults(), vodCounts, null);
		vodPackets.addAll(packets);
		vodReadTC = maxTC;
	}

	private int sendPacket(OutputStream out, IMediaStream stream, RTPStream rtpStream, AMFPacket packet)
	{
		// A single stream track, when present, takes every packet. Otherwise audio and video are
		// split by type, and other types are dropped.
		RTPTrack track = rtpStream.getStreamTrack();
		if (track == null)
		{
			if (packet.getType() == 8)
				track = rtpStream.getAudioTrack();
			else if (packet.getType() == 9)
				track = rtpStream.getVideoTrack();
		}
		if (track == null)
			return 0;

		IRTPPacketizer packetizer = track.getRTPPacketizer();
		if (packetizer == null)
			return 0;

		return packetizer.handleAMFPacket(out, stream, track, packet, packet.getAbsTimecode());
	}

	private int flush(OutputStream out, IMediaStream stream, RTPStream rtpStream)
	{
		int bytesSent = 0;
		// Flushes every present track that has a packetizer, adding up the bytes written.
		RTPTrack[] tracks = new RTPTrack[] {rtpStream.getStreamTrack(), rtpStream.getAudioTrack(), rtpStream.getVideoTrack()};
		for (RTPTrack track : tracks)
		{
			if (track != null && track.getRTPPacketizer() != null)
				bytesSent += track.getRTPPacketizer().flushPackets(out, stream, track);
		}
		return bytesSent;
	}

	private int getNextSequence(RTPTrack track)
	{
		// Without a track or packetizer, the next sequence defaults to 1.
		if (track == null || track.getRTPPacketizer() == null)
			return 1;
		return track.getRTPPacketizer().getNextSequence();
	}

	private RTPStream getRTPStream()
	{
		return playStream.getParent().getRTPStream();
	}
}
