/*
 * Parses length-prefixed atoms from a byte array into IAtom trees. Each atom begins with a 4-byte
 * length covering the whole atom including its header, followed by a 4-byte type name. Types
 * accepted by containsChildren are parsed recursively as containers, and every other atom keeps
 * the bytes after its header as data. The shared offset field carries the read position through
 * the recursion, so each public call resets it, and one instance must not parse two arrays at
 * once.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

public class AtomBytesToTree
{
	private int offset=0;
	public AtomBytesToTree()
	{
	}
	
	public IAtom bytesToAtoms(byte[] movAtomBytes)
	{
		// Every top-level atom becomes a child of this holder, so the caller receives all of them.
		EmptyAtomHolder rootAtom=new EmptyAtomHolder();
		offset=0;
		parseChildAtoms(rootAtom,movAtomBytes,movAtomBytes.length);
		return rootAtom;
	}
	
	private final void parseChildAtoms(IAtom parent,byte[] bytes,int len)
	{
		// len is the end offset of the container atom (its start plus its length)
		// offset is the current offset in the byte array
		// while the current offset is before the end of the container, read another atom

		while(offset<len)
		{
			int atomStart=offset;
			// Fewer than 8 remaining bytes cannot hold a header, so the rest of the container is
			// skipped.
			if(len-atomStart<8)
			{
				offset=len;
				break;
			}
			int atomLen=BufferUtils.byteArrayToInt(bytes, offset, 4);
			// A bad length stops this container but keeps the siblings parsed so far. Example: in
			// a container ending at 100, an atom at 90 declaring 20 bytes exceeds the 10 left.
			if(atomLen<8 || atomLen>len-atomStart)
			{
				offset=len;
				break;
			}
			offset+=4;
			String atomType=BufferUtils.byteArrayToString(bytes, offset, 4);
			offset+=4;
			IAtom atom=new Atom(atomType);
			if(parent!=null)
				parent.addAtom(atom);
			boolean isContainer = containsChildren(atomType);
			if(isContainer)
			{			
				// The child's declared end bounds the recursion, so children never read past their
				// container.
				parseChildAtoms(atom,bytes,atomStart+atomLen);
			}
			else
			{
				// Example: a declared length of 16 gives 8 data bytes; a length of exactly 8
				// leaves data null.
				int atomDataLen=atomLen-8;
				if(atomDataLen>0)
				{
					byte[] atomData=new byte[atomDataLen];
					System.arraycopy(bytes, offset, atomData, 0, atomDataLen);
					atom.setData(atomData);
				}
			}
			// Jumping to the declared end keeps the next sibling aligned even when a container's
			// children stopped early.
			offset=atomStart+atomLen;
		}
	}
		
	public boolean containsChildren(String atomType)
	{
		if(FileChunk.toString(-11 - -61, "").equals(atomType))
			return true;

		if(FileChunk.toString(9 * 37, "").equals(atomType))
			return true;
		
		return false;
	}

	public IAtom bytesToAtom(byte[] bytes)
    {
		offset=0;
		return parseAtom(bytes,bytes.length);
    }
	
	/**
	 * Each pass replaces atom, so the result is the last well-formed top-level atom, or null when
	 * none parses.
	 */
	private final IAtom parseAtom(byte[] bytes,int len)
	{
		IAtom atom=null;
		while(offset<len)
		{
			int atomStart=offset;
			if(len-atomStart<8)
			{
				offset=len;
				break;
			}
			int atomLen=BufferUtils.byteArrayToInt(bytes, offset, 4);
			if(atomLen<8 || atomLen>len-atomStart)
			{
				offset=len;
				break;
			}
			offset+=4;
			String atomType=BufferUtils.byteArrayToString(bytes, offset, 4);
			offset+=4;
			atom=new Atom(atomType);
			boolean isContainer = containsChildren(atomType);
			if(isContainer)
			{			
				parseChildAtoms(atom,bytes,atomStart+atomLen);
			}
			else
			{
				int atomDataLen=atomLen-8;
				if(atomDataLen>0)
				{
					byte[] atomData=new byte[atomDataLen];
					System.arraycopy(bytes, offset, atomData, 0, atomDataLen);
					atom.setData(atomData);
				}
				
			}
			offset=atomStart+atomLen;
		}
		return atom;
	}
}
