/*
 * Stands for a whole MP4 file as the root atom, holding its moov box and, for fragmented files,
 * one QTFragmentTrakData per track id. The parser fetches the gatherer for a track with
 * getFragmentTrakData while reading fragments. flush then writes the gathered samples into each
 * track's sample table. It does nothing without a moov, and it writes only what was gathered
 * before the call.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

// an MP4 file: its movie box and, for a fragmented file, the samples its movie fragments give each track
public class QTMediaContainer extends QTAtom
{
	private QTAtommoov moovAtom = null;
	private boolean fragmented = false;
	/**
	 * LinkedHashMap keeps tracks in the order they were first asked for, so flush visits them in
	 * that order.
	 */
	private Map<Integer, QTFragmentTrakData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentTrakData>();

	public QTMediaContainer(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoov getMoovAtom()
	{
		return moovAtom;
	}

	public void setMoovAtom(QTAtommoov moovAtom)
	{
		this.moovAtom = moovAtom;
	}

	public void setFragmented(boolean fragmented)
	{
		this.fragmented = fragmented;
	}

	/**
	 * Never returns null: an unknown track id gets a new, empty gatherer stored under that id.
	 */
	public QTFragmentTrakData getFragmentTrakData(int trackId)
	{
		QTFragmentTrakData data = fragmentTrakData.get(Integer.valueOf(trackId));
		if (data == null)
		{
			data = new QTFragmentTrakData(trackId);
			fragmentTrakData.put(Integer.valueOf(trackId), data);
		}
		return data;
	}

	// hands the samples of the movie fragments to the sample tables of their tracks
	public void flush()
	{
		// Files not marked fragmented, or with no moov set, keep their sample tables untouched.
		if (!fragmented || moovAtom == null)
			return;
		for (QTFragmentTrakData data : fragmentTrakData.values())
		{
			QTAtomtrak trak = moovAtom.getTrackById(data.getTrackId());
			// Fragment samples for a track id that has no trak, media or media info in moov are
			// skipped without error.
			if (trak == null || trak.getMdiaAtom() == null || trak.getMdiaAtom().getMinfAtom() == null)
				continue;
			data.flush(trak.getMdiaAtom().getMinfAtom().getStblAtom());
		}
	}
}
