package com.f1j.spreadsheet;

/**
 * A list of ranges of cells.
 */
public class RangeList
{
	protected RefRange[] ranges = new RefRange[0];

	public int getCount()
	{
		return ranges.length;
	}

	public RefRange getRange(int index)
	{
		return ranges[index];
	}
} // class RangeList
