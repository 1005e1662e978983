package com.f1j.spreadsheet;

import com.f1j.mvc.Controller;
import com.f1j.mvc.SheetView;
import com.f1j.mvc.Tool;
import com.f1j.mvc.ViewSettings;
import com.seldelor.util.F1Exception;

/**
 * The controller of a sheet view: its tools, the kind of object to insert, the object edited in
 * place, the undo list and the updater that edits the sheet. A press ends the edit in place; a
 * press that no tool takes selects the cell under it (shift extends the selection), and dragging
 * extends it.
 */
public class ViewContext extends Controller
{
	public View view;
	private short insertType;
	private SheetUpdater updater = new SheetUpdater(this);
	private java.util.ArrayList<UndoRecord> undoList = new java.util.ArrayList<UndoRecord>();
	/** The undo record of the action under way, which the updater adds to; null when none. */
	UndoRecord recording;
	/** The object being edited in place, null when none. */
	GRObject editedObject;

	ViewContext(View view)
	{
		this.view = view;
		tools = new Tool[] { new PassThroughTool(this), new ObjectInsertTool(this), new ObjectClickTool(this), new ObjectMoveTool(this),
			new ResizeTool(this), new RangeMoveTool(this) };
	}

	public SheetView getActiveView()
	{
		return view;
	}

	public ViewSettings getSettings()
	{
		return view.getSettings();
	}

	public Sheet getActiveSheet()
	{
		return view.getSheet();
	}

	public short getInsertType()
	{
		return insertType;
	}

	/**
	* Set the kind of object the next press and drag inserts; 0 inserts none.
	*/
	public void setInsertType(short type)
	{
		insertType = type;
	}

	public boolean canInsert(short type)
	{
		return type != 0;
	}

	/**
	* Edit an object in place: the edit of another object ends, and the object opens its editor
	* over its box in the view.
	*/
	public void editObject(GRObject object)
	{
		if (object == editedObject)
			return;
		endEdit(true);
		editedObject = object;
		if (object.createEditor(view.linkOf(object)) == null)
			editedObject = null;
	}

	/**
	* End the edit in place; with commit the edited text goes into the object.
	*/
	public void endEdit(boolean commit)
	{
		GRObject object = editedObject;
		editedObject = null;
		if (object != null)
			object.endEdit(commit);
	}

	public boolean isEditing()
	{
		return editedObject != null;
	}

	public SheetUpdater getUpdater()
	{
		return updater;
	}

	public boolean isUndoEnabled()
	{
		return true;
	}

	public void addUndo(UndoRecord record)
	{
		undoList.add(record);
		recording = record;
	}

	/**
	* Undo the last action that added an undo record.
	* @return false when there is none
	*/
	public boolean undo() throws F1Exception
	{
		if (undoList.isEmpty())
			return false;
		recording = null;
		undoList.remove(undoList.size() - 1).undo();
		finishUpdate();
		return true;
	}

	/**
	* Recalculate the book after an edit and lay the view out again.
	*/
	public void finishUpdate()
	{
		BookImpl book = (BookImpl) view.getBook();
		try
		{
			book.getCalcEngine().recalc(book, false, true);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		view.invalidate();
	}

	public void mousePressed(int x, int y, int clickCount, boolean shift, boolean control)
	{
		recording = null;
		endEdit(true);
		super.mousePressed(x, y, clickCount, shift, control);
	}

	protected void pressCell(int x, int y, boolean extend)
	{
		Selection selection = view.getSelection();
		CellPosition at = new CellPosition();
		at.copyFrom(selection.activeCell);
		view.getPane(63).hitCell(x, y, at, false, false);
		if (extend)
		{
			CellPosition active = selection.activeCell;
			selection.setSelection(active.row, active.col, at.row, at.col, active.row, active.col, active.row, active.col);
		}
		else
			selection.setSelection(at.row, at.col, at.row, at.col, at.row, at.col, at.row, at.col);
		view.repaintSelection();
	}

	protected void dragCell(int x, int y)
	{
		pressCell(x, y, true);
	}
} // class ViewContext
