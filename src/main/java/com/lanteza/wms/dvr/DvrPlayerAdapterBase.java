/*
 * Base behaviour for DVR player adapters: picks the stream store for a request, clamps start and
 * end times to what the store holds, reports whether a playlist has entries yet, and pulls
 * manifest entries for a request. For multi-bitrate playback it turns manifest entries plus an
 * alignment entry into shifted entries with rebased start and stop times. Requests are first
 * converted to the DVR time scale through the manifest's time map, then used to query the manifest
 * with packet type 9 for stores with video or 8 for audio-only ones. Debug flags come from
 * application properties, with the protected fields as fallbacks.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.CollectionUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.impl.DvrPlaylistRequestDelegateFactory;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrAlternateEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry.AlignerItem;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class DvrPlayerAdapterBase implements IDvrPlayerAdapter {

	/**
	 * Fallback values for isDebug and isMbrShiftDebug when the application properties don't set
	 * the flag.
	 */
	protected boolean debug = false;
	protected boolean debugDvrShifted = false;
	
	private static final Class<DvrPlayerAdapterBase> loggerClass = DvrPlayerAdapterBase.class;
	private static final Object logPrefix = com.lanteza.io.FileChunk.toString(59*15,"");

	protected boolean isDebug(IHTTPStreamerApplicationContext appContext)
	{
		return appContext.getProperties().getPropertyBoolean(com.lanteza.io.FileChunk.toString(28,""), debug);
	}

	protected boolean isMbrShiftDebug(IHTTPStreamerApplicationContext appContext)
	{
		return appContext.getProperties().getPropertyBoolean(com.lanteza.util.Base64.getChars("", 287), debugDvrShifted);
	}
	

	/**
	 * Falls back in order: the requested version (only if it parses as a version), then the
	 * default streaming store, then the highest versioned store; returns null when no manager or
	 * no store is found.
	 */
	public String determineStreamVersion(IDvrStreamManager manager, String requestedStreamVersion)
	{
		String determinedStreamVersion = null;
		IDvrStreamStore streamStore = null;

		if (manager != null)
		{
			// A result of -1 means the name carries no version, so the requested lookup is
			// skipped.
			if (DvrStreamManagerUtils.parseVersionedStreamForVersion(requestedStreamVersion) > -1)
				streamStore = manager.getStreamStore(requestedStreamVersion);

			if (streamStore == null)
				streamStore = manager.getDefaultStreamingStore();

			if (streamStore == null)
				streamStore = manager.getHighestVersionedStore();

			if (streamStore != null)
				determinedStreamVersion = streamStore.getStreamName();
		}

		return determinedStreamVersion;
	}

	/**
	 * Uses 8 only for stores with audio but no video; every other store, including one with
	 * neither, uses 9.
	 */
	protected long determineDvrStartTime(long requestValue, IDvrStreamStore streamStore)
	{
		if (streamStore == null)
			return requestValue;

		int packetType = 9;
		if (!streamStore.hasVideo() && streamStore.hasAudio())
			packetType = 8;

		return determineDvrStartTime(packetType, requestValue, streamStore);
	}

	/**
	 * The end time is only snapped to the closest entry start; no storage window is applied,
	 * unlike the start time.
	 */
	protected long determineDvrEndTime(long requestValue, IDvrStreamStore streamStore)
	{
		if (streamStore == null)
			return requestValue;

		int packetType = 9;
		if (!streamStore.hasVideo() && streamStore.hasAudio())
			packetType = 8;

		return streamStore.getClosestStartTime(packetType, requestValue);
	}

	/**
	 * When the store has a storage window, a request older than the window is raised to the
	 * window's start before being snapped to the closest entry start time.
	 */
	protected long determineDvrStartTime(int packetType, long requestValue, IDvrStreamStore streamStore)
	{
		if (streamStore == null)
			return requestValue;

		long determinedStartTime = requestValue;

		int storageWindow = streamStore.getDvrStorageWindowSeconds();
		if (storageWindow > 0)
		{
			// The time comes from the store's purge controller, which holds the last value passed
			// to setCurrentDvrTime. Example: a current time of 500000000 gives 500000; a 60 second
			// window then gives 500000 - 60000 = 440000, and a request of 100000 becomes 440000.
			long dvrTime = streamStore.getPurgeController().getCurrentTime()/1000L;
			long windowBasedStartTime = (dvrTime - (storageWindow*1000));
			// Clamped so a window longer than the recorded time never yields a negative start.
			if (windowBasedStartTime < 0)
				windowBasedStartTime = 0;

			if (requestValue < windowBasedStartTime)
				determinedStartTime = windowBasedStartTime;
		}

		determinedStartTime = streamStore.getClosestStartTime(packetType, determinedStartTime);
		return determinedStartTime;
	}
	

	/**
	 * A playlist is ready only when the store is loaded, has a manager and a manifest, and the
	 * manifest has at least one entry in the requested range.
	 */
	public boolean isPlaylistReady(IDvrStreamStore streamStore, DvrPlaylistRequest playlistRequest)
	{
		if (streamStore == null || !streamStore.isLoaded())
			return false;

		if (streamStore.getDvrManager() == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(com.lanteza.io.FileChunk.toString(102,""), logPrefix, streamStore));
			return false;
		}

		IDvrManifest streamManifest = streamStore.getManifest();
		if (streamManifest == null)
			return false;

		// A null request becomes a default one with start and end 0, which counts as a live
		// request from the beginning.
		if (playlistRequest == null)
			playlistRequest = new DvrPlaylistRequest();

		DvrPlaylistRequest dvrTimeRequest = DvrTimeScaleUtils.convertToDvrTimeScale(streamManifest.getTimeMap(), playlistRequest);
		if (dvrTimeRequest == null)
			dvrTimeRequest = new DvrPlaylistRequest();

		long playlistStart = dvrTimeRequest.getPlaylistStart();
		long playlistEnd = dvrTimeRequest.getPlaylistEnd();

		// Here video takes precedence: any store with video uses 9, otherwise 8.
		int packetType = 8;
		if (streamStore.hasVideo())
			packetType = 9;

		int numEntries = 0;
		// Live requests count entries from the start onward; recorded requests count entries
		// between start and end.
		if (playlistRequest.isLiveRequest())
			numEntries = streamManifest.getNumberLiveEntries(packetType, playlistStart);
		else
			numEntries = streamManifest.getNumberRecordedEntries(packetType, playlistStart, playlistEnd);

		return (numEntries > 0);
	}

	/**
	 * Ready only if every store is ready; an empty or null list is not ready, and checking stops
	 * at the first store that isn't.
	 */
	public boolean isPlaylistReady(List<IDvrStreamStore> streamStores, DvrPlaylistRequest playlistRequest)
	{
		if (CollectionUtils.isEmpty(streamStores))
			return false;

		boolean isPlaylistAligned = true;
		for(IDvrStreamStore streamStore : streamStores)
		{
			if (!isPlaylistReady(streamStore, playlistRequest))
			{
				isPlaylistAligned = false;
				break;
			}
		}

		return isPlaylistAligned;
	}

	
	/**
	 * Assumes the list is sorted by time; the span runs from the first entry's start to the last
	 * entry's stop, e.g. 1000 to 9000 gives 8000. Fewer than two entries give 0.
	 */
	protected long calculateDuration(List<DvrMbrShiftedEntry> sortedEntries)
	{
		long runningTime = 0;
		int numEntries = 0;
		if (sortedEntries != null)
			numEntries = sortedEntries.size();

		if (numEntries > 1)
		{
			DvrMbrShiftedEntry firstEntry = sortedEntries.get(0);
			DvrMbrShiftedEntry lastEntry = sortedEntries.get(numEntries-1);

			runningTime = lastEntry.stop - firstEntry.start;
		}

		return runningTime;
	}
	

	public int calcBitrate(IDvrStreamStore streamStore, int packetType, long startTime)
	{
		// Averages over at most five recorded entries from startTime onward.
		int streamChunkLookAhead = 5;
		List<DvrManifestEntry> entries = streamStore.getManifest().getRecordedEntriesWithLimit(packetType, startTime, streamChunkLookAhead);
		return calcBitrate(entries);
	}

	/**
	 * Only chunk entries count; the result is total bytes times 8000 divided by total duration.
	 * Example: 500000 bytes over 4000 gives 500000*8*1000/4000 = 1000000.
	 */
	public int calcBitrate(List<DvrManifestEntry> entryList)
	{
		int bitrate = 0;

		if (entryList != null && !entryList.isEmpty())
		{
			long totalEntryBytes = 0;
			long totalEntryTime = 0;
			DvrManifestEntry entry = null;
			DvrManifestChunkEntry chunkEntry = null;

			for (int i = 0; i < entryList.size(); i++)
			{
				entry = entryList.get(i);
				if (entry instanceof DvrManifestChunkEntry)
				{
					chunkEntry = (DvrManifestChunkEntry)entry;
					totalEntryBytes += chunkEntry.getDvrArtifact().size;
					totalEntryTime += chunkEntry.getDuration();
				}
			}

			// Guards against division by zero when no chunk entries or only zero-length ones were
			// found; the bitrate then stays 0.
			if (totalEntryTime > 0)
				bitrate = (int)((totalEntryBytes*8*1000)/totalEntryTime);
		}

		return bitrate;
	}
	

	/**
	 * Stores with video use packet type 9, audio-only stores 8; a store with neither gives null.
	 */
	protected List<DvrManifestEntry> getEntries(IDvrStreamStore streamStore, DvrPlaylistRequest playlistRequest, boolean startFromLowest)
	{
		if (streamStore == null)
			return null;

		if (streamStore.hasVideo())
		{
			return getEntries(9, streamStore, playlistRequest, startFromLowest);				
		}
		else if (streamStore.hasAudio())
		{
			return getEntries(8, streamStore, playlistRequest, startFromLowest);
		}

		return null;
	}

	protected List<DvrManifestEntry> getEntries(int packetType, IDvrStreamStore streamStore, DvrPlaylistRequest playlistRequest, boolean startFromLowest)
	{
		if (streamStore == null)
			return null;

		List<DvrManifestEntry> entries = null;
		IDvrManifest streamManifest = streamStore.getManifest();

		// Without a request, all live entries from time 0 are returned.
		if (playlistRequest == null)
		{
			entries = streamManifest.getLiveEntries(packetType, 0);
		}
		else
		{
			boolean isLiveRequest = playlistRequest.isLiveRequest();
			// A live request against a store that is no longer live is served as a recorded
			// request.
			if (isLiveRequest && !streamStore.isLive())
				isLiveRequest = false;

			playlistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(streamStore.getManifest().getTimeMap(), playlistRequest);

			long playlistStart = playlistRequest.getPlaylistStart();

			// startFromLowest lets the manifest widen the start, and for bounded requests the end,
			// before the query.
			if (startFromLowest)
				playlistStart = streamManifest.expandStartTime(packetType, playlistStart);

			if (isLiveRequest)
			{
				entries = streamManifest.getLiveEntries(packetType, playlistStart);
			}
			else
			{					
				// A request without an end returns every recorded entry from the start onward.
				if (playlistRequest.hasSpecifiedEnd())
				{
					long playlistEnd = playlistRequest.getPlaylistEnd();

					if (startFromLowest)
						playlistEnd = streamManifest.expandEndTime(packetType, playlistEnd);

					entries = streamManifest.getRecordedEntries(packetType, playlistStart, playlistEnd);
				}
				else
				{
					entries = streamManifest.getRecordedEntries(packetType, playlistStart);
				}
			}					
		}

		return entries;
	}

	/**
	 * Never returns null: when the context, application instance or its DVR properties are
	 * missing, an empty properties object is returned so callers can read defaults.
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appContext)
	{
		WMSProperties dvrProperties = new WMSProperties();

		if (appContext == null)
			return dvrProperties;

		IApplicationInstance appInst = appContext.getAppInstance();
		if (appInst == null)
			return dvrProperties;

		WMSProperties dvrProps = appInst.getDvrProperties();
		if (dvrProps == null)
			return dvrProperties;

		return dvrProps;
	}

	/**
	 * A property may name a delegate class for building the request; otherwise the base delegate
	 * is used. If the factory returns null, the empty default request is returned.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore, Map<String, String> requestParamMap)
	{
		DvrBasePlaylistRequestDelegate delegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest();
		
		// get the class name for the playlist request delegate
		String dvrPlaylistRequest = getDvrProperties(appContext).getPropertyStr(com.lanteza.io.FileChunk.toString(-66,""), "");
		if(!StringUtils.isEmpty(dvrPlaylistRequest))
			delegate = DvrPlaylistRequestDelegateFactory.createInstance(dvrPlaylistRequest);
		
		if(delegate != null)
			playlistRequest = delegate.getDvrPlaylistRequest(appContext, streamStore, requestParamMap);
	
		return playlistRequest;
	}
	
	/**
	 * Same as the single-store variant, but passes the whole store list to the delegate.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> streamStores, Map<String, String> requestParamMap)
	{
		DvrBasePlaylistRequestDelegate delegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest();
		
		// get the class name for the playlist request delegate
		String dvrPlaylistRequest = getDvrProperties(appContext).getPropertyStr(com.lanteza.util.Base64.getChars("", 493), "");
		if(!StringUtils.isEmpty(dvrPlaylistRequest))
			delegate = DvrPlaylistRequestDelegateFactory.createInstance(dvrPlaylistRequest);
		
		if(delegate != null)
			playlistRequest = delegate.getDvrPlaylistRequest(appContext, streamStores, requestParamMap);
	
		return playlistRequest;
	}
	
	/**
	 * Returns null when there is no store or the store has no manager.
	 */
	protected DvrBaseEncryptionInfoDelegate getChunkEncryptionDelegate(IDvrStreamStore streamStore)
	{
		if (streamStore != null)
		{			
			IDvrStreamManager dvrStreamManager = streamStore.getDvrManager();
			if (dvrStreamManager != null)
				return dvrStreamManager.getEncryptionDelegate();
		}

		return null;
	}
	

	/**
	 * Without an alignment entry, each manifest entry is wrapped with its own timecodes and index.
	 * With one, the aligner items drive the output: alternate items take one entry from another
	 * store, and other items fill runs of entries from this store, with start times chained from
	 * the item's dvrStart. entryList must not be null.
	 */
	protected List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(IHTTPStreamerApplicationContext appContext
			, IDvrStreamStore streamStore
			, List<DvrManifestEntry> entryList
			, DvrPlaylistRequest playlistRequest
			, DvrPlaylistAlignmentEntry alignmentEntry)
	{
		boolean isDebug = isMbrShiftDebug(appContext);

		List<DvrMbrShiftedEntry> dvrShiftedEntries = new ArrayList<DvrMbrShiftedEntry>();
		int numEntries = entryList.size();
		if (numEntries > 0)
		{
			DvrManifestEntry firstDvrEntry = entryList.get(0);
			int dvrPacketType = firstDvrEntry.type;
			// The index of the last entry bounds the fill loop for the final aligner item, which
			// stops just before this index.
			int numRecordedEntries = entryList.get(numEntries-1).getIndex();

			if (alignmentEntry != null)
			{
				DvrPlaylistAlignmentEntry alignerEntry = alignmentEntry;
				DvrTimeScale timeScale = DvrTimeScale.PACKET_TIME;
				long playlistStart = 0;
				if (playlistRequest != null)
				{
					// Without a request, range checks use packet time with a start of 0, so every
					// entry passes.
					timeScale = playlistRequest.getTimeScale();
					playlistStart = playlistRequest.getPlaylistStart();
				}

				AlignerItem[] itemList = alignerEntry.getStoreItems().toArray(new AlignerItem[0]);

				if (isDebug)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
					for(AlignerItem itm : itemList)
					{
						logger.info(com.lanteza.util.Base64.getChars("", 3481) + itm);
					}
				}

				if (itemList != null && itemList.length > 0)
				{						
					for(int i = 0; i < itemList.length; i++)
					{
						AlignerItem item = itemList[i];

						// Alternate items take the entry with the same index from the alternate
						// store; its start is the item's dvrStart and its stop adds the entry's
						// duration.
						if (item.altEntry != null)
						{
							DvrMbrAlternateEntry altEntry = item.altEntry;
							DvrManifestEntry matchingDvrEntry = altEntry.store.getRecordedEntryByIndex(dvrPacketType, altEntry.entry.getIndex());
									
							if (matchingDvrEntry != null)
							{
								if (isEntryInRange(timeScale, playlistStart, matchingDvrEntry))
								{
									long currentStart = item.dvrStart;
									long currentStop = currentStart + matchingDvrEntry.getDuration();

									DvrMbrShiftedEntry shiftedEntry = new DvrMbrShiftedEntry(altEntry.store, matchingDvrEntry, item.playlistIndex, currentStart, currentStop);
									dvrShiftedEntries.add(shiftedEntry);
								}
							}
							else
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(com.lanteza.util.Base64.getChars("", 3), altEntry));								
							}
						}
						else
						{
							// The final item has no following item to mark where its run ends, so
							// it fills up to the index of the last entry in entryList.
							if (i == (itemList.length-1))
							{
								long currentStart = item.dvrStart;
								long playlistIndex = item.playlistIndex;

								for(int j = (int)item.storeIndex; j < numRecordedEntries; j++)
								{
									DvrManifestEntry matchingDvrEntry = streamStore.getRecordedEntryByIndex(dvrPacketType, j);
									if (matchingDvrEntry != null)
									{
										if (isEntryInRange(timeScale, playlistStart, matchingDvrEntry))
										{										
											long currentStop = currentStart + matchingDvrEntry.getDuration();
											DvrMbrShiftedEntry shiftedEntry = new DvrMbrShiftedEntry(streamStore, matchingDvrEntry, playlistIndex, currentStart, currentStop);
											dvrShiftedEntries.add(shiftedEntry);
											// Start times only advance for entries that pass the
											// range check, so skipped entries leave no gap in the
											// rebased timeline.
											currentStart = currentStop;
										}
									}

									playlistIndex++;
								}

								playlistIndex++;
							}
							else
							{
								// A non-final item fills as many entries as the playlist index gap
								// to the next item, e.g. indexes 10 and 14 give four entries from
								// storeIndex onward.
								long diff = itemList[i+1].playlistIndex - item.playlistIndex;
								long currentStart = item.dvrStart;
								long playlistIndex = item.playlistIndex;

								for(int j = 0; j < diff; j++)
								{
									// A failed lookup is printed and the loop moves on to the next
									// offset.
									try
									{
										DvrManifestEntry matchingDvrEntry = streamStore.getRecordedEntryByIndex(dvrPacketType, (int)(item.storeIndex+j));
										if (matchingDvrEntry != null)
										{
											if (isEntryInRange(timeScale, playlistStart, matchingDvrEntry))
											{
												long currentStop = currentStart + matchingDvrEntry.getDuration();

												DvrMbrShiftedEntry shiftedEntry = new DvrMbrShiftedEntry(streamStore, matchingDvrEntry, playlistIndex, currentStart, currentStop);
												dvrShiftedEntries.add(shiftedEntry);

												currentStart = currentStop;
											}
										}

										playlistIndex++;
									}
									catch(Exception e)
									{
										e.printStackTrace();
									}
								}										
							}
						}
					}
				}

				if (isDebug)
				{
					// if stream alignment debug output all stores that contribute to the session
					WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
					for(DvrMbrShiftedEntry shiftedEntry : dvrShiftedEntries)
						logger.info(com.lanteza.io.FileChunk.toString(675,"") + shiftedEntry);
				}
			}
			else
			{
				for(int i = 0; i < numEntries; i++)
				{
					DvrManifestEntry dvrEntry = entryList.get(i);
					long currentStart = dvrEntry.getStartTimecode();
					long currentStop = dvrEntry.getStopTimecode();
					long playlistIndex = dvrEntry.getIndex();

					DvrMbrShiftedEntry shiftedEntry = new DvrMbrShiftedEntry(streamStore, dvrEntry, playlistIndex, currentStart, currentStop);
					dvrShiftedEntries.add(shiftedEntry);
				}					
			}
		}

		return dvrShiftedEntries;
	}
	
	/**
	 * Entries are out of range only when they end well before the playlist start: packet time
	 * allows 100 of slack and UTC time 1000. Example: packet time 4950 with start 5000 gives 5050,
	 * which is not below 5000, so it is in range. Other time scales always pass.
	 */
	private final boolean isEntryInRange(DvrTimeScale timeScale, long playlistStart, DvrManifestEntry matchingDvrEntry)
	{
		if (matchingDvrEntry == null)
			return false;
		
		boolean inRange = true;
		
		if (timeScale == DvrTimeScale.PACKET_TIME)
		{
			if (matchingDvrEntry.packetTime+100L < playlistStart)
				inRange = false;
		}
		else if (timeScale == DvrTimeScale.UTC_TIME)
		{
			if (matchingDvrEntry.utcTime+1000L < playlistStart)
				inRange = false;
		}
		
		return inRange;
	}
	
	

	/**
	 * Looks up the shared alignment by the session's playlist alignment id; null when the session
	 * or its DVR info is missing.
	 */
	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession httpSession)
	{
		IDvrMbrPlaylistAlignment alignment = null;

		if (httpSession == null)
			return alignment;

		DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
		if (dvrSessionInfo == null)
			return alignment;			

		String playlistId = dvrSessionInfo.getPlaylistAlignmentId();
		alignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(playlistId);

		return alignment;
	}
	

	/**
	 * Parses the chunk bytes into an atom tree and looks for a nested atom matched by the DVR
	 * header GUID; returns null when the chunk is empty or either atom is missing.
	 */
	protected UUIDDvrHeaderData getChunkHeader(DvrChunk dvrArtifact)
	{	
		byte[] chunkBytes = dvrArtifact.getBytes();
		if (chunkBytes.length == 0)
			return null;

		IAtom rootAtom = new AtomBytesToTree().bytesToAtoms(chunkBytes);
		IAtom uuidAtom = rootAtom.getAtom(com.lanteza.io.FileChunk.toString(1,""));

		if (uuidAtom == null)
			return null;

		IAtom dvrHeaderAtom = uuidAtom.getAtom(com.lanteza.io.FileChunk.toString(3,""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		if (dvrHeaderAtom == null)
			return null;

		UUIDDvrHeaderData dvrHeaderData = AtomDetailParser.parseUUIDDvrHeader(dvrHeaderAtom);
		return dvrHeaderData;
	}
}
