package com.f1j.spreadsheet;

/**
 * How a sheet is shown: its zoom in percent, and the frozen panes: fixedRowCount rows from
 * fixedRow and fixedColCount columns from fixedCol stay in view (none when the counts are 0).
 */
public class DisplaySettings
{
	public int fixedRow;
	public int fixedRowCount;
	public int fixedCol;
	public int fixedColCount;
	private int zoom = 100;

	public int getZoom()
	{
		return zoom;
	}

	public void setZoom(int zoom)
	{
		this.zoom = zoom;
	}
} // class DisplaySettings
