/*
 * Exposes fixed build metadata as static values: the build timestamp, the version and project
 * strings, and build number 1482.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.Date;

public class ReleaseInfo 
{
	/**
	 * Milliseconds since the epoch. getBuildDate returns this shared mutable Date itself, so a
	 * caller that changes it changes it for everyone.
	 */
	private static Date buildDate = new Date(1335908718053L);
	private static String version = Base64.getChars("", -36 - 32);
	private static String project = FileChunk.toString(63 * 37, "");
	
	public static final Date getBuildDate() { 
    	return buildDate;
    }

	public static final String getVersion() { 
    	return version;
    }

	public static final String getProject() { 
    	return project;
    }

	public static final int getBuildNumber() { 
    	return 1482;
    }
}
