package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The IVHost interface provides methods to access information and utility methods for a Virtual Host. <br /> 
 * This interface is helpful to get information relevant to the virtual host for which a request is being made.
 */
public interface IVHost
{
	/**
	 * Default virtual host name string
	 */
	public static final String VHOST_DEFAULT = "_defaultVHost_";
	/**
	 * Denotes a Publisher license type
	 */
	public static final int LICENSECOUNTER_PUBLISHER = 0;

	/**
	 * Denotes a Decode license type
	 */
	public static final int LICENSECOUNTER_TRANSCODE_DECODE = 1;
	/**
	 * Denotes an Encode license type
	 */
	public static final int LICENSECOUNTER_TRANSCODE_ENCODE = 2;
	/**
	 * Denotes an NDVR license type
	 */
	public static final int LICENSECOUNTER_NDVR = 3;
	/**
	 * Denotes an EZDRM Live license type
	 */
	public static final int LICENSECOUNTER_DRM_EZDRM_LIVE = 4;
	/**
	 * Denotes an EZDRM VOD license type
	 */
	public static final int LICENSECOUNTER_DRM_EZDRM_VOD = 5;
	/**
	 *  Denotes a Verimatrix Live DRM license type
	 */
	public static final int LICENSECOUNTER_DRM_VERIMATRIX_LIVE = 6;
	/**
	 *  Denotes a Verimatrix VOD DRM license type
	 */
	public static final int LICENSECOUNTER_DRM_VERIMATRIX_VOD = 7;
	/**
	 * Denotes a Publisher Transcoder license type
	 */
	public static final int LICENSECOUNTER_PUBLISHERTRANSCODER = 8;
	/**
	 *  Denotes a BuyDRM Live license type
	 */
	public static final int LICENSECOUNTER_DRM_BUYDRM_LIVE = 9;
	/**
	 *  Denotes a BuyDRM VOD license type
	 */
	public static final int LICENSECOUNTER_DRM_BUYDRM_VOD = 10;
	/**
	 * Denotes a Decode Polling license type
	 */
	public static final int LICENSECOUNTER_TRANSCODE_DECODEPOLLING = 11;
	/**
	 * Denotes an Encode Polling license type
	 */
	public static final int LICENSECOUNTER_TRANSCODE_ENCODEPOLLING = 12;
	/**
	 * Denotes a Stream Names license type
	 */
	public static final int LICENSECOUNTER_TRANSCODE_STREAMNAMES = 13;
	/**
	 * Denotes a Decode Count Audio license type
	 */
	public static final int LICENSECOUNTER_TRANSCODE_DECODECOUNTAUDIO = 14;
	/**
	 * Denotes a Decode Count Video license type
	 */
	public static final int LICENSECOUNTER_TRANSCODE_DECODECOUNTVIDEO = 15;
	/**
	 * Denotes a Decode Count Audio and Video license type
	 */
	public static final int LICENSECOUNTER_TRANSCODE_DECODECOUNTAUDIOVIDEO = 16;
	/**
	 * Denotes an Encode Count Audio license type
	 */
	public static final int LICENSECOUNTER_TRANSCODE_ENCODECOUNTAUDIO = 17;
	/**
	 * Denotes an Encode Count Video license type
	 */
	public static final int LICENSECOUNTER_TRANSCODE_ENCODECOUNTVIDEO = 18;
	/**
	 * Denotes an Encode Count Audio and Video license type
	 */
	public static final int LICENSECOUNTER_TRANSCODE_ENCODECOUNTAUDIOVIDEO = 19;
	/**
	 * Total number of License counters available
	 */
	public static final int LICENSECOUNTER_TOTAL = 20;

	/**
	 * Denotes an RTMP connection type
	 */
	public static final int COUNTER_RTMP = 0;
	/**
	 * Denotes an RTP connection type
	 */
	public static final int COUNTER_RTP = 1;
	/**
	 * Denotes a CUPERTINO streaming type
	 */
	public static final int COUNTER_HTTPCUPERTINO = 2;
	/**
	 * Denotes a Smooth Streaming type
	 */
	public static final int COUNTER_HTTPSMOOTH = 3;
	/**
	 * Denotes a San Jose Streaming type
	 */
	public static final int COUNTER_HTTPSANJOSE = 4;
	/**
	 * Denotes a WEBM streaming type
	 */
	public static final int COUNTER_HTTPWEBM = 5;
	/**
	 * Denotes a MPEG-DASH streaming type
	 */
	public static final int COUNTER_HTTPMPEGDASH = 6;
	/**
	 * Denotes a DVR chunks streaming type
	 */
	public static final int COUNTER_HTTPDVRCHUNKS = 7;
	/**
	 * Number of streaming types available
	 */
	public static final int COUNTER_TOTAL = 8;

