/*
 * Contract for a reader of one media source that feeds a stream. It is set up through properties,
 * a MediaReaderItem and init, then opened by path and name. After that it is asked for duration,
 * length, metadata and an opaque stream position. Playback goes through rewind, seek and the write
 * methods, which share one write context: a PlaylistCursor, a PlaylistWriteControl, a
 * PlaylistReaderWriteResults, a long counts array and FastPlaySettings.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.util.List;

public interface IMediaReader
{
	public void setProperties(WMSProperties properties);
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String path, String name);
	public void open(String path, String name);
	public boolean isOpen();
	public void close();
	public long getDuration();
	public long getLength();
	public String getPath();
	public String getMediaExtension();
	public List getMetadata();
	/**
	 * A position can be read and later set back. It is an IMediaReaderStreamPosition whose only
	 * method is isValid.
	 */
	public IMediaReaderStreamPosition getStreamPosition();
	public void setStreamPosition(IMediaReaderStreamPosition streamPosition);
	public void rewind();
	/**
	 * seekType chooses the kind of seek. The returned PlaylistSeekResult holds the searched and
	 * found timecodes and the matching stream position.
	 */
	public PlaylistSeekResult seek(long timecode, int seekType);
	public void startPlayback();
	/**
	 * Takes the same arguments as the stream-writing writePackets, including the audio, video and
	 * data AMF objects and the fast-start flag.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] counts, FastPlaySettings fastPlaySettings, boolean isFastStart);
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] counts, FastPlaySettings fastPlaySettings, boolean isFastStart);
	/**
	 * This overload fills a packet list instead of writing to an output stream, so it has no
	 * stream, output, AMF object or isFastStart argument.
	 */
	public int writePackets(List<AMFPacket> packets, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] counts, FastPlaySettings fastPlaySettings);
	/**
	 * channel, timecodeAdj and sendAbsTimecode describe the single zero-length packet. The other
	 * arguments match the write context of writePackets, but without FastPlaySettings.
	 */
	public int sendZeroLengthPacket(int channel, int timecodeAdj, boolean sendAbsTimecode, IMediaStream stream, OutputStream out, AMFObj amfObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] counts, boolean isFastStart);
}
