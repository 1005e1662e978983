package com.elrevia.chart;

import com.f1j.awt.AwtFactory;
import com.f1j.mvc.Adapter;
import com.f1j.paint.BoundsSink;
import com.f1j.paint.DrawContext;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Prints a chart: draws it on the graphics of a printer page, the target.
 */
public class ChartPrinter
{
	private ChartEngine engine;
	private Adapter adapter;
	private Object target;

	public ChartPrinter(ChartEngine engine, Adapter adapter, Object target)
	{
		this.engine = engine;
		this.adapter = adapter;
		this.target = target;
	}

	/**
	 * Draw the chart: with onPage over the page's printable area (the clip of the graphics),
	 * else at the chart's own size from the top left of the page.
	 * @param printing whether the context draws for a printer, which has no screen to match
	 */
	public void print(boolean onPage, boolean printing)
	{
		Graphics g = (Graphics) this.target;
		DrawContext dc = AwtFactory.getInstance().acquireContext(null, g, this.adapter, printing, this.adapter.getGroup());
		try
		{
			ChartPainter painter = new ChartPainter(this.engine);
			Rectangle page = g.getClipBounds();
			if (onPage && page != null)
				painter.setBounds(page.x, page.y, page.width, page.height);
			else
			{
				BoundsSink size = this.engine.getBounds();
				painter.setBounds(0, 0, dc.toPixelsX(size.width), dc.toPixelsY(size.height));
			}
			painter.draw(dc);
		}
		finally
		{
			AwtFactory.getInstance().releaseContext(dc);
		}
	}
}
