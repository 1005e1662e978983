package com.elrevia.chart;

import com.f1j.paint.BoundsSink;

/**
 * The axes of one band of an axis chart, which each axis asks about the others: the category
 * axis (mainAxis) crosses the value axis (trailing); the secondary value axis (leading) is shown
 * only when its model says so.
 */
class AxisContext extends BoundsSink
{
	ChartPainter environment;
	ChartAxisBase leading, trailing, mainAxis;

	AxisContext(ChartPainter environment)
	{
		this.environment = environment;
	}

	/**
	 * True for the axis whose showing depends on the axis it crosses: the secondary one.
	 */
	boolean hasLinked(ChartAxisBase axis)
	{
		return axis == this.leading;
	}

	boolean isPrimaryAxis(ChartAxisBase axis)
	{
		return axis != this.leading;
	}

	/**
	 * Return the axis that an axis crosses.
	 */
	ChartAxisBase getParentOf(ChartAxisBase axis)
	{
		return axis == this.mainAxis ? this.trailing : this.mainAxis;
	}

	ChartSeriesGroup getSeriesGroup()
	{
		return (ChartSeriesGroup) this.environment.getPlotRenderer();
	}

	boolean isReversedFor(ChartAxisBase axis)
	{
		return axis.model.reversed;
	}
}
