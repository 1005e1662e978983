package com.f1j.spreadsheet;

import com.seldelor.util.F1Exception;

/**
 * Edits the sheet of a view for its tools: moves, copies and clears ranges of cells with the
 * book's reference fix-up, and sets row heights. What it changes goes into the undo record of
 * the action under way.
 */
public class SheetUpdater
{
	private ViewContext context;

	SheetUpdater(ViewContext context)
	{
		this.context = context;
	}

	private SheetImpl sheet()
	{
		return (SheetImpl) context.getActiveSheet();
	}

	/**
	* Repaint a range.
	*/
	public void invalidate(RefRange range, short what)
	{
		context.view.invalidate();
	}

	/**
	* Empty the cells of a range.
	*/
	public void clearRange(RefRange range, boolean wholeRows, short type, short what, boolean shift) throws F1Exception
	{
		SheetImpl sheet = sheet();
		for (int r = range.firstRow; r <= Math.min(range.lastRow, sheet.count - 1); r++)
		{
			SheetRow row = sheet.rows[r];
			for (int c = range.firstCol; row != null && c <= Math.min(range.lastCol, row.cellCount - 1); c++)
			{
				if (row.cells[c] != null)
				{
					save(r, c);
					sheet.putCell(r, c, null);
				}
			}
		}
		changed(sheet);
	}

	/**
	* Copy the cells of src into dst, which has the same size; relative references of copied
	* formulas move with them.
	*/
	public void copyRange(RefRange dst, RefRange src, short type, boolean skipBlanks, short what) throws F1Exception
	{
		SheetImpl sheet = sheet();
		int dRows = dst.firstRow - src.firstRow;
		int dCols = dst.firstCol - src.firstCol;
		java.util.ArrayList<SheetCell> cells = new java.util.ArrayList<SheetCell>();
		for (int r = src.firstRow; r <= src.lastRow; r++)
		{
			for (int c = src.firstCol; c <= src.lastCol; c++)
				cells.add(r < sheet.count ? sheet.getCell(r, c) : null);
		}
		int i = 0;
		for (int r = src.firstRow; r <= src.lastRow; r++)
		{
			for (int c = src.firstCol; c <= src.lastCol; c++)
			{
				SheetCell cell = cells.get(i++);
				if (skipBlanks && cell == null)
					continue;
				save(r + dRows, c + dCols);
				SheetCell copy = null;
				if (cell != null && cell.getFormula() != null)
					copy = sheet.book.getCalcEngine().getFormulaCell(sheet, cell.format, r + dRows, c + dCols, cell.getFormula().copy(BookImpl.formulaContext));
				else if (cell != null)
				{
					copy = new SheetCell(sheet, cell.format);
					copy.assignFrom(cell);
				}
				sheet.putCell(r + dRows, c + dCols, copy);
			}
		}
		changed(sheet);
	}

	/**
	* Move the cells of rows r1 to r2, columns c1 to c2 by dRows and dCols; the formulas that
	* refer to them follow them.
	*/
	public void moveRange(int r1, int c1, int r2, int c2, int dRows, int dCols, boolean insert, boolean clip, int flags, UndoRecord undo) throws F1Exception
	{
		SheetImpl sheet = sheet();
		java.util.ArrayList<Object[]> cells = new java.util.ArrayList<Object[]>();
		for (int r = r1; r <= Math.min(r2, sheet.count - 1); r++)
		{
			SheetRow row = sheet.rows[r];
			for (int c = c1; row != null && c <= Math.min(c2, row.cellCount - 1); c++)
			{
				if (row.cells[c] != null)
				{
					cells.add(new Object[] { new int[] { r, c }, row.cells[c] });
					sheet.putCell(r, c, null);
				}
			}
		}
		for (Object[] moved : cells)
		{
			int[] at = (int[]) moved[0];
			sheet.putCell(at[0] + dRows, at[1] + dCols, (SheetCell) moved[1]);
		}
		int s = sheet.getSheetNumber();
		sheet.book.getCalcEngine().fixup(sheet.book, s, r1, c1, s, r2, c2, sheet.book, s, r1 + dRows, c1 + dCols, s, r2 + dRows, c2 + dCols, flags, undo);
		if (undo != null)
			undo.setMove(r1 + dRows, c1 + dCols, r2 + dRows, c2 + dCols, dRows, dCols);
		changed(sheet);
	}

	/**
	* Set the height of rows first to last in twips.
	*/
	public void setHeaderSize(int first, int last, int twips, boolean cols, boolean fit) throws F1Exception
	{
		SheetImpl sheet = sheet();
		for (int r = first; r <= last; r++)
		{
			if (context.recording != null)
				context.recording.saveHeight(r, sheet.getRowHeight(r));
			sheet.setRowHeight(r, twips);
		}
		context.view.invalidate();
	}

	/**
	* Set the height of the rows that have none of their own.
	*/
	public void setDefaultHeaderSize(int twips)
	{
		sheet().setRowHeight(-1, twips);
		context.view.invalidate();
	}

	private void save(int row, int col)
	{
		if (context.recording != null)
			context.recording.saveCell(row, col);
	}

	private void changed(SheetImpl sheet)
	{
		sheet.book.needsFullRecalc = true;
		sheet.book.cellsChanged();
		context.view.invalidate();
	}
} // class SheetUpdater
