package com.f1j.spreadsheet;

/**
 * Books that are recalculated together because their formulas refer to each other, with the
 * state their recalculation shares. version goes up once whenever something changes after a
 * recalculation (recalcPending then tells that one is due); cells and names that change take it
 * as their level. baseLevel is the level of empty cells: the version at which a cell last became
 * empty. structureChanged tells a running recalculation that the cells it walks have moved.
 */
public class BookGroup
{
	public BookImpl[] books;
	public boolean recalcPending;
	public int version;
	public int baseLevel;
	public boolean structureChanged;

	public BookGroup(BookImpl book)
	{
		books = new BookImpl[] { book };
	}

	public boolean contains(BookImpl book)
	{
		for (int i = 0; i < books.length; i++)
		{
			if (books[i] == book)
				return true;
		}
		return false;
	}
} // class BookGroup
