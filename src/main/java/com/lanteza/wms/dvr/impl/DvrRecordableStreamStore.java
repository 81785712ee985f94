/*
 * Stores one DVR stream's recording on a file system. initializeStorageSystem opens or creates the
 * file system for the stream's container and picks a manifest writer, falling back to
 * DvrManifestPersister. New entries go into the in-memory manifest and are then written as a
 * record, and a refresh of that manifest rewrites the main manifest. Purging deletes the artifact
 * of each removed entry, then purges the individual manifests of the affected containers.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrPurgeControllerBase;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.DvrManifestWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

// a stream store that records its chunks and manifest into the DVR file system of its stream
public class DvrRecordableStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	private static final Class<DvrRecordableStreamStore> loggerClass = DvrRecordableStreamStore.class;

	// the purge rules of DvrPurgeControllerBase, for when no purge controller class is configured
	static class DefaultPurgeController extends DvrPurgeControllerBase
	{
	}

	public DvrRecordableStreamStore(IDvrStreamManager streamManager, String streamName)
	{
		super(streamManager, streamName);
	}

	protected void initializeStorageSystem()
	{
		IApplicationInstance appInstance = dvrManager.getApplicationInstance();
		// For example, context "app" and stream "cam1" give the container "app/cam1".
		String container = appInstance.getContextStr() + IDvrFileSystem.separator + streamName;
		fileSystem = DvrFileSystemFactory.createInstance(appInstance, dvrManager.getDvrFileSystemClass(), dvrManager.getDvrStorageDir(), container);
		// Without a file system no writer is chosen here, and retrieveChunkFromDvrStore and
		// removeArtifacts return at once.
		if (fileSystem == null)
			return;
		if (!fileSystem.doesFileSystemExist())
			fileSystem.createFileSystem();

		if (!StringUtils.isEmpty(manifestPersisterClass))
			manifestWriter = DvrManifestWriterFactory.createInstance(appInstance, manifestPersisterClass, fileSystem, this);
		// Covers both an empty persister class name and a factory that returned null.
		if (manifestWriter == null)
		{
			manifestWriter = new DvrManifestPersister();
			manifestWriter.init(appInstance, fileSystem, this);
		}
	}

	protected void initPurgeController()
	{
		IDvrPurgeController controller = null;
		if (!StringUtils.isEmpty(purgeControlClass))
		{
			try
			{
				// Needs a public no-argument constructor; any failure, or an object that is not an
				// IDvrPurgeController, leaves controller null so the default is used.
				Object obj = Class.forName(purgeControlClass).newInstance();
				if (obj instanceof IDvrPurgeController)
					controller = (IDvrPurgeController)obj;
				else
					WMSLoggerFactory.getLogger(loggerClass).error(purgeControlClass);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(e.toString());
			}
		}
		if (controller == null)
			controller = new DefaultPurgeController();
		// The controller is initialized against this store before it is stored in purgeController.
		controller.init(this);
		purgeController = controller;
	}

	public void createManifest()
	{
		DvrInternalManifest recordedManifest = new DvrInternalManifest()
		{
			// the main manifest holds the store's state: write it again when that changes
			public void refreshManifest()
			{
				if (manifestWriter != null)
					manifestWriter.persistMainManifest();
			}
		};
		manifest = recordedManifest;
	}

	public void addManifestEntries(List<DvrManifestEntry> entries)
	{
		// The in-memory manifest is updated before the writer persists the same list as a record.
		super.addManifestEntries(entries);
		if (manifestWriter != null)
			manifestWriter.persistManifestRecord(entries);
	}

	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry manifestEntry)
	{
		DvrChunkArtifact artifact = manifestEntry.getDvrArtifact();
		if (artifact == null || fileSystem == null)
			return null;
		DvrChunk chunk = DvrChunkReaderUtils.retrieveChunk(this, dvrManager.getApplicationInstance(), artifact.getPath());
		// A chunk whose byte payload is null counts as missing.
		if (chunk == null || chunk.getBytes() == null)
			return null;
		return chunk;
	}

	protected void removeArtifacts(Collection<DvrManifestEntry> removedEntries)
	{
		if (removedEntries == null || fileSystem == null)
			return;

		// A sorted set lists each container once, in name order, however many of its artifacts
		// were deleted.
		SortedSet<String> containers = new TreeSet<String>();
		for (DvrManifestEntry entry : removedEntries)
		{
			DvrChunkArtifact artifact = null;
			if (entry instanceof DvrManifestChunkEntry)
				artifact = ((DvrManifestChunkEntry)entry).getDvrArtifact();
			else if (entry instanceof DvrManifestOnMetadataEntry)
				artifact = ((DvrManifestOnMetadataEntry)entry).getDvrArtifact();
			if (artifact == null)
				continue;
			fileSystem.delete(artifact.container, artifact.artifact);
			containers.add(artifact.container);
		}
		// Individual manifests are purged only after all the artifacts are deleted, and not at all
		// when no artifact was found.
		if (manifestWriter != null && !containers.isEmpty())
			manifestWriter.purgeIndividualManifests(containers);
	}
}
