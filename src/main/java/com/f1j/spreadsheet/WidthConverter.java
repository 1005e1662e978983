package com.f1j.spreadsheet;

/**
 * Converts column widths between twips and 1/256 of the width of a digit of the sheet's default
 * font, for books that keep their column widths in twips.
 */
public class WidthConverter
{
	private int digitWidth;

	public WidthConverter(SheetImpl sheet, DisplaySettings from, DisplaySettings to, boolean unused, int scale)
	{
		// a digit is about 0.525 of the font size, both in twips
		digitWidth = Math.max(1, sheet.book.getDefaultFormat().font.size * 21 / 40);
	}

	/**
	* @param toTwips false converts a width in twips to 1/256 of a digit, true the other way
	*/
	public int convert(int width, boolean toTwips)
	{
		return toTwips ? width * digitWidth / 256 : width * 256 / digitWidth;
	}
} // class WidthConverter
