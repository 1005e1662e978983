package com.elrevia.chart;

import com.f1j.paint.BoundsSink;
import com.f1j.paint.DrawContext;
import com.f1j.paint.Insets2;
import com.f1j.paint.Point;
import com.f1j.paint.Rect;

/**
 * One value-axis band of an axis chart: its rectangle, the plot area inside its axes (bounds),
 * and the axes: the category axis (mainAxis), the value axis (trailing) and the secondary value
 * axis (leading). It lays the axes out and draws them in three layers: gridlines behind the
 * series, axis lines and ticks over them, labels and titles on top.
 */
class ChartSubGroup extends AxisContext
{
	BoundsSink bounds = new BoundsSink();
	private boolean visible;
	private Point size = new Point();

	ChartSubGroup(ChartPainter painter)
	{
		super(painter);
		this.mainAxis = new AxisScaleLayout(this);
		this.trailing = new ValueAxis(this);
		this.leading = new ValueAxis(this);
	}

	/**
	 * Add the boxes of the axes' labels to a box.
	 */
	void expandTo(BoundsSink box)
	{
		this.mainAxis.collectItems(box);
		this.trailing.collectItems(box);
		this.leading.collectItems(box);
	}

	/**
	 * Show the band's own frame, which parts it from the other bands.
	 */
	void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	/**
	 * Take the value axis model of the band; the category axis is the chart's.
	 */
	void setLayout(ChartSpec spec)
	{
		this.mainAxis.bindModel(this.environment.getFontFamily().categoryAxis);
		this.trailing.bindModel(spec);
		this.leading.bindModel(spec);
		this.mainAxis.updateFlags();
		this.trailing.updateFlags();
		this.leading.updateFlags();
	}

	boolean isReady()
	{
		return ((ValueAxis) this.trailing).isReady();
	}

	/**
	 * Lay out the axes' ticks, gridlines and labels.
	 */
	void paint(DrawContext dc)
	{
		ChartAxisBase[] axes = {this.mainAxis, this.trailing, this.leading};
		for (int i = 0; i < axes.length; i++)
		{
			axes[i].paintGroup(dc);
			axes[i].paintTicks(dc);
			axes[i].painter.layoutCenter(dc);
		}
	}

	/**
	 * Find the plot area: the band less the room the labels of the value axis (across) and of the
	 * category axis (down) take.
	 */
	void layoutBounds(DrawContext dc)
	{
		this.bounds.copyFrom(this);
		this.trailing.layoutItems(dc, this.size);
		this.bounds.moveLeft(this.size.x);
		this.bounds.moveTop(this.size.y);
		this.mainAxis.layoutItems(dc, this.size);
		this.bounds.height -= this.size.y;
		this.bounds.width -= this.size.x;
		setAxisBounds();
	}

	/**
	 * Share the plot range across the bands: the plot runs from plotStart to plotEnd along the
	 * bands.
	 */
	void layoutAt(int plotStart, int plotEnd)
	{
		if (this.environment.getPlotRenderer().hasLayout())
		{
			this.bounds.width = this.bounds.x + this.bounds.width - plotStart;
			this.bounds.x = plotStart;
			this.bounds.width = Math.min(this.bounds.width, plotEnd - plotStart);
		}
		else
		{
			this.bounds.height = this.bounds.y + this.bounds.height - plotStart;
			this.bounds.y = plotStart;
			this.bounds.height = Math.min(this.bounds.height, plotEnd - plotStart);
		}
		setAxisBounds();
		getSeriesGroup().extendRange(this.trailing);
	}

	private void setAxisBounds()
	{
		Rect[] rects = {this.mainAxis.bounds, this.trailing.bounds, this.leading.bounds};
		for (int i = 0; i < rects.length; i++)
			rects[i].set(this.bounds.x, this.bounds.y, this.bounds.x + this.bounds.width, this.bounds.y + this.bounds.height);
	}

	/**
	 * Add the room the axes take around the plot to the insets.
	 */
	void paintWith(DrawContext dc, Insets2 insets)
	{
		this.trailing.layoutItems(dc, this.size);
		insets.left = Math.max(insets.left, this.size.x);
		this.mainAxis.layoutItems(dc, this.size);
		insets.bottom = Math.max(insets.bottom, this.size.y);
	}

	/**
	 * Gridlines, behind the series.
	 */
	void processBackLayer(DrawContext dc, HitTest t)
	{
		if (dc != null && this.visible)
			dc.outlineRect(this);
		this.mainAxis.paintAnnotations(dc, t);
		this.trailing.paintAnnotations(dc, t);
	}

	/**
	 * Axis lines and tick marks.
	 */
	void processMidLayer(DrawContext dc, HitTest t)
	{
		if (dc != null)
			dc.saveState();
		this.mainAxis.paintOrHit(dc, t);
		this.trailing.paintOrHit(dc, t);
		if (dc != null)
			dc.restoreState();
	}

	/**
	 * Labels and axis titles.
	 */
	void processTopLayer(DrawContext dc, HitTest t)
	{
		this.mainAxis.paintWithHit(dc, t);
		this.trailing.paintWithHit(dc, t);
	}
}
