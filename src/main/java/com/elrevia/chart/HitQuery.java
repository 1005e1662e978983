package com.elrevia.chart;

/**
 * What a drag handler needs from the view that starts it: the chart's painter and the view.
 */
public class HitQuery
{
	private ChartPainter painter;
	private DragState view;

	public HitQuery(ChartPainter painter, DragState view)
	{
		this.painter = painter;
		this.view = view;
	}

	public ChartPainter getPainter()
	{
		return this.painter;
	}

	public DragState getView()
	{
		return this.view;
	}
}
