package com.elrevia.chart;

import com.f1j.paint.DrawContext;

/**
 * Lends the draw context of the chart's view to a part that must lay itself out outside a paint.
 */
public class GraphicsHolder
{
	public DrawContext drawContext;
	private boolean busy;

	/**
	 * Take the context; false when there is none or it is already lent.
	 */
	public boolean acquire()
	{
		if (this.busy || this.drawContext == null)
			return false;
		this.busy = true;
		return true;
	}

	public void release()
	{
		this.busy = false;
	}
}
