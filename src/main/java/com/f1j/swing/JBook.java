package com.f1j.swing;

import com.f1j.paint.FontSpec;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.View;
import com.seldelor.util.Group;

import java.awt.Font;
import java.awt.Rectangle;

/**
 * The Swing workbook component: a sheet container that shows a book, from its current sheet.
 */
public class JBook extends Panel
{
	public static final long serialVersionUID = 1L;

	private BookImpl book;

	/**
	 * Creates a component showing a new book with one sheet.
	 */
	public JBook()
	{
		book = new BookImpl(new Group());
		book.initBook();
		adapter.setBook(book);
	}

	/**
	 * Returns the book this component shows.
	 */
	public BookImpl getBook()
	{
		return book;
	}

	/**
	 * Returns the number of the current sheet, from 0.
	 */
	public int getSheet()
	{
		return ((View) getView()).getSheetIndex();
	}

	public void setSheet(int sheet)
	{
		((View) getView()).setSheet(sheet);
	}

	/**
	 * Puts into out the place in pixels, at the current sheet's zoom, of a
	 * box given in columns and rows (a cell number plus a fraction of it).
	 * Column widths in 1/256 of a character are measured with the digit width
	 * of the book's default font; row heights are in twips.
	 */
	public void objectPosToPixels(double x1, double y1, double x2, double y2, Rectangle out)
	{
		SheetImpl s = book.sheets[getSheet()];
		int dpi = getToolkit().getScreenResolution();
		int zoom = s.getDisplaySettings().getZoom();
		FontSpec spec = book.getDefaultFormat().font;
		Font font = new Font(spec.getFaceName(), Font.PLAIN, (dpi * spec.getSize() + 720) / 1440);
		int digit = getToolkit().getFontMetrics(font).charWidth('0');
		int left = colToPixels(s, x1, digit, zoom);
		int top = rowToPixels(s, y1, dpi, zoom);
		out.setBounds(left, top, colToPixels(s, x2, digit, zoom) - left,
			rowToPixels(s, y2, dpi, zoom) - top);
	}

	private static int colToPixels(SheetImpl s, double x, int digit, int zoom)
	{
		double px = 0;
		int col = (int) x;
		for (int c = 0; c < col; c++)
		{
			px += s.getColWidth(c) * digit / 256.0;
		}
		px += (x - col) * s.getColWidth(col) * digit / 256.0;
		return (int) (px * zoom / 100 + 0.5);
	}

	private static int rowToPixels(SheetImpl s, double y, int dpi, int zoom)
	{
		double px = 0;
		int row = (int) y;
		for (int r = 0; r < row; r++)
		{
			px += s.getRowHeight(r) * dpi / 1440.0;
		}
		px += (y - row) * s.getRowHeight(row) * dpi / 1440.0;
		return (int) (px * zoom / 100 + 0.5);
	}
}
