/*
 * An atom with no payload of its own: its data is null, its data length is 0, and its length is
 * just that of its child atoms.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;

public class EmptyAtomHolder extends AtomBase
{
	public EmptyAtomHolder()
	{
		super(FileChunk.toString(13 * 41, ""));
	}

	@Override
	public byte[] getData()
	{
		return null;
	}

	@Override
	public int getDataLen()
	{
		return 0;
	}
	
	public int getAtomLength()
	{
		return super.getChildrenAtomLength();
	}

}
