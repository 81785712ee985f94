/*
 * fillChunk walks a list of packet holders once and uses a shared CupertinoTSPacketizer to turn
 * them into byte arrays, which it appends to the chunk as blocks. It writes a header first, then
 * optional ID3 header frames. Next come video, grouped audio and data events in packet order, and
 * finally optional ID3 footer frames. The packetizer keeps its state across calls unless its
 * counters are reset at chunk start.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills a VOD chunk from a run of file packets: MPEG-TS (stream mode 1) or packed audio (2 = MP3, 3 = AAC).
 */
public class LiveStreamPacketizerCupertinoChunker
{
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;

	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();
	/**
	 * Number of counted audio packets gathered before one conversion, so with 3 the packets a1, a2
	 * and a3 are converted in a single call.
	 */
	private int audioGroupCount = 3;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;

	public LiveStreamPacketizerCupertinoChunker()
	{
	}

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
		tsPacketizer.setEnableDataEvents(enableDataEvents);
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		tsPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, boolean audioOnly, LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> packets, int videoCodec, int audioCodec, ID3Frames id3HeaderFrames, ID3Frames id3FooterFrames)
	{
		// Resetting here starts each chunk from fresh packetizer counters instead of carrying them
		// on from the previous chunk.
		if (onChunkStartResetCounter)
			tsPacketizer.resetCounters();

		int streamMode = chunk.getStreamMode();
		boolean isTS = (streamMode == STREAMMODE_TS);

		// Taken from the first holder that has a packet, and stays 0 when none has one; it stamps
		// the audio header tag and the ID3 header frames.
		long firstTimecode90 = 0;
		for (CupertinoPacketHolder holder : packets)
		{
			if (holder.getPacket() != null)
			{
				firstTimecode90 = holder.getTimecode90();
				break;
			}
		}

		if (isTS)
			addBytes(chunk, tsPacketizer.getTSHeader(videoCodec, audioCodec));
		else
			addBytes(chunk, tsPacketizer.getAudioID3TagHeader(firstTimecode90));

		if (enableDataEvents && id3HeaderFrames != null && !id3HeaderFrames.isEmpty())
			addBytes(chunk, dataToBytes(streamMode, id3HeaderFrames, firstTimecode90));

		List<CupertinoPacketHolder> audioGroup = new ArrayList<CupertinoPacketHolder>();
		int audioGroupFrames = 0;
		long lastTimecode90 = firstTimecode90;
		for (CupertinoPacketHolder holder : packets)
		{
			AMFPacket packet = holder.getPacket();
			if (packet == null || packet.getSize() < 1)
				continue;
			byte[] data = packet.getData();
			lastTimecode90 = holder.getTimecode90();
			int type = packet.getType();
			if (type == 9)
			{
				// Stream modes 2 and 3 drop these packets entirely.
				if (!isTS)
					continue;
				// A packet whose second byte is 0 goes to videoCodecConfigIngest and is not
				// written, so it adds nothing to the counts.
				if (packet.getSize() > 1 && data[1] == 0)
				{
					tsPacketizer.videoCodecConfigIngest(packet);
					continue;
				}
				// Pending audio is written before this packet so that earlier audio comes first in
				// the chunk.
				flushAudio(chunk, streamMode, audioGroup);
				audioGroupFrames = 0;
				byte[] bytes = tsPacketizer.videoPacketToTS(holder);
				if (bytes != null)
				{
					chunk.incVideoCount();
					// The key-frame count rises when the high nibble of the first byte is 1.
					if (((data[0] >> 4) & 0x0F) == 1)
						chunk.incVideoKeyCount();
					chunk.incDataSize(packet.getSize());
					addBytes(chunk, bytes);
				}
			}
			else if (type == 8)
			{
				audioGroup.add(holder);
				// An AAC config packet still joins the group but is not counted, so it never
				// triggers a flush by itself and adds nothing to the audio count or data size.
				boolean isConfig = (packet.getSize() > 1 && ((data[0] >> 4) & 0x0F) == CupertinoTSPacketizer.FLV_CODEC_AAC && data[1] == 0);
				if (!isConfig)
				{
					chunk.incAudioCount();
					chunk.incDataSize(packet.getSize());
					audioGroupFrames++;
				}
				if (audioGroupFrames >= audioGroupCount)
				{
					flushAudio(chunk, streamMode, audioGroup);
					audioGroupFrames = 0;
				}
			}
			else if ((type == 18 || type == 15) && enableDataEvents && appContext != null)
			{
				ID3Frames dataFrames = new ID3Frames();
				// The listener may add ID3 frames; if it adds none, this packet leaves no trace in
				// the chunk.
				appContext.notifyVODListenerOnFillChunkDataPacket(index, indexItem, chunk, audioOnly, packet, dataFrames);
				if (dataFrames.getSize() > 0)
				{
					flushAudio(chunk, streamMode, audioGroup);
					audioGroupFrames = 0;
					addBytes(chunk, dataToBytes(streamMode, dataFrames, holder.getTimecode90()));
				}
			}
		}
		// Writes audio still pending when the packets ran out with fewer than audioGroupCount
		// buffered.
		flushAudio(chunk, streamMode, audioGroup);

		if (enableDataEvents && id3FooterFrames != null && !id3FooterFrames.isEmpty())
			addBytes(chunk, dataToBytes(streamMode, id3FooterFrames, lastTimecode90));
	}

	private final byte[] dataToBytes(int streamMode, ID3Frames frames, long timecode90)
	{
		if (streamMode == STREAMMODE_MP3)
			return tsPacketizer.dataPacketsToMP3(frames);
		if (streamMode == STREAMMODE_AAC)
			return tsPacketizer.dataPacketsToAAC(frames);
		// Any mode other than 2 or 3 falls through to TS, the only path that takes a timecode.
		return tsPacketizer.dataPacketsToTS(frames, timecode90);
	}

	private final void flushAudio(LiveStreamPacketizerCupertinoChunk chunk, int streamMode, List<CupertinoPacketHolder> audioGroup)
	{
		if (audioGroup.isEmpty())
			return;
		byte[] bytes = null;
		if (streamMode == STREAMMODE_MP3)
			bytes = tsPacketizer.audioPacketsToMP3(audioGroup);
		else if (streamMode == STREAMMODE_AAC)
			bytes = tsPacketizer.audioPacketsToAAC(audioGroup);
		else
			bytes = tsPacketizer.audioPacketsToTS(audioGroup);
		addBytes(chunk, bytes);
		// Cleared only after conversion, so the packetizer sees the whole group; the same list is
		// then reused for the next group.
		audioGroup.clear();
	}

	private static final void addBytes(LiveStreamPacketizerCupertinoChunk chunk, byte[] bytes)
	{
		// Null or empty output is skipped, so the chunk never holds a zero-length block.
		if (bytes != null && bytes.length > 0)
			chunk.addBlock(bytes, 0, bytes.length);
	}
}
