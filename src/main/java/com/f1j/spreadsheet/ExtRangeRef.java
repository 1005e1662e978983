package com.f1j.spreadsheet;

import com.seldelor.util.LockableBase;

/**
 * A list of ranges (RefRange items) on one sheet, as a union of references gives.
 */
public class ExtRangeRef extends LockableBase
{
	public SheetImpl sheet;

	/**
	* Return the number of ranges.
	*/
	public int size()
	{
		return count;
	}

	public RefRange get(int index)
	{
		return (RefRange) items[index];
	}
} // class ExtRangeRef
