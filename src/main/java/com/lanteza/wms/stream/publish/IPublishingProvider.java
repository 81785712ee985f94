/*
 * Source that feeds a Publisher. Stream calls play repeatedly until it returns false, then calls
 * close.
 */
package com.lanteza.wms.stream.publish;

public interface IPublishingProvider
{
	public boolean play(Publisher publisher);
	public boolean seek(long timecode);
	public boolean seek(long timecode, int flags);
	public long getDuration();
	public void setDuration(long duration);
	public void setRealTimeStartTime(long realTimeStartTime);
	public void close();
}
