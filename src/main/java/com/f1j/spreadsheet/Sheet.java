package com.f1j.spreadsheet;

import com.f1j.data.DataRangeCollection;

/**
 * A sheet of a book as the formula parser sees it.
 */
public interface Sheet
{
	String getName();

	/**
	* Return the position of the sheet in its book, from 0.
	*/
	int getSheetNumber();

	DataRangeCollection getDataRangeCollection();

	/**
	* Whether the sheet is protected with a password.
	*/
	boolean isPasswordProtected();

	/**
	* Return the cell at a row and column, null for an empty one.
	*/
	SheetCell getCell(int row, int col);
} // interface Sheet
