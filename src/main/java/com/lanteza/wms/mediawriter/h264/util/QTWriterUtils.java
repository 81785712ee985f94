/*
 * Builds and patches QuickTime-style atom trees in a RandomAccessFile, both for a new file and for
 * appending to an existing one. Every atom is written in three steps: startAtom reserves an 8-byte
 * header, the payload is written, and stopAtom seeks back to fill in the size and type. Container
 * atoms keep their start positions on the QTWriterContext stack, so each writeStart call must be
 * matched by its writeStop in reverse order. For appending, loadForAppend copies the old movie
 * atom into a temporary file, reads timescales, durations and table locations from it (op 0), and
 * cuts the file after the mdat; flushForAppend later extends the mdat size and reads the remaining
 * table locations (op 1), so the table writers can merge old and new entries. Errors are logged
 * and not rethrown.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.io.RandomAccessFile;
import java.util.Iterator;

/**
 * Every method is static, and all per-file state lives in the QTWriterContext and
 * QTWriterContextTrack objects passed in; the class itself holds only constants.
 */
public class QTWriterUtils
{
	/**
	 * These constants carry the same values the loadForAppendParse methods take in op. Op 0 is the
	 * pass run by loadForAppend and op 1 the pass run by flushForAppend.
	 */
	public final static int PARSETEMP_OPEN = 0;
	public final static int PARSETEMP_CLOSE = 1;
	
	/**
	 * Chunk size (48 KiB) used by loadForAppend to copy the old movie atom into the temporary
	 * file; a 100,000-byte atom is copied as 49152 + 49152 + 1696 bytes.
	 */
	public static final int MOOVCOPYBUFFERSIZE = 49152;
	
	/**
	 * Closes an atom opened by startAtom. atomStartLoc is the position just after the 8-byte
	 * placeholder, and the file pointer must sit at the atom's end, so atomSize is the payload
	 * length. It seeks back, writes the header, then seeks forward so writing can continue where
	 * it stopped. Example: placeholder at 92..99, atomStartLoc 100 and pointer 120 give atomSize
	 * 20; the header at 92 gets size 28 and the first four bytes of atomID, and the pointer
	 * returns to 120.
	 */
	public static void stopAtom(RandomAccessFile out, QTWriterContext ctx, String atomID, long atomStartLoc)
	{
		try
		{
			long atomSize = out.getFilePointer() - atomStartLoc;
			// The context's shared scratch buffer must hold at least 16 bytes, and its first 8 or
			// 16 bytes are overwritten on every call, so nothing may be kept in it across
			// stopAtom.
			byte[] buff = ctx.getWorkBuffer();
			// A 32-bit size field holds at most 0xFFFFFFFF. When header plus payload exceeds that,
			// the atom needs the 16-byte extended form (size 1, type, 64-bit size), but only 8
			// bytes were reserved in front of it.
			if (atomSize + 8 > 0xFFFFFFFFL)
			{
				// This lands on atomStartLoc - 12, the last four bytes of the 8 bytes just before
				// the placeholder, which is the type field when those 8 bytes form a complete
				// empty atom. writeNewFileHeader writes such an empty atom directly before the
				// mdat placeholder.
				out.seek(out.getFilePointer() - atomSize - 16 + 4);
				byte[] tmpAtom = new byte[4];
				out.read(tmpAtom, 0, 4);
				// Fallback text that stays in place if decoding the four bytes below throws,
				// because the catch is empty.
				String tmpAtomType = Base64.getChars("", 15 * 57);
				try
				{
					// Decodes the four raw bytes with a charset name obtained from a looked-up
					// string; an unsupported charset falls through to the empty catch.
					tmpAtomType = new String(tmpAtom, FileChunk.toString(11 - 41, ""));
				}
				catch (Exception e)
				{
				}
				// The read left the pointer at atomStartLoc - 8, so stepping back 8 more lands on
				// atomStartLoc - 16, the start of the preceding 8-byte atom.
				out.seek(out.getFilePointer() - 8);
				// The preceding atom is given up only when it has one of the two accepted types.
				// Its 8 bytes plus the 8-byte placeholder become one 16-byte extended header, so
				// that atom disappears from the file.
				if(tmpAtomType.equals(FileChunk.toString(41 - 35, "")) || tmpAtomType.equals(Base64.getChars("", 5 * 3))) 
				{
					// In the extended header, a 32-bit size of 1 marks that a 64-bit size follows
					// the type. That size counts all 16 header bytes plus the payload: a
					// 5,000,000,000-byte payload gives 5,000,000,016.
					BufferUtils.intToByteArray(1, buff, 0, 4);
					System.arraycopy(atomID.getBytes(), 0, buff, 4, 4);
					BufferUtils.longToByteArray(atomSize + 16, buff, 8, 8);
					out.write(buff, 0, 16);
					// Skips the payload so the pointer is back at the atom's end, atomStartLoc +
					// atomSize.
					out.seek(out.getFilePointer() + atomSize);
				}
				else
				{
					// Any other preceding atom is left untouched, and the placeholder keeps its
					// zero size. The pointer moves to atomStartLoc - 16 + 16 + atomSize, the
					// atom's end, and only a warning is logged.
					out.seek(out.getFilePointer() + atomSize + 16);
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.toString(13 - -1, "") + ctx.getOutPath() + Base64.getChars("", 16 + 93) + tmpAtomType);
				}
			}
			else
			{				
				out.seek(out.getFilePointer() - atomSize - 8);
				// The int cast keeps the low 32 bits; for sizes up to 0xFFFFFFFF these are exactly
				// the unsigned size bytes, so sizes above 2^31 still come out right.
				BufferUtils.intToByteArray((int)(atomSize + 8), buff, 0, 4);
				// atomID must encode to at least four bytes, and only its first four are copied as
				// the type.
				System.arraycopy(atomID.getBytes(), 0, buff, 4, 4);
				out.write(buff, 0, 8);
				out.seek(out.getFilePointer() + atomSize);
			}
		}
		catch (Exception e)
		{
			// Errors are logged with a stack trace and not rethrown, so the caller carries on as
			// if the atom were closed.
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars("", -65 - -2) + ctx.getOutPath() + Base64.getChars("", -13 - 34) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Reserves the 8-byte header (size and type) as zeros and returns the position right after it.
	 * That is the first payload byte and the value stopAtom expects. On an I/O failure it logs the
	 * error and returns 0.
	 */
	public static long startAtom(RandomAccessFile out, QTWriterContext ctx)
	{
		long atomStartLoc = 0;
		try
		{
			out.writeLong(0);
			atomStartLoc = out.getFilePointer();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars("", 48 - 56) + ctx.getOutPath() + Base64.getChars("", 923/173) + e.toString());
			e.printStackTrace();
		}
		return atomStartLoc;
	}

	// FTYP
	public static void writeAtomFTYP(RandomAccessFile out, QTWriterContext ctx)
	{
		try
		{
			// The payload is the major brand's bytes, a 4-byte version, then each compatible
			// brand's bytes in order. The layout relies on each brand string encoding to exactly
			// four bytes, since nothing pads or trims them.
			long atomStartLoc = startAtom(out, ctx);
			out.write(ctx.getMajorBrand().getBytes());
			out.write(BufferUtils.intToByteArray(ctx.getMajorBrandVersion()));
			String[] compatibleBrands = ctx.getCompatibleBrands();
			for(int i=0; i<compatibleBrands.length; i++)
			{
				out.write(compatibleBrands[i].getBytes());
			}
			stopAtom(out, ctx, Base64.getChars("", 791/158), atomStartLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(45 - 48, "") + ctx.getOutPath() + FileChunk.toString(27 - -47, "") + e.toString());
		}
	}

	// WIDE
	public static void writeAtomWIDE(RandomAccessFile out, QTWriterContext ctx)
	{
		try
		{
			// An atom with no payload: startAtom and stopAtom together produce exactly 8 bytes, a
			// size of 8 plus the type. Written just before the mdat, it is the atom whose space
			// stopAtom and writeAppendMDAT can reuse for the mdat's extended header.
			long atomStartLoc = startAtom(out, ctx);
			stopAtom(out, ctx, FileChunk.toString(56 + 124, ""), atomStartLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(331/63, "") + ctx.getOutPath() + FileChunk.toString(619/156, "") + e.toString());
		}
	}
	
