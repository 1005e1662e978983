package com.elrevia.chart;

import com.f1j.paint.BoundsSink;
import com.f1j.paint.DrawContext;

/**
 * The grid layout handles the laying out of a set of small, similar charts
 * such as pie or doughnut charts, one grid cell per chart.
 */

class GridLayout extends ChartGroup
{
	private int cols, rows;

	private double maxValue;

	private BoundsSink bounds2 = new BoundsSink();

	GridLayout(ChartPainter chart)
	{
		super(chart);
	}

	private void centerOffset(PieChartView view, BoundsSink bounds)
	{
		int distance = 0;
		int count = view.count;
		// True when the bounds saved by layoutChildrenInto are taller than wide; passed to each slice's
		// getOffset.
		boolean scale = this.bounds2.height > this.bounds2.width;

		for (int i = 0; i < count; i++)
			distance = Math.max(distance, view.getChildView(i).getExtent(scale));

		// The largest slice offset is capped at 35% of the width, e.g. width 200 caps it at 70,
		// and the bounds are inflated inward by it.
		distance = Math.min(distance, bounds.width * 35 / 100);

		bounds.inflate(-distance, -distance);
	}

	private void applyPadding()
	{
		// Doughnut layouts and single series use one area covering everything.
		if (getLayoutType() == 7
			|| getAxis().getSeriesCount() == 1)
		{
			this.copyFrom(this.bounds2);
			// Starts from the bounds saved in layoutChildrenInto and inflates by minus 6% of each
			// dimension, e.g. 300 wide gives -18, then squares the result.
			this.inflate(-this.width * 6 / 100, -this.height * 6 / 100);

			squareBounds(this);
		}

		return;
	}

	public boolean acceptsType(short surfaceType)
	{
		if (surfaceType == 6 ||
			surfaceType == 7)
		{
			// Types 6 and 7 are accepted only while needsRepaint returns false.
			if (needsRepaint())
				return false;
			else
				return true;
		}

		return false;
	}

	public ChartNode createChild(short layoutType)
	{
		switch (layoutType)
		{
			case 6:
				return new PieChartView(this.chart);

			case 7:
				return new DoughnutChartView(this.chart);
		}

		return null;
	}

	/**
	 * Paint the frame when drawing, then pass the event on
	 */

	public void processContent(DrawContext p, HitTest ht)
	{
		if (p != null)
			paint(p);

		processEvent(p, ht);
		dispatchToHelper(p, ht);
		dispatchToChildren(p, ht);
	}

	/**
	 * Return the largest series total, or zero when there is none. It is the
	 * base the charts are scaled to.
	 */

	private double maxChildValue()
	{
		// Starting at negative infinity lets any total win; with no series it stays infinite and
		// becomes zero, which makes isReady refuse painting.
		double maxv = Double.NEGATIVE_INFINITY;
		AxisModel group = getAxis();

		int count = group.getSeriesCount();

		for (int i = 0; i < count; i++)
			maxv = Math.max(group.getSeries(i).getScale(), maxv);

		maxv = Double.isInfinite(maxv) ? 0 : maxv;

		return maxv;
	}

	void fitBounds(BoundsSink sink)
	{
		sink.setBounds(this.x, this.y, this.width - 1, this.height - 1);
		squareBounds(sink);
	}

	/**
	 * Update the provided rect to the bounds of the grid cell of the node
	 */

