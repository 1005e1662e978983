/*
 * Evaluates function 294 on a referenced cell read at its stored row and column, without the
 * relative flags; hashing, text and file form are inherited from RangeOpFn3.
 */
package com.f1j.calc.pro;

import com.f1j.spreadsheet.Sheet2;
import com.quavivan.calc.Expr;
import com.quavivan.calc.FormulaEvaluator;
import com.quavivan.calc.Function;
import com.quavivan.calc.RefOperation;
import com.seldelor.util.NumericValue;

public class RangeRefOpFn3 extends RangeOpFn3
{
	public RangeRefOpFn3(int index)
	{
		super(index);
	}

	@Override
	public Expr copy(Sheet2 sheet2)
	{
		RefOperation copy = new RangeRefOpFn3(super.argInfo);
		copy.setPosition(super.row, super.col, super.rowRelative, super.colRelative);
		return copy;
	}

	@Override
	public void evaluate(FormulaEvaluator fe)
		throws InterruptedException
	{
		NumericValue nv = fe.resolveCellAt(super.row, super.col);
		// A null cell skips both the copy and the call, leaving the top as it is.
		if (nv != null)
		{
			((NumericValue)fe.top).value = nv.value;
			// The cell's value is placed in the top slot first, and function 294 then evaluates
			// from the stack.
			Function.get(294).evaluate(fe);
		}
	}
}
