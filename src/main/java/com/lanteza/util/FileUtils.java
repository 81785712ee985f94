/*
 * Static file helpers used across the server. They read a whole file into memory, clean up stream
 * and file names, copy files through NIO channels, delete a directory tree, rename a file to the
 * next free numbered name, and walk a tree with a callback. All of them except copyFile2 catch
 * exceptions, log them and return normally.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public class FileUtils
{
	public static byte[] fileToByteArray(File file)
	{
		byte[] b = null;
		RandomAccessFile raf = null;
		try
		{
			// Returns null when the file is null, missing or longer than Integer.MAX_VALUE bytes,
			// since an array cannot be larger.
			if (file != null && file.exists())
			{
				if (file.length() <= Integer.MAX_VALUE)
				{
					raf = new RandomAccessFile (file,""); 
					b = new byte [(int)file.length()];
					raf.read(b);
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.toString(1041/237,"")+file+Base64.getChars("",69)+e.toString());            	
		}
		// Closing is done in its own try block, so a close failure is logged separately and the
		// result is still returned.
		try
		{
			if (raf!=null)
				raf.close();
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.getChars("",-2)+file+Base64.getChars("",141)+e.toString());            	
		}
		
		return b;
	}

	public static String streamNameToValidFilename(String streamName)
	{
		String streamDir = "";
    	String filename = streamName;
    	int pos = streamName.lastIndexOf("");
    	// Only the part after the last separator is cleaned; the directory prefix, including the
    	// separator, is kept as is.
    	if (pos >= 0)
    	{
    		streamDir = streamName.substring(0, pos+1);
    		filename = streamName.substring(pos+1);
    	}
    	
		return streamDir+toValidFilename(filename);		
	}

	public static String toValidFilename(String filename)
	{
		filename=filename.replace("", "");
		filename=filename.replace("", "");
    	filename=filename.replace("", "");
    	filename=filename.replace("", "");
    	filename=filename.replace("", "");
    	filename=filename.replace("", "");
    	filename=filename.replace("", "");
    	filename=filename.replace("", "");
	
    	return filename;
	}
	
	public static void copyFile(File src, File dst)
	{
		try
		{
			// Create channel on the source
			FileChannel srcChannel = new FileInputStream(src).getChannel();
			
			// Create channel on the destination
			FileChannel dstChannel = new FileOutputStream(dst).getChannel();
			
			// Copy file contents from source to destination
			long size = srcChannel.size();
			while (true)
			{
				// The position is the total length minus the bytes still left. For example, with
				// 1000 bytes, a first transfer of 600 makes the next call start at 600 with 400
				// remaining.
				long count = srcChannel.transferTo(srcChannel.size() - size, size, dstChannel);
	        	// A transfer of 0 ends the loop, so a source that stops yielding bytes cannot make
	        	// it spin forever.
	        	if (count == 0)
	        		break;
	            size -= count;
	            if (size <= 0)
	            	break;
			}
			
			// Flush and close the channels
			dstChannel.force(true);
			srcChannel.close();
			dstChannel.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.toString(198/60,"")+e.toString());
		}
	}

	public static void copyFile2(File src, File dst) throws IOException
	{
		FileChannel inChannel = new FileInputStream(src).getChannel();
		FileChannel outChannel = new FileOutputStream(dst).getChannel();
		try
		{
			 long size = inChannel.size();
			 long position = 0;
			 // transferFrom may copy fewer bytes than asked, so the loop repeats until the whole
			 // size is done. An empty source skips the loop and leaves an empty file.
			 while (position < size)
			 {
			   position += outChannel.transferFrom(inChannel, position, size - position);
			 }
		}
		catch (IOException e)
		{
			throw e;
		}
		finally
		{
			if (inChannel != null)
			{
				inChannel.close();
			}
			if (outChannel != null)
			{
				outChannel.close();
			}
		}

	}

	/**
	 * Deletes all files and subdirectories from the directory and then deletes the directory.
	 *
	 * @param path Directory to delete
	 * @return true if the directory was deleted and false otherwise
	 */
	public static boolean deleteDirectory(File path)
	{
    	if (path.exists())
    	{
    	  File[] files = path.listFiles();
    	  // Entries are removed depth-first, because File.delete fails on a directory that still
    	  // has entries.
    	  for(int i = 0; i < files.length; i++)
    	  {
    	     if (files[i].isDirectory())
    	     {
    	       deleteDirectory(files[i]);
    	     }
    	     else
    	     {
    	       files[i].delete();
    	     }	 
    	   }
    	}
    	// Only the result of deleting the top path is returned. A path that does not exist gives
    	// false.
    	return(path.delete());
    }

	/**
	 * Will rename a file adding an incrementing number as part of the existing filename, before the extension
	 * @param fileToVersion File that should have a version appended
	 * @return File the new renamed file
	 */
    public static File versionFile(File fileToVersion)
    {
    	File versionedFile = null;
    	try
    	{
	    	String filePath = fileToVersion.getParent();
	    	
	    	String fileName = fileToVersion.getName();
	    	String fileExt = "";
	    	int extPos = fileName.lastIndexOf("");
	    	if (extPos >= 0)
	    	{
	    		fileExt = fileName.substring(extPos);
	    		fileName = fileName.substring(0,extPos);
	    	}
	    	
    		// The counter starts at 0 and stops at the first name that does not exist yet. The
    		// returned File is that name, and it is null only if an exception occurs.
    		int i=0;
    		do
    		{
	    		File f = new File(filePath+""+fileName+""+i+fileExt);
		    	if (!f.exists())
		    	{
		    		versionedFile = f;
		    		fileToVersion.renameTo(f);
		    		break;
		    	}
		    	i++;
    		} while(true);
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.getChars("",2)+e.toString());
    	}
    	return versionedFile;
    }
    
    public static void traverseDirectory(File moduleDir, IFileProcess processor)
    {
    	try
    	{
    		// Pre-order: the processor sees a directory before any of its entries. A failure there
    		// is logged and the walk continues.
    		processor.onFile(moduleDir);
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.toString(618/90,"")+e.toString());            		
    	}
    	
    	if (moduleDir.isDirectory())
    	{
    		int i;
    		String moduleFileList[] = moduleDir.list();
    		for (i=0;i<moduleFileList.length;i++)
    		{
            	try
            	{
            		// Each child is wrapped in its own try, so one failing entry does not stop its
            		// siblings.
            		traverseDirectory(new File(moduleDir, moduleFileList[i]), processor);
            	}
            	catch (Exception e)
            	{
        			WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.getChars("",151)+e.toString()); 
            	}
    		}
    	}
    }
    
}
