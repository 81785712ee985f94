package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

/**
 * Manages a collection of alignments.
 */
public class DvrMbrAlignmentManager
{
	/** Map of existing alignments. */
	private final static HashMap<String, IDvrMbrPlaylistAlignment> alignments = new HashMap<String, IDvrMbrPlaylistAlignment>(); 

	/**
	 * Returns the alignment object if it exists; null otherwise
	 * 
	 * @param streamName
	 *            the stream name
	 * @return the alignment object
	 */
	public static synchronized IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(String streamName)
	{
		return alignments.get(streamName); 
	}
	
	
	/**
	 * Retrieve the alignment by streamName, or align it if not available.
	 * 
	 * @param appContext
	 *            the application context
	 * @param startEntries
	 *            the start of the playlists
	 * @param storeList
	 *            the set of stores to align
	 * @return the entries aligned
	 */
	public static synchronized IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(
		IHTTPStreamerApplicationContext appContext,
		List<Long> startEntries,
		List<IDvrStreamStore> storeList)
	{
		if (CollectionUtils.isEmpty(storeList))
			return null;
		
		String streamName = determineId(storeList);
		
		if (!alignments.containsKey(streamName))
		{
			IDvrMbrPlaylistAlignment alignment = createPlaylistAlignment(appContext, streamName, startEntries, storeList);
			alignments.put(streamName, alignment);
			return alignment;
		}
		
		return alignments.get(streamName);
	}

	/**
	 * Creates a new alignment object and creates the alignment.
	 * 
	 * @param appContext
	 *            the application context
	 * @param streamName
	 *            the name of the alignment
	 * @param startEntries
	 *            the indexes of the entry
	 * @param storeList
	 *            the set of stores
	 * @return the alignment
	 */
	private static IDvrMbrPlaylistAlignment createPlaylistAlignment(
		IHTTPStreamerApplicationContext appContext,
		String streamName,
		List<Long> startEntries,
		List<IDvrStreamStore> storeList)
	{
		Object storeProvider = null;
		IDvrMbrAlignmentResolver resolver = null;
		boolean useOriginal = false; 
		if (appContext != null)
			useOriginal = appContext.getProperties().getPropertyBoolean(Base64.getChars("", 839 / 155), useOriginal);
		
		if (useOriginal)
		{
			storeProvider = new DvrMbrSimplePlaylistAlignment(startEntries, storeList);
			resolver = new DvrMbrSimpleAlignmentResolver((DvrMbrSimplePlaylistAlignment) storeProvider);
		}
		else
		{
			storeProvider = new DvrMbrPlaylistAlignment(startEntries, storeList);
			resolver = new DvrMbrAlignmentResolver((DvrMbrPlaylistAlignment) storeProvider);
		}
		
		resolver.createAlignment();
		return (IDvrMbrPlaylistAlignment) storeProvider;
	}

	/**
	 * Builds an id from the sorted context strings of the given stores.
	 * 
	 * @param storeList
	 *            the stores
	 * @return the id
	 */
	public static String determineId(Collection<IDvrStreamStore> storeList)
	{
		TreeSet<String> tempSet = new TreeSet<String>();
		for (IDvrStreamStore store : storeList)
		{
			tempSet.add(store.getContextStr());
		}
		
		String val = "";
		for (String s : tempSet)
		{
			val += s + "";
		}
		return val;
	}
}