	/**
	 * Specifies unknown video codec
	 */
	public static final int CODEC_VIDEO_UNKNOWN = -1;
	/**
	 * SparkVideo (Sorenson H.263 video) 
	 * MIME type: video/x-flv, FLV codec: 2
	 */
	public static final int CODEC_VIDEO_SPARK = 2;
	/**
	 * Screen video 
	 * MIME type: video/x-flv, FLV codec: 3
	 */
	public static final int CODEC_VIDEO_SCREEN = 3;
	/**
	 * On2 VP6
	 * MIME type: video/x-flv, FLV codec: 4
	 */
	public static final int CODEC_VIDEO_VP6 = 4;
	/**
	 * On2 VP6 with alphachannel
	 * MIME type: video/x-flv, FLV codec: 5
	 */
	public static final int CODEC_VIDEO_VP6A = 5;
	/**
	 * Screen video 2 
	 * MIME type: video/x-flv, FLV codec: 6
	 */
	public static final int CODEC_VIDEO_SCREEN2 = 6;
	/**
	 * MPEG-4 AVC (H.264) via RTMP
	 * MIME types: video/mp4
	 */
	public static final int CODEC_VIDEO_H264 = 7;
	/**
	 * VP8 video (On2)<br />
	 * MIME types: video/webm
	 */
	public static final int CODEC_VIDEO_VP8 = 8;
	/**
	 * Video codec H.263<br />
	 * MIME types: video/mp4
	 */
	public static final int CODEC_VIDEO_H263 = 9;
	/**
	 * Video codec MPEG-4<br />
	 * MIME types: video/mp4
	 */
	public static final int CODEC_VIDEO_MPEG4 = 10;
	/**
	 * Video codec MPEG-2<br />
	 * MIME types: video/mpeg
	 */
	public static final int CODEC_VIDEO_MPEG2 = 11;

	/**
	 * Unknown audio codec
	 */
	public static final int CODEC_AUDIO_UNKNOWN = -1;

	/**
	 * PCM data in big-endian format (u8, s16be, s24be...)<br />
	 * Use: Uncompressed<br />
	 * FLV codec: 0<br />
	 * MP4 codec: twos<br />
	 */
	public static final int CODEC_AUDIO_PCM_BE = 0;
	/**
	 * PCM data in swf file format<br />
	 * Use: Uncompressed<br />
	 * FLV codec: 1<br />
	 * MP4 codec: N/A<br />
	 */
	public static final int CODEC_AUDIO_PCM_SWF = 1;
	/**
	 * MPEG audio<br />
	 * MIME types: audio/mp3 and audio/mpeg<br />
	 * Use: Compressed<br />
	 * FLV codec: 2<br />
	 * MP4 codec: mp4a 0x69 or 0x6B<br />
	 */
	public static final int CODEC_AUDIO_MP3 = 2;
	/**
	 * PCM data in little-endian format (u8, s16le, s24le...)<br />
	 * MIME types: audio/wav<br />
	 * Use: Uncompressed<br />
	 * FLV codec: 3<br />
	 * MP4 codec: sowt<br />
	 */
	public static final int CODEC_AUDIO_PCM_LE = 3;
	/**
	 * Nellymoser codec (16 kHz mono)<br />
	 * Use: Compressed<br />
	 * FLV codec: 4 (16 kHz)<br />
	 * MP4 codec: N/A<br />
	 */
	public static final int CODEC_AUDIO_NELLYMOSER_16MONO = 4;
	/**
	 * Nellymoser codec (8 kHz mono)<br />
	 * Use: Compressed<br />
	 * FLV codec: 5 (8 kHz)<br />
	 * MP4 codec: N/A<br />
	 */
	public static final int CODEC_AUDIO_NELLYMOSER_8MONO = 5;
	/**
	 * Nellymoser codec<br />
	 * Use: Compressed<br />
	 * FLV codec: 6<br />
	 * MP4 codec: N/A<br />
	 */
	public static final int CODEC_AUDIO_NELLYMOSER = 6;
	/**
	 * Uncompressed Alaw encoding<br />
	 * Use: Uncompressed<br />
	 * FLV codec: 7<br />
	 * MP4 codec: alaw<br />
	 */
	public static final int CODEC_AUDIO_G711_ALAW = 7;
	/**
	 * Uncompressed μ-law encoding<br />
	 * Use: Uncompressed<br />
	 * FLV codec: 8<br />
	 * MP4 codec: ulaw<br />
	 */
	public static final int CODEC_AUDIO_G711_MULAW = 8;
	/**
	 * reserved<br />
	 * FLV codec: 9<br />
	 * MP4 codec: N/A<br />
	 */
	public static final int CODEC_AUDIO_RESERVED = 9;
	/**
	 * Vorbis<br />
	 * FLV codec: 9<br />
	 * MP4 codec: N/A<br />
	 */
	public static final int CODEC_AUDIO_VORBIS = 9;
	/**
	 * Advanced Audio Coding (AAC)<br />
	 * Use: Compressed<br />
	 * FLV codec: 10<br />
	 * MP4 codec: mp4a 0x40<br />
	 */
	public static final int CODEC_AUDIO_AAC = 10;
	/**
	 * Speex (ultra wideband)<br />
	 * MIME types: audio/speex<br />
	 * Use: Compressed<br />
	 * FLV codec: 11<br />
	 * MP4 codec: N/A<br />
	 */
	public static final int CODEC_AUDIO_SPEEX = 11;
	/**
	 * Mp3 8-Khz<br />
	 * MIME types: audio/mp3<br />
	 * Use: Compressed<br />
	 * MP4 codec: mp4a 6B<br />
	 */
	public static final int CODEC_AUDIO_MP3_8 = 14;

