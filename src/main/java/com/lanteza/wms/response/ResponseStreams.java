/*
 * Holds the set of streams with media pending for one client's response. output() takes a snapshot
 * of the set, lets each stream's player write audio, video and data into the response buffer, and
 * adds the player's counts to the client's statistics. It then removes only the streams it
 * handled. A buffer that implements IMediaStreamOutputControl is told when the whole pass and each
 * stream's play begin and end.
 */
package com.lanteza.wms.response;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The playing streams that have media to send in the current response.
 */
public class ResponseStreams
{
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();

	public synchronized void addStreamResponse(IMediaStream stream)
	{
		// Each stream is listed once, however often it is added.
		if (!this.streams.contains(stream))
			this.streams.add(stream);
	}

	public synchronized boolean isPending()
	{
		return this.streams.size() > 0;
	}

	public synchronized int size()
	{
		return this.streams.size();
	}

	/**
	 * Lets each stream's player write its packets; returns the number of bytes written.
	 */
	public int output(IFasterByteArrayOutputStream outStream, Client client)
	{
		// the response buffers are output streams
		OutputStream out = (OutputStream)outStream;
		List<IMediaStream> toSend = null;
		synchronized (this)
		{
			// The copy lets players run without holding the lock; streams added meanwhile stay for
			// the next call.
			toSend = new ArrayList<IMediaStream>(this.streams);
		}

		IMediaStreamOutputControl outputControl = null;
		if (out instanceof IMediaStreamOutputControl)
			outputControl = (IMediaStreamOutputControl)out;

		int count = 0;
		if (outputControl != null)
			outputControl.startResponseStreams(client, this);
		for (Iterator<IMediaStream> iter = toSend.iterator(); iter.hasNext();)
		{
			IMediaStream stream = iter.next();
			IMediaStreamPlay player = stream.getPlayer();
			// A stream without a player is skipped but is still removed at the end.
			if (player == null)
				continue;

			// audio, video and data bytes and messages, then dropped bytes and messages
			long[] counts = new long[8];
			if (outputControl != null)
				outputControl.startStreamPlay(stream);
			count += player.play(out, client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), counts);
			if (outputControl != null)
				outputControl.stopStreamPlay(stream);
			// Even indexes are byte counts and odd indexes are message counts, summed over audio,
			// video and data; loss is reported only when dropped messages are counted.
			client.incrementMediaOutBytes(counts[0] + counts[2] + counts[4], counts[1] + counts[3] + counts[5]);
			if (counts[7] > 0)
				client.incrementMediaLossBytes(counts[6], counts[7]);
		}
		if (outputControl != null)
			outputControl.stopResponseStreams(client, this);

		synchronized (this)
		{
			// Only the streams in the snapshot are removed.
			this.streams.removeAll(toSend);
		}
		return count;
	}
}
