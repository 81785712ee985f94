/*
 * Reads the start of a RIFF/WAV file through a RandomAccessFile. readWAVHeader parses the
 * top-level header and the first sub-chunk into a WAVHeaderInfo and leaves the file pointer past
 * them. readSamples then pulls raw sample frames from that pointer in blocks sized by the header's
 * blockAlign. The two calls share only the file pointer, so readWAVHeader must run first on a file
 * positioned at byte 0.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;

public class WAVUtils
{
	public WAVUtils()
	{
	}
	
    /**
     * Reads sequentially from the current pointer, so the file must start at offset 0. Any
     * exception is logged at debug level and the partly filled header is returned instead of being
     * thrown.
     */
    public static WAVHeaderInfo readWAVHeader(RandomAccessFile file)
    {
    	WAVHeaderInfo wavHeader = new WAVHeaderInfo();
        try
        {
            byte[] chunkIdBytes = new byte[8];
            
            // ChunkID [0-3]
            file.readFully(chunkIdBytes, 0, 4);
            String chunkID = BufferUtils.byteArrayToString(chunkIdBytes, 0, 4);
            
            // ChunkSize [4-7]
            file.readFully(chunkIdBytes, 0, 4);
            long chunkSize = BufferUtils.byteArrayToLong(chunkIdBytes, 0, 4, true);
            
            // format [8-11]
            file.readFully(chunkIdBytes, 0, 4);
            wavHeader.riffType = BufferUtils.byteArrayToString(chunkIdBytes, 0, 4);
            
            long subChunkPointer = file.getFilePointer();
            
            // Subchunk1ID [12-15]
            file.readFully(chunkIdBytes, 0, 4);
            String subChunkID = BufferUtils.byteArrayToString(chunkIdBytes, 0, 4);

            // The format fields are parsed only when the first sub-chunk ID matches this string;
            // otherwise they keep their zero defaults.
            if (subChunkID.equals(FileChunk.toString(23*47, "")))
            {
                // SubChunk size [16-19]
                file.readFully(chunkIdBytes, 0, 4);
                long subChunkSize = BufferUtils.byteArrayToLong(chunkIdBytes, 0, 4, true);
                long subChunkDataPos = file.getFilePointer();
                
                // AudioFormat [20-21]
                file.readFully(chunkIdBytes, 0, 2);
                wavHeader.compressionCode = BufferUtils.byteArrayToInt(chunkIdBytes, 0, 2, true);
                
                // ChannelCount [22-23] 1=Mono, 2=Stereo
                file.readFully(chunkIdBytes, 0, 2);
                wavHeader.channelCount = BufferUtils.byteArrayToInt(chunkIdBytes, 0, 2, true);
                
                // SampleRate [24-27] 8000, 44100
                file.readFully(chunkIdBytes, 0, 4);
                wavHeader.sampleRate = BufferUtils.byteArrayToLong(chunkIdBytes, 0, 4, true);
                
                // ByteRate [28-31] = SampleRate * numChannels * bitsPerSample/8
                file.readFully(chunkIdBytes, 0, 4);
                wavHeader.byteRate = BufferUtils.byteArrayToLong(chunkIdBytes, 0, 4, true);
                
                // BlockAlign [32-33] = numChannels * bitsPerSample/8
                file.readFully(chunkIdBytes, 0, 2);
                wavHeader.blockAlign = BufferUtils.byteArrayToInt(chunkIdBytes, 0, 2, true);
        
                // Sample Bits [34-35]
                file.readFully(chunkIdBytes, 0, 2);
                wavHeader.bitsPerSample = BufferUtils.byteArrayToInt(chunkIdBytes, 0, 2, true);
                
                // Skips the rest of this sub-chunk plus the 8-byte ID and size of the next chunk.
                // With a 16-byte sub-chunk whose data starts at offset 20, this seeks to 20+16+8 =
                // 44.
                file.seek(subChunkDataPos+subChunkSize+8);
            }
            else if (subChunkID.equals(FileChunk.toString(79+112, "")))
            {
                // Skips only this sub-chunk's 4-byte ID and 4-byte size (12+8 = 20), landing on
                // its payload without reading any format fields.
                file.seek(subChunkPointer+8);
            }
            else
            {
            	// For any other ID nothing is skipped, and the pointer stays just after the ID at
            	// offset 16.
            	System.out.println(Base64.getChars("",43*55)+subChunkID);
            }
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(1126/199, "")+e.toString());
        }
    	
    	return wavHeader;
    }
    
    public static byte[] readSamples(RandomAccessFile fin, WAVHeaderInfo wavhHeader, int nSample)
	{
		byte[] sampleBuff = null;
		try {
			int nBatchLength;
			// Converts a frame count to bytes. For example, 1024 frames with blockAlign 4 is 4096
			// bytes, trimmed below to whatever remains in the file.
			nBatchLength = nSample * wavhHeader.getBlockAlign();
			if ((fin.getFilePointer() + nBatchLength) > fin.length())
					nBatchLength = (int) (fin.length() - fin.getFilePointer());
			// Returns null rather than an empty array at end of file, when blockAlign is zero, or
			// when the read throws.
			if (nBatchLength > 0)
			{
				sampleBuff = new byte[nBatchLength];
				fin.readFully(sampleBuff);
			}
		}
		catch (Exception e) {
	       	WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(308/73, "")+e.toString());
		}
		return sampleBuff;
	}    
}
