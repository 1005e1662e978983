package com.elrevia.chart;

import com.seldelor.util.LockableBase;

/**
 * The chart's legend: where it goes (0 bottom, 1 top right, 2 top, 4 left, else right), its look,
 * and its entries, one per data point of a pie or doughnut and one per series otherwise.
 */
public class DataModel extends PropertyModel
{
	boolean enabled = true;
	short position = 3;
	boolean dirty;
	private ChartEngine engine;
	private LockableBase entries = new LockableBase();

	DataModel(ChartEngine engine)
	{
		this.engine = engine;
	}

	public short getPosition()
	{
		return this.position;
	}

	/**
	 * Collect the entries again from the chart's series.
	 */
	public void refresh()
	{
		this.entries.clear();
		LockableBase series = this.engine.getAxisModel().getSeries(false);
		short type = this.engine.getLayoutType();
		if (type == 6 || type == 7)
		{
			if (series.count > 0)
			{
				LockableBase points = ((SeriesModel) series.items[0]).getData();
				for (int i = 0; i < points.count; i++)
					this.entries.add(points.items[i]);
			}
		}
		else
		{
			for (int i = 0; i < series.count; i++)
				this.entries.add(series.items[i]);
		}
	}

	public int getCount()
	{
		return this.entries.count;
	}

	public LegendModel getItem(int index)
	{
		return (LegendModel) this.entries.get(index);
	}

	public boolean isEnabled()
	{
		return this.enabled;
	}

	/**
	 * True when the entries show a line with a marker (line charts) rather than a box.
	 */
	public boolean isVisible()
	{
		short type = this.engine.getChartType();
		return type == 1 || type == 8;
	}

	public boolean isHighQuality()
	{
		return this.engine.isHighQuality();
	}

	/**
	 * True when the entries stand in one column: a legend on the left or right.
	 */
	public boolean isReadOnly()
	{
		return this.position != 0 && this.position != 2;
	}

	public void setDirty(boolean dirty)
	{
		this.dirty = dirty;
	}

	void copyFrom(DataModel src)
	{
		super.copyFrom(src);
		this.enabled = src.enabled;
		this.position = src.position;
	}
}
