package com.f1j.spreadsheet;

/**
 * The format of a drawing object as a cell format: its line, fill and text fonts merged into one
 * set of properties, where a property the parts disagree on is undefined.
 */
public class FormatAccessor extends CellFormat
{
	public FormatAccessor(GRObject owner)
	{
		super(owner.getSheet().getBook());
		init();
	}
} // class FormatAccessor
