package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkWriterUtils
{

	/**
	 * Write the chunk to the store
	 * 
	 * @param chunkStore The chunk store to use
	 * @param appInstance The IApplicationInstance 
	 * @param mediaName The name of the chunk to write 
	 * @param chunk The instance of the DvrChunk containing the bytes
	 */
	private static void writeChunk(IDvrStreamStore chunkStore, IApplicationInstance appInstance, String mediaName, DvrChunk chunk)
	{
		try
		{
			String applicationName = appInstance.getContextStr();	
			
			String defaultDvrChunkWriter = Base64.getChars("",292/44);
			String dvrChnkWriterClassName = chunkStore.getProperties().getPropertyStr(FileChunk.toString(-38-59,""),defaultDvrChunkWriter);
			
			IDvrChunkWriter dvrChunkWriter = DvrChunkWriterFactory.createInstance(appInstance,null,dvrChnkWriterClassName,chunkStore.getFileSystem(), mediaName); 
			if (dvrChunkWriter == null)
			{
				WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).warn(String.format(Base64.getChars("",47*29),FileChunk.toString(51*11,""),applicationName,dvrChnkWriterClassName));
				return;
			}
				
			dvrChunkWriter.open();
			byte[] chunkBytes = chunk.getBytes();
			dvrChunkWriter.write(chunkBytes, 0, chunkBytes.length);

			try
			{
				dvrChunkWriter.close();
			}
			catch (Exception e)
			{
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(FileChunk.toString(85-43,""),FileChunk.toString(57*59,""),mediaName),e);
			e.printStackTrace();
		}
		
	}

	/**
	 * Write the chunk to the store
	 * 
	 * @param chunkStore The chunk store to use
	 * @param appInstance The IApplicationInstance 
	 * @param mediaName The name of the chunk to write 
	 * @param chunk The instance of the DvrChunk containing the bytes
	 * 
	 * @return The instance of the DvrChunk passed in
	 */
	public static DvrChunk persistChunk(IDvrStreamStore chunkStore, IApplicationInstance appInstance, String mediaName, DvrChunk chunk)
	{
		try
		{
			writeChunk(chunkStore, appInstance, mediaName, chunk);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(FileChunk.toString(51*49,""),FileChunk.toString(22-13,""),mediaName),e);
			e.printStackTrace();
		}
		
		return chunk;
	}
	
}
