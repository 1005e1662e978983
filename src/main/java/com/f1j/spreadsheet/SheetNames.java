package com.f1j.spreadsheet;

import com.seldelor.util.TextBuffer;

/**
 * Writes cell and area references in A1 form: columns as letters (A to Z, then AA, AB, ...),
 * rows as numbers from 1, absolute parts with a leading '$'.
 */
public class SheetNames
{
	/** The last row and column of a sheet. */
	static final int MAX_ROW = 0x3FFFFFFF;
	static final int MAX_COL = 0x7FFF;

	/**
	* Append the letters of a column number (0 gives A, 26 gives AA).
	*/
	public static void appendLetters(int col, TextBuffer text)
	{
		int n = 0;
		char[] letters = new char[8];
		for (col++; col > 0; col = (col - 1) / 26)
			letters[n++] = (char) ('A' + (col - 1) % 26);
		text.ensureCapacity(n);
		while (n > 0)
			text.chars[text.length++] = letters[--n];
	}

	/**
	* Append an area such as $A$1:B2; the four flags tell which parts are absolute. With spans,
	* an area of whole columns is written as A:B and one of whole rows as 1:2.
	*/
	public static void formatArea(int firstRow, int firstCol, int lastRow, int lastCol,
		boolean firstRowAbs, boolean firstColAbs, boolean lastRowAbs, boolean lastColAbs,
		boolean spans, TextBuffer text)
	{
		boolean columns = spans && firstRow == 0 && lastRow == MAX_ROW;
		boolean rows = spans && !columns && firstCol == 0 && lastCol == MAX_COL;
		appendPart(firstRow, firstCol, firstRowAbs, firstColAbs, !rows, !columns, text);
		text.ensureCapacity(1);
		text.chars[text.length++] = ':';
		appendPart(lastRow, lastCol, lastRowAbs, lastColAbs, !rows, !columns, text);
	}

	/**
	* Append one corner: its column and its row, each unless left out, with '$' before the
	* absolute parts.
	*/
	public static void appendPart(int row, int col, boolean rowAbs, boolean colAbs, boolean withCol, boolean withRow, TextBuffer text)
	{
		if (withCol)
		{
			if (colAbs)
			{
				text.ensureCapacity(1);
				text.chars[text.length++] = '$';
			}
			appendLetters(col, text);
		}
		if (withRow)
		{
			if (rowAbs)
			{
				text.ensureCapacity(1);
				text.chars[text.length++] = '$';
			}
			text.appendInt(row + 1);
		}
	}

	/**
	* Append a reference to a range of a sheet: the sheet's name (in quotes when it holds other
	* characters than letters, digits, '_' and '.'), '!' and the cell, or the area when the range
	* holds more than one cell (see formatArea).
	*/
	public static void formatRange(SheetImpl sheet, int firstRow, int firstCol, int lastRow, int lastCol,
		boolean firstRowAbs, boolean firstColAbs, boolean lastRowAbs, boolean lastColAbs,
		boolean spans, TextBuffer text)
	{
		String name = sheet.getName();
		boolean quoted = false;
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			quoted |= !Character.isLetterOrDigit(c) && c != '_' && c != '.';
		}
		if (quoted)
			name = "'" + name.replace("'", "''") + "'";
		text.appendString(name);
		text.appendString("!");
		if (firstRow == lastRow && firstCol == lastCol)
			appendPart(firstRow, firstCol, firstRowAbs, firstColAbs, true, true, text);
		else
			formatArea(firstRow, firstCol, lastRow, lastCol, firstRowAbs, firstColAbs, lastRowAbs, lastColAbs, spans, text);
	}
} // class SheetNames
