package com.f1j.spreadsheet;

import com.f1j.paint.BorderSpec;

/**
 * One condition of a conditional format: its one or two formulas, the kind of condition (type
 * and operator), and the font, borders and pattern the cells take when it holds. The Set flags
 * say which of these attributes it sets; hasFont, hasBorder and hasPattern which groups.
 */
public class ConditionalFormat
{
	public int type, operator, underlineStyle, color, patternStyle, patternColor, patternBackColor;
	public boolean leftBorderSet, rightBorderSet, topBorderSet, bottomBorderSet, patternSet, foregroundSet, backgroundSet;
	public boolean hasFont, hasBorder, hasPattern, italic, strikeout, bold, colorSet, italicSet, strikeoutSet, boldSet;
	public BorderSpec borders = new BorderSpec();
	public Formula m_formula1;
	public Formula m_formula2;
} // class ConditionalFormat
