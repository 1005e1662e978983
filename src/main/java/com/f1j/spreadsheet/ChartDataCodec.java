package com.f1j.spreadsheet;

/**
 * Writes or reads the data of a chart object: the orientation of its series, its title and axis
 * titles, and the name, values, categories and sizes of each series, each as a formula or a
 * plain text.
 */
public class ChartDataCodec
{
	private GRChart chart;
	private ChartRecord record;
	private boolean reading;

	public ChartDataCodec(GRChart chart, ChartOutput record, boolean reading)
	{
		this.chart = chart;
		this.record = (ChartRecord) record;
		this.reading = reading;
	}

	public void run() throws Exception
	{
		chart.seriesInRows = record.transferShort(chart.seriesInRows ? 1 : 0) != 0;
		transfer(chart.titleCell);
		transfer(chart.categoryCell);
		int count = record.transferShort(chart.valueCells.count);
		chart.ensureValueCells(count);
		for (int i = 0; i < count; i++)
			transfer(chart.getValueCell(i));
		count = record.transferShort(chart.getSeriesCount());
		for (int i = 0; i < count; i++)
		{
			if (reading)
				chart.seriesList.add(chart.newSeries());
			GRChart.SeriesSlots series = chart.getSeriesAt(i);
			for (int field = 0; field < series.count; field++)
				transfer(series.cellAt(field));
		}
		if (reading)
			chart.markModified();
	}

	/**
	* A cell goes as its formula's text, or with none as its plain text.
	*/
	private void transfer(GRChart.ChartValueCell cell) throws Exception
	{
		String formula = record.transferString(cell.getFormulaString(false));
		String text = record.transferString(cell.hasFormula() ? null : cell.getPlainText());
		if (reading)
		{
			if (formula != null)
				cell.setFormula(chart.parseFormula(formula, false));
			else if (text.length() > 0)
				cell.setText(text);
		}
	}
} // class ChartDataCodec
