/*
 * Exposes the drawable point renderers of one ChartNode as a chart element of its own. setNode
 * must come first, since most members read the node. collectVisible builds the list that paint and
 * getChildBounds read, range requests go to the node, and format and source go to the series
 * style.
 */
package com.elrevia.chart;

import com.f1j.paint.BoundsSink;
import com.f1j.paint.PaintState;
import com.seldelor.util.F1Exception;
import com.seldelor.util.Format;
import com.seldelor.util.LockableBase;

/**
 * 
 * This class is a proxy holding the visible point renderers of a ChartNode.
 * 
 */

class ChartNodeProxy extends LockableBase implements ChartElement
{
	ChartNode node;

	public HitResult hitTest(HitQuery q)
	{
		return null;
	}

	public void fillRange(int[] ranges)
	{
		this.node.fillRange(ranges);
	}

	BoundsSink getChildBounds(int index)
	{
		return index >= this.count ? null : (BoundsSink) this.items[index];
	}

	public Format getFormat()
	{
		return this.node.model.getStyle().getFormat();
	}

	public Object getSource()
	{
		return this.node.model.getStyle();
	}

	public String getLabel()
	{
		return null;
	}

	public short getKind()
	{
		return 10;
	}

	public void paint(PaintState state)
	{
		int x = this.count;

		while (x-- > 0)
			HitTest.paintBounds(state, getChildBounds(x));
	}

	/**
	 * Collect the visible renderers of the node, in the node's order
	 */

	void collectVisible()
	{
		// Sizing to the drawable count first lets the loop fill slots 0 upward in node order; with
		// three renderers of which 0 and 2 are drawable, the list becomes [r0, r2].
		resize(this.node.countVisible(), true);

		int count = 0;
		int size = this.node.count;

		for (int i = 0; i < size; i++)
		{
			ChartPoint point = this.node.getRenderer(i);

			if (point.isDrawable())
				this.items[count++] = point;
		}
	}

	public boolean isPlaceholder()
	{
		return false;
	}

	public boolean hasChildren()
	{
		// Counts afresh on each call, so the answer reflects the renderers now rather than the
		// list last built by collectVisible.
		return this.node.countVisible() > 0 ? true : false;
	}

	void setNode(ChartNode node)
	{
		this.node = node;
	}

	public void setFormat(Format format) throws F1Exception
	{
		this.node.model.getStyle().setFormat(format);
	}
}
