/*
 * Maps a per-stream storage area onto the local disk, rooted at basePath plus a stream container
 * folder that init stores in streamDir. Most operations take a path relative to streamDir and
 * resolve it through resolveContainerFile. A few take a name relative to basePath instead, through
 * resolveBaseFile, so they address sibling stream folders. init must run first, because every
 * other method reads streamDir. Each result comes from java.io.File calls, reported as a boolean,
 * array or length rather than as an exception.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DvrDefaultFileSystem implements IDvrFileSystem
{
	private static final Class<DvrDefaultFileSystem> logClass = DvrDefaultFileSystem.class;

	protected String basePath;
	protected String streamContainer;
	protected IApplicationInstance appInstance;
	protected File streamDir;
	private boolean debugEnabled = false;

	public String getStreamContainer()
	{
		return streamContainer;
	}

	/**
	 * Only computes the path and does not touch the disk, so streamDir may not exist yet. For
	 * example, basePath "/data" and container "cam1" give streamDir "/data/cam1".
	 */
	public void init(IApplicationInstance appInstance, String basePath, String streamContainer)
	{
		this.appInstance = appInstance;
		this.basePath = basePath;
		this.streamContainer = streamContainer;

		streamDir = resolveBaseFile(streamContainer);

		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.getChars("", 12 + 56), FileChunk.toString(63 * 39, ""), streamDir.getAbsolutePath()));
		}
	}

	public boolean doesFileSystemExist()
	{
		boolean result = streamDir.exists();

		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.toString(14 - -61, ""), Base64.getChars("", 149 / 31), Boolean.valueOf(result)));
		}

		return result;
	}

	/**
	 * Returns true when the folder already exists or mkdirs creates it, but only if it is also
	 * writable. A failed mkdirs or a read-only folder is logged as an error and returns false.
	 */
	public boolean createFileSystem()
	{
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.toString(9 * 55, ""), FileChunk.toString(7 - -23, ""), streamDir.getAbsolutePath()));
		}

		if (!streamDir.exists())
		{
			if (!streamDir.mkdirs())
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(49, ""), streamDir.getAbsolutePath()));
				return false;
			}
			else if (debugEnabled)
			{
				WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.toString(238, ""), streamDir.getAbsolutePath()));
			}
		}

		if (!streamDir.canWrite())
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(5, ""), streamDir.getAbsolutePath()));
			return false;
		}

		return true;
	}

	public boolean deleteFileSystem()
	{
		boolean result = FileUtils.deleteDirectory(streamDir);

		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.toString(63 * 49, ""), Base64.getChars("", 49 - -46), Boolean.valueOf(result)));
		}

		return result;
	}

	/**
	 * The new folder is resolved against basePath, so this renames the stream folder to a sibling.
	 * streamDir is not reassigned, so after a successful move later calls still resolve against
	 * the old location.
	 */
	public boolean moveFileSystem(String outputStream)
	{
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.toString(6, ""), FileChunk.toString(120 + 17, ""), streamDir, outputStream));
		}
		File newDir = resolveBaseFile(outputStream);
		boolean renameTo = streamDir.renameTo(newDir);
		if (!renameTo)
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(5, "") + newDir);
		return renameTo;
	}

	/**
	 * Returns false when the target is missing or File.delete fails, for example on a non-empty
	 * directory, so false alone does not tell these cases apart.
	 */
	public boolean delete(String filePath)
	{
		boolean deleted = false;

		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(Base64.getChars("", 46 - -1) + filePath + "");

		File deleteFile = resolveContainerFile(filePath);
		if (deleteFile.exists())
			deleted = deleteFile.delete();

		if (debugEnabled)
		{
			if (!deleted)
			{
				WMSLoggerFactory.getLogger(logClass).warn(FileChunk.toString(60 - 11, "") + deleteFile.getAbsolutePath() + Base64.getChars("", -51 - -14));
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).debug(Base64.getChars("", 251 / 62) + deleteFile.getAbsolutePath());
			}
		}

		return deleted;
	}

	public boolean delete(String path, String file)
	{
		return delete(joinPath(path, file));
	}

	/**
	 * File.list returns null rather than an empty array when the path is not a readable directory.
	 */
	public String[] listContainerArtifacts(String path)
	{
		return resolveContainerFile(path).list();
	}

	/**
	 * listFiles returns null when streamDir is missing or unreadable, so an empty array is
	 * returned then. Only subdirectory names are kept, and plain files are skipped.
	 */
	public String[] listContainers()
	{
		File[] streamDirs = streamDir.listFiles();
		List<String> dirList = new ArrayList<String>();
		if (streamDirs != null)
		{
			for (int f = 0; f < streamDirs.length; f++)
			{
				if (streamDirs[f].isDirectory())
					dirList.add(streamDirs[f].getName());
			}
		}
		return dirList.toArray(new String[dirList.size()]);
	}

	public boolean createContainer(String container)
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(Base64.getChars("", 51 - -32) + container + "");

		File dir = resolveContainerFile(container);
		if (!dir.exists())
		{
			if (!dir.mkdirs())
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(108 - 84, ""), dir.getAbsolutePath()));
				return false;
			}

			if (debugEnabled)
				WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.toString(77 + 116, ""), dir.getAbsolutePath()));
		}

		return true;
	}

	/**
	 * A missing source returns false before the destination is resolved. Both names are relative
	 * to streamDir.
	 */
	public boolean rename(String src, String dst)
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(FileChunk.toString(39 * 23, "") + src + "" + dst + "");

		File srcDir = resolveContainerFile(src);
		if (!srcDir.exists())
			return false;
		File dstDir = resolveContainerFile(dst);
		return srcDir.renameTo(dstDir);
	}

	public boolean exists(String path)
	{
		boolean exists = resolveContainerFile(path).exists();

		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(logClass).debug(FileChunk.toString(53 * 59, "") + path + FileChunk.toString(694 / 112, "") + exists);
		}

		return exists;
	}

	public boolean exists(String path, String file)
	{
		return exists(joinPath(path, file));
	}

	/**
	 * Resolves against basePath, not streamDir, so this checks any stream's folder by name, not a
	 * path inside this one.
	 */
	public boolean doesStreamContainerExist(String streamName)
	{
		return resolveBaseFile(streamName).exists();
	}

	public String getAbsolutePath(String path)
	{
		return (resolveContainerFile(path)).getAbsolutePath();
	}

	/**
	 * Returns streamDir, the container folder, not the basePath field.
	 */
	public String getBasePath()
	{
		return streamDir.getAbsolutePath();
	}

	public long getSize(String path)
	{
		// File.length returns 0 for a missing path, so 0 does not prove that an empty file exists.
		return resolveContainerFile(path).length();
	}

	private final File resolveContainerFile(String file)
	{
		return new File(streamDir, file);
	}

	private final File resolveBaseFile(String file)
	{
		return new File(basePath, file);
	}

	/**
	 * A null or empty path yields file as it is, and a null file yields path. Otherwise the two
	 * are joined with the interface separator, as in ("seg", "a.ts") giving "seg" + separator +
	 * "a.ts".
	 */
	private final String joinPath(String path, String file)
	{
		if (path == null || "".equals(path))
			return file;
		if (file == null)
			return path;

		return path + IDvrFileSystem.separator + file;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.getChars("", 94 - 37), basePath, streamContainer, streamDir.getAbsolutePath());
	}
}
