package com.elrevia.chart;

import com.f1j.paint.BoundsSink;
import com.f1j.paint.DrawContext;
import com.f1j.paint.PaintState;
import com.f1j.paint.PointArray;
import com.seldelor.util.LockableBase;

/**
 * Line series (types 1 and 8): a line through the points, each at its category across and its
 * value up, with a marker at each point (type 8, or a marker shape set on the series).
 */
class LineSeries extends ChartBarSeriesBase
{
	PointArray line = new PointArray();
	LockableBase markers = new LockableBase();

	LineSeries(ChartPainter painter)
	{
		super(painter);
	}

	public boolean supportsType(short type)
	{
		return type == 1 || type == 8;
	}

	public void setModel(ChartModel2 model)
	{
		super.setModel(model);
		ensureBoundsCapacity(this.markers, this.count);
	}

	/**
	 * Return the pixel of the point at an index: x at its category, y at its value.
	 */
	int pointX(int index)
	{
		return getChartModel().getScale(this.model).scaleToPixel(getFormatting().getPoint(index).getY());
	}

	int pointY(int index)
	{
		return getChartModel().getSeriesInfo(this.model).toPosition(getFormatting().getPoint(index).getX(), false);
	}

	BoundsSink getMarkerBounds(int index)
	{
		return (BoundsSink) this.markers.get(index);
	}

	/**
	 * Lay the line and the markers out.
	 */
	public void paintOverlay(DrawContext g)
	{
		this.line.count = 0;
		ItemBrush brush = ((SeriesModel) this.model).brush;
		for (int i = 0; i < this.count; i++)
		{
			int x = pointX(i);
			int y = pointY(i);
			this.line.addPoint(x, y);
			ChartPainter.markerBounds(g, x, y, -1, brush, getMarkerBounds(i), getPosition());
			((OutsideLabelLayout) getRenderer(i)).layoutLabel(g, getMarkerBounds(i), false);
		}
	}

	/**
	 * A point's label goes beside its marker, as a bar's goes beside the bar.
	 */
	ChartPoint newRenderer(DataPoint point)
	{
		return new OutsideLabelLayout(this.context, point);
	}

	boolean hasMarkers()
	{
		ItemBrush brush = ((SeriesModel) this.model).brush;
		return this.model.getKind() == 8 || !brush.automatic && brush.shape != 0;
	}

	public void paintBackground(DrawContext g)
	{
		this.context.useBorder(g, this.model.getStyle().getBorder(), ItemStyles.lineFor(getPosition()), 20);
		g.drawPolyline(this.line.x, this.line.y, this.line.count);
		if (hasMarkers())
			for (int i = 0; i < this.count; i++)
				this.context.drawMarker(g, ((SeriesModel) this.model).brush, getMarkerBounds(i), getPosition());
	}

	public void visit(HitTest h)
	{
		for (int i = 0; i < this.count; i++)
		{
			BoundsSink b = getMarkerBounds(i);
			if (Math.abs(h.x - this.line.x[i]) <= Math.max(3, b.halfWidth()) && Math.abs(h.y - this.line.y[i]) <= Math.max(3, b.halfHeight()))
			{
				dispatchHit(h, getItemAt(i));
				return;
			}
		}
	}

	public PointArray createDataRecord(int index)
	{
		return getMarkerBounds(index).getPoints();
	}

	public void paint(PaintState state)
	{
		for (int i = 0; i < this.count; i++)
			HitTest.addHandle(state, this.line.x[i], this.line.y[i]);
	}

	public void paintItem(PaintState state, int index)
	{
		HitTest.paintBounds(state, getMarkerBounds(index));
	}
}
