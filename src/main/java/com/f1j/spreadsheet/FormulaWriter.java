package com.f1j.spreadsheet;

/**
 * Turns the engine's formulas into token bytes for a binary workbook file, and writes the
 * external reference records those bytes point into.
 */
public interface FormulaWriter
{
	/**
	* Encodes a formula that stands in row and col; returns 0 when it is written as it is, 1 with a
	* warning and 2 when data is lost. The bytes are then read with getBuffer, getEnd (token bytes)
	* and getSize (all bytes).
	*/
	int parse(Formula target, int row, int col, int format, int flags);

	byte[] getBuffer();

	int getEnd();

	int getSize();

	/**
	* The one-based external sheet index of a sheet.
	*/
	int getSheetIndex(SheetImpl sheet);

	/**
	* Writes the external sheet and name records of the older file versions.
	*/
	void write(SheetImpl sheet, RecordWriter out) throws Exception;

	/**
	* Writes the supporting book, external name and external sheet records.
	*/
	void writeSupBooks(RecordWriter out) throws Exception;

	/**
	* Writes the record of formulas kept outside the cells.
	*/
	void writeExternFormulas(RecordWriter out) throws Exception;
} // interface FormulaWriter
