package com.f1j.spreadsheet;

import com.seldelor.util.Obj;

/**
 * The cells of one row by column; cells at cellCount and beyond are empty, as are null entries.
 */
public class SheetRow extends Obj
{
	public SheetCell[] cells = new SheetCell[8];
	public int cellCount;

	/**
	* Return the first column that holds a cell, -1 when none does.
	*/
	public int getFirstIndex()
	{
		for (int i = 0; i < cellCount; i++)
		{
			if (cells[i] != null)
				return i;
		}
		return -1;
	}

	/**
	* Put a cell at a column (null empties it), growing the row as needed.
	*/
	void setCell(int col, SheetCell cell)
	{
		if (col >= cells.length)
			cells = java.util.Arrays.copyOf(cells, Math.max(col + 1, 2 * cells.length));
		cells[col] = cell;
		if (col >= cellCount)
			cellCount = col + 1;
		while (cellCount > 0 && cells[cellCount - 1] == null)
			cellCount--;
	}
} // class SheetRow
