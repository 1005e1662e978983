package com.f1j.spreadsheet;

import com.f1j.paint.BorderSpec;
import com.f1j.paint.FontSpec;
import com.seldelor.util.ValueFormat;

/**
 * The format of a cell: font, number format, alignment, pattern, borders and protection. Cells
 * with the same format share one instance; hasPattern and hasBorders tell whether pattern and
 * borders are set at all. hAlign runs from 0 (general) to 6 (centred across the selection).
 */
public class CellAttributes
{
	public FontSpec font;
	public ValueFormat numberFormat;
	public short hAlign;
	public short vAlign;
	public boolean wrapText;
	public boolean hasPattern;
	public short pattern;
	public int patternColor;
	public int backgroundColor;
	public boolean hasBorders;
	public BorderSpec borders;
	private boolean locked = true;

	public CellAttributes(FontSpec font, ValueFormat numberFormat)
	{
		this.font = font;
		this.numberFormat = numberFormat;
	}

	/**
	* Whether the cell is protected when its sheet is.
	*/
	public boolean isLocked()
	{
		return locked;
	}
} // class CellAttributes
