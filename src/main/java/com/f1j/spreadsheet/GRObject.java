package com.f1j.spreadsheet;

import com.f1j.mvc.Adapter;
import com.f1j.mvc.HitTestContext;
import com.f1j.paint.CellCursor;
import com.f1j.paint.CellValue;
import com.f1j.paint.Insets2;
import com.f1j.ui.ComponentHandle;
import com.seldelor.util.CopyInfo;
import com.seldelor.util.F1Exception;

/**
 * A drawing object on a sheet. The sheet keeps its objects in a list linked through next;
 * m_pos anchors the object to cells, and m_bDeleted marks one that a fix-up removed. A plain
 * object holds no formulas; kinds that hold some answer for them.
 */
public class GRObject
{
	public GRObject next, prev;
	/** The number the sheet's object table gave the object, 0 when it has none. */
	public int id;
	public AnchorPosition m_pos = new AnchorPosition();
	public boolean m_bDeleted;
	/** The sheet that holds the object. */
	protected SheetImpl sheet;

	/** The group that holds the object, null when it stands on the sheet itself. */
	RadioGroup group;
	/** How the views show the object, linked through nextLink. */
	ObjectLink links;
	/** The line around the object and its fill. */
	private CellCursor pen = new CellCursor();
	private CellValue brush = new CellValue();
	/** Set while the object is being inserted with the mouse. */
	public boolean inserting;
	/** While the mouse inserts or moves the object: the view, the box where it started and the box it has now, in pixels. */
	private ViewContext tracking;
	private Insets2 start;
	private Insets2 current;

	public SheetImpl getSheet()
	{
		return sheet;
	}

	/**
	* Return the kind of the object; a plain object has none, 0. A chart is 5.
	*/
	public short getType()
	{
		return 0;
	}

	/**
	* Return the place of the object in columns and rows: the anchor cells plus the offsets as
	* fractions of a cell.
	*/
	public GRObjectPos getPos()
	{
		return new GRObjectPos(m_pos.firstCol + m_pos.firstColOffset / 1024.0,
			m_pos.firstRow + m_pos.firstRowOffset / 256.0,
			m_pos.lastCol + m_pos.lastColOffset / 1024.0,
			m_pos.lastRow + m_pos.lastRowOffset / 256.0);
	}

	/**
	* Return the bounds of the object in twips on a sheet that places its objects in twips (sheet
	* type 1). A worksheet places its objects by their anchor, so a plain object has none: null.
	*/
	public com.f1j.paint.BoundsSink getTwipsCoordinates()
	{
		return null;
	}

	/**
	* Draw the object into a context at the size w by h in pixels. A plain object has no picture
	* and draws nothing; kinds with a picture override it.
	*/
	public void draw(com.f1j.paint.DrawContext dc, int w, int h)
	{
	}

	/**
	* Set the place of the object in columns and rows (see getPos); a negative place is refused
	* with F1Exception(2).
	*/
	public void setPos(double x1, double y1, double x2, double y2) throws F1Exception
	{
		if (x1 < 0 || y1 < 0 || x2 < 0 || y2 < 0)
			throw new F1Exception((short) 2);
		m_pos.firstCol = (int) x1;
		m_pos.firstColOffset = (int) ((x1 - (int) x1) * 1024);
		m_pos.firstRow = (int) y1;
		m_pos.firstRowOffset = (int) ((y1 - (int) y1) * 256);
		m_pos.lastCol = (int) x2;
		m_pos.lastColOffset = (int) ((x2 - (int) x2) * 1024);
		m_pos.lastRow = (int) y2;
		m_pos.lastRowOffset = (int) ((y2 - (int) y2) * 256);
	}

	public RadioGroup getGroup()
	{
		return group;
	}

	void setGroup(RadioGroup group)
	{
		this.group = group;
	}

	/**
	* Return the platform component that shows the object in a view, null when the view paints
	* it.
	*/
	ComponentHandle createControl(Adapter adapter)
	{
		return null;
	}

	/**
	* Print the object into a box of w by h pixels at the origin of the context.
	*/
	void printTo(DrawContext dc, ObjectLink link, int w, int h, Insets2 clip)
	{
		draw(dc.graphics, w, h);
	}

	/**
	* Whether a point (x, y) in the pixels of a view hits the object, whose box there is bounds.
	*/
	boolean hitTestBounds(ViewContext view, Insets2 bounds, int x, int y)
	{
		return x >= bounds.left && x <= bounds.right && y >= bounds.top && y <= bounds.bottom;
	}

