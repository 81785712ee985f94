/*
 * Serialises an atom tree depth-first into one array sized by the root's getAtomLength, keeping a
 * write offset across the recursion.
 */
package com.lanteza.wms.parsers.atom;

// writes an atom tree back into bytes: each atom as its size, its type, its data and its children;
// a holder (EmptyAtomHolder) writes only its children
public class AtomTreeToBytes
{
	private int offset = 0;

	public AtomTreeToBytes()
	{
	}

	public byte[] toBytes(IAtom atom)
	{
		byte[] bytes = new byte[atom.getAtomLength()];
		// The offset is reset on each call, so one instance can serialise several trees, one at a
		// time.
		offset = 0;
		writeAtom(atom, bytes);
		return bytes;
	}

	private final void writeAtom(IAtom atom, byte[] bytes)
	{
		if (!(atom instanceof EmptyAtomHolder))
		{
			int atomLen = atom.getAtomLength();
			bytes[offset++] = (byte)((atomLen >> 24) & 0xFF);
			bytes[offset++] = (byte)((atomLen >> 16) & 0xFF);
			bytes[offset++] = (byte)((atomLen >> 8) & 0xFF);
			bytes[offset++] = (byte)(atomLen & 0xFF);
			String id = atom.getId();
			// Each id character supplies its low 8 bits; ids shorter than 4 are padded with
			// spaces, and longer ones are cut to 4.
			for (int i = 0; i < 4; i++)
				bytes[offset++] = (byte)((id != null && i < id.length()) ? id.charAt(i) : ' ');
			byte[] data = atom.getData();
			if (data != null)
			{
				System.arraycopy(data, 0, bytes, offset, data.length);
				offset += data.length;
			}
		}
		for (IAtom child : atom.getAtoms())
			writeAtom(child, bytes);
	}
}
