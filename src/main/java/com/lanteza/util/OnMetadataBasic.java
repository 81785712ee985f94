/*
 * Two public data rate fields, both starting at 0.0.
 */
package com.lanteza.util;

public class OnMetadataBasic
{
	public double audiodatarate = 0.0;
	public double videodatarate = 0.0;
}
