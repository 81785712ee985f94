/*
 * Settings holder for a native VOD video transcode; codec and GPU ID start at -1, the other
 * numbers at 0 and the header at null.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderNativeVODTranscoderSettings
{
	public int videoCodec = -1;
	public int videoImplementation = 0;
	public int videoGPUID = -1;
	public int videoProfile = 0;
	public int videoFitMode = 0;
	public int videoWidth = 0;
	public int videoHeight = 0;
	public int videoBitrate = 0;
	public byte[] videoHeader = null;
}
