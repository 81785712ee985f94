/*
 * Builds the transcoder's Java-side parts one at a time and checks the numbers each one derives.
 * The parts covered are the encoder frame-size holders, the bitrate calculator, the packet sorter,
 * the frame grab and overlay loading. Each test feeds its part hand-made packets, sizes or pixel
 * bytes and asserts on the result. The sorter test is the only one that runs a thread: it polls a
 * recording sender until six packets arrive or five seconds pass.
 */
package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

/**
 * The rules the live transcoder computes in Java. A TranscoderSession cannot be built here: its native part
 * (TranscoderSessionNative) loads no library, so these drive the session's parts as TranscoderSession.init does.
 */
public class TranscoderModelTest
{
	/**
	 * Makes a type-9 packet whose first two bytes mark an H.264 frame that is not a sequence
	 * header, so the calculator counts it as media.
	 */
	private static AMFPacket videoPacket(long absTimecode, int size)
	{
		AMFPacket packet = new AMFPacket(9, 1, size);
		packet.getData()[0] = 0x27;
		packet.getData()[1] = 1;
		packet.setAbsTimecode(absTimecode);
		return packet;
	}

	@Test
	public void frameSizeFollowsFitModeAndRoundsUpToEven()
	{
		TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo();
		// two encoders asking for the same size share one scaler buffer, a third gets its own
		TranscoderVideoFrameSize fitHeight = new TranscoderVideoFrameSize(0, 360, TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT, null, null, TranscoderStream.FOURCC_YV12);
		TranscoderVideoFrameSize sameSize = new TranscoderVideoFrameSize(0, 360, TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT, null, null, TranscoderStream.FOURCC_YV12);
		TranscoderVideoFrameSize fitWidth = new TranscoderVideoFrameSize(426, 0, TranscoderStream.FRAMESIZE_FITMODE_FITWIDTH, new int[] {0, 0, 0, 0}, null, TranscoderStream.FOURCC_YV12);
		sessionVideo.addEncoderFrameSize(fitHeight);
		sessionVideo.addEncoderFrameSize(sameSize);
		sessionVideo.addEncoderFrameSize(fitWidth);
		// Encoders with equal requested sizes share a holder, so three added sizes give two
		// holders.
		assertEquals(2, sessionVideo.getEncoderFrameSizes().size());
		assertSame(sessionVideo.getEncoderFrameSize(fitHeight), sessionVideo.getEncoderFrameSize(sameSize));
		assertNotSame(sessionVideo.getEncoderFrameSize(fitHeight), sessionVideo.getEncoderFrameSize(fitWidth));

		TranscoderVideoFrameSizeHolder heightHolder = sessionVideo.getEncoderFrameSize(fitHeight);
		// Fit-height keeps the aspect ratio: 1280 * 360 / 720 = 640 wide.
		heightHolder.calculateActualSize(1280, 720);
		assertEquals(640, heightHolder.getActualWidth());
		assertEquals(360, heightHolder.getActualHeight());

		// 426 * 720 / 1280 = 239 rounds up to 240; the crop is taken off the source first
		TranscoderVideoFrameSizeHolder widthHolder = sessionVideo.getEncoderFrameSize(fitWidth);
		widthHolder.calculateActualSize(1280, 720);
		assertEquals(426, widthHolder.getActualWidth());
		assertEquals(240, widthHolder.getActualHeight());

		// Cropping 100 and 100 leaves 600 x 600 of the 800 x 600 source, so fitting to 300 high
		// gives 300 wide. This only holds if the first two crop values come off the width.
		TranscoderVideoFrameSizeHolder cropHolder = new TranscoderVideoFrameSizeHolder(new TranscoderVideoFrameSize(0, 300, TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT, new int[] {100, 100, 0, 0}, null, TranscoderStream.FOURCC_YV12));
		cropHolder.calculateActualSize(800, 600);
		assertEquals(300, cropHolder.getActualWidth());

		// With match-source, the odd 321 and 181 from the last size array round up to the even 322
		// and 182.
		TranscoderVideoFrameSizeHolder sourceHolder = new TranscoderVideoFrameSizeHolder(new TranscoderVideoFrameSize(0, 0, TranscoderStream.FRAMESIZE_FITMODE_MATCHSOURCE, null, new int[] {0, 0, 321, 181}, TranscoderStream.FOURCC_YV12));
		sourceHolder.calculateActualSize(1280, 720);
		assertEquals(322, sourceHolder.getActualWidth());
		assertEquals(182, sourceHolder.getActualHeight());
	}

