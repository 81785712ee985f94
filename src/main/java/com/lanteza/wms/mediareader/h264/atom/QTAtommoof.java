/*
 * getFragmentTrakData creates per-track data on first request, and the LinkedHashMap keeps tracks
 * in that first-request order. setMdatFileOffset affects only tracks whose doFileoffset flag is
 * set when it runs, adding the offset to that track's entry in the media container.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

// movie fragment box: the track fragments it holds, by track id
public class QTAtommoof extends QTAtom
{
	private long moofFileOffset = 0;
	private Map<Integer, QTFragmentMfhdData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentMfhdData>();

	public QTAtommoof(QTAtom copy)
	{
		super(copy);
	}

	public long getMoofFileOffset()
	{
		return moofFileOffset;
	}

	public void setMoofFileOffset(long moofFileOffset)
	{
		this.moofFileOffset = moofFileOffset;
	}

	public QTFragmentMfhdData getFragmentTrakData(int trackId)
	{
		QTFragmentMfhdData data = fragmentTrakData.get(Integer.valueOf(trackId));
		if (data == null)
		{
			data = new QTFragmentMfhdData(trackId);
			fragmentTrakData.put(Integer.valueOf(trackId), data);
		}
		return data;
	}

	// track runs that gave no data offset start at the beginning of the media data box
	public void setMdatFileOffset(long mdatFileOffset, QTMediaContainer mediaContainer)
	{
		for (QTFragmentMfhdData data : fragmentTrakData.values())
		{
			if (data.doFileoffset)
			{
				mediaContainer.getFragmentTrakData(data.trakId).addChunkFileOffset(mdatFileOffset);
				// Cleared so a later call does not add the same offset to this track again.
				data.doFileoffset = false;
			}
		}
	}
}
