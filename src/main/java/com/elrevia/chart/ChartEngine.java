package com.elrevia.chart;

import com.f1j.paint.BoundsSink;
import com.seldelor.util.F1Exception;
import com.seldelor.util.Format;
import com.seldelor.util.LockableBase;
import com.seldelor.util.NumericValue;

/**
 * The model of a chart that a caller fills (type, series values and names, categories, title,
 * legend, pie settings) and a ChartPainter draws. Chart types: 0 bar, 1 line, 2 area, 3 column,
 * 4 stacked bar, 6 pie, 7 doughnut, 8 line with markers, 9 bubble.
 */
public class ChartEngine extends ChartDocument implements SheetModel
{
	/**
	 * The plot with its axes, whose titles an owner formats.
	 */
	public AxisModel axes = new AxisModel(this);
	/**
	 * The line and fill of the chart object that shows the chart on a sheet.
	 */
	public ChartDrawSet drawSet = new ChartDrawSet();
	private BoundsSink bounds = new BoundsSink();
	private DragState view;
	private Format format;
	private ChartOwner owner;
	private boolean active;
	private ChartViewAdapter[] listeners = new ChartViewAdapter[0];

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
		restack();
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

	public void setView(DragState view)
	{
		this.view = view;
	}

	public AxisModel getAxisModel()
	{
		return this.axes;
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

	/**
	 * Set what feeds the chart its series, categories and title (see invalidate).
	 */
	public void setOwner(ChartOwner owner)
	{
		this.owner = owner;
	}

	/**
	 * An active engine takes its owner's data again whenever it is invalidated.
	 */
	public void setActive(boolean active)
	{
		this.active = active;
	}

	public void addChartListener(ChartViewAdapter listener)
	{
		this.listeners = java.util.Arrays.copyOf(this.listeners, this.listeners.length + 1);
		this.listeners[this.listeners.length - 1] = listener;
	}

	/**
	 * Return the most points a series shows; the rest of its values are left out.
	 */
	public int getMaxPoints()
	{
		return 4000;
	}

	/**
	 * Return the value that stands for a point that has none of its own: its number, from 1.
	 */
	public static NumericValue indexValue(int index)
	{
		NumericValue value = new NumericValue();
		value.setNumber(index + 1);
		return value;
	}

	/**
	 * The owner's data changed: an active engine takes the series (values and names), the
	 * categories and the title of its owner again, then repaints its view.
	 */
	public void invalidate()
	{
		if (this.owner == null || !this.active)
			return;
		this.owner.refreshIfDirty();
		int count = this.owner.getSeriesCount();
		LockableBase values = new LockableBase();
		values.resize(this.chartType == 9 ? 3 : 1, false);
		int points = 0;
		this.series.clear();
		for (int i = 0; i < count; i++)
		{
			int n = Math.min(this.owner.getPointCount(i), getMaxPoints());
			double[] v = new double[n];
			double[] sizes = this.chartType == 9 ? new double[n] : null;
			for (int p = 0; p < n; p++)
			{
				this.owner.fillValues(i, p, values);
				v[p] = numberOf(values.items[0]);
				if (sizes != null)
					sizes[p] = numberOf(values.items[2]);
			}
			NumericValue name = this.owner.getSeriesCell(i);
			int s = addSeries(name == null ? "" : name.getStringValue(), v);
			if (sizes != null)
				setSeriesValues(s, v, sizes);
			points = Math.max(points, n);
		}
		String[] names = new String[points];
		for (int p = 0; p < points; p++)
		{
			NumericValue name = this.owner.getCategoryValue(p);
			names[p] = name == null ? "" : name.getStringValue();
		}
		setCategories(names);
		NumericValue title = this.owner.getTitleCell();
		setTitle(title == null || title.type == 0 ? null : title.getStringValue());
		if (this.view != null)
			this.view.markDirty(4);
		repaint();
	}

	/**
	 * Return the number a value holds; an empty cell, a text or an error is drawn as 0.
	 */
	private static double numberOf(Object value)
	{
		NumericValue v = (NumericValue) value;
		return v != null && v.type == 1 ? v.value : 0;
	}

	/**
	 * Tell the listeners that the chart changed.
	 */
	void fireModified()
	{
		for (int i = 0; i < this.listeners.length; i++)
			this.listeners[i].modified();
	}

	/**
	 * Set how the view of the chart takes the mouse (see ChartController) from a set of cursor
	 * flags: 0x40000 lets the user select parts, which an engine without a view ignores.
	 */
	public void applyCursorMode(int flags) throws F1Exception
	{
		if (this.view != null)
			this.view.getController().setMode((short) ((flags & 0x40000) != 0 ? 1 : 0));
	}

	/**
	 * Draw the chart again in its view, if it has one that is shown.
	 */
	public void repaint()
	{
		if (this.view != null && this.view.isActive())
			this.view.repaintAll();
	}

	/**
	 * True when the series share one set of categories (all types but bubbles).
	 */
	public boolean isPlotEditable()
	{
		return this.chartType != 9;
	}

	/**
	 * True when each series has sizes of its own (bubbles).
	 */
	public boolean isTitleEditable()
	{
		return this.chartType == 9;
	}

	/**
	 * True when each series has x values of its own (bubbles).
	 */
	public boolean isCategoryEditable()
	{
		return this.chartType == 9;
	}

	/**
	 * Give another chart the settings and series of this one.
	 */
	public void apply(ChartEngine engine) throws F1Exception
	{
		engine.copyFrom(this);
	}
}
