/*
 * Rebuilds the in-memory DVR manifest from the file system. loadManifestFromFileSystem first
 * parses the primary manifest. If that succeeds, it reads the manifest of every container with
 * DvrManifestContainerParser and converts each DvrEntryHolder by type into a codec, time-map,
 * chunk or onMetadata entry. Each container's converted entries are added to the manifest in one
 * call. Finally it purges entries older than a retention start time taken from the primary
 * manifest. getManifest and getMainManifestInfo expose the result of the last load.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DvrManifestReader
{
	private IDvrFileSystem fileSystem;
	private static final Class<DvrManifestReader> logClass = DvrManifestReader.class;
	/**
	 * Starts as an empty manifest, so getManifest never returns null, even before the first load.
	 */
	private IDvrManifest manifest = new DvrInternalManifest();
	private DvrManifestHolder mainManifestHolder = null;
	private IApplicationInstance appInstance = null;
	private boolean artifactDoesntNeedToExist = false;
	
	public DvrManifestReader(IDvrFileSystem fileSystem, IApplicationInstance appInstance)
	{
		this.fileSystem = fileSystem;
		this.appInstance = appInstance;
	}
	
	public IDvrManifest getManifest()
	{
		return manifest;
	}
	
	public DvrManifestHolder getMainManifestInfo()
	{
		return this.mainManifestHolder;
	}
	
	/**
	 * If this is true we won't check to see if the actual artifact exists in the filesystem
	 */
	public void setArtifactDoesntNeedToExistToLoad(boolean b)
	{
		this.artifactDoesntNeedToExist = b;
	}
	
	public boolean loadManifestFromFileSystem()
	{
		boolean ret = false;
		// Each load starts from scratch, so entries from an earlier load never mix with the new
		// ones.
		manifest = new DvrInternalManifest();
		mainManifestHolder = null;
		
		try
		{
			mainManifestHolder = new DvrPrimaryManifestParser(this.appInstance, this.fileSystem).retrieveManifest();
			// A null primary manifest skips all container reading and leaves the result false.
			if (mainManifestHolder != null)
			{
				
				DvrManifestContainerParser containerParser = new DvrManifestContainerParser(this.appInstance, this.fileSystem);
				// read each container into the Manifest
				String[] containers = this.fileSystem.listContainers();
				if (containers != null && containers.length > 0)
				{
					for (int containerIdx = 0; containerIdx < containers.length; containerIdx++)
					{
						String containerPath = containers[containerIdx];
						DvrEntryHolder tmpEntry = null;
						
						List<DvrEntryHolder> entries = containerParser.retrieveContainerManifest(containerPath);
						// A container whose manifest failed to load is skipped, and the other
						// containers are still read.
						if (entries != null)
						{

							List<DvrManifestEntry> tmplist = new ArrayList<DvrManifestEntry>();
							for(Iterator<DvrEntryHolder> zIter = entries.iterator(); zIter.hasNext(); )
							{
								tmpEntry = zIter.next();
								
								DvrManifestEntry dme = null;
								DvrChunkArtifact artifact = null;
								
								switch (tmpEntry.type)
								{
									case 999:
										// codec info
										MediaCodecInfoAudio audioCodec = null;
										MediaCodecInfoVideo videoCodec = null;
										byte[] audioCodecBytes = Base64.decode(tmpEntry.audioCodec);
										// A codec is built only when its decoded bytes are
										// non-empty; otherwise the codec entry carries null for
										// that codec.
										if (audioCodecBytes != null && audioCodecBytes.length > 0)
										{
											audioCodec = new MediaCodecInfoAudio();
											audioCodec.deserialize(audioCodecBytes, 0, audioCodecBytes.length);
										}
										byte[] videoCodecBytes = Base64.decode(tmpEntry.videoCodec);
										if (videoCodecBytes != null && videoCodecBytes.length > 0)
										{
											videoCodec = new MediaCodecInfoVideo();
											videoCodec.deserialize(videoCodecBytes, 0, videoCodecBytes.length);
										}
										dme = new DvrManifestCodecEntry(tmpEntry.index, tmpEntry.start, tmpEntry.packetTime, tmpEntry.utcTime, audioCodec, videoCodec);
										break;
										
									case 998:
										// time map
										TimeMapRecord tmrec = new TimeMapRecord(tmpEntry.dvrTime, tmpEntry.packetTime, tmpEntry.utcTime, tmpEntry.name);
										dme = new DvrManifestTimeMapEntry(tmpEntry.index, tmpEntry.chunkIndex, tmpEntry.start, tmpEntry.packetTime, tmpEntry.utcTime, tmrec);
										break;
										
									case 8:
									case 9:
									case 18:
										// Chunk entries whose artifact file is missing are
										// dropped, unless setArtifactDoesntNeedToExistToLoad(true)
										// was called.
										if (this.artifactDoesntNeedToExist || doesArtifactExist(containerPath, tmpEntry.path))
										{
											artifact = new DvrChunkArtifact(containerPath, tmpEntry.path, tmpEntry.size);
											dme = new DvrManifestChunkEntry(tmpEntry.type, tmpEntry.index, tmpEntry.start, tmpEntry.stop, tmpEntry.packetTime, tmpEntry.utcTime, artifact);
											// Encryption info is attached only when the entry had
											// that attribute.
											if (tmpEntry.encBase64 != null)
											{
												DvrEncryptionInfoHolder enc = new DvrEncryptionInfoHolder();
												enc.deserializeBase64(tmpEntry.encBase64);
												((DvrManifestChunkEntry)dme).setEncryptions(enc);
											}
										}
										break;
										
									case 0:
									{
										if (this.artifactDoesntNeedToExist || doesArtifactExist(containerPath, tmpEntry.path))
										{
											byte[] onMetaBytes = Base64.decode(tmpEntry.metadata);
											artifact = new DvrChunkArtifact(containerPath, tmpEntry.path, tmpEntry.size);
											dme = new DvrManifestOnMetadataEntry(tmpEntry.index, tmpEntry.start, tmpEntry.packetTime, tmpEntry.utcTime, artifact, onMetaBytes);
										}
										break;
									}
									
									// Unknown types are logged and produce no entry.
									default:
										WMSLogger.getLogger(logClass).warn(FileChunk.toString(451 / 119, "")+tmpEntry);
										break;
								}
								
								if (dme != null)
									tmplist.add(dme);
							}
							manifest.addToManifest(tmplist);
						}
					}
				}
				
				// Purging needs both properties to be positive. For example, retain 50000 and last
				// 55000 differ by 5000, so nothing is purged, while last 70000 gives 20000, which
				// is over 10000, so entries are purged.
				long oldestStartTimeRetain = mainManifestHolder.getPropertyLong(Base64.getChars("", 21 - 31), 0L);
				if (oldestStartTimeRetain > 0L)
				{
					long lastStartTime = mainManifestHolder.getPropertyLong(FileChunk.toString(61 - -47, ""), 0L);
					if (lastStartTime > 0L && Math.abs(lastStartTime - oldestStartTimeRetain) > 10000L)
					{
						DvrManifestEntryRangeGroup grps = this.manifest.getEntriesToPurge(oldestStartTimeRetain);
						this.manifest.purgeEntries(grps);
					}
				}
				
				// True only when the primary manifest loaded and no exception occurred. After an
				// exception the manifest keeps the containers added before the failure.
				ret = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(23 * 17, ""), FileChunk.toString(-42 - 32, "")), e);
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * With no file system this returns false, so chunk entries are dropped unless existence checks
	 * are disabled.
	 */
	protected boolean doesArtifactExist(String containerPath, String href)
	{
		boolean ret = false;
		if (this.fileSystem != null)
		{
			ret = this.fileSystem.exists(containerPath, href);
		}
		
		return ret;
	}
	
}
