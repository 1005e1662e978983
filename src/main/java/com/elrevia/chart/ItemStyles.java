package com.elrevia.chart;

/**
 * The automatic markers and colours of series and points by their index: the chart fill colours
 * (palette 24 to 31), the chart line colours (32 to 39), and the shapes 2, 1, 3, 4, 5, 8, 9 in turn.
 */
public class ItemStyles
{
	private static final short[] SHAPES = {2, 1, 3, 4, 5, 8, 9};

	public static short shapeFor(int index)
	{
		return SHAPES[index % SHAPES.length];
	}

	public static int fillFor(int index)
	{
		return 24 + index % 8;
	}

	public static int lineFor(int index)
	{
		return 32 + index % 8;
	}
}
