/*
 * Creates a media reader for a file name in the same way as the list reader factory: it looks up
 * the definition by the lower-cased name, instantiates its base class by reflection, and sets the
 * definition and merged properties. It also tells the application instance about the new reader,
 * and on any failure it logs and returns null.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaReaderFactory 
{
	public static IMediaReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaderList, String strMediaFile) 
	{
		IMediaReader instance = null;
		try {
			MediaReaderItem readerDef = mediaReaderList.getMediaReaderDef(strMediaFile.toLowerCase());
			if (readerDef == null) {
				WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(FileChunk.toString(120, "")+strMediaFile);
			} else {
				instance = (IMediaReader)Class.forName(readerDef.getBaseClass()).newInstance();
				if (instance != null) {
					WMSProperties props = new WMSProperties();
					WMSProperties.cloneProperties(readerDef.getProperties(), props);
					WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);
					instance.setMediaReaderItem(readerDef);
					instance.setProperties(props);
					
					// The notification comes only after the definition and properties are set, so
					// the application instance receives a configured reader.
					appInstance.notifyMediaReaderCreate(instance);
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(FileChunk.toString(48 - -45, "")+e.toString());
		}
		return instance;
	}

}
