/*
 * Unit tests for the playlist playback state in PlaylistCursor, PlaylistWriteControl,
 * MediaStreamIndex and PlaylistSeeker. The tests cover read interruption between enterReader and
 * leaveReader, codec config change detection that resetSampleDesc clears, video frame filtering,
 * timecode mapping for fast play and index cloning. The seek test runs PlaylistSeeker on its own
 * thread against proxy readers and checks which request the cursor keeps.
 */
package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;

import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class PlaylistCursorTest
{
	@Test
	public void interruptBreaksOnlyTheReadInProgress()
	{
		PlaylistCursor cursor = new PlaylistCursor();

		// a seek while no read runs must not stop the next read
		cursor.setInterruptPlay();
		// The interrupt only counts while a read is bracketed by enterReader and leaveReader.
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

		// The first call has nothing to compare with, so it stores the config and returns false.
		assertFalse(cursor.compareAndSetVideoCodecConfig(config));
		// True on equal content in a new array shows the comparison is by bytes, not by reference.
		assertTrue(cursor.compareAndSetVideoCodecConfig(new byte[] {0x17, 0x00, 0x01}));
		assertFalse(cursor.compareAndSetVideoCodecConfig(new byte[] {0x17, 0x00, 0x02}));

		// a new item (sample description reset) sends its config again
		cursor.resetSampleDesc();
		// After resetSampleDesc the same bytes compare as new, so the config is sent again.
		assertFalse(cursor.compareAndSetVideoCodecConfig(new byte[] {0x17, 0x00, 0x02}));
	}

	@Test
	public void writeControlPassesOnlyFilteredFrameTypes()
	{
		PlaylistWriteControl control = new PlaylistWriteControl();
		// FLV video tag bytes: the high nibble is the frame type (1 key, 2 inter, 3 disposable)
		// and 7 is the AVC codec id.
		int keyFrame = 0x17, interFrame = 0x27, disposableFrame = 0x37;

		assertTrue(control.testVideoFrame(keyFrame));
		assertTrue(control.testVideoFrame(disposableFrame));

		control.setVideoFilter(1);
		assertTrue(control.testVideoFrame(keyFrame));
		assertFalse(control.testVideoFrame(interFrame));
		assertFalse(control.testVideoFrame(disposableFrame));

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

	@Test
	public void clonedIndexEndsAtItsLastFilledSecond()
	{
		MediaStreamIndex index = new MediaStreamIndex();
		index.indexFileSet(0, 100);
		index.indexFileSet(1, 250);

		MediaStreamIndex copy = index.clone();
		assertEquals(250, copy.indexFileLast());
		// A lookup far past the last set entry returns that last value, 250.
		assertEquals(250, copy.indexFileGet(60000));
	}

	@Test
	public void seekAskedForDuringASeekIsTheOneTheCursorGets() throws Exception
	{
		CountDownLatch seeking = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		// The reader proxy blocks inside seek until release opens, so the second request arrives
		// while the first seek is running.
		IMediaReader reader = (IMediaReader)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IMediaReader.class}, (proxy, method, args) -> {
			if (method.getName().equals("seek"))
			{
				seeking.countDown();
				release.await();
			}
			return null;
		});
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IMediaStream.class}, (proxy, method, args) -> null);
		PlaylistCursor cursor = new PlaylistCursor();
		PlaylistSeeker seeker = new PlaylistSeeker(stream, reader, cursor);

		seeker.seek(1000, 1);
		Thread thread = new Thread(seeker);
		thread.start();
		seeking.await();
		seeker.seek(5000, 1);
		release.countDown();
		thread.join(5000);

		// The request made during the running seek is the location the cursor ends up with.
		assertEquals(5000, cursor.getSeekReqLocation());
	}
}