	/**
	 * Unknown stream format
	 */
	public static final int CODEC_STREAM_UNKNOWN = -1;
	/**
	 * MPEG-2 Transport Stream Valid extensions: .m2ts, .ts<br />
	 * Internet media type: video/MP2T
	 */
	public static final int CODEC_STREAM_MP2T = 0;

	/**
	 * Unknown file format
	 */
	public static final int FILEFORMAT_UNKNOWN = -1;
	/**
	 * Flash Video format
	 */
	public static final int FILEFORMAT_FLV = 1;
	/**
	 * MPEG-4 format
	 */
	public static final int FILEFORMAT_MP4 = 2;

	/**
	 * Unknown content type
	 */
	public static final byte CONTENTTYPE_UKNOWN = 0x0;
	/**
	 * Used in chunk handling
	 */
	public static final byte CONTENTTYPE_SETCHUNKSIZE = 0x1;
	/**
	 * Watchdog reply
	 */
	public static final byte CONTENTTYPE_WATCHDOG = 0x3;
	/**
	 * Ping response
	 */
	public static final byte CONTENTTYPE_BUFFERSIZE = 0x4;
	/**
	 * Set server bandwidth
	 */
	public static final byte CONTENTTYPE_ACKBANDWIDTH = 0x5;
	/**
	 * Set client bandwidth
	 */
	public static final byte CONTENTTYPE_SETBANDWIDTH = 0x6;
	/**
	 * Audio data
	 */
	public static final byte CONTENTTYPE_AUDIO = 0x8;
	/**
	 * Video data
	 */
	public static final byte CONTENTTYPE_VIDEO = 0x9;
	/**
	 * A stream message, rtmp ver 0
	 */
	public static final byte CONTENTTYPE_DATA = 0x12;
	public static final byte CONTENTTYPE_DATA0 = 0x12;
	/**
	 * A stream message<br />
	 * rtmp ver 3 message type 15
	 */
	public static final byte CONTENTTYPE_DATA3 = 0xf;
	/**
	 * A shared object<br />
	 * rtmp ver 0
	 */
	public static final byte CONTENTTYPE_SHAREDOBJECTS = 0x13;
	public static final byte CONTENTTYPE_SHAREDOBJECTS0 = 0x13;
	/**
	 * A shared object<br />
	 * rtmp ver 3 message type 16
	 */
	public static final byte CONTENTTYPE_SHAREDOBJECTS3 = 0x10;
	/**
	 * Invoke a remote method<br />
	 * rtmp ver 0
	 */
	public static final byte CONTENTTYPE_FUNCTION = 0x14;
	public static final byte CONTENTTYPE_FUNCTION0 = 0x14;
	/**
	 * A media chunk<br />
	 * rtmp chunking only
	 */
	public static final byte CONTENTTYPE_MEDIACHUNK = 0x16;
	/**
	 * Invoke a remote method<br />
	 * rtmp ver 3 message type 17
	 */
	public static final byte CONTENTTYPE_FUNCTION3 = 0x11;
	public static final byte CONTENTTYPE_PLAYCALLBACK = 0x7f;

