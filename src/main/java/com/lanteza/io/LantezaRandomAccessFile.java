/*
 * Adds nothing to RandomAccessFile, so reads, writes, seeks and the FileNotFoundException for a
 * file that can't be opened behave as in java.io.
 */
package com.lanteza.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/**
 * The random access file the server opens its media and recording files with: a java.io.RandomAccessFile
 * on the given file, opened in the given mode.
 */
public class LantezaRandomAccessFile extends RandomAccessFile
{
	public LantezaRandomAccessFile(File file, String mode) throws FileNotFoundException
	{
		super(file, mode);
	}
}
