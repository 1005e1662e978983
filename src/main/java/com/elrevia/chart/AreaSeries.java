package com.elrevia.chart;

import com.f1j.paint.DrawContext;
import com.f1j.paint.PointArray;

/**
 * Area series (type 2): the area between the line through the points and the category axis, or
 * the series below when stacked.
 */
class AreaSeries extends LineSeries
{
	PointArray area = new PointArray();

	AreaSeries(ChartPainter painter)
	{
		super(painter);
	}

	public boolean supportsType(short type)
	{
		return type == 2;
	}

	/**
	 * Lay the line out, then close the area down to the axis (or the stacked series below).
	 */
	public void paintOverlay(DrawContext g)
	{
		super.paintOverlay(g);
		this.area.copyFrom(this.line);
		ChartAxisBase values = getChartModel().getSeriesInfo(this.model);
		AreaSeries below = stackedBelow();
		for (int i = this.count; i-- > 0;)
			this.area.addPoint(this.line.x[i], below != null && i < below.line.count ? below.line.y[i] : values.getSize());
	}

	/**
	 * Return the stacked area series drawn just before this one, or null.
	 */
	private AreaSeries stackedBelow()
	{
		if (!((SeriesModel) this.model).stacked)
			return null;
		ChartGroup group = getChart();
		for (int i = getPosition(); i-- > 0;)
		{
			ChartNode node = group.getItem(i);
			if (node instanceof AreaSeries && ((SeriesModel) node.model).stacked)
				return (AreaSeries) node;
		}
		return null;
	}

	public void paintBackground(DrawContext g)
	{
		this.context.useLabelFill(g, this.model);
		this.context.useBorder(g, this.model.getStyle().getBorder(), ItemStyles.lineFor(getPosition()), 20);
		ChartPainter.drawShiftedPolygon(g, this.area);
	}

	public void visit(HitTest h)
	{
		if (this.area.contains(h.x, h.y))
			dispatchHit(h, getItemAt(0));
	}
}
