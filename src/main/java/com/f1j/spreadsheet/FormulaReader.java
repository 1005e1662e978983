package com.f1j.spreadsheet;

/**
 * Turns the formulas of a binary workbook file into the engine's formulas; the engine's
 * getReader hands one out. The file reader that drives it is not part of this tree, so no
 * member is called through this type yet.
 */
public interface FormulaReader
{
} // interface FormulaReader
