package com.f1j.spreadsheet;

import com.f1j.paint.Insets2;

/**
 * A pane of a view laid out in pixels: its rows and columns, the drawing objects on it (linked
 * from firstObject), and the device it is shown on.
 */
public class PaneLayout
{
	public HeaderMetrics rows;
	public HeaderMetrics cols;
	public PropRecord firstObject;
	public Device device = new Device();

	/**
	* The device a pane is shown on.
	*/
	public static class Device
	{
		public int pixelsPerInch = 96;
	}

	PaneLayout(SheetImpl sheet)
	{
		rows = new HeaderMetrics(sheet, true);
		cols = new HeaderMetrics(sheet, false);
	}

	public PropRecord findObject(GRObject object)
	{
		for (PropRecord p = firstObject; p != null; p = p.next)
		{
			if (p.object == object)
				return p;
		}
		return null;
	}

	public boolean canInsertObjects()
	{
		return true;
	}

	/**
	* Put the box of a range in pixels into out, cut to the rows and columns laid out.
	* @return false when no part of the range is laid out
	*/
	public boolean getRangeRect(int r1, int c1, int r2, int c2, Insets2 out, boolean clipRows, boolean clipCols)
	{
		if (rows.entryCount == 0 || cols.entryCount == 0)
			return false;
		int top = rows.pixelOf(Math.max(r1, rows.getFirstVisible()), false);
		int left = cols.pixelOf(Math.max(c1, cols.getFirstVisible()), false);
		int bottom = rows.pixelOf(Math.min(r2, rows.entries[rows.entryCount - 1].index), true);
		int right = cols.pixelOf(Math.min(c2, cols.entries[cols.entryCount - 1].index), true);
		if (top < 0 || left < 0 || bottom < 0 || right < 0)
			return false;
		out.set(left, top, right, bottom);
		return true;
	}

	/**
	* Put the cell under a point into cell; across a header the cell keeps that part as it was.
	*/
	public void hitCell(int x, int y, CellPosition cell, boolean shift, boolean control)
	{
		cell.set(y >= rows.paneStart ? rows.indexAt(y) : cell.row, x >= cols.paneStart ? cols.indexAt(x) : cell.col);
	}
} // class PaneLayout
