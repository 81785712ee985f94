/*
 * Reads an MP3 file through a random-access reader chosen by class name and turns its frames into
 * audio packets for a media stream. init builds the reader and a read-ahead wrapper around it.
 * open decodes the first frame to fix sample rate, frame length, stream bounds and duration,
 * collects ID3 tags and duration as serialized AMF metadata, and derives the one-byte audio
 * header. seek maps a time to a byte offset at a frame sync, setStreamPosition applies that
 * offset, and writePackets then pulls frames one by one, either writing chunked packets to an
 * output stream or collecting AMFPacket objects. setMediaReaderItem and setProperties must run
 * before init, and open before any write, because later steps read the state these calls set.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import org.farng.mp3.AbstractMP3FragmentBody;
import org.farng.mp3.MP3File;
import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2Frame;

/**
 * Stateful reader for one MP3 source; a single instance holds the open reader, decoder and timing
 * counters, so each playback needs its own instance.
 */
public class MediaReaderMP3 implements IMediaReader
{
	/**
	 * Number of bytes seek reads at the estimated offset when it searches for the next frame sync;
	 * near the end of the file it reads less.
	 */
	public static final int SYNCBLOCKSIZE = 10240;
	
	/**
	 * Underlying reader created by RandomAccessReaderFactory in init; seek, getDuration and
	 * decodeID3V2Tags open their own separate instances so that this one's position is left alone.
	 */
	protected IRandomAccessReader  fileStream         = null;
	/**
	 * Read-ahead wrapper over fileStream that the decoder reads from, so the bitstream's position
	 * is the wrapper's position.
	 */
	protected ScheduledRandomAccessReaderWrapper fileReader = null;
	/**
	 * Frame decoder over fileReader; null until open succeeds and again after close, and
	 * writePackets reports the end when it is null.
	 */
	protected Bitstream         bitstream         = null;

	// Error reporting
	protected boolean           errorReported     = false;

	// Locking
	protected IMediaStream      stream            = null;
	/**
	 * Monitor for decoder access; init replaces it with the stream object when a stream is given,
	 * so this reader and the stream serialize on the same lock.
	 */
	protected Object            lock              = new Object();

	// The reader type name
	protected String            mediaReaderType   = Base64.getChars("",-7-(-16));

   // The reader handles files with the following extensions
   protected String            mediaReaderExt    = Base64.getChars("",25-(-48));
   
   // byte arrays used to build the packet headers
   protected byte[]           syncHeader         = new byte[4];
   /**
    * The single audio header byte placed before every frame; readMetadata recomputes it from
    * channels and sample rate.
    */
   protected byte[]           packetHeader       = new byte[1];
   /**
    * Scratch space for the packet header: byte 0 chunk id and format bits, bytes 1 to 3 timecode,
    * 4 to 6 size, 7 type and 8 to 11 the source id; it is also reused for extended timecodes.
    */
   protected byte[]           workBuffer         = new byte[12];

	// Audio specific header parameters
   protected MediaReaderItem		mediaReaderItem		= null;
	/**
	 * Frame parameters below are filled by readMetadata from the first decoded frame and zeroed by
	 * close.
	 */
	protected MediaReaderMP3NodeData    nodeData          = null;
	protected int               frequency         = 0;
	protected int               bitrate           = 0;
	protected int               samplesPerFrame   = 0;
	/**
	 * Bytes of audio between the leading header area and the trailing tag area: file length minus
	 * headerOffset minus tailOffset.
	 */
	protected long              streamSize        = 0;
	protected long              headerOffset      = 0;
	protected long              tailOffset        = 0;
	protected long              maxFrames         = 0;
	/**
	 * Duration in milliseconds; -1 means not yet computed, which makes getDuration scan the file
	 * itself, and a value of 0 or less makes both writePackets methods report the end at once.
	 */
	protected long              duration          = -1;
	protected long              length            = 0;
	protected int               channels          = 0;
	protected int               layers            = 3;
	/**
	 * List of ByteBuffers, each holding one serialized AMF name-and-object pair: the tag packet
	 * from decodeID3V2Tags and then the duration packet.
	 */
	protected List              metaData          = null;

	// Reader options
	protected boolean           justID3Tags       = false;
	/**
	 * When false, readMetadata skips decodeID3V2Tags and only the duration metadata is built.
	 */
	protected boolean           readID3Tags       = true;
	protected boolean           readAttachedPictures = true;
	protected String            basePath          = "";				// Path to the file
	protected String            mediaName         = "";				// Name of the file to load and play
	protected String            mediaExtension    = FileChunk.toString(1040/238,""); // Media Extension
	/**
	 * Running sample count of the next frame to send; writePackets advances it by samplesPerFrame
	 * per frame and setStreamPosition overwrites it.
	 */
	protected long              currentSample     = 0;					// The current sample to be read
	/**
	 * Set after the first invalid-frame error is logged so later ones are not logged again for
	 * this reader.
	 */
	protected boolean           bitrateErrorSent  = false;
	protected int 				readAheadSize		= 16384;
	/**
	 * Defaults to half the read-ahead size; setProperties recomputes it the same way before
	 * applying its own override.
	 */
	protected int 				readAheadTrigger	= readAheadSize / 2;
	protected String 			randomAccessReaderClass = Base64.getChars("",6+(52));
	
	protected IApplicationInstance appInstance = null;
	
	/**
	 * When true and the file is not VBR, duration is recalculated from the average measured frame
	 * length instead of the header's frame-count estimate.
	 */
	protected boolean calculateMoreAccurateFrameSize = false;
	/**
	 * Number of measured frame gaps after which the averaging loop stops; the loop counts one more
	 * than this before breaking.
	 */
	protected int calculateMoreAccurateFrameWindow = 100;
	protected boolean isVBR = false;
	
	protected long saveLastAudioPos = 0;
	protected int saveLastAudioSize = 0;

	protected Header header = null;
	
	/**
	 * Attached pictures from ID3v2 frames keyed by picture type, so a later picture of the same
	 * type replaces an earlier one.
	 */
	protected Map<Integer, ID3V2FrameAttachedPicture> attachedPictures = new HashMap<Integer, ID3V2FrameAttachedPicture>();
	

	/**
	 * Construct a MediaReader for an MP3 source file
	 */
	public MediaReaderMP3()
	{
		super();
		
		// Default header byte; readMetadata gives the same value for a stereo file at 32 kHz or
		// more: 0x22 plus 1 for two channels is 0x23, and OR 0x0c gives 0x2f.
		packetHeader[0] = 0x2f;  // 00101111
	}
	
