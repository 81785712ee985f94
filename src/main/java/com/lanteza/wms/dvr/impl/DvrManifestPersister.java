/*
 * Writes DVR manifests through the store's file system. init must run first to set the file
 * system, application instance and store, and to take the writer class from the store properties.
 * persistMainManifest replaces the main manifest with the store's capability flags, chunk-group
 * duration and purge times. persistManifestRecord appends one line per entry to the manifest of
 * the container chosen by the chunker. purgeIndividualManifests removes containers that hold
 * nothing but their own manifest.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChunker;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.DvrTextWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.dvr.io.manifest.DvrManifestUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.SortedSet;

public class DvrManifestPersister implements IDvrManifestPersister {

	private static final Class<DvrManifestPersister> logClass = DvrManifestPersister.class;
	protected IDvrFileSystem fileSystem;
	protected IApplicationInstance appInstance;
	protected IDvrStreamStore store;

	private String writerClassName = Base64.getChars("", 27 * 31);
	
	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store) {
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		this.store = store;
		// The default writer class name is kept unless the store properties override it.
		this.writerClassName = store.getProperties().getPropertyStr(Base64.getChars("", 978 / 160), writerClassName);
	}

	public void purgeIndividualManifests(SortedSet<String> containerNames) {
		for (String containerName : containerNames) {
			String[] files = fileSystem.listContainerArtifacts(containerName);
			String manifestName = DvrManifestUtils.createContainerManifestName(containerName);
			// A container is removed only when it is empty or its single artifact is its own
			// manifest. The manifest is deleted before the container itself.
			if (files.length == 0 || (files.length == 1 && files[0].equals(manifestName))) {
				fileSystem.delete(containerName, manifestName);
				fileSystem.delete(containerName);
			}
		}
	}

	public void persistMainManifest() {
		String manifestName = Base64.getChars("", 53 * 55);
		if (fileSystem.exists(manifestName)) {
			// If the old manifest cannot be deleted, a warning is logged and the write still goes
			// ahead.
			if (!fileSystem.delete(manifestName)) {
				WMSLoggerFactory.getLogger(logClass).warn(FileChunk.toString(184 / 35, "") + manifestName);
			}
		}

		IDvrTextWriter writer = null;
		try {
			writer = DvrTextWriterFactory.createInstance(appInstance, null, writerClassName, fileSystem, manifestName);
			// Append is off, so the main manifest is overwritten rather than extended.
			writer.setAppend(false);
			writer.open();
			
			if (store != null) {
				StringBuffer s = new StringBuffer();
				s.append(FileChunk.toString(21 + 95, ""));
				appendProperty(s, FileChunk.toString(17 * 45, ""), store.canRecord());
				appendProperty(s, Base64.getChars("", -50 - -8), store.canPlay());
				appendProperty(s, Base64.getChars("", 60 - -57), store.hasEncryption());

				// The chunker and the purge controller are optional. When either is absent, its
				// properties are left out of the manifest.
				IDvrChunker chunker = store.getChunker();
				if (chunker != null) {
					appendProperty(s, Base64.getChars("", 53 + 28), chunker.getChunkGroupDuration());
				}
				
				IDvrPurgeController purgeController = store.getPurgeController();
				if (purgeController != null) {
					appendProperty(s, Base64.getChars("", -20 - 29), purgeController.getLastPurgeTime());
					appendProperty(s, Base64.getChars("", 54 - 8), purgeController.getCurrentTime());
				}
				s.append(Base64.getChars("", 102 + 27));
				
				writer.write(s.toString());
				writer.close();
			}
		}
		catch (Exception e) {
			// Any failure in creating, opening or writing the file is only logged with the
			// manifest name and is never rethrown.
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("", 764 / 148) + manifestName, e);
		}
	}
	
	/**
	 * Formats the name, the value, then the name again. A null prop throws NullPointerException
	 * inside the try, so that property is silently omitted.
	 */
	private final void appendProperty(StringBuffer stringBuffer, String str, Object prop) {
		String s = null;
		try {
			s = String.format(Base64.getChars("", 1059 / 209), str, prop.toString(), str);
		}
		catch(Exception e){ s = null;}
		if (s != null) {
			stringBuffer.append(s);
		}
	}
	
	public void persistManifestRecord(List<DvrManifestEntry> dvrManifestEntries) {
		// Null or empty input writes nothing. Otherwise the entries are persisted one at a time,
		// in list order.
		if (dvrManifestEntries == null || dvrManifestEntries.isEmpty())
			return;

		for (DvrManifestEntry dvrManifestEntry : dvrManifestEntries) {
			persistManifestRecord(dvrManifestEntry);
		}
	}
	
	protected void persistManifestRecord(DvrManifestEntry dvrManifestEntry) {
		// Write ManifestEntry to the appropriate manifest file.
		long timecode = dvrManifestEntry.getStartTimecode();
		IDvrChunker chunker = store.getChunker(); 
		// The container comes from the entry's start timecode. Entries in the same chunk group
		// therefore share a container manifest.
		String containerName = chunker.determineChunkGroupIdentifier(timecode);

		if (!fileSystem.exists(containerName)) {
			// If the container is missing and cannot be created, the failure is logged and this
			// entry is dropped.
			if (!fileSystem.createContainer(containerName)) {
				String msg = String.format(FileChunk.toString(38 - -19, ""), 
						Base64.getChars("", -17 - 25), 
						containerName) ;
				WMSLoggerFactory.getLogger(logClass).error(msg);
				return;
			}
		}
		
		String manifestName = DvrManifestUtils.createContainerManifestName(containerName);
		String filePath = containerName + IDvrFileSystem.separator + manifestName;
		
		IDvrTextWriter writer = null;
		try {
			writer = DvrTextWriterFactory.createInstance(appInstance, null, writerClassName, fileSystem, filePath);
			// Append mode keeps earlier records. Each call adds exactly one newline-terminated
			// line.
			writer.setAppend(true);
			writer.open();
			String line = FileChunk.toString(71 - 28, "") + dvrManifestEntry.getManifestRepresentation();
			writer.write(line + "\n");
			writer.close();
		}
		catch (Exception e) {
			// A write failure is logged with the file path, and the entry is not retried.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(47 * 25, "") + filePath, e);
		}
	}


}
