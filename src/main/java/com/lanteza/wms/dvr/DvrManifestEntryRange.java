/*
 * Names a contiguous span of entry indexes for one entry type, backed by an IndexRange. It
 * serializes to a fixed 13-byte record (version byte 1, type, start, end). It reads that record
 * back into an instance built with the no-argument constructor, which is how
 * DvrManifestEntryRangeGroup restores its list.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrManifestEntryRange {
    
    private transient static final Class<DvrManifestEntryRange> LOG_CLASS = DvrManifestEntryRange.class;
    
    /**
     * Stays -1 until set by a constructor or by deserialize.
     */
    private int type = -1;
    private IndexRange range = new IndexRange();
    
    /**
     * Leaves type at -1 with a default IndexRange; DvrManifestEntryRangeGroup uses it before
     * deserialize fills the fields.
     */
    DvrManifestEntryRange() {
        
    }
    
    /**
     * Start and end are both -1.
     */
    DvrManifestEntryRange(int type) {
        this(type, -1, -1);
    }
    
    DvrManifestEntryRange(int type, int startIndex, int endIndex) {
        this.type = type;
        // A reversed span collapses to its start: (type, 5, 3) becomes 5..5.
        if(endIndex < startIndex)
            endIndex = startIndex;
        this.range = new IndexRange(startIndex, endIndex);
    }

    public int getType() {
        return type;
    }

    public IndexRange getRange() {
        return range;
    }

    /**
     * Takes the range as given, without the start/end check the constructor applies.
     */
    public void setRange(IndexRange range) {
        this.range = range;
    }
    
    public int getStartIndex() {
        return range.getStartIndex();
    }

    public int getEndIndex() {
        return range.getEndIndex();
    }
    
    public boolean isInRange(int n) {
        return range.isInRange(n);
    }
    
    private final void serializeTo(DataOutputStream dos) {
        try{
            // Format version written first; deserializeFrom skips it without checking its value.
            dos.writeByte(1);
            dos.writeInt(type);
            dos.writeInt(range.getStartIndex());
            dos.writeInt(range.getEndIndex());
        }catch(Exception ex){
            WMSLoggerFactory.getLogger(LOG_CLASS).error(FileChunk.toString(19 * 61, "")+ex.toString());
            ex.printStackTrace();
        }
    }
    
    public byte[] serialize() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        serializeTo(dos);
        return baos.toByteArray();
    }
    
    public void deserialize(byte[] ba) {
        deserializeFrom(ByteBuffer.wrap(ba));
    }
    
    /**
     * Reads fields in the order serializeTo writes them; on failure the type may already be
     * updated while the range keeps its old value.
     */
    private final void deserializeFrom(ByteBuffer bb) {
        try {
            bb.get(); // version byte
            type = bb.getInt();
            int nStart = bb.getInt();
            int nEnd = bb.getInt();
            
            range = new IndexRange(nStart, nEnd);
            
        }catch(Exception ex){
            WMSLoggerFactory.getLogger(LOG_CLASS).error(FileChunk.toString(1419 / 234, "")+bb.capacity()+""+bb.position()+FileChunk.toString(-66 - 26, "")+ex.toString());
            ex.printStackTrace();
        }
    }
    
    public boolean isEmpty() {
        return range.isEmpty();
    }
    
    @Override
    public String toString() {
        return String.format(Base64.getChars("", 56 - 62), Base64.getChars("", 986 / 172), type, range.getStartIndex(), range.getEndIndex());
    }
}
