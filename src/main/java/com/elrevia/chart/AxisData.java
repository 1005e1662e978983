package com.elrevia.chart;

import com.seldelor.util.DoubleList;
import com.seldelor.util.FormatBuffer;

/**
 * What an axis shows: the names of the categories (kind 0), or the values of its ticks from
 * first by step (kind 1); how many labels it skips (the stride, automatic or fixed), where the
 * other axis crosses it, and whether it runs the other way.
 */
public class AxisData
{
	int kind;
	double first;
	double step = 1;
	int valueCount;
	int stride = 1;
	boolean autoStride = true;
	int tickInterval = 1;
	double crossValue;
	boolean inverted;
	boolean betweenCategories = true;
	ChartEngine engine;

	AxisData(ChartEngine engine, int kind)
	{
		this.engine = engine;
		this.kind = kind;
	}

	/**
	 * True when the axis runs against reading order: right to left across, top to bottom down.
	 */
	public boolean isInverted()
	{
		return this.inverted;
	}

	/**
	 * Return the label at an index, formatted in the buffer.
	 */
	public String getValue(int index, FormatBuffer buffer)
	{
		buffer.clear();
		formatLabel(index, buffer);
		return buffer.toString();
	}

	/**
	 * Append the label at an index: a category name (its number from 1 when it has none) or a tick
	 * value.
	 */
	public void formatLabel(int index, FormatBuffer buffer)
	{
		if (this.kind == 0)
		{
			String[] names = this.engine.categories;
			buffer.appendString(index < names.length && names[index] != null ? names[index] : String.valueOf(index + 1));
			return;
		}
		double v = this.first + index * this.step;
		if (Math.abs(v) < this.step * 1e-9)
			v = 0;
		buffer.appendString(v == Math.rint(v) && Math.abs(v) < 1e15 ? String.valueOf((long) v) : String.valueOf((float) v));
	}

	/**
	 * Set how many labels make one step; less than 1 goes back to one label a category.
	 */
	public void setStride(int stride)
	{
		this.stride = Math.max(1, stride);
	}

	public int getStride()
	{
		return this.stride;
	}

	public boolean isAutoStride()
	{
		return this.autoStride;
	}

	/**
	 * Return the count of categories (of points in the longest series), or of value steps.
	 */
	public int getCategoryCount()
	{
		if (this.kind == 1)
			return this.valueCount;
		int n = this.engine.categories.length;
		for (int i = 0; i < this.engine.series.count; i++)
			n = Math.max(n, ((SeriesModel) this.engine.series.items[i]).getHeight());
		return Math.max(1, n);
	}

	public int getTickInterval()
	{
		return this.tickInterval;
	}

	public double getCrossValue()
	{
		return this.crossValue;
	}

	public int getAxisKind()
	{
		return this.kind;
	}

	public boolean isBetweenCategories()
	{
		return this.betweenCategories;
	}

	/**
	 * Return the values where the minor ticks go: each category boundary, or each value step.
	 */
	public DoubleList getPositions()
	{
		DoubleList list = new DoubleList();
		int n = getCategoryCount();
		for (int i = 0; i <= n; i++)
			list.add(this.kind == 0 ? i : this.first + i * this.step);
		return list;
	}
}
