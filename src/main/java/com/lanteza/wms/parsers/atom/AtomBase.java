/*
 * Base node of an atom tree: each atom holds a string id, optional raw data and an ordered list of
 * child atoms. Lookups and removals scan the children in order and act on the first atom with a
 * matching id. Their byte-prefix variants also require the child's data to begin with the given
 * bytes. toString shows the id, the data length and at most the first 16 data bytes.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class AtomBase implements IAtom
{
	private String atomId;
	/**
	 * Keeps insertion order and allows duplicate ids; getAtoms returns this live list, so changes
	 * made through it affect this atom.
	 */
	private List<IAtom> children = new ArrayList<IAtom>();;
	private byte[] data;
	
	public AtomBase(String id)
    {
		atomId=id;
    }
	
	public String getId()
    {
	    return atomId;
    }

	public byte[] getData()
    {
	    return data;
    }

	public int getDataLen() {
		// Missing data counts as length 0, which lets getAtom and removeAtom skip data-less
		// children safely.
		return data == null ? 0 : data.length;
	}

	public void setData(byte[] data)
    {
    	this.data=data;
    }

	public int getChildrenAtomLength()
	{
	    // Sums each direct child's own getAtomLength; this atom's header and data are not
	    // included.
	    int length=0;
	    for(IAtom atom : children)
	    	length+=atom.getAtomLength();
	    return length;
	}

	public List<IAtom> getAtoms()
    {
	    return children;
    }

	public void addAtom(IAtom atom)
    {
    	children.add(atom);
    }

	public IAtom getAtom(String atomType)
    {
	    for(IAtom atom : children)
	    	if(atomType.equals(atom.getId()))
	    		return atom;
	    return null;
    }

	/* matches sub atoms data against atom data and returns atom if data matches
	 * testbytes the atom data to match
	 */
	public IAtom getAtom(String atomType,byte[] testbytes)
    {
		// A null prefix matches nothing, and an empty prefix falls back to matching by id alone.
		if(testbytes==null)
			return null;
		int testbyteslen=testbytes.length;
		if(testbyteslen==0)
			return getAtom(atomType);
	    for(IAtom atom : children)
	    {
	    	if(atomType.equals(atom.getId()))
	    	{
	    		// Children whose data is shorter than the prefix are skipped, e.g. a 4-byte prefix
	    		// never matches a 2-byte payload.
	    		if(testbyteslen<=atom.getDataLen())
	    		{
	    			byte[] atomBytes=atom.getData();
	    			if(BufferUtils.startsWith(atomBytes,testbytes))
		    			return atom;
	    		}
	    	}
	    }
	    return null;
    }

	public void removeAtom(String atomType)
    {
		// Only the first child with the id is removed; later duplicates stay.
		int index=-1;
		for(int i=0;i<children.size();i++)
		{
			IAtom atom = children.get(i);
			if(atomType.equals(atom.getId()))
			{
				index=i;
				break;
			}
		}
		if(index!=-1)
			children.remove(index);
    }

	/* matches sub atoms data against atom data and removes atom if data matches
	 * testbytes the atom data to match
	 */
	public void removeAtom(String atomType,byte[] testbytes)
    {
		// Null and empty prefixes behave as in the matching getAtom: null does nothing, empty
		// removes by id alone.
		if(testbytes==null)
			return;
		int testbyteslen=testbytes.length;
		if(testbyteslen==0)
		{
			removeAtom(atomType);
			return;
		}
		int index=-1;
		for(int i=0;i<children.size();i++)
		{
			IAtom atom = children.get(i);
	    	if(atomType.equals(atom.getId()))
	    	{
	    		if(testbyteslen<=atom.getDataLen())
	    		{
	    			byte[] atomBytes=atom.getData();
	    			if(BufferUtils.startsWith(atomBytes,testbytes))
	    			{
					  index=i;
					  break;
	    			}
	    		}
	    	}
		}
		if(index!=-1)
			children.remove(index);
    }

	@Override
	public String toString()
	{
		return String.format(FileChunk.toString(10 - 45, ""), this.getId(), this.getDataLen(), getDebugAtomBytes(data));
	}

	protected String getDebugAtomBytes(byte[] data) 
	{
		if (data == null)
			return "";
		// At most 16 bytes are shown, with line breaks removed so the whole atom prints on one
		// line.
		return DebugUtils.formatBytes(data, 0, Math.min(data.length, 16)).replaceAll("\n", "");
	}

}
