/*
 * Reads DVR chunk files into memory and builds DvrChunk objects from them. One path takes a stream
 * store: it picks the reader class from the store's properties or a default, creates the reader
 * through DvrChunkReaderFactory, and reads the whole file. The other path takes a reader directly.
 * Both parse the bytes into an atom tree, find a named container atom, and inside it two UUID
 * atoms told apart by GUID byte arrays from DvrChunkCreator. The header atom fills the chunk's
 * timing and bitrate fields, and the codec atom sets video or audio codec info. Failures are
 * logged, and the methods return null or a partly filled chunk.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.io.FileNotFoundException;
import java.io.IOException;

public class DvrChunkReaderUtils
{

	private static final Class<DvrChunkReaderUtils> logClass = DvrChunkReaderUtils.class;

	/**
	 * Read the specified chunk from the chunk store as a byte array
	 * 
	 * @param chunkStore The chunk store to use
	 * @param appInstance The IApplicationInstance to use
	 * @param mediaName The name of the file to read 
	 * 
	 * @return The byte array for the chunk requested
	 */
	private static byte[] readChunkBytesFromStore(IDvrStreamStore chunkStore,IApplicationInstance appInstance, String mediaName)
	{
		// Stays null on every failure path, which callers treat as "no chunk".
		byte[] bytes = null;
		try
		{
			String errMsg = null;
			// The application name is used only in the warning message.
			String applicationName = appInstance.getContextStr();	
			
			String defaultDvrChunkReader = FileChunk.toString(25*9,"");
			// The store property overrides the default reader class; if the property is absent,
			// the default is used.
			String dvrChnkReaderClassName = chunkStore.getProperties().getPropertyStr(FileChunk.toString(45*59,""),defaultDvrChunkReader);
			
			// A null stream means the factory attaches no I/O trackers.
			IDvrChunkReader dvrChunkReader = DvrChunkReaderFactory.createInstance(appInstance,null,dvrChnkReaderClassName, chunkStore.getFileSystem(),mediaName);
			
			if (dvrChunkReader == null)
				errMsg = String.format(Base64.getChars("",107-23),FileChunk.toString(34+10,""),applicationName,dvrChnkReaderClassName);
			else
				bytes = readChunkFile(dvrChunkReader);
				
			if (errMsg != null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(errMsg);
				bytes = null;
			}
		}
		catch (FileNotFoundException e)
		{
			// A missing file is logged without a printed stack trace, unlike the general case
			// below.
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(655/157,""),Base64.getChars("",41*53),mediaName),e);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(12+97,""),Base64.getChars("",1019/193),mediaName),e);
			e.printStackTrace();
		}
		
		return bytes;
	}

	/**
	 * Opens the reader, allocates one buffer of the reader's reported length and fills it with a
	 * single read call. A null reader, or a read count other than the length, is logged and gives
	 * null. Exceptions from the reader are caught and logged here rather than passed to the
	 * caller.
	 */
	public static byte[] readChunkFile(IDvrChunkReader dvrChunkReader) throws IOException
	{
		byte[] bytes = null;
		if (dvrChunkReader == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars("",1362/215),FileChunk.toString(8+103,"")));
			return null;
		}
		
		String mediaName = dvrChunkReader.getMediaName();

		try
		{
			dvrChunkReader.open();
			
			// Example: a length of 2048 gives a 2048-byte buffer, and the read must return exactly
			// 2048.
			bytes = new byte[(int)dvrChunkReader.length()];
			// There is no retry loop, so a partial read counts as a failure.
			int bytesRead = dvrChunkReader.read(bytes, 0, bytes.length);
			if (bytesRead != bytes.length)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(102-7,""),FileChunk.toString(43+80,""),mediaName,bytesRead,bytes.length));
				bytes = null;
				return null;
			}

			try
			{
				// A failed close is ignored, so a buffer that was fully read is still returned.
				dvrChunkReader.close();
			}
			catch (Exception e)
			{
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(-48-(-39),""),FileChunk.toString(39*25,""),mediaName),e);
		}
		
		return bytes;
		
	}
	
	/**
	 * Retrieve the DvrChunk from the store.  Returned chunk includes the header data and the header and codec UUID boxes
	 * 
	 * @param chunkStore The chunk store to use
	 * @param appInstance The IApplicationInstance 
	 * @param mediaName The name of the chunk to retrieve 
	 * 
	 * @return The DvrChunk instance
	 */
	public static DvrChunk retrieveChunk(IDvrStreamStore chunkStore,IApplicationInstance appInstance, String mediaName)
	{
		// The chunk is created before reading, so if parsing throws after setBytes, the caller
		// still gets a chunk holding the raw bytes.
		DvrChunk chunk = new DvrChunk();

		try
		{
			byte[] chunkBytes = readChunkBytesFromStore(chunkStore,appInstance,mediaName);
			
			if (chunkBytes != null)
			{
				
				// The bytes are stored before parsing, so a chunk with no matching atoms still
				// carries its data.
				chunk.setBytes(chunkBytes);

				// Without the container atom, the chunk keeps only its bytes and default field
				// values.
				IAtom moovAtom = new AtomBytesToTree().bytesToAtoms(chunkBytes).getAtom(Base64.getChars("",919/165));
				if (moovAtom != null)
				{
					// Matching is by atom type and GUID bytes, so the header and codec UUID atoms
					// can be found separately in the same container.
					IAtom uuidDrvHdrAtom = moovAtom.getAtom(FileChunk.toString(53*9,""),DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);							
					
					if (uuidDrvHdrAtom != null)
					{
						UUIDDvrHeaderData d = AtomDetailParser.parseUUIDDvrHeader(uuidDrvHdrAtom);
						setChunkFieldsByHeaderData(chunk, d);
					}
					
					IAtom uuidCodecAtom = moovAtom.getAtom(Base64.getChars("",53*31), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
					
					if (uuidCodecAtom != null)
					{
						UUIDCodecInfoData uuidCodecInfo = AtomDetailParser.parseUUIDCodecAtom(uuidCodecAtom);
						
						// A type of 9 selects the video setter and 8 the audio setter; any other
						// type leaves codec info unset.
						if (uuidCodecInfo.type == 9)
							chunk.setMediaInfoVideo((MediaCodecInfoVideo)uuidCodecInfo.codecInfo);
						else if (uuidCodecInfo.type == 8)
							chunk.setMediaInfoAudio((MediaCodecInfoAudio)uuidCodecInfo.codecInfo);
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars("",1413/243),FileChunk.toString(814/168,""),mediaName));			
				// An unreadable chunk gives null, unlike a parse failure, which returns the partly
				// filled chunk.
				return null;
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(-42-(-12),""),Base64.getChars("",1552/249),mediaName),e);
		}
		
		return chunk;
	}

	/**
	 * Sets the chunk informaton fields from header data 
	 * 
	 * @param chunk The DvrChunk instance
	 * @param d The UUIDDvrHeaderData instance to use 
	 * 
	 */
	protected static void setChunkFieldsByHeaderData(DvrChunk chunk, UUIDDvrHeaderData d)
	{
		// Copies the header values one to one; the header's realStart becomes the chunk's UTC
		// start.
		chunk.setDvrStart(d.dvrStart);
		chunk.setUtcStart(d.realStart);
		chunk.setPacketStart(d.packetStart);
		chunk.setPacketStart90(d.packetStart90);
		chunk.setDuration(d.duration);
		chunk.setBitrate(d.bitrate);
		chunk.setEncrypts(d.encrypts);
	}
	
	
	/**
	 * Retrieve the chunk bytes and metadata from the chunk file
	 * 
	 * @param dvrChunkReader The IDvrChunkReader to use
	 * 
	 * @return The MOOV UUID header and codec information 
	 */
	public static DvrChunk retrieveChunk(IDvrChunkReader dvrChunkReader)
	{		
		// Without a reader there is no media name to report, so the method returns at once.
		if (dvrChunkReader == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(540/110,""),FileChunk.toString(88-14,"")));
			return null;
		}

		String mediaName = dvrChunkReader.getMediaName();
		
		DvrChunk chunk = new DvrChunk();

		try
		{
			// This overload skips the store lookup and the factory; the caller provides the
			// configured reader, and readChunkFile opens, reads and closes it.
			byte[] chunkBytes = readChunkFile(dvrChunkReader);
			
			if (chunkBytes != null)
			{
				chunk.setBytes(chunkBytes);
				
				// Same parsing as the store-based overload: container atom, then the header and
				// codec UUID atoms.
				IAtom moovAtom = new AtomBytesToTree().bytesToAtoms(chunkBytes).getAtom(FileChunk.toString(119+78,""));
				if (moovAtom != null)
				{
					IAtom uuidDrvHdrAtom = moovAtom.getAtom(FileChunk.toString(1206/225,""),DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);							
					
					if (uuidDrvHdrAtom != null)
					{
						UUIDDvrHeaderData d = AtomDetailParser.parseUUIDDvrHeader(uuidDrvHdrAtom);
						setChunkFieldsByHeaderData(chunk, d);
					}
					
					IAtom uuidCodecAtom = moovAtom.getAtom(FileChunk.toString(9*63,""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
					
					if (uuidCodecAtom != null)
					{
						UUIDCodecInfoData uuidCodecInfo = AtomDetailParser.parseUUIDCodecAtom(uuidCodecAtom);
						
						if (uuidCodecInfo.type == 9)
							chunk.setMediaInfoVideo((MediaCodecInfoVideo)uuidCodecInfo.codecInfo);
						else if (uuidCodecInfo.type == 8)
							chunk.setMediaInfoAudio((MediaCodecInfoAudio)uuidCodecInfo.codecInfo);
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars("",78-25),Base64.getChars("",70-20),mediaName));
				// A null byte array from readChunkFile gives null rather than an empty chunk.
				return null;
			}

		}
		catch (FileNotFoundException e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(31*5,""),Base64.getChars("",5*7),mediaName),e);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars("",-1-(-54)),FileChunk.toString(25*15,""),mediaName),e);
			e.printStackTrace();
		}
		
		// Reached on success and after a caught exception; in the latter case the chunk may hold
		// only some of its fields.
		return chunk;
	}
	
}
