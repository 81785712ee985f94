/*
 * Drives MediaWriterFLV through writePackets with hand-built audio and video packet lists, then
 * reads the written file back byte by byte and compares each tag's type, timestamp and body. A
 * proxy stream gives the writer its output file, isAppend false and a stream map whose application
 * proxy records each file it is told is complete. setParent must run before any write. The first
 * write passes newFile true and the last passes lastWrite true, and after the final write the
 * completed list must hold the file exactly once.
 */
package com.lanteza.wms.mediawriter.flv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The record writer's lists: audio, video and data buffers, their times (the first a timecode, the
// others durations) and the data message types.
public class MediaWriterFLVTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Files the application proxy was told are complete, in call order; the notice's second
	 * argument is cast to File, so a change to that call's arguments breaks the cast.
	 */
	private final List<File> completed = new ArrayList<File>();

	// the stream being recorded: it names the output file; its application is told when the file is complete
	private IMediaStream stream(final File file)
	{
		// Only the write-complete notice is acted on and every other call returns null, which
		// makes the proxy throw if the writer calls a method with a primitive return type.
		final IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IApplicationInstance.class }, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("notifyMediaWriterOnWriteComplete"))
					completed.add((File)args[1]);
				return null;
			}
		});
		final MediaStreamMap streams = new MediaStreamMap(appInstance);
		// The stream answers the three calls the writer needs: the file, the stream map, and
		// isAppend false so the file is written fresh; anything else gets null.
		return (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IMediaStream.class }, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("getStreamFileForWrite"))
					return file;
				if (method.getName().equals("getStreams"))
					return streams;
				if (method.getName().equals("isAppend"))
					return Boolean.FALSE;
				return null;
			}
		});
	}

	/**
	 * Builds the parallel lists writePackets takes: index 0 is audio, 1 video, 2 data, and
	 * buffers[i] and times[i] grow together so the nth time belongs to the nth buffer.
	 */
	private static class Lists
	{
		List<ByteBuffer>[] buffers = new List[] { new ArrayList<ByteBuffer>(), new ArrayList<ByteBuffer>(), new ArrayList<ByteBuffer>() };
		List<Long>[] times = new List[] { new ArrayList<Long>(), new ArrayList<Long>(), new ArrayList<Long>() };
		List<Integer> dataTypes = new ArrayList<Integer>();

		/**
		 * Appends one packet to list 0, 1 or 2 and returns the same Lists for chaining; each int
		 * is cut to a byte, so 0xAF is stored as the byte -81.
		 */
		Lists add(int list, long time, int... body)
		{
			byte[] bytes = new byte[body.length];
			for (int i = 0; i < body.length; i++)
				bytes[i] = (byte)body[i];
			buffers[list].add(ByteBuffer.wrap(bytes));
			times[list].add(time);
			return this;
		}

		void write(MediaWriterFLV writer, boolean newFile, boolean lastWrite)
		{
			// dataTypes stays empty, as no data packets are added here.
			writer.writePackets(buffers[0], buffers[1], buffers[2], times[0], times[1], times[2], dataTypes, newFile, lastWrite);
		}
	}

	// reads the file back by the FLV rules: header, then tags (type, 24 bit size, 24+8 bit timestamp,
	// stream id, body) each followed by its size; gives "type@timestamp:body" per tag
	private static List<String> readFLV(File file) throws Exception
	{
		ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
		byte[] header = new byte[13];
		in.get(header);
		// The 13 bytes are the FLV signature, version 1, flags 5 (audio and video present), header
		// size 9 and the first previous-tag size of zero.
		assertArrayEquals(new byte[] { 'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0 }, header);
		List<String> tags = new ArrayList<String>();
		while (in.hasRemaining())
		{
			int type = in.get() & 0xFF;
			// Size is 24 bit big-endian: one byte shifted up 16, ORed with an unsigned short.
			int size = ((in.get() & 0xFF) << 16) | (in.getShort() & 0xFFFF);
			// The low 24 bits of the timestamp come first and the fourth byte is its top 8 bits,
			// so bytes 00 00 50 01 read as 0x01000050.
			int time = ((in.get() & 0xFF) << 16) | (in.getShort() & 0xFFFF) | ((in.get() & 0xFF) << 24);
			// The 24 bit stream id must be zero in every tag.
			assertEquals(0, ((in.get() & 0xFF) << 16) | (in.getShort() & 0xFFFF));
			byte[] body = new byte[size];
			in.get(body);
			// Each tag is followed by its whole length, the 11 byte header plus body, so a 3 byte
			// audio body is followed by 14.
			assertEquals(11 + size, in.getInt());
			StringBuilder text = new StringBuilder(type + "@" + time + ":");
			for (byte b : body)
				text.append(String.format("%02x", b & 0xFF));
			tags.add(text.toString());
		}
		return tags;
	}

	@Test
	public void packetsAreWrittenInTimecodeOrderAcrossWrites() throws Exception
	{
		File file = new File(folder.getRoot(), "out.flv");
		MediaWriterFLV writer = new MediaWriterFLV();
		writer.setParent(stream(file));

		Lists first = new Lists();
		// Audio times are 0 and then durations 23 and 23, so these packets land at 0, 23 and 46,
		// and the second write's 23 carries on to 69.
		first.add(0, 0, 0xAF, 0x01, 0x11).add(0, 23, 0xAF, 0x01, 0x12).add(0, 23, 0xAF, 0x01, 0x13);
		// Video is at 0 and 40; the second write's duration of 40 puts its packet at 80.
		first.add(1, 0, 0x17, 0x01, 0, 0, 0, 0x21).add(1, 40, 0x27, 0x01, 0, 0, 0, 0x22);
		first.write(writer, true, false);
		Lists second = new Lists();
		second.add(0, 23, 0xAF, 0x01, 0x14).add(1, 40, 0x27, 0x01, 0, 0, 0, 0x23);
		second.write(writer, false, true);

		// an empty audio tag opens the file, since its first audio packet has data
		assertEquals(Arrays.asList("8@0:", "8@0:af0111", "9@0:170100000021", "8@23:af0112", "9@40:270100000022", "8@46:af0113",
				"8@69:af0114", "9@80:270100000023"), readFLV(file));
		// The duration equals the latest timecode written, 80, from the last video packet.
		assertEquals(80, writer.getDuration());
		assertEquals(Arrays.asList(file), completed);
	}

	@Test
	public void recordingWaitsForTheFirstVideoKeyFrame() throws Exception
	{
		File file = new File(folder.getRoot(), "key.flv");
		MediaWriterFLV writer = new MediaWriterFLV();
		writer.setParent(stream(file));
		writer.setWaitForVideoKeyFrame(true);

		Lists lists = new Lists();
		// AAC config, then frames at 10, 30 and 50
		lists.add(0, 0, 0xAF, 0x00, 0x12, 0x10).add(0, 10, 0xAF, 0x01, 0x31).add(0, 20, 0xAF, 0x01, 0x32).add(0, 20, 0xAF, 0x01, 0x33);
		// AVC config, then an inter frame at 20, the key frame at 40 and an inter frame at 60
		lists.add(1, 0, 0x17, 0x00, 0, 0, 0, 0x01).add(1, 20, 0x27, 0x01, 0, 0, 0, 0x41).add(1, 20, 0x17, 0x01, 0, 0, 0, 0x65).add(1, 20, 0x27, 0x01, 0, 0, 0, 0x42);
		// One call with newFile and lastWrite both true opens and finishes the file.
		lists.write(writer, true, true);

		// what comes before the key frame is dropped but the codec configs, which go before the first
		// packet of their kind; the key frame's time becomes 0
		assertEquals(Arrays.asList("8@0:", "9@0:170000000001", "9@0:170100000065", "8@10:af001210", "8@10:af0133", "9@20:270100000042"), readFLV(file));
		// Audio at 50 becomes 10 and video at 60 becomes 20 once 40 is taken off, so the duration
		// is 20.
		assertEquals(20, writer.getDuration());
	}
}
