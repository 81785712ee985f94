/*
 * Holds the fixed values for WebM data built on EBML: doctype version numbers, a size limit, a
 * nanosecond count, Matroska track type codes, pixel crop slot indexes and the numeric ids of EBML
 * header and Matroska elements. The only behavior is idToName, which turns an element id into a
 * readable name by scanning ALLIDS and taking the entry at the same index in ALLNAMES, so those
 * two arrays must stay in step. Every member is static, and ALLNAMES is filled once when the class
 * is initialized.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * All members are static, so the class is used by name and no instance holds any state.
 */
public class WebMConstants
{
    // ebml constants

    public static final String DOCTYPE_WEBM = "";

    public static final int DOCTYPE_VERSION = 2;

    /**
     * Corresponds to the header element EBML_ID_DOCTYPEREADVERSION; under EBML this is the lowest
     * doctype version a reader needs to parse the file, so it must not exceed DOCTYPE_VERSION.
     */
    public static final int DOCTYPE_READVERSION = 2;

    // the maximum size of an EBML element
    public static final long MAXEBMLGROUPSIZE = 0x00ffffffffffffffL;

    /**
     * The product 1000000*1000 is computed in int arithmetic and only then widened to long; it
     * equals 1,000,000,000, below Integer.MAX_VALUE (2,147,483,647), so nothing overflows, but a
     * larger factor would wrap before widening unless one operand carried an L suffix.
     */
    public static final long NANOSECONDS = 1000000*1000;

    // ebml track type constants

    public static final int TRACKTYPE_UNKNOWN = 0x00;
    /**
     * Values follow the Matroska TrackType codes, gaps included (0x03 jumps to 0x10, 0x12 to
     * 0x20), so they must be compared as exact numbers and not renumbered or treated as a dense
     * range.
     */
    public static final int TRACKTYPE_VIDEO = 0x01;
    public static final int TRACKTYPE_AUDIO = 0x02;
    public static final int TRACKTYPE_COMPLEX = 0x03;
    public static final int TRACKTYPE_LOGO = 0x10;
    public static final int TRACKTYPE_SUBTITLE = 0x11;
    public static final int TRACKTYPE_BUTTONS = 0x12;
    public static final int TRACKTYPE_CONTROL = 0x20;

    // ebml codec id constants

    public static final String CODECID_VIDEO_VP8 = "";
    public static final String CODECID_AUDIO_VORBIS = "";

    public static final String TRACKNAME_VIDEO = "";
    public static final String TRACKNAME_AUDIO = "";

    // ebml pixel crop constants

    public static final int PIXELCROP_BOTTOM = 0;
    /**
     * Indexes 0 to 3 each name one crop side, in the same bottom, top, left, right order as the
     * ids MATROSKA_ID_VIDEOPIXELCROPB, T, L and R; PIXELCROP_TOTAL (4) is the count, fit for
     * sizing an array indexed by these constants.
     */
    public static final int PIXELCROP_TOP = 1;
    public static final int PIXELCROP_LEFT = 2;
    public static final int PIXELCROP_RIGHT = 3;
    public static final int PIXELCROP_TOTAL = 4;

    /* ebml elements */

    public static final long[] LENGTH_DESCRIPTOR = {};
    
    /**
     * As with every array field here, final fixes only the reference; the elements of
     * LENGTH_DESCRIPTOR, VALUE_MASK, ALLIDS and ALLNAMES can still be overwritten by any caller,
     * and because they are static such a change is seen everywhere.
     */
    public static final long[] VALUE_MASK = {};

    /**
     * The ids from here to EBML_ID_CRC32 are EBML-level elements, while the MATROSKA_ID_ group
     * below belongs to the Matroska schema nested inside the EBML body.
     */
    public static final long EBML_VERSION = 1;
    /**
     * Ids keep their EBML length marker bits, so an id's width shows in its first byte: 0x1A (0001
     * 1010) has three leading zero bits, giving a 4-byte id, 0x42 in 0x4286 gives 2 bytes, and
     * 0xEC in EBML_ID_VOID has its top bit set, giving 1 byte.
     */
    public static final long EBML_ID_HEADER = 0x1A45DFA3L;
    public static final long EBML_ID_EBMLVERSION = 0x4286L;
    public static final long EBML_ID_EBMLREADVERSION = 0x42F7L;
    public static final long EBML_ID_EBMLMAXIDLENGTH = 0x42F2L;
    public static final long EBML_ID_EBMLMAXSIZELENGTH = 0x42F3L;
    public static final long EBML_ID_DOCTYPE = 0x4282L;
    public static final long EBML_ID_DOCTYPEVERSION = 0x4287L;
    public static final long EBML_ID_DOCTYPEREADVERSION = 0x4285L;
    /**
     * Under EBML, Void elements are padding whose content is ignored, and a CRC-32 element holds a
     * checksum of its parent's other data.
     */
    public static final long EBML_ID_VOID = 0xECL;
    public static final long EBML_ID_CRC32 = 0xBFL;

