package com.f1j.spreadsheet;

import com.seldelor.util.NumericValue;

/**
 * A cell that holds a value: a number, a text, a logical or an error (type and value as in
 * NumericValue). Formula cells are a subclass that also holds the formula.
 * <p>
 * Recalculation bookkeeping: flags bits 0-1 pick the recalculation list of a formula cell, bits
 * 0x3000 equal to 0x2000 mark a formula cell, 0x4000 a value changed in the current pass, and
 * every bit from 0x8000 up a cell being evaluated. epoch is the pass in which the cell was last
 * calculated; a value cell keeps 0xFFFF, so it never needs calculating. level is the version at
 * which the value last changed, which dependent formulas compare with their own; 0xFFFF means
 * none yet.
 */
public class SheetCell extends NumericValue
{
	public SheetImpl sheet;
	public CellAttributes format;
	public short flags;
	public char epoch = '\uffff';
	public char level;

	public SheetCell(SheetImpl sheet, CellAttributes format)
	{
		this.sheet = sheet;
		this.format = format;
	}

	/**
	* Return the formula of this cell, null for a value cell.
	*/
	public Formula getFormula()
	{
		return null;
	}

	/**
	* Whether a subtotal leaves this cell out. Only formula cells that themselves hold a subtotal
	* are left out, so a value cell never is.
	*/
	public boolean isExcluded()
	{
		return false;
	}
} // class SheetCell