	/**
	 * Reads reader options from the given properties, each defaulting to its current field value
	 * except the ID3-only flag, which defaults to false. It must run before init, because init
	 * builds the read-ahead wrapper and the reader from these values.
	 */
	public void setProperties(WMSProperties props)
	{
		justID3Tags = props.getPropertyBoolean(FileChunk.toString(53+(119),""),false);
		readID3Tags = props.getPropertyBoolean(Base64.getChars("",70-(39)),readID3Tags);
		readAttachedPictures = props.getPropertyBoolean(Base64.getChars("",988/149),readAttachedPictures);
    	readAheadSize = props.getPropertyInt(FileChunk.toString(215/47,""),readAheadSize);
    	// Reset the trigger to half the new size first, so a configured read-ahead of 32768 gives
    	// a trigger of 16384 unless the trigger is configured as well.
    	readAheadTrigger = readAheadSize / 2;
    	readAheadTrigger = props.getPropertyInt(FileChunk.toString(125/36,""),readAheadTrigger);
    	randomAccessReaderClass = props.getPropertyStr(FileChunk.toString(11*5,""),randomAccessReaderClass);
    	calculateMoreAccurateFrameSize = props.getPropertyBoolean(Base64.getChars("",20-(59)),calculateMoreAccurateFrameSize);
    	calculateMoreAccurateFrameWindow = props.getPropertyInt(FileChunk.toString(21-(-34),""),calculateMoreAccurateFrameWindow);
    	
    	// Logs the chosen values only at debug level, so the strings are not built otherwise.
    	if (WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled()) {
    		WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.getChars("",61*(41))+readAheadSize);
    		WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.toString(350/79,"")+readAheadTrigger);
    		WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.toString(1283/200,"")+justID3Tags);
    		WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.toString(13-(-62),"")+readID3Tags);
    		WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.toString(43*(51),"")+readAttachedPictures);
    		WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.getChars("",472/137)+randomAccessReaderClass);
    	}
	}
	
	/**
	 * Set the node associated with this reader.
	 */
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		// Must be set before init, which reads the file extension from this item.
		this.mediaReaderItem = mediaReaderItem;
	}

	/**
	 * Initialize the MediaReader to play back from the specified set of files.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String path, String name)
	{
		// Keeps the application, stream and file names, builds the reader and read-ahead wrapper,
		// then notifies the application. Nothing is opened here; open does that.
		this.appInstance = appInstance;

		this.stream = stream;

		// Init the object lock
		this.lock   = (stream == null) ? this.lock : stream;

		// The type and extension are taken from the field's own value, not from the
		// mediaReaderType argument, which is not read.
		this.mediaReaderType = this.mediaReaderType.toLowerCase();
		
		this.mediaReaderExt = this.mediaReaderType;
		
		this.basePath        = path;
		this.mediaName       = name;
		this.mediaExtension = mediaReaderItem.getFileExtension();

     	// The reader class name comes from setProperties, so that call must come first for a
     	// configured class to be used.
     	this.fileStream   = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
     	// The wrapper gets the read-ahead size and trigger as they stand now; changing them later
     	// has no effect on this wrapper.
     	this.fileReader = new ScheduledRandomAccessReaderWrapper(this.stream,this.fileStream, readAheadSize, readAheadTrigger);
		
     	appInstance.notifyMediaReaderInit(this, stream);     	
	}

	/**
	 * Open the file, prepare the header and extract the metadata from the stream.
	 */
	public void open(String path, String name)
	{
		// Opens or reopens the file under the lock: an open reader is closed first, then both
		// readers are opened, a fresh decoder is built and metadata is read. Any failure,
		// including readMetadata finding no positive duration, is logged once and leaves the
		// reader as far as it got.
		synchronized (lock)
		{
			if(fileStream.isOpen())
				close();

			// Open the stream and the decoder
			try
			{
				// The underlying reader must be open before the wrapper that reads through it.
				fileStream.open();
				fileReader.open();
				bitstream = new Bitstream(fileReader);
				// Cleared so that errors in this open attempt are logged even if an earlier
				// attempt already logged one.
				errorReported = false;
				appInstance.notifyMediaReaderOpen(this, stream);

			    // Runs between the open and extract-metadata notifications, so listeners of the
			    // latter see the finished metadata list and frame parameters.
			    readMetadata();

			    appInstance.notifyMediaReaderExtractMetaData(this, stream);
			}
			catch (Exception e)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.toString(15*(17),"")+e.toString());
				errorReported = true;
			}
		}
	}

	/**
	 * Close the file and reset internal state.
	 */
	public void close()
	{
		// Closes the decoder, wrapper and underlying reader in that order, each in its own try so
		// a failure in one still lets the others close.
		try
		{
			// Stop, close and reset everything
			synchronized (lock)
			{
				if (bitstream != null)
					bitstream.close();
				bitstream = null;
	
				try
				{
					if (fileReader != null)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.getChars("",28-(4)));
						fileReader.close();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.toString(53*(59),"")+e.toString());
				}
				try
				{
					if (fileStream != null)
					{
						WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(1015/158,""));
						fileStream.close();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.getChars("",77-(11))+e.toString());
				}
	
				// zero everything
				frequency         = 0;
				samplesPerFrame   = 0;
				streamSize        = 0;
				maxFrames         = 0;
				headerOffset      = 0;
				tailOffset        = 0;
				// -1 rather than 0 so that getDuration recomputes the duration by scanning the
				// file.
				duration          = -1;
				length            = 0;
				bitrate           = 0;
			}
			
			// Runs outside the lock, after all resources are released.
			appInstance.notifyMediaReaderClose(this, stream);			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.toString(468/98,"")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * @return True (1) if the stream is open, false (0) if it is not open
	 */
	public boolean isOpen()
	{
		// A reader that was never created by init reports closed instead of failing.
		if (fileStream != null)
			return fileStream.isOpen();
		return false;
	}

	/**
	 * Attempt to read the file metadata.  The data is packetized in AMF format.
	 */
	protected void readMetadata() throws Exception
	{
		try
		{
			// Check the media length
			length = fileStream.length();

				// Only the first frame is decoded; its parameters are taken for the whole file, so
				// a file whose frames differ gets estimates.
				Header header = bitstream.readFrame();
				if (header != null)
				{
					// Get the stream information
					frequency       = header.frequency();
					bitrate         = header.bitrate();
					samplesPerFrame = header.samples_per_frame();

					// Bytes before the first frame and the size of the trailing tag area, both
					// reported by the decoder after reading the first frame.
					headerOffset    = bitstream.header_pos();
					tailOffset      = bitstream.tail_size();
					// For example, a 4,200,000-byte file with a 15,000-byte header area and 5,000
					// bytes of tail has 4,180,000 bytes of audio.
					streamSize      = length - headerOffset - tailOffset;

					isVBR = header.vbr();
					
							
					// The header estimates the frame count from the audio byte count; with 1152
					// samples per frame, 10000 frames and 44100 Hz the duration is
					// 1000*1152*10000/44100, about 261224 ms.
					maxFrames		= header.max_number_of_frames((int)streamSize);
					
					// duration = frames * samples per frame / sample rate
					if (frequency > 0)
						duration        = Math.round((1000.0 * samplesPerFrame * maxFrames) / frequency);
					else
						duration        = 0;

					// Every mode except single channel counts as two channels; an unknown mode
					// leaves channels at its previous value.
					switch (header.mode())
					{
						case Header.STEREO:
							channels = 2;
							break;
						case Header.JOINT_STEREO:
							channels = 2;
							break;
						case Header.DUAL_CHANNEL:
							channels = 2;
							break;
						case Header.SINGLE_CHANNEL:
							channels = 1;
							break;
					}
					
					this.layers = header.layer();

					
					// Tags are read while the first frame is still open; decodeID3V2Tags uses its
					// own reader, so the decoder position is not disturbed.
					if (readID3Tags)
						decodeID3V2Tags();

					// Closing the frame lets the next readFrame move on; the rewinds below then
					// return to the first frame.
					bitstream.closeFrame();
				}
		}
		catch (Exception e)
		{
			// A failure here skips to the steps below with whatever values were already set; the
			// duration check at the end then decides whether open fails.
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.getChars("",51-(19))+e.toString());
			errorReported = true;
		}
		
		// if not VBR calculate a total duration that is more accurate
		if(!this.isVBR && calculateMoreAccurateFrameSize)
		{
			// Estimates the frame length from the file pointer moving between successive frames,
			// then derives the frame count as audio bytes divided by the average.
			try
			{
				// rewind the bitstream which will lose the last header
				bitstream.rewind();
	
				// posFrame starts at -1 so the first pass only records a position; each later pass
				// adds the bytes consumed by the previous frame.
				int frameCount = 0;
				int frameSize = 0;
				long posFrame = -1;
				while(true)
				{
					// move up the sample count
					if (posFrame > 0)
					{
						frameSize += (int)(fileReader.getFilePointer() - posFrame);
						frameCount++;
						
						// With the default window of 100, 101 gaps are summed before the loop
						// stops; a shorter file stops at its last frame.
						if(frameCount > calculateMoreAccurateFrameWindow)
							break;
					}
	
					posFrame = fileReader.getFilePointer();
	
					if(bitstream.readFrame() != null)
						bitstream.closeFrame();
					else
						break;
				}
	
				if(frameCount > 0)
				{
					// For example, 101 gaps totalling 42,218 bytes give an average of 418, and
					// 4,180,000 audio bytes divided by 418 give 10000 frames.
					double frameSizeAvg = (double)frameSize / (double)frameCount;
	
					if(frameSizeAvg > 0)
					{
						maxFrames = (int)Math.round((double)streamSize / frameSizeAvg);
	
						// update the duration
						if(frequency > 0)
							duration = Math.round((1000.0 * samplesPerFrame * maxFrames) / frequency);
					}
				}
			}
			catch(Exception e)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.toString(-32-(-17),"")+e.toString());
				errorReported = true;
			}
		}

		// Setup simple metaData for duration
		if (duration > 0)
		{
			// The duration packet is appended after any tag packet that decodeID3V2Tags stored,
			// because that method replaces the list.
			if (metaData == null)
				metaData = new ArrayList();

			AMFDataObj metaObj = new AMFDataObj();
			// Metadata carries the duration in seconds as a double, for example 261.224 for 261224
			// ms.
			double   fduration = duration / 1000.0;

			metaObj.put(FileChunk.toString(156/34,""), new AMFDataItem(fduration));
			metaObj.put(FileChunk.toString(39*(19),""), new AMFDataItem(Base64.getChars("",44+(104))));
			if(frequency > 0)
				metaObj.put(Base64.getChars("",-6+(13)), new AMFDataItem(frequency));
			// Audio bytes per millisecond scaled by 1000/1024; 4,180,000 bytes over 261224 ms
			// gives 4,180,000,000 / 267,493,376, which is 15 with integer division.
			if(streamSize > 0 && duration > 0)
				metaObj.put(Base64.getChars("",64+(34)), new AMFDataItem(((streamSize * 1000) / (duration * 1024))));

			// The packet is a name item followed by the object, serialized to bytes and wrapped so
			// getMetadata can hand it out.
			AMFDataList metaList = new AMFDataList();
			metaList.add(new AMFDataItem(FileChunk.toString(127-(116),"")));
			metaList.add(metaObj);

			byte[] b1 = metaList.serialize();


			// Add the metaData
			metaData.add(ByteBuffer.wrap(b1));
		}

		// try to establish header flags if they are not set yet
		try
		{
			// Returns the decoder to the first frame so playback starts at the audio that
			// readMetadata read.
			bitstream.rewind();

			// Low bit carries the channel choice (channels minus one) and bits 2 and 3 the rate
			// band; mono 22050 Hz gives 0x22 OR 0x08, which is 0x2a.
			packetHeader[0] = 0x22;                           // basic header
			
			packetHeader[0]+=channels-1;
			if (frequency >= 32000)
			{
				packetHeader[0] |= 0x0c;
				
			}
			else if (frequency >= 22050)
				packetHeader[0] |= 0x08;
			else if (frequency >= 11025)
				packetHeader[0] |= 0x04;

			// When the client check passes, the header becomes 0x2e, or 0x2f for two or more
			// channels, regardless of sample rate.
			if (isConfigDecodeCapable(stream))
			{
				packetHeader[0] = 0x2e; // all other settings for this are default
				if (channels >= 2)
					packetHeader[0] |= 0x01;
			}
		}
		catch (Exception e)
		{
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.getChars("",7*(41))+e.toString());
			errorReported = true;
		}

		// A file with no positive duration fails open through this exception, which open catches
		// and logs.
		if (duration <= 0)
			throw (new Exception(FileChunk.toString(13+(86),"")+mediaName));
	}
	
	/**
	 * True only when there is a stream with a client and the client's version test with an empty
	 * version array returns zero or more.
	 */
	protected boolean isConfigDecodeCapable(IMediaStream stream)
	{
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
			{
				int clientVersion[] = {};
				return client.testFlashVersion(clientVersion) >= 0;
			}
		}

		return false;
	}
	
	/**
	 * Reads ID3v2 frames and ID3v1 fields through a separate reader opened by path, maps tag ids
	 * to property names through the virtual host's tag map, and stores one serialized tag packet
	 * in metaData. Failures are logged and the separate reader is closed at the end in every case.
	 */
	protected void decodeID3V2Tags()
	{
		IRandomAccessReader fingerPrintFileStream = null;
		try
		{
			// A second reader keeps the main reader and decoder positions untouched; its path is
			// handed to the tag library as a local file.
			fingerPrintFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
			fingerPrintFileStream.open();
			
			int mdCount = 0;
			AMFDataObj metaObj = new AMFDataObj();			
			MP3File mp3File = new MP3File(new java.io.File(fingerPrintFileStream.getPath()),false);
			
			if (mp3File != null)
			{
				// Without a stream there is no virtual host, so an empty map is used and every tag
				// keeps its raw id as the key.
				Map mp3TagMap = null;
				if(stream != null)
					mp3TagMap = stream.getStreams().getVHost().getMp3TagMap();
				else
					mp3TagMap = new HashMap();
				
				if (mp3File.hasID3v2Tag())
				{
					Iterator it = mp3File.getID3v2Tag().iterator();
					while(it.hasNext())
					{
						// Placeholders that the log lines below print if reading the frame fails
						// before its id and text are known.
						String id=Base64.getChars("",39*(33));
						String sd=FileChunk.toString(27*(3),"");
						try
						{
							AbstractID3v2Frame frame = (AbstractID3v2Frame)it.next();
							AbstractMP3FragmentBody frag = frame.getBody();
							if (frag != null)
							{
								id = frame.getIdentifier();
								// Only the first four characters of the id are used to look up the
								// picture frame and the tag map; the full id is the fallback key.
								String idShort = id;
								if (idShort.length() > 4)
									idShort = idShort.substring(0, 4);
									
								// Frames with no brief description are skipped entirely, including
								// picture extraction and the count.
								sd = frag.getBriefDescription();
								if (sd != null)
								{
									if(readAttachedPictures)
									{
										if(idShort.equals(Base64.getChars("",-38-(5))))
										{
											// Type 16 is kept when the frame gives no picture
											// type; a missing or wrongly typed field leaves the
											// default, and the empty catch ignores it.
											int textEncoding = 0;				// Text Encoding: $00 ISO-8859-1; $01 UTF-16 with BOM.
											int pictureType = 16;				// Picture Type: $00 Other, $01 32x32 pixels 'file icon' (PNG only), $02 Other file icon, $03 Cover (front), $04 Cover (back)
											String mimeType = null;				// MIME Type: is always an [ISO-8859-1] text string
											String description = null;			// Description is preceded by unicode text delimiter $00 ([ISO-8859-1]) or $00 00 (UTF-16) 
											byte[] pictureData = null;			// The rest of the APIC frame contains the picture data
	
											try
											{
												Long textEncoding2 = (Long)frag.getObject(FileChunk.toString(35-(-49),""));
												if(textEncoding2 != null)
													textEncoding = textEncoding2.intValue();
												
												Long pictureType2 = (Long)frag.getObject(Base64.getChars("",15*(39)));
												if(pictureType2 != null)
													pictureType = pictureType2.intValue();
											
												mimeType = (String)frag.getObject(Base64.getChars("",-37-(9)));
												description = (String)frag.getObject(FileChunk.toString(47*(19),""));
												pictureData = (byte[])frag.getObject(Base64.getChars("",1-(58)));
											}
											catch(Exception e){}
											
											// A picture is stored only when it has data; encoding,
											// type, MIME type and description are optional.
											if(pictureData != null)
											{
												ID3V2FrameAttachedPicture attachedPicture = new ID3V2FrameAttachedPicture();
												attachedPicture.setTextEncoding(textEncoding);
												attachedPicture.setPictureType(pictureType);
												attachedPicture.setPictureData(pictureData);
												if(mimeType != null)
													attachedPicture.setMimeType(mimeType);
												if(description != null)
													attachedPicture.setDescription(description);
												
												attachedPictures.put(new Integer(pictureType),attachedPicture);
											}
										}
									}

									// The tag map entry supplies a property name; when it has none
									// the full frame id is the key, and a repeated key overwrites
									// the earlier value.
									Map metaMap = (Map)mp3TagMap.get(idShort);
									if(metaMap != null)
									{
										String propName = (String)metaMap.get(Base64.getChars("",20-(-21)));
										if(propName != null)
											metaObj.put(propName, new AMFDataItem(sd));
										else
											metaObj.put(id, new AMFDataItem(sd));
									}
									else
										metaObj.put(id, new AMFDataItem(sd));
	
									// Counts each stored value so that a packet is built only when
									// at least one tag was found.
									mdCount++;
								}
							}
						}
						catch (UnsupportedOperationException e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.toString(48+(27),"")+id+FileChunk.toString(17*(59),"")+sd+FileChunk.toString(186/57,"")+e.toString());
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.toString(420/89,"")+id+FileChunk.toString(329/81,"")+sd+FileChunk.toString(27*(23),"")+e.toString());
						}
					}
				}
	
				// Each ID3v1 field below is read in its own try, so one failing field does not
				// stop the rest; empty strings are skipped.
				if (mp3File.hasID3v1Tag())
				{
					AbstractID3v1 id3v1 = mp3File.getID3v1Tag();
	
					try
					{
						if(id3v1.getSongTitle() != null && id3v1.getSongTitle().length() > 0)
						{
							String tagName = Base64.getChars("",64+(119));
							String tagValue = (String)id3v1.getSongTitle();
							Map metaMap = (Map)mp3TagMap.get(tagName);
							if(metaMap != null)
								metaObj.put((String)metaMap.get(FileChunk.toString(1415/207,"")), new AMFDataItem(tagValue));
							else
								metaObj.put(tagName, new AMFDataItem(tagValue));
							
							mdCount++;
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.getChars("",-41-(59))+e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.getChars("",43*(35))+e.toString());
					}
	
					try
					{
						if(id3v1.getLeadArtist() != null && id3v1.getLeadArtist().length() > 0)
						{
							String tagName = Base64.getChars("",33+(52));
							String tagValue = (String)id3v1.getLeadArtist();
							Map metaMap = (Map)mp3TagMap.get(tagName);
							if(metaMap != null)
								metaObj.put((String)metaMap.get(FileChunk.toString(3*(49),"")), new AMFDataItem(tagValue));
							else
								metaObj.put(tagName, new AMFDataItem(tagValue));
							
							mdCount++;
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.toString(5*(53),"")+e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.toString(517/140,"")+e.toString());
					}
	
					try
					{
						if(id3v1.getAlbumTitle() != null && id3v1.getAlbumTitle().length() > 0)
						{
							String tagName = FileChunk.toString(63*(11),"");
							String tagValue = (String)id3v1.getAlbumTitle();
							Map metaMap = (Map)mp3TagMap.get(tagName);
							if(metaMap != null)
								metaObj.put((String)metaMap.get(FileChunk.toString(58-(9),"")), new AMFDataItem(tagValue));
							else
								metaObj.put(tagName, new AMFDataItem(tagValue));
	
							mdCount++;
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.toString(33*(55),"")+e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.toString(3-(29),"")+e.toString());
					}
	
					try
					{
						if(id3v1.getYearReleased() != null && id3v1.getYearReleased().length() > 0)
						{
							String tagName = FileChunk.toString(805/233,"");
							String tagValue = (String)id3v1.getYearReleased();
							Map metaMap = (Map)mp3TagMap.get(tagName);
							if(metaMap != null)
								metaObj.put((String)metaMap.get(Base64.getChars("",19-(2))), new AMFDataItem(tagValue));
							else
								metaObj.put(tagName, new AMFDataItem(tagValue));
	
							mdCount++;
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.toString(-42-(22),"")+e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.getChars("",439/68)+e.toString());
					}
	
					try
					{
						if(id3v1.getSongComment() != null && id3v1.getSongComment().length() > 0)
						{
							String tagName = FileChunk.toString(146/38,"");
							String tagValue = (String)id3v1.getSongComment();
							Map metaMap = (Map)mp3TagMap.get(tagName);
							if(metaMap != null)
								metaObj.put((String)metaMap.get(Base64.getChars("",61*(21))), new AMFDataItem(tagValue));
							else
								metaObj.put(tagName, new AMFDataItem(tagValue));
	
							mdCount++;
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.getChars("",53*(23))+e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.toString(607/165,"")+e.toString());
					}
	
					try
					{
						if(id3v1.getSongGenre() != null && id3v1.getSongGenre().length() > 0)
						{
							String tagName = Base64.getChars("",36-(19));
							String tagValue = (String)id3v1.getSongGenre();
							Map metaMap = (Map)mp3TagMap.get(tagName);
							if(metaMap != null)
								metaObj.put((String)metaMap.get(Base64.getChars("",90+(101))), new AMFDataItem(tagValue));
							else
								metaObj.put(tagName, new AMFDataItem(tagValue));
	
							mdCount++;
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.toString(27*(31),"")+e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.getChars("",53-(-9))+e.toString());
					}
	
					try
					{
						if(id3v1.getTrackNumberOnAlbum() != null && id3v1.getTrackNumberOnAlbum().length() > 0)
						{
							String tagName = FileChunk.toString(9*(33),"");
							String tagValue = (String)id3v1.getTrackNumberOnAlbum();
							Map metaMap = (Map)mp3TagMap.get(tagName);
							if(metaMap != null)
								metaObj.put((String)metaMap.get(FileChunk.toString(13-(12),"")), new AMFDataItem(tagValue));
							else
								metaObj.put(tagName, new AMFDataItem(tagValue));
	
							mdCount++;
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.getChars("",15*(29))+e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.getChars("",1206/173)+e.toString());
					}
				}
			}

			// The logger is kept only when debug is enabled, so the loop below that dumps each key
			// and value runs only then.
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
			if(!logger.isDebugEnabled())
				logger = null;

			// The list is replaced here, so any earlier metadata is dropped; readMetadata appends
			// the duration packet after this returns.
			metaData=null;
			if (mdCount > 0)
			{
				if (metaData == null)
					metaData = new ArrayList();

				if(logger != null)
				{
					for(int i=0; i<mdCount; ++i)
					{
						// Walks keys by index up to mdCount and prints each with its value.
						String k = (String)metaObj.getKey(i);
						AMFDataItem v = (AMFDataItem)metaObj.get(k);
						logger.debug(Base64.getChars("",45*(17))+k+""+v.toString());
					}
				}

				// Same layout as the duration packet: a name item, then the object with all tag
				// values, serialized once.
				AMFDataList metaList = new AMFDataList();
				metaList.add(new AMFDataItem(FileChunk.toString(904/136,"")));
				metaList.add(metaObj);

				byte[] b1 = metaList.serialize();

				// Add the metaData
				metaData.add(ByteBuffer.wrap(b1));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.toString(53*(33),"")+e.toString());
			e.printStackTrace();
		}
		
		try
		{
			// Reached even after the outer catch, so the separate reader is closed whether or not
			// tag reading failed.
			if (fingerPrintFileStream != null)
				fingerPrintFileStream.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.toString(122+(20),"")+e.toString());
		}
	}

	public List getMetadata()
	{
		// Null until readMetadata stores a packet; the list is returned itself, not a copy.
		return metaData;
	}

	/**
	 * Rewind the decoder.
	 */
	public void rewind()
	{
		// Does nothing before open or after close, when there is no decoder.
		if (bitstream == null)
			return;
		synchronized (lock)
		{
			bitstream.rewind();
		}
	}

	/**
	 * convert sample to timecode
	 */
	protected long sample2TC(long sample)
	{
		// Samples to milliseconds with integer division; 1152 samples at 44100 Hz give 26 ms.
		// Frequency must be non-zero; every caller here is inside a positive-duration branch,
		// which implies a positive frequency.
		return ((sample*1000)/frequency);
	}

	/**
	 * convert timecode to sample
	 */
	protected long tc2Sample(long tc)
	{
		// Milliseconds to samples with integer division; 1000 ms at 44100 Hz give 44100 samples.
		return ((tc*frequency)/1000);
	}

	/**
	 * Calls the client's touch between the long reads in seek; does nothing without a stream or
	 * client.
	 */
	public void touchClient()
	{
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
			{
				client.touch();
			}
		}
	}

	/**
	 * Seek to the specified timecode (in milliseconds) in the stream.
	 */
	public PlaylistSeekResult seek(long tcSeek, int type)
	{
		// Clamps the request to the range 0 to duration, estimates a byte offset in proportion,
		// then scans a block there for a frame sync. If no sync is found, or duration is unknown,
		// the result points at the first audio byte with sample 0.
		if (tcSeek <= 0)
			tcSeek = 0;

		PlaylistSeekResult seekResult = null;
		// if the file does not exist, return null
		if (!fileStream.exists())
			return null;

		if(duration > 0)
		{
			if (tcSeek > duration)
				tcSeek = duration;
			
			// -1 marks that no position has been found yet; the check after the search relies on
			// it.
			long seekFilePos = -1;
			long seekSample = 0;
			IRandomAccessReader tempFile = null;
			
			// seek to zero
			if(tcSeek <= 0)
			{
				seekFilePos = headerOffset;
				seekSample = 0;
			}
			else
			{
				// Byte position grows in proportion to time; halfway through 261224 ms, 130612 ms,
				// lands 2,090,000 bytes into 4,180,000 audio bytes.
				long seekBytePos = headerOffset + (streamSize * tcSeek) / duration;
				// at or past the end of the stream?  just go to end of file
				if(seekBytePos >= headerOffset+streamSize)
				{
					seekFilePos = headerOffset + streamSize;
					seekSample = maxFrames * samplesPerFrame;
				}
				else
				{
					try
					{
						tempFile = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
						tempFile.open();
						
						// Make sure we can read the sync
						long toRead = MediaReaderMP3.SYNCBLOCKSIZE;
						// When a full block would run past the end, the start moves back by one
						// average frame length so there is still a frame to find, and only the
						// bytes to the end are read.
						if(seekBytePos + toRead > tempFile.length())
						{
							// 256 is used as the step back when the frame count is unknown; the
							// step is applied only if it is smaller than the position.
							long frameOffset = 256;
							if((maxFrames > 0))
								frameOffset = streamSize / maxFrames;
							if((frameOffset > 0) && (frameOffset < seekBytePos))
								seekBytePos -= frameOffset;
							toRead = tempFile.length() - seekBytePos;
						}
		
						// read in the sync area
						tempFile.seek(seekBytePos);
						// The block is read in one call and cast to int, which holds since toRead
						// is at most SYNCBLOCKSIZE.
						byte[] syncarr = new byte[(int)toRead];
						touchClient();
						tempFile.read(syncarr,0, syncarr.length);
						touchClient();
						
						// Offset of the first frame found in the block using the first frame's
						// bitrate, or negative when none is found.
						int foundPosInSync=MP3Utils.decodeFirstChunkMP3(syncarr,0,syncarr.length,bitrate);
						touchClient();
						
						if (foundPosInSync >= 0)
						{
							seekFilePos = seekBytePos + foundPosInSync;
							// The sample is in proportion to time over all frames, not to the byte
							// found; 11,520,000 total samples at half time give 5,760,000, which
							// sample2TC turns back into 130612 ms.
							seekSample  = (maxFrames * samplesPerFrame) * tcSeek / duration;
						}
						else if ((tcSeek * 100.0 / duration) > 95)
						{
							// within 5% of end?  just go to end of file
							seekFilePos = headerOffset + streamSize;
							seekSample = maxFrames * samplesPerFrame;
						}
					}catch (Exception e){}			
				}
			}
			try
			{
				// The temporary reader is closed on every path through the positive-duration
				// branch.
				if (tempFile != null)
					tempFile.close();
			}catch (Exception e){}
			
			if (seekFilePos >= 0)
			{
				// The reported time is taken from the chosen sample, so it can differ slightly
				// from the requested time after rounding.
				seekResult = new PlaylistSeekResult(0);
				seekResult.setResults(new MP3StreamPosition(seekFilePos, seekSample), sample2TC(seekSample), 0x08, 0x00);
				seekResult.setVideoStreamPos(null);
			}
		}
		
		if (seekResult == null)
		{
			// Fallback result: first audio byte, sample 0, time 0.
			long seekFilePos = headerOffset;
			long seekSample = 0;
			seekResult = new PlaylistSeekResult(0);
			seekResult.setResults(new MP3StreamPosition(seekFilePos, seekSample), 0, 0x08, 0x00);
			seekResult.setVideoStreamPos(null);
		}
		
		return seekResult;
	}

	/**
	 * Get the current stream position, which contains the current sample and file position.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		// The sample is the count writePackets last stored, and the file position is read from the
		// underlying reader rather than the read-ahead wrapper.
		MP3StreamPosition streams=new MP3StreamPosition();
		try
		{
			streams.setSample(this.currentSample);
			if (fileStream != null)
				streams.setFilePos(fileStream.getFilePointer());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.getChars("",728/172)+e.toString());
		}

		return streams;
	}

	/**
	 * Set the current sample and move the file pointer to the given position.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition streamPosition)
	{
		// Expects an MP3StreamPosition; the cast is outside the try, so any other type throws to
		// the caller instead of being logged.
		MP3StreamPosition streamPositionMP3 = (MP3StreamPosition)streamPosition;
		try
		{
			// The wrapper is moved, so the decoder continues from this byte offset, and the sample
			// count is set to match for the next timecodes.
			if(this.fileReader != null)
				this.fileReader.seek(streamPositionMP3.getFilePos());
			this.currentSample = streamPositionMP3.getSample();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.toString(57*(27),"")+e.toString());
		}
	}
	
	public int rewriteLastPacket(int packetSize, long timecodeOffset, boolean sendAbsAudioTC, IMediaStream appStream, OutputStream o, AMFObj oobj, PlaylistCursor cursor, long byteCounts[], FastPlaySettings fplayset)
	{
		// Writes nothing and reports zero bytes.
		return 0;
	}

	@Override
	public void startPlayback()
	{
	}

	@Override
	public int writeGeneratedKeyFrame(IMediaStream appStream, OutputStream o,AMFObj oobj, AMFObj aStartObj, AMFObj aObj, PlaylistCursor cursor, PlaylistWriteControl ctl, PlaylistReaderWriteResults results, long[] byteCounts, FastPlaySettings fplayset, boolean zeroTimecode)
	{
		return 0;
	}
	
	@Override
	public int writePackets(IMediaStream appStream, OutputStream o,AMFObj oobj, AMFObj aStartObj, AMFObj aObj, PlaylistCursor cursor, PlaylistWriteControl ctl, PlaylistReaderWriteResults results, long[] byteCounts, FastPlaySettings fplayset, boolean zeroTimecode)
	{
		// Decodes frames and writes each as one audio packet to the output stream, split into
		// chunks of the write control's chunk size. It returns the bytes written and stops after
		// one frame when the maximum timecode is 0, otherwise once the running timecode reaches
		// it, or at the end of the file, which is flagged in results.
		int       totalSize   = 0;
		int       packetCount = 0;
		int       size        = 0;

		// No support for just the ID3 tags...
		if (justID3Tags)
		{
			// Reports the end with zero bytes when the reader is set to tags only, when the
			// duration is not positive, or when the file is not open.
			results.setHitEnd(true);
			return totalSize;
		}

		// Check valid stream
		if (duration <= 0)
		{
			results.setHitEnd(true);
			return totalSize;
		}

		// Check valid bitstream
		synchronized (lock)
		{
			if (bitstream == null)
			{
				results.setHitEnd(true);
				return totalSize;
			}
		}
		
		Header          header      = null;
		
		// The maximum timecode to reach in this call; 0 means send a single frame.
		long        trueTime    = ctl.getMaxTC();
		// Timecodes are sent as deltas from the last audio timecode stored in the cursor, which
		// this loop keeps updating.
		long        baseTime    = cursor.getLastAudioTC();
		long        absTimecode = baseTime;
		// Local copy of the sample counter; it is written back to currentSample after each frame
		// is counted.
		long        sample      = currentSample;
		try
		{
			// readFrame runs outside the lock; each decoded frame is then processed under it.
			while ((header = bitstream.readFrame()) != null)
			{
				synchronized (lock)
				{
					// Stops before writing this frame when the cursor asks for it; the decoded
					// frame is left open.
					if (cursor.isBreakLoop())
						break;

					// Set whether absolute timecodes are needed or not for the next packet
					boolean sendAbsAudioTC = cursor.isSendAbsAudioTC();

					// if frame is valid
					if (bitstream.framesize > 0)
					{
						// Source id of the stream, compared with the one last sent to decide
						// whether the long header is needed.
						int src = this.stream.getSrc();

						// packet header byte, sync header and frame data
						size = bitstream.framesize + 5;

						// A new object or an absolute timecode forces a full header
						boolean fullHeader = oobj.isNew() | sendAbsAudioTC;
						// A new output object or an absolute timecode forces the long header once;
						// later packets use the short one.
						oobj.setNew(false);

						// The first frame after a request for absolute time gets the sample's time
						// plus the start offset; later frames get the difference from the running
						// time.
						absTimecode = 0;
						// if absTimecode is to be sent, send it and update the sample counter
						if(cursor.isSendAbsAudioTC())
						{
							cursor.setSendAbsAudioTC(false);
							
							absTimecode = sample2TC(sample)+cursor.getStartTCOffset();
							
							// A frame whose absolute time would be negative is skipped without
							// advancing the sample count, and the flag stays cleared.
							if(absTimecode < 0)
							{
								bitstream.closeFrame();
								continue;
							}
						}
						else
							absTimecode = sample2TC(sample)-baseTime;
						
						// Delta mode makes baseTime equal to the sample's time; at 44100 Hz,
						// samples 1152 and 2304 give 26 and 52 ms, so deltas come from rounded
						// absolute times and do not drift.
						baseTime += absTimecode;
						sample+=(long)samplesPerFrame;
						
						cursor.setLastAudioTC(baseTime);
						cursor.incAudioPacketCount();
						
						cursor.setLastTC(baseTime);
						// Counters are updated before the bytes are written, so an output failure
						// still leaves them advanced.
						currentSample = sample;
						
						results.setLastTC(baseTime);

						results.incAudioPackets();
						packetCount++;

						// Bytes of header so far: the basic header byte; the size, type and
						// timecode add 7, and the source id adds 4 more.
						int destOffset   = 1;

						// When zero timecodes are requested the header carries 0 while the
						// counters still advance by real time.
						if (zeroTimecode)
							absTimecode = 0;

						// build the packet
						workBuffer[0] = (byte)(0xff & oobj.getId());

						// The source id is written, low byte first, when the header is long or the
						// source changed; a changed source also makes the header long.
						if(fullHeader || oobj.getSrc() != src)
						{
							workBuffer[8]  = (byte)(0xff & src);
							workBuffer[9]  = (byte)(0xff & (src>>8));
							workBuffer[10] = (byte)(0xff & (src>>16));
							workBuffer[11] = (byte)(0xff & (src>>24));
							oobj.setSrc(src);
							destOffset+=4;
							fullHeader = true;
						}

						// size and type (audio data) are always written
						workBuffer[4] = (byte)(0xff & (size>>16));
						workBuffer[5] = (byte)(0xff & (size>>8));
						workBuffer[6] = (byte)(0xff & (size));
						// 0x08 is the message type written here and set on the output object;
						// createPacket uses the same type value.
						workBuffer[7] = 0x08;
						oobj.setSize(size);
						oobj.setType(0x08);
						destOffset+=4;

						// the timecode is always written
						boolean extendedTimecode = false;
						// A time that does not fit in three bytes is written as 0xffffff, and the
						// full four-byte value follows the header.
						if (absTimecode >= 0xffffff)
						{
							workBuffer[1] = -1;
							workBuffer[2] = -1;
							workBuffer[3] = -1;
							extendedTimecode = true;
						}
						else
						{
							workBuffer[1] = (byte)(0xff & (absTimecode>>16));
							workBuffer[2] = (byte)(0xff & (absTimecode>>8));
							workBuffer[3] = (byte)(0xff & (absTimecode));
						}
						oobj.setTimecode(absTimecode);
						destOffset+=3;

						// Debug-only logging of the header length, at error level when it is 4 or
						// less.
						if (AMFObj.AMFDEBUGHEADERSIZE)
						{
							String str=FileChunk.toString(653/100,"")+destOffset;
							if (destOffset<=4)
								WMSLoggerFactory.getLogger(null).error(str);
							else
								WMSLoggerFactory.getLogger(null).info(str);
						}

						// Ids of 64 or more use a two-byte basic header: a format byte and the id
						// minus 64; the rest of the header follows from buffer index 1, making
						// destOffset+1 bytes in total.
						if (oobj.getId() >= 64)
						{
							byte hold[] = new byte[2];
							// destOffset here is 8 for the short header, giving 0x40, or 12 with
							// the source id, which leaves the top two bits clear.
							switch (destOffset)
							{
							case 1:
								hold[0]=(byte)(0xC0);
								break;
							case 4:
								hold[0]=(byte)(0x80);
								break;
							case 8:
								hold[0]=(byte)(0x40);
								break;
							}
							hold[1] = (byte)((oobj.getId() - 64) & 0xff);

							// Write aggregrate to raw output stream
							o.write(hold,0,2); 			
							o.write(workBuffer, 1, destOffset-1);
							totalSize += destOffset+1;
						}
						
						// Write the packet header first
						if (oobj.getId() < 64)
						{
							// Ids below 64 keep the format bits in byte 0 together with the id, so
							// the header is exactly destOffset bytes.
							switch (destOffset)
							{
								case 1:
									workBuffer[0] |= (byte)(0xc0);
									break;
								case 4:
									workBuffer[0] |= (byte)(0x80);
									break;
								case 8:
									workBuffer[0] |= (byte)(0x40);
									break;
							}
							o.write(workBuffer, 0, destOffset);

							totalSize += destOffset;
						}

						// Extended time goes right after the header, before any payload byte.
						if (extendedTimecode)
						{
							int ate = 0;
							workBuffer[ate++] = (byte)(0xff & (absTimecode>>24));
							workBuffer[ate++] = (byte)(0xff & (absTimecode>>16));
							workBuffer[ate++] = (byte)(0xff & (absTimecode>>8));
							workBuffer[ate++] = (byte)(0xff & (absTimecode));
							o.write(workBuffer, 0, ate);
							totalSize += ate;
						}
						
						// Each packet payload starts with the audio header byte and the frame's
						// 4-byte sync header, which is why size is the frame length plus 5.
						header.getSyncHeader(syncHeader);
						o.write(packetHeader, 0, 1);
						totalSize += 1;

						o.write(syncHeader, 0, 4);
						totalSize += 4;

						// Index 1 counts frames written; index 0 gets the total bytes once the
						// loop ends.
						byteCounts[1] += 1;

						if (size > 0)
						{
							// Frame bytes are written in chunk-size pieces; the first piece is 5
							// bytes shorter because the header byte and sync header already used
							// that room.
							int remaining     = bitstream.framesize;
							int workOffset    = 0;
							int workRemaining = 0;
							// With a chunk size of 128 and a 413-byte frame the pieces are 123,
							// 128, 128 and 34 bytes.
							int bufferOffset  = 5;

							do
							{
								// rewrite the header if this is a split packet
								if (bufferOffset == 0)
								{
									// Each later piece starts with a one-byte continuation header
									// (format bits 0xc0), or two bytes for ids of 64 or more, and
									// repeats the extended time when one is used.
									if (oobj.getId() >= 64)
									{
										workBuffer[0]=(byte)(0xC0);
										workBuffer[1] = (byte)((oobj.getId() - 64) & 0xff);
										o.write(workBuffer, 0, 2);
										totalSize += 2;
									}
									else
									{
										workBuffer[0] = (byte)(0xff & oobj.getId() | 0xc0);
										o.write(workBuffer, 0, 1);
										totalSize += 1;
									}
									// write the timecode for split packets
									if (extendedTimecode)
									{
										int ate = 0;
										workBuffer[ate++] = (byte)(0xff & (absTimecode>>24));
										workBuffer[ate++] = (byte)(0xff & (absTimecode>>16));
										workBuffer[ate++] = (byte)(0xff & (absTimecode>>8));
										workBuffer[ate++] = (byte)(0xff & (absTimecode));
										o.write(workBuffer, 0, ate);
										totalSize += ate;
									}
								}

								// A piece is limited by both the chunk size and the bytes left in
								// the frame.
								workRemaining = cursor.getWriteControl().getChunkSize() - bufferOffset;
								if (workRemaining > remaining-workOffset)
									workRemaining = remaining-workOffset;
								
								try
								{
									// A failed write is logged and the offset still advances, so
									// the loop still ends after the frame's bytes are counted.
									o.write(bitstream.frame_bytes, workOffset, workRemaining);
									totalSize += workRemaining;
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.toString(63*(51),"")+workOffset+""+workRemaining+FileChunk.toString(42+(109),"")+e.toString());
								}
								workOffset += workRemaining;
								bufferOffset = 0;
							} while (workOffset != remaining);
						}

						// Close the deparser frame
						bitstream.closeFrame();

						// With no maximum timecode one frame is sent per call; otherwise frames
						// continue until the running time reaches the maximum.
						if (trueTime == 0)
						{
							if (packetCount > 0)
								break;
						}
						else if (baseTime >= trueTime)
						{
							break;
						}
					}
					else
					{
						// A frame with no length stops this call; the error is logged only once
						// for this reader.
						if(!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.toString(49*(15),"")+bitstream.framesize+Base64.getChars("",20+(1)));
							bitrateErrorSent=true;
						}
						break;
					}
				}
			}

			// no more frames: the end of the stream was reached
			if (header == null)
				results.setHitEnd(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.getChars("",19*(37))+e.toString());
			e.printStackTrace();
		}

		// Both totals include every header, sync and frame byte written in this call.
		results.setTotalSize(totalSize);
		byteCounts[0] += totalSize;

		return totalSize;
	}

	/**
	 * Return the duration in milliseconds
	 */
	public long getDuration()
	{
		// Returns the cached duration when readMetadata or an earlier run set it; otherwise
		// computes it with its own reader and decoder, and the result is not stored in the field.
		long result = 0;
		if (duration >= 0)
			return duration;
		
		// Locals hide the fields of the same name so this scan changes nothing in the reader's
		// state.
		boolean isVBR=false;
		int frequency = 0;
		int samplesPerFrame = 0;
		long streamLen = 0;
		long duration = 0;
		Header header = null;
		Bitstream bitstream=null;
		IRandomAccessReader file=null;
		try
		{
			file = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
			file.open();
			bitstream = new Bitstream(file);
			
			if ((header = bitstream.readFrame()) != null)
			{
				frequency                    = header.frequency();
				samplesPerFrame              = header.samples_per_frame();
				long headerOffset = bitstream.header_pos();
				long tailOffset = bitstream.tail_size();
				streamLen = file.length() - headerOffset - tailOffset;
				isVBR = header.vbr();
				// Same estimate as readMetadata: the first frame's frame count over the stream
				// length gives the duration.
				int maxFrames = header.max_number_of_frames((int)streamLen);
				
				if(frequency > 0)
					duration = Math.round((1000.0 * samplesPerFrame * maxFrames) / frequency);
				
				bitstream.closeFrame();
			}
			bitstream.close();
			file.close();
			// Failures in the scan are ignored, leaving result at 0.
			result = duration;
		}catch(Exception e){}
		
		// if not VBR calculate a total duration that is more accurate
		if(calculateMoreAccurateFrameSize && !isVBR)
		{
			try
			{
				// rewind the bitstream which will lose the last header
				bitstream.rewind();
	
				int frameCount = 0;
				int frameSize = 0;
				long posFrame = -1;
				
				while(true)
				{
					// move up the sample count
					if (posFrame > 0)
					{
						frameSize += (int)(file.getFilePointer() - posFrame);
						frameCount++;
						
						if(frameCount > calculateMoreAccurateFrameWindow)
							break;
					}
	
					posFrame = file.getFilePointer();

					if(bitstream.readFrame() != null)
						bitstream.closeFrame();
					else
						break;
				}
	
				if(frameCount > 0)
				{
					double frameSizeAvg = (double)frameSize / (double)frameCount;
	
					if(frameSizeAvg > 0)
					{
						int maxFrames = (int)Math.round((double)streamLen / frameSizeAvg);
						if(frequency > 0)
							duration = Math.round((1000.0 * samplesPerFrame * maxFrames) / frequency);
						result = duration;
					}
				}
			}catch(Exception e){}
		}

		try
		{
			// Closes the separate reader; any error here is ignored.
			if (file != null)
				file.close();
		}catch(Exception e){}
		
		return result;
	}

	/**
	 * Return the length of the file
	 */
	public long getLength()
	{
		// The file length, or 0 when init has not created a reader.
		if (fileStream != null)
			return fileStream.length();
		return 0;
	}

	/**
	 * Return the path to the file
	 */
	public String getPath()
	{
		// Needs init to have created the reader first.
		return fileStream.getPath();
	}

	/**
	 * Return the file extension of the source file
	 */
	public String getMediaExtension()
	{
		return mediaExtension;
	}

	@Override
	public int sendZeroLengthPacket(
			int packetSize,
			int timecodeOffset,
			boolean sendAbsAudioTC,
			IMediaStream appStream,
			OutputStream o,
			AMFObj oobj,
			PlaylistCursor cursor,
			PlaylistWriteControl ctl,
			PlaylistReaderWriteResults results,
			long[] byteContext,
			boolean zeroTimecode)
	{
		// Writes nothing and reports zero bytes.
		return 0;
	}

	@Override
	public int writePackets(List<AMFPacket> packets, PlaylistCursor cursor, PlaylistWriteControl ctl, PlaylistReaderWriteResults results, long[] byteContext, FastPlaySettings fplayset)
	{
		// Same frame loop and timing as the stream variant, but each frame becomes an AMFPacket
		// added to the list instead of written bytes, and the per-call byte and frame counters are
		// updated per packet.
		int       totalSize   = 0;
		int       packetCount = 0;

		// No support for just the ID3 tags...
		if (justID3Tags)
		{
			results.setHitEnd(true);
			return totalSize;
		}

		// Check valid stream
		if (duration <= 0)
		{
			results.setHitEnd(true);
			return totalSize;
		}

		// Check valid bitstream
		synchronized (lock)
		{
			if (bitstream == null)
			{
				results.setHitEnd(true);
				return totalSize;
			}
		}
		
		Header          header      = null;
		
		long        trueTime    = ctl.getMaxTC();
		long        baseTime    = cursor.getLastAudioTC();
		long        absTimecode = baseTime;
		long        sample      = currentSample;
		try
		{
			while ((header = bitstream.readFrame()) != null)
			{
				synchronized (lock)
				{
					if (cursor.isBreakLoop())
						break;

					// if frame is valid
					if (bitstream.framesize > 0)
					{
						// Timecode handling matches the stream variant: absolute time once when
						// requested, deltas after, and frames with negative absolute time skipped.
						absTimecode = 0;
						// if absTimecode is to be sent, send it and update the sample counter
						if(cursor.isSendAbsAudioTC())
						{
							cursor.setSendAbsAudioTC(false);
							
							absTimecode = sample2TC(sample)+cursor.getStartTCOffset();
							
							if(absTimecode < 0)
							{
								bitstream.closeFrame();
								continue;
							}
						}
						else
							absTimecode = sample2TC(sample)-baseTime;
						
						baseTime += absTimecode;
						sample+=(long)samplesPerFrame;
						
						cursor.setLastAudioTC(baseTime);
						cursor.incAudioPacketCount();
						
						cursor.setLastTC(baseTime);
						currentSample = sample;
						
						results.setLastTC(baseTime);

						results.incAudioPackets();
						packetCount++;

						AMFPacket amfpacket = createPacket(header);
						// The packet gets the running absolute time, not the delta computed for
						// the header.
						amfpacket.setAbsTimecode(baseTime);
						packets.add(amfpacket);
						
						// Packet size is the frame length plus the 5 leading bytes, so the totals
						// count the same bytes as the stream variant's payload without chunk
						// headers.
						int length = amfpacket.getSize();
						totalSize += length;

						// update the stats with the packet size
						byteContext[0] += length;
						byteContext[1] += 1;

						// Close the deparser frame
						bitstream.closeFrame();

						// Stop rules match the stream variant: one frame when the maximum is 0,
						// otherwise until the running time reaches it.
						if (trueTime == 0)
						{
							if (packetCount > 0)
								break;
						}
						else if (baseTime >= trueTime)
						{
							break;
						}
					}
					else
					{
						if(!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.toString(107+(33),"")+bitstream.framesize+FileChunk.toString(1404/253,""));
							bitrateErrorSent=true;
						}
						break;
					}
				}
			}

			// no more frames: the end of the stream was reached
			if (header == null)
				results.setHitEnd(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.getChars("",508/104)+e.toString());
			e.printStackTrace();
		}

		results.setTotalSize(totalSize);

		return totalSize;
	}

	/**
	 * Builds one audio packet from the current frame: the audio header byte, then the 4 sync bytes
	 * from offset 1, then the frame bytes from offset 5, for a size of the frame length plus 5. It
	 * must be called before closeFrame, while the decoder still holds the frame bytes.
	 */
	protected AMFPacket createPacket(Header header)
	{
		// audio data packet: packet header byte, sync header and frame data
		AMFPacket amfpacket = new AMFPacket(0x08,0,bitstream.framesize+4+1);

		try
		{
			amfpacket.getData()[0] = packetHeader[0];
			
			// The sync header is read from the header each time, since it can differ from frame to
			// frame.
			header.getSyncHeader(syncHeader);
			amfpacket.addDataEx(syncHeader, 0, 1, 4);
	
			amfpacket.addDataEx(bitstream.frame_bytes, 0, 5, bitstream.framesize);
		}catch (Exception e)
		{
			// A copy failure is logged and the packet is still returned at its full size.
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.toString(21*(55),"")+e.toString());
			e.printStackTrace();
		}
		
		return amfpacket;
	}
	
}
