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

	public RefRange()
	{
	}

	public RefRange(RefRange other)
	{
		this(other.firstRow, other.firstCol, other.lastRow, other.lastCol);
	}

	public RefRange(int firstRow, int firstCol, int lastRow, int lastCol)
	{
		set(firstRow, firstCol, lastRow, lastCol);
	}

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
	* Make the range one cell.
	*/
	public void setCell(int row, int col)
	{
		set(row, col, row, col);
	}

	/**
	* Whether the range holds no cell: its last row or column comes before its first.
	*/
	public boolean isEmpty()
	{
		return lastRow < firstRow || lastCol < firstCol;
	}

	public int getRowCount()
	{
		return lastRow - firstRow + 1;
	}

	public int getColCount()
	{
		return lastCol - firstCol + 1;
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
	public void copyFrom(RefRange other)
	{
		set(other.firstRow, other.firstCol, other.lastRow, other.lastCol);
	}

	/**
	* Whether the range spans whole rows: every column.
	*/
	public boolean isWholeRows()
	{
		return firstCol == 0 && lastCol == 32767;
	}

	/**
	* Move a cell to the nearest cell of this range.
	*/
	public void moveTo(CellPosition cell)
	{
		cell.set(Math.max(firstRow, Math.min(cell.row, lastRow)), Math.max(firstCol, Math.min(cell.col, lastCol)));
	}

	/**
	* Return the blocks that make up the part of this range outside other: the rows above and
	* below it, then the columns left and right of it beside it.
	*/
	public RefRange[] splitBy(RefRange other)
	{
		RefRange inside = new RefRange();
		inside.copyFrom(this);
		if (!inside.intersect(other))
			return new RefRange[] { inside };
		java.util.ArrayList<RefRange> pieces = new java.util.ArrayList<RefRange>();
		addPiece(pieces, firstRow, firstCol, inside.firstRow - 1, lastCol);
		addPiece(pieces, inside.lastRow + 1, firstCol, lastRow, lastCol);
		addPiece(pieces, inside.firstRow, firstCol, inside.lastRow, inside.firstCol - 1);
		addPiece(pieces, inside.firstRow, inside.lastCol + 1, inside.lastRow, lastCol);
		return pieces.toArray(new RefRange[pieces.size()]);
	}

	private static void addPiece(java.util.ArrayList<RefRange> pieces, int r1, int c1, int r2, int c2)
	{
		if (r1 <= r2 && c1 <= c2)
		{
			RefRange piece = new RefRange();
			piece.set(r1, c1, r2, c2);
			pieces.add(piece);
		}
	}
} // class RefRange
