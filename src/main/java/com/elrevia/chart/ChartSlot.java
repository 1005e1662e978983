package com.elrevia.chart;

import com.f1j.paint.Rect;

/**
 * A line of a chart drawn from (left, top) to (right, bottom): a leader line, a gridline, a tick,
 * a connector or a series line; contains tells whether a point hits it.
 */
public class ChartSlot extends Rect
{
}