    public static final String ACCEPTORS_ACCEPTOR = "acceptor";
    public static final String ACCEPTORS_HANDLERADAPTER = "handlerAdapter";
    
	/**
	 * Initialize the virtual host.  Typically Called during server startup.
	 * @param vhostName Name of the virtual host
	 */
	public void init(String vhostName);

	/**
	 * The virtual host is shutting down.
	 */
	public void shutdown();

	/**
	 * <p>The Stream Types list holds information about streamtypes.</p>
	 * <p>Streamtypes are used to decide what type of stream to delegate connections to.</p>
	 * <p>See also {@link #getApplication(String) IVHost.getApplication(name)}</p>
	 * <p>The example below retrieves the Stream Types List:</p>
	 * <pre>
	 *	StreamList = MyVHost.getStreamTypes();
	 *	</pre>
	 * @return The {@link #getStreamTypes() getStreamTypes()} method returns a StreamList
	 */
	public StreamList getStreamTypes();

	/**
	 * Returns the value of the specified property.
	 * @param name The property string to find
	 * @return   Returns the value for the specified property.
	 */
	public String getProperty(String name);

	/**
	 * Returns the client timeout in milliseconds.
	 * @return The client timeout value
	 * @see com.lanteza.wms.vhost.IVHost#setClientTimeout(int)
	 */
	public int getClientTimeout();

	/**
	 * <p>Returns the next unused clientId.</p>
	 * <p>Generate a new client id for a connecting client.</p>
	 * @return   Returns an encoded unused clientId.
	 */
	public int getNextNetConnectionId();

	/**
	 * <p>Gets the client associated with the requested client id.</p>
	 * @param clientId    The id of the client we are looking for
	 * @return Returns the IClient with the requested clientId
	 */
	public IClient getClient(int clientId);

	/**
	 * <p>Gets the client associated with the requested client id.</p>
	 * @param clientId     The id of the client we are looking for
	 * @param findIfClosed Set to true to return the client if it is already closed.
	 * @return   Returns the IClient with the requested clientId or null if not found.
	 */
	public IClient getClient(int clientId, boolean findIfClosed);

	/**
	 * Remove the client from the Client table.
	 * @param clientId  The id of the client we want to remove
	 */
	public void removeClient(int clientId);

	/**
	 * Disconnects the requested client
	 * @param clientId The id of the client we want to disconnect
	 * @see com.lanteza.wms.client.IClient#isAlive()
	 */
	public void killClient(int clientId);

	/**
	 * Closes an RTSP session
	 * @param sessionId The id of the RTSP session that we want to close
	 */
	public void killRTSPSession(String sessionId);

	/**
	 * Gets the application with the given name
	 * @param appName  The name of the IApplication object we want to retrieve
	 * @return Returns the matching IApplication or null if not found.
	 */
	public IApplication getApplication(String appName);
	
	/**
	 * Returns true if the application is already loaded
	 */
    boolean isApplicationLoaded(String appName);

	/**
	 * Gets the absolute home directory of the virtual host
	 * @return   Returns the absolute home directory.
	 */
	public String getHomePath();

	/**
	 * Returns the host properties list.
	 * @return The WMSProperties for this virtual host
	 */
	public WMSProperties getProperties();

	/**
	 * Returns the core size of the transport threadpool.
	 * @return   Returns the core size of the transport threadpool.
	 */
	public int getCoreTransportPoolSize();

	/**
	 * Sets the core size of the transport threadpool.
	 * @param vhostThreadPoolSize   Set the size of the transport threadpool.
	 */
	public void setCoreTransportPoolSize(int vhostThreadPoolSize);

	/**
	 * Returns the core size of the handler threadpool.
	 * @return The core size of the handler threadpool.
	 */
	public int getCoreHandlerPoolSize();

	/**
	 * Sets the core size of the handler threadpool.
	 * @param vhostThreadPoolSize   The size of the handler threadpool.
	 */
	public void setCoreHandlerPoolSize(int vhostThreadPoolSize);

	/**
	 * Returns the core size of the File I/O threadpool.
	 * @return The core size of the file I/O threadpool.
	 */
	public int getFileIOPoolSize();

	/**
	 * Sets the core size of the file I/O threadpool.
	 * @param fileIOPoolSize   The size of the file I/O threadpool
	 */
	public void setFileIOPoolSize(int fileIOPoolSize);

