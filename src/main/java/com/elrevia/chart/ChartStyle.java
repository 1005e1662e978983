package com.elrevia.chart;

import com.f1j.paint.CellValue;
import com.seldelor.util.FormatBuffer;

/**
 * The look of a data point or a series, and of its data label: the label shows the name, the
 * value or both, at a position (1 outside end, 2 inside end, 3 centre, 4 inside base) when one is
 * set, with a leader line to its point.
 */
public class ChartStyle extends PropertyModel
{
	boolean showName;
	boolean showValue;
	int labelPosition = 1;
	boolean positionSet;
	boolean leaderLines = true;
	boolean custom;
	private ChartValue owner;
	private CellValue color = new CellValue();

	ChartStyle(ChartValue owner)
	{
		this.owner = owner;
	}

	/**
	 * Append the label text: the name, the value, or both parted by a space.
	 */
	public FormatBuffer formatText(FormatBuffer buffer)
	{
		if (this.owner == null)
			return super.formatText(buffer);
		if (this.showName)
			this.owner.formatName(buffer);
		if (this.showName && this.showValue)
			buffer.append(' ');
		if (this.showValue)
			this.owner.formatValue(buffer);
		return buffer;
	}

	/**
	 * Return the fill as drawn: an automatic fill takes the automatic colour of its point.
	 */
	public CellValue getColor()
	{
		if (this.owner == null || !this.fill.isFlagged())
			return this.fill;
		this.color.update(1, this.owner.getAutoColor(), this.fill.getCol(), false);
		return this.color;
	}

	boolean hasLabel()
	{
		return this.showName || this.showValue;
	}

	void copyFrom(ChartStyle src)
	{
		super.copyFrom(src);
		this.showName = src.showName;
		this.showValue = src.showValue;
		this.labelPosition = src.labelPosition;
		this.positionSet = src.positionSet;
		this.leaderLines = src.leaderLines;
		this.custom = src.custom;
	}
}
