package com.f1j.spreadsheet;

import com.f1j.paint.Palette;
import com.seldelor.util.Group;

/**
 * A cell format that works in a book: the group (locale, lock) and the colour palette come from
 * the book.
 */
public class CellFormat extends com.seldelor.util.CellFormat
{
	private BookImpl book;

	public CellFormat(BookImpl book)
	{
		this.book = book;
	}

	public Group getGroup()
	{
		return book.getGroup();
	}

	public Palette getPalette()
	{
		return book.getPalette();
	}
} // class CellFormat