	/**
	 * Sets the client timeout in milliseconds.
	 * @param clientTimeout  The client timeout
	 * @see com.lanteza.wms.vhost.IVHost#getClientTimeout()
	 */
	public void setClientTimeout(int clientTimeout);

	/**
	 * List all of the HostPorts
	 * @return List of HostPorts
	 */
	public HostPortList getHostPortsList();

	/**
	 * The thread pool used to limit the number of threads which are available to process client requests
	 * @return   The Thread Pool associated with the server
	 */
	@NoMBean
	public ThreadPool getThreadPool();

	/**
	 * Returns the transport thread pool.
	 * @return The transport thread pool
	 */
	@NoMBean
	public ThreadPool getTransportThreadPool();

	/**
	 * Returns the handler thread pool.
	 * @return The handler thread pool
	 */
	@NoMBean
	public ThreadPool getHandlerThreadPool();

	/**
	 * The name of the virtual host
	 * @return The name of the virtual host
	 */
	public String getName();
	
	/**
	 * The <code>HostPort</code> the Admin interface will use to connect to the virtual host
	 * @param hostport    A HostPort with the IP and port that the admin interface can connect to
	 */
	public void setAdminInterfaceHostPort(HostPort hostport);

	/**
	 * <p>Returns the number of clients currently in the client table.</p>
	 * @return   The number of clients in the client table
	 */
	public int getClientCount();

	/**
	 * Returns the number of NetConnection processors.
	 * @return The number of NetConnection processors for this virtual host
	 */
	public int getNetConnectionProcessorCount();

	/**
	 * Sets the number of net connection processors
	 * @param netConnectionProcessorCount The number of NetConnection processors for this virtual host
	 * @see com.lanteza.wms.vhost.IVHost#getNetConnectionProcessorCount()
	 */ 
	public void setNetConnectionProcessorCount(int netConnectionProcessorCount);

	/**
	 * Add an IApplicationNotify listener
	 * @param listener  An IApplicationNotify implementation
	 */
	public void addApplicationListener(IApplicationNotify listener);

	/**
	 * Remove an IApplicationNotify listener
	 * @param listener  The IApplicationNotify to remove
	 */
	public void removeApplicationListener(IApplicationNotify listener);

	/**
	 * Adds an IAcceptorNotify listener
	 * @param listener   A listener who will receive notifications when a new acceptor is created
	 */
	public void addAcceptorListener(IAcceptorNotify listener);

	/**
	 * Remove an IAcceptorNotify listener from list of listeners
	 * @param listener   An IAcceptorNotify instance
	 */
	public void removeAcceptorListener(IAcceptorNotify listener);

	/**
	 * Gets the IOScheduler for this virtual host
	 * @return The IOScheduler assigned to this virtual host
	 */
	public IOScheduler getIOScheduler();

	public IOPerformanceCounter getIoPerformanceCounter();

	public IOPerformanceCounter getIoPerformanceCounter(int index);

	/**
	 * The ConnectionCounter instance
	 * @return The ConnectionCounter of the virtual host
	 */
	public ConnectionCounter getConnectionCounter();

	public ConnectionCounterSimple getConnectionCounter(int index);

	/**
	 * Date and time that the virtual host started
	 * @return A date and time that the virtual host started
	 */
	public String getDateStarted();
	
	/**
	 * For how long the virtual host has been running
	 * @return Representation of how long the virtual host has been running
	 */
	public String getTimeRunning();

	/**
	 * The amount of time, in seconds, that the virtual host has been running.
	 * @return The amount of time, in seconds, the virtual host has been running
	 */
	public double getTimeRunningSeconds();

	/**
	 * Gets the connection limit
	 * @return The connection limit for the the current virtual host 
	 */
	public int getConnectionLimit();

	/**
	 * Holds reference to the internal MediaReaderList object created by this virtual host
	 * @return The internal MediaReaderList object
	 */
	public MediaReaderList getMediaReaders();

	/**
	 * Holds reference to the internal MediaWriterList object created by this virtual host
	 * @return The internal MediaWriterList object
	 */
	public MediaWriterList getMediaWriters();
	
	/**
	 * Returns the mp3 tag map
	 * @return The mp3 tag map
	 */
	public Map getMp3TagMap();
	
	/**
	 * Triggers the calculation of duration in the logs
	 */
	public void updateLoggingDuration();

	/**
	 * Returns the application timeout in milliseconds
	 * @return The application timeout in milliseconds
	 * @see com.lanteza.wms.vhost.IVHost#setApplicationTimeout(int)
	 */ 
	public int getApplicationTimeout();

