package com.elrevia.chart;

import com.f1j.paint.BoundsSink;
import com.seldelor.util.F1Exception;
import com.seldelor.util.Format;

/**
 * The chart as its painter reads it: the parts' models, the chart type, the chart area's look and
 * size, and the view that shows it.
 */
public interface SheetModel
{
	AxisModel getAxisModel();

	/**
	 * Return the title.
	 */
	GroupModel getGroupModel();

	/**
	 * Return the legend.
	 */
	DataModel getDataModel();

	/**
	 * Return the chart area.
	 */
	PropertyModel getProperties();

	/**
	 * True when the chart can be drawn: it has a series with a value.
	 */
	boolean isValid();

	short getChartType();

	/**
	 * True for a chart with axes, false for pies and doughnuts.
	 */
	boolean isSeriesLayout();

	/**
	 * True when the chart places its title and legend and fits the plot to what is left.
	 */
	boolean isHighQuality();

	/**
	 * Return the chart's size in twips, which the painter writes when it lays the chart out.
	 */
	BoundsSink getBounds();

	Format getFormat();

	void setFormat(Format format) throws F1Exception;

	DragState getView();

	/**
	 * Return 6 for pies, 7 for doughnuts, the chart type otherwise.
	 */
	short getLayoutType();

	/**
	 * True when the plot must be laid out again before it is hit-tested.
	 */
	boolean needsLayout();

	/**
	 * True when the bars run across (a bar chart), false when they stand up (a column chart).
	 */
	boolean isHorizontal();

	/**
	 * True when the data labels of bars are placed by the chart.
	 */
	boolean isAutoLayout();

	/**
	 * Give the engine of another chart to this model to work on: this chart takes its settings.
	 */
	void apply(ChartEngine engine) throws F1Exception;
}
