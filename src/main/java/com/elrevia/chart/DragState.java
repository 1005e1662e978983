package com.elrevia.chart;

import com.f1j.paint.BoundsSink;
import com.f1j.paint.DrawContext;
import com.seldelor.util.Group;

/**
 * The view that shows a chart: it holds the graphics a drag draws on and the hit test that holds
 * the selection, and repaints the chart or a part of it. This base repaints by drawing the chart
 * again on its graphics; a view on a screen overrides the repaints to ask its window for them.
 */
public class DragState
{
	/**
	 * The graphics of the view, or null while it is not shown.
	 */
	public DrawContext graphics;
	private ChartPainter painter;
	private Group group;
	private HitTest hitTest;
	private int dirtyFlags;
	private ChartController controller = new ChartController();
	private ChartViewAdapter listener;

	public DragState(Group group)
	{
		this.group = group;
	}

	public void setPainter(ChartPainter painter)
	{
		this.painter = painter;
	}

	/**
	 * Draw a chart on the graphics of a paint, with the view's selection, through the painter
	 * whose host is this view. The painter is kept, with its layout and the parts the selection
	 * holds, until the chart, its size or its parts (the dirty flags) change.
	 */
	public void paint(SheetModel model, DrawContext dc, int width, int height)
	{
		if (this.painter == null || this.painter.getModel() != model || this.dirtyFlags != 0
			|| this.painter.width != width || this.painter.height != height)
		{
			this.painter = new ChartPainter(model, this);
			this.painter.setBounds(0, 0, width, height);
			this.dirtyFlags = 0;
		}
		this.painter.render(dc, this.hitTest);
	}

	public Group getGroup()
	{
		return this.group;
	}

	/**
	 * Return the hit test that holds the selection of the view.
	 */
	public HitTest getHitTest()
	{
		return this.hitTest;
	}

	/**
	 * Note what must be redone before the next repaint (4: the chart's parts).
	 */
	public void markDirty(int flags)
	{
		this.dirtyFlags |= flags;
	}

	public int getDirtyFlags()
	{
		return this.dirtyFlags;
	}

	public boolean isActive()
	{
		return this.graphics != null;
	}

	public void repaintAll()
	{
		if (this.graphics != null && this.painter != null)
			paint(this.painter.getModel(), this.graphics, this.painter.width, this.painter.height);
	}

	/**
	 * Repaint the part of the chart in a box; this base draws the whole chart clipped to it.
	 */
	public void repaint(BoundsSink box)
	{
		if (this.graphics != null)
		{
			this.graphics.pushClip();
			this.graphics.clip(box);
			repaintAll();
			this.graphics.popClip();
		}
	}

	/**
	 * Show what has been drawn; this base draws straight on its graphics, so there is nothing to
	 * do.
	 */
	public void flush()
	{
	}

	/**
	 * Return what says how the view takes the mouse.
	 */
	public ChartController getController()
	{
		return this.controller;
	}

	/**
	 * Set the listener that the view tells when its selection changes.
	 */
	public void setChartListener(ChartViewAdapter listener)
	{
		this.listener = listener;
	}

	/**
	 * Select the part of the chart under a point, tell the listener and repaint.
	 */
	public void select(int x, int y)
	{
		HitTest hit = new HitTest(x, y);
		this.painter.render(null, hit);
		hit.setSelection(hit.getResult());
		this.hitTest = hit;
		if (this.listener != null)
			this.listener.selectionChanged(new ChartEvent(this));
		repaintAll();
	}
}
