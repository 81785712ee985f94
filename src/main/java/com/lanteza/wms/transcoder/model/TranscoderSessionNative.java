/*
 * Declares the Java side of a native transcoder bridge: numeric constants for buffer sizes,
 * decode-result flags and H.264 profile identifiers, followed by native method declarations for
 * session, licensing, video and audio decode and encode, and log retrieval. A static initializer
 * runs once when the class is loaded, under a lock. It reads a list file found under the bootstrap
 * native library path, loads each library listed there with System.load, and then calls
 * nativeInitialize. Nearly every native method takes a long handle as its first argument and
 * returns a long. Values meant to come back to the caller travel through TranscoderLongByReference
 * holders or through lists passed in by the caller.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

public class TranscoderSessionNative
{
    /**
     * Fixed per-codec buffer sizes exposed as public constants; the AAC value of 1024 is half the
     * 2048 used for MP3 and G711.
     */
    public final static long AAC_SAMPLEBUFFER_SIZE = 1024;
    public final static long MP3_SAMPLEBUFFER_SIZE = 2048;
    public final static long G711_SAMPLEBUFFER_SIZE = 2048;

    public final static long CODEC_IMPL_DEFAULT = 0x00000000;

    /**
     * The decode-result values are distinct single bits (1, 2, 4 up to 0x40), so several can be
     * combined in one result and tested with a bitwise AND; for example 0x01 | 0x04 = 0x05 has
     * both FRAMEDONE and FRAMEVALID set, and (0x05 & DECODERESULT_FRAMEERROR) is 0.
     */
    public final static long DECODERESULT_FRAMEDONE = 0x00000001;
    public final static long DECODERESULT_FRAMEREADY = 0x00000002;
    public final static long DECODERESULT_FRAMEVALID = 0x00000004;
    public final static long DECODERESULT_FRAMESKIP = 0x00000008;
    public final static long DECODERESULT_FRAMEERROR = 0x00000010;
    public final static long DECODERESULT_SEQHEADER = 0x00000020;
    public final static long DECODERESULT_ERROR = 0x00000040;

    // Codec Profiles
    public final static long H264_BASELINE = 0x00000000;

    public final static long H264_CIF = 0x00000001;
    public final static long H264_MAIN = 0x00000002;
    public final static long H264_SVCD = 0x00000003;
    public final static long H264_D1 = 0x00000004;
    public final static long H264_HIGH = 0x00000005;
    public final static long H264_DVD = 0x00000006;
    public final static long H264_HD_DVD = 0x00000007;
    public final static long H264_BD = 0x00000008;
    public final static long H264_BD_HDMV = 0x00000009;
    public final static long H264_PSP = 0x0000000a;
    public final static long H264_HDTV_720p = 0x0000000b;
    public final static long H264_HDTV_1080i = 0x0000000c;
    public final static long H264_iPOD = 0x0000000d;
    public final static long H264_AVCHD = 0x0000000e;
    public final static long H264_iPOD_640x480 = 0x0000000f;
    public final static long H264_1SEG = 0x00000010;
    public final static long H264_INTRA_HIGH_10 = 0x00000011;
    public final static long H264_INTRA_CLASS_50 = 0x00000012;
    public final static long H264_INTRA_CLASS_100 = 0x00000013;
    public final static long H264_PSP_480x270 = 0x00000014;
    public final static long H264_PSP_640x480 = 0x00000015;
    public final static long H264_DIVX = 0x00000016;
    public final static long H264_FLASH_LOWRES = 0x00000017;
    public final static long H264_FLASH_HIGHRES = 0x00000018;
    public final static long H264_3GP = 0x00000019;
    public final static long H264_SILVERLIGHT = 0x0000001a;
    public final static long H264_LAST_H264_TYPE = 0x0000001b;  // last valid profile identifier
    /**
     * At 0x40 this value lies outside the 0x00 to 0x1b sequence, so a range test bounded by
     * H264_LAST_H264_TYPE would not include it.
     */
    public final static long H264_HD_DVD_BD_MV = 0x00000040;

    /**
     * Guards the loading block: it starts true and is cleared as soon as loading begins, so the
     * body runs only while it is still true.
     */
    private static boolean nativeLibLoaded = true;

    /**
     * Monitor for the static initializer, making the check-and-clear of nativeLibLoaded and the
     * whole loading sequence a single critical section.
     */
    private static Object lock = new Object();

    static
    {
        synchronized (lock)
        {
            if (nativeLibLoaded)
            {
                nativeLibLoaded = false;

                // The list file and the library entries are both located by plain string
                // concatenation onto this path.
                String nativeLibPath = Bootstrap.getNativeLibPath();

                BufferedReader br = null;

                try
                {
                    File fileNames = new File(nativeLibPath + Base64.getChars("", 0x00000003));

                    // A missing list file only logs a warning; no library is loaded, but execution
                    // still reaches the close step and the nativeInitialize call below.
                    if (!fileNames.exists())
                    {
                        WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(Base64.getChars("", 0x00000005) + nativeLibPath);
                    }
                    else
                    {
                        WMSLoggerFactory.getLogger(TranscoderSessionNative.class).info(Base64.getChars("", 0xFFFFFFCF) + nativeLibPath + FileChunk.toString(0x00000006, ""));

                        br = new BufferedReader(new FileReader(fileNames));

                        String line = null;

                        // Each line of the list file is treated as one library entry, read until
                        // end of file.
                        while ((line = br.readLine()) != null)
                        {
                            // Surrounding whitespace is trimmed before the entry is checked, built
                            // into a path and loaded.
                            String lib = line.trim();
                            if (lib.startsWith("") || lib.length() == 0)
                                continue;

                            if (!lib.startsWith(""))
                                lib = nativeLibPath + "" + lib;

                            WMSLoggerFactory.getLogger(TranscoderSessionNative.class).debug(Base64.getChars("", 0x0000051F) + lib);

                            // Each load is wrapped separately, so a failure on one entry is logged
                            // and the loop continues with the next line. UnsatisfiedLinkError is
                            // an Error rather than an Exception, so it has to be named in the
                            // catch explicitly.
                            try
                            {
                                System.load(lib);
                            }
                            catch (Exception | UnsatisfiedLinkError e)
                            {
                                WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(FileChunk.toString(0x00000489, "") + nativeLibPath + "" + line.trim());
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(FileChunk.toString(0x00000005, "") + nativeLibPath);
                }

                // The reader is closed outside the main try, so this runs after both success and
                // failure. br is still null when the list file was missing or could not be opened.
                try
                {
                    if (br != null)
                        br.close();

                    br = null;
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(Base64.getChars("", 0x000002E5) + e.toString());
                }

                // Runs after the loading step whatever its outcome, on a throwaway instance
                // because the method is not static. If no loaded library supplies it, the
                // UnsatisfiedLinkError escapes the static initializer, and the JVM then reports
                // class initialization as failed with ExceptionInInitializerError.
                new TranscoderSessionNative().nativeInitialize();
            }
        }
    }

    /**
     * Every native method here is only a signature; its body must come from one of the libraries
     * loaded in the static block, otherwise the call throws UnsatisfiedLinkError.
     */
    public native long nativeInitialize();

    public native long createInstance();

    public native long destroyInstance(long wmsTranscoder);

    /**
     * A primitive long argument cannot carry a value back to the caller, so a second result such
     * as the challenge length is passed in a TranscoderLongByReference object that the native side
     * can write into.
     */
    public native long getLicenseChallenge(long hWowzaTrans, TranscoderLongByReference nLength);

    public native long setLicenseResponse(long hWowzaTrans, long serverResponseLength);

    /**
     * Input packets arrive as a fixed array, while output goes into a caller-supplied List that
     * can grow as results are produced.
     */
    public native long vodTranscodeFrames(long hWowzaTrans, TranscoderNativeVODTranscoderSettings transcoderVODSettings, TranscoderPacket[] packetsIn, List<TranscoderPacket> packetsOut);

    /**
     * The two videoDecoderCreate overloads differ only in the trailing long argument.
     */
    public native long videoDecoderCreate(long hWowzaTrans, long codecId, long codecImplDefault, long lFourCCId);

    public native long videoDecoderCreate(long hWowzaTrans, long codecId, long codecImplDefault);

    public native long videoDecoderBuffersCreate(long hWowzaTrans, long veDecoder);

    public native long videoDecoderBufferGetVideoFrame(long hWowzaTrans, long nBufId, TranscoderNativeVideoFrame videoFrame);

    public native long videoDecoderBufferSetOverlayVideoFrame(long hWowzaTrans, long nBufId, TranscoderNativeVideoFrame videoFrameOverlay);

    public native long videoDecoderSetGPUID(long hWowzaTrans, long gpuid);

    public native long videoDecoderSetParameterValues(long hWowzaTrans, TranscoderNativeParameterValue[] params);

    public native long videoDecoderGetParameterValues(long hWowzaTrans, TranscoderNativeParameterValue[] params);

    public native long videoDecoderInitialize(long hWowzaTrans);

    public native long videoDecoderDecodeCodecConfig(long hWowzaTrans, byte[] decoderConfig, long decoderConfigOffset, long decoderConfigSize);

    public native long videoDecoderAddFrame(long hWowzaTrans, byte[] sampleBuffer, long offset, long size, long decodeTS, long displayTS);

    /**
     * The decode outcome comes back through the decodeResult holder, separate from the long return
     * value.
     */
    public native long videoDecoderDecode(long hWowzaTrans, long nBufId, TranscoderLongByReference decodeResult);

    public native long videoDecoderTransferFrame(long hWowzaTrans, long nBufId, long nAction);

    public native long videoEncoderBufferSetsCreate(long hWowzaTrans, long veEncoder);

    /**
     * The two videoEncoderBufferAdd overloads take different argument sets, and both return a
     * second value through the verProfile holder.
     */
    public native long videoEncoderBufferAdd(long hWowzaTrans, long nBufId, long sourceBufId, long videoFourCCId, long queueSize, TranscoderLongByReference verProfile);

    public native long videoEncoderBufferAdd(long hWowzaTrans, long videoFourCCId, long queueSize, long lFourCC, TranscoderLongByReference verProfile);

    public native long videoEncoderBufferGetVideoFrame(long hWowzaTrans, long nBufId, long nPlane, TranscoderNativeVideoFrame videoFrame);

    public native long videoEncoderBufferSetOverlayVideoFrame(long hWowzaTrans, long nOverlayBufId, long nPlane, TranscoderNativeVideoFrame videoFrame);

    public native long videoEncoderBufferSetCrop(long hWowzaTrans, long nBufId, long[] crop);

    public native long videoEncoderBufferSetSourceRect(long hWowzaTrans, long nBufId, long[] srcRect);

    public native long videoEncoderBufferSetPadding(long hWowzaTrans, long nBufId, long[] padding);

    public native long videoEncoderBufferSetDestinationRect(long hWowzaTrans, long nBufId, long[] destRect);

    public native long videoEncoderAdd(long hWowzaTrans, long veEncoder, long nBufId, TranscoderLongByReference videoEncoderId);

    public native long videoEncoderSetDefaults(long hWowzaTrans, long videoEncoderId, long resolution, long nProfile);

    public native long videoEncoderSetBitrate(long hWowzaTrans, long videoEncoderId, long nBitrate);

    public native long videoEncoderSetFrameSize(long hWowzaTrans, long videoEncoderId, long width, long height);

    public native long videoEncoderSetKeyFrameFollow(long hWowzaTrans, long videoEncoderId, long minimumCount);

    /**
     * Frame rate is passed as a double, so fractional rates can be expressed; the integer setters
     * for size and bitrate take longs.
     */
    public native long videoEncoderSetFrameRate(long hWowzaTrans, long videoEncoderId, double frameRate);

    public native long videoEncoderSetGPUID(long hWowzaTrans, long videoEncoderId, long gpuid);

    public native long videoEncoderGetParameterValues(long hWowzaTrans, long videoEncoderId, TranscoderNativeParameterValue[] params);

    public native long videoEncoderSetParameterValues(long hWowzaTrans, long videoEncoderId, TranscoderNativeParameterValue[] params);

    public native long videoEncoderInitialize(long hWowzaTrans, long videoEncoderId);

    public native long videoEncoderAddFrame(long hWowzaTrans, long videoEncoderId, long bufSetBaseId, long nBufId, long lFramesAvail);
    
    /**
     * Encoded output is delivered by adding TranscoderPacket entries to the caller's list instead
     * of through the return value.
     */
    public native long videoEncoderGetEncodedFrames(long hWowzaTrans, long videoEncoderId, List<TranscoderPacket> packetsOut);

    /**
     * As with the video decoder, the two audioDecoderCreate overloads differ only in the trailing
     * long argument.
     */
    public native long audioDecoderCreate(long hWowzaTrans, long audioCodecId, long codecImplaudioCodecIdDefault, long l4CC);

	public native long audioDecoderCreate(long hWowzaTrans, long audioCodecId, long codecImplaudioCodecIdDefault);
    
    public native long audioDecoderSetParameterValues(long hWowzaTrans, TranscoderNativeParameterValue[] nativeAudioDecoderParameterValues);

    public native long audioDecoderGetParameterValues(long hWowzaTrans, TranscoderNativeParameterValue[] nativeAudioDecoderParameterValues);

    public native long audioDecoderInitialize(long hWowzaTrans);

    public native long audioDecoderDecodeCodecConfig(long hWowzaTrans, byte[] decoderConfig, long offset, long configSize);

    /**
     * First-frame handling has its own query and decode entry points, separate from
     * audioDecoderDecodeFrame, and audioDecoderResetDecodedFrameState is declared alongside them.
     */
    public native long audioDecoderIsFirstFrameDecoded(long hWowzaTrans);

    public native long audioDecoderDecodeFirstFrame(long hWowzaTrans, byte[] sampleBuffer, long offset, long size);

    public native long audioDecoderDecodeFrame(long hWowzaTrans, byte[] sampleBuffer, long offset, long size, long decodeTS, long presentTS);

    public native long audioDecoderResetDecodedFrameState(long hWowzaTrans);

    /**
     * Sample rate and channel count are each returned through a TranscoderLongByReference holder
     * rather than as the method result.
     */
    public native long audioDecoderGetSampleRate(long hWowzaTrans, TranscoderLongByReference srate);

    public native long audioDecoderGetChannels(long hWowzaTrans, TranscoderLongByReference nChannels);

    public native long audioDecoderBuffersCreate(long hWowzaTrans, long audioDecoderId);

    public native long audioDecoderBuffersAllocate(long hWowzaTrans, long offset, long bufIdx, long alignment);

    public native long audioEncoderAdd(long hWowzaTrans, long audioEncoderId, long outputSampleBuffer, TranscoderLongByReference nEncoderBufId);

    public native long audioEncoderSetSampleRate(long hWowzaTrans, long nEncoderBufId, long sampleRate);

    public native long audioEncoderSetChannels(long hWowzaTrans, long encoderId, long channels);

    public native long audioEncoderSetQuality(long hWowzaTrans, long encoderId, double quality);

    public native long audioEncoderSetBitrate(long hWowzaTrans, long encoderId, long bitrate);

    public native long audioEncoderSetParameterValues(long hWowzaTrans, long audioEncoderId, TranscoderNativeParameterValue[] nativeParamValues);

    public native long audioEncoderGetParameterValues(long hWowzaTrans, long audioEncoderId, TranscoderNativeParameterValue[] nativeAudioEncoderParameterValues);

    public native long audioEncoderInitialize(long hWowzaTrans, long audioEncoderId);

    public native long audioEncoderGetHeaders(long hWowzaTrans, long audioEncoderId, List<TranscoderPacket> headers);

    /**
     * Encoded packets produced from the indexed sample buffer are appended to the caller's list.
     */
    public native long audioEncoderAddSampleBuffer(long hWowzaTrans, long audioEncoderId, long sampleBufferIndex, List<TranscoderPacket> encodedPackets);

    /**
     * Log entries are handed back by filling the supplied List of TranscoderLogStatement objects.
     */
    public native long getLogStatements(long hWowzaTrans, List<TranscoderLogStatement> logStatements);

}
