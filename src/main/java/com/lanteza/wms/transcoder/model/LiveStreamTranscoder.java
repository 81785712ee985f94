/*
 * Wraps a live stream in a transcoding pipeline: it checks licensing when constructed, then in
 * init loads a template into a TranscoderStream, reads tuning values from the stream properties
 * and initialises a TranscoderSession. Incoming packets and metadata reach the session only while
 * the LicenseHolder reports valid, and reset, close and shutdown are forwarded to the stream and
 * session in a fixed order. Registered ILiveStreamTranscoderActionNotify listeners are told about
 * each lifecycle step and about encoder, decoder and stream-name-group events through one repeated
 * snapshot-and-call pattern. The static isTranscoderAvailable check compares JVM system properties
 * against fixed values.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

/**
 * Per-stream transcoder: the session and stream objects are created with the instance and stay the
 * same until it is discarded, so getters always return the same two objects.
 */
public class LiveStreamTranscoder extends LiveStreamTranscoderBase
{
	/**
	 * Receives the media (handlePacket, handleOnMetadata) and is the last to be closed or shut
	 * down; it is initialised with this transcoder and transcodingStream at the end of init.
	 */
	private TranscoderSession transcodingSession = new TranscoderSession();
	/**
	 * Filled by TranscoderStreamUtils.loadTemplate during init; if no template is found it stays
	 * empty and isTemplateLoaded returns false.
	 */
	private TranscoderStream transcodingStream = new TranscoderStream();
	/**
	 * The four buffer counts start at these defaults and are replaced in init by stream properties
	 * when those are set; the setters can change them afterwards.
	 */
	private int videoDecodingBuffers = 1;
	private int videoEncodingBuffers = 2;
	private int audioDecodingBuffers = 1;
	private int audioEncodingBuffers = 2;
	/**
	 * Read from the properties in init; unlike the other tuning values it has a getter but no
	 * setter.
	 */
	private long streamNameGroupDelayStartTimeout = 5000;
	/**
	 * Packet sorting switch plus buffer size and flush interval, all overridable by properties in
	 * init; the code here only stores them for other classes to read.
	 */
	private boolean sortPackets = true;
	private int sortBufferSize = 750; 
	private int sortFlushInterval = 75;
	/**
	 * Comes from the application's transcoder context in init and can list several candidate
	 * template names that are tried in turn.
	 */
	private String templateName = null;
	/**
	 * Taken from the application context and then expanded with vhost and application values, so
	 * it holds the resolved directory after init.
	 */
	private String templateDir = null;
	/**
	 * Every access synchronizes on this set; because it is a HashSet, adding the same listener
	 * twice keeps one entry and the notification order is not defined.
	 */
	private Set<ILiveStreamTranscoderActionNotify> actionListeners = new HashSet<ILiveStreamTranscoderActionNotify>();
	/**
	 * Default source frame rate and upper bound, both replaceable by double-valued properties in
	 * init.
	 */
	private double sourceStreamFrameRate = 29.97;
	private double sourceStreamMaxFrameRate = 80.0;
	/**
	 * Checked on every packet and metadata call; while it is not valid, media is dropped without
	 * being passed to the session.
	 */
	private LicenseHolder licenseHolder = new LicenseHolder();
	/**
	 * Set from the init argument and also through setStream, so it reflects whichever call came
	 * last.
	 */
	private IMediaStream stream = null;

