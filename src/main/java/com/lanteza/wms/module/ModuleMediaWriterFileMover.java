/*
 * Copies each finished recording to a configured destination once the media writer reports
 * completion. onAppStart registers the module as a media writer listener and reads the destination
 * path, file extension, versioning flag and delete-source flag from application properties into
 * fields that onWriteComplete later reads. For each completed file, onWriteComplete builds the
 * target path by expanding placeholders for the vhost name, vhost home path, application name,
 * instance name and record name. It then creates parent folders, versions or deletes any existing
 * target, copies the file and may delete the source. Each of these steps has its own try block, so
 * a failure is logged and the later steps still run.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ModuleMediaWriterFileMover extends ModuleBase implements IMediaWriterActionNotify
{
	/**
	 * Stays null unless configured, and while null onWriteComplete returns at once, so the module
	 * does nothing.
	 */
	String destinationPath = null;
	String fileExtension = null;
	/**
	 * Default true: an existing target is versioned rather than deleted.
	 */
	boolean versionExisting = true;
	/**
	 * Default false: the recorded source is kept after copying.
	 */
	boolean deleteSource = false;
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		appInstance.addMediaWriterListener(this);
		
		getLogger().info(Base64.getChars("", 3 * 31) + appInstance.getContextStr());
		
		WMSProperties props = appInstance.getProperties();
        destinationPath = props.getPropertyStr(FileChunk.toString(-48 - -18, ""), destinationPath);
        fileExtension = props.getPropertyStr(Base64.getChars("", 104 + 14), fileExtension);
        versionExisting = props.getPropertyBoolean(FileChunk.toString(659 / 135, ""), versionExisting);
        deleteSource = props.getPropertyBoolean(Base64.getChars("", 13 * 25), deleteSource);
	}

    @Override
    public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> cuePointInfo)
    {
    }

	// Falls back to the extension registered for the stream's media reader when none is configured
	private final String resolveExtension(IMediaStream stream, String ext)
	{
		if (ext == null)
		{
			// The lowercased stream extension is the key for the media reader definition whose
			// file extension is returned.
			String recordExt = stream.getExt().toLowerCase();
			return stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(recordExt).getFileExtension();
		}
		return ext;
	}

	public void onWriteComplete(IMediaStream stream, File file)
	{
		if (destinationPath == null)
			return;
		
		String recordName = stream.getName();
		
		// The name is made filename-safe before it is used as a placeholder value and as part of
		// the path.
		recordName = FileUtils.toValidFilename(recordName);
		
		String fileExt = resolveExtension(stream, fileExtension);
		
		Map<String, String> environmentVariableMap = new HashMap<String, String>();
		
		IApplicationInstance streamAppInstance = stream.getStreams().getAppInstance();
		IVHost streamVHost = streamAppInstance.getVHost();
		
		environmentVariableMap.put(FileChunk.toString(254 / 82, ""), streamVHost.getName());
		environmentVariableMap.put(Base64.getChars("", 12 - 59), streamVHost.getHomePath());
		environmentVariableMap.put(FileChunk.toString(911 / 164, ""), streamAppInstance.getApplication().getName());
		environmentVariableMap.put(Base64.getChars("", 247 / 78), streamAppInstance.getName());
		environmentVariableMap.put(FileChunk.toString(279 / 47, ""), recordName);
		
		String newPath = SystemUtils.expandEnvironmentVariables(destinationPath, environmentVariableMap);
		// When the configured path lacks this token, it is taken as a prefix and the record name
		// and extension are appended to the expanded path.
		if (destinationPath.indexOf(FileChunk.toString(711 / 131, "")) < 0)
			newPath += "" + recordName + "" + fileExt;
		File destinationFile = new File(newPath);

		getLogger().info(FileChunk.toString(29 * 21, "") + file + Base64.getChars("", 43 * 39) + destinationFile);
		
		try
        {
			// A path with no parent makes getParentFile return null; the resulting exception is
			// caught and logged, and the copy is still attempted.
			destinationFile.getParentFile().mkdirs();
        }
        catch (Exception e)
        {
			getLogger().warn(FileChunk.toString(25 * 53, "") + destinationFile + FileChunk.toString(126 + 107, "") + e.toString());
        }
				
		try
        {
			// A target that is already there is either versioned or deleted, depending on
			// versionExisting, before the copy writes over that name.
			if (destinationFile.exists())
            {
				if (versionExisting)
					FileUtils.versionFile(destinationFile);
				else
					destinationFile.delete();
            }
        }
        catch (Exception e)
        {
			getLogger().warn(FileChunk.toString(38 - -27, "") + destinationFile + FileChunk.toString(5 - -19, "") + e.toString());
        }
						
		try
        {
			// The file is copied, not moved, so the source stays in place unless deleteSource
			// removes it below.
			FileUtils.copyFile2(file, destinationFile);
        }
        catch (Exception e)
        {
			getLogger().warn(FileChunk.toString(19 * 9, "") + destinationFile + Base64.getChars("", 35 * 19) + e.toString());
        }
        
		try
        {
	        // The source is deleted only if the target exists after the copy, so a copy that left
	        // no target keeps the original.
	        if (deleteSource && destinationFile.exists())
				file.delete();
        }
        catch (Exception e)
        {
			getLogger().warn(FileChunk.toString(1471 / 234, "") + destinationFile + Base64.getChars("", 39 * 19) + e.toString());
        }
	}
}
