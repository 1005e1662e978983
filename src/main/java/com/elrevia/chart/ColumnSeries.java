package com.elrevia.chart;

/**
 * Column series (type 3): the bars of ChartBarSeries, which stand up from the category axis when
 * the chart places its bars (SheetModel.isAutoLayout).
 */
class ColumnSeries extends ChartBarSeries
{
	ColumnSeries(ChartPainter painter)
	{
		super(painter);
	}

	public boolean supportsType(short type)
	{
		return type == 3;
	}
}
