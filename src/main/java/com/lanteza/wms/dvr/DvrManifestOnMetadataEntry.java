/*
 * Describes one DVR manifest entry that carries a raw metadata byte payload and an optional chunk
 * artifact reference. serialize writes the entry as a fixed sequence of binary fields.
 * getManifestRepresentation and getArtifactsTextRepresentation build the entry's text form on top
 * of the parent's common text.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestOnMetadataEntry extends DvrManifestEntry
{
	
	private  static final Class<DvrManifestOnMetadataEntry> loggerClass = DvrManifestOnMetadataEntry.class;
	protected DvrChunkArtifact artifact = null;
	protected byte[] data=null;

	public DvrChunkArtifact getDvrArtifact() {
		return artifact;
	}

	
	
	public DvrManifestOnMetadataEntry(int index, long startTime, long duration,
			long utcTime,  DvrChunkArtifact artifact,byte [] rawData) {
		// The entry type is fixed at 0, and startTime fills both of the parent's start arguments.
		super(0, index, startTime, startTime, duration, utcTime);
		this.artifact = artifact;
		this.data=rawData;
	}

	public byte[] getData() {
		return data;
	}
	
	/**
	 * Serializes this Entry
	 * @param outputStream
	 */
	@Override
	public void serialize(DataOutputStream outputStream)
	{
		try
		{
			outputStream.writeByte(2);			
			outputStream.writeInt(type);
			outputStream.writeInt(index);
			outputStream.writeLong(dvrStart);
			outputStream.writeLong(packetTime);
			outputStream.writeLong(utcTime);	
			
			// A missing artifact still writes three zero ints, so the field sequence has the same
			// shape either way.
			if(artifact != null)
			{
				outputStream.writeInt(artifact.container.length());
				// writeBytes keeps only the low byte of each char, so the int prefix, which counts
				// chars, equals the bytes written only for single-byte text.
				outputStream.writeBytes(artifact.container);
				outputStream.writeInt(artifact.artifact.length());
				outputStream.writeBytes(artifact.artifact);
				outputStream.writeInt(artifact.size);
			}
			else
			{
				outputStream.writeInt(0);
				outputStream.writeInt(0);
				outputStream.writeInt(0);
			}
			
			// A null payload and an empty payload are both written as a zero length with no bytes
			// after it.
			if(data!=null && data.length>0)
			{
				outputStream.writeInt(data.length);
				outputStream.write(data);
			}
			else
			{
				outputStream.writeInt(0);
			}
		}
		catch(Exception e)
		{
			// Write failures are logged and printed here rather than thrown, so the method returns
			// normally and bytes already written stay in the stream.
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.toString(300/88,"")+e.toString());
			e.printStackTrace();
		}
	}
		

	@Override
	public String getManifestRepresentation()
	{
		
		String line_1=String.format(FileChunk.toString(470/98,""),FileChunk.toString(318/50,""),dvrStop);
		String line_2=getArtifactsTextRepresentation();
		String line_3=String.format(Base64.getChars("",45*11),FileChunk.toString(340/55,""),encodeBytes(data));			
		
		return getCommonInitialTextRepString()+line_1+line_2+line_3+FileChunk.toString(23-(-27),"");
	}
	
	protected String getArtifactsTextRepresentation()
	{
		String toReturn="";
		// With no artifact this returns an empty string, so the manifest text leaves that part
		// out.
		if(artifact!=null)
		{
			toReturn=String.format(Base64.getChars("",23-43),Base64.getChars("",43*17),artifact.size,FileChunk.toString(53*29,""),artifact.artifact);
		}
		return toReturn;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.getChars("",57*15), Base64.getChars("",63*(47-24)), type, index, dvrStart, artifact,
				data.length);
	}
}