	/**
	* Whether a point (x, y) in an object of w by h pixels hits it: its border, or anywhere in it
	* when it is filled.
	*/
	boolean hitTest(ViewContext view, int w, int h, int x, int y, boolean selected, HitTestContext tool)
	{
		return hitTestBox(x, y, w, h, getBrush().isEmpty());
	}

	/**
	* Whether a point lies in a box of w by h at the origin, or with edgeOnly within 3 pixels of its
	* edge.
	*/
	boolean hitTestBox(int x, int y, int w, int h, boolean edgeOnly)
	{
		if (x < 0 || y < 0 || x > w || y > h)
			return false;
		return !edgeOnly || x <= 3 || y <= 3 || x >= w - 3 || y >= h - 3;
	}

	/**
	* A press on the object at (x, y): return whether it took it. A plain object takes none.
	*/
	boolean dispatchPress(ViewContext view, int x, int y)
	{
		return false;
	}

	boolean dispatchDrag(ViewContext view, int x, int y)
	{
		return false;
	}

	/**
	* Have the views that show the object draw it again.
	*/
	void invalidate()
	{
		for (ObjectLink link = links; link != null; link = link.nextLink)
		{
			if (link.view != null)
				link.view.invalidate();
		}
	}

	/**
	* Load the line and fill of the object into a format.
	*/
	protected void loadAttributes(FormatAccessor accessor)
	{
		try
		{
			accessor.setLineStyle((short) pen.getMode());
			accessor.setLineColorIndex(pen.getRow());
			accessor.setLineWeight(pen.getCol());
			accessor.setLineAuto(pen.isFlagged());
		}
		catch (F1Exception e)
		{
			// a line the object holds is always valid
		}
		accessor.readPattern(brush);
	}

	/**
	* Give the object the line and fill that a format defines.
	*/
	protected void applyAttributes(FormatAccessor accessor)
	{
		accessor.writeLineTo(pen);
		accessor.writePatternTo(brush);
	}

	/**
	* Return the format of the object as a format writer holding it.
	*/
	FormatWriter getObjectFormat()
	{
		FormatWriter w = new FormatWriter();
		writeFormat(w);
		return w;
	}

	/**
	* Add the format of the object to a writer.
	*/
	protected void writeFormat(FormatWriter w)
	{
		FormatAccessor accessor = new FormatAccessor(this);
		loadAttributes(accessor);
		w.add(accessor);
	}

	/**
	* Add the formats of the objects this one consists of: a plain object is one.
	*/
	protected void writeObjects(FormatWriter w)
	{
		writeFormat(w);
	}

	public CellCursor getPen()
	{
		return pen;
	}

	public CellValue getBrush()
	{
		return brush;
	}

	/**
	* Return a copy of this object on a sheet.
	*/
	GRObject copy(SheetImpl sheet, CopyInfo info) throws F1Exception
	{
		GRObject copy = new GRObject();
		copy.sheet = sheet;
		copy.copyFrom(this, info);
		return copy;
	}

	/**
	* Take the place, line and fill of another object.
	*/
	void copyFrom(GRObject object, CopyInfo info) throws F1Exception
	{
		m_pos.set(object.m_pos.firstRow, object.m_pos.firstCol, object.m_pos.lastRow, object.m_pos.lastCol);
		m_pos.firstColOffset = object.m_pos.firstColOffset;
		m_pos.firstRowOffset = object.m_pos.firstRowOffset;
		m_pos.lastColOffset = object.m_pos.lastColOffset;
		m_pos.lastRowOffset = object.m_pos.lastRowOffset;
		pen.copyFrom(object.pen);
		brush.copyFrom(object.brush);
	}

	/**
	* The object changed: with modified the book is marked modified, so it is saved again.
	*/
	public void update(boolean modified)
	{
		invalidate();
		if (modified && sheet != null)
			sheet.getBook().setModified(true);
	}

	/**
	* Write the record of the object; false when something could not be written. A plain object
	* has no record.
	*/
	protected boolean writeRecord(RecordWriter writer) throws Exception
	{
		return true;
	}

	/**
	* Write the object to a file: its record, which this ends. Return false when something could
	* not be written.
	*/
	boolean writeObj(RecordWriter writer) throws Exception
	{
		boolean complete = writeRecord(writer);
		writer.flushRecord();
		return complete;
	}

	/**
	* Write the object as the content of a sheet of its own (a chart sheet).
	*/
	void write(BiffWriter writer) throws Exception
	{
		if (!writeObj(writer))
			writer.markDataLoss();
	}