	/**
	 * Sets the application timeout in milliseconds
	 * @param applicationTimeout    The application timeout that will be used by the server, specified in milliseconds
	 * @see com.lanteza.wms.vhost.IVHost#getApplicationTimeout()
	 */
	public void setApplicationTimeout(int applicationTimeout);
	
	/**
	 * Returns the ping timeout in milliseconds
	 * @return The ping timeout
	 * @see com.lanteza.wms.vhost.IVHost#setPingTimeout(int)
	 */
	public int getPingTimeout();

	/**
	 * Set the ping timeout in milliseconds
	 * @param pingTimeout    The ping timeout
	 * @see com.lanteza.wms.vhost.IVHost#getPingTimeout()
	 */
	public void setPingTimeout(int pingTimeout);
	
	/**
	 * How often a net connection is checked if there are bytes ready to be read
	 * @return How often a net connection is checked if there are bytes ready to be read
	 */
	public int getValidationFrequency();
	
	/**
	 * Set how often a net connection is checked if there are bytes ready to be read
	 * @param value How often a net connection is checked if there are bytes ready to be read
	 */
	public void setValidationFrequency(int value);
	
	/**
	 * Returns the maximum number of pending write bytes
	 * @return The maximum number of pending write bytes
	 */
	public int getMaximumPendingWriteBytes();
	
	/**
	 * Sets the maximum number of pending write bytes
	 * @param value The maximum number of pending write bytes
	 */
	public void setMaximumPendingWriteBytes(int value);

	/**
	 * Returns the maximum number of pending read bytes
	 * @return The maximum number of pending read bytes
	 */
	public int getMaximumPendingReadBytes();
	
	/**
	 * Sets the maximum number of pending read bytes
	 * @param value The maximum number of pending read bytes
	 */
	public void setMaximumPendingReadBytes(int value);

	/**
	 * Returns the maximum number of msec a client can buffer
	 * @return The maximum number of msec a client can buffer
	 */
	public int getMaximumSetBufferTime();
	
	/**
	 * Sets the maximum number of msec a client can buffer
	 * @param value The maximum number of msec a client can buffer
	 */
	public void setMaximumSetBufferTime(int value);
	
	/**
	 * The application lock
	 * @return The application lock
	 */
	public WMSReadWriteLock getApplicationLock();
	
	/**
	 * How often to check for client's that need to be removed, in milliseconds
	 * @return How often to check for client's that need to be removed, in milliseconds
	 */
	public int getClientIdleFrequency();
	
	/**
	 * Set how often to check for client's that need to be removed, in milliseconds.
	 * @param value How often to check for client's that need to be removed, in milliseconds
	 */
	public void setClientIdleFrequency(int value);

	/**
	 * How often to check for RTP players that need to be removed, in milliseconds
	 * @return How often to check for RTP players that need to be removed, in milliseconds
	 */
	public int getRTPIdleFrequency();
	
	/**
	 * Set how often to check for RTP players that need to be removed, in milliseconds.
	 * @param value How often to check for RTP players that need to be removed, in milliseconds
	 */
	public void setRTPIdleFrequency(int value);

	/**
	 * How often to check for <code>NetConnection</code>s that need to be removed, in milliseconds
	 * @return How often to check for <code>NetConnection</code>s that need to be removed, in milliseconds
	 */
	public int getNetConnectionIdleFrequency();

	/**
	 * Set how often to check for <code>NetConnection</code>s that need to be removed, in milliseconds.
	 * @param value How often to check for <code>NetConnection</code>s that need to be removed, in milliseconds
	 */
	public void setNetConnectionIdleFrequency(int value);

	/**
	 * How often to check for idle operations, in milliseconds
	 * @return How often to check for idle operations, in milliseconds
	 */
	public int getIdleCheckFrequency();

	/**
	 * Set how often to check for idle operations, in milliseconds.
	 * @param value How often to check for idle operations, in milliseconds
	 */
	public void setIdleCheckFrequency(int value);

	/**
	 * Gets the current number of idle worker threads
	 * @return The current number of idle worker threads
	 */
	public int getIdleWorkerCount();
	
	/**
	 * Sets the number of idle worker threads 
	 * @param value The number of idle worker theads
	 */
	public void setIdleWorkerCount(int value);

	/**
	 * Returns the keep alive timeout in milliseconds
	 * @return The timeout in milliseconds
	 */
	public int getKeepAliveTimeout();
	
	/**
	 * Sets the keep alive timeout in milliseconds
	 * @param value The timeout in milliseconds
	 */
	public void setKeepAliveTimeout(int value);
	
