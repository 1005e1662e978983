package com.elrevia.chart;

import com.seldelor.util.F1Exception;
import com.seldelor.util.LockableBase;
import java.util.concurrent.locks.ReentrantLock;

/**
 * What a chart holds: its type, series and categories, how pies are drawn and bars spaced, and
 * the look of its title, legend, chart area and plot. An edit copies it before it changes it, so
 * that it can be undone.
 */
public class ChartDocument
{
	short chartType;
	int explosion;
	int holeSize = 50;
	int startAngle;
	int gap = 150;
	int overlap;
	boolean scaled;
	boolean strict;
	boolean highQuality = true;
	String[] categories = new String[0];
	LockableBase series = new LockableBase();
	GroupModel title = new GroupModel();
	DataModel legend;
	PropertyModel chartArea = new PropertyModel();
	private ReentrantLock lock = new ReentrantLock();

	public ChartDocument()
	{
		this.legend = new DataModel(null);
	}

	/**
	 * Take every setting and series of another document.
	 */
	public void copyFrom(ChartDocument src) throws F1Exception
	{
		this.chartType = src.chartType;
		this.explosion = src.explosion;
		this.holeSize = src.holeSize;
		this.startAngle = src.startAngle;
		this.gap = src.gap;
		this.overlap = src.overlap;
		this.scaled = src.scaled;
		this.strict = src.strict;
		this.highQuality = src.highQuality;
		this.categories = (String[]) src.categories.clone();
		this.title.copyFrom(src.title);
		this.legend.copyFrom(src.legend);
		this.chartArea.copyFrom(src.chartArea);
		this.series.resize(src.series.count, true);
		// every series is there before any takes its values, which restack the chart's series
		for (int i = 0; i < src.series.count; i++)
		{
			if (this.series.items[i] == null)
				this.series.items[i] = new SeriesModel(getEngine(), i, ((SeriesModel) src.series.items[i]).name);
		}
		for (int i = 0; i < src.series.count; i++)
			((SeriesModel) this.series.items[i]).copyFrom((SeriesModel) src.series.items[i]);
	}

	ChartEngine getEngine()
	{
		return null;
	}

	/**
	 * True when each point keeps its own look when the series' look changes.
	 */
	public boolean isStrict()
	{
		return this.strict;
	}

	public void getLock()
	{
		this.lock.lock();
	}

	public void releaseLock()
	{
		this.lock.unlock();
	}
}
