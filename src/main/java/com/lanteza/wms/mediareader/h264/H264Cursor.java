/*
 * Each track keeps its own sample index and at-end flag. After every move or set, updateCurrent
 * picks the track whose next sample has the smallest order key (the largest when stepping
 * backwards) and parks that track's QTMediaCursor on it. The getters for file location, size, time
 * and key frame then read that cursor and never advance it. An absent track counts as empty and at
 * its end. When every track is at its end, currentType is -1 and the getters return their no-track
 * defaults.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

// Interleaves the samples of the video, audio and data tracks of an MP4 file.
// cursorType 1 orders the samples by their place in the file, any other value by their time.
// The current sample is the one of the current type; the other tracks hold the next sample they will give.
public class H264Cursor
{
	/**
	 * The values getCurrentType reports, and the ones currentTrack and getSample switch on.
	 */
	public static final int TYPE_AUDIO = 8;
	public static final int TYPE_VIDEO = 9;
	public static final int TYPE_DATA = 18;

	/**
	 * Any value other than 1, including this default, orders samples by time in milliseconds.
	 */
	private int cursorType = 2;
	private QTMediaCursor video = null;
	private QTMediaCursor audio = null;
	private QTMediaCursor data = null;

	/**
	 * Index of the sample each track gives next, starting at 0 and kept even after the track
	 * reaches its end.
	 */
	private long videoSample = 0;
	private long audioSample = 0;
	private long dataSample = 0;
	/**
	 * Start true, and the constructor clears them only for tracks that have a sample 0.
	 */
	private boolean videoAtEnd = true;
	private boolean audioAtEnd = true;
	private boolean dataAtEnd = true;
	/**
	 * Set by the last step direction. It flips the comparison in updateCurrent and the sentinel
	 * key a track gets when its cursor cannot move.
	 */
	private boolean reverse = false;

	/**
	 * -1 when no track has a sample left; otherwise one of the TYPE_ constants.
	 */
	private int currentType = -1;

	public H264Cursor(QTAtomtrak videoTrack, QTAtomtrak audioTrack, QTAtomtrak dataTrack)
	{
		this(videoTrack, audioTrack, dataTrack, 2);
	}

	public H264Cursor(QTAtomtrak videoTrack, QTAtomtrak audioTrack, QTAtomtrak dataTrack, int cursorType)
	{
		this.cursorType = cursorType;
		if (videoTrack != null)
			video = new QTMediaCursor(videoTrack);
		if (audioTrack != null)
			audio = new QTMediaCursor(audioTrack);
		if (dataTrack != null)
			data = new QTMediaCursor(dataTrack);
		// A missing or empty track fails valid(.., 0) and is at its end from the start.
		videoAtEnd = !valid(video, 0);
		audioAtEnd = !valid(audio, 0);
		dataAtEnd = !valid(data, 0);
		updateCurrent();
	}

	/**
	 * A null track is invalid for every index.
	 */
	private static boolean valid(QTMediaCursor track, long sample)
	{
		return track != null && track.isValidSample(sample);
	}

	private static long count(QTMediaCursor track)
	{
		return track == null ? 0 : track.getSampleCount();
	}

	// the key by which the next sample of a track is ordered
	private long orderKey(QTMediaCursor track, long sample)
	{
		// Moving the track's cursor is a side effect of computing the key. A track that cannot
		// move gets the key that always loses: Long.MAX_VALUE going forward, Long.MIN_VALUE going
		// backward.
		if (!track.moveToSample(sample))
			return reverse ? Long.MIN_VALUE : Long.MAX_VALUE;
		// Type 1 orders by file offset, so samples come in the order they lie in the file.
		if (cursorType == 1)
			return track.getFileLoc();
		return track.timecodeToTimeMillis(track.getTimecode());
	}

	private void updateCurrent()
	{
		currentType = -1;
		long best = 0;
		if (!videoAtEnd)
		{
			best = orderKey(video, videoSample);
			currentType = TYPE_VIDEO;
		}
		if (!audioAtEnd)
		{
			long key = orderKey(audio, audioSample);
			// The comparison is strict, so ties go to the track checked first: video over audio
			// over data. For example, with video at 1000 ms and audio at 980 ms, audio is current
			// going forward; stepping backward with the same keys picks video.
			if (currentType < 0 || (reverse ? key > best : key < best))
			{
				best = key;
				currentType = TYPE_AUDIO;
			}
		}
		if (!dataAtEnd)
		{
			long key = orderKey(data, dataSample);
			if (currentType < 0 || (reverse ? key > best : key < best))
			{
				best = key;
				currentType = TYPE_DATA;
			}
		}
		// Positions the winner's cursor on its sample so the per-sample getters read that sample.
		QTMediaCursor track = currentTrack();
		if (track != null)
			track.moveToSample(getSample());
	}

	private QTMediaCursor currentTrack()
	{
		switch (currentType)
		{
			case TYPE_VIDEO:
				return video;
			case TYPE_AUDIO:
				return audio;
			case TYPE_DATA:
				return data;
		}
		// null when no track is current.
		return null;
	}

	/**
	 * Drops the track cursors and marks every track at its end, so counts become 0 and the getters
	 * return their defaults. The sample indexes are left as they were.
	 */
	public void close()
	{
		video = null;
		audio = null;
		data = null;
		videoAtEnd = true;
		audioAtEnd = true;
		dataAtEnd = true;
		currentType = -1;
	}

	public boolean containsVideo()
	{
		return count(video) > 0;
	}

	public boolean containsAudio()
	{
		return count(audio) > 0;
	}

	public boolean containsData()
	{
		return count(data) > 0;
	}

	public long getVideoSampleCount()
	{
		return count(video);
	}

	public long getAudioSampleCount()
	{
		return count(audio);
	}

	public long getDataSampleCount()
	{
		return count(data);
	}

	public int getCurrentType()
	{
		return currentType;
	}

	public boolean isAtEnd()
	{
		return currentType < 0;
	}

	/**
	 * Reflects only the data track, unlike isAtEnd, which needs all three tracks at their end.
	 */
	public boolean isAtDataEnd()
	{
		return dataAtEnd;
	}

	public long getSample()
	{
		switch (currentType)
		{
			case TYPE_VIDEO:
				return videoSample;
			case TYPE_AUDIO:
				return audioSample;
			case TYPE_DATA:
				return dataSample;
		}
		// -1 when every track is at its end.
		return -1;
	}

	public long getFileLoc()
	{
		QTMediaCursor track = currentTrack();
		return track == null ? -1 : track.getFileLoc();
	}

	public long getSize()
	{
		QTMediaCursor track = currentTrack();
		return track == null ? 0 : track.getSize();
	}

	public long getSampleDesc()
	{
		QTMediaCursor track = currentTrack();
		return track == null ? 0 : track.getSampleDesc();
	}

	public boolean isKeyFrame()
	{
		QTMediaCursor track = currentTrack();
		return track != null && track.isKeyFrame();
	}

	public long getTimeMillis()
	{
		QTMediaCursor track = currentTrack();
		return track == null ? 0 : track.timecodeToTimeMillis(track.getTimecode());
	}

	public long getTimeScaled(long scale)
	{
		QTMediaCursor track = currentTrack();
		return track == null ? 0 : track.timecodeToTimeScaled(track.getTimecode(), scale);
	}

	public int getCTTSMillis()
	{
		QTMediaCursor track = currentTrack();
		// The current sample's composition offset, converted like a timecode to milliseconds and
		// narrowed to int.
		return track == null ? 0 : (int)track.timecodeToTimeMillis(track.getCTTS());
	}

	public void moveNextSample()
	{
		// Only the current track advances, while the others keep the sample they give next. For
		// example, with audio current at index 7, audio moves to 8 and the next key comparison may
		// hand over to video. With no current track, nothing advances.
		reverse = false;
		switch (currentType)
		{
			case TYPE_VIDEO:
				videoSample++;
				videoAtEnd = !valid(video, videoSample);
				break;
			case TYPE_AUDIO:
				audioSample++;
				audioAtEnd = !valid(audio, audioSample);
				break;
			case TYPE_DATA:
				dataSample++;
				dataAtEnd = !valid(data, dataSample);
				break;
		}
		updateCurrent();
	}

	public void movePrevSample()
	{
		// Steps only the current track back one index. A track whose new index is not valid is
		// marked at its end and drops out of the comparison.
		reverse = true;
		switch (currentType)
		{
			case TYPE_VIDEO:
				videoSample--;
				videoAtEnd = !valid(video, videoSample);
				break;
			case TYPE_AUDIO:
				audioSample--;
				audioAtEnd = !valid(audio, audioSample);
				break;
			case TYPE_DATA:
				dataSample--;
				dataAtEnd = !valid(data, dataSample);
				break;
		}
		updateCurrent();
	}

	public long getVideoSample()
	{
		return videoSample;
	}

	public long getAudioSample()
	{
		return audioSample;
	}

	public long getDataSample()
	{
		return dataSample;
	}

	/**
	 * Sets the index, recomputes the at-end flag from it and picks the current track again. The
	 * step direction stays as it was.
	 */
	public void setVideoSample(long sample)
	{
		videoSample = sample;
		videoAtEnd = !valid(video, sample);
		updateCurrent();
	}

	public void setAudioSample(long sample)
	{
		audioSample = sample;
		audioAtEnd = !valid(audio, sample);
		updateCurrent();
	}

	public void setDataSample(long sample)
	{
		dataSample = sample;
		dataAtEnd = !valid(data, sample);
		updateCurrent();
	}

	/**
	 * Forces the data track out of the comparison whatever its index; resetDataAtEnd undoes this
	 * by recomputing the flag from the index.
	 */
	public void setDataAtEnd()
	{
		dataAtEnd = true;
		updateCurrent();
	}

	public void resetVideoAtEnd()
	{
		videoAtEnd = !valid(video, videoSample);
		updateCurrent();
	}

	public void resetAudioAtEnd()
	{
		audioAtEnd = !valid(audio, audioSample);
		updateCurrent();
	}

	public void resetDataAtEnd()
	{
		dataAtEnd = !valid(data, dataSample);
		updateCurrent();
	}

	/**
	 * Checks any index without moving a cursor or changing the current track.
	 */
	public boolean getAudioSampleValid(long sample)
	{
		return valid(audio, sample);
	}

	public boolean getDataSampleValid(long sample)
	{
		return valid(data, sample);
	}

	/**
	 * Snapshots the indexes and at-end flags only; the step direction and cursorType are not
	 * saved.
	 */
	public H264CursorPosition getCurrentPosition()
	{
		H264CursorPosition position = new H264CursorPosition();
		position.videoSample = videoSample;
		position.audioSample = audioSample;
		position.dataSample = dataSample;
		position.videoAtEnd = videoAtEnd;
		position.audioAtEnd = audioAtEnd;
		position.dataAtEnd = dataAtEnd;
		return position;
	}

	/**
	 * A null position is ignored. A saved at-end flag stays set, and an index no longer valid for
	 * its track is also treated as at end. Stepping direction becomes forward.
	 */
	public void setCurrentPosition(H264CursorPosition position)
	{
		if (position == null)
			return;
		reverse = false;
		videoSample = position.videoSample;
		audioSample = position.audioSample;
		dataSample = position.dataSample;
		videoAtEnd = position.videoAtEnd || !valid(video, videoSample);
		audioAtEnd = position.audioAtEnd || !valid(audio, audioSample);
		dataAtEnd = position.dataAtEnd || !valid(data, dataSample);
		updateCurrent();
	}

	public long videoFindKeySample(long sample, int mode)
	{
		// mode is passed unchanged to the video cursor. Returns -1 when there is no video track.
		return video == null ? -1 : video.findKeySample(sample, mode);
	}

	public int getVideoKeyFrameCount()
	{
		return video == null ? 0 : video.getKeyFrameCount();
	}

	public long getVideoKeyFrameSample(int index)
	{
		return video == null ? -1 : video.getKeyFrameSample(index);
	}

	public long getAudioTimescale()
	{
		return audio == null ? 0 : audio.getTimescale();
	}

	public long videoGetTotalTrackSize()
	{
		return video == null ? 0 : video.getTotalTrackSize();
	}

	public long audioGetTotalTrackSize()
	{
		return audio == null ? 0 : audio.getTotalTrackSize();
	}

	/**
	 * The conversions below return 0 without their track, except timecode-to-sample lookups, which
	 * return -1.
	 */
	public long videoSampleToTimecode(long sample)
	{
		return video == null ? 0 : video.sampleToTimecode(sample);
	}

	public long videoTimecodeToSample(long timecode)
	{
		return video == null ? -1 : video.timecodeToSample(timecode);
	}

	public long videoTimecodeToTimeMillis(long timecode)
	{
		return video == null ? 0 : video.timecodeToTimeMillis(timecode);
	}

	public long videoTimeMillisToTimecode(long timeMillis)
	{
		return video == null ? 0 : video.timeMillisToTimecode(timeMillis);
	}

	public long audioSampleToTimecode(long sample)
	{
		return audio == null ? 0 : audio.sampleToTimecode(sample);
	}

	public long audioTimecodeToSample(long timecode)
	{
		return audio == null ? -1 : audio.timecodeToSample(timecode);
	}

	public long audioTimecodeToTimeMillis(long timecode)
	{
		return audio == null ? 0 : audio.timecodeToTimeMillis(timecode);
	}

	public long audioTimeMillisToTimecode(long timeMillis)
	{
		return audio == null ? 0 : audio.timeMillisToTimecode(timeMillis);
	}

	public long dataSampleToTimecode(long sample)
	{
		return data == null ? 0 : data.sampleToTimecode(sample);
	}

	public long dataTimecodeToSample(long timecode)
	{
		return data == null ? -1 : data.timecodeToSample(timecode);
	}

	public long dataTimecodeToTimeMillis(long timecode)
	{
		return data == null ? 0 : data.timecodeToTimeMillis(timecode);
	}

	public long dataTimeMillisToTimecode(long timeMillis)
	{
		return data == null ? 0 : data.timeMillisToTimecode(timeMillis);
	}
}
