package com.elrevia.chart;

/**
 * A part of a chart that a user can format, with the item that holds its look.
 */
public class ChartObject
{
	public ChartItem item = new ChartItem();

	/**
	 * True when the part has a look of its own.
	 */
	public boolean hasStyle()
	{
		return this.item.style.isCustom();
	}
}
