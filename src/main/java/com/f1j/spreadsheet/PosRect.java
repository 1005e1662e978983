package com.f1j.spreadsheet;

/**
 * A box in columns and rows, each edge a cell number plus a fraction of that cell, as a drawing
 * context converts it from and to pixels.
 */
public class PosRect
{
	double x1, y1, x2, y2;

	public void set(double x1, double y1, double x2, double y2)
	{
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	public GRObjectPos toPos()
	{
		return new GRObjectPos(x1, y1, x2, y2);
	}
} // class PosRect
