package com.elrevia.chart;

import com.f1j.paint.ItemStyle;

/**
 * A text of a chart, such as an axis title, with its look. A locked style stays as the user set
 * it when the text changes.
 */
public class ChartItem
{
	public ItemStyle style = new ItemStyle();
	boolean styleLocked;

	public boolean isStyleLocked()
	{
		return this.styleLocked;
	}
}
