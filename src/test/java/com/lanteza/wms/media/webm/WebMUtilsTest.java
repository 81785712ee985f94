/*
 * Writes a video and an audio WebM track entry with WebMUtils and parses each back. It checks that
 * the sizes, frame rate, channels, sample rate and codec private data survive. Each entry is
 * written behind a gap of header bytes, 5 for video and 2 for audio, which the parser is told to
 * skip.
 */
package com.lanteza.wms.media.webm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import org.junit.Test;

public class WebMUtilsTest
{
	@Test
	public void trackEntriesRoundTripThroughTheEBMLWriterAndParser()
	{
		MediaCodecInfoVideo video = new MediaCodecInfoVideo();
		video.setDisplayWidth(640);
		video.setDisplayHeight(360);
		video.setFrameRate(25.0);
		// the track entry is written behind a 5 byte packet header
		byte[] videoTrack = WebMUtils.videoCodecConfigToWebMTrack(video, 1, 5);

		MediaCodecInfoVideo videoRead = WebMUtils.webmTrackToVideoCodecConfig(videoTrack, 5, videoTrack.length - 5);
		// The pixel size comes back equal to the display size that was set.
		assertEquals(640, videoRead.getVideoWidth());
		assertEquals(360, videoRead.getVideoHeight());
		assertEquals(640, videoRead.getDisplayWidth());
		assertEquals(360, videoRead.getDisplayHeight());
		assertEquals(25.0, videoRead.getFrameRate(), 0.0001);

		MediaCodecInfoAudio audio = new MediaCodecInfoAudio();
		audio.setAudioChannels(2);
		audio.setAudioSampleFrequency(48000);
		// 300 bytes of private data, too many for a one-byte EBML size, each with a distinct value
		// so that a shift or a cut would show.
		byte[] codecPrivate = new byte[300];
		for (int i = 0; i < codecPrivate.length; i++)
			codecPrivate[i] = (byte)i;
		audio.setCodecConfig(codecPrivate);
		// Written behind a 2-byte header and read back from offset 2.
		byte[] audioTrack = WebMUtils.audioCodecConfigToWebMTrack(audio, 2, 2);

		MediaCodecInfoAudio audioRead = WebMUtils.webmTrackToAudioCodecConfig(audioTrack, 2, audioTrack.length - 2);
		assertEquals(2, audioRead.getAudioChannels());
		assertEquals(48000, audioRead.getAudioSampleFrequency());
		assertArrayEquals(codecPrivate, audioRead.getCodecConfig());
	}
}
