/*
 * Storage for one stream's DVR data, set up by init with a base path and a stream container.
 * Artifacts live in named containers whose paths are built with separator, and they can be listed,
 * renamed, sized and deleted.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;

public interface IDvrFileSystem
{
	public static final String separator = "/";

	public void init(IApplicationInstance appInstance, String basePath, String streamContainer);
	public boolean doesFileSystemExist();
	public boolean createFileSystem();
	public boolean deleteFileSystem();
	public boolean delete(String filePath);
	public boolean delete(String path, String file);
	public String[] listContainerArtifacts(String path);
	public String[] listContainers();
	public boolean createContainer(String container);
	public boolean rename(String src, String dst);
	public boolean exists(String path);
	public boolean exists(String path, String file);
	public boolean doesStreamContainerExist(String streamName);
	public String getBasePath();
	public long getSize(String path);
}
