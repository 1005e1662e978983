package com.f1j.spreadsheet;

/**
 * Walks every formula cell of the open books of a cache, book by book, sheet by sheet and row by
 * row: first() and next() return false when none is left, and otherwise leave the cell in cell,
 * its book, sheet (cells) and sheet number, row and col.
 */
public class FormulaCellIterator
{
	public BookImpl book;
	public int sheetIndex;
	public SheetImpl cells;
	public int row;
	public int col;
	public SheetCell cell;
	private Cache cache;
	private int bookIndex;

	public FormulaCellIterator(Cache cache)
	{
		this.cache = cache;
	}

	public boolean first()
	{
		bookIndex = 0;
		sheetIndex = 0;
		row = 0;
		col = -1;
		return next();
	}

	public boolean next()
	{
		for (; bookIndex < cache.count; bookIndex++, sheetIndex = 0, row = 0, col = -1)
		{
			book = cache.getBook(bookIndex);
			if (book.closed)
				continue;
			for (; sheetIndex < book.getSheetCount(); sheetIndex++, row = 0, col = -1)
			{
				cells = book.sheets[sheetIndex];
				for (; row < cells.count; row++, col = -1)
				{
					SheetRow sheetRow = cells.rows[row];
					if (sheetRow == null)
						continue;
					while (++col < sheetRow.cellCount)
					{
						SheetCell c = sheetRow.cells[col];
						if (c != null && (c.flags & 0x3000) == 0x2000)
						{
							cell = c;
							return true;
						}
					}
				}
			}
		}
		cell = null;
		return false;
	}
} // class FormulaCellIterator
