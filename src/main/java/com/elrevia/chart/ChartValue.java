package com.elrevia.chart;

import com.f1j.paint.CellCursor;
import com.f1j.paint.CellValue;
import com.f1j.paint.TextAttributes;
import com.seldelor.util.F1Exception;
import com.seldelor.util.Format;
import com.seldelor.util.FormatBuffer;
import com.seldelor.util.Obj;

/**
 * One data point of a series: its index, value, name (the category) and look, and how far its
 * slice is pulled out of a pie (-1: as far as the chart says). It is also the legend entry of a
 * pie slice.
 */
public class ChartValue extends Obj implements LegendModel
{
	private SeriesModel series;
	private int index;
	private ChartStyle style = new ChartStyle(this);
	int explosion = -1;

	ChartValue(SeriesModel series, int index)
	{
		this.series = series;
		this.index = index;
	}

	public int getIndex()
	{
		return this.index;
	}

	public double getValue()
	{
		return this.series.raw[this.index];
	}

	/**
	 * Append the point's name: its category, or its number from 1 when there is none.
	 */
	public FormatBuffer formatName(FormatBuffer buffer)
	{
		buffer.appendString(this.series.getCategory(this.index));
		return buffer;
	}

	/**
	 * Append the value, with no decimals when it is whole.
	 */
	public FormatBuffer formatValue(FormatBuffer buffer)
	{
		double v = getValue();
		buffer.appendString(v == Math.rint(v) && Math.abs(v) < 1e15 ? String.valueOf((long) v) : String.valueOf(v));
		return buffer;
	}

	public ChartStyle getStyle()
	{
		return this.style;
	}

	public ChartStyle getFormatting()
	{
		return this.style;
	}

	public Format getFormat()
	{
		return this.style.getFormat();
	}

	public void setFormat(Format format) throws F1Exception
	{
		this.style.setFormat(format);
		this.style.custom = true;
	}

	public int getChartType()
	{
		return this.series.getKind();
	}

	public int getExplosion()
	{
		return this.explosion;
	}

	public void setExplosion(int explosion)
	{
		this.explosion = explosion;
	}

	/**
	 * The automatic colour: a pie or doughnut colours each point, other charts each series.
	 */
	public int getAutoColor()
	{
		int t = getChartType();
		return ItemStyles.fillFor(t == 6 || t == 7 ? this.index : this.series.getLastIndex());
	}

	public int getAutoWeight()
	{
		return this.series.getAutoWeight();
	}

	/**
	 * True when the fill's colours change places: for a negative value drawn inverted.
	 */
	public boolean isSwapped()
	{
		return false;
	}

	public boolean isCustomized()
	{
		return this.style.custom;
	}

	void copyFrom(ChartValue src)
	{
		this.style.copyFrom(src.style);
		this.explosion = src.explosion;
	}

	public int getPadding()
	{
		return getAutoWeight();
	}

	public int getGap()
	{
		return this.index;
	}

	public int getLength()
	{
		return getAutoColor();
	}

	public CellValue getBorderStyle()
	{
		return this.style.getFill();
	}

	public FormatBuffer formatLabel(FormatBuffer buffer)
	{
		return formatName(buffer);
	}

	public TextAttributes getTextStyle()
	{
		return this.series.getLegendText();
	}

	public ItemBrush getItems()
	{
		return this.series.brush;
	}

	public CellCursor getFill()
	{
		return this.style.getBorder();
	}

	public boolean isVisible()
	{
		return false;
	}

	public boolean isExpanded()
	{
		return false;
	}

	public boolean hasTitle()
	{
		return false;
	}
}
