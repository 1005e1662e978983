package com.f1j.spreadsheet;

/**
 * A formula that belongs to the book as a whole rather than to a cell or a name.
 */
public class BookFormula
{
	public Formula formula;
} // class BookFormula
