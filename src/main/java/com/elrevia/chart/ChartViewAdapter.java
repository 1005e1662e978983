package com.elrevia.chart;

/**
 * A listener to a chart and its views, with empty methods to override: the chart changed, the
 * selection of a view changed, or a view changed the chart's look.
 */
public class ChartViewAdapter
{
	public void modified()
	{
	}

	public void selectionChanged(ChartEvent e)
	{
	}

	public void viewChanged(ChartEvent e)
	{
	}
}
