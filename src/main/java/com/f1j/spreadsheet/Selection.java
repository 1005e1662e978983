package com.f1j.spreadsheet;

import com.f1j.mvc.ViewSettings;

/**
 * What is selected in a view: ranges of cells with an active cell, or drawing objects.
 * dragging is set while the selection is being dragged.
 */
public class Selection extends RangeList
{
	public CellPosition activeCell = new CellPosition();
	public boolean dragging;
	GRObject[] objects = new GRObject[0];

	public Selection()
	{
		setSelection(0, 0, 0, 0, 0, 0, 0, 0);
	}

	public boolean isSelected(GRObject object)
	{
		for (int i = 0; i < objects.length; i++)
		{
			if (objects[i] == object)
				return true;
		}
		return false;
	}

	/**
	* Select one object; null selects none.
	*/
	public void selectObject(GRObject object)
	{
		objects = object != null ? new GRObject[] { object } : new GRObject[0];
	}

	/**
	* Return a copy of this selection, for undo.
	*/
	public Selection snapshot(ViewSettings settings)
	{
		Selection copy = new Selection();
		copy.ranges = new RefRange[ranges.length];
		for (int i = 0; i < ranges.length; i++)
		{
			copy.ranges[i] = new RefRange();
			copy.ranges[i].copyFrom(ranges[i]);
		}
		copy.activeCell.copyFrom(activeCell);
		copy.objects = objects;
		return copy;
	}

	void copyFrom(Selection other)
	{
		Selection copy = other.snapshot(null);
		ranges = copy.ranges;
		activeCell.copyFrom(copy.activeCell);
		objects = copy.objects;
	}

	/**
	* Select one range (rows r1 to r2, columns c1 to c2, in any order) with the active cell at
	* activeRow and activeCol; the last two arguments are the anchor of the range, which is not
	* kept apart from the active cell.
	*/
	public void setSelection(int r1, int c1, int r2, int c2, int activeRow, int activeCol, int anchorRow, int anchorCol)
	{
		RefRange range = new RefRange();
		range.set(Math.min(r1, r2), Math.min(c1, c2), Math.max(r1, r2), Math.max(c1, c2));
		ranges = new RefRange[] { range };
		activeCell.set(activeRow, activeCol);
		objects = new GRObject[0];
	}

	/**
	* Return the index of the first range that holds the active cell, 0 when none does.
	*/
	public int getActiveRangeIndex()
	{
		for (int i = 0; i < ranges.length; i++)
		{
			RefRange r = ranges[i];
			if (activeCell.row >= r.firstRow && activeCell.row <= r.lastRow && activeCell.col >= r.firstCol && activeCell.col <= r.lastCol)
				return i;
		}
		return 0;
	}

	/**
	* Keep the active cell inside the first range after the ranges moved.
	*/
	public void refresh()
	{
		RefRange range = ranges[0];
		activeCell.set(Math.max(range.firstRow, Math.min(activeCell.row, range.lastRow)),
			Math.max(range.firstCol, Math.min(activeCell.col, range.lastCol)));
	}
} // class Selection
