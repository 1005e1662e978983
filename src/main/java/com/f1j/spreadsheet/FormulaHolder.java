package com.f1j.spreadsheet;

/**
 * A formula kept outside cells on a sheet, such as a series of a chart, with the sheet it is
 * calculated on.
 */
public interface FormulaHolder extends FormulaContainer
{
	Formula getFormula2();

	SheetImpl getSheet();

	/**
	* Put another formula in place and return the one held, keeping the value it gave.
	*/
	Formula swapFormula(Formula formula);
} // interface FormulaHolder
