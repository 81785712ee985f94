/*
 * Abstract base for media casters that feed a source stream into an application instance. init
 * stores the stream item, definition, id and extension, passes the definition's properties and
 * then the application's media caster properties through cloneProperties into this caster's own
 * property set, and reads the reconnect wait from it. Network sessions are kept in a list guarded
 * by lock, and the most recently added session counts as the current one. setStreamRunning fires
 * start or stop notifications on the application instance only when the running flag actually
 * changes.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public abstract class MediaCaster implements IMediaCaster
{
	/**
	 * When true, addSession, removeSession and isCurrentSession log the session's hash code
	 * together with the whole session list.
	 */
	public static boolean debugLog = false;
	
	protected IApplicationInstance appInstance = null;
	protected String mediaCasterId = Base64.getChars("", -45-(-15));
	protected IMediaStream stream = null;
	protected String streamExt = FileChunk.toString(1141/173, "");
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamItem mediaCasterStreamItem = null;
	/**
	 * Filled by init from the definition and application properties; subclasses read their
	 * settings from here.
	 */
	protected WMSProperties properties = new WMSProperties(); 
	/**
	 * Connect timestamps use -1 for "not yet recorded"; getReconnectDelay skips its wait while
	 * connectLastAttempt is negative.
	 */
	protected long connectLastAttempt = -1L;
	protected long connectLastSuccess = -1L;
	protected long connectLastForceReset = -1L;
	
	protected int streamTimeout = 0;
	/**
	 * Both are set back to -1 by resetStreamTimeout under lock.
	 */
	protected long streamMissingTime = -1L;
	protected long streamLastSeq = -1L;
	protected int	streamTimeoutReason = 0;
	protected long streamTimeoutLastTime = -1L;
	protected long streamTimeoutLastReset = -1L;
	
	protected boolean streamIsRunning = false;
	/**
	 * Distinct from lock; guards only the compare-and-set of streamIsRunning in setStreamRunning
	 * and is handed out by getStreamIsRunningLock.
	 */
	protected Object streamIsRunningLock = new Object();
   	
	/**
	 * Order matters: the tail entry is the current session for isCurrentSession and
	 * getLastSession, so adding a session makes it current.
	 */
	protected List<IoSession> sessions = new ArrayList<IoSession>();
	protected Object lock=new Object();
	
	/**
	 * Same time unit as the connect timestamps it is compared against in getReconnectDelay; init
	 * may replace this default from properties.
	 */
	protected int reconnectWaitTime = 3000;
	protected int mediaCasterType = 0;
		
	public MediaCaster()
	{
	}
	
	public void resetStreamTimeout()
	{
		synchronized (lock)
		{
			streamMissingTime = -1;
			streamLastSeq = -1L;
		}
	}

	/**
	 * Each entry is the index, a separator and the session's hash code, followed by a space; an
	 * empty list yields an empty string. It takes lock itself but is also called while lock is
	 * held, which works because Java monitors are reentrant.
	 */
	public String getSessionListDebug()
	{
		String s = "";
		synchronized (lock)
		{
			int i=0;
			for(IoSession session : sessions)
			{
				s += "" + i + Base64.getChars("", 351/111) + session.hashCode() + " ";
				i++;
			}
		}
		return s + "";
	}
	
	/**
	 * Compares by identity against the tail of the list; with no sessions it returns false without
	 * logging.
	 */
	public boolean isCurrentSession(IoSession session)
	{
		boolean isCurrent = false;
		synchronized(lock)
		{
			if (sessions.size() > 0)
			{
				isCurrent = (sessions.get(sessions.size()-1) == session);

				if(debugLog)
		        	WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.toString(1451/227, "") + session.hashCode() + "" + getSessionListDebug());
			}
		}
		return isCurrent;
	}
		
	/**
	 * Returns null when no session has been added.
	 */
	public IoSession getLastSession()
	{
		IoSession session = null;
		synchronized(lock)
		{
			if (sessions.size() > 0)
				session = sessions.get(sessions.size()-1);
		}
		return session;
	}
	
	/**
	 * No duplicate check, so adding the same session twice puts it in the list twice.
	 */
	public void addSession(IoSession session)
	{
		synchronized(lock)
		{
			sessions.add(session);
			
			if(debugLog)
	        	WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.getChars("", 106-105) + session.hashCode() + "" + getSessionListDebug());
		}
	}
	
	/**
	 * List.remove drops the first equal entry; if that was the tail, the session before it becomes
	 * current.
	 */
	public void removeSession(IoSession session)
	{
		synchronized(lock)
		{
			sessions.remove(session);

			if(debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.getChars("", 94-69) + session.hashCode() + "" + getSessionListDebug());
		}
	}
	
	/**
	 * mediaCasterDef and appInstance are dereferenced here, so both must be non-null. The
	 * reconnect wait is read after both property sets are copied, and the current value serves as
	 * the default when the property is absent.
	 */
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
        this.mediaCasterStreamItem = mediaCasterStreamItem;
        this.mediaCasterDef = mediaCasterDef;
        this.mediaCasterId = mediaCasterId;
        this.appInstance = appInstance;
        this.streamExt = streamExt;
        
        WMSProperties.cloneProperties(mediaCasterDef.getProperties(), properties);
        WMSProperties.cloneProperties(appInstance.getMediaCasterProperties(), properties);
        
        reconnectWaitTime = properties.getPropertyInt(Base64.getChars("",5*35), reconnectWaitTime);
	}
	
	/**
	 * The flag is compared and set under streamIsRunningLock, but the notification runs after the
	 * lock is released. For example, false then true notifies start once; a second call with true
	 * changes nothing and sends nothing.
	 */
	protected void setStreamRunning(boolean state)
	{
		boolean updateState = false;
		synchronized(this.streamIsRunningLock)
		{
			if (streamIsRunning != state)
			{
				streamIsRunning = state;
				updateState = true;
			}
		}
		
		if (updateState)
		{
			// The cast requires appInstance to be an ApplicationInstance; a null appInstance only
			// updates the flag.
			if (appInstance != null)
			{
	        	if (state)
	        		((ApplicationInstance)appInstance).notifyMediaCasterStreamStart(this);
	        	else
	        		((ApplicationInstance)appInstance).notifyMediaCasterStreamStop(this);
			}
		}
	}

	public IVHost getVHost()
	{
		if (appInstance != null)
			return appInstance.getVHost(); 
		
		return null;
	}
	
	public String getMediaCasterId() {
		return mediaCasterId;
	}

	public void setMediaCasterId(String mediaCasterId) {
		this.mediaCasterId = mediaCasterId;
	}

	public IMediaStream getStream() {
		return stream;
	}

	/**
	 * Notifies the application instance right away, so appInstance must already be set and be an
	 * ApplicationInstance.
	 */
	public void setStream(IMediaStream stream) {
		this.stream = stream;
		((ApplicationInstance)appInstance).notifyMediaCasterSetSourceStream(this, stream);
	}

	public IApplicationInstance getAppInstance() {
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
	}

	public MediaCasterItem getMediaCasterDef() {
		return mediaCasterDef;
	}

	public void setMediaCasterDef(MediaCasterItem mediaCasterDef) {
		this.mediaCasterDef = mediaCasterDef;
	}

	/**
	 * Delegates to the definition's connection timeout, so mediaCasterDef must be set.
	 */
	public int getIdleTimeout() {
		return mediaCasterDef.getConnectionTimeout();
	}
	
	public MediaCasterStreamItem getMediaCasterStreamItem() {
		return mediaCasterStreamItem;
	}
	
	/**
	 * At this level it only logs a warning; resetting is left to subclasses.
	 */
	public void forceReset()
	{
		WMSLoggerFactory.getLogger(MediaCaster.class).warn(FileChunk.toString(380/83, ""));
	}
		
	/**
	 * Returns false here; subclasses that watch their stream override it.
	 */
	public boolean doWatchdog()
	{
		return false;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getStreamExt() {
		return streamExt;
	}

	public void setStreamExt(String streamExt) {
		this.streamExt = streamExt;
	}

	public int getStreamTimeout() {
		return streamTimeout;
	}

	public void setStreamTimeout(int streamTimeout) {
		this.streamTimeout = streamTimeout;
	}

	public long getStreamMissingTime() {
		return streamMissingTime;
	}

	public void setStreamMissingTime(long streamMissingTime) {
		this.streamMissingTime = streamMissingTime;
	}

	public long getStreamLastSeq() {
		return streamLastSeq;
	}

	public void setStreamLastSeq(long streamLastSeq) {
		this.streamLastSeq = streamLastSeq;
	}

	public int getStreamTimeoutReason() {
		return streamTimeoutReason;
	}

	public void setStreamTimeoutReason(int streamTimeoutReason) {
		this.streamTimeoutReason = streamTimeoutReason;
	}

	public long getStreamTimeoutLastTime() {
		return streamTimeoutLastTime;
	}

	public void setStreamTimeoutLastTime(long streamTimeoutLastTime) {
		this.streamTimeoutLastTime = streamTimeoutLastTime;
	}

	public long getStreamTimeoutLastReset() {
		return streamTimeoutLastReset;
	}

	public void setStreamTimeoutLastReset(long streamTimeoutLastReset) {
		this.streamTimeoutLastReset = streamTimeoutLastReset;
	}

	/**
	 * True when at least one session is in the list, read under lock.
	 */
	public boolean isSession()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = sessions.size() > 0;
		}
		return ret;
	}
	
	public boolean isStream()
	{
		return stream != null;
	}

	public long getConnectLastAttempt() {
		return connectLastAttempt;
	}

	public void setConnectLastAttempt(long connectLastAttempt) {
		this.connectLastAttempt = connectLastAttempt;
	}

	public long getConnectLastSuccess() {
		return connectLastSuccess;
	}

	public void setConnectLastSuccess(long connectLastSuccess) {
		this.connectLastSuccess = connectLastSuccess;
	}

	public long getConnectLastForceReset() {
		return connectLastForceReset;
	}

	public void setConnectLastForceReset(long connectLastForceReset) {
		this.connectLastForceReset = connectLastForceReset;
	}

	public boolean isStreamIsRunning() {
		return streamIsRunning;
	}

	/**
	 * Writes the flag directly, without streamIsRunningLock and without the start or stop
	 * notifications that setStreamRunning sends.
	 */
	public void setStreamIsRunning(boolean streamIsRunning) {
		this.streamIsRunning = streamIsRunning;
	}
	
	public Object getStreamIsRunningLock()
	{
		return streamIsRunningLock;
	}
	
	public int getReconnectWaitTime() {
		return reconnectWaitTime;
	}

	public void setReconnectWaitTime(int reconnectWaitTime) {
		this.reconnectWaitTime = reconnectWaitTime;
	}
	
	/**
	 * Returns how long to wait before the next connect so attempts are at least reconnectWaitTime
	 * apart. Example: wait 3000, last attempt at 10000, curTime 11200 gives lastTry 1200 and a
	 * delay of 1800; at curTime 13500 lastTry is 3500 and the delay is 0. A lastTry of zero or
	 * less also gives 0.
	 */
	protected int getReconnectDelay(long curTime)
	{
		int reconnectDelay = 0;
		if (connectLastAttempt >= 0)
		{
			long lastTry = curTime - connectLastAttempt;
			if (lastTry > 0 && lastTry < reconnectWaitTime)
				reconnectDelay = (int) (reconnectWaitTime - lastTry);
		}
		return reconnectDelay;
	}

	public int getMediaCasterType() {
		return mediaCasterType;
	}

	public void setMediaCasterType(int mediaCasterType) {
		this.mediaCasterType = mediaCasterType;
	}
	
	/**
	 * Passes when there is no application instance or no validator; otherwise the validator's
	 * answer decides.
	 */
	protected boolean validateMediaCaster()
	{
		boolean isValid = true;
		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster validator = appInstance.getMediaCasterValidator();
			if (validator != null)
				isValid = validator.onValidateMediaCaster(appInstance, this);
		}
		return isValid;
	}
	
	/**
	 * Same fallback as validateMediaCaster, but asks the validator's reset hook.
	 */
	protected boolean resetMediaCaster()
	{
		boolean isValid = true;
		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster validator = appInstance.getMediaCasterValidator();
			if (validator != null)
				isValid = validator.onResetMediaCaster(appInstance, this);
		}
		return isValid;
	}

}
