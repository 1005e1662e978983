package com.elrevia.chart;

/**
 * A line drawn over a series from one point to another (a trend or high-low line): its points,
 * whether it is drawn through the stacked values, and its line.
 */
public class Marker extends ChartLayout
{
	private int startIndex, endIndex;
	private boolean stacked;
	private DataPointList points = new DataPointList();
	private int autoColor;

	public Marker(int startIndex, int endIndex, boolean stacked, int autoColor)
	{
		super(true);
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.stacked = stacked;
		this.autoColor = autoColor;
	}

	public int getStartIndex()
	{
		return this.startIndex;
	}

	public int getEndIndex()
	{
		return this.endIndex;
	}

	public boolean isStacked()
	{
		return this.stacked;
	}

	/**
	 * Return the points of the line (y the category position, weight the value); a stacked line
	 * asks for as many as it has categories, up to 20.
	 */
	public DataPointList getPoints(int count)
	{
		return this.points;
	}

	public int getAutoColor()
	{
		return this.autoColor;
	}

	public int getAutoWeight()
	{
		return 0;
	}
}