    public static final long MATROSKA_ID_SEGMENT = 0x18538067L;
    /**
     * Level-1 children of the Segment, which holds all Matroska data after the EBML header; each
     * id from here to MATROSKA_ID_CHAPTERS starts with a byte between 0x10 and 0x1F and so is 4
     * bytes wide.
     */
    public static final long MATROSKA_ID_INFO = 0x1549A966L;
    public static final long MATROSKA_ID_TRACKS = 0x1654AE6BL;
    public static final long MATROSKA_ID_CUES = 0x1C53BB6BL;
    public static final long MATROSKA_ID_TAGS = 0x1254C367L;
    public static final long MATROSKA_ID_SEEKHEAD = 0x114D9B74L;
    public static final long MATROSKA_ID_ATTACHMENTS = 0x1941A469L;
    
    public static final long MATROSKA_ID_CLUSTER = 0x1F43B675L;
    public static final long MATROSKA_ID_CHAPTERS = 0x1043A770L;
    
    /**
     * TimecodeScale gives nanoseconds per timecode tick; with the common value 1,000,000 a
     * timecode of 1500 means 1500 × 1,000,000 / NANOSECONDS = 1.5 seconds.
     */
    public static final long MATROSKA_ID_TIMECODESCALE = 0x2AD7B1L;
    public static final long MATROSKA_ID_DURATION = 0x4489L;
    public static final long MATROSKA_ID_TITLE = 0x7BA9L;
    public static final long MATROSKA_ID_WRITINGAPP = 0x5741L;
    public static final long MATROSKA_ID_MUXINGAPP = 0x4D80L;
    public static final long MATROSKA_ID_DATEUTC = 0x4461L;
    public static final long MATROSKA_ID_SEGMENTUID =  0x73A4L;

    /**
     * Children of each TrackEntry inside Tracks; the TrackType element carries one of the
     * TRACKTYPE_ codes above and the CodecID element carries a codec id string.
     */
    public static final long MATROSKA_ID_TRACKENTRY = 0xAEL;
    public static final long MATROSKA_ID_TRACKNUMBER = 0xD7L;
    public static final long MATROSKA_ID_TRACKUID = 0x73C5L;
    public static final long MATROSKA_ID_TRACKTYPE = 0x83L;
    /**
     * Audio and Video are master elements whose children are the AUDIO and VIDEO ids further down.
     */
    public static final long MATROSKA_ID_TRACKAUDIO = 0xE1L;
    public static final long MATROSKA_ID_TRACKVIDEO = 0xE0L;
    public static final long MATROSKA_ID_CODECID = 0x86L;
    public static final long MATROSKA_ID_CODECPRIVATE = 0x63A2L;
    public static final long MATROSKA_ID_CODECNAME = 0x258688L;
    public static final long MATROSKA_ID_CODECINFOURL = 0x3B4040L;
    public static final long MATROSKA_ID_CODECDOWNLOADURL = 0x26B240L;
    public static final long MATROSKA_ID_CODECDECODEALL = 0xAAL;

    public static final long MATROSKA_ID_TRACKNAME = 0x536EL;
    public static final long MATROSKA_ID_TRACKLANGUAGE = 0x22B59CL;
    public static final long MATROSKA_ID_TRACKFLAGENABLED = 0xB9L;
    public static final long MATROSKA_ID_TRACKFLAGDEFAULT = 0x88L;
    public static final long MATROSKA_ID_TRACKFLAGFORCED = 0x55AAL;
    public static final long MATROSKA_ID_TRACKFLAGLACING = 0x9CL;
    public static final long MATROSKA_ID_TRACKMINCACHE = 0x6DE7L;
    public static final long MATROSKA_ID_TRACKMAXCACHE = 0x6DF8L;
    public static final long MATROSKA_ID_TRACKDEFAULTDURATION = 0x23E383L;
    public static final long MATROSKA_ID_TRACKCONTENTENCODINGS = 0x6D80L;
    public static final long MATROSKA_ID_TRACKCONTENTENCODING = 0x6240L;
    public static final long MATROSKA_ID_TRACKTIMECODESCALE = 0x23314FL;
    public static final long MATROSKA_ID_TRACKMAXBLKADDID = 0x55EEL;

