/*
 * Tracks the progress of MINA writes for one RTP response. getPendingTracker creates the tracker
 * for the response being sent. Each write queued while that tracker exists is counted into it and
 * mapped by write id. Bytes sent are then subtracted, and when a tracker's last packet completes,
 * its completion time is stamped. onResponseWriteStop ends counting for the current response, and
 * unhook drops all state. Every method synchronizes on the listener.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;

public class RTPWriteListener implements IWriteListener, IResponseListener
{
	private RTPSession session = null;
	private RTPResponseTracker pendingTracker = null;
	private RTPResponseTracker lastTracker = null;
	private Map<Long, RTPResponseTracker> writeTrackers = new HashMap<Long, RTPResponseTracker>();
	private boolean enabled = false;

	public RTPWriteListener(RTPSession session)
	{
		this.session = session;
	}

	public synchronized void unhook()
	{
		session = null;
		pendingTracker = null;
		lastTracker = null;
		writeTrackers.clear();
	}

	/**
	 * Writes queued with no pending tracker are not tracked. A message that is not a ByteBuffer is
	 * counted as a packet of size 0 after a warning. The send time is stamped only when the value
	 * returned by incTotalSize equals the size just added; for example, the first 1400-byte write
	 * into a fresh tracker returns 1400.
	 */
	public synchronized void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		if (pendingTracker == null)
			return;

		boolean increment = true;
		int size = 0;
		Object message = writeRequest.getMessage();

		if (message instanceof ByteBuffer)
			size = ((ByteBuffer) message).limit();
		else
			WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(113 + 123, ""));

		if (increment)
		{
			long remaining = pendingTracker.incTotalSize(size);
			pendingTracker.incPacketCount();
			if (remaining == size)
				pendingTracker.setSendTime(System.currentTimeMillis());

			writeTrackers.put(new Long(writeRequest.getWriteId()), pendingTracker);
		}
	}

	/**
	 * Negative write ids are ignored; lastTracker follows whichever tracker most recently had
	 * bytes sent.
	 */
	public synchronized void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long bytesSent)
	{
		long writeId = writeRequest.getWriteId();
		if (writeId < 0)
			return;

		RTPResponseTracker writeTracker = writeTrackers.get(new Long(writeId));
		if (writeTracker != null)
		{
			writeTracker.decRemaingSize(bytesSent);
			lastTracker = writeTracker;
		}
	}

	/**
	 * Removes the write's mapping. When the tracker's packet count reaches 0, whatever
	 * getRemaining still reports is subtracted before the completion time is set.
	 */
	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		long writeId = writeRequest.getWriteId();
		if (writeId < 0)
			return;

		RTPResponseTracker writeTracker = writeTrackers.remove(new Long(writeId));

		if (writeTracker != null)
		{
			writeTracker.decPacketCount();

			if (writeTracker.getPacketCount() == 0)
			{
				long remaining = writeTracker.getRemaining();
				if (remaining != 0L)
				{
					writeTracker.decRemaingSize(remaining);
				}

				writeTracker.setCompleteTime(System.currentTimeMillis());
			}
		}
	}

	public synchronized void onResponseWriteStart(RtmpResponseMessage rtmpResponse)
	{
	}

	public synchronized void onResponseWriteStop(RtmpResponseMessage rtmpResponse)
	{
		pendingTracker = null;
	}

	public synchronized RTPResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	/**
	 * Created lazily; repeated calls return the same tracker until onResponseWriteStop or unhook
	 * clears it.
	 */
	public synchronized RTPResponseTracker getPendingTracker()
	{
		if (pendingTracker == null)
			pendingTracker = new RTPResponseTracker();
		return pendingTracker;
	}
}
