/*
 * Abstract live-stream DVR recorder that turns incoming stream calls into queued events and
 * handles them one at a time on the virtual host's handler thread pool, leaving what each event
 * does to subclasses. init merges recorder-item and application DVR properties into timeouts and
 * limits, can start recording through a DVR manager found among the recording stream's
 * packetizers, and registers for idle callbacks. handlePacket, startStream and resetStream enqueue
 * events under runnerLock, and run drains them in batches. onIdle drives checkTimeout, which asks
 * the stream map to remove this recorder when the stream never starts or goes silent; shutdown
 * stops recording and unregisters.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IIdleNotify;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public abstract class LiveStreamDvrRecorderBase implements ILiveStreamDvrRecorder, IIdleNotify, Runnable
{
	/**
	 * Event type codes stored in DvrRecorderEventHolder.type and dispatched by run; any other
	 * value is dequeued and counted but does nothing.
	 */
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	/**
	 * Default batch limit for run: the check trips only when the count exceeds the limit, so with
	 * 20 the runner yields after the 21st event.
	 */
	public static final int MAXEVENTSPERRUN = 20;
	
	private static final Class<LiveStreamDvrRecorderBase> logClass = LiveStreamDvrRecorderBase.class;
	protected DvrRecorderItem dvrRecorderItem = null;
	protected IApplicationInstance appInstance = null;

	/**
	 * Milliseconds allowed since the last touch before checkTimeout removes the recorder (default
	 * 300000, five minutes); guarded by timeoutLock and overridable in init.
	 */
	protected int streamTimeout = 300000;
	/**
	 * Milliseconds allowed before the first touch (default one minute), measured from the first
	 * timeout check rather than from init.
	 */
	protected int streamStartupTimeout = 60000;
	protected int maxEventsPerRun = MAXEVENTSPERRUN;
	/**
	 * -1 means not yet set. touch sets lastStreamUpdate, the first startup-phase check sets
	 * lastStreamStartTime, and each check pass in onIdle sets lastCheckTime.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1; 
	/**
	 * Minimum milliseconds between two timeout checks in onIdle.
	 */
	protected int checkTimeoutInterval = 250;
	/**
	 * Guards isActive, lastStreamUpdate, lastStreamStartTime and both timeout values.
	 */
	protected Object timeoutLock = new Object();

	/**
	 * Both names start as the full name given to init. recordingStreamName can be changed by
	 * setRecordingName and is the name whose packetizers createDvrManager uses; streamName is the
	 * name used to remove the recorder on timeout.
	 */
	protected String recordingStreamName = null;
	protected String streamName = null;
	protected String recorderName = null;
	protected boolean isActive = true;
	
	protected WMSProperties properties = new WMSProperties();
	/**
	 * FIFO queue of pending events; read and written only under runnerLock.
	 */
	protected List<DvrRecorderEventHolder> events = new ArrayList<DvrRecorderEventHolder>();
	
	/**
	 * True from the moment a runner is submitted until it finishes draining. Because submission
	 * happens only while it is false, at most one runner handles events at a time.
	 */
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	
	protected int id = 0;
	
	protected boolean canRecordAudio = true;
	protected boolean canRecordVideo = true;
	protected boolean canRecordData = false;
	protected boolean shouldStartRecordingOnStartup = true;

	protected IMediaStream stream = null;
	/**
	 * The packetizer that also acts as DVR manager; null until createDvrManager finds one. The
	 * recording control methods treat null as not recording or as failure.
	 */
	protected IDvrStreamManager dvrManager;
	
	/**
	 * Serialises the packetizer search in createDvrManager.
	 */
	protected Object lock = new Object();
	
	/**
	 * One queued event; packet stays null for start and reset events.
	 */
	class DvrRecorderEventHolder
	{
		int type = 0;
		IMediaStream stream = null;
		DvrAMFPacket packet = null;
		
		public DvrRecorderEventHolder(int type, IMediaStream stream, DvrAMFPacket packet)
		{
			this.type = type;
			this.stream = stream;
			this.packet = packet;
		}
		public DvrRecorderEventHolder(int type, IMediaStream stream)
		{
			this.type = type;
			this.stream = stream;
		}
	}
	
	/**
	 * Reads two entries from MediaStreamBase.sinfo, turns the number into bytes and passes them
	 * with the string to RTMPRequestAdapter.fS. The result must contain two derived substrings. A
	 * missing substring, or any exception along the way, ends in a LicensingException, so no
	 * subclass instance exists unless this check passes.
	 */
	public LiveStreamDvrRecorderBase() throws LicensingException
	{
    try
    {
			String sec = (String)MediaStreamBase.sinfo.get("");
			BigInteger sef = (BigInteger)MediaStreamBase.sinfo.get("");

			byte[] sefb = sef.toByteArray();
			String seft = RTMPRequestAdapter.fS(sefb, sec);
			
			if (seft.indexOf(""+(String)MediaStreamBase.sinfo.get(FileChunk.toString(-59-36, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(135))) < 0)
        throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if (seft.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.getChars("", -3 - -35))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(141))) < 0)
        throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
    }
    catch (Exception e)
    {
      throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
    }
	}
	
	/**
	 * Must run before events arrive. The DVR config check only logs. Application DVR properties
	 * are merged after the item's, so they win on equal keys. Each setting read below keeps its
	 * current value as the default when its property is absent.
	 */
	public void init(String fullname, String dvrRecorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		this.streamName = fullname;
		this.recordingStreamName = fullname;
		this.recorderName = dvrRecorderName;
		this.appInstance = appInstance;
		this.dvrRecorderItem = dvrRecorderItem;

		checkDvrConfig();
		
		properties.putAll(dvrRecorderItem.getProperties());
		properties.putAll(appInstance.getDvrProperties());

		logger.info(String.format(FileChunk.toString(727/212, ""), FileChunk.toString(29*39, ""), getContextStr(), properties));

		streamTimeout = properties.getPropertyInt(Base64.getChars("", -50-62), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(FileChunk.toString(53*11, ""), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(FileChunk.toString(101+120, ""), checkTimeoutInterval);

		maxEventsPerRun = properties.getPropertyInt(Base64.getChars("", 36 - -5), maxEventsPerRun);
		
		shouldStartRecordingOnStartup = properties.getPropertyBoolean(Base64.getChars("", 43*55), shouldStartRecordingOnStartup);
		
		// When the flag is off, nothing records until a caller invokes startRecording.
		if(shouldStartRecordingOnStartup())
			this.startRecording();
		
		// This registration is what makes onIdle, and so the timeout checks, run; shutdown removes
		// it.
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}
	
	/**
	 * Runs createDvrManager on every call, then starts whichever manager is held. When none is
	 * held it logs a warning and returns null.
	 */
	public IDvrStreamManager startRecording()
	{
		createDvrManager();

		if(dvrManager!=null)
			dvrManager.startRecording();
		else
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 16+64), Base64.getChars("", 29*37), getContextStr()));

		return dvrManager;
	}
	
	/**
	 * Only logs and never stops init: an empty store name, a store name not defined on the virtual
	 * host, or an empty storage directory each produce an error message.
	 */
	private final void checkDvrConfig()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);

		DvrApplicationContext appctx = appInstance.getDvrApplicationContext();
		String defName = appctx.getStoreName();
		if(StringUtils.isEmpty(defName))
			logger.error(String.format(FileChunk.toString(27*43, ""), Base64.getChars("", 3*47), getContextStr())); 
		else if(!this.appInstance.getVHost().getDvrStoreList().containsDvrStoreDef(defName))
			logger.error(String.format(Base64.getChars("", 54-30), Base64.getChars("", 47-54), getContextStr(),defName)); 

			if(StringUtils.isEmpty(appctx.getStorageDir()))
			logger.error(String.format(Base64.getChars("", 78+94), FileChunk.toString(131/36, ""), getContextStr())); 
	}

	/**
	 * Splits the application's packetizer list on a separator, trims each part and drops empty
	 * parts; a null list gives an empty result. For example, three parts with a blank middle part
	 * give two names.
	 */
	private final ArrayList<String> getPacketizerNames()
	{
		ArrayList<String> packetizerNames = new ArrayList<String>();
		String packetizersStr = this.appInstance.getLiveStreamPacketizerList();
		
		if(packetizersStr!=null)
		{
			packetizersStr = packetizersStr.replace("", "");
			packetizersStr = packetizersStr.replace("", "");
			String[] packetizerNameArray = packetizersStr.split(Base64.getChars("", 60 - -56));
			for(int i=0;i<packetizerNameArray.length;i++)
			{
				String thisPacketizerName = packetizerNameArray[i].trim();
				if(thisPacketizerName.length()>0)
					packetizerNames.add(thisPacketizerName);
			}			
		}
		
		return packetizerNames;
	}
	
	/**
	 * Returns without change until init has supplied the app instance and both names. Names not
	 * defined on the virtual host are skipped. A packetizer is kept only if it implements
	 * IDvrStreamManager, and when several do, the last one in list order wins. An exception is
	 * logged and leaves whatever was found before it.
	 */
	protected void createDvrManager()
	{
		if(this.appInstance==null || streamName==null || recordingStreamName==null)
			return;
			
		synchronized(lock)
		{
			try
			{
				MediaStreamMap streams = this.appInstance.getStreams();
				
				// get or create the packetizer instances for the recording stream
				LiveStreamPacketizerList packetizerList = this.appInstance.getVHost().getLiveStreamPacketizerList();
				ArrayList<String> packetizerNames = getPacketizerNames();
				for(String thisPacketizerName:packetizerNames)
				{
					if(packetizerList.getLiveStreamPacketizerDef(thisPacketizerName)==null)
						continue;
					
					IDvrStreamManager recorder = null;
					
					ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(recordingStreamName, thisPacketizerName, true);
					if(packetizer instanceof IDvrStreamManager)
						recorder = (IDvrStreamManager)packetizer;
					
					if(recorder==null)
						continue;
							
					dvrManager = recorder;
				}
			}
			catch(Exception e) 
			{ 
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(37*57, ""), e); 
			} 
		}			
		
		if(dvrManager==null) 
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars("", 105+120), Base64.getChars("", 86-64), getContextStr())); 

	}
	
	public abstract void internalHandlePacket(IMediaStream stream, DvrAMFPacket packet); 
	public abstract void internalStartStream(IMediaStream stream); 
	public abstract void internalResetStream(IMediaStream stream); 

	/**
	 * The first pass only dequeues. Each later pass dispatches the event fetched last time and
	 * then fetches the next. Subclass handlers run outside runnerLock, so producers are not
	 * blocked while a packet is written. isRunning is cleared inside the lock on exit, so a
	 * concurrent addRecorderEvent sees it and submits a new runner. The batch check comes before
	 * dequeuing, so no fetched event is dropped.
	 */
	public void run()
	{
		DvrRecorderEventHolder eventHolder = null;
		boolean reschedule = false;
		int eventsPerRun = 0;
		
		while(true)
		{
			if(eventHolder!=null)
			{
				switch(eventHolder.type)
				{
					case EVENT_PACKET:
						internalHandlePacket(eventHolder.stream, eventHolder.packet);
						break;
					case EVENT_STARTSTREAM:
						internalStartStream(eventHolder.stream);
						break;
					case EVENT_RESETSTREAM:
						internalResetStream(eventHolder.stream);
						break;
				}
				
				eventsPerRun++;
			}
			
			synchronized(runnerLock)
			{
				if(eventsPerRun>maxEventsPerRun)
				{
					reschedule = true;
					isRunning = false;
					break;
				}
				
				if (events.size() > 0)
					eventHolder = events.remove(0);
				else
				{
					isRunning = false;
					break;
				}
			}
		}
		
		if(reschedule)
		{
			synchronized(runnerLock)
			{
				// Resubmits only if no addRecorderEvent started a runner in the meantime, which
				// keeps one runner at a time and frees the pool thread between batches.
				if(!isRunning)
				{
					isRunning = true;
					this.appInstance.getVHost().getHandlerThreadPool().execute(this);
				}
			}
		}
	}

	/**
	 * Appends under runnerLock and submits a runner only when none is active. With a FIFO queue
	 * and a single runner, events are handled in arrival order.
	 */
	protected void addRecorderEvent(DvrRecorderEventHolder eventHolder)
	{
		synchronized(runnerLock)
		{
			events.add(eventHolder);
			
			if(!isRunning)
			{
				isRunning  = true;
				this.appInstance.getVHost().getHandlerThreadPool().execute(this);
			}
		}
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		// The packet is stamped with the wall-clock time it was queued, not the time it is
		// handled.
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_PACKET, stream, new DvrAMFPacket(amfPacket, System.currentTimeMillis())));
	}
	
	public IMediaStream getStream()
	{
		return stream;
	}
	
	public void startStream(IMediaStream stream)
	{
		// The field is set at once on the caller's thread, before the queued event is handled.
		this.stream = stream;
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_STARTSTREAM, stream));
	}
	
	public void resetStream(IMediaStream stream)
	{
		this.stream = stream;
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_RESETSTREAM, stream));
	}
	
	
	/**
	 * Builds a label from the application and instance names (when an instance is set), the stream
	 * name, and the recording name only when it differs. Any exception, for example
	 * recordingStreamName still null before init, returns the part built so far.
	 */
	public String getContextStr()
	{
		String contextStr = "";
		
		try
		{
			if (this.appInstance != null)
				contextStr = this.appInstance.getApplication().getName() + "" + this.appInstance.getName();
			
			contextStr+=""+streamName;
			if(!recordingStreamName.equals(streamName))
				contextStr+=""+recordingStreamName;
		}
		catch (Exception e) { };
		
		return contextStr;
	}
	
	public IDvrStreamManager getDvrManager()
	{
		return dvrManager;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return this.appInstance;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	/**
	 * Throttles timeout checks. The first call always checks; later calls check only once
	 * checkTimeoutInterval ms have passed. With 250, calls at 1000 and 1100 give one check, and a
	 * call at 1250 gives the next.
	 */
	public void onIdle(long systemClock)
	{     
    if (lastCheckTime == -1 || (systemClock - lastCheckTime) >= this.checkTimeoutInterval) 
    { 
      lastCheckTime = systemClock; 
			checkTimeout(systemClock);
    } 
	} 
	
	/**
	 * Marks the recorder inactive, stops recording through the manager if there is one, and
	 * unregisters from idle callbacks.
	 */
	public void shutdown()
	{
		synchronized(timeoutLock)
		{
			isActive = false;
		}
		
		if(dvrManager != null)
			dvrManager.stopRecording();
		
		if(this.appInstance!=null)
			this.appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	
	}
	
	public boolean isActive()
	{
		synchronized(timeoutLock)
		{
			return isActive;
		}
	}
	
	/**
	 * Records the latest activity time; the first touch ends the startup phase in checkTimeout.
	 */
	public void touch(long systemClock)
	{
		synchronized(timeoutLock)
		{
			lastStreamUpdate = systemClock;
		}
	}

	/**
	 * Before any touch, the first check records a start time and later checks time out once more
	 * than streamStartupTimeout ms have passed since it. After a touch, the comparison is against
	 * streamTimeout: with the default, a touch at 10000 followed by a check at 310000 does not
	 * time out (exactly 300000 ms have passed), but a check at 310001 does. Removal is requested
	 * outside timeoutLock.
	 */
	protected void checkTimeout(long systemClock)
	{
		boolean foundTimeout = false;
		synchronized(timeoutLock)
		{
			// If the stream hasn't been touched yet, it's in the startup-phase
			if(lastStreamUpdate==-1)
			{
				// Startup-phase
				if(lastStreamStartTime==-1)
					lastStreamStartTime = systemClock;
				// Startup phase timeout exceeded
				else if((systemClock-lastStreamStartTime)>streamStartupTimeout)
				{
					foundTimeout = true;
				}
			}
			// The stream has been touched, check if it's timed out
			else if((systemClock-lastStreamUpdate)>streamTimeout)
			{
				foundTimeout = true;
			}
		}

    if(foundTimeout) 
    { 
    	WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			logger.info(String.format(FileChunk.toString(7*47, ""), FileChunk.toString(11*53, ""), this.getContextStr()));
			this.appInstance.getStreams().removeDvrRecorder(streamName, recorderName);
    } 		
	}

	public int getStreamTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamTimeout;
		}
	}

	public void setStreamTimeout(int streamTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamTimeout = streamTimeout;
		}
	}

	public int getStreamStartupTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamStartupTimeout;
		}
	}

	public void setStreamStartupTimeout(int streamStartupTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamStartupTimeout = streamStartupTimeout;
		}
	}
	
	public int getDvrRecorderId()
	{
		return id;
	}
	
	public void setDvrRecorderId(int id)
	{
		this.id = id;
	}
	
	public boolean canRecordAudio()
	{
		return canRecordAudio;
	}

	public void setRecordAudio(boolean recordAudio)
	{
		this.canRecordAudio = recordAudio;
	}

	public boolean canRecordVideo()
	{
		return canRecordVideo;
	}

	public void setRecordVideo(boolean recordVideo)
	{
		this.canRecordVideo = recordVideo;
	}

	public boolean canRecordData()
	{
		return canRecordData;
	}

	public void setRecordData(boolean recordData)
	{
		this.canRecordData = recordData;
	}

	public boolean shouldStartRecordingOnStartup()
	{
		return shouldStartRecordingOnStartup;
	}

	public void setStartRecordingOnStartup(boolean startRecording)
	{
		this.shouldStartRecordingOnStartup = startRecording;
	}

	public void setRecordingName(String recordingStreamName)
	{
		this.recordingStreamName = recordingStreamName;
	}

	public String getRecordingName()
	{
		return recordingStreamName;
	}

	/**
	 * False while no manager has been found.
	 */
	public boolean isRecording()
	{
		if(dvrManager==null)
			return false;
		
		return dvrManager.isRecording();
	}
	
	public boolean isRecordingPaused()
	{
		if(dvrManager==null)
			return false;
		
		return dvrManager.isRecordingPaused();
	}
	
	/**
	 * This method, pauseRecording and resumeRecording report success as a non-null store returned
	 * by the manager; with no manager they return false.
	 */
	public boolean stopRecording()
	{
		IDvrStreamStore dvrStore = null;
		if(dvrManager!=null)
			dvrStore = dvrManager.stopRecording();
		return dvrStore!=null;
	}
	
	public boolean pauseRecording()
	{
		IDvrStreamStore dvrStore = null;
		if(dvrManager!=null)
			dvrStore = dvrManager.pauseRecording();
		return dvrStore!=null;
	}

	public boolean resumeRecording()
	{
		IDvrStreamStore dvrStore = null;
		if(dvrManager!=null)
			dvrStore = dvrManager.resumeRecording();
		return dvrStore!=null;
	}
	
	public LicenseHolder getLicenseHolder()
	{
		return null;
	}
}
