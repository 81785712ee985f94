/*
 * Describes one stored audio, video or data chunk in a DVR manifest: the shared timing fields from
 * the base entry plus an optional chunk artifact and an optional encryption holder. serialize
 * writes a binary record that DvrManifestEntryFactory.deserialize reads back field for field in
 * its 8, 9 and 18 branch. getManifestRepresentation builds a text line by joining the base class's
 * common prefix with a stop-time part, an artifact part and an encryption part. The encryption
 * holder can be replaced after construction through setEncryptions, and both output forms read it
 * at call time.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestChunkEntry extends DvrManifestEntry
{
	private transient static final Class<DvrManifestChunkEntry> LOG_CLASS = DvrManifestChunkEntry.class;
	
	protected DvrChunkArtifact artifact;
	/**
	 * Null means no encryption data; serialize then writes a zero length and the text form leaves
	 * the encryption part empty.
	 */
	protected DvrEncryptionInfoHolder encryptions = null;
	
	public DvrManifestChunkEntry(int type, int chunkIndex, long startTimecode, long stopTimecode, long packetStartTime, long utcStartTime, DvrChunkArtifact artifact)
	{
		// Delegates with a null encryption holder, so entries built this way serialize an
		// encryption length of 0.
		this(type, chunkIndex, startTimecode, stopTimecode, packetStartTime, utcStartTime, artifact, null);
	}
	
	public DvrManifestChunkEntry(int type, int chunkIndex, long startTimecode, long stopTimecode, long packetStartTime, long utcStartTime, DvrChunkArtifact artifact, DvrEncryptionInfoHolder encryptions)
	{
		super(type, chunkIndex, startTimecode, stopTimecode, packetStartTime, utcStartTime);
		this.artifact = artifact;
		this.encryptions = encryptions;
	}

	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}
    
    public void setEncryptions(DvrEncryptionInfoHolder encryptions) {
        this.encryptions = encryptions;
    }
    
    public DvrEncryptionInfoHolder getEncryptions() {
        return this.encryptions;
    }
	
	@Override
	public void serialize(DataOutputStream dos)
	{
		try
		{
			// Field order must match the 8/9/18 branch of DvrManifestEntryFactory.deserialize:
			// version byte, type, index, start, stop, packet time, UTC time, then the two
			// length-prefixed strings, the size and the encryption block.
			dos.writeByte(SERIALIZE_CURRENT_VERSION);
			dos.writeInt(type);
			dos.writeInt(index);
			dos.writeLong(dvrStart);
			dos.writeLong(dvrStop);
			dos.writeLong(packetTime);
			dos.writeLong(utcTime);

			if(this.artifact != null)
			{
				// Each string is written as an int length followed by writeBytes, which emits one
				// byte per char, and the factory reads exactly that many bytes back.
				dos.writeInt(artifact.container.length());
				dos.writeBytes(artifact.container);
				dos.writeInt(artifact.artifact.length());
				dos.writeBytes(artifact.artifact);
				dos.writeInt(artifact.size);
			}
			else
			{
				// With no artifact, three zero ints take the place of the two string lengths and
				// the size, and the factory then leaves the artifact null.
				dos.writeInt(0);
				dos.writeInt(0);
				dos.writeInt(0);
			}
            if(encryptions != null){
                // The encryption block is length-prefixed so the reader can copy exactly that many
                // bytes before handing them to DvrEncryptionInfoHolder.deserialize.
                byte[] serialize = encryptions.serialize();
                dos.writeInt(serialize.length);
                dos.write(serialize);
            }else{
                dos.writeInt(0);
            }
		}
		catch(Exception e)
		{
			// Failures are logged and not rethrown, so the caller keeps whatever bytes were
			// written before the error.
			WMSLoggerFactory.getLogger(LOG_CLASS).error(FileChunk.toString(67 + 73, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public String getManifestRepresentation()
	{
		String strType = String.format(Base64.getChars("", 223 / 41), FileChunk.toString(35 * 29, ""), dvrStop);
		String strArtifact = getArtifactsTextRepresentation();
        String strEncryption = getEncryptionsTextRepresentation();
		String strCommonInitial = getCommonInitialTextRepString();
		// The order is common prefix, stop part, artifact, encryption, then a closing piece; the
		// artifact and encryption parts are empty strings when absent.
		return strCommonInitial + strType + strArtifact + strEncryption + Base64.getChars("", 123 - 87);
	}
	
    protected String getEncryptionsTextRepresentation() {
        
        String ret = "";
        // A holder that is present but empty also yields an empty string here, whereas serialize
        // writes the holder's bytes whenever it is non-null.
        if(encryptions != null && !encryptions.isEmpty()) {
            // The binary encryption form is Base64-encoded so it can sit inside the text line.
            String serialized = Base64.encodeBytes(encryptions.serialize());
            ret = String.format(Base64.getChars("", 4 + 107), Base64.getChars("", 14 - 59), serialized);
        }
        return ret;
    }
    
	protected String getArtifactsTextRepresentation()
	{
		String strArtifact = "";
		if(artifact != null)
		{
			strArtifact = String.format(Base64.getChars("", 306 / 71), FileChunk.toString(601 / 149, ""), artifact.size, FileChunk.toString(90 + 63, ""), artifact.artifact);
		}
		return strArtifact;
	}

	@Override
	public String toString()
	{
		// Besides the raw fields, this includes the duration (stop minus start) and the UTC time
		// formatted by DebugUtils.
		return  String.format(FileChunk.toString(29 * 7, ""),
				Base64.getChars("", 33 + 51),
				type,
				index,
				dvrStart,
				dvrStop,
				dvrStop - dvrStart,
				packetTime,
				utcTime,
				DebugUtils.formatUtcTime(utcTime)
		);
	}
}
