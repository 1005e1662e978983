package com.elrevia.chart;

import com.f1j.paint.CellCursor;
import com.f1j.paint.CellValue;
import com.f1j.paint.TextAttributes;
import com.seldelor.util.F1Exception;
import com.seldelor.util.Format;
import com.seldelor.util.FormatBuffer;
import com.seldelor.util.LockableBase;
import com.seldelor.util.Obj;

/**
 * One series of a chart: its name, its values (x of each point of the data list; y the value's
 * index; weight the size of a bubble), its points, its look and its chart type, and the trend
 * lines drawn over it. It is also the series' legend entry.
 */
class SeriesModel extends Obj implements ChartModel2, LegendModel
{
	private ChartEngine engine;
	int index;
	String name;
	short kind = -1;
	int width = 1;
	int depth;
	int flags;
	boolean stacked;
	boolean reversed;
	boolean visibleLine = true;
	boolean autoScale = true;
	ItemBrush brush = new ItemBrush();
	double[] raw = new double[0];
	double[] sizes;
	private DataPointList values = new DataPointList();
	private LockableBase data = new LockableBase();
	private LockableBase markers = new LockableBase();
	private ChartStyle style = new ChartStyle(null);

	SeriesModel(ChartEngine engine, int index, String name)
	{
		this.engine = engine;
		this.index = index;
		this.name = name;
		this.values.setDimension(3);
	}

	/**
	 * Set the values and the sizes of bubbles (or null); points that are new get a default look,
	 * and the others keep theirs.
	 */
	void setValues(double[] v, double[] sizes)
	{
		this.raw = v;
		this.sizes = sizes;
		this.values.resize(v.length, true);
		if (this.engine != null)
			this.engine.restack();
		int old = this.data.count;
		this.data.resize(v.length, true);
		for (int i = old; i < v.length; i++)
			this.data.items[i] = new ChartValue(this, i);
	}

	/**
	 * Fill the points: y the category, x the value, on top of the stacked series before it for a
	 * stacked series (pos and neg hold the sums so far of each category's values above and below
	 * zero; an area stands on their sum, the top of the area below), and weight where its bar
	 * starts, or the size of its bubble.
	 */
	void fill(double[] pos, double[] neg)
	{
		for (int i = 0; i < this.raw.length; i++)
		{
			double v = this.raw[i];
			double base = 0;
			if (this.stacked && i < pos.length)
			{
				base = getKind() == 2 ? pos[i] + neg[i] : v >= 0 ? pos[i] : neg[i];
				if (v >= 0)
					pos[i] += v;
				else
					neg[i] += v;
			}
			DataPoint2 p = this.values.getPoint(i);
			p.setX(base + v);
			p.setY(i);
			p.setWeight(this.sizes != null ? this.sizes[i] : base);
		}
	}

	String getCategory(int i)
	{
		String[] c = this.engine.categories;
		return i < c.length && c[i] != null ? c[i] : String.valueOf(i + 1);
	}

	TextAttributes getLegendText()
	{
		return this.engine.getDataModel().getTextAttributes();
	}

	int getAutoWeight()
	{
		return 0;
	}

	public int getAutoColor()
	{
		return ItemStyles.fillFor(this.index);
	}

	public int getRowCount()
	{
		return this.markers.count;
	}

	public boolean supportsType(short type)
	{
		return type == getKind();
	}

	/**
	 * Return the sum of the values, which pie sweeps divide.
	 */
	public double getScale()
	{
		double total = 0;
		for (int i = 0; i < this.raw.length; i++)
			total += Math.abs(this.raw[i]);
		return total;
	}

	public int getDepth()
	{
		return this.depth;
	}

	public Axis getAxis()
	{
		return this.style;
	}

	public ChartStyle getStyle()
	{
		return this.style;
	}

	public ChartValue getPoint(int index)
	{
		return (ChartValue) this.data.get(index);
	}

	public int getSeriesCount()
	{
		return this.engine.getAxisModel().getSeriesCount();
	}

	public String[] getLabels()
	{
		return this.engine.categories;
	}

	public Marker getMarker(int index)
	{
		return (Marker) this.markers.get(index);
	}

	public Format getFormat()
	{
		return this.style.getFormat();
	}

	public int getLastIndex()
	{
		return this.index;
	}

	public String getTitle()
	{
		return this.name;
	}

	public int getType()
	{
		return this.index;
	}

	public DataPointList getFormatting()
	{
		return this.values;
	}

	public LockableBase getData()
	{
		return this.data;
	}

	public int getFlags()
	{
		return this.flags;
	}

	/**
	 * Return the series' own chart type, or the chart's.
	 */
	public short getKind()
	{
		return this.kind == -1 ? this.engine.getChartType() : this.kind;
	}

	public int getWidth()
	{
		return this.width;
	}

	public int getHeight()
	{
		return this.values.count;
	}

	public boolean isReversed()
	{
		return this.reversed;
	}

	/**
	 * True when the series takes its own place in a cluster of bars: when its values do not go
	 * on top of another series'.
	 */
	public boolean isStacked()
	{
		return !this.stacked;
	}

	public boolean isVisibleLine()
	{
		return this.visibleLine;
	}

	public void resize(int depth) throws F1Exception
	{
		this.depth = depth;
	}

	public void setAutoScale(boolean scaling)
	{
		this.autoScale = scaling;
	}

	public void setFormat(Format format) throws F1Exception
	{
		this.style.setFormat(format);
	}

	public void setStacked(boolean stacked)
	{
		this.stacked = stacked;
		this.engine.restack();
	}

	public void setIndex(int state) throws F1Exception
	{
		this.index = state;
	}

	public void setKind(short kind)
	{
		this.kind = kind;
	}

	public void setDepth(int offset)
	{
		this.depth = offset;
	}

	void copyFrom(SeriesModel src)
	{
		this.name = src.name;
		this.kind = src.kind;
		this.width = src.width;
		this.stacked = src.stacked;
		this.style.copyFrom(src.style);
		setValues(src.raw.clone(), src.sizes == null ? null : src.sizes.clone());
		for (int i = 0; i < this.raw.length; i++)
			getPoint(i).copyFrom(src.getPoint(i));
	}

	public int getPadding()
	{
		return getAutoWeight();
	}

	public int getGap()
	{
		return this.index;
	}

	public int getLength()
	{
		return getAutoColor();
	}

	public CellValue getBorderStyle()
	{
		return this.style.getFill();
	}

	public FormatBuffer formatLabel(FormatBuffer buffer)
	{
		buffer.appendString(this.name);
		return buffer;
	}

	public TextAttributes getTextStyle()
	{
		return getLegendText();
	}

	public ItemBrush getItems()
	{
		return this.brush;
	}

	public CellCursor getFill()
	{
		return this.style.getBorder();
	}

	/**
	 * True when the entry shows the series' line with its marker.
	 */
	public boolean isVisible()
	{
		return this.engine.getDataModel().isVisible();
	}

	public boolean isExpanded()
	{
		return false;
	}

	public boolean hasTitle()
	{
		return isVisible();
	}
}