	/**
	 * The name string is derived from two entries of the shared MediaStreamBase.sinfo map and must
	 * contain two search strings, each formed from another sinfo entry plus a computed suffix.
	 */
	public LiveStreamTranscoder() throws LicensingException {
		try
		{
			String somePseudoclass3 = (String)MediaStreamBase.sinfo.get("");
			BigInteger someBigInt2 = (BigInteger)MediaStreamBase.sinfo.get("");
			// A missing map entry makes this throw, and like every exception in the block it ends
			// up as the same LicensingException from the catch below.
			byte[] someSACBytes1 = someBigInt2.toByteArray();
			String decodedTranscoderName = RTMPRequestAdapter.fS(someSACBytes1, somePseudoclass3);
			String search = null;
			search = "" + (String)MediaStreamBase.sinfo.get(Base64.getChars("", 100 + 57)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(137));
			// Both searches must succeed; failing either one aborts construction, so no instance
			// exists without passing both checks.
			if (decodedTranscoderName.indexOf(search) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			
			search = "" + (String)MediaStreamBase.sinfo.get(FileChunk.toString(40 - -37, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(143));
			if (decodedTranscoderName.indexOf(search) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e)
		{
			// The LicensingException thrown above is also caught here and rethrown with the same
			// message, so callers always see one exception type.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
	
	/**
	 * Same check with logging turned on, so a negative result always writes a warning.
	 */
	public static boolean isTranscoderAvailable()
	{
		return isTranscoderAvailable(true);
	}

	/**
	 * Reads two JVM system properties and returns true only when the OS value matches one of two
	 * accepted values and the version value matches exactly; any null leaves the result false.
	 */
	public static boolean isTranscoderAvailable(boolean logException) 
	{
		boolean returnVal = false;

		String actualJavaVersion = System.getProperty(FileChunk.toString(1465 / 231, ""));
		String actualJavaOS = System.getProperty(Base64.getChars("", 29 * 51));
		
		// Falls back to the commons-lang SystemUtils OS flags only when the property is missing;
		// on an OS none of the three flags covers, the value stays null and the method returns
		// false.
		if (actualJavaOS == null)
		{
	        if (SystemUtils.IS_OS_WINDOWS)
	        	actualJavaOS = Base64.getChars("", 870 / 237);
	        else if (SystemUtils.IS_OS_LINUX)
	        	actualJavaOS = Base64.getChars("", 19 - -28);
	        else if (SystemUtils.IS_OS_MAC_OSX)
	        	actualJavaOS = Base64.getChars("", 1290 / 232);
		}
		
		if (   actualJavaVersion != null 
			&& actualJavaOS != null
		    && (actualJavaOS.equals(Base64.getChars("", 53 * 61)) || actualJavaOS.equals(FileChunk.toString(286 / 48, ""))) 
		    && actualJavaVersion.equals(Base64.getChars("", 70 - 4)) )
		{
			returnVal = true;
		}

		// The warning names both the OS and version values actually seen, null included, to show
		// which one failed.
		if (logException && !returnVal)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.warn(FileChunk.toString(613 / 201, "")+actualJavaOS+FileChunk.toString(2 - -27, "")+actualJavaVersion);
		}

		return returnVal;
	}
	
	/**
	 * Listeners are told about init before the base class runs, so onInitStart sees a transcoder
	 * whose fields are still at their defaults.
	 */
	@Override
	public void init(String streamName, IMediaStream stream, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamItem)
	{
		notifyInitStart(streamName, transcoderName, appInstance, liveStreamItem);
		
		super.init(streamName, stream, transcoderName, appInstance, liveStreamItem);
		
		// Keeps the stream passed here so getStream returns it later; setStream can replace it.
		this.stream = stream;
		
		LiveStreamTranscoderApplicationContext tAppCtx = appInstance.getTranscoderApplicationContext();
		this.templateName = tAppCtx.getTemplateName();
		this.templateDir = tAppCtx.getTemplateDir();
		
		IVHost vhost = appInstance.getVHost();
		// Four context values (vhost name, vhost home path, application name, instance name) are
		// put in under computed keys and used to expand variables in the template directory.
		Map<String, String> templateDirContext = new HashMap<String, String>();
		templateDirContext.put(FileChunk.toString(-38 - 43, ""), vhost.getName());
		templateDirContext.put(FileChunk.toString(116 - 93, ""), vhost.getHomePath());
		templateDirContext.put(Base64.getChars("", 17 * 21), appInstance.getApplication().getName());
		templateDirContext.put(FileChunk.toString(4 + 26, ""), appInstance.getName());
		this.templateDir = com.lanteza.util.SystemUtils.expandEnvironmentVariables(this.templateDir, templateDirContext);

		notifyInitBeforeLoadTemplate();
		
		// look for template file
		String[] templatesArr = this.templateName.split("");
		for(int i=0; i<templatesArr.length; i++)
		{
			String curTemplate = templatesArr[i].trim();
			if (curTemplate.length()>0)
			{
				// A computed placeholder inside the template name is replaced by the stream name,
				// which lets one entry select a different file for each stream.
				String tplateName = curTemplate.replace(FileChunk.toString(-19 + 97, ""), streamName);
				String tplatePath = this.templateDir + "" + tplateName;
				
				String templateURL = null;
				
				// The local file is tried first: if the directory plus name exists on disk it is
				// turned into a file URL and the configuration service is never asked.
				if (templateURL == null)
				{
					File tFile = new File(tplatePath);
					if (tFile.exists())
						templateURL = URLUtils.pathToFileURL(tplatePath);					
				}
				
				// Only when no local file was found and Bootstrap has a configuration URL: an
				// existence query is sent first, and the load URL is built only if it reports the
				// template exists.
				if (templateURL == null)
				{
					String configURL = Bootstrap.getConfigURL();
					if (configURL != null)
					{
						String applicationName = appInstance.getApplication().getName();
						// Query parameters carry the URL-encoded vhost name, a fixed type value,
						// the application name and the template name.
						String existParam = Base64.getChars("", 25 * 25) + URLUtils.encodeValue(vhost.getName())
										+ FileChunk.toString(13 * 27, "") + URLUtils.encodeValue(Base64.getChars("", 625 / 113))
										+ Base64.getChars("", -48 - 24) + URLUtils.encodeValue(applicationName)
										+ Base64.getChars("", 62 - -26) + URLUtils.encodeValue(tplateName);
						String existURL = URLUtils.appendParamsToUrl(configURL, existParam);
						
						if (TranscoderStreamUtils.doesTemplateExist(existURL))
						{
							// Same four values as the existence query but under the load
							// parameters, appended to the same configuration URL.
							String loadParam = Base64.getChars("", 93 + 105) + URLUtils.encodeValue(vhost.getName())
									+ FileChunk.toString(38 - -64, "") + URLUtils.encodeValue(FileChunk.toString(50 - 19, ""))
									+ FileChunk.toString(1099 / 173, "") + URLUtils.encodeValue(applicationName)
									+ FileChunk.toString(43 + 20, "") + URLUtils.encodeValue(tplateName);
							templateURL = URLUtils.appendParamsToUrl(configURL, loadParam);
						}						
					}
				}
				
				// When neither the file nor the configuration service gives a URL, this entry is
				// skipped and the loop continues with the next candidate.
				if (templateURL != null)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.getChars("", -10 - -30)+appInstance.getContextStr()+""+streamName+Base64.getChars("", 59 * 17)+templateURL);
					TranscoderStreamUtils.loadTemplate(this, transcodingStream, templateURL);
					break;
				}
			}
		}
		
		// Runs even when no template was loaded, so listeners here can check isTemplateLoaded.
		notifyInitAfterLoadTemplate();

		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		// The debug line prints the whole loaded stream description, built only when debug logging
		// is on.
		if (logger.isDebugEnabled())	
			logger.debug(FileChunk.toString(33 * 27, "")+appInstance.getContextStr()+""+streamName+FileChunk.toString(80 + 97, "")+transcodingStream.toString());

		// Properties are read after the template step, and each call keeps the current field value
		// when the property is missing.
		videoDecodingBuffers = super.properties.getPropertyInt(Base64.getChars("", 81 - 63), videoDecodingBuffers);
		videoEncodingBuffers = super.properties.getPropertyInt(Base64.getChars("", 7 - -15), videoEncodingBuffers);

		audioDecodingBuffers = super.properties.getPropertyInt(FileChunk.toString(34 + 75, ""), audioDecodingBuffers);
		audioEncodingBuffers = super.properties.getPropertyInt(Base64.getChars("", 18 - -11), audioEncodingBuffers);
		
		sortPackets = super.properties.getPropertyBoolean(Base64.getChars("", 63 * 55), sortPackets);
		sortBufferSize = super.properties.getPropertyInt(Base64.getChars("", 68 + 34), sortBufferSize);
		sortFlushInterval = super.properties.getPropertyInt(FileChunk.toString(47 * 59, ""), sortFlushInterval);
		
		streamNameGroupDelayStartTimeout = super.properties.getPropertyLong(Base64.getChars("", 45 * 27), streamNameGroupDelayStartTimeout);
		
		sourceStreamFrameRate = super.properties.getPropertyDouble(Base64.getChars("", 43 + 91), sourceStreamFrameRate);
		sourceStreamMaxFrameRate = super.properties.getPropertyDouble(Base64.getChars("", 17 * 55), sourceStreamMaxFrameRate);

		// The session and the stream are both initialised only after all tuning values are set, so
		// they read the final values; listeners are told last.
		transcodingSession.init(this, transcodingStream);
		transcodingStream.init(this, transcodingStream);
		notifyInitStop();
	}

	/**
	 * True once a template loaded at least one entry into the transcoding stream.
	 */
	public boolean isTemplateLoaded()
	{
		return !transcodingStream.isEmpty();
	}
	
	/**
	 * Joins the vhost name, the application instance's context string and the stream name, used in
	 * log messages.
	 */
	public String getContextStr()
	{
		return getAppInstance().getVHost().getName() + "" + getAppInstance().getContextStr() + "" + getStreamName();
	}
	
	/**
	 * Builds a property key from the codec id's string form between a computed prefix and suffix
	 * and returns that integer property, or 0 when it is not set.
	 */
	public int getDecoderAudioImplementation(int audioCodecId)
	{
		int defaultVal = 0;
		String propKey = FileChunk.toString(93 + 60, "")+FLVUtils.audioCodecToString(audioCodecId)+FileChunk.toString(32 + 22, "");
		return super.properties.getPropertyInt(propKey, defaultVal);
	}

	/**
	 * Same lookup as the audio variant but with the video codec name and its own prefix and
	 * suffix; the default is also 0.
	 */
	public int getDecoderVideoImplementation(int videoCodecId)
	{
		int defaultVal = 0;
		String propKey = FileChunk.toString(521 / 98, "")+FLVUtils.videoCodecToString(videoCodecId)+FileChunk.toString(55 - 48, "");
		return super.properties.getPropertyInt(propKey, defaultVal);
	}
	
	public TranscoderSession getTranscodingSession()
	{
		return transcodingSession;
	}
	
	public TranscoderStream getTranscodingStream()
	{
		return transcodingStream;
	}
	/**
	 * Packets are forwarded only while the license is valid; otherwise they are silently
	 * discarded.
	 */
	@Override
	public void handlePacket(IMediaStream stream, AMFPacket amfpacket) {

		if(licenseHolder.isValid()) {
			transcodingSession.handlePacket(stream, amfpacket);
		}
	}
	
	/**
	 * Metadata follows the same license gate as packets, passing the timecode and key-frame flag
	 * through unchanged.
	 */
	@Override
	public void handleOnMetadata(IMediaStream stream, AMFPacket amfpacket,long timeCode, boolean keyFrame) {
		if(licenseHolder.isValid()) { 
			transcodingSession.handleOnMetadata(stream, amfpacket, timeCode, keyFrame);
		}
	}
	
	/**
	 * Listeners hear about the reset before the session resets, so they see the state from before
	 * it.
	 */
	@Override
	public void resetStream(IMediaStream stream)
	{
		notifyResetStream();
		transcodingSession.resetStream(stream);
	}
	
	/**
	 * The transcoding stream is closed before the session, which is the reverse of the order used
	 * in init.
	 */
	@Override
	public void close(IMediaStream stream)
	{
		transcodingStream.close(this);
		transcodingSession.close(stream);
	}
	
	/**
	 * Shutdown is wrapped in start and stop notifications, with the stream shut down before the
	 * session in between.
	 */
	@Override
	public void shutdown(IMediaStream stream)
	{
		notifyShutdownStart();
		transcodingStream.shutdown(this);
		transcodingSession.shutdown(stream);
		notifyShutdownStop();
	}
	
	public int getVideoDecodingBuffers()
	{
		return videoDecodingBuffers;
	}

	public void setVideoDecodingBuffers(int videoDecodingBuffers)
	{
		this.videoDecodingBuffers = videoDecodingBuffers;
	}

	public int getVideoEncodingBuffers()
	{
		return videoEncodingBuffers;
	}

	public void setVideoEncodingBuffers(int videoEncodingBuffers)
	{
		this.videoEncodingBuffers = videoEncodingBuffers;
	}

	public int getAudioDecodingBuffers()
	{
		return audioDecodingBuffers;
	}

	public void setAudioDecodingBuffers(int audioDecodingBuffers)
	{
		this.audioDecodingBuffers = audioDecodingBuffers;
	}

	public int getAudioEncodingBuffers()
	{
		return audioEncodingBuffers;
	}

	public void setAudioEncodingBuffers(int audioEncodingBuffers)
	{
		this.audioEncodingBuffers = audioEncodingBuffers;
	}	
	
	public boolean isSortPackets()
	{
		return sortPackets;
	}

	public void setSortPackets(boolean sortPackets)
	{
		this.sortPackets = sortPackets;
	}

	public int getSortBufferSize()
	{
		return sortBufferSize;
	}

	public void setSortBufferSize(int sortBufferSize)
	{
		this.sortBufferSize = sortBufferSize;
	}

	public int getSortFlushInterval()
	{
		return sortFlushInterval;
	}

	public void setSortFlushInterval(int sortFlushInterval)
	{
		this.sortFlushInterval = sortFlushInterval;
	}
	
	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}
	
	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}
	
