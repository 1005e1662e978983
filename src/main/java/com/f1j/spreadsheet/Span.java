package com.f1j.spreadsheet;

/**
 * A run of rows or columns, first to last, that share a size (twips for rows, 1/256 of a
 * character for columns), an outline level, flags and a format. defaultSize marks a run that
 * keeps the sheet's default size.
 */
public class Span
{
	public Span next;
	public int first;
	public int last;
	public int size;
	public int level;
	public boolean autoSize;
	public boolean hidden;
	public boolean collapsed;
	public boolean defaultSize;
	public CellAttributes format;
} // class Span
