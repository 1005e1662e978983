package com.f1j.data;

import com.f1j.data.query.BaseDataQuery;
import com.f1j.data.query.DataQuery;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.NamedRange;
import com.f1j.spreadsheet.RefRange;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.SheetNames;
import com.quavivan.calc.Operand;
import com.seldelor.util.F1Exception;
import com.seldelor.util.Obj;
import com.seldelor.util.TextBuffer;

/**
 * The cells of a sheet that a query fills, from the anchor cell (col, row) on. A refresh first
 * empties the cells the last one filled, then writes the column names, when the handler sends
 * any, as the first row and the data rows below them. The area is kept as the sheet's defined
 * name of the range's name (e.g. Sheet1!Range1 = $B$3:$E$9), so formulas can use it.
 */
public class DataRangeImpl extends Obj implements DataRange, DataRangeIterator {
	SheetImpl sheet;
	private String name;
	private BaseDataQuery query;

	// the area: the anchor and the last row and column (the anchor cell alone before a refresh)
	private int col, row, lastCol, lastRow;

	// the refresh cursor: the next column name, the row being written and its next cell
	private int nameCol, curRow, cellCol;
	private boolean nameSet;

	/**
	 * Defines the range's name on the sheet; autoSort is not read.
	 */
	public DataRangeImpl(SheetImpl sheet, String name, int col, int row, boolean autoSort) throws F1Exception {
		this.sheet = sheet;
		this.name = name;
		move(col, row);
	}

	public String getName() {
		return name;
	}

	public DataQuery getQuery() {
		return query;
	}

	public com.f1j.spreadsheet.Sheet getSheet() {
		return sheet;
	}

	/**
	 * A range takes no stylesheet of its own; its data come as the handler sends them.
	 */
	public XSLTDocument getXSLTDocument() {
		return null;
	}

	/**
	 * The column names the handler sends are written as the first row.
	 */
	public boolean isIncludeFieldNames() {
		return true;
	}

	public boolean isIncludeRowNumbers() {
		return false;
	}

	public boolean isFillDownFormulasAdjacentToRange() {
		return false;
	}

	public boolean isAdjustColWidth() {
		return false;
	}

	/**
	 * A refresh overwrites the cells the last one filled.
	 */
	public int getInsertMode() {
		return 2;
	}

	/**
	 * The cells keep their formats.
	 */
	public int getCellFormattingMode() {
		return 1;
	}

	public void setQuery(BaseDataQuery q) {
		query = q;
	}

	public boolean intersects(int col, int row) {
		return col >= this.col && col <= lastCol && row >= this.row && row <= lastRow;
	}

	/**
	 * Anchors the range at another cell of its sheet, as the anchor cell alone.
	 */
	public void move(int col, int row) throws F1Exception {
		this.col = lastCol = col;
		this.row = lastRow = row;
		defineName();
	}

	/**
	 * Takes the area from the range's defined name again, which formulas' fix-ups keep in step
	 * with the sheet; nothing changes when the name is gone.
	 */
	public void update() throws F1Exception {
		BookImpl book = sheet.getBook();
		NamedRange n = book.findDefinedName(name, sheet);
		if (n == null || n.formula == null)
			return;
		RefRange area = new RefRange();
		if (((Operand) book.getCalcEngine().evaluate(n.formula, sheet, 0, 0, false)).getRange(area)) {
			col = area.firstCol;
			row = area.firstRow;
			lastCol = area.lastCol;
			lastRow = area.lastRow;
		}
	}

	private void defineName() throws F1Exception {
		TextBuffer text = new TextBuffer();
		SheetNames.formatArea(row, col, lastRow, lastCol, true, true, true, true, false, text);
		BookImpl book = sheet.getBook();
		book.defineName(sheet, text.toString(), 0, 0, name, null, book.getLocale());
	}

	// DataRangeIterator

	public void startRange() throws F1Exception {
		for (int r = row; r <= lastRow; r++) {
			for (int c = col; c <= lastCol; c++) {
				sheet.setText(r, c, null);
			}
		}
		lastCol = col;
		lastRow = row;
		nameCol = 0;
		curRow = row;
	}

	public void endRange() throws F1Exception {
		defineName();
	}

	/**
	 * The names take the anchor row, so the data rows start below it.
	 */
	public void startColumnName() throws F1Exception {
		curRow = row + 1;
		nameSet = false;
	}

	/**
	 * Each name takes the next column, so names may come one per start/end pair or all in one.
	 */
	public void setColumnName(String text) throws F1Exception {
		sheet.setText(row, col + nameCol++, text);
		nameSet = true;
	}

	/**
	 * A pair without a name still takes a column.
	 */
	public void endColumnName() throws F1Exception {
		if (!nameSet)
			nameCol++;
		lastCol = Math.max(lastCol, col + nameCol - 1);
	}

	public void startRow() throws F1Exception {
		cellCol = 0;
	}

	public void endRow() throws F1Exception {
		lastCol = Math.max(lastCol, col + cellCol - 1);
		lastRow = Math.max(lastRow, curRow++);
	}

	public void startCell() throws F1Exception {
	}

	/**
	 * Every cell takes the next column, also one that was sent no value (it stays empty).
	 */
	public void endCell() throws F1Exception {
		cellCol++;
	}

	/**
	 * Enters the text as it would be typed (a number, TRUE or FALSE, an error, else the text);
	 * a text starting with '=' stays a text, and null leaves the cell empty.
	 */
	public void setCell(String text) throws F1Exception {
		if (text == null || text.startsWith("="))
			setCellAsText(text);
		else
			sheet.setEntry(curRow, col + cellCol, text);
	}

	public void setCell(double n) throws F1Exception {
		sheet.setNumber(curRow, col + cellCol, n);
	}

	public void setCell(boolean b) throws F1Exception {
		sheet.setEntry(curRow, col + cellCol, b ? "TRUE" : "FALSE");
	}

	public void setCellAsText(String text) throws F1Exception {
		sheet.setText(curRow, col + cellCol, text);
	}
}