	/**
	 * Takes the set's lock so it is safe alongside notification snapshots on other threads; a
	 * duplicate listener is ignored.
	 */
	public void addActionListener(ILiveStreamTranscoderActionNotify actionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(actionNotify);
		}
	}

	/**
	 * Returns false when the listener was not registered.
	 */
	public boolean removeActionListener(ILiveStreamTranscoderActionNotify actionNotify)
	{
		synchronized(actionListeners)
		{
			return actionListeners.remove(actionNotify);
		}
	}

	/**
	 * Copies the listeners under the lock so callbacks run without holding it, and listeners may
	 * add or remove themselves during a callback without disturbing the loop.
	 */
	private final List<ILiveStreamTranscoderActionNotify> copyActionListeners()
	{
		List<ILiveStreamTranscoderActionNotify> returnList = null;
		
		synchronized(actionListeners)
		{
			// Returns null rather than an empty list when nobody is registered, which is why every
			// caller checks for null.
			if (actionListeners.size()>0)
			{
				returnList = new ArrayList<ILiveStreamTranscoderActionNotify>();
				returnList.addAll(actionListeners);
			}
		}
		
		return returnList;
	}
	
	/**
	 * Like every notify method here, it calls each listener in the snapshot and catches and logs
	 * an exception from one listener, so the other listeners are still called.
	 */
	public void notifyInitStart(String streamName, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamItem)
	{
		List<ILiveStreamTranscoderActionNotify> aListeners = copyActionListeners();
		if (aListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify aListener : aListeners)
			{
				try
				{
					aListener.onInitStart(this, streamName, transcoderName, appInstance, liveStreamItem);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(-19 + 74, "")+e.toString());
				}
			}
		}		
	}

	/**
	 * Fired at the very end of init, after the session and stream are initialised.
	 */
	public void notifyInitStop()
	{
		List<ILiveStreamTranscoderActionNotify> aListeners = copyActionListeners();
		if (aListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify aListener : aListeners)
			{
				try
				{
					aListener.onInitStop(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(29 - 21, "")+e.toString());
				}
			}
		}		
	}

	/**
	 * Fired before the stream and session shut down.
	 */
	public void notifyShutdownStart()
	{
		List<ILiveStreamTranscoderActionNotify> aListeners = copyActionListeners();
		if (aListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify aListener : aListeners)
			{
				try
				{
					aListener.onShutdownStart(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(1279 / 241, "")+e.toString());
				}
			}
		}		
	}

	/**
	 * Fired after the stream and session have shut down.
	 */
	public void notifyShutdownStop()
	{
		List<ILiveStreamTranscoderActionNotify> aListeners = copyActionListeners();
		if (aListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify aListener : aListeners)
			{
				try
				{
					aListener.onShutdownStop(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 33 * 13)+e.toString());
				}
			}
		}		
	}

	/**
	 * Fired before the session's reset.
	 */
	public void notifyResetStream()
	{
		List<ILiveStreamTranscoderActionNotify> aListeners = copyActionListeners();
		if (aListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify aListener : aListeners)
			{
				try
				{
					aListener.onResetStream(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(33 * 17, "")+e.toString());
				}
			}
		}
	}
	
	/**
	 * Fired in init after the template directory is expanded and before any template lookup.
	 */
	public void notifyInitBeforeLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> aListeners = copyActionListeners();
		if (aListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify aListener : aListeners)
			{
				try
				{
					aListener.onInitBeforeLoadTemplate(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(497 / 108, "")+e.toString());
				}
			}
		}
	}

	/**
	 * Fired in init after the template search, whether or not a template was loaded.
	 */
	public void notifyInitAfterLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> aListeners = copyActionListeners();
		if (aListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify aListener : aListeners)
			{
				try
				{
					aListener.onInitAfterLoadTemplate(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(42 - -38, "")+e.toString());
				}
			}
		}
	}
	
	/**
	 * Passes a source bitrate value on to listeners; this class only relays it and does not store
	 * it.
	 */
	public void notifyCalculateSourceVideoBitrate(long videoBitrate)
	{
		List<ILiveStreamTranscoderActionNotify> aListeners = copyActionListeners();
		if (aListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify aListener : aListeners)
			{
				try
				{
					aListener.onCalculateSourceVideoBitrate(this, videoBitrate);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(117 + 52, "")+e.toString());
				}
			}
		}		
	}

	public void notifyCalculateSourceAudioBitrate(long audioBitrate)
	{
		List<ILiveStreamTranscoderActionNotify> aListeners = copyActionListeners();
		if (aListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify aListener : aListeners)
			{
				try
				{
					aListener.onCalculateSourceAudioBitrate(this, audioBitrate);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(18 - -39, "")+e.toString());
				}
			}
		}		
	}

	/**
	 * Relays the creation of a session destination to listeners; this class holds no reference to
	 * the object passed.
	 */
	public void notifySessionDestinationCreate(TranscoderSessionDestination sessionDestination)
	{
		List<ILiveStreamTranscoderActionNotify> aListeners = copyActionListeners();
		if (aListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify aListener : aListeners)
			{
				try
				{
					aListener.onSessionDestinationCreate(this, sessionDestination);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 52 - -56)+e.toString());
				}
			}
		}		
	}

	/**
	 * The create, init, setup and codec-info notifications for video, audio and data encoders all
	 * pass the encoder object through unchanged, for other classes to call at each stage.
	 */
	public void notifySessionVideoEncodeCreate(TranscoderSessionVideoEncode sessionVideoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> aListeners = copyActionListeners();
		if (aListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify aListener : aListeners)
			{
				try
				{
					aListener.onSessionVideoEncodeCreate(this, sessionVideoEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(5 + 26, "")+e.toString());
				}
			}
		}		
	}

	public void notifySessionAudioEncodeCreate(TranscoderSessionAudioEncode sessionAudioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> aListeners = copyActionListeners();
		if (aListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify aListener : aListeners)
			{
				try
				{
					aListener.onSessionAudioEncodeCreate(this, sessionAudioEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(37 * 43, "")+e.toString());
				}
			}
		}		
	}

	public void notifySessionDataEncodeCreate(TranscoderSessionDataEncode sessionDataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> aListeners = copyActionListeners();
		if (aListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify aListener : aListeners)
			{
				try
				{
					aListener.onSessionDataEncodeCreate(this, sessionDataEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 14 - 55)+e.toString());
				}
			}
		}		
	}

	public void notifySessionVideoEncodeInit(TranscoderSessionVideoEncode sessionVideoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> aListeners = copyActionListeners();
		if (aListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify aListener : aListeners)
			{
				try
				{
					aListener.onSessionVideoEncodeInit(this, sessionVideoEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 24 - -34)+e.toString());
				}
			}
		}
	}

	public void notifySessionAudioEncodeInit(TranscoderSessionAudioEncode sessionAudioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> aListeners = copyActionListeners();
		if (aListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify aListener : aListeners)
			{
				try
				{
					aListener.onSessionAudioEncodeInit(this, sessionAudioEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(10 + 58, "")+e.toString());
				}
			}
		}		
	}

	public void notifySessionDataEncodeInit(TranscoderSessionDataEncode sessionDataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> aListeners = copyActionListeners();
		if (aListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify aListener : aListeners)
			{
				try
				{
					aListener.onSessionDataEncodeInit(this, sessionDataEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(23 * 31, "")+e.toString());
				}
			}
		}		
	}

	public void notifySessionVideoEncodeSetup(TranscoderSessionVideoEncode sessionVideoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> aListeners = copyActionListeners();
		if (aListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify aListener : aListeners)
			{
				try
				{
					aListener.onSessionVideoEncodeSetup(this, sessionVideoEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 56 - 2)+e.toString());
				}
			}
		}
	}
	
	public void notifySessionAudioEncodeSetup(TranscoderSessionAudioEncode sessionAudioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> aListeners = copyActionListeners();
		if (aListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify aListener : aListeners)
			{
				try
				{
					aListener.onSessionAudioEncodeSetup(this, sessionAudioEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(110 - 81, "")+e.toString());
				}
			}
		}
	}
	
	/**
	 * Passes both the encoder and its codec info so a listener can tell which encoder the codec
	 * belongs to.
	 */
	public void notifySessionVideoEncodeCodecInfo(TranscoderSessionVideoEncode sessionVideoEncode, MediaCodecInfoVideo videoCodec)
	{
		List<ILiveStreamTranscoderActionNotify> aListeners = copyActionListeners();
		if (aListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify aListener : aListeners)
			{
				try
				{
					aListener.onSessionVideoEncodeCodecInfo(this, sessionVideoEncode, videoCodec);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(25 * 23, "")+e.toString());
				}
			}
		}		
	}

	public void notifySessionAudioEncodeCodecInfo(TranscoderSessionAudioEncode sessionAudioEncode, MediaCodecInfoAudio audioCodec)
	{
		List<ILiveStreamTranscoderActionNotify> aListeners = copyActionListeners();
		if (aListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify aListener : aListeners)
			{
				try
				{
					aListener.onSessionAudioEncodeCodecInfo(this, sessionAudioEncode, audioCodec);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(42 - 31, "")+e.toString());
				}
			}
		}		
	}

	/**
	 * Decoder codec notices carry only the codec info, since the transcoder has one source stream.
	 */
	public void notifySessionVideoDecodeCodecInfo(MediaCodecInfoVideo videoCodec)
	{
		List<ILiveStreamTranscoderActionNotify> aListeners = copyActionListeners();
		if (aListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify aListener : aListeners)
			{
				try
				{
					aListener.onSessionVideoDecodeCodecInfo(this, videoCodec);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 129 / 32)+e.toString());
				}
			}
		}	
	}
	
	public void notifySessionAudioDecodeCodecInfo(MediaCodecInfoAudio audioCodec)
	{
		List<ILiveStreamTranscoderActionNotify> aListeners = copyActionListeners();
		if (aListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify aListener : aListeners)
			{
				try
				{
					aListener.onSessionAudioDecodeCodecInfo(this, audioCodec);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 16 - -1)+e.toString());
				}
			}
		}	
	}

	/**
	 * Relays registration of a stream name group; the matching unregister notice below uses the
	 * same pattern.
	 */
	public void notifyRegisterStreamNameGroup(TranscoderStreamNameGroup searchStreamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> aListeners = copyActionListeners();
		if (aListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify aListener : aListeners)
			{
				try
				{
					aListener.onRegisterStreamNameGroup(this, searchStreamNameGroup);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(124 + 30, "")+e.toString());
				}
			}
		}	
	}
	
	public void notifyUnregisterStreamNameGroup(TranscoderStreamNameGroup searchStreamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> aListeners = copyActionListeners();
		if (aListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify aListener : aListeners)
			{
				try
				{
					aListener.onUnregisterStreamNameGroup(this, searchStreamNameGroup);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(22 - 63, "")+e.toString());
				}
			}
		}	
	}
	
	/**
	 * Value loaded from properties in init, or 5000 when that property is not set.
	 */
	public long getStreamNameGroupDelayStartTimeout()
	{
		return streamNameGroupDelayStartTimeout;
	}
	
	public double getSourceStreamFrameRate()
	{
		return sourceStreamFrameRate;
	}

	public void setSourceStreamFrameRate(double sourceStreamFrameRate)
	{
		this.sourceStreamFrameRate = sourceStreamFrameRate;
	}

	public double getSourceStreamMaxFrameRate()
	{
		return sourceStreamMaxFrameRate;
	}

	public void setSourceStreamMaxFrameRate(double sourceStreamMaxFrameRate)
	{
		this.sourceStreamMaxFrameRate = sourceStreamMaxFrameRate;
	}

	/**
	 * Exposed so other classes can change the license state that gates handlePacket and
	 * handleOnMetadata.
	 */
	public LicenseHolder getLicenseHolder() {
		return licenseHolder;
	}
	
	/**
	 * Delegates entirely to the session, which decides activity for the given application instance
	 * id.
	 */
	public boolean isTranscoderActive(long appInstanceId) {
		return this.transcodingSession.isSessionActive(appInstanceId);
	}

	public IMediaStream getStream() {
		return stream;
	}

	public void setStream(IMediaStream stream) {
		this.stream = stream;
	}
}