	void layoutChild(PieChartView node, BoundsSink bounds)
	{
		if (getLayoutType() == 7
			|| getAxis().getSeriesCount() == 1)
		{
			/**
			 * A single chart fills the whole area
			 */

			if (this.chart.highQuality)
			{
				applyPadding();
				centerOffset(node, this);
			}

			fitBounds(bounds);
		}
		else
		{
			int insetX = this.chart.insetX;
			int insetY = this.chart.insetY;

			// This object's own bounds are shrunk here and restored by the matching inflate below,
			// so both must stay paired.
			this.inflate(-insetX, -insetY);

			int index = node.getPosition();
			// Cell pitch is the inset width plus one inset, divided by the columns: width 400,
			// inset 10 and 3 columns give 136, and each cell is 126 wide.
			int ax = (this.width + insetX) / this.cols;
			int ay = (this.height + insetY) / this.rows;

			int row = index / this.cols;
			// Row-major order: index 4 in 3 columns is row 1, column 1.
			int col = index - this.cols * row;

			bounds.x = this.x + ax * col;
			bounds.y = this.y + ay * row;
			bounds.width = ax - insetX;
			bounds.height = ay - insetY;

			/* ---- Center the last row when it is not full */

			int last = getCount();

			// On the last row of a partial grid, shift right by half the empty cells' width, e.g.
			// 2 rows of 3 with 5 charts shifts by half a cell.
			if ((row + 1) == this.rows && (last % this.cols) != 0)
				bounds.x += ((this.rows * this.cols) - last) * ax / 2;

			/* ---- Clip to maintain squarish shapes */

			squareBounds(bounds);

			this.inflate(insetX, insetY);

			centerOffset(node, bounds);

			if (getAxis().isScaled())
			{
				/**
				 * Inset the child bounds by the ratio of its total to the
				 * maximum
				 */

				double percent = node.total / this.maxValue;
				// A chart at half the maximum total keeps half its width: width 100 gives an inset
				// of 25.
				int inset = (int) ((bounds.width - (percent * bounds.width)) / 2);

				bounds.inflate(-inset, -inset);
			}
		}

		return;
	}

	public void refreshItems()
	{
		super.refreshItems();

		// maxValue is refreshed after the items, so layoutChild and isReady see the current
		// totals.
		this.maxValue = maxChildValue();
	}

	/**
	 * Refuse painting when there are no values or no room for the grid
	 */

	public boolean isReady()
	{
		int insetX = this.chart.insetX;
		int insetY = this.chart.insetY;

		// Needs a positive maximum total, and either a computed grid or room beyond twice the
		// insets.
		if (this.maxValue > 0
			&& ((this.rows > 0 && this.cols > 0)
				|| (this.width > (insetX * 2) && this.height > (insetY * 2))))
			return true;

		return false;
	}

	/**
	 * Compute the grid for pie charts and paint the items when ready
	 */

	public void paintContent(DrawContext p)
	{
		// Only pie layouts recompute the grid here; it must come before isReady, which checks rows
		// and cols.
		if (getLayoutType() == 6)
			computeGrid();

		if (isReady())
			paintItems(p);
	}

	/**
	 * Remember the current bounds and apply the padding
	 */

	public void layoutChildrenInto(DrawContext p)
	{
		// The unpadded bounds are saved for applyPadding and centerOffset.
		this.bounds2.copyFrom(this);

		applyPadding();
	}

	static void squareBounds(BoundsSink bounds)
	{
		/* ---- Clip to maintain squarish shapes */

		if (bounds.width > bounds.height)
		{
			// Wider than tall: centered horizontally and cut to a square of the height.
			bounds.x += ((bounds.width - bounds.height) / 2);
			bounds.y += bounds.height - bounds.height;
			bounds.width = bounds.height = bounds.height;
		}
		else
		{
			bounds.y += ((bounds.height - bounds.width) / 2);
			bounds.height = bounds.width = bounds.width;
		}

		return;
	}

	/**
	 * Compute the rows and columns of the grid that give the largest cells
	 */

	private void computeGrid()
	{
		if (getLayoutType() == 7
			|| getAxis().getSeriesCount() == 1)
		{
			this.cols = this.rows = 1;
		}
		else
		{
			int insetX = this.chart.insetX;
			int insetY = this.chart.insetY;

			this.inflate(-insetX, -insetY);

			int size = getCount();
			int x, ax, ay, oa, n, m, la;

			// With no children the loop is skipped and rows and cols remain zero.
			this.cols = this.rows = n = oa = 0;
			ax = this.width + insetX;
			ay = this.height + insetY;

			// Tries every row count. m is the ceiling of size / n, e.g. 5 charts in 2 rows need 3
			// columns, and a cell's side is the smaller of its width and height.
			for (n = 1; n <= size; n++)
			{
				m = size / n + ((size % n) > 0 ? 1 : 0);
				x = ax / m - insetX;
				la = ay / n - insetY;

				if (la < x)
					x = la;

				// Strict comparison keeps the fewest rows when two grids tie.
				if (oa < x)
				{
					oa = x;
					this.rows = n;
					this.cols = m;
				}
			}

			this.inflate(insetX, insetY);
		}
	}
}
