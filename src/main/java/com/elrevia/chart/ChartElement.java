package com.elrevia.chart;

import com.f1j.paint.PaintState;
import com.seldelor.util.F1Exception;
import com.seldelor.util.Format;

/**
 * A part of a drawn chart that a hit test can find and a view can select: the chart, the plot, a
 * title, the legend, a series, a data point, a label, an axis or a line list. getKind numbers the
 * parts: 1 chart, 2 title, 3 plot, 4 legend, 5 axis, 7 and 8 gridlines, 9 series, 10 series
 * labels, 11 data point, 12 point label, 13 connectors, 15 leader lines, 19 series lines.
 */
public interface ChartElement
{
	/**
	 * Return the handler that drags this part from the query's point, or null when it can't be
	 * dragged.
	 */
	HitResult hitTest(HitQuery query);

	/**
	 * Write the series index to ranges[0] and, for a point, the point index to ranges[1].
	 */
	void fillRange(int[] ranges);

	/**
	 * Return the model object this part draws.
	 */
	Object getSource();

	String getLabel();

	short getKind();

	/**
	 * Add the selection handles and outlines of this part.
	 */
	void paint(PaintState state);

	boolean isPlaceholder();

	boolean hasChildren();

	Format getFormat();

	void setFormat(Format format) throws F1Exception;
}
