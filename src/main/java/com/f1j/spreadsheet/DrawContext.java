package com.f1j.spreadsheet;

import com.f1j.paint.FontSpec;
import com.f1j.paint.Insets2;

/**
 * Draws the objects of a sheet on a device: graphics is the device, and places in columns and
 * rows convert to its pixels, with the top left corner of cell A1 at originX, originY (the top
 * left of the device unless set). Column widths in 1/256 of a character
 * are measured with the digit width of the book's default font; row heights are in twips. Both
 * follow the device's zoom.
 */
public class DrawContext
{
	public com.f1j.paint.DrawContext graphics;
	/** The pixel of the top left corner of cell A1. */
	public int originX, originY;
	private SheetImpl sheet;
	private int digitWidth;
	private ControlPrinter printer;

	public DrawContext(SheetImpl sheet, com.f1j.paint.DrawContext graphics)
	{
		this.sheet = sheet;
		this.graphics = graphics;
		FontSpec font = sheet.getBook().getDefaultFormat().font;
		graphics.setFont(font);
		digitWidth = Math.max(1, graphics.charWidth('0'));
	}

	public boolean isPrinting()
	{
		return graphics.isPrinting();
	}

	/**
	* Return what draws controls on this device.
	*/
	public ControlPrinter printer()
	{
		if (printer == null)
			printer = new ControlPrinter();
		return printer;
	}

	int colWidth(int col)
	{
		return sheet.getColWidth(col) * digitWidth / 256;
	}

	int rowHeight(int row)
	{
		return graphics.toPixelsY(sheet.getRowHeight(row));
	}

	private int colToPixels(int col, double fraction)
	{
		int px = originX;
		for (int c = 0; c < col; c++)
			px += colWidth(c);
		return px + (int) (fraction * colWidth(col) + 0.5);
	}

	private int rowToPixels(int row, double fraction)
	{
		int px = originY;
		for (int r = 0; r < row; r++)
			px += rowHeight(r);
		return px + (int) (fraction * rowHeight(row) + 0.5);
	}

	/**
	* Return the column, with the fraction of it, at a pixel.
	*/
	private double pixelsToCol(int x)
	{
		int col = 0;
		x -= originX;
		while (x >= colWidth(col) && (colWidth(col) > 0 || sheet.colInfo.get(col).next != null))
			x -= colWidth(col++);
		return col + (double) x / Math.max(1, colWidth(col));
	}

	private double pixelsToRow(int y)
	{
		int row = 0;
		y -= originY;
		while (y >= rowHeight(row) && (rowHeight(row) > 0 || sheet.rowInfo.get(row).next != null))
			y -= rowHeight(row++);
		return row + (double) y / Math.max(1, rowHeight(row));
	}

	/**
	* Put the box of an anchor in pixels into bounds.
	*/
	public void toBounds(AnchorPosition pos, Insets2 bounds)
	{
		bounds.set(colToPixels(pos.firstCol, pos.firstColOffset / 1024.0), rowToPixels(pos.firstRow, pos.firstRowOffset / 256.0),
			colToPixels(pos.lastCol, pos.lastColOffset / 1024.0), rowToPixels(pos.lastRow, pos.lastRowOffset / 256.0));
	}

	public void toBounds(PosRect rect, Insets2 bounds)
	{
		bounds.set(colToPixels((int) rect.x1, rect.x1 - (int) rect.x1), rowToPixels((int) rect.y1, rect.y1 - (int) rect.y1),
			colToPixels((int) rect.x2, rect.x2 - (int) rect.x2), rowToPixels((int) rect.y2, rect.y2 - (int) rect.y2));
	}

	/**
	* Set an anchor to the cells and offsets under a box in pixels.
	*/
	public void fromBounds(AnchorPosition pos, Insets2 bounds)
	{
		PosRect rect = new PosRect();
		fillRect(rect, bounds.left, bounds.top, bounds.right, bounds.bottom);
		pos.set((int) rect.y1, (int) rect.x1, (int) rect.y2, (int) rect.x2);
		pos.firstColOffset = (int) ((rect.x1 - (int) rect.x1) * 1024);
		pos.firstRowOffset = (int) ((rect.y1 - (int) rect.y1) * 256);
		pos.lastColOffset = (int) ((rect.x2 - (int) rect.x2) * 1024);
		pos.lastRowOffset = (int) ((rect.y2 - (int) rect.y2) * 256);
	}

	/**
	* Put into rect the place in columns and rows of a box in pixels.
	*/
	public void fillRect(PosRect rect, int x1, int y1, int x2, int y2)
	{
		rect.set(pixelsToCol(x1), pixelsToRow(y1), pixelsToCol(x2), pixelsToRow(y2));
	}
} // class DrawContext
