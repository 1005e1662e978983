package com.f1j.spreadsheet;

/**
 * Walks the cells that exist in a block of a sheet, row by row from the top left: first() and
 * next() return false when no cell is left, and otherwise leave the cell in current and its
 * position in row and col.
 */
public class RangeIterator
{
	public SheetCell current;
	public int row;
	public int col;
	private SheetImpl sheet;
	private int firstRow, firstCol, lastRow, lastCol;

	public void setRange(SheetImpl sheet, int firstRow, int firstCol, int lastRow, int lastCol)
	{
		this.sheet = sheet;
		this.firstRow = firstRow;
		this.firstCol = firstCol;
		this.lastRow = lastRow;
		this.lastCol = lastCol;
		current = null;
	}

	public boolean first()
	{
		row = firstRow;
		col = firstCol - 1;
		return next();
	}

	public boolean next()
	{
		int rowEnd = Math.min(lastRow, sheet.count - 1);
		for (; row <= rowEnd; row++, col = firstCol - 1)
		{
			SheetRow cells = sheet.rows[row];
			if (cells == null)
				continue;
			int colEnd = Math.min(lastCol, cells.cellCount - 1);
			while (++col <= colEnd)
			{
				if ((current = cells.cells[col]) != null)
					return true;
			}
		}
		current = null;
		return false;
	}
} // class RangeIterator
