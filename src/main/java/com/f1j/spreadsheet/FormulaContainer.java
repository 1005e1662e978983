package com.f1j.spreadsheet;

/**
 * Something outside cells and names that holds a formula, such as a drawing object's link.
 */
public interface FormulaContainer
{
	void setFormula(Formula formula);
} // interface FormulaContainer
