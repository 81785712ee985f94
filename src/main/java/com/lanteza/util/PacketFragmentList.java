/*
 * Ordered list of fragments that are joined only when toByteArray is called; size sums the
 * fragment lengths each time it is asked.
 */
package com.lanteza.util;

import java.util.ArrayList;
import java.util.List;

public class PacketFragmentList
{
	private List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();

	public PacketFragmentList()
	{
	}

	public void addPacketFragment(IPacketFragment fragment)
	{
		fragments.add(fragment);
	}

	public void addPacketFragments(PacketFragmentList fragmentList)
	{
		// A null list is ignored. The other list's fragment objects are shared, not copied, so
		// changing one of them changes what both lists produce.
		if (fragmentList != null)
			fragments.addAll(fragmentList.fragments);
	}

	public List<IPacketFragment> getFragments()
	{
		// Both getters return the live list, so additions made through it show up in size and
		// toByteArray.
		return fragments;
	}

	public List<IPacketFragment> getFragmentsInternal()
	{
		return fragments;
	}

	/**
	 * Total number of bytes in the fragments.
	 */
	public int size()
	{
		int size = 0;
		for (IPacketFragment fragment : fragments)
			size += fragment.getLen();
		return size;
	}

	public byte[] toByteArray()
	{
		// The size is summed again here, so this array is exactly as long as the fragments
		// together.
		byte[] bytes = new byte[size()];
		int pos = 0;
		for (IPacketFragment fragment : fragments)
		{
			// Fragments are copied in list order, and an empty list gives a zero-length array.
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), bytes, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		return bytes;
	}
}
