package com.f1j.spreadsheet;

import com.seldelor.util.Obj;

/**
 * A block of cells: rows firstRow to lastRow and columns firstCol to lastCol, all inclusive.
 */
public class RefRange extends Obj
{
	public int firstRow;
	public int firstCol;
	public int lastRow;
	public int lastCol;

	/**
	* Set the corners.
	*/
	public void set(int firstRow, int firstCol, int lastRow, int lastCol)
	{
		this.firstRow = firstRow;
		this.firstCol = firstCol;
		this.lastRow = lastRow;
		this.lastCol = lastCol;
	}

	/**
	* Cut this range down to the part it shares with other. Returns false, leaving this range as
	* it was, when the two do not overlap.
	*/
	public boolean intersect(RefRange other)
	{
		int r1 = Math.max(firstRow, other.firstRow);
		int c1 = Math.max(firstCol, other.firstCol);
		int r2 = Math.min(lastRow, other.lastRow);
		int c2 = Math.min(lastCol, other.lastCol);
		if (r1 > r2 || c1 > c2)
			return false;
		set(r1, c1, r2, c2);
		return true;
	}

	/**
	* Make this range the smallest block that holds both a and b; either may be this range.
	*/
	public void union(RefRange a, RefRange b)
	{
		set(Math.min(a.firstRow, b.firstRow), Math.min(a.firstCol, b.firstCol),
			Math.max(a.lastRow, b.lastRow), Math.max(a.lastCol, b.lastCol));
	}
} // class RefRange
