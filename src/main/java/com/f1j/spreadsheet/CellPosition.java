package com.f1j.spreadsheet;

/**
 * A cell by row and column, or a distance between two cells in rows and columns.
 */
public class CellPosition
{
	public int row;
	public int col;

	public int getRow()
	{
		return row;
	}

	public int getCol()
	{
		return col;
	}

	public void set(int row, int col)
	{
		this.row = row;
		this.col = col;
	}

	public void copyFrom(CellPosition other)
	{
		set(other.row, other.col);
	}

	/**
	* Make this the distance from b to a.
	*/
	public void setDifference(CellPosition a, CellPosition b)
	{
		set(a.row - b.row, a.col - b.col);
	}

	/**
	* Make this the cell at row and col moved by offset.
	*/
	public void setTranslated(int row, int col, CellPosition offset)
	{
		set(row + offset.row, col + offset.col);
	}
} // class CellPosition
