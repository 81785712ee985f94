/*
 * Describes a native parameter with a variable name, group, description and native type, and makes
 * value objects from that description.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderNativeParameterHolder extends TranscoderNativeParameterValue
{
	public String variableName = null;
	public String groupName = null;
	public String description = null;
	public String nativeType = null;

	public TranscoderNativeParameterValue toParamValue(String value)
	{
		// null input gives null. Otherwise the setting index, data type and array length are
		// copied and the value is trimmed, e.g. " 30 " becomes "30".
		if (value == null)
			return null;
		TranscoderNativeParameterValue paramValue = new TranscoderNativeParameterValue();
		paramValue.settingIndex = settingIndex;
		paramValue.dataType = dataType;
		paramValue.dataArrLength = dataArrLength;
		paramValue.value = value.trim();
		return paramValue;
	}

	public String dataTypeToString()
	{
		return nativeType;
	}

	public String valueToString()
	{
		return value;
	}

	public String getVariableName()
	{
		return variableName;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public String getDescription()
	{
		return description;
	}
}
