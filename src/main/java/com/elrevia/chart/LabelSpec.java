package com.elrevia.chart;

/**
 * The tick marks of an axis, or the place of its labels: their length in twips and where they
 * go (0 none, 1 inside, 2 outside, 3 across the axis), shown when active.
 */
public class LabelSpec
{
	short mode;
	int size;

	LabelSpec(int mode, int size)
	{
		this.mode = (short) mode;
		this.size = size;
	}

	public int getSize()
	{
		return this.size;
	}

	public short getMode()
	{
		return this.mode;
	}

	public boolean isActive()
	{
		return this.mode != 0;
	}
}
