package com.elrevia.chart;

import com.f1j.paint.BoundsSink;
import com.f1j.paint.DrawCommand;
import com.f1j.paint.DrawContext;
import com.f1j.paint.PaintState;
import com.f1j.paint.PointArray;
import com.seldelor.util.F1Exception;
import com.seldelor.util.Format;
import com.seldelor.util.LockableBase;

/**
 * Rendering node of a chart series, holding one DataPoint per value of the
 * series model.
 * 
 */

public abstract class ChartNode extends LockableBase implements ChartElement
{
	public ChartPainter		context;								/* Controller */
	public ChartModel2	model;								/* Source */

	/**
	 * Construct a new node for the chart controller
	 * 
	 * @param reference Chart controller
	 */

	public ChartNode(ChartPainter reference)
	{
		this.context = reference;
	}

	/**
	 * Write the drawing commands of the series and of each of its points
	 * 
	 * @param p Document drawing context
	 */

	void paintSeries(DrawContext p)
	{
		DrawCommand touch;

		touch = p.getCommandFactory().create((short) 105);

		touch.setIndex(getPosition());
		touch.setName(model.getTitle());
		touch.setPoints(createBuffer());
		// The push before the per-point commands is matched by the pop below.
		p.push(touch);

		/**
		 * ---- Write a DrawCommand per point
		 */

		for (int i = 0; i < this.count; i++)
			getItemAt(i).writeMarker(p, createDataRecord(i));

		p.pop();
	}

	/**
	 * Lay out the renderers of the points within the bounds
	 */

	public void layoutChildren(BoundsSink bounds)
	{
		int x = this.count;

		// Lays out the renderers from the last to the first.
		while (x-- > 0)
			getRenderer(x).addPreferredSize(bounds);
	}

	/**
	 * @param query Query object
	 */

	public abstract void visit(HitTest query);

	/**
	 * Return true if the series accepts points of the indicated type
	 * @param type Type
	 */

	public abstract boolean supportsType(short type);

	/**
	 * Register this node with the chart unless the query target is the series
	 * style or the style of one of its points
	 */

	void routeHit(HitTest query)
	{
		boolean match = false;
		Object key = query.getTarget();

		// Registration is skipped when the query matches all, when the target is the series style,
		// or when it is the style of any point.
		if (!query.matchesAll()
			&& key != this.model.getStyle())
		{
			for (int i = 0; i < this.count; i++)
				if (key == getValueAt(i).getStyle())
				{
					match = true;
					break;
				}
		}
		else
			match = true;

		if (!match)
			getChart().addHit(query, this);
	}

	/**
	 * Report the child as the hit when the query target is the series or one
	 * of its values, otherwise report this node
	 */

	public void dispatchHit(HitTest query, DataPoint child)
	{
		boolean match = false;
		Object key = query.getTarget();

		// The child is reported when the query matches all, the target is the model, or it is one
		// of the point values; otherwise this node is reported.
		if (!query.matchesAll()
			&& key != this.model)
		{
			for (int i = 0; i < this.count; i++)
				if (key == getValueAt(i))
				{
					match = true;
					break;
				}
		}
		else
			match = true;

		if (match)
			query.setResult(child);
		else
			query.setResult(this);
	}

	/**
	 * Create a renderer for the specified point
	 */

	ChartPoint newRenderer(DataPoint point)
	{
		return new ChartPoint(this.context, point);
	}

	public HitResult hitTest(HitQuery q)
	{
		return null;
	}

	public void paintBackground(DrawContext p)
	{
	}

	/**
	 * Write the series index
	 * @param ranges Range array
	 */

	public void fillRange(int[] ranges)
	{
		// Only the first entry is written; DataPoint.fillRange sets ranges[1] before calling this.
		ranges[0] = this.model.getLastIndex();
	}

	/**
	 * @return SheetModel
	 */

	public SheetModel getStyleSheet()
	{
		return this.context.getModel();
	}

	/**
	 * Return the number of visible renderers
	 */

	int countVisible()
	{
		int count = 0;
		int x = this.count;

		while (x-- > 0)
			if (getRenderer(x).isDrawable())
				count++;

		return count;
	}

	/**
	 * Return the label of the point at the index as a part of its own
	 */

	PointProxy getPointProxy(int index)
	{
		PointProxy proxy = new PointProxy();

		proxy.attach(this, index);
		return proxy;
	}

	/**
	 * Return the value of the point at the index
	 */

	public ChartValue getValueAt(int ri)
	{
		return getItemAt(ri).value;
	}

	/**
	 * Return the points of all data records joined into one list
	 */

	PointArray createBuffer()
	{
		PointArray list = new PointArray();
		PointArray temp;

		for (int i = 0; i < this.count; i++)
		{
			/**
			 * Each record starts at its first x on the base line, proceeds
			 * through the record, and ends back on the base line.
			 */

			temp = createDataRecord(i);

			// Each record needs at least one point, since its first x is read. Points
			// (10,5),(20,8) give (10,0),(10,5),(20,8),(10,5),(10,0).
			list.addPoint(temp.x[0], 0);
			list.addAll(temp);
			list.addPoint(temp.x[0], temp.y[0]);
			list.addPoint(temp.x[0], 0);
		}

		return list;
	}

