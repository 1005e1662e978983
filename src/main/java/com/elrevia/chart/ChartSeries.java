package com.elrevia.chart;

import com.elrevia.chart.ChartSlot;
import com.f1j.paint.DrawContext;
import com.f1j.paint.PaintState;
import com.seldelor.util.F1Exception;
import com.seldelor.util.Format;
import com.seldelor.util.LockableBase;

/**
 * Holds the layout slots of the points of a chart group's series for
 * rendering and hit testing.
 */

public class ChartSeries extends LockableBase implements ChartElement
{
	public ChartPainter	context;								/* Controller */
	private int			index;									/* Index of series */
	private short		type;									/* Kind reported */
	private boolean		filled;
	private boolean		stacked;
	private ChartElement	delegate;								/* Label and kind source */
	private ChartElement	target;									/* Range target */
	private ChartLayout	layout;

	/**
	 * Construct a series based on a drawing controller
	 */

	public ChartSeries(ChartPainter context)
	{
		this.context = context;
	}

	/**
	 * Construct a series based on a drawing controller, storing the attributes
	 * used when painting its slots
	 */

	public ChartSeries(ChartPainter context,
		int index, short marker,
		boolean filled,
		boolean stacked)
	{
		// Chains to the single-argument constructor so the controller is set before the
		// attributes.
		this(context);
		this.index = index;
		// The marker argument is stored as the kind getKind reports when no delegate is set.
		this.type = marker;
		this.filled = filled;
		this.stacked = stacked;
	}

	public HitResult hitTest(HitQuery q)
	{
		return null;
	}

	/**
	 * Hit test the slots when no drawing context is given, otherwise paint the
	 * layout and the slots
	 */

	void dispatch(DrawContext p, HitTest ht)
	{
		ChartSlot area;

		// A null drawing context means a hit test pass rather than painting.
		if (p == null)
		{
			if (ht.isQuery())
			{
				// In selection mode the delegate, when set, is selected in place of this series.
				ht.visit(this.delegate == null ? this : this.delegate);
			}
			else
			if (isLayoutEnabled())
				/**
				 * With an active layout, check for hits on any of the slots
				 */

				for (int i = 0; i < this.count; i++)
					if (getItem(i).contains(ht.x, ht.y))
					{
						// The first slot containing the point ends the search; the delegate, when
						// set, is reported instead of this series.
						ht.setResult(this.delegate == null ? this : this.delegate);
						return;
					}
		}
		else
		if (isLayoutEnabled())
		{
			/**
			 * Paint the layout, and paint each of the slots
			 */

			paintLayout(p);

			for (int i = 0; i < this.count; i++)
			{
				area = getItem(i);
				p.fillSlot(area);
			}
		}
	}

	/**
	 * Pass the range request on to the target, if any
	 */

	public void fillRange(int[] ranges)
	{
		if (this.target != null)
			this.target.fillRange(ranges);
	}

	/**
	 * Return the layout
	 */

	ChartLayout getLayout()
	{
		return this.layout;
	}

	/**
	 * Return the slot at the index, or null when out of range
	 */

	public ChartSlot getItem(int series)
	{
		// Indexes at or past size give null.
		return series >= this.count ? null : (ChartSlot) this.items[series];
	}

	/**
	 * Return the formatting of the layout
	 */

	public Format getFormat()
	{
		return getLayout().getFormat();
	}

	/**
	 * Return the layout as the source
	 */

	public Object getSource()
	{
		return getLayout();
	}

	/**
	 * Return the label
	 */

	public String getLabel()
	{
		// Without a delegate the label comes from the controller by series index.
		return this.delegate == null ? this.context.getLabel(this.index) : this.delegate.getLabel();
	}

	/**
	 * Return the kind of element
	 */

	public short getKind()
	{
		return this.delegate == null ? this.type : this.delegate.getKind();
	}

	/**
	 * Paint the slots that make up the series data
	 */

	public void paint(PaintState p)
	{
		int x = this.count;

		ChartSlot	item;
		boolean 		fill, stack;

		// Walks the slots from last to first; each is drawn with this series' fill and stack
		// flags.
		while (x-- > 0)
		{
			item = getItem(x);
			fill = this.filled;
			stack = this.stacked;

			HitTest.addLineHandles(p, item.left, item.top, item.right, item.bottom, fill, stack);
		}
	}

	/**
	 * Make sure there is a slot for each of the given count
	 */

	void ensureCount(int count)
	{
		int size = this.count;

		// Existing slots are kept; only places from the old size upward get new render contexts.
		// For example, size 3 and count 5 fills places 3 and 4. Shrinking only resizes.
		if (size != count)
		{
			resize(count, true);

			for (int x = size; x < count; x++)
				this.items[x] = this.context.getRenderContext();
		}

		return;
	}

	/**
	 * Collect the slots of the renderers of every node of the group
	 */

	void loadFrom(ChartGroup group)
	{
		ChartNode node;
		ChartSlot record;
		ChartPoint point;
		int si, first, count, limit;

		this.resize(group.totalHeight(), true);

		si = 0;
		limit = group.getCount();

		for (int i = 0; i < limit; i++)
		{
			node = group.getItem(i);

			first = 0;
			count = node.count;

			while (first < count)
			{
				point = node.getRenderer(first++);
				record = point.getSlot();

				// Points whose renderer has no slot are skipped, so the slots pack together in
				// node order.
				if (record != null)
					this.items[si++] = record;
			}
		}

		this.resize(si, true);
	}

	public boolean isPlaceholder()
	{
		return false;
	}

	/**
	 * Return true when the layout is enabled
	 */

	public boolean hasChildren()
	{
		return isLayoutEnabled();
	}

	/**
	 * Requires a layout set through setLayout; dispatch, hasChildren, getFormat and getSource all
	 * read it.
	 */
	boolean isLayoutEnabled()
	{
		return getLayout().isEnabled();
	}

	void setLayout(ChartLayout layout)
	{
		this.layout = layout;
	}

	/**
	 * Render the layout frame
	 */

	void paintLayout(DrawContext p)
	{
		p.setCursor(getLayout().getBorder());
	}

	/**
	 * Set the bounds of the slot at the index
	 */

	void setItemBounds(int index, int x, int y, int w, int h)
	{
		ChartSlot rect = getItem(index);
		rect.set(x, y, w, h);
	}

	/**
	 * Set the range target, and unless proxied also the label and kind source
	 */

	void setDelegate(ChartElement delegate, boolean proxy)
	{
		// The range target is always replaced; with proxy set, the label and kind source keep
		// their previous delegate.
		this.target = delegate;

		if (!proxy)
			this.delegate = delegate;
	}

	/**
	 * Save formatting changes to the layout object
	 */

	public void setFormat(Format format) throws F1Exception
	{
		getLayout().setFormat(format);
	}
}
