/*
 * A HashMap keyed by name. getMediaCasterDefs returns the map itself, so changes made through it
 * are what later lookups see.
 */
package com.lanteza.wms.mediacaster;

import java.util.HashMap;
import java.util.Map;

/**
 * The media caster definitions of a virtual host by name.
 */
public class MediaCasterList
{
	private Map<String, MediaCasterItem> mediaCasterDefs = new HashMap<String, MediaCasterItem>();

	public Map<String, MediaCasterItem> getMediaCasterDefs()
	{
		return mediaCasterDefs;
	}

	public MediaCasterItem getMediaCasterDef(String name)
	{
		// A null name yields null without touching the map.
		if (name == null)
			return null;
		return mediaCasterDefs.get(name);
	}
}
