/*
 * Creates a media writer for a file name: it looks up the writer definition by the lower-cased
 * name, instantiates its class by reflection, and sets the definition and the parent stream.
 * Unlike the reader factories, it passes no properties, and on any failure it logs and returns
 * null.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaWriterFactory 
{

	public static IMediaWriter getInstance(MediaWriterList mediaWriterList, String strMediaFile, IMediaStream stream) 
	{
		IMediaWriter instance = null;
		try {
			MediaWriterItem writerDef = mediaWriterList.getMediaWriterDef(strMediaFile.toLowerCase());
			if (writerDef == null) {
				WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(Base64.getChars("", 1282 / 207)+strMediaFile);
			} else {
				// The named class must have a public no-argument constructor; otherwise the catch
				// block logs the error and null is returned.
				instance = (IMediaWriter)Class.forName(writerDef.getBaseClass()).newInstance();
				if (instance != null) {
					instance.setMediaWriterItem(writerDef);
					instance.setParent(stream);
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(Base64.getChars("", 119)+e.toString());
		}
		return instance;
	}

}
