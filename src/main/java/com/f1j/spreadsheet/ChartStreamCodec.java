package com.f1j.spreadsheet;

/**
 * Writes or reads the stream part of a chart object: the settings of its engine, the chart type.
 * Once it has run the record holds the chart's data.
 */
public class ChartStreamCodec
{
	private GRChart chart;
	private ChartRecord record;
	private boolean reading;

	public ChartStreamCodec(GRChart chart, ChartInput record, boolean reading)
	{
		this.chart = chart;
		this.record = (ChartRecord) record;
		this.reading = reading;
	}

	public void run() throws Exception
	{
		short type = (short) record.transferShort(chart.chartEngine.getChartType());
		if (reading)
			chart.chartEngine.setChartType(type);
		record.hasData = true;
	}
} // class ChartStreamCodec
