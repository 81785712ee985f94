/*
 * Builds a media list reader by looking up its definition by name, creating the class named there
 * by reflection, and giving it the definition and a merged property set. On any failure it logs
 * and returns null.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaListReaderFactory 
{
	public static IMediaListReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaderList, String strMediaList) 
	{
		IMediaListReader instance = null;
		try {
			// The name is lower-cased before the lookup, so differently cased names find the same
			// definition.
			MediaReaderItem readerDef = mediaReaderList.getMediaReaderDef(strMediaList.toLowerCase());
			if (readerDef == null) {
				WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(Base64.getChars("", 116 - 68)+strMediaList);
			} else {
				instance = (IMediaListReader)Class.forName(readerDef.getBaseClass()).newInstance();
				if (instance != null) {
					WMSProperties props = new WMSProperties();
					// Definition properties are copied first and the application instance's media
					// reader properties second, into a new object, so the reader never gets the
					// definition's own property object.
					WMSProperties.cloneProperties(readerDef.getProperties(), props);
					WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);
					instance.setMediaReaderItem(readerDef);
					instance.setProperties(props);
				}
			}
		} catch (Exception e) {
			// Any exception, including a class that is missing, has no no-argument constructor or
			// is of the wrong type, is logged, and null is returned.
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(Base64.getChars("", 268 / 60)+e.toString());
		}
		return instance;
	}

}
