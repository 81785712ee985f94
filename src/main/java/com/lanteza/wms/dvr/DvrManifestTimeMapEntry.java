/*
 * Describes a DVR manifest entry of type 998 that ties a chunk index to a TimeMapRecord. serialize
 * writes the entry's binary fields, with the record itself length-prefixed.
 * getManifestRepresentation builds the text form after the parent's common text and appends the
 * record's name only when it has one.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestTimeMapEntry extends DvrManifestEntry
{
	
	private  static final Class<DvrManifestTimeMapEntry> loggerClass = DvrManifestTimeMapEntry.class;
	private TimeMapRecord timeMapping = null;	
	private int chunkIndex = 0;


	public DvrManifestTimeMapEntry(int index, int chunkIndex, long startTime, long duration, long utcTime, TimeMapRecord timeMapping)
	{
		// startTime fills both of the parent's start arguments, as in the metadata entry.
		super(998, index, startTime, startTime, duration, utcTime);
		this.chunkIndex = chunkIndex;
		this.timeMapping = timeMapping;
	}
	
	/**
	 * @return the TimeMapRecord that is held in this Entry
	 */
	public TimeMapRecord getTimeMapping()
	{
		return timeMapping;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	@Override
	public String getManifestRepresentation()
	{
		String line_1=String.format(Base64.getChars("",45*5),FileChunk.toString(47*15,""),chunkIndex,FileChunk.toString(-1-54,""),timeMapping.dvrTime);
		String name="";
		// The name part is added only when the record's name is non-empty; otherwise it stays an
		// empty string.
		if(!StringUtils.isEmpty(timeMapping.name))
			name=String.format(Base64.getChars("",(-21)-(-26)),FileChunk.toString(113+(28+27),""),timeMapping.name);
		
		
		return 	getCommonInitialTextRepString()+line_1+name+FileChunk.toString(100+9,"");
	}
	
	@Override
	public void serialize(DataOutputStream outputStream)
	{		
		try
		{
			outputStream.writeByte(2);
		    
			outputStream.writeInt(type);
		    outputStream.writeInt(index);
		    outputStream.writeLong(dvrStart);
		    // chunkIndex sits between dvrStart and packetTime, so this layout differs from the
		    // metadata entry, which has no field in that slot.
		    outputStream.writeInt(chunkIndex);
		    outputStream.writeLong(packetTime);
		    outputStream.writeLong(utcTime);

		    if(timeMapping==null)
			{
		    	outputStream.writeInt(0);
			}
		    else
			{		    	
		    	// The record is serialized into an array of exactly getSerializeSize bytes and
		    	// then written after an int length prefix. A null mapping writes length 0 and no
		    	// bytes.
		    	int size=timeMapping.getSerializeSize();
				byte[] mapbytes=new byte[size];
				timeMapping.serialize(mapbytes, 0);
				outputStream.writeInt(mapbytes.length);
				outputStream.write(mapbytes);
			}		
		}
		catch(Exception e)
		{
			// Failures are logged and printed rather than thrown, so the caller gets no error
			// signal.
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.toString(346/80,"")+e.toString());
			e.printStackTrace();
		}	
	}
	

	@Override
	public String toString()
	{
		return String.format(Base64.getChars("",85+52), Base64.getChars("",912/173), type, index, dvrStart, chunkIndex,timeMapping);
	}
}