	// MDAT START
	public static void writeStartMDAT(RandomAccessFile out, QTWriterContext ctx)
	{
		try
		{
			// The mdat stays open: its start location goes on the context's stack and is closed
			// later by writeStopMDAT, which pops it, so no other pushed container may still be
			// open above it at that point.
			ctx.pushStartLoc(startAtom(out, ctx));
			// Records the first byte of media data, right after the 8-byte placeholder.
			ctx.setMdatLocation(out.getFilePointer());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars("", 44 - -32) + ctx.getOutPath() + FileChunk.toString(-33 - 6, "") + e.toString());
		}
	}
	
	/**
	 * Rewrites the size of the mdat found by loadForAppend so it spans to the current end of file,
	 * then restores the pointer. mdatSize counts from the atom's offset, so it includes the
	 * header. Example: an mdat at offset 1000 with an 8-byte header and the file end at 5000
	 * stores 4000 in the 32-bit field. With no recorded mdat, the method only seeks back to the
	 * end.
	 */
	public static void writeAppendMDAT(RandomAccessFile out, QTWriterContext ctx)
	{
		try
		{
			long mdatEndLoc = out.getFilePointer(); // save the end of the file
			QTAtom mdatAtom = ctx.getMdatAppendAtom();
			if(mdatAtom != null)
			{
				long mdatSize = mdatEndLoc - mdatAtom.getOffset(); //calculate the mdat size
				// An mdat that already had an extended header keeps it; only the 64-bit size at
				// offset + 8 is replaced.
				if(mdatAtom.getHeaderSize() > 8)
				{
					out.seek(mdatAtom.getOffset() + 8);
					byte[] mdatSizeBytes = new byte[8];
					BufferUtils.longToByteArray(mdatSize, mdatSizeBytes, 0, 8);					
					out.write(mdatSizeBytes);
				}
				else
				{
					// An 8-byte header whose grown mdat no longer fits 32 bits uses the same
					// approach as stopAtom and borrows the preceding 8-byte atom. The read starts
					// at offset - 4, that atom's type field.
					if(mdatSize > 0xFFFFFFFFL)
					{
						//get the actual header 
						out.seek(mdatAtom.getOffset()-4);
						byte[] tmpAtom = new byte[4];
						out.read(tmpAtom, 0, 4);
						String tmpAtomType = FileChunk.toString(62 - -44, "");
						try
						{
							tmpAtomType = new String(tmpAtom, Base64.getChars("", -63 + 125));
						}
						catch (Exception e)
						{
						}
						
						// The new header begins at offset - 8, so the stored size is mdatSize + 8.
						// Example: offset 1000 and end 5,000,000,000 give mdatSize 4,999,999,000,
						// written at 992 as 4,999,999,008.
						byte[] buff = new byte[16];
						// After the 4-byte read the pointer is at offset, so this seeks to offset
						// - 8.
						out.seek(out.getFilePointer() - 8);					
						if(tmpAtomType.equals(Base64.getChars("", -61 - -59)) || tmpAtomType.equals(FileChunk.toString(107 + 4, ""))) 
						{
							// update the store 64bit size
							BufferUtils.intToByteArray(1, buff, 0, 4);
							// The type field of the rewritten header comes from a looked-up
							// string, not from the atom's recorded type.
							System.arraycopy(Base64.getChars("", 573/107).getBytes(), 0, buff, 4, 4);
							BufferUtils.longToByteArray(mdatSize + 8, buff, 8, 8);
							out.write(buff, 0, 16);
						}
						else
						{
							// Any other preceding atom is left alone; the mdat keeps its old size
							// and only a warning is logged.
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.getChars("", 33 - -54) + ctx.getOutPath() + Base64.getChars("", -40 - 13) + tmpAtomType);
						}
					}
					else
					{
						// update the 32-bit size
						out.seek(mdatAtom.getOffset());
						// Writes the low four bytes of mdatSize at the atom's offset, where its
						// 32-bit size field sits.
						byte[] mdatSizeBytes = new byte[4];
						BufferUtils.longToByteArray(mdatSize, mdatSizeBytes, 0, 4);
						out.write(mdatSizeBytes);
					}
				}
			}
			// Whichever branch ran, the pointer goes back to the recorded end so further media
			// data is written after it.
			out.seek(mdatEndLoc); // restore the end of the file
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars("", 546 / 157) + ctx.getOutPath() + FileChunk.toString(-45 - 40, "") + e.toString());
		}		
	}
	
	// MDAT STOP
	public static void writeStopMDAT(RandomAccessFile out, QTWriterContext ctx)
	{
		try
		{
			// Pops the location pushed by writeStartMDAT. Pops mirror pushes, so every container
			// opened after the mdat must already be closed here.
			stopAtom(out, ctx, Base64.getChars("", 19 * 41), ctx.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars("", 39 * 13) + ctx.getOutPath() + Base64.getChars("", 31 * 33) + e.toString());
			e.printStackTrace();
		}
	}

	// MOOV START
	public static void writeStartMOOV(RandomAccessFile out, QTWriterContext ctx)
	{
		try
		{
			// Opens the movie container. writeStopMOOV pops this location, so every track-level
			// start pushed after it must be popped first.
			ctx.pushStartLoc(startAtom(out, ctx));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(74 - 9, "") + ctx.getOutPath() + FileChunk.toString(41 + 52, "") + e.toString());
		}
	}

	// MOOV STOP
	public static void writeStopMOOV(RandomAccessFile out, QTWriterContext ctx)
	{
		try
		{
			// Closing the container also sets its size, which covers every child atom written
			// since writeStartMOOV.
			stopAtom(out, ctx, Base64.getChars("", -29 - -58), ctx.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(35 * 45, "") + ctx.getOutPath() + Base64.getChars("", 45 * 59) + e.toString());
		}
	}

	// MVHD
	public static void writeAtomMVHD(RandomAccessFile out, QTWriterContext ctx)
	{
		try
		{
			long atomStartLoc = startAtom(out, ctx);

			long time = ctx.getTime();
			long duration = ctx.getDuration();

			// Version 1 widens the time and duration fields to 64 bits and is chosen only when the
			// duration needs more than 32 bits; duration 4,294,967,296 selects it.
			// updateHighestAtomVersion records the choice so writeMOOVAtom can warn afterwards.
			int trackHeaderVersion = duration >= 0x100000000L ? 1 : 0;
			ctx.updateHighestAtomVersion(trackHeaderVersion);
			
			out.write(trackHeaderVersion);					// version
			out.write(BufferUtils.intToByteArray(0, 3));	// flags

			if (trackHeaderVersion > 0)
			{
				// Version 1 writes each time as 8 bytes; version 0 writes the low 4 bytes of the
				// same value.
				out.write(BufferUtils.longToByteArray(time));		// creation time
				out.write(BufferUtils.longToByteArray(time));		// modification time
			}
			else
			{
				out.write(BufferUtils.longToByteArray(time, 4));	// creation time
				out.write(BufferUtils.longToByteArray(time, 4));	// modification time
			}

			// Movie timescale, cast to int and written as 4 bytes.
			out.write(BufferUtils.intToByteArray((int)ctx.getTimescale()));	// time scale

			if (trackHeaderVersion > 0)
				out.write(BufferUtils.longToByteArray(duration));			// duration
			else
				out.write(BufferUtils.longToByteArray(duration, 4));		// duration
			// Fixed-point constants: 0x00010000 is 1.0 in 16.16 and 0x0100 is 1.0 in 8.8. The nine
			// matrix words below form the identity matrix, with 0x40000000 as 1.0 in the last 2.30
			// entry.
			out.write(BufferUtils.intToByteArray(0x00010000));	// preferred rate
			out.write(BufferUtils.intToByteArray(0x0100, 2));	// preferred volume
			out.write(BufferUtils.intToByteArray(0x0000, 2));	// reserved
			out.write(BufferUtils.intToByteArray(0x00000000));	// reserved
			out.write(BufferUtils.intToByteArray(0x00000000));	// reserved
			out.write(BufferUtils.intToByteArray(0x00010000));	// matrix
			out.write(BufferUtils.intToByteArray(0x00000000));	// matrix
			out.write(BufferUtils.intToByteArray(0x00000000));	// matrix
			out.write(BufferUtils.intToByteArray(0x00000000));	// matrix
			out.write(BufferUtils.intToByteArray(0x00010000));	// matrix
			out.write(BufferUtils.intToByteArray(0x00000000));	// matrix
			out.write(BufferUtils.intToByteArray(0x00000000));	// matrix
			out.write(BufferUtils.intToByteArray(0x00000000));	// matrix
			out.write(BufferUtils.intToByteArray(0x40000000));	// matrix
			out.write(BufferUtils.intToByteArray(0x00000000));	// preview time
			out.write(BufferUtils.intToByteArray(0x00000000));	// preview length
			out.write(BufferUtils.intToByteArray(0x00000000));	// still poster time
			out.write(BufferUtils.intToByteArray(0x00000000));	// selection time
			out.write(BufferUtils.intToByteArray(0x00000000));	// selection length
			out.write(BufferUtils.intToByteArray(0x00000000));	// current time

			out.write(BufferUtils.intToByteArray(ctx.getNextTrackId()));	// next track id

			stopAtom(out, ctx, FileChunk.toString(38 + 14, ""), atomStartLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(41 + 83, "") + ctx.getOutPath() + Base64.getChars("", 567/184) + e.toString());
		}
	}

	// TRAK START
	public static void writeStartTRAK(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack trak)
	{
		try
		{
			// Each writeStart call pushes exactly one location and each writeStop call pops one,
			// so a track's start and stop calls must pair up exactly, nested inside the movie
			// container.
			ctx.pushStartLoc(startAtom(out, ctx));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(41 + 93, "") + ctx.getOutPath() + FileChunk.toString(71 - 54, "") + e.toString());
		}
	}

	// TRAK STOP
	public static void writeStopTRAK(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack trak)
	{
		try
		{
			stopAtom(out, ctx, Base64.getChars("", 53 * 25), ctx.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(17 * 7, "") + ctx.getOutPath() + FileChunk.toString(773/125, "") + e.toString());
		}
	}
	
	// TKHD
	public static void writeAtomTKHD(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack trak, int trakID)
	{
		try
		{
			long atomStartLoc = startAtom(out, ctx);

			long time = ctx.getTime();
			// The duration is taken from the track for the movie timescale, because this header
			// uses the movie's time units. writeAtomMDHD instead uses trak.getDuration() in the
			// track's own units.
			long duration = trak.getDuration(ctx.getTimescale());

			int trackHeaderVersion = duration >= 0x100000000L ? 1 : 0;
			ctx.updateHighestAtomVersion(trackHeaderVersion);
			
			out.write(trackHeaderVersion);					// version

			// Flags start at 0x01; track types 0 and 1 add 0x06, giving 0x07, while any other type
			// keeps 0x01.
			int flags = 0x01;
			if (trak.getTrackType() == 0 || trak.getTrackType() == 1)
				flags |= 0x06;
			out.write(BufferUtils.intToByteArray(flags, 3));

			if (trackHeaderVersion > 0)
			{
				out.write(BufferUtils.longToByteArray(time));		// creation time
				out.write(BufferUtils.longToByteArray(time));		// modification time
			}
			else
			{
				out.write(BufferUtils.longToByteArray(time, 4));	// creation time
				out.write(BufferUtils.longToByteArray(time, 4));	// modification time
			}

			// Written ids start at 1, because writeMOOVAtom passes 0 for its first written track.
			out.write(BufferUtils.intToByteArray(trakID+1));		// track id
			
			out.write(BufferUtils.intToByteArray(0));				// reserved

			if (trackHeaderVersion > 0)
				out.write(BufferUtils.longToByteArray(duration));	// duration
			else
				out.write(BufferUtils.longToByteArray(duration, 4));// duration
			out.write(BufferUtils.intToByteArray(0x00000000));		// reserved
			out.write(BufferUtils.intToByteArray(0x00000000));		// reserved
			out.write(BufferUtils.intToByteArray(0x00000000));		// layer, alt group
			// 0x0100 is a volume of 1.0 in 8.8 fixed point, written for every track type.
			out.write(BufferUtils.intToByteArray(0x0100, 2));		// volume, reserved
			out.write(BufferUtils.intToByteArray(0x0000, 2));		// reserved

			out.write(BufferUtils.intToByteArray(0x00010000));		// matrix
			out.write(BufferUtils.intToByteArray(0x00000000));		// matrix
			out.write(BufferUtils.intToByteArray(0x00000000));		// matrix
			out.write(BufferUtils.intToByteArray(0x00000000));		// matrix
			out.write(BufferUtils.intToByteArray(0x00010000));		// matrix
			out.write(BufferUtils.intToByteArray(0x00000000));		// matrix
			out.write(BufferUtils.intToByteArray(0x00000000));		// matrix
			out.write(BufferUtils.intToByteArray(0x00000000));		// matrix
			out.write(BufferUtils.intToByteArray(0x40000000));		// matrix

			// Only track type 0 gets a size. Width and height are shifted into the integer half of
			// 16.16 fixed point, so 1280 becomes 0x05000000; other types write zero for both.
			if (trak.getTrackType() == 0)
			{
				int width = trak.getWidth();
				int height = trak.getHeight();
				out.write(BufferUtils.intToByteArray(width<<16));
				out.write(BufferUtils.intToByteArray(height<<16));
			}
			else
			{
				out.write(BufferUtils.intToByteArray(0));
				out.write(BufferUtils.intToByteArray(0));
			}

			stopAtom(out, ctx, FileChunk.toString(41 * 17, ""), atomStartLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars("", 654/129) + ctx.getOutPath() + FileChunk.toString(345/103, "") + e.toString());
		}
	}

	// MDIA START
	public static void writeStartMDIA(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack trak)
	{
		try
		{
			ctx.pushStartLoc(startAtom(out, ctx));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars("", 35 * 27) + ctx.getOutPath() + Base64.getChars("", 122 - 116) + e.toString());
		}
	}

	// MDIA STOP
	public static void writeStopMDIA(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack trak)
	{
		try
		{
			stopAtom(out, ctx, Base64.getChars("", 57 * 29), ctx.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars("", 983/142) + ctx.getOutPath() + Base64.getChars("", 63 * 11) + e.toString());
		}
	}
	
	// MDHD
	public static void writeAtomMDHD(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack trak)
	{
		try
		{
			long atomStartLoc = startAtom(out, ctx);

			long time = ctx.getTime();

			// Track duration in the track's own timescale, which is the unit the timescale field
			// below declares.
			long duration = trak.getDuration();

			// Same 32-bit rule as the movie header: version 1 only when the duration reaches 2^32.
			int mdhdVersion = duration >= 0x100000000L ? 1 : 0;
			ctx.updateHighestAtomVersion(mdhdVersion);

			out.write(mdhdVersion);							// version
			out.write(BufferUtils.intToByteArray(0x00, 3));	// flags

			if (mdhdVersion > 0)
			{
				out.write(BufferUtils.longToByteArray(time));		// creation time
				out.write(BufferUtils.longToByteArray(time));		// modification time
			}
			else
			{
				out.write(BufferUtils.longToByteArray(time, 4));	// creation time
				out.write(BufferUtils.longToByteArray(time, 4));	// modification time
			}

			out.write(BufferUtils.intToByteArray((int)trak.getTimescale()));				// time scale

			if (mdhdVersion > 0)
				out.write(BufferUtils.longToByteArray(duration));			// duration
			else
				out.write(BufferUtils.longToByteArray(duration, 4));		// duration
			out.write(BufferUtils.intToByteArray(0x15c7, 2));	// language
			out.write(BufferUtils.intToByteArray(0x0000, 2));	// reserved

			stopAtom(out, ctx, Base64.getChars("", 18 + 13), atomStartLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(20 + 91, "") + ctx.getOutPath() + FileChunk.toString(1360/203, "") + e.toString());
		}
	}

	// MDIA-HDLR
	public static void writeAtomMDIAHDLR(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack trak)
	{
		try
		{
			long atomStartLoc = startAtom(out, ctx);

			out.write(0);									// version
			out.write(BufferUtils.intToByteArray(0x00, 3));	// flags
			out.write(BufferUtils.intToByteArray(0x00));	// predefined

			// Track types 0 and 1 each get their own handler string, and every other type shares
			// the default. The string must encode to four bytes, since nothing pads it.
			switch (trak.getTrackType())
			{
				case 0:
					out.write(Base64.getChars("", 43 - -3).getBytes());
					break;				
				case 1:
					out.write(Base64.getChars("", 700/225).getBytes());
					break;
				default:
					out.write(FileChunk.toString(7 - 50, "").getBytes());
					break;
			}

			out.write(BufferUtils.intToByteArray(0x00));	// reserved
			out.write(BufferUtils.intToByteArray(0x00));	// reserved
			out.write(BufferUtils.intToByteArray(0x00));	// reserved

			out.write(Base64.getChars("", 33 - -43).getBytes());			// component name

			out.write(0);									// string terminator

			stopAtom(out, ctx, Base64.getChars("", 2 - 55), atomStartLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(59 * 49, "") + ctx.getOutPath() + FileChunk.toString(5 - -34, "") + e.toString());
		}
	}

	// MINF START
	public static void writeStartMINF(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack trak)
	{
		try
		{
			ctx.pushStartLoc(startAtom(out, ctx));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars("", 27 + 37) + ctx.getOutPath() + FileChunk.toString(49 - 40, "") + e.toString());
		}
	}

	// MINF STOP
	public static void writeStopMINF(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack trak)
	{
		try
		{
			stopAtom(out, ctx, FileChunk.toString(37 - 2, ""), ctx.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(23 - -18, "") + ctx.getOutPath() + Base64.getChars("", 34 + 101) + e.toString());
		}
	}

	// MINF (SMHD -- Sound Media Information Header)
	public static void writeAtomMINFSMHD(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack trak)
	{
		try
		{
			// Fixed 16-byte atom: 8-byte header, version, 3 flag bytes and four zero bytes.
			long atomStartLoc = startAtom(out, ctx);

			out.write(0);									// version
			out.write(BufferUtils.intToByteArray(0, 3));	// flags
			out.write(BufferUtils.intToByteArray(0, 2));	// reserved
			out.write(BufferUtils.intToByteArray(0, 2));	// reserved

			stopAtom(out, ctx, Base64.getChars("", 47 + 87), atomStartLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars("", 920/241) + ctx.getOutPath() + FileChunk.toString(35 + 123, "") + e.toString());
		}
	}

	// MINF (VMHD -- Video Media Information Header)
	public static void writeAtomMINFVMHD(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack trak)
	{
		try
		{
			// Unlike the sound and null headers, this one writes a flags value of 1. The atom
			// totals 20 bytes: an 8-byte header plus a 12-byte payload.
			long atomStartLoc = startAtom(out, ctx);

			out.write(0);									// version
			out.write(BufferUtils.intToByteArray(1, 3));	// flags
			out.write(BufferUtils.intToByteArray(0, 2));	// graphics mode
			out.write(BufferUtils.intToByteArray(0, 2));	// opcolor
			out.write(BufferUtils.intToByteArray(0, 2));	// opcolor
			out.write(BufferUtils.intToByteArray(0, 2));	// opcolor

			stopAtom(out, ctx, FileChunk.toString(1240/191, ""), atomStartLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars("", 14 - 2) + ctx.getOutPath() + Base64.getChars("", 18 + 92) + e.toString());
		}
	}

	// MINF (NMHD -- Null Media Information Header atom)
	public static void writeAtomMINFNMHD(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack trak)
	{
		try
		{
			// Header with only version and flags, 12 bytes in all.
			long atomStartLoc = startAtom(out, ctx);

			out.write(0);									// version
			out.write(BufferUtils.intToByteArray(0, 3));	// flags

			stopAtom(out, ctx, FileChunk.toString(55 * 13, ""), atomStartLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(-21 - -50, "") + ctx.getOutPath() + FileChunk.toString(647/156, "") + e.toString());
		}
	}

	// MINF (DINF -- Data Information atom)
	public static void writeAtomMINFDINF(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack trak)
	{
		try
		{
			// Three nested atoms are opened in order and closed in reverse, each stopAtom using
			// its own saved start rather than the context stack. Sizes: the innermost is 12 bytes,
			// the middle 16 + 12 = 28, and the outer 8 + 28 = 36.
			long atomStartLoc = startAtom(out, ctx);
			
			// The DINF contains a DREF atom child.
			long atomDinfStartLoc = startAtom(out, ctx);
			out.write(0);									// version
			out.write(BufferUtils.intToByteArray(0, 3));	// flags
			out.write(BufferUtils.intToByteArray(1));		// number of entries 
			
			// The DREF contains a single self-referencing child entry.
			long atomDrefStartLoc = startAtom(out, ctx);
			out.write(0);									// version
			out.write(BufferUtils.intToByteArray(1, 3));	// flags (self-reference)
			stopAtom(out, ctx, Base64.getChars("", 372/117), atomDrefStartLoc);
			
			stopAtom(out, ctx, FileChunk.toString(1490/233, ""), atomDinfStartLoc);

			stopAtom(out, ctx, Base64.getChars("", 640/115), atomStartLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars("", 49 * 7) + ctx.getOutPath() + Base64.getChars("", 1292/200) + e.toString());
		}
	}

	// STBL START
	public static void writeStartSTBL(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack trak)
	{
		try
		{
			ctx.pushStartLoc(startAtom(out, ctx));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(73 - 67, "") + ctx.getOutPath() + Base64.getChars("", 521/78) + e.toString());
		}
	}

	// STBL STOP
	public static void writeStopSTBL(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack trak)
	{
		try
		{
			stopAtom(out, ctx, FileChunk.toString(1503/240, ""), ctx.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars("", 857/131) + ctx.getOutPath() + FileChunk.toString(657/105, "") + e.toString());
		}
	}

	// STSD -- Sample Description
	public static void writeAtomSTSD(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack trak, int trakID)
	{
		try
		{
			// The entry count is taken from getCodecConfigCount before the loop. Each non-null
			// config then adds entries whose layout depends on trak.getSampleType(), and sample
			// types outside 0 to 4 write nothing for that config.
			long atomStartLoc = startAtom(out, ctx);

			out.write(0);									// version
			out.write(BufferUtils.intToByteArray(0, 3));	// flags
			out.write(BufferUtils.intToByteArray(trak.getCodecConfigCount()));	// number of entries

			// i counts the configs written through the generated layouts and supplies data
			// reference index i + 1, so the first such entry refers to index 1.
			int i = 0;
			Iterator<QTWriterContextTrackCodecConfig> codecConfigs = trak.getCodecConfigs().iterator();
			while(codecConfigs.hasNext())
			{
				QTWriterContextTrackCodecConfig codecConfig = codecConfigs.next();
				// Null entries are skipped without advancing i.
				if(codecConfig == null)
					continue;

				// pre-formatted entries are written as-is and do not advance the data reference index
				if(codecConfig.isPreFormatted())
				{
					out.write(codecConfig.getBytes());
					continue;
				}
				else
				{
					// Types 3 and 4 write one minimal 16-byte entry per data type: an 8-byte
					// header, six reserved zero bytes and the 2-byte data reference index, with
					// the data type string as the atom type.
					if (trak.getSampleType() == 3 || trak.getSampleType() == 4)
					{
						for(String dataType : codecConfig.getDataTypes())
						{
							long atomSampleDescriptionStartLoc = startAtom(out, ctx);
							out.write(BufferUtils.intToByteArray(0));		// reserved
							out.write(BufferUtils.intToByteArray(0, 2));	// reserved
							out.write(BufferUtils.intToByteArray(i+1, 2));	// data reference index

							stopAtom(out, ctx, dataType, atomSampleDescriptionStartLoc);
						}
					}
					else if(trak.getSampleType() == 0)
					{
						// The entry type for this layout comes from a looked-up string and is
						// applied only when the entry is closed at the end of the branch.
						String videoEncoder = FileChunk.toString(-18 - 23, "");
						
						long atomSampleDescriptionStartLoc = startAtom(out, ctx);
						
						out.write(BufferUtils.intToByteArray(0));		// reserved
						out.write(BufferUtils.intToByteArray(0, 2));	// reserved
						out.write(BufferUtils.intToByteArray(i+1, 2));	// data reference index
						out.write(BufferUtils.intToByteArray(0, 2));	// version
						out.write(BufferUtils.intToByteArray(0, 2));	// revision level
						out.write(BufferUtils.intToByteArray(0x00000000));		// vendor
						out.write(BufferUtils.intToByteArray(0x00000000));		// temporal quality
						out.write(BufferUtils.intToByteArray(0x00000000));		// spatial quality

						out.write(BufferUtils.intToByteArray(codecConfig.getVideoWidth(),2));	// width
						out.write(BufferUtils.intToByteArray(codecConfig.getVideoHeight(),2));	// height

						out.write(BufferUtils.intToByteArray(0x00480000));		// horizontal resolution (16.16 fixed point)
						out.write(BufferUtils.intToByteArray(0x00480000));		// vertical resolution
						out.write(BufferUtils.intToByteArray(0x00000000));		// reserved
						out.write(BufferUtils.intToByteArray(0x0001, 2));		// frame count

						// The compressor name field is a fixed 32 bytes: a length byte, then the
						// name bytes, with the rest left zero. The copy uses the string length as
						// the byte count, so the name must encode to at most 31 bytes at one byte
						// per character.
						String compressorName = FileChunk.toString(47 * 47, "");
						int len = compressorName.length();
						byte[] videoEncoderBuff = new byte[32];
						videoEncoderBuff[0] = (byte)(len & 0xFF);
						System.arraycopy(compressorName.getBytes(), 0, videoEncoderBuff, 1, len);
						
						out.write(videoEncoderBuff);
						out.write(BufferUtils.intToByteArray(0x0018, 2));		// bit depth
						out.write(BufferUtils.intToByteArray(0xFFFF, 2));		// color table

						// The codec configuration is nested inside the sample entry as its own
						// atom. It is closed before the entry so that the entry's size includes
						// it.
						long codecConfigAtomStartLoc = startAtom(out, ctx);
						out.write(codecConfig.getH264CodecConfig());
						stopAtom(out, ctx, FileChunk.toString(472 / 107, ""), codecConfigAtomStartLoc);

						stopAtom(out, ctx, videoEncoder, atomSampleDescriptionStartLoc);
					}
					else if(trak.getSampleType() == 1)
					{
						// Entry type for the AAC layout, again a looked-up string applied by the
						// closing stopAtom.
						String audioEncoder = Base64.getChars("", 788/199);
						
						long atomSampleDescriptionStartLoc = startAtom(out, ctx);

						out.write(BufferUtils.intToByteArray(0));				// reserved
						out.write(BufferUtils.intToByteArray(0, 2));			// reserved
						out.write(BufferUtils.intToByteArray(i+1, 2));		// data reference index
						out.write(BufferUtils.intToByteArray(0, 2)); 			// version
						out.write(BufferUtils.intToByteArray(0, 2));			// revision level
						out.write(BufferUtils.intToByteArray(0));				// vender
						out.write(BufferUtils.intToByteArray(codecConfig.getAudioChannelCount(),2));		// number of channels
						out.write(BufferUtils.intToByteArray(16,2));			// sample size
						out.write(BufferUtils.intToByteArray(codecConfig.getAudioSampleRate(),2));			// sample rate
						out.write(BufferUtils.intToByteArray(0, 2)); 			// reserved
						out.write(BufferUtils.intToByteArray((int)trak.getTimescale(), 2)); // trak time scale
						out.write(BufferUtils.intToByteArray(0, 2)); 			// reserved

						// An atom nested in the audio entry: 4 zero bytes for version and flags,
						// followed by an MPEG-4 ES descriptor tree built with getDescriptorSize
						// and writeDescriptorHeader.
						long esDescriptorAtomStartLoc = startAtom(out, ctx);

						out.write(BufferUtils.intToByteArray(0));	// version & flags
						
						byte[] aacCodecConfig = codecConfig.getAACCodecConfig();
						// ES_Descriptor
						int audioSpecificSize = 0;
						if (aacCodecConfig != null)
						{
							// Without a config, audioSpecificSize stays 0 and the decoder
							// descriptor gets no nested AudioSpecificConfig.
							audioSpecificSize = getDescriptorSize(aacCodecConfig.length);
						}
						// The decoder config descriptor has 13 payload bytes: object type 1,
						// stream type 1, buffer size 3, max bitrate 4 and average bitrate 4. The
						// ES size adds 3 (2-byte track id and flags byte) plus the full decoder
						// and SL descriptors. Example: a 2-byte config gives audioSpecificSize 4,
						// decoderConfigSize 17 and esSize 3 + 19 + 3 = 25.
						int decoderConfigSize = 13 + audioSpecificSize;
						int esSize = 3 + getDescriptorSize(decoderConfigSize) + getDescriptorSize(1);
						writeDescriptorHeader(out, 0x03, esSize);
						// The same id that writeAtomTKHD writes for this track, trakID + 1.
						out.write(BufferUtils.intToByteArray(trakID+1, 2)); // trackID
						out.write(0x00); // flags
						
						// DecoderConfigDescriptor
						writeDescriptorHeader(out, 0x04, decoderConfigSize);
						out.write(0x40); // objectTypeID
						// Stream type 5 in the upper six bits, upstream flag 0 and a final bit of
						// 1 make the byte 0x15.
						out.write((0x05 << 2) | (0x00 << 1) | (0x01)); // streamType
						// Buffer size takes 3 bytes and the two bitrates 4 bytes each, all taken
						// from the track's values through int casts.
						out.write(BufferUtils.intToByteArray((int)trak.getAudESDSBufferSize(), 3)); // bufferSize
						out.write(BufferUtils.intToByteArray((int)trak.getAudESDSMaxRate())); // maxBitrate
						out.write(BufferUtils.intToByteArray((int)trak.getAudESDSAvgRate())); // avgBitrate
						
						// AudioSpecificConfig
						if (aacCodecConfig != null)
						{
							writeDescriptorHeader(out, 0x05, aacCodecConfig.length);
							out.write(aacCodecConfig);
						}
						
						// SLConfigDescriptor
						int slDescrSize = 1;
						// SL config descriptor with a one-byte payload, which is why esSize added
						// getDescriptorSize(1) = 3.
						writeDescriptorHeader(out, 0x06, slDescrSize);
						out.write(0x02);

						// Closing order matters: the descriptor atom is closed first, then the
						// sample entry, so the entry's size includes the descriptor atom.
						stopAtom(out, ctx, Base64.getChars("", -44 - 45), esDescriptorAtomStartLoc);

						stopAtom(out, ctx, audioEncoder, atomSampleDescriptionStartLoc);
					}
					else if(trak.getSampleType() == 2)
					{
						// Entry type for sample type 2, a looked-up string; this layout carries
						// channel count and sample rate but no nested codec atom.
						String mp3Encoder = FileChunk.toString(83 - 47, "");
						
						long atomSampleDescriptionStartLoc = startAtom(out, ctx);
						
						out.write(BufferUtils.intToByteArray(0));		// reserved
						out.write(BufferUtils.intToByteArray(0, 2));	// reserved
						out.write(BufferUtils.intToByteArray(i+1, 2));	// data reference index

						out.write(BufferUtils.intToByteArray(0, 2));	// version
						out.write(BufferUtils.intToByteArray(0, 2));	// revision level

						out.write(BufferUtils.intToByteArray(0x00000000));		// vendor
						out.write(BufferUtils.intToByteArray(codecConfig.getAudioChannelCount(), 2));		// number of channels
						
						out.write(BufferUtils.intToByteArray(0, 2));	// padding
						out.write(BufferUtils.intToByteArray(0, 2));	// padding
						out.write(BufferUtils.intToByteArray(0, 2));	// padding
						out.write(BufferUtils.intToByteArray(codecConfig.getAudioSampleRate(),2));		// sample rate
						out.write(BufferUtils.intToByteArray(0, 2));	// padding
						
						stopAtom(out, ctx, mp3Encoder, atomSampleDescriptionStartLoc);
					}
				}
				// Reached only for non-null configs that are not pre-formatted, since both skips
				// above use continue.
				i++;
			}

			stopAtom(out, ctx, Base64.getChars("", 830/193), atomStartLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars("", -10 - -18) + ctx.getOutPath() + FileChunk.toString(430/135, "") + e.toString());
			e.printStackTrace();
		}
	}

	// total size of a descriptor: tag byte, variable-length size field and payload
	static int getDescriptorSize(int data)
	{
		// size counts the 7-bit groups needed to hold data, with a minimum of 1. The result adds
		// one tag byte. Examples: data 2 gives size 1 and a result of 4; data 200 is still 1 after
		// a 7-bit shift, so size 2 and a result of 203; data 0 gives 2.
		int size = 1;
		while ((data >> (size * 7)) > 0)
		{
			size++;
		}
		int len = data + 1 + size;
		return len;

	}

	/**
	 * Writes a descriptor tag and its variable-length size, most significant 7-bit group first.
	 * Every size byte but the last sets 0x80 to signal continuation. sizeOfSize =
	 * getDescriptorSize(size) - size - 2 is the number of continuation bytes. Example: size 200
	 * gives 1, so the bytes 0x81 then 0x48 are written, and 1 * 128 + 72 = 200.
	 */
	static void writeDescriptorHeader(RandomAccessFile out, int tag, int size)
	{
		try
		{
			int sizeOfSize = getDescriptorSize(size) - size - 2;
			out.write(tag);
			while (sizeOfSize > 0)
			{
				out.write(0x80 | (size >> (sizeOfSize * 7)));
				sizeOfSize--;
			}
			out.write(size & 0x7F);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars("", 5 * 59) + e.toString());
		}
	}

	// STTS -- Time To Sample
	public static void writeAtomSTTS(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack trak)
	{
		try
		{
			long atomStartLoc = startAtom(out, ctx);

			out.write(0);									// version
			out.write(BufferUtils.intToByteArray(0, 3));	// flags

			QTWriterContextTrackSTTS stts = trak.getSTTS();
			
			// When appending, the old file's time-to-sample entries may sum to less time than the
			// old movie header declared. The shortfall is added to the last old entry so the new
			// samples follow at the right time. The modified last old block is written in place of
			// that block on output.
			long adjustedDuration = 0;
			int adjustDurationCount = 0;
			byte[] adjustDurationLastBlock = null;
			// This applies only in append mode, when there are old samples and at least one old
			// block was loaded by loadForAppendParseSTBL.
			if(ctx.isAppend() && trak.getAppendSampleCount() > 0 && stts.getAppendBlockCount() > 0)
			{
				long oldDuration = trak.getAppendDuration();
				// Converts the old movie duration from the movie timescale to the track timescale.
				// Example: 10,000 at movie timescale 1000 with track timescale 90,000 gives
				// 900,000; an old track duration of 899,000 leaves adjustedDuration 1000. A
				// negative difference is clamped to 0, so durations are never shortened.
				long expectedDuration = ctx.getAppendDuration() * trak.getTimescale() / ctx.getTimescale();
				
				adjustedDuration = expectedDuration - oldDuration;
				if(adjustedDuration < 0)
					adjustedDuration = 0;
				
				if(adjustedDuration > 0)
				{
					// Reads the final entry of the last old block; each entry is 8 bytes, a 4-byte
					// sample count followed by a 4-byte delta.
					adjustDurationLastBlock = stts.getBlock(stts.getAppendBlockCount()-1);
					int appendLastBlockCount = adjustDurationLastBlock.length / 8;
					long appendSampleCount = BufferUtils.byteArrayToLong(adjustDurationLastBlock, ((appendLastBlockCount-1)<<3) + 0, 4);
					long appendSampleDelta = BufferUtils.byteArrayToLong(adjustDurationLastBlock, ((appendLastBlockCount-1)<<3) + 4, 4);

					// A run of several samples is split so only its last sample gets the longer
					// delta: (30, 3000) plus 1000 becomes (29, 3000) and (1, 4000). The block
					// grows by 8 bytes, and adjustDurationCount adds one to the entry count
					// written below.
					if(appendSampleCount > 1)
					{
						adjustDurationCount++;
						byte[] tmpAdjustDurationLastBlock = new byte[adjustDurationLastBlock.length + 8];
						System.arraycopy(adjustDurationLastBlock, 0, tmpAdjustDurationLastBlock, 0, adjustDurationLastBlock.length);
						adjustDurationLastBlock = tmpAdjustDurationLastBlock;
						
						BufferUtils.longToByteArray(appendSampleCount-1, adjustDurationLastBlock, ((appendLastBlockCount-1)<<3) + 0, 4);
						BufferUtils.longToByteArray(1L, adjustDurationLastBlock, (appendLastBlockCount<<3) + 0, 4);
						BufferUtils.longToByteArray(appendSampleDelta + adjustedDuration, adjustDurationLastBlock, (appendLastBlockCount<<3) + 4, 4);
					}
					else
					{
						//update the last stts block with the extra duration
						BufferUtils.longToByteArray(appendSampleDelta + adjustedDuration, adjustDurationLastBlock, ((appendLastBlockCount-1)<<3) + 4, 4);
					}
				}				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.getChars("", 12 + 76) + ctx.getOutPath() + Base64.getChars("", 102 + 83) + oldDuration + "" + expectedDuration + "" + adjustedDuration + "" + trak.getTrackType());
			}
			// The total counts the new entries, the old file's entries and the possible extra
			// split entry.
			int count = stts.getItemCount() + stts.getAppendCount() + adjustDurationCount;
			
			if(count > 0)
			{
				out.write(BufferUtils.intToByteArray(count));
				int blockCount = stts.getBlockCount();
				int appendBlockCount = stts.getAppendBlockCount();
				for(int i=0; i<blockCount; i++)
				{
					byte[] block = stts.getBlock(i);
					if(block != null)
					{
						// Swaps in the adjusted block at index appendBlockCount - 1, the last of
						// the old blocks, which loadForAppendParseSTBL inserted at indexes
						// starting from 0.
						if(adjustDurationLastBlock != null && i == appendBlockCount-1)
							out.write(adjustDurationLastBlock);
						else
							out.write(block);
					}
				}
			}
			else
			{
				// An empty table still writes a zero entry count, so the atom is 16 bytes.
				out.write(BufferUtils.intToByteArray(0));
			}
						
			stopAtom(out, ctx, Base64.getChars("", 32 + 102), atomStartLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars("", 532/149) + ctx.getOutPath() + FileChunk.toString(858/128, "") + e.toString());
		}
	}

	// STSC -- Sample To Chunk
	public static void writeAtomSTSC(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack trak)
	{
		try
		{
			long atomStartLoc = startAtom(out, ctx);

			out.write(0);									// version
			out.write(BufferUtils.intToByteArray(0, 3));	// flags
			
			QTWriterContextTrackSTSC stsc = trak.getSTSC();
			// The count adds new entries to the old file's entries; blocks are written in index
			// order, and null blocks are skipped.
			int count = stsc.getItemCount() + stsc.getAppendCount();
			out.write(BufferUtils.intToByteArray(count));
			if(count > 0)
			{
				int blockCount = stsc.getBlockCount();
				for(int i=0; i<blockCount; i++)
				{
					byte[] block = stsc.getBlock(i);
					if(block != null)
					{
						out.write(block);
					}
				}
			}

			stopAtom(out, ctx, FileChunk.toString(44 - 11, ""), atomStartLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(33 - -40, "") + ctx.getOutPath() + FileChunk.toString(8 + 1, "") + e.toString());
		}
	}

	// STSZ -- Sample Sizes
	public static void writeAtomSTSZ(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack trak)
	{
		try
		{
			long atomStartLoc = startAtom(out, ctx);

			out.write(0);									// version
			out.write(BufferUtils.intToByteArray(0, 3));	// flags

			QTWriterContextTrackSTSZ stsz = trak.getSTSZ();
			// Expansion is flagged by loadForAppendParseSTBL when the old file used one fixed
			// sample size that cannot carry over. The old samples are then listed one by one with
			// that size, followed by the stored blocks.
			if(stsz.isAppendNeedToExpand())
			{
				QTWriterContextTrackSTTS stts = trak.getSTTS();
				
				long fixedSize = 0;
				// The count covers the old samples, given by trak.getAppendSampleCount(), plus the
				// stored items.
				int count = (int)(stsz.getItemCount() + trak.getAppendSampleCount());
				
				out.write(BufferUtils.intToByteArray((int)fixedSize));
				out.write(BufferUtils.intToByteArray(count));

				long appendSampleSize = stsz.getAppendSampleSize();
				// A 16 KiB buffer preloaded with 4096 copies of the old fixed size is written out
				// in slices; 10,000 old samples are written as 4096, 4096 and 1808 entries.
				byte[] sampleSizeBuffer = new byte[4096*4];
				for(int i=0; i<4096; i++)
					BufferUtils.longToByteArray(appendSampleSize, sampleSizeBuffer, i<<2, 4);
				
				long tmpCount = trak.getAppendSampleCount();
				do
				{
					long blockCount = tmpCount;
					if(blockCount > 4096)
						blockCount = 4096;
					out.write(sampleSizeBuffer, 0, (int)(blockCount*4));
					tmpCount -= blockCount;
				}
				while(tmpCount > 0);
				
				int blockCount = stsz.getBlockCount();
				for(int i=0; i<blockCount; i++)
				{
					byte[] block = stsz.getBlock(i);
					if(block != null)
					{
						out.write(block);
					}
				}								
			}
			else
			{
				// This path writes a fixed-size field of 0 followed by the count and every stored
				// size.
				boolean sameSize = false;
				int count = stsz.getItemCount() + stsz.getAppendCount();
				long fixedSize = 0;
				if (sameSize)
				{
					fixedSize = stsz.getFixedSize();
					count = 0;
				}

				out.write(BufferUtils.intToByteArray((int)fixedSize));
				out.write(BufferUtils.intToByteArray(count));

				if(count > 0)
				{					
					int blockCount = stsz.getBlockCount();
					for(int i=0; i<blockCount; i++)
					{
						byte[] block = stsz.getBlock(i);
						if(block != null)
						{
							out.write(block);
						}
					}
				}
			}

			stopAtom(out, ctx, FileChunk.toString(1170/244, ""), atomStartLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(41 * 7, "") + ctx.getOutPath() + FileChunk.toString(-7 - 41, "") + e.toString());
		}
	}

	// STCO, CO64 -- Sample Chunk Offset
	public static void writeAtomSTCO(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack trak)
	{
		try
		{
			boolean isCO64 = true;

			long atomStartLoc = startAtom(out, ctx);

			out.write(0);									// version
			out.write(BufferUtils.intToByteArray(0, 3));	// flags

			QTWriterContextTrackSTCO stco = trak.getSTCO();			
			// The old offsets are 32-bit when the old table was the 32-bit form. In append mode
			// those blocks are widened so the whole table shares one entry width.
			boolean convertOldToCOA64 = ctx.isAppend() && !stco.isAppend64Bit();
			
			int count = stco.getItemCount() + stco.getAppendCount();
			out.write(BufferUtils.intToByteArray(count));
			
			if(count > 0)
			{
				int blockCount = stco.getBlockCount();
				for(int i=0; i<blockCount; i++)
				{
					byte[] block = stco.getBlock(i);
					if(block != null)
					{						
						// Only the first getAppendBlockCount() blocks hold old-file data. Each
						// 4-byte value is copied into an 8-byte slot at j << 3, so a 16,384-byte
						// block becomes 32,768 bytes.
						if(convertOldToCOA64 && i < stco.getAppendBlockCount())
						{
							int elementCount = block.length / 4;
							byte[] co64block = new byte[elementCount*8];
							for(int j=0; j<elementCount; j++)
							{
								long oldOffset = 0;
								oldOffset = BufferUtils.byteArrayToLong(block, j<<2, 4);
								BufferUtils.longToByteArray(oldOffset, co64block, j<<3, 8);
							}
							out.write(co64block);
						}
						else						
							out.write(block);
					}
				}
			}

			stopAtom(out, ctx, isCO64 ? FileChunk.toString(34 - -11, "") : Base64.getChars("", 614/129), atomStartLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(1042/182, "") + ctx.getOutPath() + Base64.getChars("", 45 * 7) + e.toString());
		}
	}
	
	// STSS -- Sync Sample
	public static void writeAtomSTSS(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack trak)
	{
		try
		{
			// writeMOOVAtom calls this only for tracks where isVideo() is true; the count and
			// blocks follow the same pattern as the other tables.
			long atomStartLoc = startAtom(out, ctx);

			out.write(0);
			out.write(BufferUtils.intToByteArray(0, 3));
			QTWriterContextTrackSTSS stss = trak.getSTSS();
			int count = stss.getItemCount() + stss.getAppendCount();
			out.write(BufferUtils.intToByteArray(count));				// sync entries
						
			if(count > 0)
			{
				int blockCount = stss.getBlockCount();
				for(int i=0; i<blockCount; i++)
				{
					byte[] block = stss.getBlock(i);
					if(block != null)
					{
						out.write(block);
					}
				}
			}

			stopAtom(out, ctx, FileChunk.toString(-43 - -4, ""), atomStartLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(15 * 61, "") + ctx.getOutPath() + FileChunk.toString(17 * 63, "") + e.toString());
		}
	}

	// CTTS -- Composition Time to Sample
	public static void writeAtomCTTS(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack trak)
	{
		try
		{
			QTWriterContextTrackCTTS ctts = trak.getCTTS();
			//skip CTTS atom if we didn't store any composition times
			if(ctts.getAppendCount() == 0 && ctts.isAllZero())
				return;

			long atomStartLoc = startAtom(out, ctx);
					
			int count = ctts.getItemCount() + ctts.getAppendCount();

			QTWriterContextTrackSTTS stts = trak.getSTTS();

			// In append mode, an old file without its own entries still has old samples, so a
			// leading entry gives them all an offset of 0. Example: 500 old samples add the entry
			// (500, 0) ahead of the new entries.
			boolean writeSTTSEntry = ctx.isAppend() && ctts.getAppendCount() == 0 && trak.getAppendSampleCount() > 0;
			if(writeSTTSEntry)
				count++;
			
			// 8 bytes: zero version and flags followed by the entry count
			out.write(BufferUtils.longToByteArray(count));
			
			if(count>0)
			{
				if(writeSTTSEntry)
				{
					// 8-byte entry: a 4-byte sample count, then a 4-byte offset left at zero.
					byte[] sttsEntry = new byte[8];
					BufferUtils.longToByteArray(trak.getAppendSampleCount(), sttsEntry, 0, 4);
					out.write(sttsEntry);
				}
				
				int blockCount = ctts.getBlockCount();
				for(int i=0; i<blockCount; i++)
				{
					byte[] block = ctts.getBlock(i);
					if(block != null)
					{
						out.write(block);
					}
				}
			}

			stopAtom(out, ctx, Base64.getChars("", 1407/241), atomStartLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars("", 86 + 75) + ctx.getOutPath() + Base64.getChars("", 2 - -28) + e.toString());
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////// APPEND LOGIC FOR QT FILES /////////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////	
	public static boolean loadForAppendParseSTBL(int op, RandomAccessFile out, long size, QTWriterContextTrack trak)
	{
		// Walks the child atoms of a sample-table container in the temporary file, size bytes
		// long, starting at the current pointer. Op 0 loads the time-to-sample data, the sample
		// descriptions and the sample-to-chunk data. Op 1 registers the sync, size, composition
		// and chunk-offset blocks. Returns false only when an exception ends the walk.
		boolean result = true;
		try
		{
			long offset = 0;
			do
			{
				QTAtom atom = QTUtils.readAtomHeader(out);
				if(atom == null)
					break;

				// offset tracks the bytes consumed, header plus payload for each child, and ends
				// the loop once it reaches size; a null header also ends it.
				offset += atom.getHeaderSize();
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.getChars("", 1318/230) + trak.getContext().getOutPath() + FileChunk.toString(562/108, "") + atom.toString());
				
				if (atom.getType().equals(Base64.getChars("", 35 * 13)))
				{
					if(op == 0)
					{
						// Each branch notes the pointer just past the child's header, reads what
						// it needs and seeks back, so the skip at the bottom of the loop always
						// lands on the next child.
						long currentFilePointer = out.getFilePointer();
						// Skips 1 version byte and 3 flag bytes to reach the 4-byte entry count.
						out.seek(currentFilePointer + 4);
						
						byte[] tmpBuffer = new byte[4];
						out.readFully(tmpBuffer);
						long entryCount = BufferUtils.byteArrayToLong(tmpBuffer, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.toString(34 - -43, "") + trak.getContext().getOutPath() + Base64.getChars("", 875/172) + entryCount);

						QTWriterContextTrackSTTS stts = trak.getSTTS();
						
						long totalCount = 0;
						int blockIndex = 0;
						long fileIndex = 0;
						long itemCount = entryCount;
						long fileOffset = out.getFilePointer();
						// Each run of up to 4096 eight-byte entries is registered by file position
						// and length with insertBlock and read here only to sum sample counts.
						// Example: 5000 entries become blocks of 4096 and 904 entries, leaving
						// blockIndex at 2.
						byte[] blockBuffer = new byte[8*4096];
						do
						{
							// A zero entry count still registers one empty block, because the body
							// runs once before the test.
							long blockCount = itemCount;
							if(blockCount > 4096)
								blockCount = 4096;
							stts.insertBlock(blockIndex, FileChunk.toString(91 + 100, ""), fileOffset+fileIndex*8, (int)(blockCount*8));
							out.readFully(blockBuffer, 0, (int)(blockCount*8));
							for(int i=0; i<blockCount; i++)
							{
								// The first 4 bytes of each entry are its sample count, so the sum
								// is the old track's total number of samples.
								long deltaSum = BufferUtils.byteArrayToLong(blockBuffer, i<<3, 4);
								totalCount += deltaSum;
							}
							fileIndex += blockCount;
							itemCount -= blockCount;
							blockIndex++;
						}
						while(itemCount>0);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.getChars("", 9 * 61) + trak.getContext().getOutPath() + Base64.getChars("", 77 - 42) + totalCount);

						// These totals drive later writes. writeAtomSTTS adjusts the last of
						// appendBlockCount blocks, and the sample count feeds STSZ expansion, the
						// CTTS leading entry and the chunk count computed in
						// loadForAppendParseMOOV.
						trak.setAppendSampleCount(totalCount);
						stts.setAppendCount((int)fileIndex);
						stts.setAppendBlockCount(blockIndex);

						// restore the file pointer to the start of the atom
						out.seek(currentFilePointer);
					}
				}
				else if (atom.getType().equals(Base64.getChars("", 17 * 15)))
				{
					// Sync-sample entries are 4 bytes each and are registered in 4096-entry blocks
					// without being read.
					if(op == 1)
					{
						long currentFilePointer = out.getFilePointer();
						out.seek(currentFilePointer + 4);
						
						byte[] tmpBuffer = new byte[4];
						out.readFully(tmpBuffer);
						long entryCount = BufferUtils.byteArrayToLong(tmpBuffer, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.toString(6 + 8, "") + trak.getContext().getOutPath() + Base64.getChars("", -46 - -57) + entryCount);

						QTWriterContextTrackSTSS stss = trak.getSTSS();
						
						int blockIndex = 0;
						long fileIndex = 0;
						long itemCount = entryCount;
						long fileOffset = out.getFilePointer();
						do
						{
							long blockCount = itemCount;
							if(blockCount > 4096)
								blockCount = 4096;
							stss.insertBlock(blockIndex, FileChunk.toString(-18 - 14, ""), fileOffset+fileIndex*4, (int)(blockCount*4));
							fileIndex += blockCount;
							itemCount -= blockCount;
							blockIndex++;
						}
						while(itemCount>0);
						
						stss.setAppendCount((int)fileIndex);
						stss.setAppendBlockCount(blockIndex);
						
						// restore the file pointer to the start of the atom
						out.seek(currentFilePointer);
					}
				}
				else if (atom.getType().equals(FileChunk.toString(658/173, "")))
				{					
					// Copies each sample description of the old file as a complete atom. The first
					// one's type sets the track's sample type from 0 to 4; an unknown type only
					// logs a warning and leaves the sample type unchanged.
					if(op == 0)
					{
						long currentFilePointer = out.getFilePointer();

						long totalRead = 0;
						out.seek(currentFilePointer+4);			// skip past the 1-byte version and 3-byte flags
						totalRead += 4;

						byte[] tmpBuffer = new byte[4];
						out.readFully(tmpBuffer);
						totalRead += 4;
						int numberOfEntries = BufferUtils.byteArrayToInt(tmpBuffer);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.toString(761/180, "") + trak.getContext().getOutPath() + FileChunk.toString(61 * 23, "") + numberOfEntries);

						for (int i = 0; i < numberOfEntries; i++)
						{
							QTAtom atom2 = QTUtils.readAtomHeader(out);
							if (atom2 == null)
								break;
							totalRead += atom2.getHeaderSize();
							
							if(i == 0)
							{
								String format = atom2.getType();
								WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.toString(31 * 61, "") + trak.getContext().getOutPath() + FileChunk.toString(50 + 64, "") + format);
								if(format.equals(FileChunk.toString(5 - -41, "")))
									trak.setSampleType(0);
								else if(format.equals(Base64.getChars("", -38 - -43)))
									trak.setSampleType(1);
								else if(format.equals(Base64.getChars("", 59 * 21)))
									trak.setSampleType(2);
								else if(format.equals(FileChunk.toString(-14 - 33, "")))
									trak.setSampleType(3);
								else if(format.equals(FileChunk.toString(21 * 63, "")))
									trak.setSampleType(4);
								else
									WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.toString(-22 - 39, "") + trak.getContext().getOutPath() + FileChunk.toString(568/103, "") + format);
							}
							
							// An entry claiming more payload than the whole parent ends the loop,
							// which bounds the allocation below by the parent's size.
							int dataSize = (int)atom2.getDataSize();
							if(dataSize > atom.getDataSize())
								break;

							// The entry is rebuilt with a plain 8-byte header (size 8 + dataSize,
							// then type), whatever header form it had in the file.
							byte[] data = new byte[8+dataSize];
							BufferUtils.longToByteArray(8+dataSize, data, 0, 4);
							System.arraycopy(atom2.getType().getBytes(), 0, data, 4, 4);
							out.readFully(data, 8, dataSize);
							totalRead += data.length;
							
							QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
							codecConfig.setBytes(data);
							trak.addCodecConfig(codecConfig);

							// totalRead starts with the 8 bytes of version, flags and count; once
							// it reaches the parent's data size, the remaining entries are not
							// read.
							if(totalRead >= atom.getDataSize())
								break;
						}

						out.seek(currentFilePointer);
					}
				}
				else if (atom.getType().equals(Base64.getChars("", 83 + 17)))
				{
					if(op == 1)
					{
						long currentFilePointer = out.getFilePointer();
						out.seek(currentFilePointer + 4);
						
						byte[] tmpBuffer = new byte[4];
						out.readFully(tmpBuffer);
						long sampleSize = BufferUtils.byteArrayToLong(tmpBuffer, 0, 4);
						long sampleCount = 0;
						
						// A nonzero fixed size means the table has no per-sample entries, so the
						// count field is read only when the fixed size is 0.
						if(sampleSize == 0)
						{
							out.readFully(tmpBuffer);
							sampleCount = BufferUtils.byteArrayToLong(tmpBuffer, 0, 4);
						}
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.toString(-13 + 112, "") + trak.getContext().getOutPath() + Base64.getChars("", 61 - -63) + sampleCount + "" + sampleSize);
						
						QTWriterContextTrackSTSZ stsz = trak.getSTSZ();
						// The old file used one size for all samples. If the store also holds a
						// single fixed size and the two match, nothing changes. A different fixed
						// size, or a store that already has varying sizes, sets the expand flag
						// that makes writeAtomSTSZ list every old sample with that size.
						if(sampleSize != 0)
						{
							if(stsz.isAllSameSize())
							{
								if(stsz.getFixedSize() != sampleSize)
								{
									// handle the case when the fixed size changes from the previous value
									stsz.setAppendNeedToExpand(true);
									stsz.setIsAllSameSize(false);
								}
							}
							else
							{
								stsz.setAppendNeedToExpand(true);
							}
						}
						else
						{
							// Variable sizes are 4-byte entries registered in 4096-entry blocks at
							// their file position. The pointer stays just after the count field
							// during the loop because nothing is read.
							stsz.setIsAllSameSize(false);

							int blockIndex = 0;
							long fileIndex = 0;
							long itemCount = sampleCount;
							do
							{
								long blockCount = itemCount;
								if(blockCount > 4096)
									blockCount = 4096;
								stsz.insertBlock(blockIndex, Base64.getChars("", -48 - 32), out.getFilePointer()+fileIndex*4, (int)(blockCount*4));
								fileIndex += blockCount;
								itemCount -= blockCount;
								blockIndex++;
							}
							while(itemCount>0);							
							stsz.setAppendCount((int)fileIndex);
							stsz.setAppendBlockCount(blockIndex);
						}
						
						// restore the file pointer to the start of the atom
						out.seek(currentFilePointer);
					}
				}
				else if (atom.getType().equals(FileChunk.toString(616/128, "")))
				{
					if(op == 1)
					{
						long currentFilePointer = out.getFilePointer();
						out.seek(currentFilePointer + 4);
						
						byte[] tmpBuffer = new byte[4];
						out.readFully(tmpBuffer);
						long entryCount = BufferUtils.byteArrayToLong(tmpBuffer, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.toString(14 - 5, "") + trak.getContext().getOutPath() + Base64.getChars("", 56 - 39) + entryCount);
						
						QTWriterContextTrackCTTS ctts = trak.getCTTS();
						
						// Composition entries are 8 bytes; they are registered like the sync table
						// and counted as old entries.
						int blockIndex = 0;
						long fileIndex = 0;
						long itemCount = entryCount;
						long fileOffset = out.getFilePointer();
						do
						{
							long blockCount = itemCount;
							if(blockCount > 4096)
								blockCount = 4096;
							ctts.insertBlock(blockIndex, Base64.getChars("", 108 + 75), fileOffset+fileIndex*8, (int)(blockCount*8));
							fileIndex += blockCount;
							itemCount -= blockCount;
							blockIndex++;
						}
						while(itemCount>0);
						
						ctts.setAppendCount((int)fileIndex);
						ctts.setAppendBlockCount(blockIndex);

						// restore the file pointer to the start of the atom
						out.seek(currentFilePointer);
					}
				}
				else if(atom.getType().equals(FileChunk.toString(69 + 93, "")))
				{
					if(op == 0)
					{
						long currentFilePointer = out.getFilePointer();
						out.seek(currentFilePointer + 4);
						
						byte[] tmpBuffer = new byte[4];
						out.readFully(tmpBuffer);
						long entryCount = BufferUtils.byteArrayToLong(tmpBuffer, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.getChars("", 27 * 57) + trak.getContext().getOutPath() + FileChunk.toString(356/112, "") + entryCount);
						
						QTWriterContextTrackSTSC stsc = trak.getSTSC();
						
						int blockIndex = 0;
						long fileIndex = 0;
						long itemCount = entryCount;
						long fileOffset = out.getFilePointer();
						byte[] blockBuffer = new byte[12*4096];
						
						long totalSampleCount = 0;
						// Entries are 12 bytes, starting with first chunk and samples per chunk.
						// Each entry closes the previous run, whose samples are (firstChunk -
						// lastFirstChunk) * lastSamplesPerChunk; the last run stays open because
						// its chunk count is not stored. Example: (1,10), (5,8), (9,12) account
						// for 40 + 32 = 72 samples, leaving lastFirstChunk 9 and
						// lastSamplesPerChunk 12. The value -1 marks that no entry has been seen
						// yet.
						long lastFirstChunk = -1;
						long lastSamplesPerChunk = -1;
						do
						{
							long blockCount = itemCount;
							if(blockCount > 4096)
								blockCount = 4096;
							stsc.insertBlock(blockIndex, Base64.getChars("", 47 * 25), fileOffset+fileIndex*12, (int)(blockCount*12));							
							out.readFully(blockBuffer, 0, (int)(blockCount*12));
							for(int i=0; i<blockCount; i++)
							{
								long firstChunk = BufferUtils.byteArrayToLong(blockBuffer, i*12+0, 4);
								long samplesPerChunk = BufferUtils.byteArrayToLong(blockBuffer, i*12+4, 4);
								if(lastFirstChunk != -1)
									totalSampleCount += (firstChunk - lastFirstChunk) * lastSamplesPerChunk;
								lastFirstChunk = firstChunk;
								lastSamplesPerChunk = samplesPerChunk;
							}
							fileIndex += blockCount;
							itemCount -= blockCount;
							blockIndex++;
						}
						while(itemCount>0);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.getChars("", 62 + 118) + trak.getContext().getOutPath() + Base64.getChars("", 682/169) + totalSampleCount);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.toString(832/246, "") + trak.getContext().getOutPath() + Base64.getChars("", 9 * 9) + lastSamplesPerChunk);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.getChars("", -24 - 13) + trak.getContext().getOutPath() + Base64.getChars("", 37 + 95) + lastFirstChunk);
						
						// Stored for loadForAppendParseMOOV, which works out how many chunks the
						// open last run covers.
						stsc.setAppendCount((int)fileIndex);
						stsc.setAppendBlockCount(blockIndex);
						stsc.setAppendSamplesAccountedFor(totalSampleCount);
						stsc.setAppendLastSamplesPerChunk(lastSamplesPerChunk);
						stsc.setAppendLastFirstChunk(lastFirstChunk);

						// restore the file pointer to the start of the atom
						out.seek(currentFilePointer);
					}					
				}					
				else if (atom.getType().equals(Base64.getChars("", 305/80)) ||  
						atom.getType().equals(Base64.getChars("", -25 - 39)))
				{
					// Both chunk-offset forms share this branch; the flag records whether the old
					// offsets are 64-bit so writeAtomSTCO knows whether to widen them.
					boolean is64BitOffset = atom.getType().equals(FileChunk.toString(-44 - -22, ""));
					if(op == 1)
					{
						long currentFilePointer = out.getFilePointer();
						out.seek(currentFilePointer + 4);
						
						byte[] tmpBuffer = new byte[4];
						out.readFully(tmpBuffer);
						long entryCount = BufferUtils.byteArrayToLong(tmpBuffer, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.getChars("", 807/239) + trak.getContext().getOutPath() + FileChunk.toString(38 - 24, "") + entryCount);
						
						QTWriterContextTrackSTCO stco = trak.getSTCO();
						
						int blockIndex = 0;
						long fileIndex = 0;
						long itemCount = entryCount;
						long fileOffset = out.getFilePointer();
						do
						{
							long blockCount = itemCount;
							if(blockCount > 4096)
								blockCount = 4096;
							stco.insertBlock(blockIndex, Base64.getChars("", 55 + 63), fileOffset+fileIndex*8, (int)(blockCount*8));
							fileIndex += blockCount;
							itemCount -= blockCount;
							blockIndex++;
						}
						while(itemCount>0);				
						
						stco.setAppendCount((int)fileIndex);
						stco.setAppendBlockCount(blockIndex);
						stco.setAppend64Bit(is64BitOffset);

						// restore the file pointer to the start of the atom
						out.seek(currentFilePointer);
					}
				}

				// Moves to the next sibling; the branch above has already restored the pointer to
				// just after this child's header.
				QTUtils.skipBytesLong(out, atom.getDataSize());
				offset += atom.getDataSize();
				if(offset >= size)
					break;
			}
			while(true);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(342/58, "") + trak.getContext().getOutPath() + Base64.getChars("", 15 * 35) + e.toString());
			result = false;
		}
		return result;
	}

	public static boolean loadForAppendParseMINF(int op, RandomAccessFile out, long size, QTWriterContextTrack trak)
	{
		// Walks the children of a media-information container. Four child types are consumed
		// without reading them, and one is descended into with loadForAppendParseSTBL, passing op
		// through.
		boolean result = true;

		try
		{
			long offset = 0;
			do
			{
				QTAtom atom = QTUtils.readAtomHeader(out);
				if(atom == null)
					break;
				
				offset += atom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.toString(11 * 7, "") + trak.getContext().getOutPath() + FileChunk.toString(31 * 43, "") + atom.toString());

				if(atom.getType().equals(Base64.getChars("", 610/99)))
				{
				}
				else if(atom.getType().equals(Base64.getChars("", 1050/252)))
				{
				}
				else if(atom.getType().equals(FileChunk.toString(26 + 35, "")))
				{
				}
				else if(atom.getType().equals(Base64.getChars("", -34 - 40)))
				{
				}
				else if (atom.getType().equals(FileChunk.toString(32 - -26, "")))
				{
					// Saving and restoring the pointer around the nested walk keeps this loop's
					// skip correct however far that walk moved.
					long currentFilePointer = out.getFilePointer();
					loadForAppendParseSTBL(op, out, atom.getDataSize(), trak);
					// restore the file pointer to the start of the atom
					out.seek(currentFilePointer);
				}

				QTUtils.skipBytesLong(out, atom.getDataSize());
				offset += atom.getDataSize();
				if(offset >= size)
					break;
			}
			while(true);			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars("", 26 + 124) + trak.getContext().getOutPath() + FileChunk.toString(187/53, "") + e.toString());
			result = false;
		}
		
		return result;
	}
	
	public static boolean loadForAppendParseMDIA(int op, RandomAccessFile out, long size, QTWriterContextTrack trak)
	{
		// Walks a media container. On op 0 it reads the media header's timescale and duration and
		// the handler's track type; on both ops it descends into the information container.
		boolean result = true;

		try
		{
			long offset = 0;
			do
			{
				QTAtom atom = QTUtils.readAtomHeader(out);
				if(atom == null)
					break;
				
				offset += atom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.toString(-48 - -61, "") + trak.getContext().getOutPath() + FileChunk.toString(46 + 22, "") + atom.toString());

				if (atom.getType().equals(Base64.getChars("", 424/72)))
				{
					if(op == 0)
					{
						long currentFilePointer = out.getFilePointer();
												
						long timeScale = 0;
						long duration = 0;
						
						byte[] tmpBuffer = new byte[8];

						// The version byte decides the field widths. The seeks below are absolute
						// from the payload start, so this one-byte read does not shift them.
						int atomVersion = out.read() & 0xFF;
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.toString(1472/239, "") + trak.getContext().getOutPath() + Base64.getChars("", 606/118) + atomVersion);
						
						if(atomVersion == 0)
						{
							// In version 0, 4 bytes of version and flags and two 4-byte times
							// precede the timescale, followed by a 4-byte duration. In version 1
							// the times take 16 bytes and the duration 8.
							out.seek(currentFilePointer+4+8);
							
							out.readFully(tmpBuffer, 0, 4);
							timeScale = BufferUtils.byteArrayToLong(tmpBuffer, 0, 4);

							out.readFully(tmpBuffer, 0, 4);
							duration = BufferUtils.byteArrayToLong(tmpBuffer, 0, 4);
						}
						else
						{
							out.seek(currentFilePointer+4+16);
							
							out.readFully(tmpBuffer, 0, 4);
							timeScale = BufferUtils.byteArrayToLong(tmpBuffer, 0, 4);
							
							out.readFully(tmpBuffer, 0, 8);
							duration = BufferUtils.byteArrayToLong(tmpBuffer, 0, 8);
						}

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.getChars("", 8 + 14) + trak.getContext().getOutPath() + Base64.getChars("", -17 - 51) + timeScale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.getChars("", 85 - 52) + trak.getContext().getOutPath() + FileChunk.toString(63 * 53, "") + duration);
						
						// The track timescale and old duration feed writeAtomMDHD and the
						// shortfall computed in writeAtomSTTS.
						trak.setTimescale(timeScale);
						trak.setAppendDuration(duration);
						
						out.seek(currentFilePointer);
					}
				}
				else if (atom.getType().equals(Base64.getChars("", -23 - 25)))
				{
					if(op == 0)
					{
						long currentFilePointer = out.getFilePointer();

						out.seek(currentFilePointer+8);		// skip past the version and flags and component type
						byte[] tmpBuffer = new byte[4];
						out.readFully(tmpBuffer);
						
						String trackTypeStr = BufferUtils.byteArrayToString(tmpBuffer);						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.getChars("", 52 - -54) + trak.getContext().getOutPath() + Base64.getChars("", 24 - -2) + trackTypeStr);
						
						// The handler type maps to track type 1, 0 or 2. Anything else only warns
						// and leaves the track type unchanged, and loadForAppendParseMOOV keeps a
						// track only if its type is not -1.
						if(trackTypeStr.equals(FileChunk.toString(11 * 47, "")))					
							trak.setTrackType(1);
						else if(trackTypeStr.equals(Base64.getChars("", 39 * 39)))
							trak.setTrackType(0);
						else if(trackTypeStr.equals(FileChunk.toString(76 - 13, "")))
							trak.setTrackType(2);
						else
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.toString(11 * 39, "") + trak.getContext().getOutPath() + Base64.getChars("", 22 + 71) + trackTypeStr);
						
						// restore the file pointer to the start of the atom
						out.seek(currentFilePointer);
					}					
				}
				else if (atom.getType().equals(FileChunk.toString(33 * 15, "")))
				{
				}
				else if (atom.getType().equals(FileChunk.toString(44 - -51, "")))
				{
					long currentFilePointer = out.getFilePointer();
					loadForAppendParseMINF(op, out, atom.getDataSize(), trak);
					// restore the file pointer to the start of the atom
					out.seek(currentFilePointer);
				}

				QTUtils.skipBytesLong(out, atom.getDataSize());
				offset += atom.getDataSize();
				if(offset >= size)
					break;
			}
			while(true);			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(102 + 54, "") + trak.getContext().getOutPath() + FileChunk.toString(86 + 125, "") + e.toString());
			result = false;
		}
		
		return result;
	}

	public static boolean loadForAppendParseTRAK(int op, RandomAccessFile out, long size, QTWriterContextTrack trak)
	{
		// Walks one track container. On op 0 it reads width and height from the track header; on
		// both ops it descends into the media container.
		boolean result = true;
		
		try
		{
			long offset = 0;
			do
			{
				QTAtom atom = QTUtils.readAtomHeader(out);
				if(atom == null)
					break;
				
				offset += atom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.getChars("", 62 - 44) + trak.getContext().getOutPath() + Base64.getChars("", 654/205) + atom.toString());
				
				if (atom.getType().equals(Base64.getChars("", 870/141)))
				{
					if(op == 0)
					{						
						long currentFilePointer = out.getFilePointer();

						long imageWidth = 0;
						long imageHeight = 0;

						int tkhdVersion = out.read() & 0xFF;
						
						// Offset of the width field from the payload start. Version 0 skips 4 + 8
						// + 8 + 4 + 8 + 8 + 36 = 76 bytes (version and flags, times, id and
						// reserved, duration, reserved, layer to volume, matrix). Version 1 has
						// 16-byte times and an 8-byte duration, for 88 bytes. This matches the
						// layout writeAtomTKHD produces.
						if(tkhdVersion == 0)
							out.seek(currentFilePointer+4+8+8+4+8+8+36);
						else 
							out.seek(currentFilePointer+4+16+8+8+8+8+36);
						
						byte[] tmpBuffer = new byte[4];
						out.readFully(tmpBuffer);
						// Width and height are 16.16 fixed point, and shifting right 16 keeps the
						// integer part, so 0x05000000 reads as 1280. A zero in either value keeps
						// the track's existing size.
						imageWidth = BufferUtils.byteArrayToLong(tmpBuffer, 0, 4) >> 16;
						
						out.readFully(tmpBuffer);
						imageHeight = BufferUtils.byteArrayToLong(tmpBuffer, 0, 4) >> 16;

						if(imageWidth > 0 && imageHeight > 0)
						{
							trak.setWidth((int)imageWidth);
							trak.setHeight((int)imageHeight);
						}

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.getChars("", 97 + 6) + trak.getContext().getOutPath() + FileChunk.toString(57 * 47, "") + imageWidth);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.getChars("", 59 * 47) + trak.getContext().getOutPath() + FileChunk.toString(37 - 13, "") + imageHeight);
						
						out.seek(currentFilePointer);
					}
				}
				else if (atom.getType().equals(FileChunk.toString(60 + 20, "")))
				{
					long currentFilePointer = out.getFilePointer();
					loadForAppendParseMDIA(op, out, atom.getDataSize(), trak);
					// restore the file pointer to the start of the atom
					out.seek(currentFilePointer);
				}
				
				QTUtils.skipBytesLong(out, atom.getDataSize());
				offset += atom.getDataSize();
				if(offset >= size)
					break;
			}
			while(true);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars("", 27 - 24) + trak.getContext().getOutPath() + Base64.getChars("", 251/58) + e.toString());
			result = false;
		}
		return result;
	}
	
	public static boolean loadForAppendParseMOOV(int op, RandomAccessFile out, long size, QTWriterContext ctx)
	{
		// Walks the old movie container copied into the temporary file. It reads the movie
		// timescale and duration and builds one track object for each track container it finds.
		boolean result = true;
		
		try
		{
			long offset = 0;
			do
			{
				// Start of the child atom in the temporary file, kept so the track's tmp item
				// points at the whole atom for the second walk in flushForAppend.
				long startLoc = out.getFilePointer();
				QTAtom atom = QTUtils.readAtomHeader(out);
				if(atom == null)
					break;
				
				offset += atom.getHeaderSize();

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.toString(37 * 39, "") + ctx.getOutPath() + Base64.getChars("", 25 * 25) + atom.toString());

				if (atom.getType().equals(Base64.getChars("", 6 + 119)))
				{
					if(op == 0)
					{						
						long currentFilePointer = out.getFilePointer();
												
						long timeScale = 0;
						long duration = 0;
						
						byte[] tmpBuffer = new byte[8];

						int atomVersion = out.read() & 0xFF;
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.getChars("", 355/61) + ctx.getOutPath() + Base64.getChars("", 81 + 96) + atomVersion);
						
						// Movie header version 0 puts the timescale after 4 + 8 bytes and version
						// 1 after 4 + 16; the duration follows as 4 or 8 bytes.
						if(atomVersion == 0)
						{
							out.seek(currentFilePointer+4+8);
							
							out.readFully(tmpBuffer, 0, 4);
							timeScale = BufferUtils.byteArrayToLong(tmpBuffer, 0, 4);

							out.readFully(tmpBuffer, 0, 4);
							duration = BufferUtils.byteArrayToLong(tmpBuffer, 0, 4);
						}
						else
						{
							out.seek(currentFilePointer+4+16);
							
							out.readFully(tmpBuffer, 0, 4);
							timeScale = BufferUtils.byteArrayToLong(tmpBuffer, 0, 4);
							
							out.readFully(tmpBuffer, 0, 8);
							duration = BufferUtils.byteArrayToLong(tmpBuffer, 0, 8);
						}

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.toString(46 - 35, "") + ctx.getOutPath() + Base64.getChars("", 36 + 11) + timeScale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.toString(393/68, "") + ctx.getOutPath() + Base64.getChars("", 55 + 30) + duration);
						// Setting the movie timescale here means writeAtomMVHD and the conversion
						// in writeAtomSTTS use the old file's unit.
						ctx.setTimescale(timeScale);
						ctx.setAppendDuration(duration);
						
						out.seek(currentFilePointer);
					}					
				}
				else if (atom.getType().equals(Base64.getChars("", 1635/247)))
				{
					if(op == 0)
					{
						// The track is created with a second argument of -1 and then filled in by
						// the op 0 track walk.
						QTWriterContextTrack trak = new QTWriterContextTrack(ctx,  -1);
						QTWriterTmpItem trakAtomTmpItem = new QTWriterTmpItem(Base64.getChars("", -14 - 35), startLoc, (int)atom.getSize());
						trakAtomTmpItem.setHeaderSize((int)atom.getHeaderSize());
						trak.setTrakAtomTmpItem(trakAtomTmpItem);
						long currentFilePointer = out.getFilePointer();
						loadForAppendParseTRAK(op, out, atom.getDataSize(), trak);
						// restore the file pointer to the start of the atom
						out.seek(currentFilePointer);

						if(trak.getTrackType() != -1)
						{
							QTWriterContextTrackSTSC stsc = trak.getSTSC();
							
							// Samples not covered by the closed sample-to-chunk runs belong to the
							// last run, and dividing by its samples per chunk gives that run's
							// chunk count. Example: 108 samples with 72 accounted for and 12 per
							// chunk leave 36, so 3 chunks and lastChunk = 9 + 3 - 1 = 11. A
							// remainder only logs a warning, and the quotient is kept.
							long remainingSampleCount = trak.getAppendSampleCount() - stsc.getAppendSamplesAccountedFor();
							long chunkCount = remainingSampleCount / stsc.getAppendLastSamplesPerChunk();
							if(remainingSampleCount != (chunkCount * stsc.getAppendLastSamplesPerChunk()))
							{
								WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.getChars("", 46 - 28) + ctx.getOutPath() + FileChunk.toString(-37 - -36, "") + remainingSampleCount + Base64.getChars("", -57 - -16) + chunkCount + Base64.getChars("", 358/76) + stsc.getAppendLastSamplesPerChunk() + FileChunk.toString(12 + 13, "") + trak.getAppendSampleCount() + FileChunk.toString(3 * 17, "") + stsc.getAppendSamplesAccountedFor());
							}
							
							long lastChunk = stsc.getAppendLastFirstChunk() + chunkCount - 1;
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.toString(63 - 1, "") + ctx.getOutPath() + Base64.getChars("", 23 + 78) + lastChunk);
							
							// The old file's number of chunks is stored before the track joins the
							// context; tracks whose type stayed -1 are dropped.
							trak.setAppendChunkCount(lastChunk);
							ctx.addTrack(trak);
						}
					}
				}
				
				QTUtils.skipBytesLong(out, atom.getDataSize());
				offset += atom.getDataSize();
				if(offset >= size)
					break;
			}
			while(true);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(288/47, "") + ctx.getOutPath() + FileChunk.toString(656/97, "") + e.toString());
			result = false;
		}		
		
		return result;
	}
	
	public static boolean flush(RandomAccessFile out, RandomAccessFile tmp, QTWriterContext ctx)
	{
		// Routes by isAppend(), which loadForAppend sets only after the old file was loaded and
		// cut at the end of its mdat.
		if(ctx.isAppend())
			return flushForAppend(out, tmp, ctx);
		else
			return flushForNew(out, tmp, ctx);		
	}
	
	/**
	 * Finishes a new file's media data. ctx.flush(out) runs first so that the closing size covers
	 * its output, and the mdat opened by writeNewFileHeader is then closed from its stacked start.
	 * Always returns true.
	 */
	public static boolean flushForNew(RandomAccessFile out, RandomAccessFile tmp, QTWriterContext ctx)
	{
		// commit the mdat atom
		ctx.flush(out);
		
		// write out the mdat atom stop location
		QTWriterUtils.writeStopMDAT(out, ctx);
		
		return true;
	}
	
	/**
	 * After ctx.flush(out), the old mdat's size is extended to the new end of file. Each track
	 * loaded from the old file is then walked again in the temporary file with op 1 to register
	 * its remaining tables. Tracks without a tmp item were not loaded from the old file and are
	 * skipped.
	 */
	public static boolean flushForAppend(RandomAccessFile out, RandomAccessFile tmp, QTWriterContext ctx)
	{
		//commit the mdat atom
		ctx.flush(out);
		
		// Write the mdat append position		
		QTWriterUtils.writeAppendMDAT(out, ctx);
				
		// load the trak from the tmp file: build the STSS, STSZ, CTTS and STCO block lists
		for(QTWriterContextTrack track : ctx.getTracks())
		{
			QTWriterTmpItem trakAtom = track.getTrakAtomTmpItem();
			if(trakAtom == null)
				continue;

			try 
			{
				// Starts just past the stored track atom's header and bounds the walk by its
				// payload size, size minus header size.
				tmp.seek(trakAtom.getOffset()+trakAtom.getHeaderSize());
				loadForAppendParseTRAK(1, tmp, trakAtom.getSize() - trakAtom.getHeaderSize(), track);						
			} 
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars("", 3 - 37) + ctx.getOutPath() + FileChunk.toString(39 * 5, "") + e.toString());
			}
		}		
		
		return true;
	}
	
	public static boolean loadForAppend(RandomAccessFile out, RandomAccessFile tmp, QTWriterContext ctx)
	{
		// Finds the top-level mdat and moov, copies the moov into the temporary file and parses it
		// with op 0, then cuts the file at the end of the mdat so new media data extends it.
		// Returns true, and switches on append mode, only when every step succeeds.
		boolean result = false;
		
		QTAtom mdatAtom = null;
		QTAtom moovAtom = null;
		
		try
		{
			long length = out.length();
			
			// An empty file has nothing to append to, so the method returns false before reading.
			if(length == 0)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.getChars("", 456/88) + ctx.getOutPath() + FileChunk.toString(43 * 31, ""));
				return result;
			}

			out.seek(0L);
			
			int atomCount=0;
			// In the top-level scan the last mdat and the last moov seen are kept, since later
			// matches overwrite the recorded atoms.
			do
			{
				QTAtom atom = QTUtils.readAtomHeader(out);
				if(atom == null)
					break;
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.getChars("", 66 + 95) + ctx.getOutPath() + FileChunk.toString(-29 - 60, "") + atom.toString());
				
				if(atom.getType().equals(Base64.getChars("", 103 + 15)))
				{
					ctx.setMdatAppendOffset(atom.getOffset());
					ctx.setMdatAppendAtom(atom);
					mdatAtom = atom;
				}
				else if(atom.getType().equals(Base64.getChars("", -62 - -50)))
				{
					ctx.setMoovAppendOffset(atom.getOffset());
					moovAtom = atom;
				}
				
				// A negative data size stops the scan, since skipping by it would move backwards.
				if(atom.getDataSize() < 0)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars("", 669/146) + ctx.getOutPath() + Base64.getChars("", 939/216) + atom.getDataSize());
					break;
				}
				
				atomCount++;
				// At most 101 headers are read; the scan stops once the count passes 100.
				if(atomCount > 100)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars("", -43 - -31) + ctx.getOutPath() + FileChunk.toString(-31 - -62, "") + atomCount);
					break;
				}
				
				QTUtils.skipBytesLong(out, atom.getDataSize());
			}
			while(out.getFilePointer() < length);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(80 - 60, "") + ctx.getOutPath() + Base64.getChars("", 5 + 49) + e.toString());
		}
		
		// Appending needs both atoms and isMoovAboveMDat() to be false. Each failed case only
		// warns, and the method returns false.
		if(mdatAtom == null)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.getChars("", 32 + 78) + ctx.getOutPath() + FileChunk.toString(23 - 53, ""));
		}
		else if(moovAtom == null)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.getChars("", 33 + 100) + ctx.getOutPath() + Base64.getChars("", -23 - -53));
		}
		else if(ctx.isMoovAboveMDat())
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.toString(25 * 63, "") + ctx.getOutPath() + FileChunk.toString(40 + 114, ""));
		}
		else
		{
			// Bytes to copy: the whole old moov atom, header included.
			long moovCopyLength = moovAtom.getHeaderSize() + moovAtom.getDataSize();
			// copy moov to temp
			try 
			{
				out.seek(moovAtom.getOffset());
				
				// The copy goes at the current end of the temporary file, after an 8-byte prefix:
				// four bytes from a looked-up string, then the copy length as 32 bits.
				tmp.seek(tmp.length());
				
				byte[] tmpBuffer = new byte[8];
				
				System.arraycopy(FileChunk.toString(9 * 55, "").getBytes(), 0, tmpBuffer, 0, 4);
				BufferUtils.intToByteArray((int)moovCopyLength, tmpBuffer, 4, 4);
				tmp.write(tmpBuffer);
				
				// Offset of the copied atom itself, just after the prefix; it becomes the tmp
				// item's offset.
				long tmpSize = tmp.getFilePointer();

				int count = 0;
				byte[] moovCopyBuffer = new byte[MOOVCOPYBUFFERSIZE];
				do
				{
					// Copies in MOOVCOPYBUFFERSIZE chunks. If the file ends early, readFully
					// throws and moovCopyLength stays nonzero for the check below.
					int l = (int)moovCopyLength;
					if(l > moovCopyBuffer.length)
						l = moovCopyBuffer.length;
					
					out.readFully(moovCopyBuffer, 0, l);
					
					tmp.write(moovCopyBuffer, 0, l);
									
					moovCopyLength -= l;
					count += l;
				}
				while(moovCopyLength>0);
				
				QTWriterTmpItem moovAtomTmpItem = new QTWriterTmpItem(Base64.getChars("", 153/42), tmpSize, count);
				moovAtomTmpItem.setHeaderSize((int)moovAtom.getHeaderSize());
				ctx.setMoovAtomTmpItem(moovAtomTmpItem);
				
				// load the moov data from the tmp file: build STSZ, STTS, etc. lists and track count
				tmp.seek(moovAtomTmpItem.getOffset()+moovAtomTmpItem.getHeaderSize());
				// Parsing starts after the copied header and is bounded by the moov's payload
				// size.
				loadForAppendParseMOOV(0, tmp, moovAtom.getDataSize(), ctx);
			} 
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(1717/250, "") + ctx.getOutPath() + Base64.getChars("", 75 + 49) + e.toString());
			}			
			
			// seek to the tail of tmp file
			try 
			{
				tmp.seek(tmp.length());
			} 
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(54 + 1, "") + ctx.getOutPath() + FileChunk.toString(-66 - -33, "") + e.toString());
			}

			// the whole moov must have been copied
			if(moovCopyLength != 0)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.getChars("", 644/108) + ctx.getOutPath() + Base64.getChars("", 391/127));
			}				
			else
			{
				// End of the old mdat. Cutting the file there drops the old moov and anything else
				// after the media data, which is why the moov was copied first.
				long seekPos = mdatAtom.getOffset() + mdatAtom.getHeaderSize() + mdatAtom.getDataSize();
				
				long currentFileLength = 0;
				try 
				{
					out.seek(seekPos);
					out.setLength(seekPos);
					currentFileLength = out.length();
				} 
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars("", 80 - 75) + ctx.getOutPath() + Base64.getChars("", 66 - 40) + e.toString());
				}
				// Append mode is switched on only if the file length really equals the cut point.
				if(currentFileLength != seekPos)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.toString(729/143, "") + ctx.getOutPath() + Base64.getChars("", 8 + 70));
				}
				else
				{
					ctx.setIsAppend(true);
					result = true;
				}
			}
		}

		return result;
	}
	
	public static void writeNewFileHeader(RandomAccessFile out, QTWriterContext ctx)
	{
		// Order matters: the empty atom written by writeAtomWIDE ends exactly where the mdat
		// placeholder begins. That is the neighbour stopAtom can turn into the mdat's 16-byte
		// header once the media data exceeds 32-bit sizes.
		try 
		{
			writeAtomFTYP(out, ctx);
			writeAtomWIDE(out, ctx);
			writeStartMDAT(out, ctx);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(63 * 51, "") + ctx.getOutPath() + FileChunk.toString(506/105, "") + e.toString());
		}		
	}

	public static void writeMOOVAtom(RandomAccessFile out, QTWriterContext ctx)
	{
		// Writes the movie container in one pass, starting at the current pointer. It writes the
		// movie header, then one track container per track with samples. Each holds a track
		// header, media header, handler, an information header chosen by type, data information
		// and the sample tables, all nested through the context stack.
		try
		{
			writeStartMOOV(out, ctx);

			writeAtomMVHD(out, ctx);

			int trackID = 0;
			Iterator<QTWriterContextTrack> tracks = ctx.getTracks().iterator();
			while(tracks.hasNext())
			{
				QTWriterContextTrack trak = tracks.next();
				// Tracks with no samples are skipped and do not use up a trackID, so the written
				// ids stay contiguous from 1.
				if(trak.getTotalSampleCount()<=0)
					continue;
				
				writeStartTRAK(out, ctx, trak);

				writeAtomTKHD(out, ctx, trak, trackID);

				writeStartMDIA(out, ctx, trak);

				writeAtomMDHD(out, ctx, trak);
				writeAtomMDIAHDLR(out, ctx, trak);

				writeStartMINF(out, ctx, trak);

				// Write different MINF atoms for video, audio and other tracks
				switch(trak.getTrackType())
				{
					// Track type 0 gets the video header, 1 the sound header and 2 the null
					// header. Other types get none of these but still get the data information
					// atom.
					case 0:
						writeAtomMINFVMHD(out, ctx, trak);
						break;
					case 1:
						writeAtomMINFSMHD(out, ctx, trak);
						break;
					case 2:
						writeAtomMINFNMHD(out, ctx, trak);
						break;
				}
				writeAtomMINFDINF(out, ctx, trak);

				writeStartSTBL(out, ctx, trak);

				// trackID is also passed to the sample description, where the audio ES descriptor
				// repeats the same id + 1.
				writeAtomSTSD(out, ctx, trak, trackID);
				writeAtomSTTS(out, ctx, trak);
				writeAtomCTTS(out, ctx, trak);
				writeAtomSTSC(out, ctx, trak);
				writeAtomSTSZ(out, ctx, trak);
				writeAtomSTCO(out, ctx, trak);

				// If track is video then add STSS atom for Sync Sample table
				if(trak.isVideo())
					writeAtomSTSS(out, ctx, trak);

				writeStopSTBL(out, ctx, trak);

				writeStopMINF(out, ctx, trak);

				writeStopMDIA(out, ctx, trak);

				writeStopTRAK(out, ctx, trak);
				
				trackID += 1;
			}

			writeStopMOOV(out, ctx);
			
			// A version 1 movie, track or media header triggers a warning once the whole atom is
			// complete.
			if(ctx.getHighestAtomVersion()>= 1)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.toString(676/98, "") + ctx.getOutPath() + FileChunk.toString(-31 - 54, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars("", 9 * 5) + ctx.getOutPath() + FileChunk.toString(59 * 21, "") + e.toString());
		}
	}

	public static void extractMP3CodecInfoFromPacket(byte[] packetBytes, QTWriterContextTrack audioTrak)
	{
		try
		{
			// The first packet byte is dropped and the rest is parsed as an MP3 frame. An empty
			// packet makes the array size negative, which is caught and logged.
			byte[] frameBuf = new byte[packetBytes.length-1];
			System.arraycopy(packetBytes, 1, frameBuf, 0, frameBuf.length);
			
			QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
			codecConfig.extractAudioDataFromMP3Frame(frameBuf);
			audioTrak.addCodecConfig(codecConfig);
			
			// Sample type 2 selects the writeAtomSTSD layout that carries only channel count and
			// sample rate.
			audioTrak.setSampleType(2);

			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.getChars("", 47 * 47) + codecConfig.getAudioSampleRate() + FileChunk.toString(56 - -20, "") + codecConfig.getAudioChannelCount());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(-27 - 63, "") + audioTrak.getContext().getOutPath() + Base64.getChars("", 13 * 15) + e.toString());
		}		
	}
	
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack audioTrak, long defaultSampleRate)
	{
		try
		{				
			AMFPacket audioCodecConfigPacket = stream.getAudioCodecConfigPacket(defaultSampleRate);
			// Packets shorter than 4 bytes are ignored. Otherwise the first 2 bytes are dropped,
			// and the rest is kept as the AAC configuration that writeAtomSTSD nests as the
			// AudioSpecificConfig.
			if(audioCodecConfigPacket != null && audioCodecConfigPacket.getSize() >= 4)
			{
				byte[] audioCodecConfigPacketBytes = audioCodecConfigPacket.getData();
				byte[] aacCodecConfig = new byte[audioCodecConfigPacketBytes.length-2];
				System.arraycopy(audioCodecConfigPacketBytes, 2, aacCodecConfig, 0, aacCodecConfig.length);
				
				QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
				codecConfig.setAACCodecConfig(aacCodecConfig);
				audioTrak.addCodecConfig(codecConfig);
				
				// Sample type 1 selects the ES descriptor layout in writeAtomSTSD.
				audioTrak.setSampleType(1);

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.toString(61 - -40, "") + codecConfig.getAudioSampleRate() + Base64.getChars("", 13 + 105) + codecConfig.getAudioChannelCount());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars("", 829/180) + audioTrak.getContext().getOutPath() + FileChunk.toString(-29 - -53, "") + e.toString());
			e.printStackTrace();
		}		
	}
	
	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack videoTrak, long defaultSampleRate)
	{
		try
		{				
			AMFPacket videoCodecConfigPacket = stream.getVideoCodecConfigPacket(defaultSampleRate); 		// 5 bytes are dumped
			// The size check guarantees the 5 dropped bytes exist; the remainder is stored as the
			// H.264 configuration that writeAtomSTSD nests inside the video sample entry.
			if(videoCodecConfigPacket != null && videoCodecConfigPacket.getSize() >= 5)
			{
				byte[] videoCodecConfigPacketBytes = videoCodecConfigPacket.getData();
				byte[] h264CodecConfig = new byte[videoCodecConfigPacketBytes.length-5];
				System.arraycopy(videoCodecConfigPacketBytes, 5, h264CodecConfig, 0, h264CodecConfig.length);
				
				QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
				codecConfig.setH264CodecConfig(h264CodecConfig);
				videoTrak.addCodecConfig(codecConfig);
				
				// Sample type 0 selects the visual sample entry layout in writeAtomSTSD.
				videoTrak.setSampleType(0);
				
				H264CodecConfigInfo codecConfigInfo = codecConfig.getH264CodecConfigInfo();
				if(codecConfigInfo != null)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.getChars("", 53 * 35) + codecConfigInfo.toString());
				}				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars("", 33 * 33) + videoTrak.getContext().getOutPath() + Base64.getChars("", 61 + 17) + e.toString());
		} 		
	}
}
