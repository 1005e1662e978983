package com.elrevia.chart;

import com.f1j.paint.BoundsSink;
import com.f1j.paint.DrawContext;
import com.f1j.paint.TextFormat;
import com.seldelor.util.F1Exception;
import com.seldelor.util.Format;

/**
 * The data label of a point: its text box, its default place (the box's centre for a pie label),
 * the point it belongs to and the leader line from the box to that point. Subclasses place it
 * around a pie slice or beside a bar and keep where the user moved it.
 */
class ChartPoint extends ChartElement2
{
	int defaultX, defaultY;
	int anchorX, anchorY;
	ChartSlot leaderLine = new ChartSlot();
	TextFormat textFormat;
	private DataPoint point;
	private ChartStyle style;
	private boolean dirty = true;
	private boolean placed;

	ChartPoint()
	{
		super(null);
	}

	ChartPoint(ChartPainter chart, DataPoint point)
	{
		super(chart);
		this.point = point;
	}

	/**
	 * Return the series node the point belongs to.
	 */
	ChartNode getView()
	{
		return this.point.parent;
	}

	/**
	 * Return the place the label is set to (1 outside end, 2 inside end, 3 centre, 4 inside
	 * base).
	 */
	int getLayoutPosition()
	{
		return this.style.labelPosition;
	}

	/**
	 * True when a place is set for the label, false when it stays where the user moved it.
	 */
	boolean hasLayoutPosition()
	{
		return this.style.positionSet;
	}

	/**
	 * True when the label has a leader line: a pie label (one that can be rotated) whose style
	 * asks for it, in a chart that shows leader lines.
	 */
	boolean hasLeaderLine()
	{
		return supportsRotation() && this.style.leaderLines && this.chart.getFontFamily().getBorder().isEnabled();
	}

	/**
	 * Size the box to the label text.
	 */
	void measure(DrawContext dc)
	{
		paintScaled(dc, 50, 50);
	}

	/**
	 * Set the point the label belongs to; the leader line runs from the nearest point of the box
	 * to its end (the first point set), or shrinks to that end when the box reaches it.
	 */
	void setPosition(int x, int y)
	{
		this.anchorX = x;
		this.anchorY = y;
		if (!this.placed)
		{
			this.leaderLine.set(x, y, x, y);
			this.placed = true;
		}
		if (hasLeaderLine())
		{
			int ex = this.leaderLine.right;
			int ey = this.leaderLine.bottom;
			int sx = Math.max(this.x, Math.min(ex, this.x + this.width));
			int sy = Math.max(this.y, Math.min(ey, this.y + this.height));
			this.leaderLine.set(sx, sy, ex, ey);
		}
	}

	void layout(DrawContext dc)
	{
		measure(dc);
		this.dirty = false;
	}

	boolean isDirty()
	{
		return this.dirty;
	}

	/**
	 * Return the leader line of a shown label, or null.
	 */
	ChartSlot getSlot()
	{
		return isDrawable() ? this.leaderLine : null;
	}

	void attach(DataPoint point, ChartStyle style)
	{
		this.point = point;
		this.style = style;
		this.dirty = true;
	}

	/**
	 * Take the look of the point's label; strict keeps the text format the label has.
	 */
	void bind(ChartStyle style, boolean strict)
	{
		this.style = style;
		if (!strict || this.textFormat == null)
			this.textFormat = style.getTextAttributes();
		this.dirty = true;
	}

	/**
	 * Move the label from its default place by its stored offset.
	 */
	void applyOffset()
	{
	}

	boolean supportsRotation()
	{
		return false;
	}

	void updateBounds()
	{
		applyOffset();
	}

	boolean isDrawable()
	{
		return this.style != null && this.style.hasLabel();
	}

	Axis getStyle()
	{
		return this.style;
	}

	PropertyModel getAttributes()
	{
		return this.style;
	}

	LayoutOffset getLayoutSpec()
	{
		return this.style.getLayout();
	}

	public Format getFormat()
	{
		return this.style.getFormat();
	}

	public Object getSource()
	{
		return this.style;
	}

	public String getLabel()
	{
		return this.point.getLabel();
	}

	public short getKind()
	{
		return 12;
	}

	public boolean isPlaceholder()
	{
		return false;
	}

	public void setFormat(Format format) throws F1Exception
	{
		this.style.setFormat(format);
	}
}
