package com.elrevia.chart;

import com.f1j.paint.BoundsSink;
import com.f1j.paint.DrawContext;

/**
 * Bubble series (type 9): a circle at each point, its x the point's category and its y the
 * value, its area in proportion to the point's size; the largest bubble of the chart is a
 * quarter of the plot's smaller side across.
 */
class BubbleSeries extends LineSeries
{
	BubbleSeries(ChartPainter painter)
	{
		super(painter);
	}

	public boolean supportsType(short type)
	{
		return type == 9;
	}

	public void paintOverlay(DrawContext g)
	{
		super.paintOverlay(g);
		double largest = 0;
		AxisModel axes = getChartData();
		for (int s = 0; s < axes.getSeriesCount(); s++)
		{
			DataPointList points = axes.getSeries(s).getFormatting();
			for (int i = 0; i < points.count; i++)
				largest = Math.max(largest, Math.abs(points.getPoint(i).getWeight()));
		}
		BoundsSink plot = getBounds();
		double diameter = Math.min(plot.width, plot.height) / 4.0;
		for (int i = 0; i < this.count; i++)
		{
			double size = Math.abs(getFormatting().getPoint(i).getWeight());
			int d = largest > 0 ? (int) Math.round(diameter * Math.sqrt(size / largest)) : 0;
			getMarkerBounds(i).setBounds(this.line.x[i] - d / 2, this.line.y[i] - d / 2, d, d);
		}
	}

	public void paintBackground(DrawContext g)
	{
		this.context.useLabelFill(g, this.model);
		this.context.useBorder(g, this.model.getStyle().getBorder(), ItemStyles.lineFor(getPosition()), 20);
		for (int i = 0; i < this.count; i++)
		{
			BoundsSink b = getMarkerBounds(i);
			g.fillOval(b.x, b.y, b.width, b.height);
			g.drawOval(b.x, b.y, b.width, b.height);
		}
	}

	public void visit(HitTest h)
	{
		for (int i = this.count; i-- > 0;)
		{
			BoundsSink b = getMarkerBounds(i);
			int dx = 2 * (h.x - b.x) - b.width, dy = 2 * (h.y - b.y) - b.height;
			if ((long) dx * dx + (long) dy * dy <= (long) b.width * b.width)
			{
				dispatchHit(h, getItemAt(i));
				return;
			}
		}
	}
}
