package com.elrevia.chart;

import com.f1j.paint.BoundsSink;
import com.seldelor.util.F1Exception;
import com.seldelor.util.Format;

/**
 * The model of a chart that a caller fills (type, series values and names, categories, title,
 * legend, pie settings) and a ChartPainter draws. Chart types: 0 bar, 1 line, 2 area, 3 column,
 * 4 stacked bar, 6 pie, 7 doughnut, 8 line with markers, 9 bubble.
 */
public class ChartEngine extends ChartDocument implements SheetModel
{
	private AxisModel axisModel = new AxisModel(this);
	private BoundsSink bounds = new BoundsSink();
	private DragState view;
	private Format format;

	public ChartEngine()
	{
		this.legend = new DataModel(this);
		this.title.font.bold = true;
		this.title.border.update(255, 0, 0, false);
	}

	ChartEngine getEngine()
	{
		return this;
	}

	/**
	 * Fill the points of every series, the stacked ones on top of those before them.
	 */
	void restack()
	{
		int n = 0;
		for (int i = 0; i < this.series.count; i++)
			n = Math.max(n, ((SeriesModel) this.series.items[i]).raw.length);
		double[] pos = new double[n], neg = new double[n];
		for (int i = 0; i < this.series.count; i++)
			((SeriesModel) this.series.items[i]).fill(pos, neg);
	}

	public void setChartType(short type)
	{
		this.chartType = type;
	}

	/**
	 * Add a series of values with a name; return its index.
	 */
	public int addSeries(String name, double[] values)
	{
		SeriesModel s = new SeriesModel(this, this.series.count, name);
		this.series.add(s);
		s.setValues(values, null);
		return s.index;
	}

	/**
	 * Set the values of a series and, for a bubble chart, the sizes of its bubbles (or null).
	 */
	public void setSeriesValues(int index, double[] values, double[] sizes)
	{
		((SeriesModel) this.series.items[index]).setValues(values, sizes);
	}

	/**
	 * Set the names of the points, which the legend of a pie and the category axis show.
	 */
	public void setCategories(String[] names)
	{
		this.categories = names;
	}

	/**
	 * Set the title; null hides it.
	 */
	public void setTitle(String text)
	{
		this.title.enabled = text != null;
		this.title.text = text == null ? "" : text;
	}

	public void setLegendVisible(boolean visible)
	{
		this.legend.enabled = visible;
	}

	public void setExplosion(int percent)
	{
		this.explosion = percent;
	}

	public void setHoleSize(int percent)
	{
		this.holeSize = percent;
	}

	public void setStartAngle(int degrees)
	{
		this.startAngle = degrees;
	}

	public void setGap(int percent)
	{
		this.gap = percent;
	}

	public void setOverlap(int percent)
	{
		this.overlap = percent;
	}

	public void setView(DragState view)
	{
		this.view = view;
	}

	public AxisModel getAxisModel()
	{
		return this.axisModel;
	}

	public GroupModel getGroupModel()
	{
		return this.title;
	}

	public DataModel getDataModel()
	{
		return this.legend;
	}

	public PropertyModel getProperties()
	{
		return this.chartArea;
	}

	public boolean isValid()
	{
		return this.series.count > 0;
	}

	public short getChartType()
	{
		return this.chartType;
	}

	public boolean isSeriesLayout()
	{
		return this.chartType != 6 && this.chartType != 7;
	}

	public boolean isHighQuality()
	{
		return this.highQuality;
	}

	public BoundsSink getBounds()
	{
		return this.bounds;
	}

	public Format getFormat()
	{
		return this.format;
	}

	public void setFormat(Format format) throws F1Exception
	{
		this.format = format;
		this.chartArea.setFormat(format);
	}

	public DragState getView()
	{
		return this.view;
	}

	public short getLayoutType()
	{
		return this.chartType;
	}

	/**
	 * The painter lays the plot out when it paints, so a hit test needs no layout of its own.
	 */
	public boolean needsLayout()
	{
		return false;
	}

	/**
	 * True when the category axis runs across, as it does in all charts but bar charts.
	 */
	public boolean isHorizontal()
	{
		return isAutoLayout();
	}

	/**
	 * True when bars stand up from a category axis across the plot (columns), false for the
	 * horizontal bars of bar charts (types 0 and 4).
	 */
	public boolean isAutoLayout()
	{
		return this.chartType != 0 && this.chartType != 4;
	}
}
