/*
 * Plays an MP4/QuickTime-style file, whose atoms QTUtils parses, by turning its AVC video, audio
 * and data samples into RTMP chunks written straight to an OutputStream or into lists of AMFPacket
 * objects. Callers set the MediaReaderItem, then call init and open, optionally seek, then call
 * the write methods repeatedly, and close last. open parses the index through metaFileStream and
 * builds an H264Cursor that steps through the interleaved samples. Sample bytes come from
 * videoFileStream through read-ahead requests run on the virtual host's IO scheduler. The cursor,
 * the read-ahead chain, chunkHeaderValues and chunkWorkBuffer are shared by every write path, and
 * each path walks them inside synchronized(lock).
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IFasterByteArrayWriteControl;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;

/**
 * Implements IQTDataDataToAMF itself, so by default the read-ahead requests convert data-track
 * samples through this reader's dataDataToAMF.
 */
public class MediaReaderH264 implements IMediaReader, IQTDataDataToAMF
{
	protected MediaReaderItem mediaReaderItem = null;
	protected IMediaStream stream = null;
	/**
	 * Monitor held around every cursor walk. init replaces it with the stream object when one is
	 * given, so the reader shares the stream's monitor.
	 */
	protected Object lock = new Object();
	/**
	 * init lowercases this value and copies it into mediaReaderExt, so the value set here decides
	 * both fields.
	 */
	protected String mediaReaderType = Base64.getChars("", -48 - -58);
	protected String mediaReaderExt = FileChunk.toString(398 / 116, "");
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = FileChunk.toString(768 / 131, "");
	protected QTMediaContainer container = null;
	/**
	 * Main playback cursor, created by open from the selected tracks; every write method reads and
	 * advances it.
	 */
	protected H264Cursor cursor = null;
	/**
	 * Passed to the H264Cursor constructor in open; debugPackets uses type 1 for its own cursor
	 * instead.
	 */
	protected int cursorType = 2;

	/**
	 * Separate cursor used only to plan read-ahead requests, so planning never moves the playback
	 * cursor.
	 */
	protected H264Cursor cursorReadAhead = null;
	/**
	 * currReadAhead is the request the playback cursor is reading from. nextReadAhead is the one
	 * started early when a packet past the trigger point is consumed.
	 */
	protected H264ReadAheadRequest currReadAhead = null;
	protected H264ReadAheadRequest nextReadAhead = null;
	/**
	 * When true, finished requests go into readAheadCache and tiggerNextReadAhead reuses them
	 * instead of allocating new ones.
	 */
	protected boolean cacheReadAhead = false;
	protected List<H264ReadAheadRequest> readAheadCache = new ArrayList<H264ReadAheadRequest>();
	/**
	 * A request gathers samples until their summed size exceeds this byte count. readAheadTrigger,
	 * half of it by default, is handed to each request.
	 */
	protected int readAheadSize = 65536; 
	protected int readAheadTrigger = readAheadSize/2;
	
	/**
	 * Buffer size for index parsing. When bufferSeekIO is set, open also gives this size and half
	 * of it to the scheduled wrapper.
	 */
	protected int indexBufferSize = 16384;
	/**
	 * Selects whether the first width/height pair in the metadata is the display size or the coded
	 * frame size.
	 */
	protected boolean useDisplaySize = true;
	/**
	 * Two readers over the same file. metaFileStream parses the index and is closed after open
	 * when no index references remain; videoFileStream serves sample reads.
	 */
	protected IRandomAccessReader videoFileStream = null;
	protected IRandomAccessReader metaFileStream = null;
	@SuppressWarnings("rawtypes")
	protected List metaData = null;
	/**
	 * Milliseconds; -1 means not yet computed, in which case getDuration parses the file itself.
	 */
	protected long duration = -1;
	protected long length = 0;
	protected long videoSampleCount = -1;
	protected long audioSampleCount = -1;
	protected long dataSampleCount = -1;
	/**
	 * Grow-only scratch buffer for chunk headers, sized by checkWorkBuffer to the write control's
	 * chunk size.
	 */
	protected byte[] chunkWorkBuffer = null;
	/**
	 * Per-sample scratch: [0] message type, [1] payload length as last set by directOutput, [2]
	 * timestamp to write, [3] first payload byte.
	 */
	protected int[] chunkHeaderValues = null;
	protected boolean doSendVideoTrakInfo = false;
	protected boolean doSendAudioTrakInfo = false;
	protected boolean doSendEnhanceSeek = false;
	protected boolean errorReported = false;
	/**
	 * First byte of each audio message and the number of prefix bytes before the audio sample.
	 * readMetadata switches them to 0x2F and 1 for some audio formats; the high nibble 0xA matches
	 * audioCodec 10 and 0x2 matches 2.
	 */
	protected int audioType = 0xAF;
	protected int audioExtraSize = 2;
	protected String randomAccessReaderClass = FileChunk.toString(339 / 82, "");
	protected IApplicationInstance appInstance = null;
	/**
	 * videoCodec 7 lets writePackets keep sending header-only video messages while the stream has
	 * video off. audioCodec 10 enables audio config packets in the AMFPacket writer.
	 */
	protected int videoCodec = 7;
	protected int audioCodec = 10;

	/**
	 * Passed to the QTParseContext in open, so the parser can leave a track kind unparsed.
	 */
	protected boolean openAudioTrack = true;
	protected boolean openVideoTrack = true;
	/**
	 * Selects which video, audio and data track, counted within its own kind, the cursor and the
	 * metadata use.
	 */
	protected int trackIndexVideo = 0;
	protected int trackIndexAudio = 0;
	protected int trackIndexData = 0;
	protected String trackDataCharSet = FileChunk.toString(124-91, "");
	
	protected long onMetadataSample = -1;		// sample of the onmetadata packet to be skipped
	protected boolean bufferSeekIO = false;	// parse the index through a buffered, scheduled reader

	/**
	 * Conversion hook handed to new read-ahead requests; it defaults to this reader.
	 */
	protected IQTDataDataToAMF dataDataToAMFHandler = this;
	
	/**
	 * Allocates the five-slot header scratch used by every write path.
	 */
	public MediaReaderH264()
	{
		chunkHeaderValues = new int[5];
	}
	
