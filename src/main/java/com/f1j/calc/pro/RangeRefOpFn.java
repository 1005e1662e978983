/*
 * Puts the square root of a referenced cell into the stack top, or error 6 for a negative value;
 * copy and evaluate are its own, and every other member comes from RangeOpFn.
 */
package com.f1j.calc.pro;

import com.f1j.spreadsheet.Sheet2;
import com.quavivan.calc.Expr;
import com.quavivan.calc.FormulaEvaluator;
import com.quavivan.calc.RefOperation;
import com.seldelor.util.NumericValue;

public class RangeRefOpFn extends RangeOpFn
{
	public RangeRefOpFn(int index)
	{
		super(index);
	}

	@Override
	public Expr copy(Sheet2 sheet2)
	{
		RefOperation copy = new RangeRefOpFn(super.argInfo);
		copy.setPosition(super.row, super.col, super.rowRelative, super.colRelative);
		return copy;
	}

	@Override
	public void evaluate(FormulaEvaluator fe)
		throws InterruptedException
	{
		// The cell is read at row and col as they stand, without the relative flags; a null result
		// leaves the top unchanged.
		NumericValue nv = fe.resolveCellAt(super.row, super.col);
		// As the base engine's SQRT, a negative gives error 6.
		if (nv != null && nv.value < 0.0)
			fe.top.setError((short) 6);
		else if (nv != null)
			((NumericValue)fe.top).value = Math.sqrt(nv.value);
	}
}
