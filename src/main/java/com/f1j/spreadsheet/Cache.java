package com.f1j.spreadsheet;

import com.seldelor.util.LockableBase;
import com.seldelor.util.TokenCursor;

/**
 * The open books of a Group, which its calc engine works on.
 */
public class Cache extends LockableBase
{
	public BookImpl getBook(int index)
	{
		return (BookImpl) items[index];
	}

	public boolean contains(BookImpl book)
	{
		return indexOf(book) >= 0;
	}

	/**
	* Return the book of this name, in any case, or null.
	*/
	public BookImpl findBook(String name)
	{
		for (int i = 0; i < count; i++)
		{
			BookImpl book = getBook(i);
			if (book.getName().equalsIgnoreCase(name))
				return book;
		}
		return null;
	}

	/**
	* Return the book named by the text from the cursor's position to its limit, or null.
	*/
	public BookImpl findBook(TokenCursor cursor)
	{
		return findBook(new String(cursor.chars, cursor.pos, cursor.limit - cursor.pos));
	}
} // class Cache
