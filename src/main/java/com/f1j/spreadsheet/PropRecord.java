package com.f1j.spreadsheet;

import com.f1j.paint.Insets2;

/**
 * A drawing object as a pane lays it out: its box in pixels. The records of a pane are linked
 * through next.
 */
public class PropRecord
{
	public GRObject object;
	public PropRecord next;
	public Insets2 rect = new Insets2();

	PropRecord(GRObject object)
	{
		this.object = object;
	}

	public int getWidth()
	{
		return rect.right - rect.left;
	}

	public int getHeight()
	{
		return rect.bottom - rect.top;
	}

	/**
	* Return the box a press must fall in to hit the object: its box, two pixels wider each way.
	*/
	public Insets2 getHitRect()
	{
		return new Insets2(rect.left - 2, rect.top - 2, rect.right + 2, rect.bottom + 2);
	}
} // class PropRecord