	@Test
	public void bitrateIsBytesOverDurationWithGapsReplaced()
	{
		TranscoderSessionBitrateCalculator calculator = new TranscoderSessionBitrateCalculator();
		// The first packet has no earlier packet to measure against. Each later packet gives the
		// previous one's duration as the difference in timecodes.
		calculator.handlePacket(null, videoPacket(0, 1000));
		calculator.handlePacket(null, videoPacket(40, 1000));
		calculator.handlePacket(null, videoPacket(80, 1000));
		// the last packet's bytes count once a next packet gives its duration
		assertEquals(2000L * 8 * 1000 / 80, calculator.getVideoBitrate());

		// a jump over the maximum duration and a step back each count the default duration (30 ms)
		calculator.handlePacket(null, videoPacket(5080, 1000));
		calculator.handlePacket(null, videoPacket(5000, 1000));
		// The duration is 80 + 30 + 30 = 140 ms, and the bytes are those of the first four
		// packets. The packet at 5000 still waits for a next packet to give its duration.
		assertEquals(4000L * 8 * 1000 / 140, calculator.getVideoBitrate());
		// Only type-9 packets were fed, so nothing counts as audio.
		assertEquals(0, calculator.getAudioBitrate());

		// a sequence header is not media
		TranscoderSessionBitrateCalculator configOnly = new TranscoderSessionBitrateCalculator();
		AMFPacket config = videoPacket(0, 40);
		config.getData()[0] = 0x17;
		config.getData()[1] = 0;
		// The same packet object is fed at 0 and again at 40, so the second call has a duration to
		// measure. It still adds no bytes because the packet is a sequence header.
		configOnly.handlePacket(null, config);
		config.setAbsTimecode(40);
		configOnly.handlePacket(null, config);
		assertEquals(0, configOnly.getVideoBitrate());
	}

	/**
	 * Records the timecodes in the order the sorter hands packets over. Its methods are
	 * synchronized because the sorter's thread adds entries while the test thread polls the count.
	 */
	static class RecordingSender implements ITranscoderWorkerSorterSender
	{
		List<Long> timecodes = new ArrayList<Long>();

		public synchronized void addSorterPacket(TranscoderPacketSorterHolder holder)
		{
			timecodes.add(holder.packetTimecode);
		}

		synchronized int count()
		{
			return timecodes.size();
		}
	}

	@Test
	public void sorterSendsAudioVideoAndDataInTimecodeOrder() throws Exception
	{
		// The sorter is a thread of its own: packets queued before start are merged once it runs.
		// Marking it a daemon keeps it from holding the JVM open if the test fails.
		TranscoderPacketSorterSession sorter = new TranscoderPacketSorterSession(null);
		sorter.setBufferSize(0);
		sorter.setFlushInterval(5);
		sorter.setDaemon(true);
		RecordingSender sender = new RecordingSender();
		for (long tc : new long[] {0, 40, 80})
			sorter.addAudioPacket("stream", new TranscoderPacketSorterHolder(sender, 8, tc));
		for (long tc : new long[] {20, 60})
			sorter.addVideoPacket("stream", new TranscoderPacketSorterHolder(sender, 9, tc));
		sorter.addDataPacket("stream", new TranscoderPacketSorterHolder(sender, 18, 50));
		Thread.sleep(5);
		sorter.start();
		long end = System.currentTimeMillis() + 5000;
		// Waits for all six packets, giving up after five seconds so a stalled sorter fails the
		// assertion instead of hanging.
		while (sender.count() < 6 && System.currentTimeMillis() < end)
			Thread.sleep(5);
		sorter.shutdown();
		// Audio, video and data queues are merged into one timecode order, for example data at 50
		// comes between video at 20 and 60.
		assertEquals("[0, 20, 40, 50, 60, 80]", sender.timecodes.toString());
	}

	@Test
	public void frameGrabHandsTheScaledFrameAsAnImage()
	{
		// A one-element array lets the anonymous callback hand the image back to the test.
		final BufferedImage[] grabbed = new BufferedImage[1];
		TranscoderStreamSourceVideo sourceVideo = new TranscoderStreamSourceVideo();
		sourceVideo.grabFrame(new ITranscoderFrameGrabResult()
		{
			public void onGrabFrame(BufferedImage image)
			{
				grabbed[0] = image;
			}
		}, 2, 1);
		// grabFrame only queues a request of the given size, 2 x 1. Taking the pending list clears
		// it, so no grab is left available.
		List<TranscoderFrameGrabHolder> holders = sourceVideo.getAndClearPendingFrameGrabs();
		assertEquals(1, holders.size());
		assertEquals(false, sourceVideo.isFrameGrabAvailable());

		// the scaler asks the native side for a BGRA frame of the holder's size, then runs the grab
		TranscoderNativeVideoFrame frame = new TranscoderNativeVideoFrame();
		frame.setWidth(holders.get(0).width);
		frame.setHeight(holders.get(0).height);
		// There are two pixels of four bytes each, in blue, green, red, alpha order.
		frame.setBytes(new byte[] {0x10, 0x20, 0x30, (byte)0xff, (byte)0xff, 0x00, 0x00, (byte)0xff});
		new TranscoderFrameGrabRunner(holders.get(0), frame).run();
		assertEquals(2, grabbed[0].getWidth());
		// The bytes 10 20 30 ff read as blue, green, red, alpha give ARGB 0xff302010.
		assertEquals(0xff302010, grabbed[0].getRGB(0, 0));
		assertEquals(0xff0000ff, grabbed[0].getRGB(1, 0));
	}

	@Test
	public void templateOverlayWithoutAlignmentIsRegistered() throws Exception
	{
		TranscoderStreamDestinationVideo video = new TranscoderStreamDestinationVideo(null);
		// The Overlay element has no attributes or children, yet it still yields one pending
		// overlay.
		TranscoderStreamUtils.loadConfigOverlay(DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("Overlay"), video, new HashSet<Integer>());

		assertEquals(1, video.getAndClearPendingOverlays().size());
	}
}
