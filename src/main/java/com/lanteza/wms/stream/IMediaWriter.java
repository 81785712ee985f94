/*
 * Writer fed with packets as seven parallel lists, plus newFile and lastWrite flags. Metadata goes
 * in through putMetaData, and getDuration reports a duration.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFData;

import java.util.List;

public interface IMediaWriter
{
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem);
	public void setParent(IMediaStream parent);
	public void writePackets(List buffers, List types, List metaBuffers, List timecodes, List flags, List sizes, List extras, boolean newFile, boolean lastWrite);
	public void putMetaData(String key, AMFData value);
	public void setVersionFile(boolean versionFile);
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame);
	public long getDuration();
}
