/*
 * Declares a cursor-like set of callbacks: start and end pairs for a range, a row, a cell and a
 * column name, plus setters for cell values as text, number, boolean or forced text, and for
 * column names.
 */
package com.f1j.data;

import com.seldelor.util.F1Exception;

// data cursor abstraction
public interface DataRangeIterator {
	public void startRange() throws F1Exception;
	public void endRange() throws F1Exception;

	public void startRow() throws F1Exception;
	public void endRow() throws F1Exception;

	public void startCell() throws F1Exception;
	public void endCell() throws F1Exception;

	public void startColumnName() throws F1Exception;
	public void endColumnName() throws F1Exception;

	public void setCell(String text) throws F1Exception;
	public void setCell(double n) throws F1Exception;
	public void setCell(boolean b) throws F1Exception;
	public void setCellAsText(String text) throws F1Exception;

	public void setColumnName(String text) throws F1Exception;
}
