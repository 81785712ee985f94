/*
 * Estimates a stream's audio and video bitrates while its first packets arrive. Every packet goes
 * to handlePacket: onMetaData packets may give declared rates, and the other audio and video
 * packets, except codec configuration, feed per-track byte and duration totals. Estimation ends
 * when both declared rates are known, or when more than bitrateCalculatorDuration milliseconds of
 * wall-clock time have passed since the first packet. The getters prefer a declared rate and fall
 * back to the measured one, while init replaces the default duration limits with configured
 * values.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public class TranscoderSessionBitrateCalculator {
	
	protected boolean calculating = true;
	protected long startTimecode = -1;
	protected int bitrateCalculatorDuration = 3000;
	protected int bitrateCalculatorDefaultAudioDuration = 30;
	protected int bitrateCalculatorDefaultVideoDuration = 30;
	protected int bitrateCalculatorMaxAudioDuration = 1000;
	protected int bitrateCalculatorMaxVideoDuration = 1000;
	
	protected CalculatorValues audioValues = new CalculatorValues();
	protected CalculatorValues videoValues = new CalculatorValues();
	
	protected boolean haveAudioDataRate = false;
	protected int audioDataRate = -1;
	
	protected boolean haveVideoDataRate = false;
	protected int videoDataRate = -1;
	
	/**
	 * Each property lookup uses the current field value as its default.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		WMSProperties props = liveStreamTranscoder.getProperties();
		bitrateCalculatorDuration = props.getPropertyInt(FileChunk.toString(28 - 27, ""),bitrateCalculatorDuration);
		bitrateCalculatorDefaultAudioDuration = props.getPropertyInt(Base64.getChars("", -42 - 18),bitrateCalculatorDefaultAudioDuration);
		bitrateCalculatorDefaultVideoDuration = props.getPropertyInt(FileChunk.toString(1013 / 172, ""),bitrateCalculatorDefaultVideoDuration);
		bitrateCalculatorMaxAudioDuration = props.getPropertyInt(FileChunk.toString(47 + 56, ""),bitrateCalculatorMaxAudioDuration);
		bitrateCalculatorMaxVideoDuration = props.getPropertyInt(Base64.getChars("", 62 + 7),bitrateCalculatorMaxVideoDuration);
		String streamKey = liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName();
		audioValues.defaultDuration = bitrateCalculatorDefaultAudioDuration;
		audioValues.maxDuration = bitrateCalculatorMaxAudioDuration;
		audioValues.key = streamKey+Base64.getChars("", 44 + 42);
		videoValues.defaultDuration = bitrateCalculatorDefaultVideoDuration;
		videoValues.maxDuration = bitrateCalculatorMaxVideoDuration;
		videoValues.key = streamKey+Base64.getChars("", 3 * 63);
	}

	public void inspectOnMetaData(IMediaStream stream, AMFPacket amfPacket) {
		
		OnMetadataBasic onMetaDataContainer = FLVUtils.getOnMetadataData(amfPacket);
		if (onMetaDataContainer!=null) {
			// Rates of zero or less are ignored; an accepted rate is multiplied by 1024, so 128
			// becomes 131,072.
			if (onMetaDataContainer.audiodatarate > 0) {
				haveAudioDataRate = true;
				audioDataRate = (int)(onMetaDataContainer.audiodatarate * 1024.0);
			}
			
			if (onMetaDataContainer.videodatarate > 0) {
				
				haveVideoDataRate = true;
				videoDataRate = (int)(onMetaDataContainer.videodatarate * 1024.0);
			}
		}
		
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket packet) {
		
		long packetTimecode = System.currentTimeMillis();
		
		if (startTimecode < 0) {
			startTimecode = packetTimecode;
		}
		
		switch(packet.getType()) {
		case 9:
			if (!FLVUtils.isVideoCodecConfig(packet))
				videoValues.handlePacket(stream, packet);
			break;
		case 8:
			if (!FLVUtils.isAudioCodecConfig(packet))
				audioValues.handlePacket(stream, packet);
			break;
		case 18:	//onmetadata
			inspectOnMetaData(stream, packet);
			break;
			
		}

		// Elapsed time is measured by wall clock, not packet timecodes, and handlePacket never
		// checks calculating, so callers decide whether to keep feeding it.
		if ((haveAudioDataRate && haveVideoDataRate) || (packetTimecode - startTimecode) > bitrateCalculatorDuration) {
			calculating = false;
		}
		
	}
	
	public boolean isCalculating()
	{
		return calculating;
	}
	public void setCalculating(boolean calculating)
	{
		this.calculating = calculating;
	}
	
	public long getVideoBitrate() {
		if (haveVideoDataRate)
			return videoDataRate;
		return videoValues.getBitrate();
	}
	public long getAudioBitrate() {
		if (haveAudioDataRate)
			return audioDataRate;
		return audioValues.getBitrate();
	}

	class CalculatorValues {
		
		long firstTimecode = -1;
		long lastTimecode = -1;
		int lastSize = -1;
		long totalBytes = 0;
		long totalDuration = 0;
		int defaultDuration = 30;
		int maxDuration = 1000;
		String key = "";

		/**
		 * Each call adds the previous packet's size and the gap from its timecode to this one, so
		 * the newest packet is not counted yet. Gaps below zero or above maxDuration count as
		 * defaultDuration, so a 1,500 ms jump with maxDuration 1000 counts as 30.
		 */
		public void handlePacket(IMediaStream stream, AMFPacket packet)
		{
			long packetTimecode = packet.getAbsTimecode();
			int packetSize = packet.getSize();
			if (firstTimecode < 0) {
				firstTimecode = packetTimecode;
			}
			else {
				long timecodeDelta = packetTimecode - lastTimecode;
				if (timecodeDelta < 0)
					timecodeDelta = defaultDuration;
				else if (timecodeDelta > maxDuration)
					timecodeDelta = defaultDuration;
				totalDuration += timecodeDelta;
				totalBytes += (long)lastSize;
			}
			
			lastTimecode = packetTimecode;
			lastSize = packetSize; 
		}
		
		public long getBitrate()
		{
			long bitrate = 0;
			if (totalDuration >0) {
				// Packets at 0, 40 and 80 ms of 500, 600 and 700 bytes give 1100 bytes over 80 ms,
				// so 1100*8000/80 = 110,000 bits per second; the result stays 0 until two packets
				// have been seen.
				bitrate = (totalBytes * 1000 * 8) / totalDuration;
			}
			
			return bitrate;
		}
		
	}
	
}
