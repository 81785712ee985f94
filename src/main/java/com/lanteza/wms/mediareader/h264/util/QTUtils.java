/*
 * Parses a tree of size-and-type atoms from a random-access reader into QTAtom objects, building a
 * media container that holds track, sample-table and fragment data. parseQTMediaContainer is the
 * entry point: it reads headers with readAtomHeader and passes container atoms down through
 * parseAtommoov, parseAtomtrak, parseAtommdia, parseAtomminf and parseAtomstbl. parseAtommoof and
 * parseAtomtraf append fragment runs to per-track data kept on the container. All parsers share
 * the reader's file pointer: each is entered just after an atom header and must leave the pointer
 * at the end of that atom's data, which most do by seeking back to a saved position and skipping
 * getDataSize bytes. A QTParseContext is passed through to filter tracks, hand out track indexes
 * and supply an optional index reader and buffer size for large tables.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntBuffer;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongBuffer;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtomedts;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommfhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoof;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomsinf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtkhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtraf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTAtomudta;
import com.lanteza.wms.mediareader.h264.atom.QTEditListEntry;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentMfhdData;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;

import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Holds only static helpers; parse state lives in the reader position, the returned atom objects
 * and the QTParseContext, never in instance fields.
 */
public class QTUtils
{
	public static final boolean debug = false;

	/**
	 * Length in bytes of the key identifier that parseAtomtraf reads from a fragment protection
	 * box when that box carries its own key data.
	 */
	public static final int PLAYREADY_KEYIDSIZE = 16;

	/**
	 * Compared with Arrays.equals against the identifier read from the nested protection child in
	 * parseAtomsinf; a match makes that method read algorithm ID, IV size and key ID for the
	 * track.
	 */
	public static final byte[] UUID_TRACKBOX = new byte[] {};

	/**
	 * Compared against the identifier read after a protection box header in parseAtomtraf; only a
	 * match turns the box into a PlayReadySampleIndex.
	 */
	public static final byte[] UUID_FRAGBOX = new byte[] {};

	/**
	 * Compared against the identifier read from a protection header inside parseAtommoov; a match
	 * produces the PlayReadyMediaInfo set on the result.
	 */
	public static final byte[] UUID_PROTECTIONBOX = new byte[] {};

	/**
	 * Moves the pointer forward with an absolute seek instead of reading, so skipping a large
	 * payload costs no I/O; a negative count moves backwards. An exception from seek is printed to
	 * standard output and not rethrown, so the caller carries on from wherever the pointer was
	 * left.
	 */
	public static void skipBytesLong(IRandomAccessReader raf, long byteCount)
	{
		try
		{
			raf.seek(raf.getFilePointer() + byteCount);
		}
		catch (Exception e)
		{
			System.out.println(Base64.getChars("", 13 * 31) + e.toString());
		}
	}

	/**
	 * Same absolute-seek skip as the reader overload, for a plain RandomAccessFile, with the same
	 * print-and-continue handling of exceptions.
	 */
	public static void skipBytesLong(RandomAccessFile raf, long byteCount)
	{
		try
		{
			raf.seek(raf.getFilePointer() + byteCount);
		}
		catch (Exception e)
		{
			System.out.println(Base64.getChars("", 51 * 47) + e.toString());
		}
	}

