package com.elrevia.chart;

import com.f1j.paint.CellCursor;
import com.f1j.paint.CellValue;
import com.seldelor.util.F1Exception;
import com.seldelor.util.Format;

/**
 * The look of a part of a chart: its border line, its fill and whether it casts a shadow. A format
 * set on it sets the line and the pattern.
 */
public class Axis
{
	CellCursor border = new CellCursor(1, 0, 0, true);
	CellValue fill = new CellValue(1, 1, 0, true);
	boolean shadow;
	private Format format;

	public CellCursor getBorder()
	{
		return this.border;
	}

	public CellValue getFill()
	{
		return this.fill;
	}

	public boolean hasShadow()
	{
		return this.shadow;
	}

	public Format getFormat()
	{
		return this.format;
	}

	/**
	 * Take the line (style, colour, weight, automatic) and the pattern (kind, colours, automatic)
	 * of a format.
	 */
	public void setFormat(Format format) throws F1Exception
	{
		this.format = format;
		this.border.update(format.getLineStyle(), format.getLineColorIndex(), format.getLineWeight(), format.isLineAuto());
		this.fill.update(format.getPattern(), format.getPatternFGIndex(), format.getPatternBGIndex(), format.isPatternAuto());
	}

	void copyFrom(Axis src)
	{
		this.border.copyFrom(src.border);
		this.fill.copyFrom(src.fill);
		this.shadow = src.shadow;
		this.format = src.format;
	}
}
