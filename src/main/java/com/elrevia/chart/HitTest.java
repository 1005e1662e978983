package com.elrevia.chart;

import com.f1j.paint.BoundsSink;
import com.f1j.paint.DrawContext;
import com.f1j.paint.PaintState;
import com.f1j.paint.PointArray;
import com.seldelor.util.LockableBase;

/**
 * A hit test or a query run through ChartPainter.render with no draw context. A hit test at a
 * point ends with the part drawn on top there as its result (the painter itself when no part is
 * there). A query (kind, index, sub-index) finds the part of that kind instead: 9 the series at
 * index, 10 its labels, 11 and 12 point sub-index of the series at index. Set as the view's
 * selection, it draws the selected part's handles at the end of a paint. The statics add
 * handles and outlines to a PaintState.
 */
public class HitTest
{
	public int x, y;
	private boolean query;
	private int kind, index, subIndex;
	private Object target;
	private ChartElement result;
	private ChartElement selection;

	/**
	 * A hit test at a point.
	 */
	public HitTest(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	/**
	 * A query for the part of a kind at an index and sub-index.
	 */
	public HitTest(int kind, int index, int subIndex)
	{
		this.query = true;
		this.kind = kind;
		this.index = index;
		this.subIndex = subIndex;
	}

	public boolean isQuery()
	{
		return this.query;
	}

	/**
	 * In a query, take the part when it is of the kind asked for; return true when taken.
	 */
	public boolean visit(ChartElement e)
	{
		if (e != null && e.getKind() == this.kind)
		{
			this.result = e;
			return true;
		}
		return false;
	}

	/**
	 * Make a part the result; parts hit later are drawn over earlier ones and win.
	 */
	public void setResult(ChartElement e)
	{
		this.result = e;
	}

	public ChartElement getResult()
	{
		return this.result;
	}

	/**
	 * Return the model object of the selected part, which a new hit narrows down from, or null.
	 */
	public Object getTarget()
	{
		return this.target;
	}

	/**
	 * True when no part is selected, so a hit gives the finest part at the point.
	 */
	public boolean matchesAll()
	{
		return this.target == null;
	}

	public int getKind()
	{
		return this.kind;
	}

	public int getIndex()
	{
		return this.index;
	}

	public int getSubIndex()
	{
		return this.subIndex;
	}

	/**
	 * A query for every part in a region; this hit test asks at a point or for a kind.
	 */
	public boolean isRegionQuery()
	{
		return false;
	}

	public boolean accepts(ChartPainter painter)
	{
		return false;
	}

	/**
	 * Select a part: paintSelection draws its handles.
	 */
	public void setSelection(ChartElement e)
	{
		this.selection = e;
	}

	/**
	 * Draw the handles and outlines of the selected part, when the chart is drawn.
	 */
	public void paintSelection(DrawContext dc, BoundsSink clip)
	{
		if (dc == null || this.selection == null)
			return;
		PaintState state = new PaintState();
		this.selection.paint(state);
		dc.saveState();
		dc.clip(clip);
		dc.applyCursor(0, 0);
		for (int i = 0; i < state.outlines.size(); i++)
			dc.drawOutline((PointArray) state.outlines.elementAt(i));
		dc.applyRow(0);
		for (int i = 0; i < state.handles.count; i++)
			dc.fillRect(state.handles.x[i] - 2, state.handles.y[i] - 2, 5, 5);
		dc.restoreState();
	}

	/**
	 * The plot's parts are about to be replaced: the selection, which may be one of them, goes.
	 */
	public void beginUpdate()
	{
		this.selection = null;
		this.result = null;
	}

	public void endUpdate()
	{
		this.target = null;
	}

	public static void addHandle(PaintState state, int x, int y)
	{
		state.handles.addPoint(x, y);
	}

	/**
	 * Add handles at the start and the end of a line, as asked.
	 */
	public static void addLineHandles(PaintState state, int x1, int y1, int x2, int y2, boolean start, boolean end)
	{
		if (start)
			addHandle(state, x1, y1);
		if (end)
			addHandle(state, x2, y2);
	}

	public static void addOutline(PaintState state, PointArray shape)
	{
		PointArray copy = new PointArray();
		copy.copyFrom(shape);
		state.outlines.addElement(copy);
	}

	/**
	 * Add the outline of a box and a handle at each corner.
	 */
	public static void paintBounds(PaintState state, BoundsSink box)
	{
		paintFrame(state, box);
		paintHandles(state, box);
	}

	public static void paintFrame(PaintState state, BoundsSink box)
	{
		addOutline(state, box.getPoints());
	}

	/**
	 * Add a handle at each corner of a box.
	 */
	public static void paintHandles(PaintState state, BoundsSink box)
	{
		PointArray corners = box.getPoints();
		for (int i = 0; i < corners.count; i++)
			addHandle(state, corners.x[i], corners.y[i]);
	}

	/**
	 * Add a handle at the centre of a box.
	 */
	public static void paintCenter(PaintState state, BoundsSink box)
	{
		addHandle(state, box.x + box.halfWidth(), box.y + box.halfHeight());
	}

	/**
	 * Add a handle at the middle of each edge of a part that can be resized, for the text box.
	 */
	public static void applyText(PaintState state, ChartElement2 e)
	{
		if (!e.allowsResize())
			return;
		addHandle(state, e.x + e.halfWidth(), e.y);
		addHandle(state, e.x + e.width, e.y + e.halfHeight());
		addHandle(state, e.x + e.halfWidth(), e.y + e.height);
		addHandle(state, e.x, e.y + e.halfHeight());
	}

	/**
	 * Add the handles of each box of a list: a marker per point.
	 */
	public static void paintMarkers(PaintState state, LockableBase boxes)
	{
		for (int i = 0; i < boxes.count; i++)
		{
			BoundsSink b = (BoundsSink) boxes.items[i];
			addHandle(state, b.x + b.halfWidth(), b.y + b.halfHeight());
		}
	}
}
