package com.f1j.spreadsheet;

/**
 * A formula that belongs to the book as a whole rather than to a cell or a name, kept under a
 * name of its own.
 */
public class BookFormula
{
	public String name;
	public Formula formula;
} // class BookFormula