	/**
	 * @param index Index
	 */

	public abstract PointArray createDataRecord(int index);

	/**
	 * Return the position index in the chart group
	 */

	public int getPosition()
	{
		return getChart().indexOf(this);
	}

	/**
	 * @return AxisModel
	 */

	public AxisModel getChartData()
	{
		return this.context.getFontFamily();
	}

	/**
	 * The paint area of this node's series in the chart group
	 */

	BoundsSink getBounds()
	{
		return getChart().getBoundsFor(this.model);
	}

	/**
	 * 
	 * @return ChartGroup
	 */

	public ChartGroup getChart()
	{
		return this.context.getPlotRenderer();
	}

	/**
	 * @return DataPointList
	 */

	public DataPointList getFormatting()
	{
		return this.model.getFormatting();
	}

	/**
	 * 
	 * @param value Index
	 * @return DataPoint
	 */

	public DataPoint getItemAt(int value)
	{
		return value >= this.count ? null : (DataPoint) this.items[value];
	}

	/**
	 * Return the renderer of the point at the index, or null when there is no
	 * such point
	 */

	ChartPoint getRenderer(int index)
	{
		DataPoint point = getItemAt(index);
		return point == null ? null : point.renderer;
	}

	public Format getFormat()
	{
		return this.model.getFormat();
	}

	public Object getSource()
	{
		return this.model;
	}

	public String getLabel()
	{
		// The label shows the last index plus one, so index 0 reads as 1.
		return this.context.getString(0, String.valueOf(this.model.getLastIndex() + 1));
	}

	/**
	 * The kind of this node
	 * @return short  
	 */

	public short getKind()
	{
		return 9;
	}

	/**
	 * @param p Paint state
	 */

	public abstract void paint(PaintState p);

	/**
	 * Paint only the identified point
	 * 
	 * @param p Paint state
	 * @param series Point index
	 */

	public abstract void paintItem(PaintState p, int series);

	/**
	 * 
	 * @param seriesModel Series model
	 */

	public void setModel(ChartModel2 seriesModel)
	{
		LockableBase items;

		int size, osize, i;

		this.model = seriesModel;

		items = this.model.getData();
		osize = this.count;
		size = items.count;

		// Existing points are kept; only new places get fresh DataPoints, each with a renderer
		// from newRenderer.
		if (osize != size)
		{
			/**
			 * Change the point count to agree with the source data
			 */

			resize(size, true);

			for (i = osize; i < size; i++)
				this.items[i] = new DataPoint(this);
		}

		/**
		 * Bind each point to its value from the source
		 */

		boolean strict = getChartData().getSettings().isStrict();

		// Every point is rebound, even when the count is unchanged, so a new model's values
		// replace the old ones.
		for (i = 0; i < size; i++)
			getItemAt(i).setValue((ChartValue) (i >= items.count ? null : items.items[i]), strict);
	}

	/**
	 * Resize the list to the size, filling new places with point arrays
	 * @param record List
	 * @param size Size
	 */

	void ensureIdCapacity(LockableBase record, int size)
	{
		int x, osize;
		osize = record.count;

		// Only places from the old size upward get new point arrays; shrinking only resizes.
		if (osize != size)
		{
			record.resize(size, true);

			for (x = osize; x < size; x++)
				record.items[x] = new PointArray();
		}

		return;
	}

	/**
	 * Resize the list to the size, filling new places with bounds
	 * @param groups List
	 * @param size Size
	 */

	void ensureBoundsCapacity(LockableBase groups, int size)
	{
		int x, osize;
		osize = groups.count;

		if (osize != size)
		{
			groups.resize(size, true);

			for (x = osize; x < size; x++)
				groups.items[x] = new BoundsSink();
		}

		return;
	}

	/**
	 * Return true if this series is the last in the containing chart group
	 */

	boolean isLast()
	{
		// True only when the position is the group's count minus one.
		return getPosition() != getChart().getCount() - 1 ? false : true;
	}

	public boolean isInteractive()
	{
		return true;
	}

	public boolean isPlaceholder()
	{
		return false;
	}

	public boolean hasChildren()
	{
		return true;
	}

	public void paintOverlay(DrawContext p)
	{
	}

	/**
	 * @param inputAsObject Drawing context, may be null
	 */

	void beginPaint(DrawContext inputAsObject)
	{
		// Null skips state handling; each beginPaint pairs with an endPaint. Between the two the
		// drawing is clipped to this series' area in the group.
		if (inputAsObject != null)
		{
			inputAsObject.saveState();
			inputAsObject.clip(getBounds());
		}
	}

	/**
	 * 
	 * @param inputAsObject Drawing context, may be null
	 */

	void endPaint(DrawContext inputAsObject)
	{
		if (inputAsObject != null)
			inputAsObject.restoreState();
	}

	/**
	 * @param format Format
	 */

	public void setFormat(Format format) throws F1Exception
	{
		this.model.setFormat(format);
	}
}
