package com.f1j.swing;

import com.f1j.paint.Palette;
import com.f1j.spreadsheet.BookImpl;

/**
 * The Swing adapter between a book and the component that shows it.
 */
public class SheetAdapter extends com.f1j.awt.Adapter
{
	private BookImpl book;

	public SheetAdapter()
	{
	}

	/**
	 * Shows a book: its group and palette become this adapter's.
	 */
	void setBook(BookImpl book)
	{
		this.book = book;
		group = book.getGroup();
	}

	/**
	 * The component paints the sheet itself, so no update is pending here.
	 */
	public void run()
	{
	}

	public Palette getPalette()
	{
		return book.getPalette();
	}

	/**
	 * Takes the lock of the book.
	 */
	public void getLock()
	{
		book.getLock();
	}

	public void releaseLock()
	{
		book.releaseLock();
	}
}
