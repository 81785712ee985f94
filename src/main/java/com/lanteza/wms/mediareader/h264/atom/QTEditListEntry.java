/*
 * Holds one edit-list entry as a track duration, a media start time and a playback rate, exposed
 * both as public fields and through getters and setters.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTEditListEntry
{
    public long trackDuration = 0;
    public int mediaTime = 0;
    public double mediaRate = 0;

    public long getTrackDuration()
    {
        return trackDuration;
    }

    public void setTrackDuration(long trackDuration)
    {
        this.trackDuration = trackDuration;
    }

    /**
     * Joins fixed labels with the three fields in the order duration, media time, rate, for
     * logging.
     */
    public String toString()
    {
        return FileChunk.toString(-55 - 1, "") + trackDuration + Base64.getChars("", 218 / 32) + mediaTime + Base64.getChars("", -32 - 48) + mediaRate + "";
    }

    public int getMediaTime()
    {
        return mediaTime;
    }

    public void setMediaTime(int mediaTime)
    {
        this.mediaTime = mediaTime;
    }

    public double getMediaRate()
    {
        return mediaRate;
    }

    public void setMediaRate(double mediaRate)
    {
        this.mediaRate = mediaRate;
    }
}
