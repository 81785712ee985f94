/*
 * Tests the playlist reading state: an interrupt that only counts while a read is in progress,
 * codec config comparison that is reset with the sample description, frame-type filtering of
 * video, and fast-play timecode mapping, with worked numbers.
 */
package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.stream.FastPlaySettings;

import org.junit.Test;

public class PlaylistCursorTest
{
	@Test
	public void interruptBreaksOnlyTheReadInProgress()
	{
		// An interrupt breaks the loop only between enterReader and leaveReader.
		PlaylistCursor cursor = new PlaylistCursor();

		// a seek while no read runs must not stop the next read
		cursor.setInterruptPlay();
		assertFalse(cursor.isBreakLoop());

		cursor.enterReader();
		cursor.setInterruptPlay();
		assertTrue(cursor.isBreakLoop());

		// the interrupted read ends; the next one runs
		cursor.leaveReader();
		assertFalse(cursor.isBreakLoop());
	}

	@Test
	public void codecConfigIsResentOnlyWhenItChanges()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		byte[] config = new byte[] {0x17, 0x00, 0x01};

		// With no previous config the call returns false, so the config is sent; an equal config
		// in a new array returns true and is not sent again, while changed bytes return false.
		assertFalse(cursor.compareAndSetVideoCodecConfig(config));
		assertTrue(cursor.compareAndSetVideoCodecConfig(new byte[] {0x17, 0x00, 0x01}));
		assertFalse(cursor.compareAndSetVideoCodecConfig(new byte[] {0x17, 0x00, 0x02}));

		// a new item (sample description reset) sends its config again
		cursor.resetSampleDesc();
		assertFalse(cursor.compareAndSetVideoCodecConfig(new byte[] {0x17, 0x00, 0x02}));
	}

	@Test
	public void writeControlPassesOnlyFilteredFrameTypes()
	{
		PlaylistWriteControl control = new PlaylistWriteControl();
		// The high nibble of an FLV video byte is the frame type (1 key, 2 inter, 3 disposable),
		// and the low nibble 7 is AVC.
		int keyFrame = 0x17, interFrame = 0x27, disposableFrame = 0x37;

		assertTrue(control.testVideoFrame(keyFrame));
		assertTrue(control.testVideoFrame(disposableFrame));

		// Filter 1 lets only key frames through.
		control.setVideoFilter(1);
		assertTrue(control.testVideoFrame(keyFrame));
		assertFalse(control.testVideoFrame(interFrame));
		assertFalse(control.testVideoFrame(disposableFrame));

		// reset clears the filter, so inter frames pass again.
		control.reset();
		assertTrue(control.testVideoFrame(interFrame));
	}

	@Test
	public void fastPlayMapsMediaTimeToPlayTime()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		assertEquals(5000, cursor.calcTCAdj(5000));

		FastPlaySettings forward = new FastPlaySettings(4.0, 1, 30);
		forward.setStartTC(1000);
		cursor.setFastPlaySettings(forward);
		// Forward at 4x from 1000: 1000 + (5000 - 1000) / 4 = 2000.
		assertEquals(2000, cursor.calcTCAdj(5000));

		FastPlaySettings rewind = new FastPlaySettings(4.0, -1, 30);
		rewind.setStartTC(1000);
		cursor.setFastPlaySettings(rewind);
		// Rewind at 4x from 1000: 1000 + (1000 - 600) / 4 = 1100.
		assertEquals(1100, cursor.calcTCAdj(600));
	}
}
