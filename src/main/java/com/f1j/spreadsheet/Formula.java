package com.f1j.spreadsheet;

/**
 * A parsed formula as the book keeps it in cells, names and objects.
 */
public interface Formula
{
	/**
	* Return this formula as it reads in the place the context copies to.
	*/
	Formula copy(Sheet2 context);
} // interface Formula
