/*
 * Policy for stream versions. It picks which existing store to reuse for recording or for playing,
 * and handles each archived stream found with its sorted versions and manifest. It also decides
 * whether an archived store should be deleted.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;

import java.util.SortedSet;

public interface IDvrStreamVersionHandler
{
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String streamBaseName);
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String streamBaseName);
	public boolean handleArchivedStream(IDvrStreamManager streamManager, String streamBaseName, String streamName, SortedSet<Integer> sortedVersions, DvrManifestHolder manifest);
	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore store);
}
