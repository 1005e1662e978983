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
	 * Take the band less nothing as the plot area: the room of the axes' labels is already cut
	 * from the plot (paintWith). The category axis gives the range the bands share.
	 */
	void layoutBounds(DrawContext dc)
	{
		this.bounds.copyFrom(this);
		setAxisBounds();
		getSeriesGroup().extendRange(this.mainAxis);
	}

	/**
	 * Put the plot area at the range the bands share: across when the bands are stacked down,
	 * down when they stand side by side.
	 */
	void layoutAt(int plotStart, int plotEnd)
	{
		if (this.environment.getPlotRenderer().hasLayout())
		{
			this.bounds.x = plotStart;
			this.bounds.width = plotEnd - plotStart;
		}
		else
		{
			this.bounds.y = plotStart;
			this.bounds.height = plotEnd - plotStart;
		}
		setAxisBounds();
	}

	/**
	 * Each axis lies on an edge of the plot area: an axis that runs down it (horizontal, its labels
	 * beside it) on the left edge, one that runs across on the bottom edge.
	 */
	private void setAxisBounds()
	{
		ChartAxisBase[] axes = {this.mainAxis, this.trailing, this.leading};
		BoundsSink b = this.bounds;
		for (int i = 0; i < axes.length; i++)
		{
			if (axes[i].horizontal)
				axes[i].bounds.set(b.x, b.y, b.x, b.y + b.height);
			else
				axes[i].bounds.set(b.x, b.y + b.height, b.x + b.width, b.y + b.height);
		}
	}

	/**
	 * Add the room the axes' labels take around the plot to the insets: an axis down the plot
	 * takes it on the left, one across at the bottom. The labels are laid out on the plot as it is.
	 */
	void paintWith(DrawContext dc, Insets2 insets)
	{
		this.bounds.copyFrom(getSeriesGroup());
		setAxisBounds();
		this.mainAxis.paintGroup(dc);
		ChartAxisBase[] axes = {this.mainAxis, this.trailing};
		for (int i = 0; i < axes.length; i++)
		{
			axes[i].layoutItems(dc, this.size);
			insets.left = Math.max(insets.left, this.size.x);
			insets.bottom = Math.max(insets.bottom, this.size.y);
		}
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
		ChartAxisBase[] axes = {this.mainAxis, this.trailing};
		for (int i = 0; i < axes.length; i++)
		{
			if (dc != null && axes[i].visible)
			{
				dc.setCursor(axes[i].model.getBorder());
				Rect b = axes[i].bounds;
				dc.drawLine(b.left, b.top, b.right, b.bottom);
				dc.saveState();
			}
			axes[i].paintOrHit(dc, t);
			if (dc != null && axes[i].visible)
				dc.restoreState();
		}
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