    /**
     * Children of the Video master; the pixel width and height ids start with a byte at or above
     * 0x80 and are 1 byte wide, while display and crop ids take 2 bytes.
     */
    public static final long MATROSKA_ID_VIDEOFRAMERATE = 0x2383E3L;
    public static final long MATROSKA_ID_VIDEODISPLAYWIDTH = 0x54B0L;
    public static final long MATROSKA_ID_VIDEODISPLAYHEIGHT = 0x54BAL;
    public static final long MATROSKA_ID_VIDEOPIXELWIDTH = 0xB0L;
    public static final long MATROSKA_ID_VIDEOPIXELHEIGHT = 0xBAL;
    public static final long MATROSKA_ID_VIDEOPIXELCROPB = 0x54AAL;
    public static final long MATROSKA_ID_VIDEOPIXELCROPT = 0x54BBL;
    public static final long MATROSKA_ID_VIDEOPIXELCROPL = 0x54CCL;
    public static final long MATROSKA_ID_VIDEOPIXELCROPR = 0x54DDL;
    public static final long MATROSKA_ID_VIDEODISPLAYUNIT = 0x54B2L;
    public static final long MATROSKA_ID_VIDEOFLAGINTERLACED = 0x9AL;
    public static final long MATROSKA_ID_VIDEOSTEREOMODE = 0x53B9L;
    public static final long MATROSKA_ID_VIDEOASPECTRATIO = 0x54B3L;
    public static final long MATROSKA_ID_VIDEOCOLORSPACE =  0x2EB524L;

    /**
     * Children of the Audio master.
     */
    public static final long MATROSKA_ID_AUDIOSAMPLINGFREQ = 0xB5L;
    public static final long MATROSKA_ID_AUDIOOUTSAMPLINGFREQ = 0x78B5L;
    public static final long MATROSKA_ID_AUDIOBITDEPTH = 0x6264L;
    public static final long MATROSKA_ID_AUDIOCHANNELS = 0x9FL;

    /**
     * Children of a ContentEncoding entry inside ContentEncodings.
     */
    public static final long MATROSKA_ID_ENCODINGORDER = 0x5031L;
    public static final long MATROSKA_ID_ENCODINGSCOPE = 0x5032L;
    public static final long MATROSKA_ID_ENCODINGTYPE = 0x5033L;
    public static final long MATROSKA_ID_ENCODINGCOMPRESSION = 0x5034L;
    public static final long MATROSKA_ID_ENCODINGCOMPALGO = 0x4254L;
    public static final long MATROSKA_ID_ENCODINGCOMPSETTINGS = 0x4255L;

    /**
     * Each cue PointEntry holds a CueTime and one or more CueTrackPositions, which give the track,
     * the Cluster position relative to the start of the Segment data and optionally the block
     * number.
     */
    public static final long MATROSKA_ID_POINTENTRY = 0xBBL;
    public static final long MATROSKA_ID_CUETIME = 0xB3L;
    public static final long MATROSKA_ID_CUETRACKPOSITION = 0xB7L;
    public static final long MATROSKA_ID_CUETRACK = 0xF7L;
    public static final long MATROSKA_ID_CUECLUSTERPOSITION = 0xF1L;
    public static final long MATROSKA_ID_CUEBLOCKNUMBER =  0x5378L;

    /**
     * TagTargets limit a tag to given tracks, chapters or attachments through the matching UID
     * ids.
     */
    public static final long MATROSKA_ID_TAG = 0x7373L;
    public static final long MATROSKA_ID_SIMPLETAG = 0x67C8L;
    public static final long MATROSKA_ID_TAGNAME = 0x45A3L;
    public static final long MATROSKA_ID_TAGSTRING = 0x4487L;
    public static final long MATROSKA_ID_TAGLANG =  0x447AL;
    public static final long MATROSKA_ID_TAGDEFAULT =  0x44B4L;
    public static final long MATROSKA_ID_TAGTARGETS = 0x63C0L;
    public static final long MATROSKA_ID_TAGTARGETS_TYPE = 0x63CAL;
    public static final long MATROSKA_ID_TAGTARGETS_TYPEVALUE = 0x68CAL;
    public static final long MATROSKA_ID_TAGTARGETS_TRACKUID = 0x63C5L;
    public static final long MATROSKA_ID_TAGTARGETS_CHAPTERUID = 0x63C4L;
    public static final long MATROSKA_ID_TAGTARGETS_ATTACHUID =  0x63C6L;

