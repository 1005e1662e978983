package com.f1j.spreadsheet;

import com.seldelor.util.LockableBase;

/**
 * The selected ranges of a sheet and its active cell, which lies in the range at the active
 * range index.
 */
public class SelectionRanges
{
	private LockableBase ranges = new LockableBase();
	private int activeRow;
	private int activeCol;
	private int activeRangeIndex;

	public SelectionRanges(DisplaySettings view)
	{
	}

	public int getRangeCount()
	{
		return ranges.count;
	}

	public RefRange getRange(int index)
	{
		return (RefRange) ranges.items[index];
	}

	public int getActiveRow()
	{
		return activeRow;
	}

	public int getActiveCol()
	{
		return activeCol;
	}

	public int getActiveRangeIndex()
	{
		return activeRangeIndex;
	}

	/**
	* Select the single cell at row and col and make it active.
	*/
	public void setActiveCell(int row, int col)
	{
		RefRange cell = new RefRange();
		cell.set(row, col, row, col);
		ranges.clear();
		ranges.add(cell);
		activeRow = row;
		activeCol = col;
		activeRangeIndex = 0;
	}
} // class SelectionRanges
