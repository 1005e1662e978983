package com.f1j.spreadsheet;

import com.seldelor.util.F1Exception;

/**
 * What an action of a view changed, so that it can be undone: the selection and the objects'
 * anchors before it, the object it inserted, the cells it moved, and the cells and row heights
 * it replaced, and the formulas that the fix-up of references changed. code names the action.
 */
public class UndoRecord implements FixupListener
{
	public int code;
	private ViewContext context;
	private SheetImpl sheet;
	private Selection selection;
	private GRObject object;
	private RefRange moved;
	private int dRows;
	private int dCols;
	private java.util.ArrayList<Object[]> cells = new java.util.ArrayList<Object[]>();
	private java.util.ArrayList<int[]> heights = new java.util.ArrayList<int[]>();
	private java.util.ArrayList<Object[]> anchors = new java.util.ArrayList<Object[]>();
	private java.util.ArrayList<Object[]> formulas = new java.util.ArrayList<Object[]>();

	public UndoRecord(ViewContext context, int code)
	{
		this(context, null, null, code);
	}

	/**
	* A record of the insertion of an object.
	*/
	public UndoRecord(ViewContext context, int code, GRObject object)
	{
		this(context, null, null, code);
		this.object = object;
	}

	/**
	* A record of an action on a range, with the selection before it (null for the current one).
	*/
	public UndoRecord(ViewContext context, RefRange range, Selection selection, int code)
	{
		this.context = context;
		this.code = code;
		sheet = (SheetImpl) context.getActiveSheet();
		this.selection = (selection != null ? selection : context.view.getSelection()).snapshot(null);
		GRObjectIterator objects = sheet.getObjectIterator();
		for (boolean more = objects.first(); more; more = objects.next())
		{
			AnchorPosition pos = new AnchorPosition();
			pos.copyFrom(objects.current.m_pos);
			pos.firstColOffset = objects.current.m_pos.firstColOffset;
			pos.firstRowOffset = objects.current.m_pos.firstRowOffset;
			pos.lastColOffset = objects.current.m_pos.lastColOffset;
			pos.lastRowOffset = objects.current.m_pos.lastRowOffset;
			anchors.add(new Object[] { objects.current, pos });
		}
	}

	/**
	* Keep a cell as it is before it is replaced: a formula by its text.
	*/
	void saveCell(int row, int col)
	{
		SheetCell cell = sheet.getCell(row, col);
		String formula = null;
		if (cell != null && cell.getFormula() != null)
			formula = sheet.book.getCalcEngine().unparse(cell.getFormula(), sheet.book, sheet, row, col, sheet.book.getLocale()).toString();
		cells.add(new Object[] { new int[] { row, col }, cell, formula });
	}

	/**
	* Keep the formula of a cell that the fix-up of references is about to change.
	*/
	public void formulaChanging(Object owner, Formula formula)
	{
		if (owner instanceof com.quavivan.calc.CellNode)
			formulas.add(new Object[] { owner, ((com.quavivan.calc.CellNode) owner).formula });
	}

	public void objectChanging(Object object)
	{
	}

	void saveHeight(int row, int twips)
	{
		heights.add(new int[] { row, twips });
	}

	/**
	* Note that the cells now in rows r1 to r2, columns c1 to c2 were moved there by dRows and
	* dCols.
	*/
	void setMove(int r1, int c1, int r2, int c2, int dRows, int dCols)
	{
		moved = new RefRange();
		moved.set(r1, c1, r2, c2);
		this.dRows = dRows;
		this.dCols = dCols;
	}

	/**
	* Put back what the action changed, the last change first.
	*/
	void undo() throws F1Exception
	{
		if (object != null)
		{
			sheet.removeGRObject(object);
			// the components that showed it leave the views with it
			for (ObjectLink link = object.links; link != null; link = link.nextLink)
				if (link.view != null && link.component instanceof java.awt.Component)
					link.view.removeEditor((java.awt.Component) link.component, true);
		}
		if (moved != null)
			context.getUpdater().moveRange(moved.firstRow, moved.firstCol, moved.lastRow, moved.lastCol, -dRows, -dCols, false, false, 0, null);
		for (int i = formulas.size() - 1; i >= 0; i--)
			((com.quavivan.calc.CellNode) formulas.get(i)[0]).formula = (com.quavivan.calc.FormulaRef) formulas.get(i)[1];
		for (int i = cells.size() - 1; i >= 0; i--)
		{
			Object[] saved = cells.get(i);
			int[] at = (int[]) saved[0];
			if (saved[2] != null)
				sheet.setEntry(at[0], at[1], "=" + saved[2]);
			else
				sheet.putCell(at[0], at[1], (SheetCell) saved[1]);
		}
		for (int i = heights.size() - 1; i >= 0; i--)
			sheet.setRowHeight(heights.get(i)[0], heights.get(i)[1]);
		for (Object[] anchor : anchors)
		{
			AnchorPosition pos = (AnchorPosition) anchor[1];
			AnchorPosition now = ((GRObject) anchor[0]).m_pos;
			now.copyFrom(pos);
			now.firstColOffset = pos.firstColOffset;
			now.firstRowOffset = pos.firstRowOffset;
			now.lastColOffset = pos.lastColOffset;
			now.lastRowOffset = pos.lastRowOffset;
		}
		sheet.book.needsFullRecalc = true;
		sheet.book.cellsChanged();
		context.view.getSelection().copyFrom(selection);
	}
} // class UndoRecord
