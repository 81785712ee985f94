/*
 * Public-field record in which playStart defaults to 0, playLen to -1 and playTransition to 0
 * unless set.
 */
package com.lanteza.wms.stream.mediacaster;

/**
 * A stream name mapped to the name of its media caster, with the play request it came from.
 */
public class MediaCasterMappedName
{
	public String name = null;
	public String oldName = null;
	public String ext = null;
	public String queryStr = null;
	public double playStart = 0;
	public double playLen = -1;
	public int playTransition = 0;
}
