package com.elrevia.chart;

import com.seldelor.util.LockableBase;
import com.seldelor.util.NumericValue;

/**
 * What owns a chart engine and feeds it: the chart object of a sheet, whose series, categories
 * and title come from cells. The engine takes them again when it is invalidated.
 */
public interface ChartOwner
{
	/**
	 * Bring the series' values up to date with their formulas.
	 */
	void refreshIfDirty();

	int getSeriesCount();

	/**
	 * Return the number of values of a series.
	 */
	int getPointCount(int series);

	/**
	 * Put the value of a point of a series in values.items[0], and with a longer list its
	 * category in items[1] and its size in items[2].
	 */
	void fillValues(int series, int point, LockableBase values);

	/**
	 * Return the name of a series.
	 */
	NumericValue getSeriesCell(int series);

	/**
	 * Return the name of a point, which the category axis and the legend of a pie show.
	 */
	NumericValue getCategoryValue(int point);

	/**
	 * Return the title, blank for none.
	 */
	NumericValue getTitleCell();
}