	/**
	 * Adds an IIdleWorkerNotify listener
	 * @param value An IIdleWorkerNotify instance
	 */
	public void addIdleWorkerListener(IIdleWorkerNotify value);

	/**
	 * Removes an IIdleWorkerNotify listener
	 * @param value An IIdleWorkerNotify instance
	 */
	public void removeIdleWorkerListener(IIdleWorkerNotify value);

	/**
	 * Returns the HostPortConfig used for net connections.
	 */
	public HostPortConfig getNetConnectionHostPortConfig();

 	/**
 	 * The MediaCasterSettings object used by this virtual host
 	 * @return The MediaCasterSettings object used by this virtual host
 	 * @see com.lanteza.wms.mediacaster.MediaCasterSettings
 	 */
 	public MediaCasterSettings getMediaCasterSettings();

 	/**
 	 * The MediaCasterList being used by this virtual host
 	 * @return The MediaCasterList being used by this virtual host
 	 * @see com.lanteza.wms.mediacaster.MediaCasterList
 	 */
 	public MediaCasterList getMediaCasterList();

	/**
	 * Returns a list of registered application names
	 * @return A list of registered application names
	 */
	public List getApplicationNames();

	/**
	 * Returns a list of application folder names
	 * @return List of application folder names
	 */
	public List getApplicationFolderNames();


	/**
	 * Checks to see if an IApplication has already been registered with the provided name
	 * @param appName The IApplication to search for
	 * @return   True if an IApplication has already been registered with the provided name, otherwise false
	 * @see #getApplicationNames()
	 */
	public boolean applicationExists(String appName);

	/**
	 * Returns the internal use RTPContext associated with this virtual host
	 * @return RTPContext for internal use
	 */
	public RTPContext getRTPContext();
	
	public HTTPStreamerContext getHTTPStreamerContext();
	/**
	 * Returns the RTPDatagramConfig object that configures the incoming (ingest) RTP streams
	 * @return RTPUDPDatagramConfig object for incoming streams
	 */
	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming();

	/**
	 * Returns the RTPDatagramConfig object that configures the outgoing (playback) RTP streams
	 * @return RTPUDPDatagramConfig object for outgoing streams
	 */
	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing();

	/**
	 * Returns the AuthenticationList object
	 * @return The AuthenticationList object
	 */
	public AuthenticationList getAuthenticationList();
	
	/**
	 * Returns the minimum idle wait time in milliseconds
	 */
	public int getIdleMinimumWaitTime();
	
	/**
	 * Sets the minimum idle wait time in milliseconds
	 */
	public void setIdleMinimumWaitTime(int value);
	
	/**
	 * Returns the IdleWorkersUtil object
	 * @return The IdleWorkersUtil object
	 * @see com.lanteza.wms.util.IdleWorkersUtil
	 */
	public IdleWorkersUtil getIdleWorkers();
	
	/**
	 * Returns true if the virtual host is shutting down, otherwise false
	 * @return True if the virtual host is shutting down, otherwise false
	 */
	public boolean isShuttingDown();
	
	/**
	 * Set the isShuttingDown flag.
	 * @param value Set to true if the virtual host is shutting down, otherwise false
	 */
	public void setShuttingDown(boolean value);
	
	/**
	 * Changes the parent processor for the given client
	 * @param client The IClient to reparent
	 */
	public void reparentClient(IClient client);

	/**
	 * Gets a <code>Properties</code> object with the current log level settings
	 * @return Properties object containing the current log level settings
	 */
	public Properties getDynamicLogProperties();
	
	/**
	 * Sets a <code>Properties</code> object with the current log level settings
	 * @param value <code>Properties</code> object containing the current log level settings
	 */
	public void setDynamicLogProperties(Properties value);

	/** 
	 * Shutdown an application
	 *  <p>Example:</p>
	 *  <pre>
	 *  if (Vhost.applicationExists("myApp"))
	 *  {
	 *    Vhost.shutdownApplication("myApp");   
	 *  }
	 *  </pre>
	 * @param name Application's name
	 */
	public void shutdownApplication(String name);
	
	/**
	 * Unbind all the host ports
	 */
	public void unbindAllHostPorts();
	
	/**
	 * Suspend all the host ports
	 */
	public void suspendAllHostPorts();
	
	/**
	 * Close the host port
	 * @param hostPort The host port to close
	 * @param removeFromList Denotes whether removing the host port from the list
	 */
	public void closeHostPort(HostPort hostPort, boolean removeFromList);
	
