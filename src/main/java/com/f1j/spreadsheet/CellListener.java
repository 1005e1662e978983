package com.f1j.spreadsheet;

import com.seldelor.util.Group;
import com.seldelor.util.NumericValue;

/**
 * Told of each new value of a formula cell of a sheet while the book's notifyChanges is set,
 * before the value is stored in the cell.
 * A value entered in a cell is told the same way, null for a cell emptied.
 */
public interface CellListener
{
	void valueChanged(Group group, NumericValue value);
} // interface CellListener
