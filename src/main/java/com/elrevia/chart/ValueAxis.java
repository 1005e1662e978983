package com.elrevia.chart;

import com.f1j.paint.BoundsSink;
import com.f1j.paint.DrawContext;
import com.f1j.paint.Point;
import com.f1j.paint.TextFormat;
import com.seldelor.util.FormatBuffer;

/**
 * The value axis of a band of an axis chart: the counterpart of AxisScaleLayout over a range of
 * values. The range runs from the smallest to the largest value of the band's series (stacked
 * series added up), with zero in it, widened to whole major units of 1, 2 or 5 times a power of
 * ten, about five to a plot; an axis model that is not scaled automatically gives them instead.
 * Its labels are the tick values.
 */
class ValueAxis extends ChartAxisBase
{
	double min, max = 1, major = 1;

	ValueAxis(AxisContext context)
	{
		super(context);
	}

	/**
	 * Work out the range and the major unit from the series' values.
	 */
	void scale()
	{
		if (!this.model.autoScale)
		{
			this.min = this.model.min;
			this.max = this.model.max;
			this.major = this.model.major;
		}
		else
		{
			double lo = 0, hi = 0;
			AxisModel axes = this.environment.getFontFamily();
			for (int i = 0; i < axes.getSeriesCount(); i++)
			{
				DataPointList points = axes.getSeries(i).getFormatting();
				for (int j = 0; j < points.count; j++)
				{
					double v = points.getPoint(j).getX();
					// an empty value (NaN) takes no part in the range
					if (v == v)
					{
						lo = Math.min(lo, v);
						hi = Math.max(hi, v);
					}
				}
			}
			if (hi == lo)
				hi = lo + 1;
			double raw = (hi - lo) / 5;
			double power = Math.pow(10, Math.floor(Math.log10(raw)));
			double f = raw / power;
			this.major = (f <= 1 ? 1 : f <= 2 ? 2 : f <= 5 ? 5 : 10) * power;
			this.min = Math.floor(lo / this.major) * this.major;
			this.max = Math.ceil(hi / this.major) * this.major;
		}
		AxisData data = this.dataSet;
		data.first = this.min;
		data.step = this.major;
		data.valueCount = (int) Math.round((this.max - this.min) / this.major);
		data.crossValue = Math.max(this.min, Math.min(0, this.max));
	}

	/**
	 * True when there is a range to draw.
	 */
	boolean isReady()
	{
		scale();
		return this.max > this.min;
	}

	/**
	 * Return the pixel of a value: along y up from the bottom of the plot for an axis that runs
	 * down it, along x from the left otherwise, the other way when reversed. An empty value (NaN)
	 * stands where the category axis crosses, so its bar has no length.
	 */
	int toPosition(double value, boolean exact)
	{
		if (value != value)
			value = this.dataSet.getCrossValue();
		double f = (value - this.min) / (this.max - this.min);
		if (this.horizontal)
		{
			int extent = this.bounds.bottom - this.bounds.top;
			return this.reversed ? this.bounds.top + (int) Math.round(f * extent) : this.bounds.bottom - (int) Math.round(f * extent);
		}
		int extent = this.bounds.right - this.bounds.left;
		return this.reversed ? this.bounds.right - (int) Math.round(f * extent) : this.bounds.left + (int) Math.round(f * extent);
	}

	/**
	 * Return the count of labels: one a major unit, both ends included.
	 */
	int getCount()
	{
		return this.dataSet.valueCount + 1;
	}

	/**
	 * Return the pixel where the category axis crosses.
	 */
	int getSize()
	{
		return toPosition(this.dataSet.getCrossValue(), true);
	}

	int indexToPosition(int index)
	{
		return toPosition(this.min + index * this.major, true);
	}

	int getStep(int index)
	{
		return indexToPosition(index);
	}

	public int getItemStride()
	{
		return 1;
	}

	boolean isSupported(short type)
	{
		return type != 6 && type != 7;
	}

	public String getLabel()
	{
		return this.environment.getLabel(20);
	}

	/**
	 * Lay out the ticks, gridlines and labels of the range.
	 */
	void paintContent(DrawContext g)
	{
		scale();
		setItemCount(this.visible && this.enabled ? getCount() : 0);
		updateOffsets(getCount(), 0);
		paintGridLines(g);
		paintSeries(g, true);
	}

	/**
	 * Return in size the room the labels take across the axis.
	 */
	void layoutItems(DrawContext g, Point size)
	{
		size.set(0, 0);
		if (!this.visible)
			return;
		if (this.enabled)
		{
			scale();
			setItemCount(getCount());
			TextFormat spec = this.model.getProperties().getTextAttributes();
			this.environment.applyFont(g, this.model.getProperties());
			for (int i = 0; i < this.count; i++)
				layoutItem(g, spec, getItem(i), i);
			getMaxItemSize(size);
			if (this.horizontal)
				size.x += this.environment.plotX;
			else
				size.y += this.environment.plotY;
		}
		if (this.horizontal)
			size.x += getLabelOffset(g, this.model.getLabelStyle());
		else
			size.y += getLabelOffset(g, this.model.getLabelStyle());
	}

	void layoutLabels(DrawContext g, TextFormat spec, boolean a)
	{
		layoutSeries(g, spec, a);
	}

	/**
	 * Size the box of the label of a tick to its text.
	 */
	void layoutItem(DrawContext g, TextFormat spec, BoundsSink box, int index)
	{
		FormatBuffer buffer = this.environment.getFormatBuffer();
		this.dataSet.formatLabel(index, buffer);
		box.width = 0;
		box.height = 0;
		g.formatText(buffer, box, spec, 32768);
	}
}
