package com.elrevia.chart;

import com.f1j.paint.BoundsSink;
import com.f1j.paint.Point;

/**
 * Where the user put a part: its box in 1/4000 of the plot area, and an offset from the part's
 * default place (for a title in 1/4000 of the plot area, for a pie label degrees around the pie
 * and 1/1000 of its width out along the radius, for a bar label 1/1000 of the bar).
 */
public class LayoutOffset extends BoundsSink
{
	private Point offset = new Point();
	private boolean hovered;
	private boolean resized;

	public Point getOffset()
	{
		return this.offset;
	}

	/**
	 * True while the part is in its default place: not moved by a drag.
	 */
	public boolean isDefault()
	{
		return !this.hovered;
	}

	/**
	 * True when the part keeps no offset from its default place.
	 */
	public boolean isNone()
	{
		return this.offset.x == 0 && this.offset.y == 0 && !this.hovered;
	}

	/**
	 * True while the part takes the size its content needs: until the user resizes it.
	 */
	public boolean isFixed()
	{
		return !this.resized;
	}

	/**
	 * Mark the part as being moved by a drag, or no longer.
	 */
	public void setHovered(boolean hovered)
	{
		this.hovered = hovered;
	}

	public void setResized(boolean resized)
	{
		this.resized = resized;
	}

	void copyFrom(LayoutOffset src)
	{
		super.copyFrom(src);
		this.offset.x = src.offset.x;
		this.offset.y = src.offset.y;
	}
}
