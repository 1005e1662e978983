package com.elrevia.chart;

/**
 * How a chart view takes the mouse: mode 0 leaves the chart alone (the sheet handles the mouse),
 * mode 1 lets the user select and drag the chart's parts.
 */
public class ChartController
{
	private short mode;

	public short getMode()
	{
		return this.mode;
	}

	public void setMode(short mode)
	{
		this.mode = mode;
	}
}
