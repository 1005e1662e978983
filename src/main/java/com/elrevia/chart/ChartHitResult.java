package com.elrevia.chart;

/**
 * Moves a part of a chart (title, legend, plot, data label) by a drag: the part follows the
 * pointer and, on release, stores where it was put in its layout spec and the chart is drawn
 * again.
 */
class ChartHitResult implements HitResult
{
	private ChartElement2 element;
	private HitQuery query;
	private int lastX, lastY;

	ChartHitResult(ChartElement2 element, HitQuery query)
	{
		this.element = element;
		this.query = query;
	}

	public void beginDrag(int x, int y)
	{
		this.lastX = x;
		this.lastY = y;
		this.element.setHovered(true);
	}

	public void onDrag(int x, int y)
	{
		this.element.translate(x - this.lastX, y - this.lastY);
		this.lastX = x;
		this.lastY = y;
	}

	public void onRelease()
	{
		this.element.layoutElement();
		this.element.setHovered(false);
		if (this.query.getView() != null)
			this.query.getView().repaintAll();
	}

	public ChartElement getOwner()
	{
		return this.element;
	}
}