	/**
	* Whether the object answers the mouse itself; a plain object does, so a double-click edits it.
	*/
	public boolean isInteractive(boolean selected, boolean runMode)
	{
		return true;
	}

	/**
	* Return what a click on the object runs, null for nothing.
	*/
	public Object getClickAction(PropRecord prop)
	{
		return null;
	}

	public boolean isLocked()
	{
		return false;
	}

	/**
	* Set the cursor for a point in the object's box rect; false when the object has no cursor of
	* its own there, which leaves a press there to the other tools.
	*/
	public boolean updateCursor(ViewContext view, Insets2 rect, int x, int y)
	{
		return false;
	}

	public boolean mouseDrag(ViewContext view, int x, int y)
	{
		return true;
	}

	public boolean mouseUp(ViewContext view, int x, int y)
	{
		return true;
	}

	/**
	* Start inserting the object at a point of a view: it joins the sheet with a box of no size
	* there.
	* @return true when the insertion is complete at once; a box never is
	*/
	public boolean beginInsert(ViewContext view, int x, int y)
	{
		tracking = view;
		start = new Insets2(x, y, x, y);
		current = new Insets2(x, y, x, y);
		view.view.toAnchor(current, m_pos);
		sheet.objectTable.add(this);
		view.view.invalidate();
		return false;
	}

	/**
	* The insertion was dragged by dx, dy from its start: the box spans the two points.
	*/
	public void dragInsert(ViewContext view, int dx, int dy)
	{
		current.set(Math.min(start.left, start.left + dx), Math.min(start.top, start.top + dy),
			Math.max(start.left, start.left + dx), Math.max(start.top, start.top + dy));
		view.view.toAnchor(current, m_pos);
		view.view.invalidate();
	}

	/**
	* @return true: the insertion ends at the release
	*/
	public boolean releaseInsert(ViewContext view, int dx, int dy)
	{
		dragInsert(view, dx, dy);
		return true;
	}

	public void endInsert(ViewContext view)
	{
		tracking = null;
	}

	public void dispose(ViewContext view)
	{
		tracking = null;
	}

	/**
	* Draw the object while it is inserted; the view paints it with the sheet.
	*/
	public void draw(ViewContext view, com.f1j.paint.DrawContext dc)
	{
	}

	/**
	* Start moving the object, whose box in the view is rect.
	*/
	public void beginMove(ViewContext view, Insets2 rect, int x, int y) throws F1Exception
	{
		tracking = view;
		start = new Insets2(rect.left, rect.top, rect.right, rect.bottom);
		current = new Insets2(rect.left, rect.top, rect.right, rect.bottom);
	}

	/**
	* The move was dragged by dx, dy from its start.
	*/
	public void dragMove(ViewContext view, int dx, int dy)
	{
		current.set(start.left + dx, start.top + dy, start.right + dx, start.bottom + dy);
		view.view.toAnchor(current, m_pos);
		view.view.invalidate();
	}

	/**
	* End the move; the object pressed or moved is then the view's selection.
	*/
	public void endMove(ViewContext view, int dx, int dy)
	{
		dragMove(view, dx, dy);
		tracking = null;
		view.view.getSelection().selectObject(this);
		// laid out again after the move, so that the objects' components follow the selection
		view.view.getPane(63);
		view.view.repaintSelection();
	}

	/**
	* Move the object being moved or inserted by dx, dy pixels.
	*/
	public void translate(int dx, int dy)
	{
		if (tracking != null)
		{
			start.set(start.left + dx, start.top + dy, start.right + dx, start.bottom + dy);
			current.set(current.left + dx, current.top + dy, current.right + dx, current.bottom + dy);
			tracking.view.toAnchor(current, m_pos);
			tracking.view.invalidate();
		}
	}

	/**
	* Open an editor of the object in a view; a plain object has none.
	*/
	ComponentHandle createEditor(ObjectLink link)
	{
		return null;
	}

	void endEdit(boolean commit)
	{
	}

	/**
	* The selection of a view changed: an object that a component of its own shows there (handle)
	* follows it. A plain object has no such component.
	*/
	void toggleSelection(ComponentHandle handle, View view)
	{
	}

	/**
	* The book was recalculated; a kind that shows values of cells takes them again.
	*/
	void onRecalcRequest() throws F1Exception
	{
	}

	public int getFormulaCount()
	{
		return 0;
	}

	public Formula getFormula(int index)
	{
		throw new IndexOutOfBoundsException();
	}

	public FormulaContainer getFormulaContainer(int index)
	{
		throw new IndexOutOfBoundsException();
	}
} // class GRObject
