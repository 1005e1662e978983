/*
 * Stands for one data point's label in part queries and reports kind 12. Hit testing and painting
 * go to the point's renderer. Range, label and format go to the point and its value's style.
 */
package com.elrevia.chart;

import com.f1j.paint.PaintState;
import com.seldelor.util.F1Exception;
import com.seldelor.util.Format;

/**
 * The data label of one point of a series, as a part a query finds (kind 12): target is the
 * point's renderer.
 */
class PointProxy implements ChartElement
{
	ChartPoint target;
	private DataPoint point;

	/**
	 * Both fields are null until this runs, so every other method needs it first.
	 */
	void attach(ChartNode node, int index)
	{
		this.point = node.getItemAt(index);
		this.target = this.point.renderer;
	}

	public HitResult hitTest(HitQuery query)
	{
		return this.target.hitTest(query);
	}

	public void fillRange(int[] ranges)
	{
		this.point.fillRange(ranges);
	}

	public Object getSource()
	{
		return this.point.value.getStyle();
	}

	public String getLabel()
	{
		return this.point.getLabel();
	}

	public short getKind()
	{
		return 12;
	}

	public void paint(PaintState state)
	{
		this.target.paint(state);
	}

	public boolean isPlaceholder()
	{
		return false;
	}

	public boolean hasChildren()
	{
		return false;
	}

	public Format getFormat()
	{
		return this.point.value.getStyle().getFormat();
	}

	public void setFormat(Format format) throws F1Exception
	{
		this.point.value.getStyle().setFormat(format);
	}
}
