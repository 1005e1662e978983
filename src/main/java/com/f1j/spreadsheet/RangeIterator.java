package com.f1j.spreadsheet;

/**
 * Walks the cells that exist in a block of a sheet, row by row from the top left: first() and
 * next() return false when no cell is left, and otherwise leave the cell in current and its
 * position in row and col. With empties set after setRange, the empty cells of the block within
 * the sheet's used rows and columns come too, with current null.
 */
public class RangeIterator
{
	public SheetCell current;
	public int row;
	public int col;
	public boolean empties;
	private SheetImpl sheet;
	private int usedCols;
	private int firstRow, firstCol, lastRow, lastCol;

	public void setRange(SheetImpl sheet, int firstRow, int firstCol, int lastRow, int lastCol)
	{
		this.sheet = sheet;
		this.firstRow = firstRow;
		this.firstCol = firstCol;
		this.lastRow = lastRow;
		this.lastCol = lastCol;
		current = null;
		empties = false;
	}

	public boolean first()
	{
		row = firstRow;
		col = firstCol - 1;
		usedCols = 0;
		for (int r = 0; empties && r < sheet.count; r++)
			usedCols = Math.max(usedCols, sheet.rows[r] != null ? sheet.rows[r].cellCount : 0);
		return next();
	}

	public boolean next()
	{
		int rowEnd = Math.min(lastRow, sheet.count - 1);
		for (; row <= rowEnd; row++, col = firstCol - 1)
		{
			SheetRow cells = sheet.rows[row];
			if (cells == null && !empties)
				continue;
			int colEnd = Math.min(lastCol, (empties ? usedCols : cells.cellCount) - 1);
			while (++col <= colEnd)
			{
				current = cells != null && col < cells.cellCount ? cells.cells[col] : null;
				if (current != null || empties)
					return true;
			}
		}
		current = null;
		return false;
	}
} // class RangeIterator
