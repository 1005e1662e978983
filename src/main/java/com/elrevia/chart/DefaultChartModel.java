package com.elrevia.chart;

import com.seldelor.util.F1Exception;

/**
 * The model of the chart of an engine: a change goes to the engine, which takes its owner's data
 * again for the new type, repaints and tells its listeners.
 */
public class DefaultChartModel implements ChartModel
{
	private ChartEngine engine;

	public DefaultChartModel(ChartEngine engine)
	{
		this.engine = engine;
	}

	public short getChartType()
	{
		return this.engine.getChartType();
	}

	public void setChartType(short type) throws F1Exception
	{
		this.engine.setChartType(type);
		this.engine.invalidate();
		this.engine.fireModified();
	}
}
