/*
 * Holds five boolean flags for a stream store's recording and playback status and converts them to
 * and from a two-byte form. serialize writes a format byte of 1, then one byte with the flags
 * packed into bits 0 to 4 in the order recording, recordingPaused, live, canRecord, canPlay;
 * deserialize reads them back using the same layout. Both directions log and swallow exceptions,
 * so a failed deserialize returns null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrStreamStoreState
{
	private static final Class<DvrStreamStoreState> loggerClass = DvrStreamStoreState.class;
	
	private boolean recording;
	private boolean recordingPaused;
	private boolean live;
	private boolean canRecord;
	private boolean canPlay;	
	
	public DvrStreamStoreState(boolean recording, boolean recordingPaused, boolean live, boolean canRecord, boolean canPlay)
	{
		this.recording = recording;
		this.recordingPaused = recordingPaused;
		this.live = live;
		this.canRecord = canRecord;
		this.canPlay = canPlay;
	}

	/**
	 * isCanRecord and canRecord return the same field, as do isCanPlay and canPlay.
	 */
	public boolean isCanRecord()
	{
		return canRecord;
	}

	public void setCanRecord(boolean canRecord)
	{
		this.canRecord = canRecord;
	}

	public boolean isCanPlay()
	{
		return canPlay;
	}

	public void setCanPlay(boolean canPlay)
	{
		this.canPlay = canPlay;
	}

	public void setRecording(boolean recording)
	{
		this.recording = recording;
	}

	public void setRecordingPaused(boolean recordingPaused)
	{
		this.recordingPaused = recordingPaused;
	}

	public void setLive(boolean live)
	{
		this.live = live;
	}

	public boolean isRecording()
	{
		return recording;
	}

	public boolean isRecordingPaused()
	{
		return recordingPaused;
	}

	public boolean isLive()
	{
		return live;
	}
	
	public boolean canRecord()
	{
		return canRecord;
	}
	
	public boolean canPlay()
	{
		return canPlay;
	}
	

	// Serialization

	public byte[] serialize()
	{
		ByteArrayOutputStream ba = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(ba);
		serialize(out);
		return ba.toByteArray();
	}
	
	public void serialize(DataOutputStream out)
	{
		try
		{
			out.writeByte(1);
			// Each flag adds its bit value; for example, recording and live true with the rest
			// false gives 1 + 4 = 5.
			out.writeByte((byte)((recording?1:0)+(recordingPaused?2:0)+(live?4:0)+(canRecord?8:0)+(canPlay?16:0)));
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars("", -24 - -51)+ex.toString());
			ex.printStackTrace();
		}
	}
	
	public static DvrStreamStoreState deserialize(byte[] _bytes)
	{
		// ByteBuffer.wrap starts reading at index 0, so the array must begin with the format byte.
		return deserialize(ByteBuffer.wrap(_bytes));
	}
	
	public static DvrStreamStoreState deserialize(ByteBuffer bb)
	{
		DvrStreamStoreState state = null;
		
		try
		{
			// skip the format version byte
			bb.get();
			
			// save space by storing a few booleans in one byte
			byte flags = bb.get();
			
			// These masks must stay in step with the bit values used in serialize; bits 5 to 7 are
			// ignored.
			boolean recording = (flags & 0x01) !=0;
			boolean recordingPaused = (flags & 0x02) !=0;
			boolean live = (flags & 0x04) !=0;
			boolean canRecord = (flags & 0x08) !=0;
			boolean canPlay = (flags & 0x10) !=0;
			
			state = new DvrStreamStoreState(recording, recordingPaused, live, canRecord, canPlay);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.toString(23 - -21, "")+ex.toString());
			ex.printStackTrace();
		}

		// Null when the buffer holds fewer than two bytes, because get throws
		// BufferUnderflowException and the catch swallows it.
		return state;	
	}
	
	public String toString()
	{
		return String.format(Base64.getChars("", 773 / 125), recording, recordingPaused, live, canRecord, canPlay);
	}
}
