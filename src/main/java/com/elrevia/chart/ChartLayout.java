package com.elrevia.chart;

import com.f1j.paint.CellCursor;
import com.seldelor.util.F1Exception;
import com.seldelor.util.Format;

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

	/**
	 * Return the line the lines are drawn with.
	 */
	public CellCursor getFrame()
	{
		return getBorder();
	}
}
