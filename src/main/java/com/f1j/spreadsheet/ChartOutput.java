package com.f1j.spreadsheet;

/**
 * The record stream of a chart as its data part sees it. hasData is set once the chart's stream
 * part has been transferred, so the object's own data need not be.
 */
public abstract class ChartOutput
{
	public boolean hasData;

	public abstract void writeTag(int tag) throws Exception;
} // class ChartOutput
