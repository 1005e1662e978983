/*
 * Extends the range iterator with calls that carry layout and formatting: default and per-row or
 * per-column sizes, plain and conditional formats at range, row and cell level, formulas, row
 * hiding, outline settings, and name updates for cells and rows.
 */
package com.f1j.data;

import com.f1j.spreadsheet.CellFormat;
import com.f1j.spreadsheet.ConditionalFormat;
import com.seldelor.util.F1Exception;

// formatting interface
public interface DataRangeFormatIterator extends DataRangeIterator {
	// default sizes
	public void setDefaultColumnWidth(int width);
	public void setDefaultRowHeight(int height);

	// formats for the range, the current row and the current cell
	public ConditionalFormat[] getCellConditionalFormats();
	/**
	 * Each level (cell, range, row) has a plain format getter and a conditional-format array
	 * getter, plus a matching set...ConditionalFormatUsed that takes an index.
	 */
	public CellFormat getCellFormat();
	public ConditionalFormat[] getRangeConditionalFormats();
	public CellFormat getRangeFormat();
	public ConditionalFormat[] getRowConditionalFormats();
	public CellFormat getRowFormat();

	public void setCellConditionalFormatUsed(int index);
	public void setFormula(String formula) throws F1Exception;
	public void setRangeConditionalFormatUsed(int index);
	public void setRowConditionalFormatUsed(int index);

	/**
	 * Outline setters exist for both columns and rows; among them only the summary-position
	 * setters declare no F1Exception.
	 */
	public void setColumnOutlineCollapsed(boolean isCollapsed) throws F1Exception;
	public void setColumnOutlineLevel(int outlineLevel) throws F1Exception;
	public void setColumnSummaryBeforeDetail(boolean beforeDetail);
	public void setColumnWidth(int width) throws F1Exception;

	public void setRowHeight(int height) throws F1Exception;
	public void setRowHidden(boolean hidden) throws F1Exception;
	public void setRowOutlineCollapsed(boolean isCollapsed) throws F1Exception;
	public void setRowOutlineLevel(int outlineLevel) throws F1Exception;
	public void setRowSummaryBeforeDetail(boolean beforeDetail);

	public void updateCellName(String name, boolean refBase1);

	public void updateRowName(String name);
}