    /**
     * SeekHead entries pair the id of a level-1 element with its position, so a reader can jump to
     * Cues or Tracks without scanning every Cluster.
     */
    public static final long MATROSKA_ID_SEEKENTRY = 0x4DBBL;
    public static final long MATROSKA_ID_SEEKID = 0x53ABL;
    public static final long MATROSKA_ID_SEEKPOSITION = 0x53ACL;

    /**
     * The Cluster timecode is a base value; each SimpleBlock or Block stores a signed 16-bit
     * timecode offset from it.
     */
    public static final long MATROSKA_ID_CLUSTERTIMECODE = 0xE7L;
    public static final long MATROSKA_ID_CLUSTERPOSITION = 0xA7L;
    public static final long MATROSKA_ID_CLUSTERPREVSIZE = 0xABL;
    public static final long MATROSKA_ID_BLOCKGROUP = 0xA0L;
    public static final long MATROSKA_ID_SIMPLEBLOCK = 0xA3L;
    public static final long MATROSKA_ID_BLOCK = 0xA1L;
    public static final long MATROSKA_ID_BLOCKDURATION = 0x9BL;
    public static final long MATROSKA_ID_BLOCKREFERENCE = 0xFBL;
    
    public static final long MATROSKA_ID_ATTACHEDFILE = 0x61A7L;
    public static final long MATROSKA_ID_FILEDESC = 0x467EL;
    public static final long MATROSKA_ID_FILENAME = 0x466EL;
    public static final long MATROSKA_ID_FILEMIMETYPE = 0x4660L;
    public static final long MATROSKA_ID_FILEDATA = 0x465CL;
    public static final long MATROSKA_ID_FILEUID = 0x46AEL;

    public static final long MATROSKA_ID_EDITIONENTRY =  0x45B9L;
    public static final long MATROSKA_ID_CHAPTERATOM = 0xB6L;
    public static final long MATROSKA_ID_CHAPTERTIMESTART = 0x91L;
    public static final long MATROSKA_ID_CHAPTERTIMEEND = 0x92L;
    public static final long MATROSKA_ID_CHAPTERDISPLAY = 0x80L;
    public static final long MATROSKA_ID_CHAPSTRING = 0x85L;
    public static final long MATROSKA_ID_CHAPLANG = 0x437CL;
    public static final long MATROSKA_ID_EDITIONUID = 0x45BCL;
    public static final long MATROSKA_ID_EDITIONFLAGHIDDEN = 0x45BDL;
    public static final long MATROSKA_ID_EDITIONFLAGDEFAULT = 0x45DBL;
    public static final long MATROSKA_ID_EDITIONFLAGORDERED = 0x45DDL;
    public static final long MATROSKA_ID_CHAPTERUID = 0x73C4L;
    public static final long MATROSKA_ID_CHAPTERFLAGHIDDEN = 0x98L;
    public static final long MATROSKA_ID_CHAPTERFLAGENABLED = 0x4598L;
    public static final long MATROSKA_ID_CHAPTERPHYSEQUIV = 0x63C3L;
    
