/*
 * Checks the health of streams fed by media casters and force-resets the casters whose streams go
 * unhealthy. At app start it reads timeout and tolerance settings from the application properties
 * and registers itself as the application's media caster validator. During each validation pass,
 * every caster that has a stream gets a cached per-stream monitor, which is run and then asked for
 * its health state. Casters in a failing state are collected in a shared set. When the pass ends,
 * that set is drained and the casters are reset, either one by one or through every stream name
 * linked to them by the stream map's name groups.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.monitor.MediaStreamMonitor;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ModuleMediaCasterStreamMonitorAdvanced extends ModuleBase implements IMediaCasterValidateMediaCaster
{
	/**
	 * Defaults for the timeout settings. onAppStart passes each current value as the default to
	 * getPropertyInt, so a value stays as written here unless a property overrides it.
	 */
	protected int streamMonitorStreamStartTimeout = 20000;
	protected int streamMonitorStreamTimeout = 12000;
	
	/**
	 * Each track type (video, audio, data) has an enable flag plus a positive and a negative
	 * bound. The negative defaults sit below zero (-500) and the positive ones above (3000); all
	 * are copied unchanged into each new monitor.
	 */
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance = 3000;
	protected int streamMonitorVideoTCNegTolerance = -500;
	
	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;

	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;
	
	protected boolean streamMonitorAVSyncToleranceEnable = false;
	protected int streamMonitorAVSyncTolerance = 1500;
	
	/**
	 * Per-track timeouts default to 0 and are passed to the monitor as they stand; this class
	 * gives 0 no meaning of its own.
	 */
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;
	
	/**
	 * Chooses the reset strategy in onValidateMediaCastersStop: true expands failures through name
	 * groups, false resets only the flagged casters.
	 */
	protected boolean streamMonitorResetNameGroups = false;
	protected boolean streamMonitorDebug = false;
	
	protected IApplicationInstance appInstance = null;
	/**
	 * One monitor per stream, reused across validation passes so its state carries over. Every
	 * read and write happens while synchronized on this map.
	 */
	protected Map<IMediaStream, MediaStreamMonitor> monitors = new HashMap<IMediaStream, MediaStreamMonitor>();
	/**
	 * Casters flagged during the current pass. Being a set, a caster flagged more than once is
	 * reset only once. It is guarded by synchronizing on itself.
	 */
	protected Set<IMediaCaster> badStreams = new HashSet<IMediaCaster>();
	
    public ModuleMediaCasterStreamMonitorAdvanced()
    {
    }
	
    /**
     * The settings are loaded before the validator is registered, so the first validation pass
     * already sees them. Monitors copy the values only when they are created, so later changes to
     * these fields do not reach existing monitors.
     */
    public void onAppStart(IApplicationInstance appInstance)
    {
		this.appInstance = appInstance;
		getLogger().info(FileChunk.toString(904 / 157, "")+appInstance.getContextStr()+"");
		
        WMSProperties props = appInstance.getProperties();
		
        streamMonitorStreamStartTimeout = props.getPropertyInt(FileChunk.toString(23 * 15, ""), streamMonitorStreamStartTimeout);
		streamMonitorStreamTimeout = props.getPropertyInt(FileChunk.toString(29 * 59, ""), streamMonitorStreamTimeout);
		
		streamMonitorVideoStartTimeout = props.getPropertyInt(FileChunk.toString(403 / 111, ""), streamMonitorVideoStartTimeout);
		streamMonitorVideoTimeout = props.getPropertyInt(Base64.getChars("", 88 - 77), streamMonitorVideoTimeout);
		streamMonitorAudioStartTimeout = props.getPropertyInt(Base64.getChars("", 31 * 7), streamMonitorAudioStartTimeout);
		streamMonitorAudioTimeout = props.getPropertyInt(FileChunk.toString(15 * 5, ""), streamMonitorAudioTimeout);
		
		streamMonitorVideoTCToleranceEnable = props.getPropertyBoolean(FileChunk.toString(42 + 99, ""), streamMonitorVideoTCToleranceEnable);
		streamMonitorVideoTCPosTolerance = props.getPropertyInt(FileChunk.toString(-26 - -20, ""), streamMonitorVideoTCPosTolerance);
		streamMonitorVideoTCNegTolerance = props.getPropertyInt(FileChunk.toString(29 * 35, ""), streamMonitorVideoTCNegTolerance);

		streamMonitorAudioTCToleranceEnable = props.getPropertyBoolean(FileChunk.toString(31 * 21, ""), streamMonitorAudioTCToleranceEnable);
		streamMonitorAudioTCPosTolerance = props.getPropertyInt(Base64.getChars("", 78 - 3), streamMonitorAudioTCPosTolerance);
		streamMonitorAudioTCNegTolerance = props.getPropertyInt(FileChunk.toString(520 / 120, ""), streamMonitorAudioTCNegTolerance);

		streamMonitorDataTCToleranceEnable = props.getPropertyBoolean(Base64.getChars("", -57 - 62), streamMonitorDataTCToleranceEnable);
		streamMonitorDataTCPosTolerance = props.getPropertyInt(Base64.getChars("", 521 / 152), streamMonitorDataTCPosTolerance);
		streamMonitorDataTCNegTolerance = props.getPropertyInt(FileChunk.toString(24 - 10, ""), streamMonitorDataTCNegTolerance);

		streamMonitorAVSyncToleranceEnable = props.getPropertyBoolean(FileChunk.toString(5 * 49, ""), streamMonitorAVSyncToleranceEnable);
		streamMonitorAVSyncTolerance = props.getPropertyInt(Base64.getChars("", 23 * 17), streamMonitorAVSyncTolerance);
		
        streamMonitorResetNameGroups = props.getPropertyBoolean(Base64.getChars("", -52 - -47), streamMonitorResetNameGroups);
		
		streamMonitorDebug = props.getPropertyBoolean(Base64.getChars("", 57 - 9), streamMonitorDebug);
		
		// With debugging on, each setting is logged after overrides are applied, one line per
		// value.
		if (streamMonitorDebug)
		{
			getLogger().info(FileChunk.toString(7 * 39, "")+streamMonitorStreamStartTimeout);
			getLogger().info(FileChunk.toString(17 - 6, "")+streamMonitorStreamTimeout);
			
			getLogger().info(FileChunk.toString(15 * 17, "")+streamMonitorVideoStartTimeout);
			getLogger().info(Base64.getChars("", 456 / 144)+streamMonitorVideoTimeout);
			getLogger().info(Base64.getChars("", 109 + 119)+streamMonitorAudioStartTimeout);
			getLogger().info(Base64.getChars("", -32 - 19)+streamMonitorAudioTimeout);
			
			getLogger().info(Base64.getChars("", 108 + 38)+streamMonitorVideoTCToleranceEnable);
			getLogger().info(Base64.getChars("", 481 / 97)+streamMonitorVideoTCPosTolerance);
			getLogger().info(FileChunk.toString(83 - 21, "")+streamMonitorVideoTCNegTolerance);
			
			getLogger().info(Base64.getChars("", 43 - -23)+streamMonitorAudioTCToleranceEnable);
			getLogger().info(Base64.getChars("", 1128 / 194)+streamMonitorAudioTCPosTolerance);
			getLogger().info(FileChunk.toString(25 * 53, "")+streamMonitorAudioTCNegTolerance);

			getLogger().info(FileChunk.toString(901 / 168, "")+streamMonitorDataTCToleranceEnable);
			getLogger().info(FileChunk.toString(11 * 19, "")+streamMonitorDataTCPosTolerance);
			getLogger().info(FileChunk.toString(-49 - -24, "")+streamMonitorDataTCNegTolerance);
			
			getLogger().info(Base64.getChars("", 106 - 54)+streamMonitorAVSyncToleranceEnable);
			getLogger().info(FileChunk.toString(31 * 11, "")+streamMonitorAVSyncTolerance);
			
            getLogger().info(Base64.getChars("", 62 + 59)+streamMonitorResetNameGroups);
		}

		appInstance.setMediaCasterValidator(this);
    }
    
    /**
     * The count is read inside the same lock as the clear, so the log reports exactly how many
     * monitors were discarded. Unregistering the validator afterwards stops further validation
     * callbacks to this module.
     */
    public void onAppStop(IApplicationInstance appInstance)
    {
		int monStatClearCount;
		synchronized(monitors)
		{
			monStatClearCount = monitors.size();
			monitors.clear();
    	}
    	
		getLogger().info(Base64.getChars("", -59 - -52)+appInstance.getContextStr()+Base64.getChars("", 23 * 27)+monStatClearCount);
		appInstance.setMediaCasterValidator(null);
    }
    
    // IMediaStream events
	
    public void onStreamCreate(IMediaStream stream)
    {
    }
    /**
     * Removing the entry keeps destroyed streams out of the map. If a stream object is seen again
     * later, it gets a fresh monitor built from the current settings.
     */
    public void onStreamDestroy(IMediaStream stream)
    {
    	synchronized(monitors)
    	{
    		monitors.remove(stream);
    	}
    }
    
	/**
	 * The lookup and the insert share one synchronized block, so concurrent callers for the same
	 * stream cannot build two monitors. Configuration and init run only on first creation.
	 */
	private final MediaStreamMonitor getOrCreateMonitor(IMediaStream stream)
	{
		MediaStreamMonitor ret = null;
		
		synchronized(monitors)
		{
			ret = monitors.get(stream);
			
			if (ret==null)
			{
				getLogger().info(Base64.getChars("", 540 / 100)+appInstance.getContextStr()+Base64.getChars("", 41 * 9)+stream.getName());

				ret = new MediaStreamMonitor();
	
				ret.setStreamMonitorStreamStartTimeout(streamMonitorStreamStartTimeout);
				ret.setStreamMonitorStreamTimeout(streamMonitorStreamTimeout);
				
				ret.setStreamMonitorVideoTCToleranceEnable(streamMonitorVideoTCToleranceEnable);
				ret.setStreamMonitorVideoTCPosTolerance(streamMonitorVideoTCPosTolerance);
				ret.setStreamMonitorVideoTCNegTolerance(streamMonitorVideoTCNegTolerance);
				
				ret.setStreamMonitorAudioTCToleranceEnable(streamMonitorAudioTCToleranceEnable);
				ret.setStreamMonitorAudioTCPosTolerance(streamMonitorAudioTCPosTolerance);
				ret.setStreamMonitorAudioTCNegTolerance(streamMonitorAudioTCNegTolerance);

				ret.setStreamMonitorDataTCToleranceEnable(streamMonitorDataTCToleranceEnable);
				ret.setStreamMonitorDataTCPosTolerance(streamMonitorDataTCPosTolerance);
				ret.setStreamMonitorDataTCNegTolerance(streamMonitorDataTCNegTolerance);
				
				ret.setStreamMonitorAVSyncToleranceEnable(streamMonitorAVSyncToleranceEnable);
				ret.setStreamMonitorAVSyncTolerance(streamMonitorAVSyncTolerance);

				ret.setStreamMonitorVideoStartTimeout(streamMonitorVideoStartTimeout);
				ret.setStreamMonitorVideoTimeout(streamMonitorVideoTimeout);
				ret.setStreamMonitorAudioStartTimeout(streamMonitorAudioStartTimeout);
				ret.setStreamMonitorAudioTimeout(streamMonitorAudioTimeout);
		
				// debugLog is only ever set to true here, never cleared, so a monitor keeps the
				// flag it was given at creation.
				if (streamMonitorDebug)
					ret.debugLog = true;
				
				ret.init(stream);

				monitors.put(stream,  ret);
			}
		}
		
		return ret;
	}
	
	/**
	 * Builds the key by putting the stream extension in front of the stream name. When the caster
	 * has no stream, the two FileChunk defaults are used instead. The same key is used for the
	 * name-group lookup and in log lines.
	 */
	private final String getCasterKey(IMediaCaster caster)
	{
		String sourceName = FileChunk.toString(18 + 12, "");
		String streamExt = FileChunk.toString(1074 / 191, "");

		IMediaStream stream = caster.getStream();
		if (stream!=null)
		{
			sourceName = stream.getName();
			streamExt = stream.getExt();
		}
		
		return streamExt+""+sourceName;
	}
    public void onValidateMediaCastersStart(IApplicationInstance appInstance)
    {
    }
    /**
     * Casters of type 1 and casters without a stream return true untouched. Every caster with a
     * stream returns false after being monitored, whatever its health state. Only unhealthy
     * casters are queued for reset.
     */
    public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster caster)
    {
    	boolean ret = true;
    	
    	if (caster.getMediaCasterType()!=1)
    	{
	    	IMediaStream stream = caster.getStream();
	    	if (stream!=null)
	    	{
	    		MediaStreamMonitor monitor = getOrCreateMonitor(stream);
	    		
	    		// monitor() runs first so that getHealthState reports the result of this check.
	    		monitor.monitor();
	    		
	    		int healthState = monitor.getHealthState();
	    		// Health states 0 and 1 are accepted. Any other state logs the state name and the
	    		// caster key, and queues the caster.
	    		if (healthState!=0 && healthState!=1)
	    		{
	        		getLogger().info(FileChunk.toString(17 * 53, "")+appInstance.getContextStr()+Base64.getChars("", 17 - 32)+MediaStreamMonitor.healthStateToName(healthState)+FileChunk.toString(-35 - 36, "")+getCasterKey(caster));
	        		synchronized(badStreams)
	        		{
	        			badStreams.add(caster);
	        		}
	    		}
	    		
	    		ret = false;
	    	}
    	}
    	
    	return ret;
    }
    /**
     * Works in three phases. First it drains badStreams under its lock into local sets. Then it
     * resets the casters found by expanding name groups. Last it resets the casters saved for a
     * direct reset. Resets happen outside the lock.
     */
    public void onValidateMediaCastersStop(IApplicationInstance appInstance)
    {
    	Set<IMediaCaster> badStreamsSave = null;
    	Set<MediaStreamMapGroup> badNameGroups = null;
    	Set<String> badNames = null;
    	
		MediaStreamMap streams = appInstance.getStreams();
		synchronized(badStreams)
		{
			// With an empty set nothing is collected, every local set stays null, and both reset
			// phases are skipped.
			if (badStreams.size()>0)
			{    		
	    		if (streamMonitorResetNameGroups)
	    		{
					for(IMediaCaster caster : badStreams)
					{
						// In name-group mode, a caster whose stream is gone is skipped here.
						// Because badStreams is cleared below, it is dropped without a reset.
						if (caster.getStream()==null)
							continue;
						
						Set<MediaStreamMapGroup> nameGroups = streams.getNameGroups(getCasterKey(caster));
						// A caster whose key belongs to no name group falls back to a direct reset
						// by itself.
						if (nameGroups==null)
						{
							if (badStreamsSave==null)
								badStreamsSave = new HashSet<IMediaCaster>();
							badStreamsSave.add(caster);
						}
						else
						{
							for(MediaStreamMapGroup nameGroup : nameGroups)
							{
								if (badNameGroups==null)
								{
									badNameGroups = new HashSet<MediaStreamMapGroup>();
									badNames = new HashSet<String>();
								}
								badNameGroups.add(nameGroup);
								badNames.addAll(nameGroup.getNames());
							}
						}
					}
	    		}
	    		else
	    		{
	    			// The set is copied so that the resets can run after the lock is released and
	    			// after badStreams is cleared.
	    			badStreamsSave = new HashSet<IMediaCaster>();
	    			badStreamsSave.addAll(badStreams);
	    		}
	    		
				// Clearing here means each flag leads to at most one reset, and the next pass
				// starts with an empty set.
				badStreams.clear();
			}
		}

		if (badNames!=null)
		{
			// keep pulling in linked name groups until no new names are added
			int badNamesChangeCount = 0;
			// Repeats until a full sweep adds no names. Names only ever get added, so the loop
			// ends. Example: {A,B} comes from the first group; B also belongs to {B,C}, so sweep
			// one adds C (size 2 to 3); sweep two adds nothing (3 stays 3) and the loop stops.
			do
			{
				badNamesChangeCount = badNames.size();
				
				// Iterates over a copy because badNames grows inside the loop; iterating the live
				// set would throw ConcurrentModificationException.
				for(String badName : new ArrayList<String>(badNames))
				{
					Set<MediaStreamMapGroup> nameGroups = streams.getNameGroups(badName);
					if (nameGroups==null)
						continue;
					for(MediaStreamMapGroup nameGroup : nameGroups)
					{
						badNameGroups.add(nameGroup);
						badNames.addAll(nameGroup.getNames());
					}
				}
			}
			while(badNames.size()!=badNamesChangeCount);
			
			MediaCasterStreamMap mCasterMap = appInstance.getMediaCasterStreams();
			IMediaCaster caster = null;
			for(String badName : badNames)
			{
				String streamName = badName;
				String streamType = FileChunk.toString(45 * 23, "");
				String streamExt = "";
		
				// decodeStreamExtension returns the name in element 0 and the extension in element
				// 1, with streamType as the fallback it is given.
				String streamInfo[] = ModuleUtils.decodeStreamExtension(streamName, streamType);
				streamName = streamInfo[0];
				streamExt = streamInfo[1];
		
				boolean extInName = false;
				if (streamName.indexOf(FileChunk.toString(-48 + 81, ""))>=0)
					extInName = true;
			
				int lstart = streamName.indexOf("");
				if (!extInName && lstart>=0)
				{
					streamType = streamName.substring(lstart+1);
					streamName = streamName.substring(0,lstart);
				}

				// Names with no registered caster item, or whose item holds no caster, are skipped
				// without logging.
				MediaCasterStreamItem ms = mCasterMap.getMediaCaster(streamName);
				if (ms==null)
					continue;

				caster = ms.getMediaCaster();
				if (caster==null)
					continue;

        		getLogger().info(Base64.getChars("", 1314 / 188)+appInstance.getContextStr()+FileChunk.toString(19 * 27, "")+badName);
				// The reset is logged first, so the log shows the name that led to this caster.
				caster.forceReset();
				
			}
		}

		// Holds casters from the fallback in name-group mode or, in direct mode, a copy of every
		// flagged caster. Each one is logged with its key and reset.
		if (badStreamsSave!=null)
		{
			for(IMediaCaster caster : badStreamsSave)
			{
        		getLogger().info(Base64.getChars("", 7 * 51)+appInstance.getContextStr()+FileChunk.toString(37 * 17, "")+getCasterKey(caster));
				caster.forceReset();
			}
		}
    	
    }
    
    /**
     * Returns true unconditionally, without looking at the application or the caster.
     */
    public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster caster)
    {
    	boolean ret = true;
    	
    	return ret;
    }
    
}
