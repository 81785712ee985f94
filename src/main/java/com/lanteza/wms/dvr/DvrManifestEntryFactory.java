/*
 * Rebuilds manifest entries from the binary records the entry classes write. It reads a version
 * byte and a type, then branches: type 0 yields a DvrManifestOnMetadataEntry, 998 a
 * DvrManifestTimeMapEntry, 999 a DvrManifestCodecEntry, and 8, 9 or 18 a DvrManifestChunkEntry.
 * Packet and UTC times are read only when the version byte exceeds 1, so each branch must stay in
 * step with the field order of its writer. Any other type, and any exception while reading, yields
 * null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.nio.ByteBuffer;

public class DvrManifestEntryFactory 
{
	private transient static final Class<DvrManifestEntryFactory> LOG_CLASS = DvrManifestEntryFactory.class;
	
    public static DvrManifestEntry deserialize(byte[] ba) {
    	// Wraps the array without copying, so reading starts at its first byte.
    	return deserialize(ByteBuffer.wrap(ba));
    }

    /**
     * Relative reads advance the buffer's position as each field is consumed.
     */
    public static DvrManifestEntry deserialize(ByteBuffer bb) {
        try {
            // Defaults kept when a version 1 record carries no packet or UTC time.
            long packetTime = 0L;
            long utcTime = 0L;
            byte[] ba = null;
            String s = null;
            DvrManifestEntry de = null;
            // ak is read only in the 998 branch and only for versions above 1; otherwise 0 is
            // passed on.
            int ak = 0;
            int vk = 0;
        	
            byte byteVersion = bb.get();

            int nType = bb.getInt();

            switch (nType) {
                case 0: // metadata
                    int nIndex = bb.getInt();
                    long nTs = bb.getLong();
                    
					// Version 1 records go straight from the start timecode to the container
					// length; later versions insert packet and UTC times.
					if (byteVersion > 1) {
						packetTime = bb.getLong();
						utcTime = bb.getLong();
					}
                    
                    // container
                    int len = bb.getInt();
                    s = null;
                    // A length of 0 leaves the string null, and the artifact is built only when
                    // both strings are present.
                    if (len > 0) {
                        ba = new byte[len];
                        bb.get(ba, 0, len);
                        s = new String(ba);
                    }

                    // artifact
                    len = bb.getInt();
                    String s1 = null;
                    if (len > 0) {
                        ba = new byte[len];
                        bb.get(ba, 0, len);
                        s1 = new String(ba);
                    }

                    // The size int is present even when both strings are empty.
                    int size = bb.getInt();
                    DvrChunkArtifact amef = null;
                    if (s != null && s1 != null)
                        amef = new DvrChunkArtifact(s, s1, size);

                    // The trailing metadata payload is required: a zero length makes the whole
                    // call return null instead of an entry.
                    len = bb.getInt();
                    if (len > 0) {
                        ba = new byte[len];
                        bb.get(ba, 0, len);
                    }
                    else {
                        return null;
                    }

                    return new DvrManifestOnMetadataEntry(nIndex, nTs, packetTime, utcTime, amef, ba);

                case 998: // time map
                    nIndex = bb.getInt();
                    nTs = bb.getLong();

					if (byteVersion > 1) {
						ak = bb.getInt();
						packetTime = bb.getLong();
						utcTime = bb.getLong();
					}
					
                    TimeMapRecord tmr = null;
                    // A zero length yields an entry with a null record.
                    len = bb.getInt();
                    if (len > 0) {
                        ba = new byte[len];
                        bb.get(ba, 0, len);
                        tmr = new TimeMapRecord();
                        tmr.deserialize(ba, 0, len);
                    }
                    else {
                        tmr = null;
                    }

                    return new DvrManifestTimeMapEntry(nIndex, ak, nTs, packetTime, utcTime, tmr);

                case 999: // codecs
                    nIndex = bb.getInt();
                    nTs = bb.getLong();

					if (byteVersion > 1) {
						packetTime = bb.getLong();
						utcTime = bb.getLong();
					}
					
                    // Only the start timecode was read, and the codec constructor reuses it as
                    // stop; video precedes audio here, matching DvrManifestCodecEntry.serialize.
                    MediaCodecInfoVideo vci = null;
                    len = bb.getInt();
                    if (len > 0) {
                        ba = new byte[len];
                        bb.get(ba, 0, len);
                        vci = new MediaCodecInfoVideo();
                        vci.deserialize(ba, 0, len);
                    }

                    MediaCodecInfoAudio aci = null;
                    len = bb.getInt();
                    if (len > 0) {
                        ba = new byte[len];
                        bb.get(ba, 0, len);
                        aci = new MediaCodecInfoAudio();
                        aci.deserialize(ba, 0, len);
                    }
					
                    de = new DvrManifestCodecEntry(nIndex, nTs, packetTime, utcTime, aci, vci);
                    break;

                case 8:
                case 9:
                case 18:
                    // audio, video and data chunks
                    nIndex = bb.getInt();
                    nTs = bb.getLong();
                    // Chunk records carry a stop timecode right after the start, unlike codec
                    // records.
                    long nDT = bb.getLong();
                    
					if (byteVersion > 1) {
						packetTime = bb.getLong();
						utcTime = bb.getLong();
					}
					
                    // container
                    len = bb.getInt();
                    s = null;
                    if (len > 0) {
                        ba = new byte[len];
                        bb.get(ba, 0, len);
                        s = new String(ba);
                    }

                    // artifact
                    len = bb.getInt();
                    String strArtifact = null;
                    if (len > 0) {
                        ba = new byte[len];
                        bb.get(ba, 0, len);
                        strArtifact = new String(ba);
                    }

                    size = bb.getInt();
                    amef = null;
                    // Example: a container length of 0 leaves s null, so amef stays null even if
                    // an artifact name was read.
                    if (s != null && strArtifact != null)
                        amef = new DvrChunkArtifact(s, strArtifact, size);
                    
                    // encryptions
                    len = bb.getInt();
                    
                    // The encryption block is length-prefixed; 0 means none and leaves encryptions
                    // null.
                    DvrEncryptionInfoHolder encryptions = null;
                    if (len > 0) {
                    	ba = new byte[len];
                        bb.get(ba, 0, len);
                        encryptions = new DvrEncryptionInfoHolder();
                        encryptions.deserialize(ba);
                    }

                    // nType is passed through, so the entry keeps 8, 9 or 18 as read.
                    de = new DvrManifestChunkEntry(nType, nIndex, nTs, nDT, packetTime, utcTime, amef, encryptions);
                    
                    
                    break;

                default:
                    // Unknown types return null after consuming only the version byte and the
                    // type.
                    return null;
            }

            return de;
        } catch (Exception e) {
            // Errors such as a record shorter than its fields (BufferUnderflowException) are
            // logged and mapped to a null result.
            WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.getChars("", 63 * 63) + e.toString());
            e.printStackTrace();
        }
        return null;
    }
}