	/**
	 * Reads one atom header at the current position and returns a QTAtom holding the header's
	 * start position, the atom's total size and the number of header bytes consumed. The pointer
	 * is left on the first data byte. A size of 0 is returned as is; each caller's loop rejects
	 * non-positive sizes after handling the atom.
	 */
	public static QTAtom readAtomHeader(IRandomAccessReader raf) throws Exception
	{
		long fp = 0;
		byte[] atomKey = null;
		QTAtom atom = null;
		try
		{
			fp = raf.getFilePointer();

			int atomPos = 0;

			// read first 32 bits
			atomKey = new byte[4];
			raf.read(atomKey,0,4);
			long atomSize = BufferUtils.byteArrayToLong(atomKey,0,4);
			atomPos += 4;

			// read the type
			raf.read(atomKey,0,4);
			atomPos += 4;
			String type = (new String(atomKey,FileChunk.toString(39 * 27, "")));

			// do size == 1 check for > 32bit atoms
			if (atomSize == 1)
			{
				// A 32-bit size of 1 signals that an 8-byte size follows, so the header grows to
				// 16 bytes. Example: size field 1 followed by an 8-byte size of 4294967400 gives a
				// QTAtom with size 4294967400 and header length 16.
				atomKey = new byte[8];
				raf.read(atomKey,0,8);
				atomSize = BufferUtils.byteArrayToLong(atomKey,0,8);
				atomPos += 8;
			}

			// fp was taken before any header byte was read, so it marks where the header starts,
			// not where the data starts.
			atom = new QTAtom(type, fp, atomSize, atomPos);

			return atom;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Same header layout as the reader overload, but readFully throws EOFException on a short read
	 * instead of leaving the buffer partly filled.
	 */
	public static QTAtom readAtomHeader(RandomAccessFile raf) throws Exception
	{
		long fp = 0;
		byte[] atomKey = null;
		QTAtom atom = null;
		try
		{
			fp = raf.getFilePointer();

			int atomPos = 0;

			// read first 32 bits
			atomKey = new byte[4];
			raf.readFully(atomKey,0,4);
			long atomSize = BufferUtils.byteArrayToLong(atomKey,0,4);
			atomPos += 4;

			// read the type
			raf.readFully(atomKey,0,4);
			atomPos += 4;
			String type = (new String(atomKey,FileChunk.toString(123 + 10, "")));

			// do size == 1 check for > 32bit atoms
			if (atomSize == 1)
			{
				atomKey = new byte[8];
				raf.readFully(atomKey,0,8);
				atomSize = BufferUtils.byteArrayToLong(atomKey,0,8);
				atomPos += 8;
			}

			atom = new QTAtom(type, fp, atomSize, atomPos);

			return atom;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/*-------------------------------------------------------------------------------------------------------------
	 *	QTMediaContainer 	parseQTMediaContainer(IRandomAccessReader raf, long length, QTParseContext parseContext)
	 *-------------------------------------------------------------------------------------------------------------*/

	public static QTMediaContainer parseQTMediaContainer(IRandomAccessReader raf, long length, QTParseContext parseContext) throws Exception
	{
		// Loops over top-level atoms until length bytes from the current position are consumed.
		// The atom handed to parseAtommoov becomes the container's track tree and is required:
		// without one the method throws. Atoms handed to parseAtommoof mark the container
		// fragmented, and the payload position of the atom in the third branch is tied to a
		// fragment so its runs can be placed in the file. Every other atom is skipped by its data
		// size, and flush runs only after the whole range is read.
		QTAtom atom;
		long totalAtomSize = 0;

		QTMediaContainer mediaContainer = null;

		boolean foundMoov = false;

		boolean hasFragments = false;
		QTAtommoof moofAtom = null;
		// Payload start of the most recently seen atom of the third branch, or -1 until one has
		// been seen.
		long mdatOffset = -1;
		// Fixed at the first fragment. If a data atom came before any fragment, each fragment is
		// given the latest data position as soon as it is parsed. Otherwise each data atom is
		// given to the fragment just before it. Example: order fragment, data, fragment, data
		// attaches each data atom to its preceding fragment; order data, fragment, fragment gives
		// both fragments the one earlier position.
		boolean mdatOffsetComplete = false;

		try
		{
			mediaContainer = new QTMediaContainer(FileChunk.toString(14 - -48, ""),raf.getFilePointer(), length, 0);

			while (totalAtomSize < length)
			{
				// Fewer than 8 remaining bytes cannot hold a header, so trailing padding ends the
				// loop instead of causing a read past the range.
				if (length - totalAtomSize < 8)
					break;

				atom = readAtomHeader(raf);

				if (atom == null)
					break;

				if (atom.isType(Base64.getChars("", 117 + 77)))
				{
					QTAtommoov moovAtom = parseAtommoov(raf, atom, parseContext);
					mediaContainer.setMoovAtom(moovAtom);

					foundMoov = true;
				}
				else if (atom.isType(FileChunk.toString(27 - 3, "")))
				{
					// The container is passed in because fragment parsing appends samples to
					// per-track data kept on the container, not only on this fragment.
					moofAtom = parseAtommoof(raf, atom, parseContext, (QTMediaContainer)mediaContainer);
					if (!hasFragments)
					{
						// Evaluated only at the first fragment, so later data atoms cannot change
						// which attachment rule is used.
						mdatOffsetComplete = (mdatOffset >= 0);
					}
					hasFragments = true;
					if (mdatOffsetComplete && moofAtom != null)
						moofAtom.setMdatFileOffset(mdatOffset, (QTMediaContainer)mediaContainer);

					((QTMediaContainer)mediaContainer).setFragmented(true);

				}
				else if (atom.isType(Base64.getChars("", 72 + 47)))
				{
					// The pointer is just past this atom's header here, so the recorded value is
					// the first byte of its payload.
					mdatOffset = raf.getFilePointer();
					if (!mdatOffsetComplete && moofAtom != null)
						moofAtom.setMdatFileOffset(mdatOffset, (QTMediaContainer)mediaContainer);
					skipBytesLong(raf, atom.getDataSize());
				}
				else
				{
					skipBytesLong(raf, atom.getDataSize());
				}

				// A zero or negative size would keep the running total from moving past this atom,
				// so the parse is aborted; the atom has already been handled by the time this is
				// checked.
				long atomSize = atom.getSize();
				if (atomSize <= 0)
					throw new Exception(FileChunk.toString(802 / 212, "") + atomSize);
				totalAtomSize += atomSize;
			}

			// A range with no atom for parseAtommoov has no track tree to work from, so it is an
			// error even if every other atom parsed.
			if (!foundMoov)
			{
				throw new Exception(Base64.getChars("", 51 + 119));
			}

			mediaContainer.flush();

			return mediaContainer;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/*--------------------------------------------------------------------
	 *	QTAtomudta 	parseAtomudta(IRandomAccessReader raf, QTAtom udta, QTParseContext parseContext)
	 *--------------------------------------------------------------------*/

	public static QTAtomudta parseAtomudta(IRandomAccessReader raf, QTAtom udta, QTParseContext parseContext) throws Exception
	{
		// Scans the user-data children with its own 4-byte size and type reads, with no 8-byte
		// size form. It collects a name, a payload type with its text, and raw data blobs keyed by
		// entry type into a QTAtomudta. However far the loop reads or wherever it stops, the
		// pointer is finally reset to the data start and moved past the whole atom.
		long fp = 0;
		QTAtomudta udtaAtom = null;

		byte[] atomKey = null;
		try
		{
			udtaAtom = new QTAtomudta(udta);

			atomKey = new byte[4];
			fp = raf.getFilePointer();

			// Counts bytes consumed from the start of the user-data payload, including each
			// child's 8 header bytes.
			long udtaPos = 0;
			long udtaSize = udta.getDataSize();

			while (udtaPos < udtaSize)
			{
				raf.read(atomKey,0,4);
				udtaPos += 4;

				// A child size of 4 or less cannot cover its own header, so scanning stops here;
				// the realignment after the loop still puts the pointer past the atom.
				int hdtaSize = (int) BufferUtils.byteArrayToInt(atomKey);
				if(hdtaSize <= 4) break;
				raf.read(atomKey,0,4);
				udtaPos += 4;
				String hdtaType = (new String(atomKey,Base64.getChars("", 64 + 2)));

				if (hdtaType.equals(FileChunk.toString(216 / 42, "")))
				{
					// validate and skip the child entries
					int descPos = 0;
					// Entries of this child are only walked to check each one's size against the
					// user-data payload, then skipped; descPos counts from just after the child's
					// 8-byte header.
					while (descPos < hdtaSize - 8)
					{
						raf.read(atomKey,0,4);
						descPos += 4;

						int descSize = (int) BufferUtils.byteArrayToInt(atomKey);

						raf.read(atomKey,0,4);
						descPos += 4;
						new String(atomKey,Base64.getChars("", 992 / 201));

						// An entry bigger than the entire user-data payload is treated as corrupt
						// and ends the parse with an exception.
						if (descSize < 0 || descSize > udta.getDataSize())
							throw new Exception(Base64.getChars("", 57 - 19) + descSize + "" + udta.getDataSize());

						// The entry's 8 header bytes are already consumed, so descSize - 8 bytes
						// remain to skip.
						skipBytesLong(raf, descSize - 8);
						descPos += descSize - 8;
					}

					// Only the child's payload is added here because its 8 header bytes were
					// counted when they were read.
					udtaPos += (hdtaSize - 8);
				}
				else if (hdtaType.equals(Base64.getChars("", 57 * 51)))
				{
					// Entries in this child are split by type: one type holds a 4-byte payload
					// type, one skipped byte and a text string; every other type's payload is kept
					// as raw bytes through addHinfData.
					int entryPos = 0;
					while (entryPos < hdtaSize - 8)
					{
						raf.read(atomKey,0,4);
						entryPos += 4;

						int entrySize = (int) BufferUtils.byteArrayToInt(atomKey);

						raf.read(atomKey,0,4);
						entryPos += 4;
						String entryType = new String(atomKey,FileChunk.toString(893 / 233, ""));

						if (entrySize < 0 || entrySize > udta.getDataSize())
							throw new Exception(Base64.getChars("", 40 - -12) + entryType + FileChunk.toString(40 - 47, "") + entrySize + "" + udta.getDataSize());

						if (entryType.equals(Base64.getChars("", 11 * 59)))
						{
							raf.read(atomKey,0,4);
							entryPos += 4;
							int payloadType = (int) BufferUtils.byteArrayToInt(atomKey);
							raf.read(atomKey,0,1); // skip space
							entryPos++;
							// The text length is entrySize minus 8 header bytes, 4 payload-type
							// bytes and 1 skipped byte. Example: entrySize 30 gives a 17-byte
							// string. An entrySize below 13 makes the length negative and the
							// allocation throws.
							byte[] atomData = new byte[entrySize-13];
							raf.read(atomData,0,entrySize-13);
							entryPos += entrySize-13;
							String payloadStr = (new String(atomData,Base64.getChars("", 811 / 173)));
							udtaAtom.setPaytType(payloadType);
							udtaAtom.setPaytStr(payloadStr);
						}
						else
						{
							if (entrySize < 0 || entrySize > udta.getDataSize())
								throw new Exception(Base64.getChars("", 15 * 33) + entryType + Base64.getChars("", 113 + 30) + entrySize + "" + udta.getDataSize());

							// Everything after the entry's 8-byte header is copied and stored
							// under the entry type.
							byte[] atomData = new byte[entrySize-8];
							raf.read(atomData,0,entrySize-8);
							entryPos += entrySize-8;
							udtaAtom.addHinfData(entryType,atomData);
							if(entryType.equals(FileChunk.toString(550 / 86, "")))
							{
								BufferUtils.byteArrayToInt(atomData);
								BufferUtils.byteArrayToInt(atomData,4);
							}
							else
							{
								if(entrySize-8 == 4)
								{
									BufferUtils.byteArrayToInt(atomData);
								}
								else if(entrySize-8 == 8)
								{
									BufferUtils.byteArrayToLong(atomData,0,8);
								}
							}
						}
					}

					udtaPos += (hdtaSize - 8);
				}
				else if (hdtaType.equals(FileChunk.toString(862 / 138, "")))
				{
					// The child is checked against the user-data payload before its bytes are
					// allocated; its whole payload becomes the name string.
					if (hdtaSize > udtaSize)
						throw new Exception(Base64.getChars("", 57 - 19) + hdtaSize + "" + udta.getDataSize());

					byte[] atomData = new byte[hdtaSize - 8];
					raf.read(atomData,0,hdtaSize - 8);
					udtaPos += (hdtaSize - 8);
					udtaAtom.setName(new String(atomData,Base64.getChars("", 290 / 77)));
				}
				else
				{
					// Unrecognised children are skipped by their payload size; their header was
					// already counted.
					skipBytesLong(raf, hdtaSize - 8);
					udtaPos += (hdtaSize - 8);
				}
			}

			// Seeking back to the saved data start and skipping the full data size lands on the
			// next sibling regardless of how much the loop consumed or where it broke off.
			raf.seek(fp);
			skipBytesLong(raf, udta.getDataSize());

			return udtaAtom;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/*--------------------------------------------------------------------
	 *	QTAtommoof 	parseAtommoof(IRandomAccessReader raf, QTAtom moof, QTParseContext parseContext, QTMediaContainer mediaContainer)
	 *--------------------------------------------------------------------*/

	public static QTAtommoof parseAtommoof(IRandomAccessReader raf, QTAtom moof, QTParseContext parseContext, QTMediaContainer mediaContainer) throws Exception
	{
		// Records where the fragment's payload starts and walks its children, sending each one of
		// the first type to parseAtomtraf with this QTAtommoof as parent. Every other child,
		// including those matched by the second branch, is skipped by its data size.
		QTAtommoof result = null;

		try
		{
			result = new QTAtommoof(moof);
			// parseAtomtraf subtracts 8 from this position to get the fragment's header start when
			// a run has a data offset but no explicit base offset.
			result.setMoofFileOffset(raf.getFilePointer());
			long moofDataSize = moof.getDataSize();
			long cumulativeDataSize = 0;

			// Parse out the moof data
			while (cumulativeDataSize < moofDataSize)
			{
				QTAtom atom = readAtomHeader(raf);
				if (atom == null)
					break;

				long atomSize = atom.getSize();

				if (atom.isType(Base64.getChars("", 39 - 25)))
				{
					parseAtomtraf(raf, atom, parseContext, result, mediaContainer);
				}
				else if (atom.isType(Base64.getChars("", -54 - 17)))
				{
					skipBytesLong(raf, atom.getDataSize());
				}
				else
				{
					skipBytesLong(raf, atom.getDataSize());
				}

				// The size is added before it is checked here; either order aborts on a
				// non-positive size.
				cumulativeDataSize += atomSize;
				if (atomSize <= 0)
					throw new Exception(Base64.getChars("", 63 * 17) + atomSize);
			}

			return result;

		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/*--------------------------------------------------------------------
	 *	QTAtommfhd 	parseAtommfhd(IRandomAccessReader raf, QTAtom mfhd, QTParseContext parseContext)
	 *--------------------------------------------------------------------*/

	public static QTAtommfhd parseAtommfhd(IRandomAccessReader raf, QTAtom mfhd, QTParseContext parseContext) throws Exception
	{
		// Decodes no fields: it wraps the header in a QTAtommfhd and leaves the pointer past the
		// atom's data.
		long fp = 0;
		QTAtommfhd result = null;
		byte[] atomKey = null;

		try
		{
			result = new QTAtommfhd(mfhd);
			atomKey = new byte[4];

			fp = raf.getFilePointer();

			long mfhdSize = mfhd.getDataSize();

			raf.seek(fp);

			skipBytesLong(raf, mfhd.getDataSize());

			return result;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/*--------------------------------------------------------------------
	 *	QTAtomtraf 	parseAtomtraf(IRandomAccessReader raf, QTAtom traf, QTParseContext parseContext, QTAtommoof parentAtom, QTMediaContainer mediaContainer)
	 *--------------------------------------------------------------------*/

	public static QTAtomtraf parseAtomtraf(IRandomAccessReader raf, QTAtom traf, QTParseContext parseContext,  QTAtommoof parentAtom, QTMediaContainer mediaContainer) throws Exception
	{
		// Decodes one track fragment. The first branch's child picks the track and sets defaults.
		// Run children append per-sample durations, sizes, composition offsets, sync indexes and
		// one chunk to the container's QTFragmentTrakData for that track. The per-sample flag
		// child adds further sync indexes, and a protection box attaches a PlayReadySampleIndex to
		// the track. The child that sets defaults must come first, because mfhdData, trakData and
		// stblAtom are only assigned there.
		QTAtomtraf result = null;

		byte[] atomKey = null;

		try
		{
			result = new QTAtomtraf(traf);
			atomKey = new byte[4];

			long trafSize = traf.getDataSize();
			long cumulativeDataSize = 0;
			// mfhdData comes from this fragment and trakData from the container, so trakData's
			// sample counter runs across all fragments of the track.
			QTFragmentMfhdData mfhdData = null;
			QTFragmentTrakData trakData = null;
			QTAtomtrak trakAtom = null;
			QTAtomstbl stblAtom = null;

			// Parse out the traf data
			while (cumulativeDataSize < trafSize)
			{
				QTAtom atom = readAtomHeader(raf);
				if (atom == null)
					break;

				// fp is just past the current child's header; every decoding branch seeks back to
				// it and skips the data size, so a partly read child never shifts the next header.
				long fp = raf.getFilePointer();

				long atomSize = atom.getSize();

				if (atom.isType(FileChunk.toString(1248 / 224, "")))
				{
					raf.read(atomKey,0,4);
					// The first byte is the version and is not used; the flags are the low 24
					// bits.
					int fragmentFlags = BufferUtils.byteArrayToInt(atomKey, 1, 3);

					raf.read(atomKey,0,4);
					int trackId = BufferUtils.byteArrayToInt(atomKey, 0, 4);

					mfhdData = parentAtom.getFragmentTrakData(trackId);
					trakData = mediaContainer.getFragmentTrakData(trackId);
					// The track-wide index of this fragment's first sample, used below to number
					// sync samples and as the key for protection indexes.
					mfhdData.startSampleOffset = trakData.getCurrentSample();

					QTAtommoov moovAtom = mediaContainer.getMoovAtom();
					if (moovAtom != null)
					{
						// stblAtom is only needed by protection boxes without their own key data,
						// which then copy the track's sample-table protection values.
						trakAtom = moovAtom.getTrackById(trackId);
						if (trakAtom != null)
						{
							stblAtom = trakAtom.getMdiaAtom().getMinfAtom().getStblAtom();
						}
					}

					// Optional fields follow the track ID in this order, each present only when
					// its bit is set. Example: flags 0x000018 means a default duration and then a
					// default size follow, with no base offset or description index.
					if ((fragmentFlags & 0x001) == 0x001)
					{
						byte[] atomData8 = new byte[8];
						raf.read(atomData8,0,8);
						mfhdData.base_data_offset = BufferUtils.byteArrayToLong(atomData8);
					}
					if ((fragmentFlags & 0x002) == 0x002)
					{
						raf.read(atomKey,0,4);
						mfhdData.sample_description_index = (int)BufferUtils.byteArrayToInt(atomKey, 0, 4);
					}
					if ((fragmentFlags & 0x008) == 0x008)
					{
						raf.read(atomKey,0,4);
						mfhdData.default_sample_duration = (int)BufferUtils.byteArrayToInt(atomKey, 0, 4);
					}
					if ((fragmentFlags & 0x010) == 0x010)
					{
						raf.read(atomKey,0,4);
						mfhdData.default_sample_size = (int)BufferUtils.byteArrayToInt(atomKey, 0, 4);
					}
					if ((fragmentFlags & 0x020) == 0x020)
					{
						raf.read(atomKey,0,4);
						mfhdData.default_sample_flags = (int)BufferUtils.byteArrayToInt(atomKey, 0, 4);
					}

					raf.seek(fp);
					skipBytesLong(raf, atom.getDataSize());
				}
				else if (atom.isType(Base64.getChars("", 105 + 20)))
				{
					raf.read(atomKey,0,4);
					int runFlags = BufferUtils.byteArrayToInt(atomKey, 1, 3);

					int sample_count = 0;
					int first_sample_flags = 0;
					int data_offset = 0;

					raf.read(atomKey,0,4);
					sample_count = BufferUtils.byteArrayToInt(atomKey, 0, 4);
					// The track counter is advanced before the samples are read; startSampleOffset
					// was captured earlier, so the sync indexes below are unaffected.
					trakData.incCurrentSample(sample_count);

					// data_offset locates the run's first sample relative to a base;
					// first_sample_flags, when present, replaces the default flags for sample 0
					// only.
					if ((runFlags & 0x001) == 0x001)
					{
						raf.read(atomKey,0,4);
						data_offset = BufferUtils.byteArrayToInt(atomKey, 0, 4);
					}
					if ((runFlags & 0x004) == 0x004)
					{
						raf.read(atomKey,0,4);
						first_sample_flags = BufferUtils.byteArrayToInt(atomKey, 0, 4);
					}

					// Per-sample fields come in the order duration, size, flags, composition
					// offset, each present only when its bit (0x100, 0x200, 0x400, 0x800) is set.
					// Absent ones fall back to the defaults, or to 0 for the offset. Example:
					// runFlags 0x301 means a data_offset field, then 8 bytes per sample for
					// duration and size.
					for(int i = 0; i < sample_count; i++)
					{
						int sample_duration = mfhdData.default_sample_duration;
						if ((runFlags & 0x100) == 0x100)
						{
							raf.read(atomKey,0,4);
							sample_duration = BufferUtils.byteArrayToInt(atomKey, 0, 4);
						}
						trakData.addTimeToSample(sample_duration);

						int sample_size = mfhdData.default_sample_size;
						if ((runFlags & 0x200) == 0x200)
						{
							raf.read(atomKey,0,4);
							sample_size = BufferUtils.byteArrayToInt(atomKey, 0, 4);
						}
						trakData.addSampleSize(sample_size);

						int sample_flags = mfhdData.default_sample_flags;
						// A per-sample flags field read just below still overrides
						// first_sample_flags for sample 0.
						if (i == 0 && (runFlags & 0x004) == 0x004)
							sample_flags = first_sample_flags;

						if ((runFlags & 0x400) == 0x400)
						{
							raf.read(atomKey,0,4);
							sample_flags = BufferUtils.byteArrayToInt(atomKey, 0, 4);
						}

						// Bits 24 and 25 of the flags form a two-bit field, and the value 2 marks
						// a sync sample. Example: flags 0x02000000 gives (0x02000000 >> 24) & 3 =
						// 2, so the sample is recorded.
						int sample_is_sync_sample = (sample_flags >> 24) & 0x03;
						if (sample_is_sync_sample == 2)
						{
							// trunSampleOffset counts samples from earlier runs in this fragment,
							// so the index is track-wide. Example: startSampleOffset 300, a
							// previous run of 50 and i = 0 give sample 350.
							trakData.addSyncSample(mfhdData.startSampleOffset + mfhdData.trunSampleOffset + i);
						}

						int compTimeOffset = 0;
						if ((runFlags & 0x800) == 0x800)
						{
							raf.read(atomKey,0,4);
							compTimeOffset = BufferUtils.byteArrayToInt(atomKey, 0, 4);
						}

						// An offset is added for every sample, 0 when the field is absent, so
						// offsets stay in step with the sizes and durations added above.
						trakData.addCTTS(compTimeOffset);
					}

					// Moves the within-fragment count on so the next run's sync indexes continue
					// after this run.
					mfhdData.trunSampleOffset += sample_count;

					// Each run becomes one chunk holding sample_count samples with the fragment's
					// description index.
					trakData.addChunk(sample_count, mfhdData.sample_description_index);

					// Without an explicit base, a positive data_offset counts from the fragment's
					// start: the recorded position is just past an 8-byte header, so minus 8 is
					// the header start. Example: header at 1000, recorded 1008, data_offset 500
					// gives chunk offset 1500.
					long base_data_offset = mfhdData.base_data_offset;
					if (data_offset > 0 && base_data_offset <= 0)
						base_data_offset = parentAtom.getMoofFileOffset() - 8;

					// When no positive absolute position results, the run gets no chunk offset and
					// doFileoffset is set on this fragment's track state instead.
					if (base_data_offset + data_offset > 0)
					{
						trakData.addChunkFileOffset(base_data_offset + data_offset);
					}
					else
					{
						mfhdData.doFileoffset = true;
					}

					raf.seek(fp);
					skipBytesLong(raf, atom.getDataSize());
				}
				else if (atom.isType(FileChunk.toString(89 + 58, "")))
				{
					// Skips 4 version and flag bytes; each remaining byte describes one sample,
					// and bits 4 and 5 of it hold the two-bit sync field.
					raf.read(atomKey,0,4);

					// isVideo stays true unless the track at position trakId - 1 exists and is not
					// getVideoTrack(0), so the per-byte flags are applied by default.
					boolean isVideo = true;

					QTAtommoov moovAtom = mediaContainer.getMoovAtom();
					if (moovAtom != null)
					{
						QTAtomtrak trak = moovAtom.getTrak(mfhdData.trakId - 1);
						if (trak != null)
						{
							if (trak.equals(moovAtom.getVideoTrack(0)))
								isVideo = true;
							else
								isVideo = false;
						}
					}

					// One byte per sample, so data_size is the sample count; the trafSize bound
					// limits how large an allocation a corrupt size can cause.
					int data_size = (int)atom.getDataSize() - 4;
					if (isVideo && data_size <= trafSize)
					{
						byte b[] = new byte[data_size];
						raf.read(b,0,data_size);
						for(int i = 0; i < data_size; i++)
						{
							// Example: byte 0x20 gives (0x20 >> 4) & 3 = 2, so sample
							// startSampleOffset + i is recorded. Unlike runs, no trunSampleOffset
							// is added here.
							int sample_is_sync_sample = (b[i] >> 4) & 0x03;
							if (sample_is_sync_sample == 2)
							{
								trakData.addSyncSample(mfhdData.startSampleOffset + i);
							}
						}
					}

					raf.seek(fp);
					skipBytesLong(raf, atom.getDataSize());
				}
				else if (atom.isType(Base64.getChars("", -29 - -51)))
				{
					byte[] atomKey16 = new byte[16];
					// Only a box whose 16-byte identifier equals UUID_FRAGBOX is decoded; all
					// others are skipped by the realignment below.
					raf.read(atomKey16,0,atomKey16.length);

					// version
					raf.read(atomKey,0,1);
					raf.read(atomKey,0,3);
					int flags = BufferUtils.byteArrayToInt(atomKey,0,3);

					if (Arrays.equals(UUID_FRAGBOX, atomKey16))
					{
						PlayReadySampleIndex currentSample = new PlayReadySampleIndex();
						currentSample.setFlags(flags);
						// Flag bit 0 means the box carries its own 3-byte algorithm ID, 1-byte IV
						// size and PLAYREADY_KEYIDSIZE-byte key ID. Otherwise these are copied
						// from the sample table's PlayReadyTrackInfo when the track and that info
						// exist, and left unset when they don't.
						if ((flags & 0x01) == 1)
						{
							raf.read(atomKey,0,3);
							int algorithmID = BufferUtils.byteArrayToInt(atomKey,0,3);

							raf.read(atomKey,0,1);
							int ivSize = BufferUtils.byteArrayToInt(atomKey,0,1);

							byte[] atomData16 = new byte[PLAYREADY_KEYIDSIZE];
							raf.read(atomData16,0,atomData16.length);

							currentSample.setAlgorithmID(algorithmID);
							currentSample.setIvSize(ivSize);
							currentSample.setKeyID(atomData16);
							currentSample.setLocalKeyId(true);
						}
						else
						{
							PlayReadyTrackInfo playReadyTrackInfo = null;
							if (stblAtom != null)
							{
								playReadyTrackInfo = stblAtom.getPlayReadyTrackInfo();
								if (playReadyTrackInfo != null)
								{
									currentSample.setAlgorithmID(playReadyTrackInfo.getAlgorithmID());
									currentSample.setIvSize(playReadyTrackInfo.getIvSize());
									currentSample.setKeyID(playReadyTrackInfo.getKeyID());
								}
							}
						}

						// sample count
						raf.read(atomKey,0,4);
						// After the 4-byte sample count the rest of the box is left unread; its
						// position and remaining length are stored for a later read. Example: data
						// size 100 without flag bit 0 consumes 16 + 4 + 4 = 24, giving size 76;
						// with bit 0 it consumes 44, giving 56.
						long filePos = raf.getFilePointer();
						int size = (int)(atom.getDataSize() - (filePos - fp));

						currentSample.setFilePos(filePos);
						currentSample.setSize(size);

						if(trakAtom != null)
						{
							// Keyed by the fragment's first track-wide sample index; each attached
							// index raises the context's index reference count, as the paged
							// sample tables do.
							trakAtom.addPlayReadyIndex(mfhdData.startSampleOffset, currentSample);
							parseContext.incIndexRefCount();
						}
					}

					raf.seek(fp);
					skipBytesLong(raf, atom.getDataSize());
				}
				else
				{
					skipBytesLong(raf, atom.getDataSize());
				}

				cumulativeDataSize += atomSize;
				if (atomSize <= 0)
					throw new Exception(FileChunk.toString(38 + 123, "") + atomSize);
			}

			return result;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/*--------------------------------------------------------------------
	 *	QTAtommoov 	parseAtommoov(IRandomAccessReader raf, QTAtom moov, QTParseContext parseContext)
	 *--------------------------------------------------------------------*/

	public static QTAtommoov parseAtommoov(IRandomAccessReader raf, QTAtom moov, QTParseContext parseContext) throws Exception
	{
		// Walks the children of the track-tree atom. Tracks go through parseAtomtrak and then
		// addTrak, user data goes through parseAtomudta, and a protection header is checked
		// against UUID_PROTECTIONBOX. All other children are skipped by data size.
		QTAtommoov result = null;

		try
		{
			result = new QTAtommoov(moov);
			long moovDataSize = moov.getDataSize();
			long cumulativeDataSize = 0;

			// Parse out the moov data
			while (cumulativeDataSize < moovDataSize)
			{
				QTAtom atom = readAtomHeader(raf);
				if (atom == null)
					break;

				// Saved so the protection branch can realign past its atom after reading only part
				// of it.
				long fp2 = raf.getFilePointer();
				long atomSize = atom.getSize();

				if (atom.isType(Base64.getChars("", -55 - -44)))
				{
					QTAtomtrak trakAtom = parseAtomtrak(raf, result, atom, parseContext);
					// Audio or video tracks filtered out by the context are still parsed in full
					// and added as null instead of being dropped. putTrack inside parseAtomtrak
					// has already registered the track by ID either way.
					if (trakAtom.isAudio())
					{
						if (parseContext.isParseAudioTrack())
							result.addTrak(trakAtom);
						else
							result.addTrak(null);
					}
					else if (trakAtom.isVideo())
					{
						if (parseContext.isParseVideoTrack())
							result.addTrak(trakAtom);
						else
							result.addTrak(null);
					}
					else
						result.addTrak(trakAtom);
				}
				else if (atom.isType(Base64.getChars("", -3 - 41)))
				{
					result.setUdtaAtom(parseAtomudta(raf, atom, parseContext));
				}
				else if (atom.isType(FileChunk.toString(68 + 72, "")))
				{
					// After the header, a 16-byte identifier and a 4-byte field are read. Only
					// when the identifier equals UUID_PROTECTIONBOX are a further 16-byte system
					// ID, a 4-byte length and the payload read.
					byte[] systemIDBytes = new byte[16];
					byte[] sizeBytes = new byte[4];

					raf.read(systemIDBytes, 0, systemIDBytes.length);
					raf.read(sizeBytes, 0, sizeBytes.length);

					if (Arrays.equals(UUID_PROTECTIONBOX, systemIDBytes))
					{
						byte[] systemID = new byte[16];
						raf.read(systemID, 0, systemID.length);
						raf.read(sizeBytes, 0, 4);
						int dataLength = (int)BufferUtils.byteArrayToInt(sizeBytes,0,4);
						byte[] extraData = null;
						// The payload is read only when its length is positive and no larger than
						// the atom's data size; otherwise extraData stays null and the info is
						// still set.
						if (dataLength > 0 && dataLength <= atom.getDataSize())
						{
							extraData = new byte[dataLength];
							raf.read(extraData, 0, extraData.length);
						}

						PlayReadyMediaInfo protectionInfo = new PlayReadyMediaInfo();
						protectionInfo.setSystemId(systemID);
						protectionInfo.setExtraData(extraData);
						result.setPlayReadyInfo(protectionInfo);
					}
					raf.seek(fp2);
					skipBytesLong(raf, atom.getDataSize());
				}
				else
				{
					skipBytesLong(raf, atom.getDataSize());
				}

				cumulativeDataSize += atomSize;
				if (atomSize <= 0)
					throw new Exception(Base64.getChars("", 138 / 34) + atomSize);
			}

			return result;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/*--------------------------------------------------------------------
	 *	QTAtomtrak 	parseAtomtrak(IRandomAccessReader raf, QTAtommoov parentAtom, QTAtom trak, QTParseContext parseContext)
	 *--------------------------------------------------------------------*/

	public static QTAtomtrak parseAtomtrak(IRandomAccessReader raf, QTAtommoov parentAtom, QTAtom trak, QTParseContext parseContext) throws Exception
	{
		// Walks a track's children, attaching the media subtree, user data, edit list entries and
		// the header fields to a new QTAtomtrak. The branch that parses with parseAtomtkhd also
		// gives the track its ID, a sequential index from the context, and registers it on the
		// parent by ID.
		QTAtomtrak result = null;

		byte[] atomKey = null;

		try
		{
			result = new QTAtomtrak(trak);
			atomKey = new byte[4];

			long trakDataSize = trak.getDataSize();
			long cumulativeDataSize = 0;

			// Parse out the trak data
			while (cumulativeDataSize < trakDataSize)
			{
				QTAtom atom = readAtomHeader(raf);
				if (atom == null)
					break;

				long atomSize = atom.getSize();

				if (atom.isType(Base64.getChars("", 89 + 126)))
				{
					result.setMdiaAtom(parseAtommdia(raf, atom, parseContext));
				}
				else if (atom.isType(FileChunk.toString(37 - -48, "")))
				{
					result.setUdtaAtom(parseAtomudta(raf, atom, parseContext));
				}
				else if (atom.isType(Base64.getChars("", 25 * 17)))
				{
					// parseAtomedts adds its entries straight to this track, so its return value
					// is not kept.
					parseAtomedts(raf, atom, result, parseContext);
				}
				else if (atom.isType(FileChunk.toString(19 * 7, "")))
				{
					QTAtomtkhd tkhdAtom = null;
					tkhdAtom = parseAtomtkhd(raf, atom, parseContext);
					result.setTkhdAtom(tkhdAtom);
					// putTrack uses the ID read from the file, while setTrackIndex takes the
					// context's running counter. That counter advances once for every header
					// parsed in this context, including tracks that parseAtommoov later adds as
					// null.
					int trackId = (int) tkhdAtom.getTrackId();
					result.setTrackId(trackId);
					result.setTrackIndex(parseContext.getAndIncTrackIndex());
					parentAtom.putTrack(trackId, result);
				}
				else
				{
					skipBytesLong(raf, atom.getDataSize());
				}

				cumulativeDataSize += atomSize;
				if (atomSize <= 0)
					throw new Exception(Base64.getChars("", -2 - -23) + atomSize);
			}

			return result;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/*--------------------------------------------------------------------------------------------
	 *	QTAtomedts 	parseAtomedts(IRandomAccessReader raf, QTAtom edts, QTAtomtrak parentAtom, QTParseContext parseContext)
	 *--------------------------------------------------------------------------------------------*/

	public static QTAtomedts parseAtomedts(IRandomAccessReader raf, QTAtom edts, QTAtomtrak parentAtom,QTParseContext parseContext) throws Exception
	{
		// Reads edit list entries into parentAtom. fp is taken before the try so the finally block
		// can move the pointer past the atom even when parsing throws; the exception still
		// propagates after that seek.
		long fp = 0;
		fp = raf.getFilePointer();
		QTAtomedts result = null;

		byte[] atomKey = null;

		try
		{
			result = new QTAtomedts(edts);
			atomKey = new byte[4];

			long edtsDataSize = edts.getDataSize();
			long cumulativeDataSize = 0;

			// Parse out the edts data
			while (cumulativeDataSize < edtsDataSize)
			{
				QTAtom atom = readAtomHeader(raf);
				if (atom == null)
					break;
				long atomSize = atom.getSize();

				// The version byte is read but entries are always decoded as three 4-byte fields:
				// duration, signed media time and a rate stored with 16 fractional bits.
				if (atom.isType(FileChunk.toString(43 + 92, "")))
				{
					// version
					raf.read(atomKey,0,1);
					// flags
					raf.read(atomKey,0,3);
					BufferUtils.byteArrayToInt(atomKey,0,3);

					raf.read(atomKey, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(atomKey,0,4);

					for(int i = 0; i < entryCount; i++)
					{
						raf.read(atomKey, 0, 4);
						long segmentDuration = BufferUtils.byteArrayToLong(atomKey,0,4);

						raf.read(atomKey, 0, 4);
						int mediaTime = BufferUtils.byteArrayToInt(atomKey, 0, 4);

						raf.read(atomKey, 0, 4);
						int mediaRate = BufferUtils.byteArrayToInt(atomKey, 0, 4);
						// Example: a raw rate of 0x00010000 gives 65536 / 65536 = 1.0, and
						// 0x00008000 gives 0.5.
						double mediaRateD = mediaRate / (double) 65536;

						QTEditListEntry listEntry = new QTEditListEntry();
						listEntry.trackDuration = segmentDuration;
						listEntry.mediaTime = mediaTime;
						listEntry.mediaRate = mediaRateD;
						parentAtom.addEditListEntry(listEntry);
					}
				}
				else
				{
					skipBytesLong(raf, atom.getDataSize());
				}

				cumulativeDataSize += atomSize;
				if (atomSize <= 0)
					throw new Exception(Base64.getChars("", 64 + 92) + atomSize);
			}

			return result;
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			raf.seek(fp);
			skipBytesLong(raf, edts.getDataSize());
		}
	}


	/*--------------------------------------------------------------------------------------------
	 *	QTAtomtkhd 	parseAtomtkhd(IRandomAccessReader raf, QTAtom atom, QTParseContext parseContext)
	 *--------------------------------------------------------------------------------------------*/

	public static QTAtomtkhd parseAtomtkhd(IRandomAccessReader raf, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		// Decodes the header fields into a QTAtomtkhd. The trailing break means the loop body runs
		// at most once and is skipped for an empty atom. The finally block moves the pointer past
		// the atom whether decoding succeeds or throws.
		QTAtomtkhd result = null;

		byte[] atomKey = null;

		long fp = raf.getFilePointer();

		try
		{
			result = new QTAtomtkhd(atom);
			atomKey = new byte[4];
			byte[] atomData8 = new byte[8];

			int version = 0;
			int flags = 0;

			long atomPos = 0;
			long atomSize = atom.getDataSize();

			while (atomPos < atomSize)
			{

				raf.read(atomKey,0,1);

				version = atomKey[0] & 0xff;
				raf.read(atomKey,0,3); /* ReadFlags */
				flags = BufferUtils.byteArrayToInt(atomKey,0,3);
				result.setFlags(flags);

				// Version above 0 stores the two times and the duration in 8 bytes each, version 0
				// in 4; the track ID is 4 bytes in both. Example: version 0 consumes 4+4+4+4+4 =
				// 20 bytes here, version 1 consumes 8+8+4+4+8 = 32.
				if (version > 0)
				{
					raf.read(atomData8,0,8); /* CreationTime */
					result.setCreationTime(BufferUtils.byteArrayToLong(atomData8,0,8));
					raf.read(atomData8,0,8); /* ModificationTime */
					result.setModificationTime(BufferUtils.byteArrayToLong(atomData8,0,8));

					raf.read(atomKey,0,4); /* trackId */
					result.setTrackId(BufferUtils.byteArrayToLong(atomKey,0,4));

					/* ignore 32bits */
					raf.seek(raf.getFilePointer() + 4);

					raf.read(atomData8,0,8); /* duration */
					result.setDuration(BufferUtils.byteArrayToLong(atomData8,0,8));

				}
				else
				{
					raf.read(atomKey,0,4); /* CreationTime */
					result.setCreationTime(BufferUtils.byteArrayToLong(atomKey,0,4));
					raf.read(atomKey,0,4); /* ModificationTime */
					result.setModificationTime(BufferUtils.byteArrayToLong(atomKey,0,4));

					raf.read(atomKey,0,4); /* trackId */
					result.setTrackId(BufferUtils.byteArrayToLong(atomKey,0,4));

					/* ignore 32bits */
					raf.seek(raf.getFilePointer() + 4);

					raf.read(atomKey,0,4); /* duration */
					result.setDuration(BufferUtils.byteArrayToLong(atomKey,0,4));
				}

				/* ignore next 64bits */
				raf.seek(raf.getFilePointer() + 8);

				raf.read(atomKey,0,2); /* LayerId */
				result.setLayer(BufferUtils.byteArrayToInt(atomKey,0,2));
				raf.read(atomKey,0,2); /* AlternateGroup */
				result.setAlternateGroup(BufferUtils.byteArrayToInt(atomKey,0,2));
				raf.read(atomKey,0,2); /* Volume */
				result.setVolume(BufferUtils.byteArrayToInt(atomKey,0,2));

				/* ignore next 16bits */
				raf.seek(raf.getFilePointer() + 2);

				/* ignore 9 x 32 bits of Matrix */
				raf.seek(raf.getFilePointer() + 36);

				raf.read(atomKey,0,4); /* TrackWidth */
				// Width and height carry 16 fractional bits, and the shift keeps the integer part.
				// Example: 0x01400000 >> 16 = 320.
				result.setTrackWidth(BufferUtils.byteArrayToLong(atomKey,0,4) >> 16L);
				raf.read(atomKey,0,4); /* TrackHeight */
				result.setTrackHeight(BufferUtils.byteArrayToLong(atomKey,0,4) >> 16L);

				break;
			}

			return result;
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			raf.seek(fp);
			skipBytesLong(raf, atom.getDataSize());
		}
	}

	/*--------------------------------------------------------------------
	 *	QTAtommdia 	parseAtommdia(IRandomAccessReader raf, QTAtom mdia, QTParseContext parseContext)
	 *--------------------------------------------------------------------*/

	public static QTAtommdia parseAtommdia(IRandomAccessReader raf, QTAtom mdia, QTParseContext parseContext) throws Exception
	{
		// Walks the media children. The first branch reads timescale, duration and language, the
		// second a four-character subtype, and the third recurses into parseAtomminf. Each
		// decoding branch realigns from its own saved position.
		QTAtommdia result = null;

		byte[] atomKey = null;

		try
		{
			result = new QTAtommdia(mdia);
			atomKey = new byte[4];

			long mdiaDataSize = mdia.getDataSize();
			long cumulativeDataSize = 0;

			// Parse out the mdia data
			while (cumulativeDataSize < mdiaDataSize)
			{
				QTAtom atom = readAtomHeader(raf);
				if (atom == null)
					break;

				if (atom.isType(FileChunk.toString(41 * 5, "")))
				{
					long fp = raf.getFilePointer();
					int version;
					raf.read(atomKey,0,1);
					version = atomKey[0] & 0xff;
					raf.seek(raf.getFilePointer() + 3);
					// Version 1 has two 8-byte times to skip (16 bytes) and an 8-byte duration;
					// any other version has two 4-byte times (8 bytes) and a 4-byte duration. The
					// timescale is 4 bytes in both.
					if (version == 1)
					{
						raf.seek(raf.getFilePointer() + 16);
					}
					else
					{
						raf.seek(raf.getFilePointer() + 8);
					}

					raf.read(atomKey,0,4);
					long timeScale = BufferUtils.byteArrayToLong(atomKey,0,4);

					long duration;
					if (version == 1)
					{
						byte[] atomData8 = new byte[8];
						raf.read(atomData8,0,8);
						duration = BufferUtils.byteArrayToLong(atomData8,0,8);
					}
					else
					{
						raf.read(atomKey,0,4);
						duration = BufferUtils.byteArrayToLong(atomKey,0,4);
					}

					result.setTimescale(timeScale);
					result.setDuration(duration);
					raf.read(atomKey,0,2);
					result.setLanguage(BufferUtils.byteArrayToInt(atomKey,0,2));

					raf.seek(fp);
					skipBytesLong(raf, atom.getDataSize());
				}
				else if (atom.isType(FileChunk.toString(19 * 13, "")))
				{
					long fp = raf.getFilePointer();
					// The first 8 data bytes are skipped; the subtype is the next four bytes.
					raf.seek(raf.getFilePointer() + 8);
					raf.read(atomKey,0,4);
					String subType = (new String(atomKey,FileChunk.toString(83 - 48, "")));
					result.setSubType(subType);
					raf.seek(fp);
					skipBytesLong(raf, atom.getDataSize());

				}
				else if (atom.isType(Base64.getChars("", 29 * 49)))
				{
					result.setMinfAtom(parseAtomminf(raf, atom, parseContext));
				}
				else
				{
					skipBytesLong(raf, atom.getDataSize());
				}

				long atomSize = atom.getSize();

				cumulativeDataSize += atomSize;
				if (atomSize <= 0)
					throw new Exception(Base64.getChars("", 42 - 12) + atomSize);
			}

			return result;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/*--------------------------------------------------------------------
	 *	QTAtomminf 	parseAtomminf(IRandomAccessReader raf, QTAtom minf, QTParseContext parseContext)
	 *--------------------------------------------------------------------*/

	public static QTAtomminf parseAtomminf(IRandomAccessReader raf, QTAtom minf, QTParseContext parseContext) throws Exception
	{
		// Makes two passes over the same children. The first only records a media type string from
		// whichever recognised child appears; the second parses the sample table with that type.
		// The seek back to fp between them is needed because parseAtomstbl chooses its
		// sample-entry decoding from that string, which would still be unset if the sample table
		// came before the type-defining child.
		QTAtomminf result = null;

		try
		{
			result = new QTAtomminf(minf);

			long fp = raf.getFilePointer();

			long minfDataSize = minf.getDataSize();
			long cumulativeDataSize = 0;

			// first pass: determine the media type
			while (cumulativeDataSize < minfDataSize)
			{
				QTAtom atom = readAtomHeader(raf);

				if (atom.isType(FileChunk.toString(15 - -6, "")))
				{
					result.setMinfType(FileChunk.toString(43 - 8, ""));
				}
				else if (atom.isType(FileChunk.toString(110 + 125, "")))
				{
					result.setMinfType(Base64.getChars("", 33 * 57));
				}
				else if (atom.isType(FileChunk.toString(115 - 103, "")))
				{
					result.setMinfType(Base64.getChars("", 946 / 245));
				}
				else if (atom.isType(Base64.getChars("", 501 / 135)))
				{
					result.setMinfType(FileChunk.toString(33 * 51, ""));
				}
				else if (atom.isType(FileChunk.toString(-33 - -45, "")))
				{
					result.setMinfType(Base64.getChars("", 9 * 23));
				}

				// Every child's payload is skipped in the first pass, recognised or not, since
				// only the header type is needed.
				skipBytesLong(raf, atom.getDataSize());

				long atomSize = atom.getSize();

				cumulativeDataSize += atomSize;
				if (atomSize <= 0)
					throw new Exception(FileChunk.toString(49 * 21, "") + atomSize);
			}

			raf.seek(fp);

			cumulativeDataSize = 0;

			// second pass: parse the sample table
			while (cumulativeDataSize < minfDataSize)
			{
				QTAtom atom = readAtomHeader(raf);
				if (atom == null)
					break;

				if (atom.isType(FileChunk.toString(25 * 49, "")))
				{
					// The minf type becomes parseAtomstbl's trackIndexGuid: it prefixes the buffer
					// names and picks the video or audio branch for sample descriptions.
					result.setStblAtom(parseAtomstbl(raf, atom, result.getMinfType(),parseContext));
				}
				else
				{
					skipBytesLong(raf, atom.getDataSize());
				}

				long atomSize = atom.getSize();

				cumulativeDataSize += atomSize;
				if (atomSize <= 0)
					throw new Exception(Base64.getChars("", 1371 / 196) + atomSize);
			}

			return result;
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	/*--------------------------------------------------------------------
	 *	QTAtomstbl 	parseAtomstbl(IRandomAccessReader raf, QTAtom stbl, String trackIndexGuid, QTParseContext parseContext)
	 *--------------------------------------------------------------------*/

	public static QTAtomstbl parseAtomstbl(IRandomAccessReader raf, QTAtom stbl, String trackIndexGuid, QTParseContext parseContext) throws Exception
	{
		// Loads the sample tables into fast buffers on a QTAtomstbl and parses sample
		// descriptions. Each table has a 4-byte count after 4 skipped bytes, and its byte total is
		// checked against the whole sample table's data size. With an index reader from the
		// context and a table bigger than the index buffer size, a paged FastIntBuffer or
		// FastLongBuffer is set up over that reader from the main reader's current position and
		// the reference count is raised. Otherwise the bytes are read into a FastIntDirect or
		// FastLongDirect.
		QTAtomstbl result = null;

		byte[] atomKey = null;
		byte[] atomKey8 = null;

		try
		{
			result = new QTAtomstbl(stbl);
			atomKey = new byte[4];
			atomKey8 = new byte[8];

			long stblDataSize = stbl.getDataSize();
			long cumulativeDataSize = 0;

			// Parse out the stbl data
			while (cumulativeDataSize < stblDataSize)
			{
				QTAtom atom = readAtomHeader(raf);

				if(atom == null)
					break;

				if (atom.isType(Base64.getChars("", -62 + 88)))
				{
					// Entries are 8 bytes with a data size of 4. Example: 1000 entries need 8000
					// bytes, paged with an index reader and a 4096-byte buffer, read directly with
					// an 8192-byte buffer.
					long fp = raf.getFilePointer();

					raf.seek(raf.getFilePointer() + 4);
					raf.read(atomKey,0,4);
					int numberSamples = BufferUtils.byteArrayToInt(atomKey);

					if(numberSamples > 0)
					{
						byte[] dataBuffer = null;
						int sampleEntrySize = 8;

						int totalBytesToRead = sampleEntrySize * numberSamples;

						// A negative total means the 32-bit multiply overflowed. Example: a count
						// of 0x10000000 times 8 wraps to -2147483648 and aborts the parse.
						if(totalBytesToRead < 0 || totalBytesToRead > stbl.getDataSize())
							throw new Exception(FileChunk.toString(43 * 53, "") + atom + Base64.getChars("", 46 - -43) + totalBytesToRead + "" + stbl.getDataSize());

						{
							IRandomAccessReader timeRaf = parseContext.getIndexFilePtr();
							int bufferSize = parseContext.getIndexBufferSize();

							IFastIntBuffer timeToSampleBuffer = null;
							if(timeRaf != null && totalBytesToRead > bufferSize)
							{
								timeToSampleBuffer = new FastIntBuffer();
								timeToSampleBuffer.setName(trackIndexGuid + Base64.getChars("", 1119 / 163));
								timeToSampleBuffer.setEntrySize(sampleEntrySize);
								timeToSampleBuffer.setDataSize(sampleEntrySize / 2);
								timeToSampleBuffer.setBufferSize(bufferSize);
								timeToSampleBuffer.setRandomAccessReader(timeRaf);
								timeToSampleBuffer.setRandomAccessReaderStartPos(raf.getFilePointer());
								timeToSampleBuffer.setTotalSize(totalBytesToRead);
								timeToSampleBuffer.allocateBuffer();

								parseContext.incIndexRefCount();
							}
							else
							{
								timeToSampleBuffer = new FastIntDirect();
								timeToSampleBuffer.setName(trackIndexGuid + FileChunk.toString(1098 / 158, ""));
								timeToSampleBuffer.setEntrySize(sampleEntrySize);
								timeToSampleBuffer.setDataSize(sampleEntrySize / 2);

								dataBuffer = new byte[totalBytesToRead];
								raf.read(dataBuffer, 0, dataBuffer.length);
								timeToSampleBuffer.setData(dataBuffer);
							}
							result.setTimeToSample(timeToSampleBuffer);

						}
					}

					// Realigns from the saved data start, since the paged path reads none of the
					// table bytes and the direct path reads only part of the atom.
					raf.seek(fp);
					skipBytesLong(raf, atom.getDataSize());
				}
				else if ((atom.isType(Base64.getChars("", 914 / 249))))
				{
					long fp = raf.getFilePointer();

					raf.seek(raf.getFilePointer() + 4);
					raf.read(atomKey,0,4);
					int numberSamples = BufferUtils.byteArrayToInt(atomKey);
					// no count given: derive it from the atom size
					if(numberSamples == 0)
						numberSamples = (int)((atom.getDataSize() - 8) / 4);

					// Example of the fallback count: a data size of 48 gives (48 - 8) / 4 = 10
					// entries of 4 bytes.
					if(numberSamples > 0)
					{
						int sampleEntrySize = 4;

						int totalBytesToRead = sampleEntrySize * numberSamples;

						IRandomAccessReader keyRaf = parseContext.getIndexFilePtr();
						int bufferSize = parseContext.getIndexBufferSize();

						if(totalBytesToRead < 0 || totalBytesToRead > stbl.getDataSize())
							throw new Exception(FileChunk.toString(55 - -32, "") + atom + FileChunk.toString(59 - -62, "") + totalBytesToRead + "" + stbl.getDataSize());

						{
							IFastLongBuffer keyFramesBuffer = null;
							if(keyRaf != null && totalBytesToRead > bufferSize)
							{
								keyFramesBuffer = new FastLongBuffer();

								keyFramesBuffer.setName(trackIndexGuid + FileChunk.toString(303 / 100, ""));
								keyFramesBuffer.setEntrySize(sampleEntrySize);
								keyFramesBuffer.setDataSize(sampleEntrySize);
								keyFramesBuffer.setBufferSize(bufferSize);
								keyFramesBuffer.setRandomAccessReader(keyRaf);
								keyFramesBuffer.setRandomAccessReaderStartPos(raf.getFilePointer());
								keyFramesBuffer.setTotalSize(totalBytesToRead);
								keyFramesBuffer.allocateBuffer();
								// Only this paged table calls generateIndex in this file; the
								// other paged tables are only allocated.
								keyFramesBuffer.generateIndex();

								parseContext.incIndexRefCount();
							}
							else
							{
								keyFramesBuffer = new FastLongDirect();
								keyFramesBuffer.setName(trackIndexGuid + Base64.getChars("", 312 / 53));
								keyFramesBuffer.setEntrySize(sampleEntrySize);
								keyFramesBuffer.setDataSize(sampleEntrySize);

								byte[] dataBuffer = new byte[totalBytesToRead];
								raf.read(dataBuffer, 0, dataBuffer.length);
								keyFramesBuffer.setData(dataBuffer);
							}
							result.setSyncSamples(keyFramesBuffer);
						}
					}

					raf.seek(fp);
					skipBytesLong(raf, atom.getDataSize());
				}
				else if ((atom.isType(FileChunk.toString(42 - 28, ""))))
				{
					long fp = raf.getFilePointer();

					raf.seek(raf.getFilePointer() + 4);
					raf.read(atomKey,0,4);
					int numberSamples = BufferUtils.byteArrayToInt(atomKey);

					if(numberSamples > 0)
					{
						// Entries are 12 bytes, each viewed as three 4-byte values.
						int sampleEntrySize = 12;

						int totalBytesToRead = sampleEntrySize * numberSamples;

						{
							IRandomAccessReader samplesPerChunkRaf = parseContext.getIndexFilePtr();
							int bufferSize = parseContext.getIndexBufferSize();

							if(totalBytesToRead < 0 || totalBytesToRead > stbl.getDataSize())
								throw new Exception(FileChunk.toString(55 * 33, "") + atom + Base64.getChars("", 248 / 40) + totalBytesToRead + "" + stbl.getDataSize());

							IFastIntBuffer samplesPerChunkBuffer = null;
							if(samplesPerChunkRaf != null && totalBytesToRead > bufferSize)
							{
								samplesPerChunkBuffer = new FastIntBuffer();
								samplesPerChunkBuffer.setName(trackIndexGuid + Base64.getChars("", 70 - 63));
								samplesPerChunkBuffer.setEntrySize(sampleEntrySize);
								samplesPerChunkBuffer.setDataSize(sampleEntrySize / 3);
								samplesPerChunkBuffer.setBufferSize(bufferSize);
								samplesPerChunkBuffer.setRandomAccessReader(samplesPerChunkRaf);
								samplesPerChunkBuffer.setRandomAccessReaderStartPos(raf.getFilePointer());
								samplesPerChunkBuffer.setTotalSize(totalBytesToRead);
								samplesPerChunkBuffer.allocateBuffer();

								parseContext.incIndexRefCount();
							}
							else
							{
								samplesPerChunkBuffer = new FastIntDirect();
								samplesPerChunkBuffer.setName(trackIndexGuid + Base64.getChars("", 861 / 187));
								samplesPerChunkBuffer.setEntrySize(sampleEntrySize);
								samplesPerChunkBuffer.setDataSize(sampleEntrySize / 3);

								byte[] dataBuffer = new byte[totalBytesToRead];
								raf.read(dataBuffer, 0, dataBuffer.length);
								samplesPerChunkBuffer.setData(dataBuffer);
							}

							result.setSampleToChunk(samplesPerChunkBuffer);
						}


					}

					raf.seek(fp);
					skipBytesLong(raf, atom.getDataSize());
				}
				else if ((atom.isType(FileChunk.toString(25 * 47, ""))))
				{
					long fp = raf.getFilePointer();

					raf.seek(raf.getFilePointer() + 4);
					raf.read(atomKey,0,4);
					int sampleSize = BufferUtils.byteArrayToInt(atomKey);
					// A nonzero value is one size shared by every sample, so no table follows.
					// Otherwise a 4-byte count and one 4-byte size per sample follow.
					if(sampleSize != 0)
					{
						result.setSampleSize(sampleSize);
					}
					else
					{
						raf.read(atomKey,0,4);
						int numberSamples = BufferUtils.byteArrayToInt(atomKey);
						int sampleEntrySize = 4;

						int totalBytesToRead = sampleEntrySize * numberSamples;

						// This bound is checked before the count is tested, so a negative count
						// fails here instead of being skipped.
						if(totalBytesToRead < 0 || totalBytesToRead > stbl.getDataSize())
							throw new Exception(Base64.getChars("", 41 * 49) + atom + FileChunk.toString(39 - 58, "") + totalBytesToRead + "" + stbl.getDataSize());

						if(numberSamples > 0)
						{
							IRandomAccessReader sampleSizeRaf = parseContext.getIndexFilePtr();
							int bufferSize = parseContext.getIndexBufferSize();

							IFastIntBuffer sampleSizeBuffer = null;
							if(sampleSizeRaf != null && totalBytesToRead > bufferSize)
							{
								sampleSizeBuffer = new FastIntBuffer();
								sampleSizeBuffer.setName(trackIndexGuid + Base64.getChars("", -63 - -55));
								sampleSizeBuffer.setEntrySize(sampleEntrySize);
								sampleSizeBuffer.setDataSize(sampleEntrySize);
								sampleSizeBuffer.setBufferSize(bufferSize);
								sampleSizeBuffer.setRandomAccessReader(sampleSizeRaf);
								sampleSizeBuffer.setRandomAccessReaderStartPos(raf.getFilePointer());
								sampleSizeBuffer.setTotalSize(totalBytesToRead);
								sampleSizeBuffer.allocateBuffer();

								parseContext.incIndexRefCount();
							}
							else
							{
								sampleSizeBuffer = new FastIntDirect();
								sampleSizeBuffer.setName(trackIndexGuid + Base64.getChars("", 13 * 5));
								sampleSizeBuffer.setEntrySize(sampleEntrySize);
								sampleSizeBuffer.setDataSize(sampleEntrySize);

								byte[] dataBuffer = new byte[totalBytesToRead];
								raf.read(dataBuffer, 0, dataBuffer.length);
								sampleSizeBuffer.setData(dataBuffer);
							}

							result.setSampleSizes(sampleSizeBuffer);

						}
					}

					raf.seek(fp);
					skipBytesLong(raf, atom.getDataSize());
				}
				else if ((atom.isType(Base64.getChars("", -1 - 38))) || atom.isType(FileChunk.toString(1517 / 241, "")))
				{
					long fp = raf.getFilePointer();

					raf.seek(raf.getFilePointer() + 4);
					raf.read(atomKey,0,4);
					int numberEntries = BufferUtils.byteArrayToInt(atomKey);

					// The type tested just below uses 8-byte offsets and the other type 4-byte
					// ones; both are stored as chunk offsets in a long buffer.
					int sampleEntrySize = 4;
					if(atom.isType(Base64.getChars("", 55 - 1)))
						sampleEntrySize = 8;

					if(numberEntries > 0)
					{
						int totalBytesToRead = sampleEntrySize * numberEntries;

						IRandomAccessReader dataRaf = parseContext.getIndexFilePtr();
						int bufferSize = parseContext.getIndexBufferSize();

						if(totalBytesToRead < 0 || totalBytesToRead > stbl.getDataSize())
							throw new Exception(FileChunk.toString(29 * 51, "") + atom + Base64.getChars("", 101 + 49) + totalBytesToRead + "" + stbl.getDataSize());

						{
							IFastLongBuffer dataBuffer = null;
							if(dataRaf != null && totalBytesToRead > bufferSize)
							{
								dataBuffer = new FastLongBuffer();

								dataBuffer.setName(trackIndexGuid + FileChunk.toString(51 * 5, ""));
								dataBuffer.setEntrySize(sampleEntrySize);
								dataBuffer.setDataSize(sampleEntrySize);
								dataBuffer.setBufferSize(bufferSize);
								dataBuffer.setRandomAccessReader(dataRaf);
								dataBuffer.setRandomAccessReaderStartPos(raf.getFilePointer());
								dataBuffer.setTotalSize(totalBytesToRead);
								dataBuffer.allocateBuffer();

								parseContext.incIndexRefCount();
							}
							else
							{
								dataBuffer = new FastLongDirect();
								dataBuffer.setName(trackIndexGuid + Base64.getChars("", 45 * 33));
								dataBuffer.setEntrySize(sampleEntrySize);
								dataBuffer.setDataSize(sampleEntrySize);

								byte[] buffer = new byte[totalBytesToRead];
								raf.read(buffer, 0, buffer.length);
								dataBuffer.setData(buffer);
							}

							result.setChunkOffsets(dataBuffer);
						}

					}

					raf.seek(fp);
					skipBytesLong(raf, atom.getDataSize());
				}
				else if (atom.isType(Base64.getChars("", 212 / 37)))
				{

					// Walks each sample description entry: records its type with addDataType,
					// fills QTTX3GData for one entry type, then reads video or audio fields and
					// child boxes chosen by trackIndexGuid. bytesRead counts bytes consumed in the
					// entry including its 8-byte header, so entrySize - bytesRead is what remains.
					// After each entry the pointer is set to the entry's end, however much was
					// read.
					long fp = raf.getFilePointer();

					raf.seek(raf.getFilePointer() + 4);
					raf.read(atomKey,0,4);
					int numberEntries = BufferUtils.byteArrayToInt(atomKey);

					for(int i = 0; i < numberEntries; i++)
					{
						int bytesRead = 0;
						int entrySize = 0;
						raf.read(atomKey,0,4);
						bytesRead += 4;
						entrySize = BufferUtils.byteArrayToInt(atomKey);

						raf.read(atomKey,0,4);
						bytesRead += 4;
						String entryType = (new String(atomKey,Base64.getChars("", 472 / 70)));
						result.addDataType(entryType);
						long entryFP = raf.getFilePointer();

						AVCCData avccData = null;
						ESDSData esdsData = null;
						if (entryType.equals(FileChunk.toString(467 / 155, "")))
						{
							QTTX3GData tx3gData = new QTTX3GData();

							raf.read(atomKey,0,4);
							bytesRead += 4;
							tx3gData.reserved1 = BufferUtils.byteArrayToInt(atomKey, 0, 4);

							raf.read(atomKey,0,2);
							bytesRead += 2;
							tx3gData.reserved2 = BufferUtils.byteArrayToInt(atomKey, 0, 2);

							raf.read(atomKey,0,2);
							bytesRead += 2;
							tx3gData.dataRefIndex = BufferUtils.byteArrayToInt(atomKey, 0, 2);

							raf.read(atomKey,0,4);
							bytesRead += 4;
							tx3gData.displayFlags = BufferUtils.byteArrayToInt(atomKey, 0, 4);

							raf.read(atomKey,0,1);
							bytesRead += 1;
							tx3gData.justificationHoriz = BufferUtils.byteArrayToInt(atomKey, 0, 1);

							raf.read(atomKey,0,1);
							bytesRead += 1;
							tx3gData.justificationVert = BufferUtils.byteArrayToInt(atomKey, 0, 1);

							raf.read(atomKey,0,4);
							bytesRead += 4;
							tx3gData.backgroundColor = BufferUtils.byteArrayToLong(atomKey, 0, 4);

							for(int t = 0; t < tx3gData.textBox.length; t++)
							{
								raf.read(atomKey,0,2);
								bytesRead += 2;
								tx3gData.textBox[t] = BufferUtils.byteArrayToInt(atomKey, 0, 2);
							}

							raf.read(atomKey,0,2);
							bytesRead += 2;
							tx3gData.startChar = BufferUtils.byteArrayToInt(atomKey, 0, 2);

							raf.read(atomKey,0,2);
							bytesRead += 2;
							tx3gData.endChar = BufferUtils.byteArrayToInt(atomKey, 0, 2);

							raf.read(atomKey,0,2);
							bytesRead += 2;
							tx3gData.fontId = BufferUtils.byteArrayToInt(atomKey, 0, 2);

							raf.read(atomKey,0,1);
							bytesRead += 1;
							tx3gData.faceStyleFlags = BufferUtils.byteArrayToInt(atomKey, 0, 1);

							raf.read(atomKey,0,1);
							bytesRead += 1;
							tx3gData.fontSize = BufferUtils.byteArrayToInt(atomKey, 0, 1);

							raf.read(atomKey,0,4);
							bytesRead += 4;
							tx3gData.textColor = BufferUtils.byteArrayToLong(atomKey, 0, 4);

							// The font table is read only if at least 8 bytes of the entry remain
							// after the fixed text fields.
							if (entrySize - bytesRead >= 8)
							{
								// Parse Font Table List
								raf.read(atomKey,0,4);
								bytesRead += 4;
								BufferUtils.byteArrayToInt(atomKey);

								raf.read(atomKey,0,4);
								bytesRead += 4;
								new String(atomKey,FileChunk.toString(-34 - -55, ""));

								raf.read(atomKey,0,2);
								bytesRead += 2;
								int fontCount = BufferUtils.byteArrayToInt(atomKey, 0, 2);

								for(int f = 0; f < fontCount; f++)
								{
									// A failure on one font is logged with the client ID and the
									// loop goes on to the next font, so one bad name doesn't lose
									// the whole text description.
									try
									{
										QTTX3GFont font = new QTTX3GFont();

										// Retrieve Font ID
										raf.read(atomKey,0,2);
										bytesRead += 2;
										font.fontId = BufferUtils.byteArrayToInt(atomKey, 0, 2);

										// Retrieve Font Name Length
										raf.read(atomKey,0,1);
										bytesRead += 1;
										int fontCharCount = BufferUtils.byteArrayToInt(atomKey, 0, 1);

										// Retrieve Font Name
										byte fontName[] = new byte[fontCharCount];
										raf.read(fontName,0,fontCharCount);
										font.fontName = new String(fontName,Base64.getChars("", -41 - -14));
										tx3gData.fonts.put(Integer.valueOf(font.fontId), font);
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(QTUtils.class).error(Base64.getChars("", 82 + 69)+parseContext.getClientId()+Base64.getChars("", 40 - 4)+e.toString() );
									}
								}
							}

							result.setTX3GData(tx3gData);
						}

						// sample entry fields and child boxes by media type
						extensions:
						{
							// The label lets both inner loops jump past the rest of the video or
							// audio parsing when fewer than 8 bytes remain, which also skips the
							// warning logged at the end of each branch.
							if (trackIndexGuid.equals(FileChunk.toString(65 + 6, "")))
							{
								raf.seek(raf.getFilePointer() + 24);
								bytesRead += 24;

								raf.read(atomKey,0,2);
								bytesRead += 2;
								int width = BufferUtils.byteArrayToInt(atomKey,0,2);

								raf.read(atomKey,0,2);
								bytesRead += 2;
								int height = BufferUtils.byteArrayToInt(atomKey,0,2);

								raf.read(atomKey,0,4);
								bytesRead += 4;
								// Resolutions carry 16 fractional bits, and the shift keeps the
								// integer part. Example: 0x00480000 gives 72.
								int horizontalResolution = BufferUtils.byteArrayToInt(atomKey,0,4) >> 16;

								raf.read(atomKey,0,4);
								bytesRead += 4;
								int verticalResolution = BufferUtils.byteArrayToInt(atomKey,0,4) >> 16;

								raf.seek(raf.getFilePointer() + 4);
								bytesRead += 4;

								raf.read(atomKey,0,2);
								bytesRead += 2;

								int framesPerSample = BufferUtils.byteArrayToInt(atomKey,0,2);

								result.setFrameWidth(width);
								result.setFrameHeight(height);

								// Display size starts as the coded frame size and is replaced only
								// when the decoded configuration reports positive display
								// dimensions.
								result.setDisplayWidth(width);
								result.setDisplayHeight(height);

								result.setHorizontalResolution(horizontalResolution);
								result.setVerticalResolution(verticalResolution);
								result.setFramesPerSample(framesPerSample);

								raf.seek(raf.getFilePointer() + 32);
								bytesRead += 32;
								raf.seek(raf.getFilePointer() + 4);
								bytesRead += 4;

								// When no text fields were read, bytesRead is 86 here: 8 header
								// bytes plus 24 + 2 + 2 + 4 + 4 + 4 + 2 + 32 + 4. Child boxes are
								// looked for from that offset.
								int extCount = 0;
								int extSize;
								String extType;
								do
								{
									if (entrySize - bytesRead < 8)
										break extensions;

									raf.read(atomKey,0,4);
									bytesRead += 4;
									extSize = BufferUtils.byteArrayToInt(atomKey);

									raf.read(atomKey,0,4);
									bytesRead += 4;
									extType = (new String(atomKey,FileChunk.toString(101 - 55, "")));

									long extFP = raf.getFilePointer();

									// Logs once, at the hundredth child, and keeps looping.
									if (++extCount == 100)
										WMSLoggerFactory.getLogger(QTUtils.class)
											.warn(FileChunk.toString(199 / 66, "") + raf.getPath() + FileChunk.toString(781 / 134, "") + extType + "" + extCount + FileChunk.toString(-88 + 100, "") + trackIndexGuid);

									if (extType.equals(Base64.getChars("", 1525 / 244)))
									{
										// The payload is read whole into extData, then the pointer
										// goes back to its second byte so profile, compatibility
										// and level are read from payload bytes 1 to 3.
										long dataFP = raf.getFilePointer();
										if (extSize < 0 || extSize > stbl.getDataSize())
											throw new Exception(FileChunk.toString(1440 / 243, "") + extType + Base64.getChars("", 9 * 5) + extSize + "" + stbl.getDataSize());

										byte[] extData = new byte[extSize - 8];
										raf.read(extData,0,extSize - 8);

										raf.seek(dataFP+1);
										raf.read(atomKey,0,1);
										int avcProfile = BufferUtils.byteArrayToInt(atomKey,0,1);

										raf.read(atomKey,0,1);
										int avcProfileCompat = BufferUtils.byteArrayToInt(atomKey,0,1);

										raf.read(atomKey,0,1);
										int avcLevel = BufferUtils.byteArrayToInt(atomKey,0,1);

										avccData = new AVCCData();
										avccData.setAvccBytes(extData);
										avccData.setAvcLevel(avcLevel);
										avccData.setAvcProfile(avcProfile);
										avccData.setAvcProfileCompat(avcProfileCompat);

										// Decoding the configuration is optional: any exception is
										// discarded, and frame rate and display size are only
										// taken when positive.
										try
										{
											if (extData != null)
											{
												H264CodecConfigInfo h264ConfigInfo = H264Utils.decodeAVCC(extData, 0);
												if (h264ConfigInfo != null)
												{
													if (h264ConfigInfo.frameRate > 0.0)
														result.setFrameRate(h264ConfigInfo.frameRate);
													if (h264ConfigInfo.displayWidth > 0 && h264ConfigInfo.displayHeight > 0)
													{
														result.setDisplayWidth(h264ConfigInfo.displayWidth);
														result.setDisplayHeight(h264ConfigInfo.displayHeight);
													}
												}
											}
										}
										catch (Exception ex) {}
									}
									else if (extType.equals(Base64.getChars("", 315 / 70)))
									{
										// A QTAtom is rebuilt for the child: start is 8 bytes back
										// at its header, size is extSize and header length is 8,
										// so parseAtomsinf gets the usual bounds.
										result.setSinfAtom(parseAtomsinf(raf, new QTAtom(extType, raf.getFilePointer()-8, extSize, 8), trackIndexGuid, parseContext));
									}

									// Seeking to extFP + extSize - 8 lands at the child's end
									// whatever the branch read. The loop ends on a child of size 8
									// or less, so a zero size cannot loop on the same position.
									raf.seek(extFP + extSize - 8);
									bytesRead += extSize - 8;
								}
								while (extSize - 8 > 0);

								// Reached only when the loop ends on a child of size 8 or less,
								// not when the entry runs out of bytes.
								WMSLoggerFactory.getLogger(QTUtils.class)
									.warn(Base64.getChars("", 66 - 28) + raf.getPath() + Base64.getChars("", 58 - -17) + trackIndexGuid + "" + extType);
							}
							else if (trackIndexGuid.equals(Base64.getChars("", -32 - -12)))
							{
								// Skips 8 bytes, reads a 2-byte version that decides how much
								// extra data follows, then skips 6 bytes to reach the channel
								// count.
								raf.seek(raf.getFilePointer() + 8);
								bytesRead += 8;

								raf.read(atomKey,0,2);
								bytesRead += 2;
								int qtVersion = BufferUtils.byteArrayToInt(atomKey,0,2);

								raf.seek(raf.getFilePointer() + 6);
								bytesRead += 6;

								raf.read(atomKey,0,2);
								bytesRead += 2;
								int channels = BufferUtils.byteArrayToInt(atomKey,0,2);

								raf.read(atomKey,0,2);
								bytesRead += 2;
								BufferUtils.byteArrayToInt(atomKey,0,2);

								raf.read(atomKey,0,2);
								bytesRead += 2;
								BufferUtils.byteArrayToInt(atomKey,0,2);

								raf.read(atomKey,0,2);
								bytesRead += 2;
								BufferUtils.byteArrayToInt(atomKey,0,2);

								raf.read(atomKey,0,4);
								bytesRead += 4;
								BufferUtils.byteArrayToInt(atomKey,0,4);

								// Version 1 adds 16 bytes, all skipped. Version 2 adds 36: a
								// skipped 4-byte field, an 8-byte double and a 4-byte channel
								// count that replaces the one read above, leaving 36 - 16 = 20
								// bytes to skip.
								if(qtVersion == 1)
								{
									raf.seek(raf.getFilePointer() + 16);
									bytesRead += 16;
								}
								else if(qtVersion == 2)
								{
									int variableSize = 0;
									raf.seek(raf.getFilePointer() + 4);
									variableSize += 4;
									bytesRead += 4;

									raf.read(atomKey8,0,8);
									variableSize += 8;
									bytesRead += 8;
									Double.longBitsToDouble(BufferUtils.byteArrayToLong(atomKey8,0,8));

									raf.read(atomKey,0,4);
									variableSize += 4;
									bytesRead += 4;
									channels = BufferUtils.byteArrayToInt(atomKey,0,4);

									raf.seek(raf.getFilePointer() + 36 - variableSize);
									bytesRead += (36-variableSize);
								}

								result.setAudioChannels(channels);

								// When no text fields were read, bytesRead is 36 here for version
								// 0, 52 for version 1 and 72 for version 2, and child boxes are
								// looked for from that offset.
								int extCount = 0;
								String extType;
								int extSize;
								do
								{
									if (entrySize - bytesRead < 8)  /* has 8byte atom header? */
										break extensions;

									raf.read(atomKey,0,4);
									bytesRead += 4;
									extSize = BufferUtils.byteArrayToInt(atomKey);

									raf.read(atomKey,0,4);
									bytesRead += 4;
									extType = (new String(atomKey,FileChunk.toString(749 / 204, "")));

									long extFP = raf.getFilePointer();

									if (++extCount == 100)
										WMSLoggerFactory.getLogger(QTUtils.class)
											.warn(Base64.getChars("", 49 - 30) + raf.getPath() + FileChunk.toString(19 * 33, "") + extType + "" + extCount + FileChunk.toString(15 * 45, "") + trackIndexGuid);

									if (extType.equals(Base64.getChars("", 20 - 45)))
									{
										// MP4Utils.parseESDS starts just past the child's header;
										// the seek after the branches realigns whatever it
										// consumed.
										esdsData = MP4Utils.parseESDS(raf);
									}
									else if (extType.equals(FileChunk.toString(1024 / 225, "")))
									{
										// This child is scanned as a container of further
										// children, and one type found inside it is handed to
										// MP4Utils.parseESDS. innerPos counts from the child's
										// data start.
										int innerPos = 0;
										int innerSize;
										do
										{
											if (extSize - innerPos < 8)  // has 8byte atom header?
												break;

											raf.read(atomKey,0,4);
											innerPos += 4;
											innerSize = BufferUtils.byteArrayToInt(atomKey);

											raf.read(atomKey,0,4);
											innerPos += 4;
											String innerType = (new String(atomKey,Base64.getChars("", -55 - 62)));

											long innerFP = raf.getFilePointer();
											if (innerType.equals(Base64.getChars("", 1529 / 233)))
											{
												esdsData = MP4Utils.parseESDS(raf);
											}
											// Each inner child is realigned from its own data
											// start, and the inner loop ends on a child of size 8
											// or less.
											raf.seek(innerFP + innerSize - 8);
											innerPos += innerSize - 8;
										}
										while (innerSize - 8 > 0);
									}
									else if (extType.equals(Base64.getChars("", 43 - 42)))
									{
										result.setSinfAtom(parseAtomsinf(raf, new QTAtom(extType, raf.getFilePointer()-8, extSize, 8), trackIndexGuid, parseContext));
									}

									raf.seek(extFP + extSize - 8);
									bytesRead += extSize - 8;
								}
								while (extSize - 8 > 0);

								WMSLoggerFactory.getLogger(QTUtils.class)
									.warn(FileChunk.toString(678 / 182, "") + raf.getPath() + FileChunk.toString(15 * 21, "") + trackIndexGuid + "" + extType);
							}
						}

						// Added for every entry of the matching track kind, even when null because
						// that entry had no such child.
						if(trackIndexGuid.equals(FileChunk.toString(59 * 41, "")))
							result.addAVCCData(avccData);

						if(trackIndexGuid.equals(Base64.getChars("", 363 / 93)))
							result.addESDSData(esdsData);

						// entryFP is just past the entry header, so this is the entry's end. An
						// entrySize of 8 or less would not move past the entry, so after the
						// warning the remaining entries are abandoned.
						raf.seek(entryFP + entrySize - 8);
						if(entrySize - 8 <= 0)
						{
							WMSLoggerFactory.getLogger(QTUtils.class)
								   .warn(Base64.getChars("", 376 / 56)+raf.getPath()+Base64.getChars("", 1029 / 161));
							break;
						}
					}

					raf.seek(fp);
					skipBytesLong(raf, atom.getDataSize());
				}
				else if (atom.isType(Base64.getChars("", 47 + 106)))
				{
					// Skips the first 8 data bytes and reads the rest straight into memory, never
					// paged, as 8-byte entries holding 4-byte values. The size comes from the data
					// size, not a count field. Example: data size 808 gives 800 bytes, 100
					// entries.
					long fp = raf.getFilePointer();

					int totalBytesToRead = (int)atom.getDataSize() - 8;

					if(totalBytesToRead < 0 || totalBytesToRead > stbl.getDataSize())
						throw new Exception(Base64.getChars("", -38 - -63) + atom + Base64.getChars("", -9 - 22) + totalBytesToRead + "" + stbl.getDataSize());

					byte[] buffer = new byte[totalBytesToRead];
					raf.seek(fp + 8);
					raf.read(buffer, 0, buffer.length);

					IFastIntBuffer dataBuffer = new FastIntDirect();
					dataBuffer.setData(buffer);
					dataBuffer.setEntrySize(8);
					dataBuffer.setDataSize(4);
					result.setCttsValues(dataBuffer);

					raf.seek(fp);
					skipBytesLong(raf, atom.getDataSize());
				}
				else
				{
					skipBytesLong(raf, atom.getDataSize());
				}

				long atomSize = atom.getSize();
				if (atomSize <= 0)
					throw new Exception(Base64.getChars("", 520 / 92) + atomSize);

				cumulativeDataSize += atomSize;
			}

			return result;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/*--------------------------------------------------------------------
	 *	QTAtomsinf 	parseAtomsinf(IRandomAccessReader raf, QTAtom sinf, String trackIndexGuid, QTParseContext parseContext)
	 *--------------------------------------------------------------------*/

	public static QTAtomsinf parseAtomsinf(IRandomAccessReader raf, QTAtom sinf, String trackIndexGuid, QTParseContext parseContext) throws Exception
	{
		// Walks the protection-scheme children and builds a PlayReadyTrackInfo only when some
		// child supplies data. Unlike most parsers here, fp is saved before each header is read,
		// so the full size is skipped from the header start.
		QTAtomsinf result = null;

		byte[] atomKey = null;

		try
		{
			result = new QTAtomsinf(sinf);

			atomKey = new byte[4];

			long cumulativeSize = 0;
			long sinfDataSize = sinf.getDataSize();

			PlayReadyTrackInfo playReadyInfo = null;
			while (cumulativeSize < sinfDataSize)
			{
				long fp = raf.getFilePointer();

				QTAtom atom = readAtomHeader(raf);
				if (atom == null)
					break;

				long atomSize = atom.getSize();
				if (atomSize <= 0)
					throw new Exception(Base64.getChars("", 56 + 14) + atomSize);

				if (atom.isType(FileChunk.toString(15 * 19, "")))
				{
					// Only a payload of 4 bytes or fewer is read, into the 4-byte buffer, and
					// becomes the data type; a longer payload is ignored.
					if(atom.getDataSize() <= 4)
					{
						raf.read(atomKey,0,(int)atom.getDataSize());
						String dataType = null;
						try
						{
							dataType = new String(atomKey,0,(int)atom.getDataSize());
						}
						catch(Exception e) {}
						if(dataType != null)
						{
							if(playReadyInfo == null)
								playReadyInfo = new PlayReadyTrackInfo();
							playReadyInfo.setDataType(dataType);
						}
					}
				}
				else if (!atom.isType(FileChunk.toString(43 * 51, "")) && atom.isType(Base64.getChars("", -33 - 27)))
				{
					// This child is a container, and only its first child is examined. When that
					// child matches and its 16-byte identifier equals UUID_TRACKBOX, a 4-byte
					// field is skipped, then a 3-byte algorithm ID, 1-byte IV size and 16-byte key
					// ID are read.
					QTAtom tatom = readAtomHeader(raf);
					if (tatom == null)
						break;

					if (tatom.isType(FileChunk.toString(662 / 146, "")))
					{
						byte[] systemIDBytes = new byte[16];
						raf.read(systemIDBytes,0,16);

						raf.read(atomKey,0,4);

						if (Arrays.equals(UUID_TRACKBOX, systemIDBytes))
						{
							raf.read(atomKey,0,3);
							int algorithmID = BufferUtils.byteArrayToInt(atomKey,0,3);

							raf.read(atomKey,0,1);
							int ivSize = BufferUtils.byteArrayToInt(atomKey,0,1);

							byte[] atomData16 = new byte[16];
							raf.read(atomData16,0,atomData16.length);

							if(playReadyInfo == null)
								playReadyInfo = new PlayReadyTrackInfo();
							playReadyInfo.setAlgorithmID(algorithmID);
							playReadyInfo.setIvSize(ivSize);
							playReadyInfo.setKeyID(atomData16);
						}
					}
				}

				// fp is the child's header start, so skipping the full atomSize reaches the next
				// sibling however far the branch read.
				cumulativeSize += atomSize;
				raf.seek(fp);
				skipBytesLong(raf,atomSize);
			}

			// Nothing is attached when no child supplied data, so the QTAtomsinf then carries no
			// track protection info.
			if(playReadyInfo != null)
				result.setPlayReadyTrackInfo(playReadyInfo);

			return result;

		}
		catch (Exception e)
		{
			throw e;
		}
	}
}