	/**
	 * Reads overrides from the application properties and keeps the current values as defaults.
	 * The trigger is reset to half the new read-ahead size before its own property is read, so an
	 * explicit trigger wins; for example, a size of 131072 gives a trigger of 65536 unless the
	 * trigger is set. bufferSeekIO is read under two keys, and the second key found wins.
	 */
	public void setProperties(WMSProperties props)
	{
		readAheadSize = props.getPropertyInt(FileChunk.toString(57 + 126, ""), readAheadSize);
		readAheadTrigger = readAheadSize/2;
		readAheadTrigger = props.getPropertyInt(Base64.getChars("", 19 * 25), readAheadTrigger);
		indexBufferSize = props.getPropertyInt(Base64.getChars("", -4 - -25), indexBufferSize);
		cacheReadAhead = props.getPropertyBoolean(FileChunk.toString(76 + 8, ""), cacheReadAhead);
		randomAccessReaderClass = props.getPropertyStr(Base64.getChars("", 1450 / 217), randomAccessReaderClass);
		useDisplaySize = props.getPropertyBoolean(Base64.getChars("", 57 * 61), useDisplaySize);
		
		bufferSeekIO = props.getPropertyBoolean(Base64.getChars("", 19 * 59), bufferSeekIO);
		bufferSeekIO = props.getPropertyBoolean(Base64.getChars("", 373 / 71), bufferSeekIO);
		
		if (WMSLoggerFactory.getLogger(MediaReaderH264.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.getChars("", 32 + 90)+readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.getChars("", 120 - 98)+readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.getChars("", 776 / 187)+indexBufferSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.getChars("", 18 - -54)+randomAccessReaderClass);
		}
	}
	
	
	/**
	 * Must be called before init, which reads the file extension from this item.
	 */
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
	    this.mediaReaderItem = mediaReaderItem;
	}
	
	/**
	 * Stores the context and creates both readers with the configured reader class; no file is
	 * opened here. Using the stream as the lock makes cursor walks exclude other code that
	 * synchronizes on the same stream.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderScheme, String path, String filename)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		lock = stream==null?lock:stream;
		
		mediaReaderType = mediaReaderType.toLowerCase();
		mediaReaderExt = mediaReaderType;
		this.basePath = path;
		mediaName = filename;
	    mediaExtension = mediaReaderItem.getFileExtension();

		metaFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, path, filename, mediaExtension, stream);
		videoFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, path, filename, mediaExtension, stream);
		
		appInstance.notifyMediaReaderInit(this, stream);
	}
	
	/**
	 * Opens both readers and parses the container. Any failure leaves container null, so isOpen
	 * and the write methods treat the reader as not opened.
	 */
	public void open(String mediaReaderScheme, String fileName)
	{
		synchronized(lock)
		{
			// A reopen first releases the previous readers, cursor and metadata.
			if (metaFileStream.isOpen())
				close();

			try
			{
				metaFileStream.open();
				videoFileStream.open();
				this.errorReported = false;
			}
			catch (Exception ex)
			{
				// errorReported suppresses repeated warnings until a successful open clears it.
				if (!this.errorReported)
				{
					WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.getChars("", 31 * 61)+ex.toString(), null, Base64.getChars("", 113 + 56), "", 404, mediaName);
				}
				this.errorReported = true;
			}
			
			// A failed open leaves metaFileStream closed, so parsing is skipped.
			if (metaFileStream == null || !metaFileStream.isOpen())
				return;
			
			try
			{
	            length = metaFileStream.length();
	            
				QTParseContext parseContext = new QTParseContext();
			    parseContext.setClientId(stream.getClientId());
				parseContext.setIndexBufferSize(indexBufferSize);
				parseContext.setParseAudioTrack(openAudioTrack);
				parseContext.setParseVideoTrack(openVideoTrack);
				parseContext.setIndexFilePtr(metaFileStream);

				IRandomAccessReader activeFileStream = metaFileStream;
				
				// With bufferSeekIO the index is read through a scheduled wrapper that prefetches
				// indexBufferSize bytes and refills at half of that. The wrapper is closed right
				// after parsing, while metaFileStream stays open.
				if (bufferSeekIO)
				{
					activeFileStream = new ScheduledRandomAccessReaderWrapper(stream, metaFileStream, indexBufferSize, indexBufferSize/2);
					activeFileStream.open();
				}
				
				// The parse context records whether the index still holds references into
				// metaFileStream; that is checked after readMetadata below.
				container = QTUtils.parseQTMediaContainer(activeFileStream, activeFileStream.length(), parseContext);
				
				if (bufferSeekIO)
				{
					activeFileStream.close();
					activeFileStream = null;
				}
				
				if (container != null)
				{
					// Listeners hear of the open before the cursor and metadata exist; the
					// metadata notification follows readMetadata below.
					appInstance.notifyMediaReaderOpen(this, stream);

					QTAtomtrak videoTrack = container.getMoovAtom().getVideoTrack(trackIndexVideo);
					QTAtomtrak audioTrack = container.getMoovAtom().getAudioTrack(trackIndexAudio);
					QTAtomtrak dataTrack = container.getMoovAtom().getDataTrack(trackIndexData);
					
					// Missing tracks are passed as null. The sample counts are cached because
					// writePackets uses videoSampleCount to spot the last video sample.
					cursor = new H264Cursor(videoTrack, audioTrack, dataTrack, cursorType);
					if (cursor != null)
					{
						videoSampleCount = cursor.getVideoSampleCount();
						audioSampleCount = cursor.getAudioSampleCount();
						dataSampleCount = cursor.getDataSampleCount();
					}
					
					// readMetadata needs the cursor, since it scans the first data samples for
					// embedded metadata.
					readMetadata();
					appInstance.notifyMediaReaderExtractMetaData(this, stream);
					
					// When parsing left no index references on metaFileStream, it is closed and
					// nulled. Later sample reads use only videoFileStream, and close skips the
					// null reader.
					if (parseContext.getIndexRefCount()<=0)
					{
						metaFileStream.close();
						metaFileStream = null;
					}
				}
			
	            // A parse that returns null without throwing is also reported once, with status
	            // 500 instead of the 404 used for thrown failures.
	            if (container == null)
	            {
	    			if (!this.errorReported)
	    			{
	                    WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.getChars("", -16 - -11), null, Base64.getChars("", 49 - -54), "", 500, mediaName);
	    			}
	    			this.errorReported = true;
	            }
			}
			catch (Exception ex)
			{
				if (!this.errorReported)
					WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, FileChunk.toString(61 * 11, "")+ex.toString(), null, FileChunk.toString(-5 - -58, ""), "", 404, mediaName);
				this.errorReported = true;
				container = null;
			}
		}
	}
	
	public boolean isOpen()
	{
		if (container != null)
            return true;

        return false;
	}
	
	/**
	 * Drops the container first so isOpen turns false, then closes the readers and the cursor. The
	 * cached counts are reset so that getDuration and a later open start fresh. If one close
	 * throws, it is logged and the remaining closes in that try block are skipped, but the state
	 * reset still runs.
	 */
	public void close()
	{
		container = null;
		try
		{
			if (videoFileStream != null)
				videoFileStream.close();
			if (metaFileStream != null)
				metaFileStream.close();
			if (cursor != null)
				cursor.close();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.getChars("", 35 - -38)+ex.toString());
		}
		metaData = null;
		duration = -1;
		videoSampleCount = -1;
		dataSampleCount = -1;
		audioSampleCount = -1;
		cursor = null;
		length = 0;
		onMetadataSample = -1;
		
		appInstance.notifyMediaReaderClose(this, stream);
	}
	
	/**
	 * Builds one serialized AMF list, a name string plus a mixed array, into metaData. Values from
	 * an embedded metadata sample at the start of the data track are copied into the array first.
	 * Track, codec, size, frame-rate and duration entries are put after them.
	 */
	@SuppressWarnings("unchecked")
	protected void readMetadata()
	{
		if (container == null)
		{
			metaData = null;
			return;
		}
		
		metaData = new ArrayList();
		
		AMFDataMixedArray arrayValue = new AMFDataMixedArray();
		
		QTAtommoov moov = container.getMoovAtom();

		QTAtomtrak videoTrak = moov.getVideoTrack(trackIndexVideo);
		QTAtomstbl stblVideo = videoTrak == null?null:videoTrak.getMdiaAtom().getMinfAtom().getStblAtom();

		QTAtomtrak audioTrak = moov.getAudioTrack(trackIndexAudio);
		QTAtomstbl stblAudio = audioTrak == null?null:audioTrak.getMdiaAtom().getMinfAtom().getStblAtom();
		
		// Scans at most 10 samples from the current cursor position and stops at the first sample
		// with a time above zero, so only a metadata sample at time 0 is considered. The cursor is
		// restored afterwards so playback still starts at the same place.
		if (cursor != null && cursor.getDataSampleCount()>0)
		{
			// (1) find an onmetadata packet in the data trak
			// (2) copy the contents of that packet to the metadata packet
			IMediaReaderStreamPosition streamPosInitial = getStreamPosition();
			for(int sampleTry=0;sampleTry<10;sampleTry++)
			{
				int type = cursor.getCurrentType();
				long timeMillis = cursor.getTimeMillis();
				
				if (timeMillis>0)
					break;
				
				// Only data samples, types 18 and 15, are decoded here.
				if (type == 18 || type == 15)
				{
					try
					{
						long fileLoc = cursor.getFileLoc();
						long sampleSize = cursor.getSize();
						if (sampleSize>0)
						{
							byte[] buf = new byte[(int)sampleSize];
							int sizeRead;
							synchronized(videoFileStream)
							{
								videoFileStream.seek(fileLoc);
								sizeRead= videoFileStream.read(buf, 0, (int)sampleSize);
							}
							if (sizeRead == sampleSize)
							{
								// AMF types: 2 = string, 3 = object, 8 = mixed array
								AMFDataList list = new AMFDataList(buf);
								if (list != null && list.size()>1 && list.get(0).getType() == 2)
								{
									// A leading string equal to the first constant is dropped, so
									// the name check below applies to the next element. Only an
									// object or a mixed array that follows the matching name is
									// merged.
									if (list.getString(0).equals(FileChunk.toString(53 * 47, "")))
										list.remove(0);
									
									if (list.size()>1 && list.get(0).getType() == 2 && list.getString(0).equalsIgnoreCase(Base64.getChars("", -48 - 35)))
									{
										int typ2 = list.get(1).getType();
										if (typ2 == 3 || typ2 == 8)
										{
											if (typ2 == 3)
											{
												AMFDataObj obj = (AMFDataObj)list.get(1);
												Iterator<String> iter = obj.getKeys().iterator();
												while(iter.hasNext())
												{
													String nme = iter.next();
													arrayValue.put(nme, obj.get(nme));
												}
												
											}
											else if (typ2 == 8)
											{
												AMFDataMixedArray arr = (AMFDataMixedArray)list.get(1);
												Iterator<String> iter = arr.getKeys().iterator();
												while(iter.hasNext())
												{
													String nme = iter.next();
													arrayValue.put(nme, arr.get(nme));
												}
											}
											// Remembering this sample lets every write path skip
											// it, so the embedded metadata is not sent a second
											// time.
											onMetadataSample = cursor.getSample();
										}
									}
								}
							}
						}
					}
					catch (Exception ex)
					{
					}
				}
				
				if (onMetadataSample>=0)
					break;
				
				cursor.moveNextSample();
				if (cursor.isAtEnd())
					break;
			}
			setStreamPosition(streamPosInitial);
		}	
		
		
		// Builds one AMF object per track in the movie: timescale, duration, language (a fixed
		// default when empty) and one entry per sample format.
		AMFDataArray arrTracks = new AMFDataArray();

		int cntTracks = moov.getTrakCount();

		for(int i=0;i<cntTracks;i++)
		{
			QTAtomtrak trak = moov.getTrak(i);
			if (trak == null)
				continue;
			
			AMFDataObj arrTrackElement = new AMFDataObj();
			
			arrTrackElement.put(FileChunk.toString(-53 - 13, ""), new AMFDataItem(trak.getMdiaAtom().getTimescale()));
			arrTrackElement.put(FileChunk.toString(7 + 1, ""), new AMFDataItem(trak.getMdiaAtom().getDuration()));
			String lang = trak.getLanguageStr();
			if (lang.length()<=0)
				lang = FileChunk.toString(86 + 2, "");
			arrTrackElement.put(FileChunk.toString(1390 / 246, ""), new AMFDataItem(lang));

			AMFDataArray arrDataFormats = new AMFDataArray();
			List<String> dataAtoms = trak.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
			for(String atomType:dataAtoms)
			{
				AMFDataObj arrFormatElement = new AMFDataObj();
				arrFormatElement.put(Base64.getChars("", 42 - 28), new AMFDataItem(atomType));
				
				// For the format that matches this constant, the TX3G sample description is
				// expanded: display flags, justification, colors, the text box, the default style
				// record and the font table keyed by font id.
				if (atomType.equals(Base64.getChars("", 637 / 160)))
				{
					QTTX3GData tx3g = trak.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData();
					if (tx3g != null)
					{
						AMFDataObj arrText = new AMFDataObj();
						arrFormatElement.put(FileChunk.toString(683 / 114, ""), arrText);

						AMFDataObj typeSetup = new AMFDataObj();
						arrFormatElement.put(FileChunk.toString(585 / 115, ""), typeSetup);

						arrFormatElement.put(Base64.getChars("", 45 * 31), new AMFDataItem(tx3g.displayFlags));
						arrFormatElement.put(FileChunk.toString(1404 / 212, ""), new AMFDataItem(tx3g.justificationHoriz));
						arrFormatElement.put(Base64.getChars("", 343 / 94), new AMFDataItem(tx3g.justificationVert));
						arrFormatElement.put(FileChunk.toString(19 + 77, ""), new AMFDataItem(tx3g.backgroundColor));
	
						typeSetup.put(Base64.getChars("", 51 * 13), new AMFDataItem(tx3g.textBox[0]));
						typeSetup.put(FileChunk.toString(42 + 25, ""), new AMFDataItem(tx3g.textBox[3]));
						typeSetup.put(Base64.getChars("", 183 / 34), new AMFDataItem(tx3g.textBox[1]));
						typeSetup.put(FileChunk.toString(31 * 25, ""), new AMFDataItem(tx3g.textBox[2]));
						
						arrText.put(Base64.getChars("", -32 - -9), new AMFDataItem(tx3g.startChar));
						arrText.put(Base64.getChars("", -11 - -26), new AMFDataItem(tx3g.endChar));
						arrText.put(Base64.getChars("", 124 - 12), new AMFDataItem(tx3g.fontId));
						arrText.put(FileChunk.toString(-56 - 55, ""), new AMFDataItem(tx3g.faceStyleFlags));
						arrText.put(Base64.getChars("", -63 - -10), new AMFDataItem(tx3g.fontSize));
						arrText.put(FileChunk.toString(61 * 37, ""), new AMFDataItem(tx3g.textColor));
						
						if (tx3g.fonts.size()>0)
						{
							AMFDataObj fontTable = new AMFDataObj();
							arrFormatElement.put(Base64.getChars("", 12 - 36), fontTable);
							
							Iterator<Integer> iterFonts = tx3g.fonts.keySet().iterator();
							while(iterFonts.hasNext())
							{
								QTTX3GFont font = tx3g.fonts.get(iterFonts.next());
								
								fontTable.put(font.fontId+"", new AMFDataItem(font.fontName));
							}
						}
					}
				}
				
				arrDataFormats.add(arrFormatElement);
			}
			arrTrackElement.put(FileChunk.toString(1 - 31, ""), arrDataFormats);

			arrTracks.add(arrTrackElement);
		}
		
		arrayValue.put(FileChunk.toString(46 - 13, ""), arrTracks);
		
		if (stblAudio != null)
		{
			arrayValue.put(Base64.getChars("", 75 + 81), new AMFDataItem(stblAudio.getAudioChannels()));
			
			arrayValue.put(FileChunk.toString(106 + 11, ""), new AMFDataItem(audioTrak.getMdiaAtom().getTimescale()));
		}
		
		if (stblVideo != null)
		{
			long timescale = videoTrak.getMdiaAtom().getTimescale();
			double frameRate = 0.0;
			if (stblVideo.getTimeToSample() != null)
			{
				// Frame rate comes from the sample delta of the first time-to-sample entry:
				// timescale 30000 with delta 1001 gives about 29.97. A zero delta gives Infinity
				// from the double division.
				frameRate = (double)timescale/(long)stblVideo.getTimeToSample().get(0, 1);
			}
			arrayValue.put(FileChunk.toString(17 * 55, ""), new AMFDataItem(frameRate));
		}
		
		arrayValue.put(FileChunk.toString(402 / 124, ""), new AMFDataItem(2.0));

		if (stblVideo != null)
		{
			AVCCData avcc = stblVideo.getAVCCData();	// primary avcc
			if (avcc != null)
			{
				arrayValue.put(FileChunk.toString(35 * 59, ""), new AMFDataItem(avcc.getAvcLevel()));
				arrayValue.put(FileChunk.toString(63 * 29, ""), new AMFDataItem(avcc.getAvcProfile()));
			}
		}
		
		// Records the first sample-format name of each track.
		if (stblAudio != null)
			arrayValue.put(Base64.getChars("", 82 - 77), new AMFDataItem((String)stblAudio.getDataTypes().get(0)));
		if (stblVideo != null)
			arrayValue.put(FileChunk.toString(61 * 3, ""), new AMFDataItem((String)stblVideo.getDataTypes().get(0)));
			
		if (stblVideo != null)
		{
			// The first width/height pair follows useDisplaySize. Both the frame size and the
			// display size are also stored under their own keys.
			if (useDisplaySize)
			{
				arrayValue.put(FileChunk.toString(26 - -13, ""), new AMFDataItem(stblVideo.getDisplayWidth()));
				arrayValue.put(Base64.getChars("", 709 / 154), new AMFDataItem(stblVideo.getDisplayHeight()));
			}
			else
			{
				arrayValue.put(FileChunk.toString(-2 - 58, ""), new AMFDataItem(stblVideo.getFrameWidth()));
				arrayValue.put(FileChunk.toString(15 * 33, ""), new AMFDataItem(stblVideo.getFrameHeight()));
			}

			arrayValue.put(Base64.getChars("", 33 + 68), new AMFDataItem(stblVideo.getFrameWidth()));
			arrayValue.put(Base64.getChars("", 33 * 25), new AMFDataItem(stblVideo.getFrameHeight()));
			arrayValue.put(Base64.getChars("", 11 * 21), new AMFDataItem(stblVideo.getDisplayWidth()));
			arrayValue.put(Base64.getChars("", 60 + 62), new AMFDataItem(stblVideo.getDisplayHeight()));

			// A second frame rate, taken from the sample table itself, is added only when it is
			// positive.
			double frameRate = stblVideo.getFrameRate();
			if (frameRate > 0.0)
				arrayValue.put(Base64.getChars("", 3 - 10), new AMFDataItem(frameRate));
		}
		
		// Offset just past the moov atom's 8-byte size-and-type header.
		arrayValue.put(FileChunk.toString(33 * 57, ""), new AMFDataItem(container.getMoovAtom().getOffset()+8));
		
		double durationVideo = 0;
		double durationAudio = 0;
		if (audioTrak != null)
		{
			long timescale = audioTrak.getMdiaAtom().getTimescale();
			long dur = audioTrak.getMdiaAtom().getDuration();
			durationAudio = (double)dur/timescale;
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.toString(124 - 123, "")+durationAudio+""+timescale+""+dur);
			
		}

		if (videoTrak != null)
		{
			long timescale = videoTrak.getMdiaAtom().getTimescale();
			long dur = videoTrak.getMdiaAtom().getDuration();
			durationVideo = (double)dur/timescale;
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.toString(458 / 75, "")+durationVideo+""+timescale+""+dur);
		}

		WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.toString(49 * 7, "")+Math.max(durationAudio, durationVideo));
		
		// Duration is the longer of the audio and video tracks, each computed as duration over
		// timescale. Audio 441000/44100 = 10.0 s and video 300300/30000 = 10.01 s give 10.01 s,
		// which is cached as 10010 ms.
		double duration = Math.max(durationAudio, durationVideo);
		
		this.duration = Math.round(duration*1000.0);
		
		arrayValue.put(FileChunk.toString(1 + 62, ""), new AMFDataItem(duration));

		
		AMFDataList list = new AMFDataList();
		list.add(new AMFDataItem(FileChunk.toString(94 - 54, "")));
		list.add(arrayValue);

		byte[] buf = list.serialize();
		metaData.add(ByteBuffer.wrap(buf));

		// Some audio formats switch the audio prefix to a single 0x2F byte with audioCodec 2. This
		// happens when the first named format is present, or when the second is present and there
		// is no audio config for sample description 0. Otherwise the 2-byte 0xAF prefix stays.
		if (stblAudio != null)
		{
			List<String> dataAtoms = stblAudio.getDataTypes();
			byte[] audioASC = getAudioCodecConfig(0);
			if (dataAtoms.contains(FileChunk.toString(53 * 59, "")) || (dataAtoms.contains(FileChunk.toString(1352 / 207, "")) && audioASC==null))
			{
				audioType = 0x2F;
				audioExtraSize = 1;
				audioCodec = 2;
			}
		}
	}

	/**
	 * Returns the cached duration in ms when open has computed it. Otherwise it parses the file
	 * with a temporary reader and applies the same longest-track rule as readMetadata. Any
	 * failure, including a null container, yields 0, and the temporary reader is closed whenever
	 * it was created.
	 */
	public long getDuration()
	{
		if (duration >= 0)
			return duration;

		double maxDuration = 0;
		
		IRandomAccessReader fstream = null;
		
		try
		{
			fstream = RandomAccessReaderFactory.createInstance(appInstance, this.randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			
            fstream.open();
            
            QTParseContext parseContext = new QTParseContext();
            parseContext.setClientId(stream.getClientId());
            
            parseContext.setIndexFilePtr(fstream);

            QTMediaContainer container = QTUtils.parseQTMediaContainer(fstream, fstream.length(), parseContext);

    		QTAtomtrak videoTrak = container.getMoovAtom().getVideoTrack(trackIndexVideo);
    		QTAtomtrak audioTrak = container.getMoovAtom().getAudioTrack(trackIndexAudio);

    		double durationAudio = 0;
    		if (audioTrak != null)
    		{
    			long timescale = audioTrak.getMdiaAtom().getTimescale();
    			long dur = audioTrak.getMdiaAtom().getDuration();
    			durationAudio = (double)dur/timescale;
    			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.toString(-32 + 125, "")+durationAudio+""+timescale+""+dur);
    			
    		}

    		double durationVideo = 0;
    		if (videoTrak != null)
    		{
    			long timescale = videoTrak.getMdiaAtom().getTimescale();
    			long dur = videoTrak.getMdiaAtom().getDuration();
    			durationVideo = (double)dur/timescale;
    			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.getChars("", -45 - -63)+durationVideo+""+timescale+""+dur);
    		}

    		maxDuration = Math.max(durationAudio, durationVideo);
		}
		catch (Exception ex)
		{
		}
		
		if (fstream != null)
		{
			try
			{
				fstream.close();
			}
			catch(Exception e)
			{
			}
		}
		fstream = null;
		
		return Math.round(maxDuration*1000.0);
	}
	
	
	/**
	 * Captures the cursor's sample on each track. A data track already at its end is recorded as
	 * -1 so that setStreamPosition can put it back at the end. Without a container, an empty
	 * position is returned.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		if (container == null)
			return new H264StreamPosition();
		
        return new H264StreamPosition(cursor.getAudioSample(), cursor.getVideoSample(), cursor.isAtDataEnd()?-1:cursor.getDataSample());
	}
	
	/**
	 * Restores a position from getStreamPosition or internalSeek. A negative audio or video sample
	 * leaves that track where it is, while a negative data sample sends the data track to its end.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition streamPos)
	{
		if (container == null)
            return;

		H264StreamPosition h264StreamPos = (H264StreamPosition)streamPos;
		long audioSample = h264StreamPos.getAudioSample();
		long videoSample = h264StreamPos.getVideoSample();
        long dataSample = h264StreamPos.getDataSample();
        
        if (audioSample >= 0)
        	cursor.setAudioSample(audioSample);
        if (videoSample >= 0)
        	cursor.setVideoSample(videoSample);
        if (dataSample >= 0)
        	cursor.setDataSample(dataSample);
        else
        	cursor.setDataAtEnd();
	}

	/**
	 * Reads the live length of the sample reader, not the length cached during open.
	 */
	public long getLength()
	{
		long len = 0; 
		if (videoFileStream != null)
			len = videoFileStream.length();
		
		return len;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	@SuppressWarnings("rawtypes")
	public List getMetadata()
	{
		return metaData;
	}

	public String getPath()
	{
		return basePath;
	}

	/**
	 * Moves all three tracks back to sample 0; does nothing before open.
	 */
	public void rewind()
	{
		if (container == null)
            return;

		cursor.setAudioSample(0);
		cursor.setVideoSample(0);
        cursor.setDataSample(0);
	}

	/**
	 * Negative seek times are clamped to 0.
	 */
	public PlaylistSeekResult seek(long seekTimecode, int seekType)
	{
        if (seekTimecode <= 0)
        	seekTimecode = 0;

        return internalSeek(seekTimecode, seekType);
	}
	
	/**
	 * Maps a time in ms to a sample on each track and returns the positions in the result. For
	 * seek types 1 to 3 the result also carries a position aligned to a key frame. The cursor
	 * calls here convert times and reset at-end flags; applying a position is left to the caller
	 * via setStreamPosition.
	 */
	protected PlaylistSeekResult internalSeek(long seekTimecode, int seekType)
	{
		PlaylistSeekResult result = new PlaylistSeekResult(seekTimecode);
		if (container == null)
            return result;

		long audioSample = -1;
		long keyVideoSample = -1;
		long videoSample = -1;
		long dataSample = -1;

		if (cursor.containsAudio())
		{
			long audioTimecode = cursor.audioTimeMillisToTimecode(seekTimecode);
			audioSample = cursor.audioTimecodeToSample(audioTimecode);
		}
        // The data sample found for the time may start before it, so it is stepped forward up to
        // 10 times until its time reaches the seek time. For example, seeking to 5000 ms from a
        // sample at 4800 ms moves on to the next sample at or after 5000.
        if (cursor.containsData())
        {
        	long dataTimecode = cursor.dataTimeMillisToTimecode(seekTimecode);
            dataSample = cursor.dataTimecodeToSample(dataTimecode);
            
            // advance to the first data sample at or after the seek time
            if (dataSample>=0)
            {
            	for(int sampleTry=0;sampleTry<10;sampleTry++)
            	{
	        		long tc = cursor.dataSampleToTimecode(dataSample);
	        		long tm = cursor.dataTimecodeToTimeMillis(tc);
	        		if (tm>=seekTimecode)
	        			break;
	        		if (!cursor.getDataSampleValid(dataSample+1))
	        		{
	        			dataSample = -1;	// no valid following sample, leave the data track off
	        			break;
	        		}
	        		dataSample++;
            	}
            }
        }
        
		// Seek types 1, 2 and 3 are passed to videoFindKeySample as its mode. Any other type
		// leaves keyVideoSample at -1, so no key-frame position is produced.
		if (cursor.containsVideo())
		{
			long videoTimecode = cursor.videoTimeMillisToTimecode(seekTimecode);
			videoSample = cursor.videoTimecodeToSample(videoTimecode);
			switch(seekType)
			{
				case 1:
					keyVideoSample = cursor.videoFindKeySample(videoSample, 1);
					break;
				case 2:
					keyVideoSample = cursor.videoFindKeySample(videoSample, 2);
					break;
				case 3:
					keyVideoSample = cursor.videoFindKeySample(videoSample, 3);
					break;
				default:
					break;
			}
		}
		
		// Audio and data samples are realigned to the key frame's time, so the key-frame position
		// starts all tracks together.
		if (keyVideoSample >= 0)
		{
			long timecode = cursor.videoSampleToTimecode(keyVideoSample);
			long keyTimeMillis = cursor.videoTimecodeToTimeMillis(timecode);
			
			long keyAudioTimecode = cursor.audioTimeMillisToTimecode(keyTimeMillis);
			long keyAudioSample = cursor.audioTimecodeToSample(keyAudioTimecode);

			// match the data packet that fits the key frame timecode
			long keyDataTimecode = cursor.dataTimeMillisToTimecode(keyTimeMillis);
			long keyDataSample = cursor.dataTimecodeToSample(keyDataTimecode);
            
            if (keyDataSample>=0)
            {
            	for(int sampleTry=0;sampleTry<10;sampleTry++)
            	{
	        		long tc = cursor.dataSampleToTimecode(keyDataSample);
	        		long tm = cursor.dataTimecodeToTimeMillis(tc);
	        		if (tm>=keyTimeMillis)
	        			break;
	        		if (!cursor.getDataSampleValid(keyDataSample+1))
	        		{
	        			keyDataSample = -1;	// no valid following sample, leave the data track off
	        			break;
	        		}
	        		keyDataSample++;
            	}
            }
			
			// If the audio sample found starts before the key frame, the next valid sample is used
			// instead, so audio does not begin ahead of video.
			long audioTimecode = cursor.audioSampleToTimecode(keyAudioSample);
			if (cursor.audioTimecodeToTimeMillis(audioTimecode) < keyTimeMillis && cursor.getAudioSampleValid(keyAudioSample+1))
			{
				keyAudioSample++;
				audioTimecode = cursor.audioSampleToTimecode(keyAudioSample);
			}
			
			H264StreamPosition videoStreamPos = new H264StreamPosition(keyAudioSample, keyVideoSample, keyDataSample);
			result.setVideoStreamPos(videoStreamPos);
			
			// The reported video time is the earlier of the aligned audio time and the key frame
			// time.
			if (audioSample>=0)
				result.setResultVideoTimecode(Math.min(cursor.audioTimecodeToTimeMillis(audioTimecode), keyTimeMillis));
			else
				result.setResultVideoTimecode(keyTimeMillis);
			
			cursor.resetVideoAtEnd();
		}
		else
		{
			// All -1 means setStreamPosition would leave audio and video untouched and move the
			// data track to its end.
			result.setVideoStreamPos(new H264StreamPosition(-1, -1, -1));
		}
		
		// The actual time is the earlier of the audio and video sample start times: audio at 4990
		// ms and video at 4971 ms give 4971. With only one track, that track's time is used; with
		// none, it stays 0.
		long seekTimecodeActual = 0;
		if (audioSample>=0 && videoSample>=0)
		{
			seekTimecodeActual = cursor.audioSampleToTimecode(audioSample);
			seekTimecodeActual = cursor.audioTimecodeToTimeMillis(seekTimecodeActual);
			long videoTimecode = cursor.videoSampleToTimecode(videoSample);
			videoTimecode = cursor.videoTimecodeToTimeMillis(videoTimecode);
			seekTimecodeActual = Math.min(seekTimecodeActual, videoTimecode);
			
			cursor.resetAudioAtEnd();
			cursor.resetVideoAtEnd();
		}
		else if (videoSample>=0)
		{
			long timecode = cursor.videoSampleToTimecode(videoSample);
			seekTimecodeActual = cursor.videoTimecodeToTimeMillis(timecode);
			cursor.resetVideoAtEnd();
		}
		else if (audioSample>=0)
		{
			long timecode = cursor.audioSampleToTimecode(audioSample);
			seekTimecodeActual = cursor.audioTimecodeToTimeMillis(timecode);
			cursor.resetAudioAtEnd();
		}
		
		if (dataSample>=0)
			cursor.resetDataAtEnd();

		result.setResults(new H264StreamPosition(audioSample, videoSample, dataSample), seekTimecodeActual, 8, 1);
		result.setResultTimecode(seekTimecodeActual);
        result.setSearchTimecode(seekTimecode);
		
        return result;
	}
	
	/**
	 * Replaces the scratch buffer only when it is missing or shorter than packetSize, so it keeps
	 * the largest size requested. The old contents are not carried over.
	 */
	protected void checkWorkBuffer(int packetSize)
	{
		boolean createLargerWorkBuffer = false;
		if (chunkWorkBuffer == null)
			createLargerWorkBuffer = true;
		else if (chunkWorkBuffer.length<packetSize)
			createLargerWorkBuffer = true;
		if (createLargerWorkBuffer)
			chunkWorkBuffer = new byte[packetSize];
	}
	
	/**
	 * Arms the per-playback flags; writeGeneratedKeyFrame reads doSendEnhanceSeek and then clears
	 * it.
	 */
	public void startPlayback()
	{
		doSendVideoTrakInfo = true;
		doSendAudioTrakInfo = true;
		doSendEnhanceSeek = true;
	}
	
	/**
	 * Returns false when the stream has no client; otherwise the client's version test decides.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client == null)
			return false;
		return client.testFlashVersion(new int[]{}) >= 0;
	}
	
	
	/**
	 * Prefers the sample description stored with the read-ahead packet. This lookup also primes
	 * the read-ahead chain, so directOutput then finds the same packet without another wait. Falls
	 * back to the cursor when no packet is available.
	 */
	protected long getSampleDesc(H264Cursor cursor, long currentSample, int currentType)
	{
		long v = 0;
		H264ReadAheadPacket readAheadPacket = getReadAheadPacket(currentType, currentSample);
		if (readAheadPacket != null)
		{
			v = readAheadPacket.getSampleDesc();
		}
		else
		{
			v = cursor.getSampleDesc();
		}
		return v;
	}
	
	/**
	 * Sends only the video samples from the cursor, to rebuild a picture after a seek. With seek
	 * target 4 it keeps sending until the cursor's video sample reaches the seek-start sample;
	 * otherwise it stops once one video frame has been sent. Every frame gets timestamp 0 except
	 * an absolute first one, and enhanced-seek start and end commands bracket the frames when the
	 * client accepts them.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream os, AMFObj amfAudioFC, AMFObj amfVideoFC, AMFObj amfDataFC, PlaylistCursor playlistCursor, PlaylistWriteControl callbackObj, PlaylistReaderWriteResults writeResults, long[] sentCounts, FastPlaySettings fastPlaySetttings, boolean isFastStart)
	{
		if (container == null)
			return 0;
		
		int bytesWritten = 0;
		int sentTotalPackets = 0;

		boolean originalDoSendEnhanceSeek = doSendEnhanceSeek;
		doSendEnhanceSeek = false;
		
		// The video sample recorded when the seek started, or -1 when there is none.
		long seekStartVideoSample = playlistCursor.getSeekStartStreamPos()==null ? -1 :((H264StreamPosition)playlistCursor.getSeekStartStreamPos()).getVideoSample();
		int seekTarget = playlistCursor.getSeekTarget();
		// The forced video time is consumed here, so the normal writer will not apply it again.
		long forceVideoTimecode = playlistCursor.getForceVideoTC();
		playlistCursor.setForceVideoTC(-1);
		
		boolean enhancedSeekCapable = isEnhancedSeekCapable(stream);

		OutputStream outputStream = os;
		int maxSendSize = playlistCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(maxSendSize);

		// Sets the sample reader to read forward.
		videoFileStream.setDirecton(1);
		
		boolean yieldNow = true;
		
		while(true)
		{
			synchronized(lock)
			{
				if (playlistCursor.isBreakLoop())
					break;

				if (cursor.isAtEnd())
				{
					writeResults.setHitEnd(true);
					break;
				}
                
				chunkHeaderValues[2] = (int)cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
	
				long currSample = cursor.getSample();
				long sampleDesc = getSampleDesc(cursor, currSample, chunkHeaderValues[0]);
	
				boolean sendAbsTimecode = false;
				long currentTimecodeAbs = 0;
				currentTimecodeAbs = (long)chunkHeaderValues[2]&0x0FFFFFFFFL;
		
				switch (chunkHeaderValues[0])
				{
					case 9:
						{
							if (!stream.isReceiveVideo())
								break;
							
							sendAbsTimecode = playlistCursor.isSendAbsVideoTC();
							if (sendAbsTimecode)
							{
								// Only the first frame carries the absolute time, which is the
								// forced time plus the start offset; every later generated frame
								// gets a zero delta.
								chunkHeaderValues[2] = (int)(forceVideoTimecode+playlistCursor.getStartTCOffset());
								currentTimecodeAbs = forceVideoTimecode;
								playlistCursor.setSendAbsVideoTC(false);
							}
							else
								chunkHeaderValues[2] = 0;
							
							playlistCursor.setLastVideoTC(forceVideoTimecode);
                            playlistCursor.incVideoPacketCount();
							
							if (isFastStart)
								chunkHeaderValues[2] = 0;
							
							// The enhanced-seek start command goes out once, just before the first
							// video frame, and only if enhanced seek was armed when the call
							// began.
							if (yieldNow)
							{
								if (enhancedSeekCapable && originalDoSendEnhanceSeek)
									bytesWritten += writeEnhancedCmd(87, 0, chunkHeaderValues[2], sendAbsTimecode, stream, os, amfVideoFC, sentCounts, maxSendSize);
								yieldNow = false;
							}
		
							// When the frame uses a different sample description than the last one
							// sent, its decoder config goes out first, unless the playlist cursor
							// reports the same bytes. Once the config message is sent, the frame
							// is written with delta 0 in a non-absolute header.
							if (sampleDesc != playlistCursor.getVideoSampleDesc())
							{
								byte[] sndHdr = getVideoCodecConfig(sampleDesc);
								
								if (!playlistCursor.compareAndSetVideoCodecConfig(sndHdr))
								{
									int nSent = sendVideoTrakData(chunkHeaderValues[2], sendAbsTimecode, stream, os, amfVideoFC, playlistCursor, callbackObj, writeResults, sentCounts, isFastStart, sndHdr);
									if (nSent > 0)
									{
										sendAbsTimecode = false;
										chunkHeaderValues[2] = 0;
									}
								}
									
								playlistCursor.setVideoSampleDesc(sampleDesc);
							}
		
							int bytesSent = directOutput(chunkHeaderValues, currSample, sendAbsTimecode, stream.getSrc(), outputStream, amfVideoFC, chunkWorkBuffer, maxSendSize, cursor, false);
							
                            bytesWritten += bytesSent;
                            sentTotalPackets++;
							
                            writeResults.incVideoPackets();
                            // The last time reported is the forced video time, not the sample's
                            // own time.
                            writeResults.setLastTC(forceVideoTimecode);
                            
                            sentCounts[2] += bytesSent;
                            sentCounts[3]++;
						}
						break;
					default:
						break;
				}
		
				cursor.moveNextSample();
				
				// With seek target 4 the loop runs until the video sample reaches the seek start;
				// otherwise one sent video frame ends it.
				if (seekTarget == 4)
				{
					if (cursor.getVideoSample()>=seekStartVideoSample)
						break;
				}
				else if (sentTotalPackets>0)
					break;
			}
		}

		// The end command is sent under the same conditions as the start command, once at least
		// one video sample was reached.
		if (!yieldNow && enhancedSeekCapable && originalDoSendEnhanceSeek)
			bytesWritten += writeEnhancedCmd(87, 1, 0, false, stream, os, amfVideoFC, sentCounts, maxSendSize);
		
		writeResults.setTotalSize(bytesWritten);
		
        return bytesWritten;
	}
	
	
	/**
	 * Returns the first payload byte for the current sample. For video it is 0x17 on key frames
	 * and 0x27 otherwise: in the FLV video tag layout the high nibble is the frame type (1 key, 2
	 * inter) and the low nibble 7 matches videoCodec. Audio gets audioType and data gets 0.
	 */
	public byte getFirstByte(H264Cursor cursor)
	{
		switch(cursor.getCurrentType())
		{
			case 9:
				return (byte)(cursor.isKeyFrame()?0x17:0x27);
			case 8:
		        return (byte)audioType;
		    case 18:
		    case 15:
		    	return (byte)0;
		}
		
		return 0;
	}
	
	/**
	 * Writes a two-byte video message, flags then subcommand, through directOutputBuf and counts
	 * it in the video slots. When the output supports IFasterByteArrayWriteControl, the write is
	 * bracketed by begin and end control calls, with mode 1 for subcommand 0 and mode 2 otherwise.
	 * Nothing is written without a client, and a failure is logged.
	 */
	protected int writeEnhancedCmd(int flags, int subcommand, int timecode, boolean sendAbsTimecode, IMediaStream stream, OutputStream outputStream, AMFObj amfObj, long[] sentCounts, int maxSendSize)
	{
		IFasterByteArrayWriteControl fastControl = null;
		int bytesWritten = 0;
		if (stream.getClient() != null)
		{
			if (outputStream instanceof IFasterByteArrayWriteControl)
				fastControl = (IFasterByteArrayWriteControl)outputStream;
			
			try
			{
				if (fastControl != null)
					fastControl.writeControl(stream.getSrc(), true, (subcommand==0)?1:2, null);
	
				int[] header = new int[5];
				header[1] = 0;
				header[2] = timecode;
				header[0] = 9;
				byte[] buf = new byte[2];
				buf[0] = (byte)flags;
				buf[1] = (byte)(subcommand&0xFF);
				header[1] = 2;
				int bytesSent = directOutputBuf(header, sendAbsTimecode, stream.getSrc(), outputStream, amfObj, chunkWorkBuffer, maxSendSize, buf);
	
				bytesWritten += bytesSent;
	
				sentCounts[2] += bytesSent;
				sentCounts[3]++;
				
				if (fastControl != null)
					fastControl.writeControl(stream.getSrc(), false, (subcommand==0)?1:2, null);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.getChars("", 28 + 32)+ex.toString());
			}
		}
		
		return bytesWritten;
	}
	
	/**
	 * For type 9, writes a 5-byte video message with no frame data: key-frame byte 0x17, packet
	 * type 1 and a zero composition time. Other types write nothing. The timestamp is timecodeAdj,
	 * and sendAbsTimecode forces a full header.
	 */
	public int sendZeroLengthPacket(int nsChannel, int timecodeAdj, boolean sendAbsTimecode, IMediaStream stream, OutputStream outputStream, AMFObj amfObj, PlaylistCursor playlistCursor, PlaylistWriteControl callbackObj, PlaylistReaderWriteResults writeResults, long[] sentCounts, boolean isFastStart)
	{
		int bytesWritten = 0;
		
		// Requires a successful open, since container is read without a null check.
		switch(nsChannel)
		{
			case 9:
				QTAtomstbl stblPrimaryVideo = null;
				AVCCData avcc = null;
				{
					QTAtommoov moov = container.getMoovAtom();
					if (moov != null)
					{
						QTAtomtrak vidTrak = moov.getVideoTrack(trackIndexVideo);
						if (vidTrak != null)
	                    {
							QTAtommdia vidMdia = vidTrak.getMdiaAtom();
							if (vidMdia != null)
							{
								QTAtomminf vidMinf = vidMdia.getMinfAtom();
								if (vidMinf != null)
								{
									stblPrimaryVideo = vidMinf.getStblAtom();
									if (stblPrimaryVideo != null)
									{
										long sampleDesc = playlistCursor.getVideoSampleDesc();
										if (sampleDesc<0)
											sampleDesc=0;
										
					                    avcc = stblPrimaryVideo.getAVCCData((int)sampleDesc);
					                    if (avcc != null)
					                    	avcc.getAvccBytes();
									}
								}
							}
	                    }
					}
				}
				
				{
	            	int maxSendSize = playlistCursor.getWriteControl().getChunkSize();
					checkWorkBuffer(maxSendSize);

					byte[] chunkData = new byte[5];
					
					int[] header = new int[5];
					header[1] = 0;
					header[2] = timecodeAdj;
					header[0] = 9;
					
					chunkData[0] = 0x17;
					chunkData[1] = 0x01;
					chunkData[2] = 0;
					chunkData[3] = 0;
					chunkData[4] = 0;
					
					header[1] = 5;
					int bytesSent = directOutputBuf(header, sendAbsTimecode, stream.getSrc(), outputStream, amfObj, chunkWorkBuffer, maxSendSize, chunkData);

	                bytesWritten += bytesSent;
	                
	                sentCounts[2] += bytesSent;
	                sentCounts[3]++;
				}
				break;
			default:
				break;
		}
		
		return bytesWritten;
	}
	
	/**
	 * Walks moov, video trak, mdia, minf and stbl, and returns the avcC bytes for sample
	 * description sidx, or null when any level is missing. Callers compare the result with the
	 * last config sent to decide whether to resend.
	 */
	protected byte[] getVideoCodecConfig(long sidx)
	{
		byte[] sndHdr = null;
		QTAtomstbl stblPrimaryVideo = null;
		AVCCData avcc = null;
		{
			QTAtommoov moov = container.getMoovAtom();
			if (moov != null)
			{
				QTAtomtrak vidTrak = moov.getVideoTrack(trackIndexVideo);
				if (vidTrak != null)
                {
					QTAtommdia vidMdia = vidTrak.getMdiaAtom();
					if (vidMdia != null)
					{
						QTAtomminf vidMinf = vidMdia.getMinfAtom();
						if (vidMinf != null)
						{
							stblPrimaryVideo = vidMinf.getStblAtom();
							if (stblPrimaryVideo != null)
							{
			                    avcc = stblPrimaryVideo.getAVCCData((int)sidx);
			                    if (avcc != null)
			                    	sndHdr = avcc.getAvccBytes();
							}
						}
					}
                }
			}
		}
		
		return sndHdr;
	}
	
	/**
	 * Sends the decoder config as a video message: 0x17, packet type 0 (a sequence header in the
	 * FLV AVC layout), a zero composition time, then the avcC bytes, so 38 avcC bytes make a
	 * 43-byte message. Its timestamp is forced to 0 in a non-absolute header. A null config sends
	 * nothing and returns 0, which tells callers to keep their own timestamp.
	 */
	public int sendVideoTrakData(int timecodeAdj, boolean sendAbsTimecode, IMediaStream stream, OutputStream outputStream, AMFObj amfObj, PlaylistCursor playlistCursor, PlaylistWriteControl callbackObj, PlaylistReaderWriteResults writeResults, long[] sentCounts, boolean isFastStart, byte[] sndHdr)
	{
		int bytesWritten = 0;
        int maxSendSize = playlistCursor.getWriteControl().getChunkSize();
        checkWorkBuffer(maxSendSize);
        
		byte[] chunkData = new byte[5+(sndHdr==null?0:sndHdr.length)];
		
		int[] header = new int[5];
		header[1] = 0;
		header[2] = timecodeAdj;
		header[0] = 9;
		
		if (sndHdr != null)
		{
			chunkData[0] = 0x17;
			chunkData[1] = 0;
			chunkData[2] = 0;
			chunkData[3] = 0;
			chunkData[4] = 0;
			System.arraycopy(sndHdr, 0, chunkData, 5, sndHdr.length);
			header[1] = sndHdr.length+5;
			header[2] = 0;
			int bytesSent = directOutputBuf(header, false, stream.getSrc(), outputStream, amfObj, chunkWorkBuffer, maxSendSize, chunkData);

			bytesWritten += bytesSent;
			
			sentCounts[2] += bytesSent;
			sentCounts[3]++;
		}

		return bytesWritten;
	}
	
	/**
	 * Makes the same walk as getVideoCodecConfig for the audio track, returning the esds
	 * decoder-specific bytes for sample description sidx, or null.
	 */
	protected byte[] getAudioCodecConfig(long sidx)
	{
		byte[] sndHdr = null;
		QTAtomstbl stblPrimaryAudio = null;
		ESDSData esds = null;
		
		{
			QTAtommoov moov = container.getMoovAtom();
			if (moov != null)
			{
				QTAtomtrak audTrak = moov.getAudioTrack(trackIndexAudio);
				if (audTrak != null)
                {
					QTAtommdia audMdia = audTrak.getMdiaAtom();
					if (audMdia != null)
					{
						QTAtomminf audMinf = audMdia.getMinfAtom();
						if (audMinf != null)
						{
							stblPrimaryAudio = audMinf.getStblAtom();
							if (stblPrimaryAudio != null)
							{
			                    esds = stblPrimaryAudio.getESDSData((int)sidx);
			                    if (esds != null)
			                    	sndHdr = esds.specData;
							}
						}
					}
                }
			}
		}

		return sndHdr;
	}
	
	/**
	 * Sends the audio config as 0xAF, packet type 0, then the config bytes, so a 2-byte config
	 * makes a 4-byte message; timecodeAdj and sendAbsTimecode are used as given. It is counted as
	 * audio in sentCounts[0] and [1]; a null config sends nothing.
	 */
	public int sendAudioTrakData(int timecodeAdj, boolean sendAbsTimecode, IMediaStream stream, OutputStream outputStream, AMFObj amfObj, PlaylistCursor playlistCursor, PlaylistWriteControl callbackObj, PlaylistReaderWriteResults writeResults, long[] sentCounts, boolean isFastStart, byte[] sndHdr)
	{
		int bytesWritten = 0;
		if (sndHdr != null)
		{
	        int maxSendSize = playlistCursor.getWriteControl().getChunkSize();
	        checkWorkBuffer(maxSendSize);

			int[] header = new int[5];
			header[1] = 0;
			header[2] = timecodeAdj;
			header[0] = 8;
			byte[] chunkData = new byte[2+sndHdr.length];
			chunkData[0] = (byte)0xAF;
			chunkData[1] = 0;
			System.arraycopy(sndHdr, 0, chunkData, 2, sndHdr.length);
			header[1] = sndHdr.length+2;
			int bytesSent = directOutputBuf(header, sendAbsTimecode, stream.getSrc(), outputStream, amfObj, chunkWorkBuffer, maxSendSize, chunkData);

			bytesWritten += bytesSent;
            
            sentCounts[0] += bytesSent;
            sentCounts[1]++;
		}

		return bytesWritten;
	}
	
    
	/**
	 * Uses the trick-play writer when fast-play settings are given and the normal writer
	 * otherwise; nothing is written before open.
	 */
	public int writePackets(IMediaStream stream, OutputStream os, AMFObj amfAudioFC, AMFObj amfVideoFC, AMFObj amfDataFC, PlaylistCursor playlistCursor, PlaylistWriteControl callbackObj, PlaylistReaderWriteResults writeResults, long[] sentCounts, FastPlaySettings fastPlaySetttings, boolean isFastStart)
	{
		if (container == null)
			return 0;
        
        
		int bytesWritten = 0;
		
		if (fastPlaySetttings != null)
		{
	        bytesWritten = writePacketsFastPlay(stream, os, amfAudioFC, amfVideoFC, amfDataFC, playlistCursor, callbackObj, writeResults, sentCounts, fastPlaySetttings, isFastStart);
		}
		else
		{
            bytesWritten = writePackets(stream, os, amfAudioFC, amfVideoFC, amfDataFC, playlistCursor, callbackObj, writeResults, sentCounts, isFastStart);
		}
		
		return bytesWritten;
	}
    
	
	/**
	 * Writes cursor samples in file order as RTMP chunks until the cursor ends, the playlist asks
	 * to break, or a stopping rule is met. Timestamps are per-track deltas from the last time sent
	 * on that track; the first one after a seek is absolute and includes the start offset. A
	 * sample at or past a positive maxTimecode ends the call unsent and stays current for the next
	 * call; every other sample advances the cursor by one, even when skipped.
	 */
	public int writePackets(IMediaStream stream, OutputStream os, AMFObj amfAudioFC, AMFObj amfVideoFC, AMFObj amfDataFC, PlaylistCursor playlistCursor, PlaylistWriteControl callbackObj, PlaylistReaderWriteResults writeResults, long[] sentCounts, boolean isFastStart)
	{
		int bytesWritten = 0;

		long currentTimecodeAbs = 0;
		boolean sendAbsTimecode = false;
		long currSample = 0;
		int sentTotalPackets = 0;
		
        long maxTimecode = callbackObj.getMaxTC();
		
		videoFileStream.setDirecton(1);

		OutputStream outputStream = os;
		int maxSendSize = playlistCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(maxSendSize);
		boolean hasVideo = false;
		
		while(true)
		{
			synchronized(lock)
			{
				if (playlistCursor.isBreakLoop())
					break;
				
				if (cursor.isAtEnd())
				{
					writeResults.setHitEnd(true);
					break;
				}

				chunkHeaderValues[2] = (int)cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
	
				currSample = cursor.getSample();
				long sampleDesc = getSampleDesc(cursor, currSample, chunkHeaderValues[0]);
	
				// currentTimecodeAbs keeps the unsigned sample time for delta math and limits,
				// while chunkHeaderValues[2] is rewritten with the value to send.
				currentTimecodeAbs = (long)chunkHeaderValues[2]&0xFFFFFFFFL;
				
				if (maxTimecode>0 && currentTimecodeAbs>=maxTimecode)
					break;
				
				switch (chunkHeaderValues[0])
				{
					case 8:
						{
							// Audio is skipped when the stream does not receive it or when the
							// callback skips or filters audio.
							if (!stream.isReceiveAudio() || callbackObj.isSkipAudio() || callbackObj.isAudioFilter())
								break;
							
							sendAbsTimecode = playlistCursor.isSendAbsAudioTC();
							if (playlistCursor.isSendAbsAudioTC())
							{
								// An absolute time below zero, from a negative start offset,
								// leaves the sample unsent and the absolute flag still set, so a
								// later sample retries.
								chunkHeaderValues[2] = (int)(chunkHeaderValues[2]+playlistCursor.getStartTCOffset());
								if (chunkHeaderValues[2]<0)
									break;
								playlistCursor.setSendAbsAudioTC(false);
							}
							else
								chunkHeaderValues[2] = (int)((currentTimecodeAbs-playlistCursor.getLastAudioTC())&0xFFFFFFFFL);
							
							if (chunkHeaderValues[2]<0)
								break;
							
							if (isFastStart)
								chunkHeaderValues[2] = 0;

							// A change of sample description resends the audio config unless the
							// playlist cursor reports the same bytes. If the config was sent, it
							// took this timestamp and the sample follows at delta 0.
							if (sampleDesc != playlistCursor.getAudioSampleDesc())
							{
								byte[] sndHdr = getAudioCodecConfig(sampleDesc);
								if (!playlistCursor.compareAndSetAudioCodecConfig(sndHdr))
								{
									int nSent = sendAudioTrakData(chunkHeaderValues[2], sendAbsTimecode, stream, outputStream, amfAudioFC, playlistCursor, callbackObj, writeResults, sentCounts, isFastStart, sndHdr);
									if (nSent > 0)
									{
										sendAbsTimecode = false;
										chunkHeaderValues[2] = 0;
									}
								}
								playlistCursor.setAudioSampleDesc(sampleDesc);
							}
							
							playlistCursor.setLastAudioTC(currentTimecodeAbs);
							
							playlistCursor.incAudioPacketCount();
							
							int bytesSent = directOutput(chunkHeaderValues, currSample, sendAbsTimecode, stream.getSrc(), outputStream, amfAudioFC, chunkWorkBuffer, maxSendSize, cursor, false);
	
                            bytesWritten += bytesSent;
							
                            writeResults.incAudioPackets();
                            
                            sentCounts[0] += bytesSent;
                            sentCounts[1]++;
						}
						break;
					case 9:
						{
							// Video is skipped when the stream does not receive it, except with
							// codec 7. In that case it goes on below with isFiltered set, so only
							// the 5-byte prefix is sent.
							if (!stream.isReceiveVideo() && videoCodec != 7)
								break;
			
							// After a seek, samples are dropped until a key frame (frame type 1)
							// arrives.
							if (playlistCursor.isWaitForKeyFrame())
							{
								if (FLVUtils.getFrameType(chunkHeaderValues[3]) != 1)
									break;
								
								playlistCursor.setWaitForKeyFrame(false);
							}

							sendAbsTimecode = playlistCursor.isSendAbsVideoTC();
							if (playlistCursor.isSendAbsVideoTC())
							{
								// A forced video time from the key-frame writer replaces the
								// sample's own time, both in the absolute timestamp and as the
								// last video time.
								long forceVideoTimecode = playlistCursor.getForceVideoTC();
								if (forceVideoTimecode >= 0)
								{
									chunkHeaderValues[2] = (int)(forceVideoTimecode+playlistCursor.getStartTCOffset());
									currentTimecodeAbs = forceVideoTimecode;
								}
								else
									chunkHeaderValues[2] = (int)(chunkHeaderValues[2]+playlistCursor.getStartTCOffset());
								
								if (chunkHeaderValues[2]<0)
									break;
								
								playlistCursor.setForceVideoTC(-1);
								playlistCursor.setSendAbsVideoTC(false);
							}
							else
								chunkHeaderValues[2] = (int)((currentTimecodeAbs-playlistCursor.getLastVideoTC())&0xFFFFFFFFL);

							// Frames rejected by the callback are tallied in sentCounts[6] and [7]
							// using the length in chunkHeaderValues[1], which directOutput set for
							// the previous message.
							boolean testFrame = callbackObj.testVideoFrame(chunkHeaderValues[3]);
							
							if (chunkHeaderValues[2]<0 || !testFrame)
							{
								if (!testFrame)
								{
									sentCounts[6] += chunkHeaderValues[1];
									sentCounts[7]++;
								}

								break;
							}
								

							if (isFastStart)
								chunkHeaderValues[2] = 0;
	
							if (sampleDesc != playlistCursor.getVideoSampleDesc())
							{
								byte[] sndHdr = getVideoCodecConfig(sampleDesc);
								
								if (!playlistCursor.compareAndSetVideoCodecConfig(sndHdr))
								{
									int nSent = sendVideoTrakData(chunkHeaderValues[2], sendAbsTimecode, stream, outputStream, amfVideoFC, playlistCursor, callbackObj, writeResults, sentCounts, isFastStart, sndHdr);
									if (nSent > 0)
									{
										sendAbsTimecode = false;
										chunkHeaderValues[2] = 0;
									}

	                                bytesWritten += nSent;
								}
									
								playlistCursor.setVideoSampleDesc(sampleDesc);
							}
							
							// The last time is updated only for frames that are written, so after
							// skipped frames the next delta spans them.
							playlistCursor.setLastVideoTC(currentTimecodeAbs);
							
							playlistCursor.incVideoPacketCount();
	
							boolean isFiltered = !stream.isReceiveVideo() && videoCodec == 7;
							
							int bytesSent = directOutput(chunkHeaderValues, currSample, sendAbsTimecode, stream.getSrc(), outputStream, amfVideoFC, chunkWorkBuffer, maxSendSize, cursor, isFiltered);
	                        bytesWritten += bytesSent;
	                        
	                        writeResults.incVideoPackets();
	
	                        // repeat the last video sample as a header-only packet
	                        if (videoSampleCount>0 && currSample == videoSampleCount-1)
	                        {
	                        	// discardData makes directOutput send only the 5-byte prefix with
	                        	// the same header values.
	                        	bytesWritten += directOutput(chunkHeaderValues, currSample, sendAbsTimecode, stream.getSrc(), outputStream, amfVideoFC, chunkWorkBuffer, maxSendSize, cursor, true);
	                        	writeResults.incVideoPackets();
	                        }

	                        hasVideo = true;
	                        
	                        sentCounts[2] += bytesSent;
	                        sentCounts[3]++;
						}
						break;
					case 15:
					case 18:
						if (onMetadataSample>=0 && (currSample==onMetadataSample))
							break;
						
						// Data samples use their own absolute flag and last-time slot, following
						// the same scheme as audio.
						sendAbsTimecode = playlistCursor.isSendAbsBroadcastTC();
						if (playlistCursor.isSendAbsBroadcastTC())
						{
							chunkHeaderValues[2] = (int)(chunkHeaderValues[2]+playlistCursor.getStartTCOffset());
							if (chunkHeaderValues[2]<0)
								break;
							playlistCursor.setSendAbsBroadcastTC(false);
						}
						else
							chunkHeaderValues[2] = (int)((currentTimecodeAbs-playlistCursor.getLastBroadcastTC())&0xFFFFFFFFL);
						
						playlistCursor.setLastBroadcastTC(currentTimecodeAbs);
						
						playlistCursor.incDataPacketCount();
						
						if (isFastStart)
							chunkHeaderValues[2] = 0;
						
						int bytesSent = directOutput(chunkHeaderValues, currSample, sendAbsTimecode, stream.getSrc(), outputStream, amfDataFC, chunkWorkBuffer, maxSendSize, cursor, false);
						bytesWritten += bytesSent;
						
						sentCounts[4] += bytesSent;
						sentCounts[5]++;
						break;
					default:
						break;
				}
		
				// Processed samples set the last reported time even when they were skipped.
				writeResults.setLastTC(currentTimecodeAbs);
				sentTotalPackets++;
				
				cursor.moveNextSample();
				
				// With no maxTimecode, a call ends after any video frame is sent or once more than
				// 20 samples are processed; otherwise it ends on the first sample at or past the
				// limit.
				if (maxTimecode==0)
				{
					if (hasVideo || sentTotalPackets>20)
						break;
				}
				else
				{
					if (currentTimecodeAbs >= maxTimecode)
						break;						
				}
			}
		}
		
		writeResults.setTotalSize(bytesWritten);
		
        return bytesWritten;
	}
	
	/**
	 * Trick-play writer: steps the cursor forward or backward by direction. Video is sent as the
	 * first absolute frame and then only as key frames, with timestamps compressed by the
	 * multiplier; data samples get adjusted absolute times and audio samples are passed over. The
	 * call ends once a video frame has been sent and either no maxTimecode is set or the adjusted
	 * time reaches it.
	 */
	public int writePacketsFastPlay(IMediaStream stream, OutputStream os, AMFObj amfAudioFC, AMFObj amfVideoFC, AMFObj amfDataFC, PlaylistCursor playlistCursor, PlaylistWriteControl callbackObj, PlaylistReaderWriteResults writeResults, long[] sentCounts, FastPlaySettings fastPlaySettings, boolean isFastStart)
	{
		int bytesWritten = 0;
		
		double multiplier = fastPlaySettings.getMultiplier();
		int direction = fastPlaySettings.getDirection();
		long frameDuration = (long)Math.round(1000.0 / (double)fastPlaySettings.getFps());
		
		long currentTimecodeAbs = 0;
		boolean sendAbsTimecode = false;
		boolean videoCanProcess = false;
		long currSample = 0;
        long startTC = fastPlaySettings.getStartTC();
		
		videoFileStream.setDirecton(direction);

		// Reverse play clears both frame permissions on the playlist cursor before anything is
		// sent.
		if (direction<0)
		{
			playlistCursor.setVideoCanDFrame(false);
			playlistCursor.setVideoCanPFrame(false);
		}

		OutputStream outputStream = os;
		int maxSendSize = playlistCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(maxSendSize);

		long maxTimecode = callbackObj.getMaxTC();
		
		while(true)
		{
			synchronized(lock)
			{
				if (playlistCursor.isBreakLoop())
					break;
				
				if (cursor.isAtEnd())
				{
					writeResults.setHitEnd(true);
					break;
				}
	
				chunkHeaderValues[2] = (int)cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
	
				currSample = cursor.getSample();
				long sampleDesc = getSampleDesc(cursor, currSample, chunkHeaderValues[0]);
	
				currentTimecodeAbs = (long)chunkHeaderValues[2]&0xFFFFFFFFL;
				
				if (maxTimecode>0 && currentTimecodeAbs>=maxTimecode)
					break;
				
				switch (chunkHeaderValues[0])
				{
					case 9:
						{
							int frameType = FLVUtils.getFrameType(chunkHeaderValues[3]);

							if (playlistCursor.isWaitForKeyFrame())
							{
								if (frameType != 1)
									break;
								
								playlistCursor.setWaitForKeyFrame(false);
							}

							boolean hasRealVideoInfo = false;
							
							sendAbsTimecode = playlistCursor.isSendAbsVideoTC();
							if (playlistCursor.isSendAbsVideoTC())
							{
								long forceVideoTimecode = playlistCursor.getForceVideoTC();
								if (forceVideoTimecode >= 0)
								{
									chunkHeaderValues[2] = (int)(forceVideoTimecode+playlistCursor.getStartTCOffset());
									currentTimecodeAbs = forceVideoTimecode;
								}
								else
									chunkHeaderValues[2] = (int)(chunkHeaderValues[2]+playlistCursor.getStartTCOffset());
								
								if (chunkHeaderValues[2]<0)
									break;

								hasRealVideoInfo = true;
								playlistCursor.setForceVideoTC(-1);
								playlistCursor.setSendAbsVideoTC(false);

								playlistCursor.setLastVideoFastTC(currentTimecodeAbs);
							}
							else
							{
								// Fast timestamps scale the distance from startTC by the
								// multiplier. With startTC 10000, a sample at 18000 and multiplier
								// 4, the fast time is 2000 ms; if the last fast time was 11500
								// (1500 after the start), the delta written is 500. Only key
								// frames are sent, and only they advance the last fast time.
								long lastFastTC = playlistCursor.getLastVideoFastTC()-startTC;
								long frameOut = Math.abs(startTC-currentTimecodeAbs);
								long newFastTC = Math.round(((double)frameOut)/multiplier);
								long delta = newFastTC-lastFastTC;
								
								hasRealVideoInfo = frameType == 1?true:false;
								if (hasRealVideoInfo)
								{
									chunkHeaderValues[2] = (int)(delta&0xFFFFFFFFL);
									playlistCursor.incLastVideoFastTC(delta);
								}
							}
							
							if (hasRealVideoInfo)
							{
								if (isFastStart)
									chunkHeaderValues[2] = 0;
					
								if (sampleDesc != playlistCursor.getVideoSampleDesc())
								{
									byte[] sndHdr = getVideoCodecConfig(sampleDesc);
									
									if (!playlistCursor.compareAndSetVideoCodecConfig(sndHdr))
									{
										int nSent = sendVideoTrakData(chunkHeaderValues[2], sendAbsTimecode, stream, outputStream, amfVideoFC, playlistCursor, callbackObj, writeResults, sentCounts, isFastStart, sndHdr);
										if (nSent > 0)
										{
											sendAbsTimecode = false;
											chunkHeaderValues[2] = 0;
										}
									}
										
									playlistCursor.setVideoSampleDesc(sampleDesc);
								}
								
								playlistCursor.setLastVideoTC(currentTimecodeAbs);
								
								playlistCursor.incVideoPacketCount();
		
								boolean isFiltered = false;
								
								int bytesSent = directOutput(chunkHeaderValues, currSample, sendAbsTimecode, stream.getSrc(), outputStream, amfVideoFC, chunkWorkBuffer, maxSendSize, cursor, isFiltered);
								bytesWritten += bytesSent;
		                        
			                    videoCanProcess = true;

				                sentCounts[2] += bytesSent;
				                sentCounts[3]++;
				                
				                writeResults.incVideoPackets();
				                
				                // In forward play, each sent frame allows P frames and a sent key
				                // frame also allows D frames. Skipped frames clear the same
				                // permissions.
				                boolean checkNow = frameType == 1?true:false;
								if (direction > 0)
								{
									playlistCursor.setVideoCanPFrame(true);
									if (checkNow)
										playlistCursor.setVideoCanDFrame(true);
								}
							}
							else
							{
								if (direction > 0)
								{
									playlistCursor.setVideoCanPFrame(false);
									
									boolean checkNow = frameType == 1?true:false;
									if (checkNow)
										playlistCursor.setVideoCanDFrame(false);
								}
							}
								
						}
						break;
					case 15:
					case 18:
						if (onMetadataSample>=0 && (currSample==onMetadataSample))
							break;
						
						sendAbsTimecode = true;
						// Data samples always go out with an absolute header: their time plus the
						// start offset is mapped through calcTCAdj, and a negative sum skips the
						// sample.
						long ftc = (chunkHeaderValues[2]&0xFFFFFFFFL)+playlistCursor.getStartTCOffset();
						if (ftc<0)
							break;
						
						chunkHeaderValues[2] = (int)(playlistCursor.calcTCAdj(ftc)&0xFFFFFFFFL);
						
						if (isFastStart)
							chunkHeaderValues[2] = 0;
						
						int bytesSent = directOutput(chunkHeaderValues, currSample, sendAbsTimecode, stream.getSrc(), outputStream, amfDataFC, chunkWorkBuffer, maxSendSize, cursor, false);
						bytesWritten += bytesSent;

						playlistCursor.setLastBroadcastTC(currentTimecodeAbs);
						playlistCursor.incDataPacketCount();
						
						sentCounts[4] += bytesSent;
						sentCounts[5]++;
						break;
					default:
						break;
				}
	
				writeResults.setLastTC(currentTimecodeAbs);
				
				// Reverse play moves the cursor backward; the sample reader was set to the same
				// direction above.
				if (direction < 0)
					cursor.movePrevSample();
				else
					cursor.moveNextSample();
			
				if (videoCanProcess)
				{
					if (maxTimecode==0 || playlistCursor.calcTCAdj(currentTimecodeAbs)>=maxTimecode)
						break;
				}
			}
		}		
		
		writeResults.setTotalSize(bytesWritten);
		
        return bytesWritten;
	}
	
	/**
	 * Writes one sample as an RTMP message split into chunks of at most maxSendSize bytes. The
	 * first chunk gets a full 12-byte header with the source id when the AMF channel is new,
	 * absolute timing is requested or the source changed; otherwise it gets an 8-byte delta
	 * header. Later chunks get only a continuation header. The return value counts the header and
	 * payload bytes written.
	 */
	protected int directOutput(int[] header, long currentSample, boolean sendAbsTimecode, int src, OutputStream outputStream, AMFObj amfObj, byte[] workBuf, int maxSendSize, H264Cursor cursor0, boolean discardData)
	{
		int totalBytesSent = 0;

		try
		{
			int headerSize = 0;
			long ts = (long)header[2]&0xFFFFFFFFL;
			int nsChannel = header[0];
			int extraSize0 = 0;
			
			byte[] buffer = null;
			int boffset = 0;
			int packetLength = 0;
			
			// The sample bytes come from the read-ahead chain; with no packet, the message carries
			// only the prefix bytes.
			H264ReadAheadPacket packet = getReadAheadPacket(nsChannel, currentSample);
			if (packet != null)
			{
				buffer = packet.getBuffer();
				boffset = packet.getBufferOffet();
				int sampleSize = (int)packet.getSize();
				
				// data samples starting with a zero byte are sent as type 15
				if (sampleSize > 0 && (nsChannel == 18 || nsChannel == 15) && buffer[boffset] == 0)
					nsChannel = 15;
				
				packetLength = sampleSize;
			}
			
			// Header-only mode keeps the prefix and drops the sample data.
			if (discardData)
				packetLength = 0;
			
			// The payload length without the prefix is stored back into the caller's header array;
			// writePackets later reads it from chunkHeaderValues[1].
			header[1] = packetLength;

			if (nsChannel == 8)
				extraSize0 = audioExtraSize;
			else if (nsChannel == 9)
				extraSize0 = 5;

			// The message length includes the prefix, so a 10000-byte video sample becomes 10005.
			packetLength += extraSize0;
			
		    int chunk = amfObj.getId();
		    
		    headerSize += 1;
		    workBuf[0] = (byte)(chunk&0xFF);
		
		    // An absolute timestamp needs a type 0 header, so sendAbsTimecode forces the 12-byte
		    // form just as a new channel does.
		    boolean isNew = amfObj.isNew() | sendAbsTimecode;
		    amfObj.setNew(false);
		    if (isNew || amfObj.getSrc()!=src)
		    {
		        // The message stream id goes in bytes 8 to 11, low byte first, as RTMP lays out
		        // that field.
		        workBuf[8] = (byte)(src&0xFF);
		        workBuf[9] = (byte)((src>>8)&0xFF);
		        workBuf[10] = (byte)((src>>16)&0xFF);
		        workBuf[11] = (byte)((src>>24)&0xFF);
		        amfObj.setSrc(src);
		        headerSize += 4;
				isNew = true;
		    }
		
		    // Bytes 4 to 6 hold the 24-bit message length and byte 7 the message type.
		    workBuf[4] = (byte)((packetLength>>16)&0xFF);
		    workBuf[5] = (byte)((packetLength>>8)&0xFF);
		    workBuf[6] = (byte)(packetLength&0xFF);
		    workBuf[7] = (byte)nsChannel;
		    amfObj.setSize(packetLength);
		    amfObj.setType(nsChannel);
		    
		    headerSize += 4;
		
		    // timecodes of 0xFFFFFF and above go into an extended timestamp
		    boolean isExtended = false;
	        // For example, 20000000 ms puts 0xFFFFFF in the header and 0x01312D00 in four extra
	        // bytes after it.
	        if (ts >= 16777215)
	        {
	        	workBuf[1] = (byte)0xFF;
	        	workBuf[2] = (byte)0xFF;
	        	workBuf[3] = (byte)0xFF;
	        	isExtended = true;
	        }
	        else    // write the absolute timecode
	        {
			    workBuf[1] = (byte)(0xFF&(ts>>16));
			    workBuf[2] = (byte)(0xFF&(ts>>8));
			    workBuf[3] = (byte)(0xFF&ts);
	        }
	        amfObj.setTimecode(ts);
	        headerSize += 3;
		
			if (AMFObj.AMFDEBUGHEADERSIZE)
			{
				String str = Base64.getChars("", 37 * 49)+headerSize;
				if (headerSize<=4)
					WMSLoggerFactory.getLogger(null).error(str);
				else
					WMSLoggerFactory.getLogger(null).info(str);
			}
		    
		    if (chunk>=64)
		    {
				// 64 <= chunk < 320 : encode as 2-byte
		    	// chunk>=320 : encode as 3-byte
		    	int chunkOffset = chunk-64;
		    	// Chunk 70 gives offset 6 in a 2-byte basic header; chunk 400 gives offset 336,
		    	// written as 80 then 1 in a 3-byte basic header. The format bits of the first byte
		    	// follow headerSize (0x40 for the 8-byte form, 0x00 for the 12-byte form), and the
		    	// low bits 0 or 1 flag the basic header length.
		    	int chunkHeaderSize = chunkOffset>255?3:2;
			    byte[] headerWrite = new byte[chunkHeaderSize];
		    	switch(headerSize)
		    	{
		    		case 1:
					    headerWrite[0] = (byte)(0xC0+(chunkHeaderSize-2));
		    			break;
		    		case 4:
					    headerWrite[0] = (byte)(0x80+(chunkHeaderSize-2));
		    			break;
		    		case 8:
					    headerWrite[0] = (byte)(0x40+(chunkHeaderSize-2));
		    			break;
		    		case 12:
					    headerWrite[0] = (byte)(0x00+(chunkHeaderSize-2));
		    			break;
		    		default:
		    			break;
		    	}
			    headerWrite[1] = (byte)(chunkOffset&0xFF);
			    if (chunkHeaderSize==3)
			    	headerWrite[2] = (byte)((chunkOffset>>8)&0xFF);
			    outputStream.write(headerWrite, 0, chunkHeaderSize);
			    // The rest of the message header comes from workBuf after its first byte, which
			    // the wider basic header replaces.
			    outputStream.write(workBuf, 1, headerSize-1);
			    totalBytesSent += headerSize+1;
		    }
		    else
		    {
		    	// With a small chunk id, the format bits are ORed into the id byte; the 12-byte
		    	// form keeps format 0 and needs no change.
		    	switch (headerSize)
		    	{
		    		case 1:
		    			workBuf[0] |= 0xC0;
		    			break;
		    		case 4:
		    			workBuf[0] |= 0x80;
		    			break;
		    		case 8:
		    			workBuf[0] |= 0x40;
		    			break;
		    		default:
		    			break;
		    	}
		    	
			    outputStream.write(workBuf, 0, headerSize);
			    totalBytesSent += headerSize;
		    }
		    
		    // The extended timestamp follows the message header and reuses workBuf's first four
		    // bytes, which have already been written.
		    if (isExtended)
		    {
			    // write this back into the work header buffer
			    workBuf[0] = (byte)(0xFF&(ts>>24));
			    workBuf[1] = (byte)(0xFF&(ts>>16));
			    workBuf[2] = (byte)(0xFF&(ts>>8));
			    workBuf[3] = (byte)(0xFF&ts);
			    
			    outputStream.write(workBuf, 0, 4);
			    totalBytesSent += 4;
		    }
		    
		    boolean isFirst = true;
		    
		    if (packetLength>0)
		    {
				int packetProcessed = 0;
			    
			    // With maxSendSize 4096, a 10005-byte message goes out in chunks of 4096, 4096 and
			    // 1813; the first chunk is the 5 prefix bytes plus 4091 sample bytes.
			    do
			    {
			    	// Each later chunk starts with a type 3 header for the same chunk id and
			    	// repeats the extended timestamp when one was used.
			    	if (packetProcessed>0)
			    	{
			    	    if (chunk >= 64)
			    	    {
			    	    	int chunkOffset = chunk-64;
				    		int chunkHeaderSize = chunkOffset>255?3:2;
						    workBuf[0] = (byte)(0xC0+(chunkHeaderSize-2));
						    workBuf[1] = (byte)(chunkOffset&0xFF);
						    if (chunkHeaderSize==3)
						    	workBuf[2] = (byte)((chunkOffset>>8)&0xFF);
						    
						    outputStream.write(workBuf, 0, chunkHeaderSize);
							totalBytesSent += chunkHeaderSize;
			    	    }
				    	else
				    	{
				    		workBuf[0] = (byte)((chunk&0xFF)|0xC0);
				    		outputStream.write(workBuf, 0, 1);

				    		totalBytesSent += 1;
				    	}

				    	if (isExtended)
				    	{
					    	// write this back into the workBuf
					    	workBuf[0] = (byte)(0xFF&(ts>>24));
					    	workBuf[1] = (byte)(0xFF&(ts>>16));
					    	workBuf[2] = (byte)(0xFF&(ts>>8));
					    	workBuf[3] = (byte)(0xFF&ts);
					    	
				    		outputStream.write(workBuf, 0, 4);

				    		totalBytesSent += 4;
				    	}
			    	}
			    	
			    	int chunkSize = packetLength-packetProcessed;
			    	if (chunkSize > maxSendSize)
			    		chunkSize = maxSendSize;
			    	
			    	try
			    	{
			    		if (extraSize0>0 && isFirst)
			    		{
			    			// The prefix is the first byte, then 0x01, then for video a 24-bit
			    			// composition offset in ms from the cursor's CTTS. A 1-byte audio
			    			// prefix writes only the first byte.
			    			workBuf[0] = getFirstByte(cursor0);
			    			workBuf[1] = (byte)0x01;
			    			
			    			if (extraSize0 >= 5 && cursor0.getCurrentType()==9)
			    			{
			    				int delay = cursor0.getCTTSMillis();
			    				workBuf[2] = (byte)((delay>>16)&0xFF);
			    				workBuf[3] = (byte)((delay>>8)&0xFF);
			    				workBuf[4] = (byte)(delay&0xFF);
			    			}
			    			outputStream.write(workBuf, 0, extraSize0);
			    		}
			    		
				    	if (buffer != null)
				    	{
				    		// Only the first chunk is shortened by the prefix, so the sample bytes
				    		// exactly fill packetLength in total.
				    		int copyChunkSize = isFirst?chunkSize-extraSize0:chunkSize;
				    		
				    		outputStream.write(buffer, boffset, copyChunkSize);
				    		
				    		boffset += copyChunkSize;
				    	}
				    	
				    	isFirst = false;
			    	}
			    	catch (Exception e)
			    	{
			    		WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.toString(49 - -45, "")+e.toString());
			    		e.printStackTrace();
			    	}
			    	
			    	// A write failure inside a chunk is logged and the loop still advances, so the
			    	// byte count assumes the chunk was sent.
			    	totalBytesSent += chunkSize;
			    	
		    		packetProcessed += chunkSize;
			    }
			    while(packetProcessed != packetLength);
		    }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.getChars("", 15 * 59)+e.toString());
			e.printStackTrace();
		}

		return totalBytesSent;
	}
	
	/**
	 * Same chunked RTMP writer as directOutput, but the payload is the caller's chunkData with
	 * header[1] as its length and no prefix added. It carries configs, enhanced commands and empty
	 * frames.
	 */
	protected int directOutputBuf(int[] header, boolean sendAbsTimecode, int src, OutputStream outputStream, AMFObj amfObj, byte[] workBuf, int maxSendSize, byte[] chunkData)
	{
		int totalBytesSent = 0;

		try
		{
			int headerSize = 0;
			long ts = (long)header[2]&0xFFFFFFFFL;
			int packetLength = header[1];
			int nsChannel = header[0];
			
			// The offset into chunkData advances by each chunk's size.
			int boffset = 0;
			
		    int chunk = amfObj.getId();
		    
		    headerSize += 1;
		    workBuf[0] = (byte)(chunk&0xFF);
		
		    boolean isNew = amfObj.isNew() | sendAbsTimecode;
		    amfObj.setNew(false);
		    if (isNew || amfObj.getSrc()!=src)
		    {
		        workBuf[8] = (byte)(src&0xFF);
		        workBuf[9] = (byte)((src>>8)&0xFF);
		        workBuf[10] = (byte)((src>>16)&0xFF);
		        workBuf[11] = (byte)((src>>24)&0xFF);
		        amfObj.setSrc(src);
		        headerSize += 4;
				isNew = true;
		    }
		
		    workBuf[4] = (byte)((packetLength>>16)&0xFF);
		    workBuf[5] = (byte)((packetLength>>8)&0xFF);
		    workBuf[6] = (byte)(packetLength&0xFF);
		    workBuf[7] = (byte)nsChannel;
		    amfObj.setSize(packetLength);
		    amfObj.setType(nsChannel);
		    
		    headerSize += 4;
		
		    // timecodes of 0xFFFFFF and above go into an extended timestamp
		    boolean isExtended = false;
	        if (ts >= 16777215)
	        {
	        	workBuf[1] = (byte)0xFF;
	        	workBuf[2] = (byte)0xFF;
	        	workBuf[3] = (byte)0xFF;
	        	isExtended = true;
	        }
	        else    // write the absolute timecode
	        {
			    workBuf[1] = (byte)(0xFF&(ts>>16));
			    workBuf[2] = (byte)(0xFF&(ts>>8));
			    workBuf[3] = (byte)(0xFF&ts);
	        }
	        amfObj.setTimecode(ts);
	        headerSize += 3;
		
			if (AMFObj.AMFDEBUGHEADERSIZE)
			{
				String str = FileChunk.toString(946 / 161, "")+headerSize;
				if (headerSize<=4)
					WMSLoggerFactory.getLogger(null).error(str);
				else
					WMSLoggerFactory.getLogger(null).info(str);
			}
		    
		    if (chunk>=64)
		    {
				// 64 <= chunk < 320 : encode as 2-byte
		    	// chunk>=320 : encode as 3-byte
		    	int chunkOffset = chunk-64;
		    	int chunkHeaderSize = chunkOffset>255?3:2;
			    byte[] headerWrite = new byte[chunkHeaderSize];
		    	switch(headerSize)
		    	{
		    		case 1:
					    headerWrite[0] = (byte)(0xC0+(chunkHeaderSize-2));
		    			break;
		    		case 4:
					    headerWrite[0] = (byte)(0x80+(chunkHeaderSize-2));
		    			break;
		    		case 8:
					    headerWrite[0] = (byte)(0x40+(chunkHeaderSize-2));
		    			break;
		    		case 12:
					    headerWrite[0] = (byte)(0x00+(chunkHeaderSize-2));
		    			break;
		    		default:
		    			break;
		    	}
			    headerWrite[1] = (byte)(chunkOffset&0xFF);
			    if (chunkHeaderSize==3)
			    	headerWrite[2] = (byte)((chunkOffset>>8)&0xFF);
			    outputStream.write(headerWrite, 0, chunkHeaderSize);
			    outputStream.write(workBuf, 1, headerSize-1);
			    totalBytesSent += headerSize+1;
		    }
		    else
		    {
		    	switch (headerSize)
		    	{
		    		case 1:
		    			workBuf[0] |= 0xC0;
		    			break;
		    		case 4:
		    			workBuf[0] |= 0x80;
		    			break;
		    		case 8:
		    			workBuf[0] |= 0x40;
		    			break;
		    		default:
		    			break;
		    	}
		    	
			    outputStream.write(workBuf, 0, headerSize);
			    totalBytesSent += headerSize;
		    }
		    
		    if (isExtended)
		    {
			    // write this back into the work header buffer
			    workBuf[0] = (byte)(0xFF&(ts>>24));
			    workBuf[1] = (byte)(0xFF&(ts>>16));
			    workBuf[2] = (byte)(0xFF&(ts>>8));
			    workBuf[3] = (byte)(0xFF&ts);
			    
			    outputStream.write(workBuf, 0, 4);
			    totalBytesSent += 4;
		    }
		    
		    if (packetLength>0)
		    {
				int packetProcessed = 0;
			    
			    do
			    {
			    	if (packetProcessed>0)
			    	{
			    	    if (chunk >= 64)
			    	    {
			    	    	int chunkOffset = chunk-64;
				    		int chunkHeaderSize = chunkOffset>255?3:2;
						    workBuf[0] = (byte)(0xC0+(chunkHeaderSize-2));
						    workBuf[1] = (byte)(chunkOffset&0xFF);
						    if (chunkHeaderSize==3)
						    	workBuf[2] = (byte)((chunkOffset>>8)&0xFF);
						    
						    outputStream.write(workBuf, 0, chunkHeaderSize);
							totalBytesSent += chunkHeaderSize;
			    	    }
				    	else
				    	{
				    		workBuf[0] = (byte)((chunk&0xFF)|0xC0);
				    		outputStream.write(workBuf, 0, 1);

				    		totalBytesSent += 1;
				    	}

				    	if (isExtended)
				    	{
					    	// write this back into the workBuf
					    	workBuf[0] = (byte)(0xFF&(ts>>24));
					    	workBuf[1] = (byte)(0xFF&(ts>>16));
					    	workBuf[2] = (byte)(0xFF&(ts>>8));
					    	workBuf[3] = (byte)(0xFF&ts);
					    	
				    		outputStream.write(workBuf, 0, 4);

				    		totalBytesSent += 4;
				    	}
			    	}
			    	
			    	int chunkSize = packetLength-packetProcessed;
			    	if (chunkSize > maxSendSize)
			    		chunkSize = maxSendSize;
			    	
			    	try
			    	{
			    		outputStream.write(chunkData, boffset, chunkSize);
			    	}
			    	catch (Exception ex)
			    	{
						WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.getChars("", 121 - 45)+ex.toString());
			    	}
			    	
			    	boffset += chunkSize;
			    	totalBytesSent += chunkSize;
			    	
		    		packetProcessed += chunkSize;
			    }
			    while(packetProcessed != packetLength);
		    }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.getChars("", 2 - -16)+e.toString());
			e.printStackTrace();
		}

		return totalBytesSent;
	}
	
	/**
	 * Diagnostic walk over every sample with a fresh type-1 cursor. It logs each sample whose size
	 * is zero or less, or at least threshold, and then logs a count. The count is incremented
	 * after the end check, so it is one less than the number of samples visited. Requires a
	 * successful open.
	 */
	public void debugPackets(int threshold)
	{
		WMSLogger tlog = WMSLoggerFactory.getLogger(MediaReaderH264.class);
		
		QTAtomtrak videoTrack = container.getMoovAtom().getVideoTrack(trackIndexVideo);
		QTAtomtrak audioTrack = container.getMoovAtom().getAudioTrack(trackIndexAudio);
		QTAtomtrak dataTrack = container.getMoovAtom().getDataTrack(trackIndexData);

		H264Cursor cursor = new H264Cursor(videoTrack, audioTrack, dataTrack, 1);
		
		int packetCount = 0;
		while(true)
		{
			int packetSize = (int)cursor.getSize();
			cursor.getTimeMillis();
			
			if (packetSize<=0 || packetSize>=threshold)
				tlog.info(Base64.getChars("", 51 * 41)+packetSize+""+threshold);

			cursor.moveNextSample();
			if (cursor.isAtEnd())
				break;
			packetCount++;
		}
		tlog.info(FileChunk.toString(348 / 85, "")+packetCount);
	}
		
	/**
	 * Plans the next block of samples to read. It places the planning cursor where the previous
	 * request ended, or at the playback cursor when there is none, and collects samples until
	 * their total size passes readAheadSize or the cursor ends. The request then goes to the
	 * virtual host's IO scheduler. With 65536 and samples of 30000, 30000 and 10000 bytes, the
	 * third sample is still included because the check follows it, giving 70000 bytes. Returns
	 * null when nothing is left.
	 */
	protected H264ReadAheadRequest tiggerNextReadAhead(H264ReadAheadRequest lastReadAheadRequest)
	{
		H264ReadAheadRequest request = null;
		
		QTAtomtrak videoTrack = container.getMoovAtom().getVideoTrack(trackIndexVideo);
		QTAtomtrak audioTrack = container.getMoovAtom().getAudioTrack(trackIndexAudio);
		QTAtomtrak dataTrack = container.getMoovAtom().getDataTrack(trackIndexData);
		
		if (cursorReadAhead == null)
			cursorReadAhead = new H264Cursor(videoTrack, audioTrack, dataTrack);

		if (lastReadAheadRequest != null)
			cursorReadAhead.setCurrentPosition(lastReadAheadRequest.getCursorPosition());
		else
			cursorReadAhead.setCurrentPosition(cursor.getCurrentPosition());

		if (cursorReadAhead.isAtEnd())
			return request;
		
		// Recycled requests are cleared first; the data track and conversion hook are set only on
		// new requests.
		if (readAheadCache.size()>0)
		{
			request = readAheadCache.remove(0);
			request.clear();
		}
		else
		{
			request = new H264ReadAheadRequest();
			request.setDataTrack(dataTrack);
			request.setDataDataToAMFHandler(dataDataToAMFHandler);
		}
		
		request.setFileStream(videoFileStream);
		request.setReadAheadTrigger(readAheadTrigger);

		long workBufferSize = 0;
		do
		{
			long sampleSize = cursorReadAhead.getSize();
			workBufferSize += sampleSize;

			int packetType = cursorReadAhead.getCurrentType();
			long currSample = cursorReadAhead.getSample();
			long fileLoc = cursorReadAhead.getFileLoc();
			long sampleDesc = cursorReadAhead.getSampleDesc();
			
			request.addPacket(packetType, currSample, fileLoc, sampleSize, sampleDesc);
			
			cursorReadAhead.moveNextSample();
		} while(workBufferSize<=readAheadSize && !cursorReadAhead.isAtEnd());

		if (request != null)
		{
			// The end position is stored so that the following request continues from it.
			request.setCursorPosition(cursorReadAhead.getCurrentPosition());
			
			// Without a stream, the request is returned unscheduled.
			if (stream != null)
				stream.getStreams().getVHost().getIOScheduler().executeRaw(request);
		}
		
		return request;
	}
	
	
	/**
	 * Finds the bytes for a sample by trying, in order, the current request, the queued next
	 * request, then a fresh request started at the playback cursor, blocking on each until its
	 * read completes. Requests that do not hold the sample are dropped or cached. Once a found
	 * packet lies past its request's trigger point, the next request is started early so its read
	 * overlaps playback.
	 */
	protected H264ReadAheadPacket getReadAheadPacket(int packetType, long currentSample)
	{
		H264ReadAheadPacket packet = null;

		// The loop body runs once; break only serves to leave early once a packet is found.
		while(true)
		{
			
			if (currReadAhead != null)
			{
				currReadAhead.waitForComplete();
				packet = currReadAhead.getReadAheadPacket(packetType, currentSample);
				if (packet != null)
					break;
				if (cacheReadAhead)
					readAheadCache.add(currReadAhead);
				currReadAhead = null;
			}
			
			currReadAhead = nextReadAhead;
			nextReadAhead = null;

			if (currReadAhead != null)
			{
				currReadAhead.waitForComplete();
				packet = currReadAhead.getReadAheadPacket(packetType, currentSample);
				if (packet != null)
					break;
				if (cacheReadAhead)
					readAheadCache.add(currReadAhead);
				currReadAhead = null;
			}
				
			currReadAhead = tiggerNextReadAhead(null);
			if (currReadAhead != null)
			{
				currReadAhead.waitForComplete();
				packet = currReadAhead.getReadAheadPacket(packetType, currentSample);
				if (packet != null)
					break;
				if (cacheReadAhead)
					readAheadCache.add(currReadAhead);
				currReadAhead = null;
			}
			break;
		}
		
		if (packet != null)
		{
			if (nextReadAhead == null && packet.isAfterTrigger)
			{
				nextReadAhead = tiggerNextReadAhead(currReadAhead);
			}
		}
		
		return packet;
	}
	
	/**
	 * Variant that builds AMFPacket objects into amfList instead of writing chunks, and stamps
	 * each with its absolute time rather than a delta. It follows the same skip rules, except that
	 * audio config is added only when audioCodec is 10 and the sample description is updated only
	 * after a config packet is actually built. With no maxTimecode it ends after a video frame or
	 * more than 20 packets; a missing cursor also ends it.
	 */
	public int writePackets(List<AMFPacket> amfList, PlaylistCursor playlistCursor, PlaylistWriteControl callbackObj, PlaylistReaderWriteResults writeResults, long[] sentCounts, FastPlaySettings fastPlaySettings)
	{
		int totalBytesWritten = 0;
		boolean videoCanProcess = false;
        long maxTimecode = callbackObj.getMaxTC();
        
		videoFileStream.setDirecton(1);
		
		int packetCount = 0;
		
		while(true)
		{
			synchronized(lock)
			{
				if (playlistCursor.isBreakLoop() || cursor == null)
					break;

				if (cursor.isAtEnd())
				{
					writeResults.setHitEnd(true);
					break;
				}
                
				chunkHeaderValues[2] = (int)cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
	
				long currSample = cursor.getSample();
				long sampleDesc = getSampleDesc(cursor, currSample, chunkHeaderValues[0]);
	
				long currentTimecodeAbs = (long)chunkHeaderValues[2]&0xFFFFFFFFL;
				
				if (maxTimecode>0 && currentTimecodeAbs>=maxTimecode)
					break;
				
				switch (chunkHeaderValues[0])
				{
					case 8:
						{
							if (!stream.isReceiveAudio() || callbackObj.isSkipAudio() || callbackObj.isAudioFilter())
								break;

							playlistCursor.setLastAudioTC(currentTimecodeAbs);
							playlistCursor.incAudioPacketCount();

                            // Only audioCodec 10 carries an audio config, so once readMetadata
                            // switches to 2, no config packet is made.
                            if (audioCodec == 10)
                            {
                                if (sampleDesc != playlistCursor.getAudioSampleDesc())
                                {
                                	byte[] codecConfig = getAudioCodecConfig(sampleDesc);
                                	if (!playlistCursor.compareAndSetAudioCodecConfig(codecConfig))
                                	{
	                                	AMFPacket amfPacket = buildAudioTrakPacket(chunkHeaderValues[2], codecConfig);
	                                	if (amfPacket != null)
	                                	{
	                                		amfPacket.setAbsTimecode(currentTimecodeAbs);
	                                		amfList.add(amfPacket);
	                                		
	            							packetCount++;
	                                		totalBytesWritten += amfPacket.getSize();
	                    			        
	                    			        sentCounts[0] += amfPacket.getSize();
	                    			        sentCounts[1]++;
	                    			        
	                                        playlistCursor.setAudioSampleDesc(sampleDesc);
	                                	}
                                	}
                                }
                            }
                            
							AMFPacket amfPacket = getFramePacket(chunkHeaderValues, currSample);
							if (amfPacket != null)
							{
								amfPacket.setAbsTimecode(currentTimecodeAbs);
								amfList.add(amfPacket);
								
								packetCount++;
								totalBytesWritten += amfPacket.getSize();
								writeResults.incAudioPackets();
		                        videoCanProcess = false;
						        
						        sentCounts[0] += amfPacket.getSize();
						        sentCounts[1]++;
							}
						}
						break;
					case 9:
						{
							if (!stream.isReceiveVideo())
								break;
							
							if (playlistCursor.isWaitForKeyFrame())
							{
								if (FLVUtils.getFrameType(chunkHeaderValues[3]) != 1)
									break;
								
								playlistCursor.setWaitForKeyFrame(false);
							}
	
							boolean testFrame = callbackObj.testVideoFrame(chunkHeaderValues[3]);
							
							if (testFrame)
							{
								if (sampleDesc != playlistCursor.getVideoSampleDesc())
								{
									byte[] sndHdr = getVideoCodecConfig(sampleDesc);
									
									if (!playlistCursor.compareAndSetVideoCodecConfig(sndHdr))
									{
										AMFPacket amfPacket = buildVideoTrakPacket(chunkHeaderValues[2], sndHdr);
										if (amfPacket != null)
										{
											amfPacket.setAbsTimecode(currentTimecodeAbs);
			                                amfList.add(amfPacket);
	
			                                packetCount++;
	                                		totalBytesWritten += amfPacket.getSize();
	                                		writeResults.incVideoPackets();
				                            
	                    			        sentCounts[2] += amfPacket.getSize();
	                    			        sentCounts[3]++;
											
				                            playlistCursor.setVideoSampleDesc(sampleDesc);
										}
									}
								}
			                                
								playlistCursor.setLastVideoTC(currentTimecodeAbs);
								playlistCursor.incVideoPacketCount();
								
								AMFPacket amfPacket = getFramePacket(chunkHeaderValues, currSample);
								if (amfPacket != null)
								{
									amfPacket.setAbsTimecode(currentTimecodeAbs);
									amfList.add(amfPacket);
									
									packetCount++;
									totalBytesWritten += amfPacket.getSize();
				                    videoCanProcess = true;
									writeResults.incVideoPackets();
					                
						            sentCounts[2] += amfPacket.getSize();
						            sentCounts[3]++;
								}
							}
							else
							{
								// Rejected frames are tallied in sentCounts[6] and [7] with the
								// previous message's length.
								sentCounts[6] += chunkHeaderValues[1];
								sentCounts[7]++;
							}
						}
						break;
					case 15:
					case 18:
						if (onMetadataSample>=0 && (currSample==onMetadataSample))
							break;
						
						playlistCursor.incDataPacketCount();
						
						AMFPacket amfPacket = getFramePacket(chunkHeaderValues, currSample);
						if (amfPacket != null)
						{
							amfPacket.setAbsTimecode(currentTimecodeAbs);
							amfList.add(amfPacket);
							
							packetCount++;
							totalBytesWritten += amfPacket.getSize();
							writeResults.incDataPackets();
							videoCanProcess = false;
							
					        sentCounts[4] += amfPacket.getSize();
					        sentCounts[5]++;
						}
						break;
					default:
						break;
				}
		
				writeResults.setLastTC(currentTimecodeAbs);
				
				cursor.moveNextSample();
				
				if (maxTimecode==0)
				{
					if (videoCanProcess || packetCount>20)
						break;
				}
				else
				{
					if (currentTimecodeAbs >= maxTimecode)
						break;						
				}
			}
		}
		
		writeResults.setTotalSize(totalBytesWritten);
		
        return totalBytesWritten;
	}


	/**
	 * AMFPacket form of sendVideoTrakData: 0x17, packet type 0 and a zero composition time, then
	 * the avcC bytes after the 5-byte prefix. A null config gives null, and callers set the
	 * packet's time with setAbsTimecode.
	 */
	private final AMFPacket buildVideoTrakPacket(int timecode, byte[] sndHdr)
	{
		AMFPacket packet = null;
		if (sndHdr != null)
		{
			packet = new AMFPacket(9, 0, sndHdr.length+5);

			byte[] data = packet.getData();
			data[0] = 0x17;
			data[1] = 0;
			data[2] = 0;
			data[3] = 0;
			data[4] = 0;
			
			packet.addDataEx(sndHdr, 0, 5, sndHdr.length);
		}
		
		return packet;
	}
	
	/**
	 * Audio counterpart: 0xAF, packet type 0, then the config, so a 2-byte config gives a 4-byte
	 * packet.
	 */
	private final AMFPacket buildAudioTrakPacket(int timecode, byte[] sndHdr)
	{
		AMFPacket packet = null;
		if (sndHdr != null)
		{
			packet = new AMFPacket(8, 0, sndHdr.length+2);

			byte[] data = packet.getData();
			data[0] = (byte)0xAF;
			data[1] = 0;
			
			packet.addDataEx(sndHdr, 0, 2, sndHdr.length);
		}
		
		return packet;
	}
	
	
	/**
	 * Copies one sample from the read-ahead chain into a new AMFPacket after a prefix. The prefix
	 * is 5 bytes for video (first byte, 0x01, 24-bit composition offset), audioExtraSize bytes for
	 * audio and none for data. Returns null for a zero-length or unavailable sample. The first
	 * byte comes from chunkHeaderValues[3] and the offset from the playback cursor, so it must be
	 * called for the cursor's current sample.
	 */
	protected AMFPacket getFramePacket(int[] header, long currentSample)
	{
		AMFPacket packet = null;

		try
		{
			int packetLength = 0;
			int packetType = header[0];
			
			H264ReadAheadPacket packet0 = getReadAheadPacket(packetType, currentSample);
			if (packet0 != null)
			{
				packetLength = (int)packet0.getSize();
			}
			
			if (packetLength > 0)
			{
				int extraSize0 = 5;
				if (packetType == 8)
					extraSize0 = audioExtraSize;
				else if (packetType == 18 || packetType == 15)
					extraSize0 = 0;

				packet = new AMFPacket(header[0], 0, packetLength+extraSize0);
				
				byte[] data = packet.getData();
				
				data[0] = (byte)chunkHeaderValues[3];

				if (extraSize0>1)
					data[1] = 0x01;
				
				if (extraSize0==5)
				{
					int delay = cursor.getCTTSMillis();
					data[2] = (byte)((delay>>16)&0xFF);
					data[3] = (byte)((delay>>8)&0xFF);
					data[4] = (byte)(delay&0xFF);
				}
	
				byte[] buffer = null;
	            int boffset = 0;
	
	            if (packet0 != null)
	            {
	                buffer = packet0.getBuffer();
	                boffset = packet0.boffset;
	            }
				
				packet.addDataEx(buffer, boffset, extraSize0, packetLength);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.getChars("", 27 * 43)+e.toString());
			e.printStackTrace();
		}

		return packet;
	}
	
	public int getTrackIndexVideo()
	{
		return trackIndexVideo;
	}

	public void setTrackIndexVideo(int trackIndex)
	{
		this.trackIndexVideo = trackIndex;
	}

	public int getTrackIndexAudio()
	{
		return trackIndexAudio;
	}

	public void setTrackIndexAudio(int trackIndex)
	{
		this.trackIndexAudio = trackIndex;
	}

	public int getTrackIndexData()
	{
		return trackIndexData;
	}

	public void setTrackIndexData(int trackIndex)
	{
		this.trackIndexData = trackIndex;
	}

	/**
	 * Track counts are 0 before open.
	 */
	public int getTrackCountVideo()
	{
		int count = 0;
		if (container != null)
			count = container.getMoovAtom().getVideoTrackCount();
		return count;
	}

	public int getTrackCountAudio()
	{
		int count = 0;
		if (container != null)
			count = container.getMoovAtom().getAudioTrackCount();
		return count;
	}

	public int getTrackCountData()
	{
		int count = 0;
		if (container != null)
			count = container.getMoovAtom().getDataTrackCount();
		return count;
	}

	/**
	 * Language strings come from the moov atom and stay empty before open.
	 */
	public String getTrackLanguageAudio(int trackIndex)
	{
		String language = "";
		if (container != null)
			language = container.getMoovAtom().getAudioTrackLanguage(trackIndex);
		return language;
	}
	
	public String getTrackLanguageData(int trackIndex)
	{
		String language = "";
		if (container != null)
			language = container.getMoovAtom().getDataTrackLanguage(trackIndex);
		return language;
	}

	
	/**
	 * The track id comes from the track header of the indexed track of that kind; it is -1 when
	 * closed or missing.
	 */
	public long getTrackDataTrackId(int trackIndex)
	{
		long trackId = -1;
		if (container != null)
		{
			QTAtomtrak trackAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackIndex);
			if (trackAtom != null)
				trackId = trackAtom.getTkhdAtom().getTrackId();
		}
		return trackId;
	}
	
	public long getTrackAudioTrackId(int trackIndex)
	{
		long trackId = -1;
		if (container != null)
		{
			QTAtomtrak trackAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackIndex);
			if (trackAtom != null)
				trackId = trackAtom.getTkhdAtom().getTrackId();
		}
		return trackId;
	}

	/**
	 * Track atoms are looked up by media-information type and index; the result is null before
	 * open.
	 */
	public QTAtomtrak getTrackDataAtom(int trackIndex)
	{
		QTAtomtrak trackAtom = null;
		if (container != null)
		{
			trackAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackIndex);
		}
		return trackAtom;
	}

	public QTAtomtrak getTrackAudioAtom(int trackIndex)
	{
		QTAtomtrak trackAtom = null;
		if (container != null)
		{
			trackAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackIndex);
		}
		return trackAtom;
	}

	
	public QTAtomtrak getTrackVideoAtom(int trackIndex)
	{
		QTAtomtrak trackAtom = null;
		if (container != null)
		{
			trackAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
		}
		return trackAtom;
	}

	
	public long getTrackVideoTrackId(int trackIndex)
	{
		long trackId = -1;
		if (container != null)
		{
			QTAtomtrak trackAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if (trackAtom != null)
				trackId = trackAtom.getTkhdAtom().getTrackId();
		}
		return trackId;
	}
	
	/**
	 * Width and height come from the track header and are -1 when unavailable.
	 */
	public long getTrackVideoWidth(int trackIndex)
	{
		long width = -1;
		if (container != null)
		{
			QTAtomtrak trackAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if (trackAtom != null)
				width = trackAtom.getTkhdAtom().getTrackWidth();
		}
		return width;
	}

	public long getTrackVideoHeight(int trackIndex)
	{
		long height = -1;
		if (container != null)
		{
			QTAtomtrak trackAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if (trackAtom != null)
				height = trackAtom.getTkhdAtom().getTrackHeight();
		}
		return height;
	}
	
	public String getTrackDataCharSet()
	{
		return trackDataCharSet;
	}

	/**
	 * Charset that dataDataToAMF uses to decode text samples.
	 */
	public void setTrackDataCharSet(String trackDataCharSet)
	{
		this.trackDataCharSet = trackDataCharSet;
	}
	
	/**
	 * Converts a sample from a data track of type 2 into a serialized AMF list of a name string
	 * and an object holding fixed keys, the track index and the language. The sample starts with a
	 * 16-bit length; when it is positive and fits the rest of the sample, the text after it is
	 * decoded with trackDataCharSet, so a 12-byte sample with length 10 decodes bytes 2 to 11.
	 * Other track types return null, and a failed decode leaves an empty string.
	 */
	public byte[] dataDataToAMF(QTAtomtrak trak, byte[] buf, int boffset, int sampleSize)
	{
		byte[] data = null;
		AMFDataList onMetadata = null;
		
		QTAtomstbl stbl = trak == null?null:trak.getMdiaAtom().getMinfAtom().getStblAtom();
		if (stbl != null)
		{
			if (stbl.getDataTrackType() == 2)
			{
				onMetadata = new AMFDataList();
				AMFDataObj info = new AMFDataObj();
				onMetadata.add(new AMFDataItem(FileChunk.toString(10 + 2, "")));
				onMetadata.add(info);
				String trackLang = trak.getLanguageStr();
				info.put(FileChunk.toString(235 / 78, ""), new AMFDataItem(""));
				info.put(FileChunk.toString(460 / 72, ""), new AMFDataItem(trak.getTrackIndex()));
				info.put(Base64.getChars("", 542 / 132), new AMFDataItem(trackLang));
				if (sampleSize>=2)
				{
					int pos = 0;
					int l = BufferUtils.byteArrayToInt(buf, boffset, 2);
					pos += 2;
					if (l>0 && l<=(sampleSize-pos))
					{
						String str = "";
						try
						{
							str = new String(buf, boffset+pos, sampleSize-pos, trackDataCharSet);
						}
						catch (Exception e)
						{
						}
						
						info.put(Base64.getChars("", -21 + 100), new AMFDataItem(str));
					}
				}
			}
		}
		if (onMetadata != null)
			data = onMetadata.serialize(0);
		return data;
	}

	/**
	 * The cursor type only affects cursors built by later open calls.
	 */
	public int getCursorType()
	{
		return cursorType;
	}

	public void setCursorType(int cursorType)
	{
		this.cursorType = cursorType;
	}
}
