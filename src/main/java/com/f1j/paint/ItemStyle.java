package com.f1j.paint;

/**
 * The look of a text of a chart: custom when the user set it, else kind tells which automatic
 * look it takes (2 the default one).
 */
public class ItemStyle
{
	private boolean custom;
	private int kind;

	public boolean isCustom()
	{
		return custom;
	}

	public void setCustom(boolean custom)
	{
		this.custom = custom;
	}

	public void setKind(int kind)
	{
		this.kind = kind;
	}
}
