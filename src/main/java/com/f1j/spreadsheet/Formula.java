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

	/**
	* Return the place of the formula among the used formulas of its engine, as the extended file
	* format refers to it.
	*/
	int getIndex();

	/**
	* The block an array formula covers; for others 0.
	*/
	int getRow1();

	int getCol1();

	int getRow2();

	int getCol2();

	/**
	* Whether the formula is calculated on every recalculation (it holds a volatile function).
	*/
	boolean isAlwaysCalc();

	/**
	* Whether the formula is an array formula that covers a block of cells.
	*/
	boolean isArray();
} // interface Formula
