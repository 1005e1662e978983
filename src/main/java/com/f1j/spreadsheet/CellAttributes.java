package com.f1j.spreadsheet;

import com.f1j.paint.BorderSpec;
import com.f1j.paint.FontSpec;
import com.seldelor.util.ObjBase;
import com.seldelor.util.ValueFormat;

/**
 * The format of a cell: font, number format, alignment, pattern, borders and protection. Cells
 * with the same format share one instance; hasPattern and hasBorders tell whether pattern and
 * borders are set at all. hAlign runs from 0 (general) to 6 (centred across the selection).
 * <p>
 * A style format is one of the book's cell styles; a cell's format has the style it is based on
 * as parentStyle. rotation is the text angle from -90 to 90, or 91 for stacked text;
 * readingOrder is 0 by context, 1 left to right, 2 right to left. The used flags mark the
 * attributes a format sets rather than takes from its style. The index is the format's place in
 * the book's table of formats when the book is saved.
 */
public class CellAttributes extends ObjBase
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
	public BorderSpec borders = new BorderSpec();
	public boolean hidden;
	public boolean styleFormat;
	public CellAttributes parentStyle;
	public int rotation;
	public int readingOrder;
	public boolean usedNumberFormat, usedFont, usedAlignment, usedBorder, usedPattern, usedProtection;
	/** The format holding the further attributes of the book's own format: this one itself. */
	public CellAttributes extraFormat = this;
	public short extraFlags;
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
