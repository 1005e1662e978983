package com.elrevia.chart;

import java.util.EventObject;

/**
 * A chart event with its source object.
 * 
 */

public class ChartEvent extends EventObject
{
	/**
	 * What the event asks for: bits 0 to 5 lay out the plot anew, the whole chart, the plot, a
	 * series, a data point or the legend; bits 8 to 13 repaint the chart, the legend, the plot, a
	 * series, a data point or the title.
	 */
	public static final int INIT_PLOT_LAYOUT = 1, LAYOUT_CHART = 2, LAYOUT_PLOT = 4,
		LAYOUT_SERIES = 8, LAYOUT_DATA_POINT = 16, LAYOUT_LEGEND = 32, REPAINT_CHART = 256,
		REPAINT_LEGEND = 512, REPAINT_PLOT = 1024, REPAINT_SERIES = 2048,
		REPAINT_DATA_POINT = 4096, REPAINT_TITLE = 8192;

	private int flags;

	/**
	 * The constructor is package-private, so events are created from this package.
	 */
	ChartEvent(Object target)
	{
		super(target);
	}

	ChartEvent(Object target, int flags)
	{
		super(target);
		this.flags = flags;
	}

	private boolean has(int flag)
	{
		return (this.flags & flag) != 0;
	}

	public boolean isInitPlotLayout()
	{
		return has(INIT_PLOT_LAYOUT);
	}

	public boolean isLayoutChart()
	{
		return has(LAYOUT_CHART);
	}

	public boolean isLayoutPlot()
	{
		return has(LAYOUT_PLOT);
	}

	public boolean isLayoutSeries()
	{
		return has(LAYOUT_SERIES);
	}

	public boolean isLayoutDataPoint()
	{
		return has(LAYOUT_DATA_POINT);
	}

	public boolean isLayoutLegend()
	{
		return has(LAYOUT_LEGEND);
	}

	public boolean isRepaintChart()
	{
		return has(REPAINT_CHART);
	}

	public boolean isRepaintLegend()
	{
		return has(REPAINT_LEGEND);
	}

	public boolean isRepaintPlot()
	{
		return has(REPAINT_PLOT);
	}

	public boolean isRepaintSeries()
	{
		return has(REPAINT_SERIES);
	}

	public boolean isRepaintDataPoint()
	{
		return has(REPAINT_DATA_POINT);
	}

	public boolean isRepaintTitle()
	{
		return has(REPAINT_TITLE);
	}
}
