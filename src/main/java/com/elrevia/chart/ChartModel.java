package com.elrevia.chart;

import com.seldelor.util.F1Exception;

/**
 * A chart as a client program changes it.
 */
public interface ChartModel
{
	/**
	 * Return the chart type: 0 bar, 1 line, 2 area, 3 column, 4 stacked bar, 6 pie, 7 doughnut,
	 * 8 line with markers, 9 bubble.
	 */
	short getChartType();

	void setChartType(short type) throws F1Exception;
}
