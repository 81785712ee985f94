/*
 * Holds a list of DvrManifestEntryRange objects and answers whether a given entry type and index
 * fall in any of them. The binary form is a version byte, a range count, and then each range's own
 * serialized bytes prefixed with their length. deserialize reverses this and appends the ranges it
 * reads to the current list.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrManifestEntryRangeGroup {
    
    private transient static final Class<DvrManifestEntryRangeGroup> LOG_CLASS = DvrManifestEntryRangeGroup.class;
    
    /**
     * Public and mutable; isInRange and isEmpty read it directly on each call.
     */
    public List<DvrManifestEntryRange> ranges = new ArrayList<DvrManifestEntryRange>();
    
    public void addRange(DvrManifestEntryRange mer) {
        ranges.add(mer);
    }
    
    /**
     * Type must match as well as index: a range for type 9 covering 0..10 does not match type 8,
     * index 5.
     */
    public boolean isInRange(int type, int index) {
        for(DvrManifestEntryRange mer : ranges){
            if(mer.getType() == type && mer.isInRange(index))
                return true;
        }
        return false;
    }
    
    /**
     * True when the list is empty or every range in it is empty; a single non-empty range makes it
     * false.
     */
    public boolean isEmpty() {
        if(ranges.isEmpty())
            return true;
        for(DvrManifestEntryRange range : ranges)
            if(!range.isEmpty())
                return false;
        return true;
    }
    
    private final void serializeTo(DataOutputStream dos) {
        try{
            dos.writeByte(1);
            dos.writeInt(ranges.size());
            for(DvrManifestEntryRange mer : ranges){
                // Each range is length-prefixed so the reader can slice out its bytes without
                // knowing its layout.
                byte[] ba = mer.serialize();
                dos.writeInt(ba.length);
                dos.write(ba);
            }
        }catch(Exception ex){
            WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.getChars("", 14 + 98)+ex.toString());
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
    
    private final void deserializeFrom(ByteBuffer bb) {
        try {
            bb.get(); // version byte
            int len = bb.getInt();
            // Items with a non-positive length are skipped but still count toward len.
            if(len > 0){
                for(int i=0;i<len;i++){
                    int itemLen = bb.getInt();
                    if(itemLen > 0){
                        byte[] ba = new byte[itemLen];
                        bb.get(ba, 0, itemLen);
                        DvrManifestEntryRange der = new DvrManifestEntryRange();
                        der.deserialize(ba);
                        // Ranges are appended, so deserializing into a group that already holds
                        // ranges keeps the old ones.
                        this.ranges.add(der);
                    }
                }
            }
        }catch(Exception ex){
            // Logged only; ranges read before the failure stay in the list.
            WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.getChars("", -52 - 50)+bb.capacity()+""+bb.position()+Base64.getChars("", 3 + 60)+ex.toString());
            ex.printStackTrace();
        }
    }

    @Override
    public String toString() {
        String ret = "";
        for(DvrManifestEntryRange range : ranges){
            // One formatted piece per range, joined and then wrapped in an outer format.
            ret += String.format(FileChunk.toString(82 + 55, ""), range.getType(), range.getStartIndex(), range.getEndIndex());
        }
        ret += "";
        return String.format(Base64.getChars("", 662 / 219), ret);
    }
}
