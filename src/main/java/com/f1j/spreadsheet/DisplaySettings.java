package com.f1j.spreadsheet;

/**
 * How a sheet is shown: its zoom in percent, and the frozen panes: fixedRowCount rows from
 * fixedRow and fixedColCount columns from fixedCol stay in view (none when the counts are 0).
 * <p>
 * topRow and leftCol are the first cell in view, homeRow and homeCol the cell a view returns
 * to, lastRow and lastCol the last cell a view shows (32767 and 1073741823 for the last of the
 * sheet). The scroll modes show the scroll bars (0 hides them); primaryColor and secondaryColor
 * are palette indices of the book's own format, the view and display flags options of that
 * format. selection holds the selected ranges and the active cell.
 */
public class DisplaySettings
{
	public int verticalScrollMode = 1;
	public int horizontalScrollMode = 1;
	public int cursorMode;
	public int lastCol = 32767;
	public int lastRow = 1073741823;
	public int homeCol;
	public int homeRow;
	public int primaryColor;
	public int secondaryColor;
	public int topRow;
	public int leftCol;
	public boolean viewFlag0, viewFlag1, viewFlag2, viewFlag3, viewFlag4, viewFlag5, viewFlag10, viewFlag11, viewFlag12, viewFlag14, viewFlag15;
	public boolean displayFlag0, displayFlag1, displayFlag2;
	public boolean showRowHeadings = true;
	public boolean showColHeadings = true;
	public boolean showFormulas;
	public boolean showGridlines = true;
	public boolean showZeros = true;
	public boolean defaultGridColor = true;
	public boolean rightToLeft;
	public boolean showOutlineSymbols = true;
	public Selection selection = new Selection();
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