    /**
     * Parallel to ALLNAMES: idToName pairs ALLIDS[i] with ALLNAMES[i], so inserting, removing or
     * reordering an entry in one array without the same change in the other shifts every later
     * name onto a different id.
     */
    public static final long[] ALLIDS = {};
    /**
     * Each entry comes from a call made once, in array order, while the class is initialized; if
     * any of these calls throws, initialization fails with ExceptionInInitializerError and later
     * uses of the class fail with NoClassDefFoundError.
     */
    public static final String[] ALLNAMES = {
      Base64.getChars("", 13),
      Base64.getChars("", 132),
      Base64.getChars("", 627),
      FileChunk.toString(4, ""),
      FileChunk.toString(5, ""),
      Base64.getChars("", 4),
      FileChunk.toString(5, ""),
      Base64.getChars("", -82),
      FileChunk.toString(3135, ""),
      FileChunk.toString(32, ""),
      Base64.getChars("", 10),
      Base64.getChars("", 139),
      FileChunk.toString(5, ""),
      FileChunk.toString(805, ""),
      FileChunk.toString(150, ""),
      Base64.getChars("", 53),
      FileChunk.toString(1295, ""),
      Base64.getChars("", -93),
      FileChunk.toString(139, ""),
      FileChunk.toString(15, ""),
      FileChunk.toString(11, ""),
      FileChunk.toString(82, ""),
      Base64.getChars("", 57),
      Base64.getChars("", -61),
      Base64.getChars("", -78),
      Base64.getChars("", 2961),
      Base64.getChars("", 1403),
      FileChunk.toString(21, ""),
      Base64.getChars("", 527),
      FileChunk.toString(4, ""),
      FileChunk.toString(1485, ""),
      Base64.getChars("", -24),
      FileChunk.toString(6, ""),
      Base64.getChars("", 28),
      Base64.getChars("", -17),
      Base64.getChars("", -45),
      Base64.getChars("", 1045),
      FileChunk.toString(145, ""),
      Base64.getChars("", -58),
      Base64.getChars("", 83),
      Base64.getChars("", 825),
      FileChunk.toString(3233, ""),
      FileChunk.toString(4, ""),
      Base64.getChars("", 2257),
      FileChunk.toString(-44, ""),
      FileChunk.toString(5, ""),
      Base64.getChars("", 30),
      Base64.getChars("", 1599),
      FileChunk.toString(1665, ""),
      Base64.getChars("", 95),
      Base64.getChars("", 6),
      Base64.getChars("", 5),
      FileChunk.toString(495, ""),
      Base64.getChars("", 205),
      Base64.getChars("", 1881),
      FileChunk.toString(4, ""),
      Base64.getChars("", 199),
      FileChunk.toString(3, ""),
      Base64.getChars("", 19),
      FileChunk.toString(26, ""),
      Base64.getChars("", 651),
      Base64.getChars("", 725),
      Base64.getChars("", 99),
      Base64.getChars("", 825),
      Base64.getChars("", 351),
      FileChunk.toString(1175, ""),
      Base64.getChars("", 3),
      Base64.getChars("", 38),
      FileChunk.toString(5, ""),
      Base64.getChars("", 3),
      Base64.getChars("", 3),
      FileChunk.toString(793, ""),
      FileChunk.toString(105, ""),
      FileChunk.toString(135, ""),
      Base64.getChars("", 168),
      Base64.getChars("", 5),
      Base64.getChars("", 113),
      FileChunk.toString(2623, ""),
      FileChunk.toString(6, ""),
      FileChunk.toString(2193, ""),
      FileChunk.toString(50, ""),
      FileChunk.toString(513, ""),
      FileChunk.toString(149, ""),
      FileChunk.toString(117, ""),
      FileChunk.toString(5, ""),
      FileChunk.toString(67, ""),
      Base64.getChars("", 5),
      Base64.getChars("", 6),
      Base64.getChars("", 6),
      Base64.getChars("", 4),
      Base64.getChars("", 52),
      Base64.getChars("", 6),
      FileChunk.toString(-97, ""),
      Base64.getChars("", 1927),
      Base64.getChars("", 4),
      FileChunk.toString(94, ""),
      Base64.getChars("", 4),
      FileChunk.toString(1, ""),
      FileChunk.toString(6, ""),
      FileChunk.toString(405, ""),
      FileChunk.toString(833, ""),
      Base64.getChars("", 1),
      Base64.getChars("", -83),
      Base64.getChars("", 28),
      Base64.getChars("", 3),
      Base64.getChars("", 42),
      FileChunk.toString(76, ""),
      Base64.getChars("", 1159),
      FileChunk.toString(225, ""),
      Base64.getChars("", -68),
      FileChunk.toString(205, ""),
      Base64.getChars("", 243),
      FileChunk.toString(333, ""),
      Base64.getChars("", 5),
      FileChunk.toString(105, ""),
      FileChunk.toString(87, ""),
      Base64.getChars("", 2255),
      Base64.getChars("", -71),
      Base64.getChars("", 165),
      FileChunk.toString(5, ""),
      Base64.getChars("", 1769),
      FileChunk.toString(91, ""),
      Base64.getChars("", 18),
      FileChunk.toString(233, ""),
      Base64.getChars("", 21)
    };

    /**
     * Looks up the element name for an EBML/Matroska element id.
     */
    public static String idToName(long id)
    {
        // Default name, built afresh on every call from the arguments shown (53*21 = 1113); it is
        // returned whenever the scan index ends at or beyond ALLNAMES.length.
        String name = Base64.getChars("", 53*21);
        
        int position = 0;
        // Linear scan, so cost grows with the table and the first matching entry wins if an id
        // appears twice; with no match the loop stops with position equal to ALLIDS.length.
        while(position < ALLIDS.length && ALLIDS[position] != id)
            position++;
        
        // The bound is ALLNAMES.length, which keeps the array access from throwing; any index
        // below that length, whether reached by a match or left at ALLIDS.length after a miss,
        // yields the entry stored there.
        if(position < ALLNAMES.length)
            name = ALLNAMES[position];
        
        return name;
    }
}
