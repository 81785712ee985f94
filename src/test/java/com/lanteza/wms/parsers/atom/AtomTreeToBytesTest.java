/*
 * Round-trips atoms through AtomBytesToTree and AtomTreeToBytes: bytes parsed into a root atom
 * must write back the same, and later edits to the tree must show in the bytes. atom builds one
 * atom as a 4 byte big-endian size that counts the 8 byte header, then the 4 character type and
 * the data, and concat joins atoms.
 */
package com.lanteza.wms.parsers.atom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

public class AtomTreeToBytesTest
{
	private static byte[] atom(String type, byte[] data)
	{
		// For type abcd with 3 data bytes, the size written is 11.
		ByteBuffer buffer = ByteBuffer.allocate(8 + data.length);
		buffer.putInt(8 + data.length);
		for (int i = 0; i < 4; i++)
			buffer.put((byte)type.charAt(i));
		buffer.put(data);
		return buffer.array();
	}

	private static byte[] concat(byte[]... parts)
	{
		// The parts may total at most 1024 bytes; more overflows the buffer.
		ByteBuffer buffer = ByteBuffer.allocate(1024);
		for (byte[] part : parts)
			buffer.put(part);
		// Only the bytes actually put are copied out, not the whole 1024.
		byte[] bytes = new byte[buffer.position()];
		System.arraycopy(buffer.array(), 0, bytes, 0, bytes.length);
		return bytes;
	}

	@Test
	public void atomsParsedFromBytesAreWrittenBackAndFollowChanges()
	{
		byte[] first = atom("abcd", new byte[] { 1, 2, 3 });
		byte[] second = atom("wxyz", new byte[] { 9, 8, 7, 6, 5 });
		byte[] bytes = concat(first, second);

		IAtom root = new AtomBytesToTree().bytesToAtoms(bytes);
		// The root's length is the sum of its children, 11 + 13 = 24.
		assertEquals(bytes.length, root.getAtomLength());
		assertArrayEquals(bytes, new AtomTreeToBytes().toBytes(root));

		// a changed atom is written with its new size, a removed one is left out
		root.getAtom("abcd").setData(new byte[] { 4, 4, 4, 4, 4, 4 });
		root.removeAtom("wxyz");
		assertArrayEquals(atom("abcd", new byte[] { 4, 4, 4, 4, 4, 4 }), new AtomTreeToBytes().toBytes(root));

		// an atom with children
		IAtom parent = new Atom("pare");
		parent.addAtom(new AtomBytesToTree().bytesToAtom(second));
		// The parent's size is its 8 byte header plus the child's 13 bytes, so it matches atom
		// wrapped around second.
		assertArrayEquals(atom("pare", second), new AtomTreeToBytes().toBytes(parent));
	}
}
