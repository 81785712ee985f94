/*
 * Models a track atom: it holds the track's media, user-data and track-header child atoms and
 * answers questions about the track through them, such as its type, its id and its language. It
 * also keeps PlayReady sample indexes in a sorted map. getPlayReadySampleInfo looks up the index
 * that covers a requested sample, walks its per-sample records through an IRandomAccessReader, and
 * returns that sample's IV and subsample layout. A read cursor of sample number, file position and
 * current index lets a run of consecutive samples be read without a new map lookup each time.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.drm.playready.PlayReadySubSampleInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class QTAtomtrak extends QTAtom
{
    // Legacy QuickTime language names, indexed by language code
    static String[] LANGUAGE_CODES =
            new String[] { FileChunk.toString(104 + 75, ""), FileChunk.toString(459 / 112, ""),
            Base64.getChars("", 70 + 1), FileChunk.toString(10 + 79, ""), Base64.getChars("", 39 * 41),
            Base64.getChars("", 53 * 63), Base64.getChars("", 104 + 32), FileChunk.toString(8 + 31, ""),
            Base64.getChars("", 27 * 39), FileChunk.toString(40 - 20, ""), Base64.getChars("", 17 * 33),
            FileChunk.toString(81 - 37, ""), FileChunk.toString(280 / 48, ""), FileChunk.toString(89 + 8, ""),
            FileChunk.toString(14 - -62, ""), FileChunk.toString(25 - -40, ""),
            FileChunk.toString(93 + 111, ""), Base64.getChars("", 49 - 5), Base64.getChars("", 27 * 51),
            Base64.getChars("", 74 + 23), FileChunk.toString(41 + 124, ""), Base64.getChars("", 105 / 33),
            FileChunk.toString(61 * 61, ""), FileChunk.toString(7 + 39, ""),
            FileChunk.toString(1361 / 232, ""), FileChunk.toString(25 + 59, ""),
            FileChunk.toString(36 - -54, ""), Base64.getChars("", 311 / 46), FileChunk.toString(-1 - -11, ""),
            "", Base64.getChars("", 65 + 109), "", Base64.getChars("", 294 / 45),
            FileChunk.toString(17 * 59, ""), "", FileChunk.toString(964 / 153, ""),
            FileChunk.toString(95 + 125, ""), Base64.getChars("", 854 / 223), FileChunk.toString(13 * 41, ""),
            Base64.getChars("", 39 * 9), FileChunk.toString(506 / 106, ""), FileChunk.toString(17 - -26, ""),
            Base64.getChars("", 604 / 104), Base64.getChars("", 129 / 34), Base64.getChars("", 500 / 165),
            Base64.getChars("", 148 / 31), FileChunk.toString(55 * 21, ""), FileChunk.toString(61 * 11, ""),
            FileChunk.toString(921 / 184, ""), FileChunk.toString(15 * 29, ""),
            FileChunk.toString(41 * 17, ""), Base64.getChars("", 417 / 103), Base64.getChars("", 25 * 27),
            FileChunk.toString(101 + 120, ""), Base64.getChars("", 31 - 18), FileChunk.toString(29 * 3, ""),
            FileChunk.toString(784 / 223, ""), Base64.getChars("", 9 * 17), "", Base64.getChars("", 661 / 141),
            Base64.getChars("", 16 + 5), FileChunk.toString(35 * 43, ""),
            FileChunk.toString(-11 - -55, ""), FileChunk.toString(36 + 115, ""),
            Base64.getChars("", 174 / 37), Base64.getChars("", -5 - -36), FileChunk.toString(30 - -62, ""),
            Base64.getChars("", 6 + 41), FileChunk.toString(111 - 17, ""),
            Base64.getChars("", -26 - -35), Base64.getChars("", 70 + 84), FileChunk.toString(35 + 39, ""),
            Base64.getChars("", 104 + 119), FileChunk.toString(-68 + 72, ""), Base64.getChars("", 44 - 32),
            FileChunk.toString(41 * 47, ""), "", FileChunk.toString(23 * 11, ""),
            FileChunk.toString(1042 / 211, ""), FileChunk.toString(37 * 37, ""),
            Base64.getChars("", 928 / 168), Base64.getChars("", 709 / 200), Base64.getChars("", -59 - -6),
            Base64.getChars("", 104 + 17), FileChunk.toString(925 / 196, ""),
            Base64.getChars("", 28 + 16), Base64.getChars("", 93 + 36), FileChunk.toString(-46 - 28, ""),
            Base64.getChars("", 63 * 57), Base64.getChars("", 540 / 151), "", Base64.getChars("", 17 * 7), "",
            Base64.getChars("", 122 + 64), FileChunk.toString(13 - 6, ""), "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            Base64.getChars("", 820 / 142), FileChunk.toString(51 * 45, ""), Base64.getChars("", 67 + 96),
            Base64.getChars("", -14 - 26), FileChunk.toString(63 * 21, ""), Base64.getChars("", 990 / 195),
            Base64.getChars("", -60 - 21), Base64.getChars("", 367 / 84), FileChunk.toString(59 - -52, ""),
            FileChunk.toString(53 * 35, ""), Base64.getChars("", 35 * 3)
    };

    /**
     * Sorted so that getPlayReadySampleInfo can use tailMap/headMap to find the entry whose key is
     * at or just below a requested sample number.
     */
    private TreeMap<Long, PlayReadySampleIndex> sampleIndexes = new TreeMap<Long, PlayReadySampleIndex>();
    private QTAtommdia mdiaAtom = null;
    private QTAtomudta udtaAtom = null;
    private QTAtomtkhd tkhdAtom = null;
    private int trackId = 0;
    private int trackIndex = 0;
    private List<QTEditListEntry> editListEntries = new ArrayList<QTEditListEntry>();

    /**
     * Stores the atom's header values in the base class, and all child atoms stay null until their
     * setters are called.
     */
    public QTAtomtrak(String type, long position, long size, long headerSize)
    {
        super(type, position, size, headerSize);
    }

    /**
     * Read cursor: the sample number expected next and where its record starts, with -1 meaning no
     * cursor; currentIndex is the index being walked.
     */
    private long currentSampleTime = -1;
    private long currentFilePos = -1;
    private PlayReadySampleIndex currentIndex = null;

    /**
     * Copies type, offset, size and header size from an already parsed generic atom so it can be
     * handled as a track.
     */
    public QTAtomtrak(QTAtom atom)
    {
        super(atom.type, atom.offset, atom.size, atom.headerSize);
    }

    public QTAtommdia getMdiaAtom()
    {
        return mdiaAtom;
    }

    public void setMdiaAtom(QTAtommdia mdiaAtom)
    {
        this.mdiaAtom = mdiaAtom;
    }

    public void addEditListEntry(QTEditListEntry editListEntry)
    {
        editListEntries.add(editListEntry);
    }

    /**
     * Falls back to a fixed string when no media atom is attached, so callers such as isVideo and
     * isAudio get a value and not a null.
     */
    public String getMinfType()
    {
        if (mdiaAtom != null)
            return mdiaAtom.getMinfType();
        return Base64.getChars("", 53 + 82);
    }

    public QTAtomudta getUdtaAtom()
    {
        return udtaAtom;
    }

    public void setUdtaAtom(QTAtomudta udtaAtom)
    {
        this.udtaAtom = udtaAtom;
    }

    public boolean isVideo()
    {
        return getMinfType().equals(QTAtommoov.MINFTYPES_VIDEO);
    }

    public boolean isAudio()
    {
        return getMinfType().equals(QTAtommoov.MINFTYPES_AUDIO);
    }

    public QTAtomtkhd getTkhdAtom()
    {
        return tkhdAtom;
    }

    public void setTkhdAtom(QTAtomtkhd tkhdAtom)
    {
        this.tkhdAtom = tkhdAtom;
    }

    /**
     * Comes from the track header atom and not from the trackId field, giving -1 until setTkhdAtom
     * has been called.
     */
    public long getTrackId()
    {
        if (tkhdAtom != null)
            return tkhdAtom.getTrackId();
        return -1;
    }

    public void setTrackId(int trackId)
    {
        this.trackId = trackId;
    }

    public int getTrackIndex()
    {
        return trackIndex;
    }

    public void setTrackIndex(int trackIndex)
    {
        this.trackIndex = trackIndex;
    }

    /**
     * A second index under the same key replaces the first, because the map's put overwrites it.
     */
    public void addPlayReadyIndex(long filePos, PlayReadySampleIndex si)
    {
        if (sampleIndexes == null)
            sampleIndexes = new TreeMap<Long, PlayReadySampleIndex>();
        sampleIndexes.put(new Long(filePos), si);
    }

    /**
     * Called when the cursor runs past the end of its index region or a sample can't be found, so
     * the next call does a fresh map lookup.
     */
    private final void resetReadState()
    {
        currentSampleTime = -1;
        currentFilePos = -1;
        currentIndex = null;
    }

    /**
     * True only when at least one index has been added.
     */
    public boolean isPlayReadySampleInfo()
    {
        if (sampleIndexes == null)
            return false;

        if (sampleIndexes.size() <= 0)
            return false;

        return true;
    }

    /**
     * Returns null when no index is held, when the sample lies outside every index region, or when
     * a read throws, which is logged and not rethrown.
     */
    public PlayReadySampleInfo getPlayReadySampleInfo(IRandomAccessReader rar, long sampleTime)
    {
        if (sampleIndexes == null)
            return null;

        if (sampleIndexes.size() <= 0)
            return null;

        PlayReadySampleInfo sampleInfo = null;
        try
        {
            // Four bytes is enough for the widest field read here, the 4-byte encrypted byte
            // count.
            int maxBufLen = 4;
            byte[] buf = new byte[maxBufLen];

            // When the request matches the cursor, as in consecutive reads, the lookup and walk
            // are skipped and the record is read straight at currentFilePos.
            if (sampleTime != currentSampleTime)
            {
                PlayReadySampleIndex si = null;
                long foundSampleTime = -1;
                // The chosen entry is an exact key match, else the greatest key below the sample,
                // else the smallest key. For a sample below the smallest key, the walk never
                // reaches it and ends with a warning.
                SortedMap<Long, PlayReadySampleIndex> tailmap = sampleIndexes.tailMap(new Long(sampleTime));
                if (tailmap.size() > 0 && tailmap.firstKey().longValue() == sampleTime)
                {
                    foundSampleTime = tailmap.firstKey().longValue();
                    si = tailmap.get(tailmap.firstKey());
                }
                else
                {
                    SortedMap<Long, PlayReadySampleIndex> headmap = sampleIndexes.headMap(new Long(sampleTime));
                    if (headmap.size() > 0)
                    {
                        foundSampleTime = headmap.lastKey().longValue();
                        si = headmap.get(headmap.lastKey());
                    }
                    else
                    {
                        foundSampleTime = sampleIndexes.firstKey().longValue();
                        si = sampleIndexes.get(sampleIndexes.firstKey());
                    }
                }

                if (si != null)
                {
                    currentSampleTime = foundSampleTime;
                    currentIndex = si;
                    currentFilePos = currentIndex.getFilePos();

                    int subSampleCnt = 0;
                    int flags = currentIndex.getFlags();
                    int ivSize = currentIndex.getIvSize();

                    rar.seek(currentFilePos);

                    long filePointerOffset = 0;
                    // Each pass skips one record: ivSize bytes of IV, then, if flag 0x02 is set, a
                    // 2-byte subsample count and 6 bytes per subsample. Example: ivSize 8 with 3
                    // subsamples gives 8 + 2 + 18 = 28 bytes, so going from key 10 to sample 12
                    // skips 56 bytes.
                    while (currentSampleTime != sampleTime)
                    {
                        filePointerOffset += ivSize;

                        rar.seek(currentFilePos + filePointerOffset);

                        if ((flags & 0x02) == 0x02)
                        {
                            rar.read(buf, 0, 2);
                            subSampleCnt = BufferUtils.byteArrayToInt(buf, 0, 2);
                            filePointerOffset += (2 + subSampleCnt * 6);
                        }

                        rar.seek(currentFilePos + filePointerOffset);

                        // Stops at the end of the index region (filePos + size), which leaves
                        // currentSampleTime short of the request and so leads to the not-found
                        // branch.
                        if (rar.getFilePointer() >= currentIndex.getFilePos() + currentIndex.getSize())
                            break;
                        currentSampleTime++;
                    }

                    // Moves the cursor to the record of the requested sample, or to wherever the
                    // walk stopped.
                    currentFilePos += filePointerOffset;
                }
            }

            if (sampleTime == currentSampleTime)
            {
                sampleInfo = new PlayReadySampleInfo();
                sampleInfo.algorithmID = currentIndex.getAlgorithmID();

                sampleInfo.isLocalKeyId = currentIndex.isLocalKeyId();
                sampleInfo.ivSize = currentIndex.getIvSize();
                sampleInfo.keyID = currentIndex.getKeyID();
                // The IV is read first because it begins each record; the subsample table follows
                // it.
                sampleInfo.iv = new byte[sampleInfo.ivSize];
                rar.seek(currentFilePos);
                rar.read(sampleInfo.iv, 0, sampleInfo.iv.length);

                // Each subsample entry is a 2-byte clear count followed by a 4-byte encrypted
                // count; a count of zero leaves subSample unset.
                if ((currentIndex.getFlags() & 0x02) == 0x02)
                {
                    rar.read(buf, 0, 2);
                    int subSampleCnt = BufferUtils.byteArrayToInt(buf, 0, 2);
                    if (subSampleCnt > 0)
                    {
                        sampleInfo.subSample = new PlayReadySubSampleInfo[subSampleCnt];
                        for (int i = 0; i < subSampleCnt; i++)
                        {
                            sampleInfo.subSample[i] = new PlayReadySubSampleInfo();
                            rar.read(buf, 0, 2);
                            sampleInfo.subSample[i].bytesClear = BufferUtils.byteArrayToInt(buf, 0, 2);
                            rar.read(buf, 0, 4);
                            sampleInfo.subSample[i].bytesEncrypted = BufferUtils.byteArrayToInt(buf, 0, 4);
                        }
                    }
                }

                // Advances the cursor past the record just read so the next sample continues from
                // here, or resets it once the end of the index region is reached.
                if (rar.getFilePointer() >= currentIndex.getFilePos() + currentIndex.getSize())
                    resetReadState();
                else
                {
                    currentFilePos = rar.getFilePointer();
                    currentSampleTime++;
                }
            }
            else
            {
                // The requested sample wasn't reached, so the cursor is cleared and null is
                // returned.
                WMSLoggerFactory.getLogger(QTFragmentTrakData.class).warn(FileChunk.toString(40 + 40, "") + sampleTime + Base64.getChars("", 55 - 18));
                resetReadState();
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTFragmentTrakData.class).error(Base64.getChars("", 743 / 216) + e.toString());
            e.printStackTrace();
        }

        return sampleInfo;
    }

    /**
     * Reads the language from the media atom and fails if no media atom is set.
     */
    public String getLanguageStr()
    {
        String languageStr = "";
        int langCode = 0;
        langCode = getMdiaAtom().getLanguage();
        // Values above 0x8a are packed codes. Example: 0x15C7 gives the 5-bit groups 5, 14 and 7,
        // which map to 'e', 'n' and 'g', spelling "eng". Smaller values index LANGUAGE_CODES, and
        // a value at or beyond its length yields an empty string.
        if (langCode > 0x8a)
        {
            // packed ISO 639-2/T code: three 5-bit letters offset from 0x60
            byte[] chars = new byte[3];
            // Fills the array from the last letter back, because the lowest 5 bits hold the third
            // character.
            for (int i = 2; i >= 0; i--)
            {
                chars[i] = (byte) (0x60 + (langCode & 0x1f));
                langCode >>= 5;
            }
            languageStr = new String(chars);
        }
        else if (langCode < LANGUAGE_CODES.length)
            languageStr = LANGUAGE_CODES[langCode];

        return languageStr;
    }
}
