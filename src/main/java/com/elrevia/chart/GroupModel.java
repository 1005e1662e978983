package com.elrevia.chart;

/**
 * The chart's title: its text, look and place, shown when enabled.
 */
public class GroupModel extends PropertyModel
{
	boolean enabled;

	public boolean isEnabled()
	{
		return this.enabled;
	}

	void copyFrom(GroupModel src)
	{
		super.copyFrom(src);
		this.enabled = src.enabled;
	}
}
