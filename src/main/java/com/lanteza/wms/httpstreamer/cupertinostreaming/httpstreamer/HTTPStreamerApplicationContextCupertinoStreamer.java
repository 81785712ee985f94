/*
 * Holds per-application streaming settings and passes VOD lifecycle events to registered
 * listeners. init runs the base class initialisation first, then reads each setting from the
 * context properties. Each read falls back to the field's current value, and
 * calculatePlaylistBitrates is derived last from the two use-calculated flags. Listeners are kept
 * in a set guarded by its own monitor. Each notify method iterates a snapshot, and a listener that
 * throws is logged and does not stop the rest.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HTTPStreamerApplicationContextCupertinoStreamer extends HTTPStreamerApplicationContextBase
{

	/**
	 * Starting value of extXVersion when no property overrides it.
	 */
	public static final int EXTXVERSIONDEFAULT = 3;

	private boolean autoCreateMultibitratePlaylist = false;
	/**
	 * Both use-calculated flags feed calculatePlaylistBitrates in init.
	 */
	private boolean useCalculatedVideoBitrate = true;

	private boolean useCalculatedAudioBitrate = true;

	private boolean calculatePlaylistBitrates = true;
	private boolean calculateCodecs = true;
	private boolean calculateResolution = true;
	private boolean relativePlaylistPlaylists = true;
	private int extXVersion = EXTXVERSIONDEFAULT;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;

	/**
	 * Starting bitrates, replaced by property values in init when those are present.
	 */
	private int defaultVideoBitrate = 250000;
	private int defaultAudioBitrate = 64000;
	/**
	 * Zero unless a property or setter supplies a value.
	 */
	private int maxCalulatedAudioBitrate = 0;
	private int maxCalulatedVideoBitrate = 0;

	/**
	 * Stored as an integer, 110 unless configured.
	 */
	private int bitrateAdjustmentFactor = 110;
	private String playlistHostDomain = null;
	private String playlistHostProtocol = Base64.getChars("", 59 + 104);

	private String cacheControlPlaylist = FileChunk.toString(37 - 7, "");

	private String cacheControlEncKey = FileChunk.toString(3 * 39, "");

	private String cacheControlMediaChunk = Base64.getChars("", 1263 / 232);
	private String chunklistName = FileChunk.toString(266 / 45, "");
	private boolean enableOnEncKey = false;

	/**
	 * A HashSet, so registering the same listener twice keeps one entry. Every access synchronizes
	 * on the set itself.
	 */
	private Set<IHTTPStreamerCupertinoVODActionNotify> vodActionListeners = new HashSet<IHTTPStreamerCupertinoVODActionNotify>();

	public HTTPStreamerApplicationContextCupertinoStreamer()
	{
		super();
	}

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem item)
	{
		// Properties are read only after the base init has run.
		super.init(appInstance, item);

		WMSProperties props = this.getProperties();

		// Each lookup passes the field as its default, so a missing property leaves the starting
		// value; for example, defaultVideoBitrate stays 250000.
		defaultVideoBitrate = props.getPropertyInt(FileChunk.toString(971 / 156, ""), defaultVideoBitrate);
		maxCalulatedVideoBitrate = props.getPropertyInt(FileChunk.toString(60 - -14, ""), maxCalulatedVideoBitrate);

		defaultAudioBitrate = props.getPropertyInt(Base64.getChars("", 101 + 111), defaultAudioBitrate);
		maxCalulatedAudioBitrate = props.getPropertyInt(FileChunk.toString(11 * 53, ""), maxCalulatedAudioBitrate);

		bitrateAdjustmentFactor = props.getPropertyInt(Base64.getChars("", 326 / 58), bitrateAdjustmentFactor);

		autoCreateMultibitratePlaylist = props.getPropertyBoolean(FileChunk.toString(666 / 200, ""), autoCreateMultibitratePlaylist);

		useCalculatedVideoBitrate = props.getPropertyBoolean(Base64.getChars("", 1144 / 239), useCalculatedVideoBitrate);
		useCalculatedAudioBitrate = props.getPropertyBoolean(FileChunk.toString(55 + 13, ""), useCalculatedAudioBitrate);

		relativePlaylistPlaylists = props.getPropertyBoolean(FileChunk.toString(-46 - -21, ""), relativePlaylistPlaylists);

		enableOnEncKey = props.getPropertyBoolean(Base64.getChars("", 52 + 40), enableOnEncKey);

		enableDataEvents = props.getPropertyBoolean(Base64.getChars("", -31 - -3), enableDataEvents);
		onChunkStartResetCounter = props.getPropertyBoolean(Base64.getChars("", 3 * 13), onChunkStartResetCounter);

		calculateCodecs = props.getPropertyBoolean(FileChunk.toString(110 - 30, ""), calculateCodecs);
		calculateResolution = props.getPropertyBoolean(Base64.getChars("", 3 * 39), calculateResolution);

		playlistHostDomain = props.getPropertyStr(Base64.getChars("", 109 - 22), playlistHostDomain);
		playlistHostProtocol = props.getPropertyStr(FileChunk.toString(3 * 37, ""), playlistHostProtocol);

		cacheControlPlaylist = props.getPropertyStr(FileChunk.toString(-57 - 40, ""), cacheControlPlaylist);
		cacheControlEncKey = props.getPropertyStr(FileChunk.toString(11 * 15, ""), cacheControlEncKey);
		cacheControlMediaChunk = props.getPropertyStr(Base64.getChars("", 45 * 5), cacheControlMediaChunk);
		chunklistName = props.getPropertyStr(Base64.getChars("", 1065 / 171), chunklistName);

		extXVersion = props.getPropertyInt(Base64.getChars("", -38 - 30), extXVersion);

		// Derived, not read from properties: it is true when either flag is true. For example,
		// video false and audio true give true, and both false give false.
		calculatePlaylistBitrates = (useCalculatedVideoBitrate || useCalculatedAudioBitrate);
	}

	/**
	 * Adding a listener that is already present has no effect.
	 */
	public void addVODActionListener(IHTTPStreamerCupertinoVODActionNotify listener)
	{
		synchronized (vodActionListeners)
		{
			vodActionListeners.add(listener);
		}
	}

	/**
	 * Returns true only if the listener was registered.
	 */
	public boolean removeVODActionListener(IHTTPStreamerCupertinoVODActionNotify listener)
	{
		synchronized (vodActionListeners)
		{
			return vodActionListeners.remove(listener);
		}
	}

	/**
	 * Returns null instead of an empty list when nothing is registered, and callers test for null
	 * before looping. The copy lets callbacks run without holding the lock, so other threads can
	 * register or unregister meanwhile. Changes made during a callback do not affect the current
	 * round.
	 */
	private final List<IHTTPStreamerCupertinoVODActionNotify> copyVODActionListeners()
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listenerListCopy = null;
		synchronized (vodActionListeners)
		{
			if (vodActionListeners.size() > 0)
				listenerListCopy = new ArrayList<IHTTPStreamerCupertinoVODActionNotify>(vodActionListeners);
		}
		return listenerListCopy;
	}

	/**
	 * Forwards the creation event and its arguments unchanged to each listener. The order follows
	 * HashSet iteration, so it is not fixed.
	 */
	public void notifyVODListenerOnCreate(IHTTPStreamerCupertinoIndex vodIndex, IHTTPStreamerApplicationContext vodAppCtx, IHTTPStreamerSession session, String streamNamePath, String appInstance, String queryString)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listenerListCopy = copyVODActionListeners();
		if (listenerListCopy != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : listenerListCopy)
			{
				try
				{
					listener.onCreate(vodIndex, vodAppCtx, session, streamNamePath, appInstance, queryString);
				}
				catch (Exception e)
				{
					// Only the exception's toString is logged, not its stack trace.
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.getChars("", -14 - -53) + e.toString());
				}
			}
		}
	}

	/**
	 * Same snapshot-and-catch pattern as notifyVODListenerOnCreate, calling onInit with the same
	 * arguments.
	 */
	public void notifyVODListenerOnInit(IHTTPStreamerCupertinoIndex vodIndex, IHTTPStreamerApplicationContext vodAppCtx, IHTTPStreamerSession session, String streamNamePath, String appInstance, String queryString)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listenerListCopy = copyVODActionListeners();
		if (listenerListCopy != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : listenerListCopy)
			{
				try
				{
					listener.onInit(vodIndex, vodAppCtx, session, streamNamePath, appInstance, queryString);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.toString(9 * 47, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Calls onOpen on each snapshot listener with the same six arguments.
	 */
	public void notifyVODListenerOnOpen(IHTTPStreamerCupertinoIndex vodIndex, IHTTPStreamerApplicationContext vodAppCtx, IHTTPStreamerSession session, String streamNamePath, String appInstance, String queryString)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listenerListCopy = copyVODActionListeners();
		if (listenerListCopy != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : listenerListCopy)
			{
				try
				{
					listener.onOpen(vodIndex, vodAppCtx, session, streamNamePath, appInstance, queryString);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.toString(44 + 36, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Calls onIndex on each snapshot listener, and a failure is logged per listener.
	 */
	public void notifyVODListenerOnIndex(IHTTPStreamerCupertinoIndex vodIndex, IHTTPStreamerApplicationContext vodAppCtx, IHTTPStreamerSession session, String streamNamePath, String appInstance, String queryString)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listenerListCopy = copyVODActionListeners();
		if (listenerListCopy != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : listenerListCopy)
			{
				try
				{
					listener.onIndex(vodIndex, vodAppCtx, session, streamNamePath, appInstance, queryString);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.toString(175 / 45, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Sends the chunk-start event with the fill flag unchanged to each listener.
	 */
	public void notifyVODListenerOnFillChunkStart(IHTTPStreamerCupertinoIndex vodIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunkItem, boolean fill)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listenerListCopy = copyVODActionListeners();
		if (listenerListCopy != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : listenerListCopy)
			{
				try
				{
					listener.onFillChunkStart(vodIndex, indexItem, chunkItem, fill);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.getChars("", 95 - 9) + e.toString());
				}
			}
		}
	}

	/**
	 * Sends the matching chunk-end event, with the same argument set as the start event.
	 */
	public void notifyVODListenerOnFillChunkEnd(IHTTPStreamerCupertinoIndex vodIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunkItem, boolean fill)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listenerListCopy = copyVODActionListeners();
		if (listenerListCopy != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : listenerListCopy)
			{
				try
				{
					listener.onFillChunkEnd(vodIndex, indexItem, chunkItem, fill);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.toString(1186 / 207, "") + e.toString());
				}

			}
		}
	}

	/**
	 * Only listeners that also implement IHTTPStreamerCupertinoVODActionNotify2 receive data
	 * packets and ID3 frames. Others are skipped without any log entry.
	 */
	public void notifyVODListenerOnFillChunkDataPacket(IHTTPStreamerCupertinoIndex vodIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunkItem, boolean fill, AMFPacket dataPacket, ID3Frames id3Frames)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listenerListCopy = copyVODActionListeners();
		if (listenerListCopy != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : listenerListCopy)
			{
				try
				{
					if (listener instanceof IHTTPStreamerCupertinoVODActionNotify2)
						((IHTTPStreamerCupertinoVODActionNotify2) listener).onFillChunkDataPacket(vodIndex, indexItem, chunkItem, fill, dataPacket, id3Frames);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.getChars("", 28 - 11) + e.toString());
				}
			}
		}
	}

	/**
	 * Carries only the index, and listeners are called in snapshot order.
	 */
	public void notifyVODListenerOnDestroy(IHTTPStreamerCupertinoIndex vodIndex)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listenerListCopy = copyVODActionListeners();
		if (listenerListCopy != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : listenerListCopy)
			{
				try
				{
					listener.onDestroy(vodIndex);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.getChars("", 1 - -34) + e.toString());
				}
			}
		}
	}

	public boolean isAutoCreateMultibitratePlaylist()
	{
		return autoCreateMultibitratePlaylist;
	}

	public void setAutoCreateMultibitratePlaylist(boolean autoCreateMultibitratePlaylist)
	{
		this.autoCreateMultibitratePlaylist = autoCreateMultibitratePlaylist;
	}

	public boolean isUseCalculatedVideoBitrate()
	{
		return useCalculatedVideoBitrate;
	}

	/**
	 * Changing this alone does not update calculatePlaylistBitrates, which is derived only in
	 * init.
	 */
	public void setUseCalculatedVideoBitrate(boolean useCalculatedVideoBitrate)
	{
		this.useCalculatedVideoBitrate = useCalculatedVideoBitrate;
	}

	public boolean isUseCalculatedAudioBitrate()
	{
		return useCalculatedAudioBitrate;
	}

	/**
	 * Like the video flag, this does not recompute calculatePlaylistBitrates until init runs
	 * again.
	 */
	public void setUseCalculatedAudioBitrate(boolean useCalculatedAudioBitrate)
	{
		this.useCalculatedAudioBitrate = useCalculatedAudioBitrate;
	}

	public boolean isCalculatePlaylistBitrates()
	{
		return calculatePlaylistBitrates;
	}

	/**
	 * Overrides the value init derived, and a later init call recomputes it.
	 */
	public void setCalculatePlaylistBitrates(boolean calculatePlaylistBitrates)
	{
		this.calculatePlaylistBitrates = calculatePlaylistBitrates;
	}

	public int getDefaultVideoBitrate()
	{
		return defaultVideoBitrate;
	}

	public void setDefaultVideoBitrate(int defaultVideoBitrate)
	{
		this.defaultVideoBitrate = defaultVideoBitrate;
	}

	public int getDefaultAudioBitrate()
	{
		return defaultAudioBitrate;
	}

	public void setDefaultAudioBitrate(int defaultAudioBitrate)
	{
		this.defaultAudioBitrate = defaultAudioBitrate;
	}

	public int getMaxCalulatedAudioBitrate()
	{
		return maxCalulatedAudioBitrate;
	}

	public void setMaxCalulatedAudioBitrate(int maxCalulatedAudioBitrate)
	{
		this.maxCalulatedAudioBitrate = maxCalulatedAudioBitrate;
	}

	public int getMaxCalulatedVideoBitrate()
	{
		return maxCalulatedVideoBitrate;
	}

	public void setMaxCalulatedVideoBitrate(int maxCalulatedVideoBitrate)
	{
		this.maxCalulatedVideoBitrate = maxCalulatedVideoBitrate;
	}

	public int getBitrateAdjustmentFactor()
	{
		return bitrateAdjustmentFactor;
	}

	public void setBitrateAdjustmentFactor(int bitrateAdjustmentFactor)
	{
		this.bitrateAdjustmentFactor = bitrateAdjustmentFactor;
	}

	/**
	 * Null unless set by property or by this setter.
	 */
	public String getPlaylistHostDomain()
	{
		return playlistHostDomain;
	}

	public void setPlaylistHostDomain(String playlistHostDomain)
	{
		this.playlistHostDomain = playlistHostDomain;
	}

	public boolean isCalculateCodecs()
	{
		return calculateCodecs;
	}

	public void setCalculateCodecs(boolean calculateCodecs)
	{
		this.calculateCodecs = calculateCodecs;
	}

	public boolean isCalculateResolution()
	{
		return calculateResolution;
	}

	public void setCalculateResolution(boolean calculateResolution)
	{
		this.calculateResolution = calculateResolution;
	}

	public boolean isRelativePlaylistPlaylists()
	{
		return relativePlaylistPlaylists;
	}

	public void setRelativePlaylistPlaylists(boolean relativePlaylistPlaylists)
	{
		this.relativePlaylistPlaylists = relativePlaylistPlaylists;
	}

	public String getPlaylistHostProtocol()
	{
		return playlistHostProtocol;
	}

	/**
	 * Replaces the value read from properties in init.
	 */
	public void setPlaylistHostProtocol(String playlistHostProtocol)
	{
		this.playlistHostProtocol = playlistHostProtocol;
	}

	public int getExtXVersion()
	{
		return extXVersion;
	}

	/**
	 * Replaces the EXTXVERSIONDEFAULT-based value, and a later init reads the property again.
	 */
	public void setExtXVersion(int extXVersion)
	{
		this.extXVersion = extXVersion;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlEncKey()
	{
		return cacheControlEncKey;
	}

	public void setCacheControlEncKey(String cacheControlEncKey)
	{
		this.cacheControlEncKey = cacheControlEncKey;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}

	public String getChunklistName()
	{
		return chunklistName;
	}

	/**
	 * A later init call replaces this with the property value, or keeps it if the property is
	 * absent.
	 */
	public void setChunklistName(String chunklistName)
	{
		this.chunklistName = chunklistName;
	}

	public boolean isEnableOnEncKey()
	{
		return enableOnEncKey;
	}

	/**
	 * False unless enabled by property or by this setter.
	 */
	public void setEnableOnEncKey(boolean enableOnEncKey)
	{
		this.enableOnEncKey = enableOnEncKey;
	}

	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	/**
	 * False unless enabled by property or by this setter, and init reads it again each time it
	 * runs.
	 */
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}
}
