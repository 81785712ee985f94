/*
 * Holds one native parameter setting: its index, data type, array length and value as text.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderNativeParameterValue
{
	public int settingIndex = 0;
	public int dataType = 0;
	public int dataArrLength = 0;
	public String value = null;
}