	/**
	 * Check if the host ports are suspended
	 * @return True if the host ports are suspended, otherwise false
	 */
	public boolean isSuspended();
	
	/**
	 * Touches the application instance identified by the given URI.
	 * @param uri URI used to identify the application instance.
	 * @return True if the application instance was touched, otherwise false
	 */
	public boolean touchApplicationInstance(String uri);
	
	/**
	 * Touches the application instance identified by the given application and instance.
	 * @param instance Application name
	 * @param uri Instance name
	 * @return True if the application instance was touched, otherwise false
	 */
	public boolean touchApplicationInstance(String instance, String uri);

	/**
	 * Try to start an application instance.
	 * @param applicationName The application name to start
	 * @return True if the application was started, otherwise false 
	 */
	public boolean startApplicationInstance(String applicationName);

	/**
	 * @param applicationName The application name
	 * @param instanceName The instance name referenced from the application
	 */
	public boolean startApplicationInstance(String applicationName, String instanceName);

	/**
	 * Returns the UDPTransportManager object used to manage UDP ports
	 * @return the UDPTransportManager object
	 */
	public UDPTransportManager getUDPTransportManager();

	/**
	 * Returns the HTTPStreamerList object used to manage HTTP Streaming for this virtual host
	 * @return the HTTPStreamerList object
	 */
	public HTTPStreamerList getHTTPStreamerList();
	
	/**
	 * Returns the HTTPStreamerAdapter object
	 * @param adapterName A HTTP Streaming adapter name
	 * @return The HTTPStreamerAdapter that matches <code>adapterName</code>
	 */
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String adapterName);

	/**
	 * Puts the HTTPStreamerAdapter object
	 * @param adapterName An HTTP Streaming adapter name to use
	 * @param httpStreamerAdapter An instance of IHTTPStreamerAdapter
	 */
	public void putHTTPStreamerAdapter(String adapterName,IHTTPStreamerAdapter httpStreamerAdapter);

	/**
	 * Returns the IDs of the HTTPStreamerAdapter objects
	 * @return The list of HTTPStreamerAdapter IDs
	 */
	public List<String> getHTTPStreamerAdapterIDs();

	/**
	 * Returns the list of LiveStreamPacketizer objects
	 * @return The LiveStreamPacketizerList
	 */
	public LiveStreamPacketizerList getLiveStreamPacketizerList();
	
	/**
	 * Returns the list of LiveStreamTranscoder objects
	 * @return The LiveStreamTranscoderList
	 */
	public LiveStreamTranscoderList getLiveStreamTranscoderList();

	/**
	 * Responsible for returning a List of streams to start when the server starts up.
	 * @return List of the streams
	 */
	public List<StartupStream> getStartupStreams();

	/**
	 * @param item A StartupStream object
	 */
	public void addStartupStream(StartupStream item);

	/**
	 * Returns the startStarupStreams value
	 * @return The startStarupStreams value
	 */
	public boolean isStartStarupStreams();
	
	/**
	 * Sets the startStarupStreams value
	 * @param value The startStarupStreams value
	 */
	public void setStartStarupStreams(boolean value);

	/**
	 * Call this to start the startup streams
	 */
	public void startStartupStreams();
	
	/**
	 * Call this to stop the startup streams
	 */
	public void stopStartupStreams();

	/**
	 * Creates an application object with the provided name and config directory
	 * @param appName Application Name
	 * @param appType Application Type
	 * @param configDirPath Config directory path
	 */
	public boolean createApplication(String appName, String appType, String configDirPath);

	/**
	 * Attempts to remove an Application from the server
	 * @param appName Name of the application
	 * @return True if the remove operation was successful
	 */
	public boolean removeApplication(String appName);

	/**
	 * Get the contents of a vhost config file
	 * @param configFileName Config file name
	 * @return Config file contents
	 */
	public String readVHostConfig(String configFileName);

	/**
	 * Set the contents of a vhost config file
	 * @param configFileName Config file name
	 * @param configText Config file contents
	 * @return True if successful, otherwise false
	 */
	public boolean writeVHostConfig(String configFileName, String configText);
	
	/**
	 * Returns the DvrRecorderList
	 * @return The DvrRecorderList
	 */
	public DvrRecorderList getDvrRecorderList();
	
	public DvrStoreList getDvrStoreList();
	
	public int getMediaReaderContentType(String name);
	
	/**
	 * Populates the provided array with boolean values representing usage of each protocol type
	 * @param information Array to be populated
	 */
	public void getProtocolUsage(boolean[] information);
}
