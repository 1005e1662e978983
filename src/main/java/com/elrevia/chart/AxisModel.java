package com.elrevia.chart;

import com.seldelor.util.F1Exception;
import com.seldelor.util.Format;
import com.seldelor.util.LockableBase;

/**
 * The plot of a chart as its parts read it: the series, how a pie is exploded, holed and turned,
 * how bars are spaced, the plot's place and look, and the value axes of an axis chart.
 */
public class AxisModel
{
	private ChartEngine engine;
	Axis look = new Axis();
	LayoutOffset layout = new LayoutOffset();
	ChartLayout leaderLines = new ChartLayout(true);
	ChartLayout connectors = new ChartLayout(false);
	ChartSpec valueAxis;
	ChartSpec categoryAxis;
	private Format format;
	ChartObject categoryTitle = new ChartObject();
	ChartObject valueTitle = new ChartObject();

	AxisModel(ChartEngine engine)
	{
		this.engine = engine;
		this.valueAxis = new ChartSpec(new AxisData(engine, 1), true);
		this.categoryAxis = new ChartSpec(new AxisData(engine, 0), false);
		this.look.fill.update(0, 1, 0, false);
		this.look.border.update(255, 0, 0, false);
	}

	/**
	 * Return how far, in percent of the radius, every slice of a pie is pulled out.
	 */
	public int getExplosion()
	{
		return this.engine.explosion;
	}

	/**
	 * Return the doughnut's hole, in percent of its radius.
	 */
	public int getHoleSize()
	{
		return this.engine.holeSize;
	}

	/**
	 * Return the angle in degrees, clockwise from the top, where the first slice starts.
	 */
	public int getStartAngle()
	{
		return this.engine.startAngle;
	}

	/**
	 * Return the space between bar clusters, in percent of a bar.
	 */
	public int getGap()
	{
		return this.engine.gap;
	}

	/**
	 * Return how far the bars of a cluster overlap, in percent of a bar.
	 */
	public int getOverlap()
	{
		return this.engine.overlap;
	}

	public int getSeriesCount()
	{
		return this.engine.series.count;
	}

	public ChartModel2 getSeries(int index)
	{
		return (ChartModel2) this.engine.series.get(index);
	}

	/**
	 * Return the series list.
	 */
	public LockableBase getSeries(boolean all)
	{
		return this.engine.series;
	}

	/**
	 * Return the leader lines of the data labels.
	 */
	public ChartLayout getBorder()
	{
		return this.leaderLines;
	}

	/**
	 * Return the lines that join the ends of neighbouring bars.
	 */
	public ChartLayout getConnectors()
	{
		return this.connectors;
	}

	public LayoutOffset getLayout()
	{
		return this.layout;
	}

	public ChartDocument getSettings()
	{
		return this.engine;
	}

	/**
	 * True when there is a series to draw.
	 */
	public boolean isReady()
	{
		return this.engine.series.count > 0;
	}

	/**
	 * True when the bands of the value axes are stacked down the plot and share the category axis
	 * across it: all charts but those of horizontal bars.
	 */
	public boolean isAutoScaled()
	{
		return this.engine.isAutoLayout();
	}

	/**
	 * True when a plug-in draws the plot: never, the plot is drawn by this package.
	 */
	public boolean isCustom()
	{
		return false;
	}

	/**
	 * True when each pie is sized by its total against the largest.
	 */
	public boolean isScaled()
	{
		return this.engine.scaled;
	}

	/**
	 * Return the count of value axis levels.
	 */
	public int getLevelCount()
	{
		return 1;
	}

	/**
	 * Return the value axis of a level.
	 */
	public ChartSpec getAxis(int level)
	{
		return this.valueAxis;
	}

	/**
	 * Return the count of series.
	 */
	public int getCount()
	{
		return this.engine.series.count;
	}

	public Format getFormat()
	{
		return this.format;
	}

	public void setFormat(Format format) throws F1Exception
	{
		this.format = format;
		this.look.setFormat(format);
	}

	/**
	 * Return the look of the plot area.
	 */
	public Axis getModel()
	{
		return this.look;
	}

	/**
	 * Return the number of value axes: one.
	 */
	public int getValueAxisCount()
	{
		return 1;
	}

	/**
	 * Return the title of an axis: text 0 is the category axis, 1 the value axis of an index.
	 */
	public ChartObject getObject(short text, int index)
	{
		return text == 0 ? this.categoryTitle : this.valueTitle;
	}
}
