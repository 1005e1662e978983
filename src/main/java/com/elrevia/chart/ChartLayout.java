package com.elrevia.chart;

/**
 * The lines of a kind drawn over a plot (leader lines, connectors, gridlines, series lines): shown
 * when enabled, in the line of its frame.
 */
public class ChartLayout extends Axis
{
	boolean enabled;

	public ChartLayout(boolean enabled)
	{
		this.enabled = enabled;
	}

	public boolean isEnabled()
	{
		return this.enabled;
	}
}
