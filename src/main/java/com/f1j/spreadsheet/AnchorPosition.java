package com.f1j.spreadsheet;

/**
 * Where a drawing object sits: the cells under its corners, and in each corner cell an offset in
 * 1/1024 of the column width (0 to 1023) and 1/256 of the row height (0 to 255).
 */
public class AnchorPosition extends RefRange
{
	public int firstColOffset;
	public int firstRowOffset;
	public int lastColOffset;
	public int lastRowOffset;
} // class AnchorPosition
