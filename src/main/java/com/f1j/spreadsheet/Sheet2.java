package com.f1j.spreadsheet;

import com.seldelor.util.CopyInfo;

/**
 * Context of a copy of formulas and objects from the source book into book. A context without
 * books copies within one book.
 */
public class Sheet2 extends CopyInfo
{
	public BookImpl book;
	public BookImpl source;

	public Sheet2(BookImpl source, BookImpl book)
	{
		this.source = source;
		this.book = book;
	}

	/**
	* Whether the copy goes into another book than the one it comes from.
	*/
	public boolean isOtherBook()
	{
		return book != source;
	}
} // class Sheet2
