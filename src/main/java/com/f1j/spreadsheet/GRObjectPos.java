package com.f1j.spreadsheet;

/**
 * The place of a drawing object in columns and rows: x1, y1 is the top left corner and x2, y2
 * the bottom right one, each a cell number plus a fraction of that cell.
 */
public class GRObjectPos
{
	private double x1, y1, x2, y2;

	public GRObjectPos(double x1, double y1, double x2, double y2)
	{
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	public double getX1()
	{
		return x1;
	}

	public double getY1()
	{
		return y1;
	}

	public double getX2()
	{
		return x2;
	}

	public double getY2()
	{
		return y2;
	}

	/**
	* Whether the place is all zero: not set.
	*/
	public boolean isEmpty()
	{
		return x1 == 0 && y1 == 0 && x2 == 0 && y2 == 0;
	}

	public void set(GRObjectPos pos)
	{
		x1 = pos.x1;
		y1 = pos.y1;
		x2 = pos.x2;
		y2 = pos.y2;
	}

	/**
	* Grow this place to hold another one too.
	*/
	public void extend(GRObjectPos pos)
	{
		x1 = Math.min(x1, pos.x1);
		y1 = Math.min(y1, pos.y1);
		x2 = Math.max(x2, pos.x2);
		y2 = Math.max(y2, pos.y2);
	}
} // class GRObjectPos
