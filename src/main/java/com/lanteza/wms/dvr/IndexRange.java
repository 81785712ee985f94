package com.lanteza.wms.dvr;

/**
 * An inclusive range of manifest indices; the range made without bounds is empty.
 */
public class IndexRange
{
	private int startIndex = -1;
	private int endIndex = -1;

	public IndexRange()
	{
	}

	public IndexRange(int startIndex, int endIndex)
	{
		this.startIndex = startIndex;
		this.endIndex = endIndex;
	}

	public int getStartIndex()
	{
		return startIndex;
	}

	public int getEndIndex()
	{
		return endIndex;
	}

	/**
	 * Empty when unset (start -1) or reversed; for example (3, 2) is empty and (3, 3) holds only
	 * index 3.
	 */
	public boolean isEmpty()
	{
		return startIndex < 0 || endIndex < startIndex;
	}

	public boolean isInRange(int n)
	{
		// An empty range contains nothing, even an n equal to one of its bounds.
		return !isEmpty() && n >= startIndex && n <= endIndex;
	}
}
