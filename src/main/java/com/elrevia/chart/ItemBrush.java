package com.elrevia.chart;

/**
 * The marker of a series' points: its shape (0 none, 1 square, 2 diamond, 3 triangle, 4 box with
 * an X, 5 with a star, 6 to 11 bars, circle, crosses, triangle down) and colours, or the automatic
 * ones for the series' index, and its size in twips.
 */
public class ItemBrush
{
	public boolean automatic = true;
	public short shape;
	public int fillColor;
	public int lineColor;
	int size = 100;

	public int getSize()
	{
		return this.size;
	}
}
