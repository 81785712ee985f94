/*
 * Creates a playlist parser from a fully qualified class name by reflection. When the class can't
 * be loaded, instantiated or cast, it logs the class name and the error and returns null instead
 * of throwing.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class PlaylistParserFactory
{	
	
	static public PlaylistParser getInstance(String parserClassPath)
	{
		
		PlaylistParser parser = null;
		try 
		{
			@SuppressWarnings("rawtypes")
			Class playlistParserClass = Class.forName(parserClassPath);
		
			if (playlistParserClass == null)
                WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(Base64.getChars("", 58 - 41) + parserClassPath);
			else
			{
				// newInstance needs an accessible no-argument constructor; a class that is not a
				// PlaylistParser fails the cast, and the catch below turns that into a null
				// result.
				parser = (PlaylistParser)playlistParserClass.newInstance();
				if (parser == null)
					WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(Base64.getChars("", -9 - -40) + parserClassPath);
			}			
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(FileChunk.toString(116 - 48, "") + parserClassPath + FileChunk.toString(39 - -6, "") + e.toString());
			e.printStackTrace();
		}

		
		return parser;
	}
}
