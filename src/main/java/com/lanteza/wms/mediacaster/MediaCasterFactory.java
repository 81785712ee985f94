/*
 * Creates a media caster by loading the class named in the definition's base class, instantiating
 * it reflectively and calling init with the given items, id and extension. Failures are logged and
 * the method returns whatever was built, null if loading or instantiation failed.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;

public class MediaCasterFactory
{
	
	public static IMediaCaster createMediaCaster(MediaCasterStreamItem msi, MediaCasterItem msd, IApplicationInstance applicationInstance, String mediaCasterId, String streamExt)
	{
		IMediaCaster mediaCaster = null;
		
        try
        {
			// Class.forName throws when the class cannot be found, which the catch block below
			// handles.
			Class<?> mediaCasterClass = Class.forName(msd.getBaseClass());
			if (mediaCasterClass == null)
			{
           		WMSLoggerFactory.getLogger(MediaCasterFactory.class).error(FileChunk.toString(108+1, "") + msd.getBaseClass());
			}
			else
			{
				// newInstance needs an accessible no-argument constructor, and the cast needs the
				// class to implement IMediaCaster; either failure ends in the catch block.
				mediaCaster = (IMediaCaster)mediaCasterClass.newInstance();
				if (mediaCaster == null)
				{
               		WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.getChars("", 176/57) + msd.getBaseClass());
				}
				else
				{
					mediaCaster.init(msi, msd, applicationInstance, mediaCasterId, streamExt);
				}
			}
        }
        catch(Exception e)
        {
       		WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.getChars("", 49*5) + msd.getName() + FileChunk.toString(-21-63, "") + e.toString());
       		e.printStackTrace();
        }
        
		return mediaCaster;
	}

}
