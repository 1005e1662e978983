/*
 * Multiplies the evaluator's stack top by one cell, as MulPairOp does. It reads the cell at the
 * stored row and column without passing the relative flags, and takes its hashing, text and file
 * writing from MulPairOp.
 */
package com.f1j.calc.pro;

import com.f1j.spreadsheet.Sheet2;
import com.quavivan.calc.Expr;
import com.quavivan.calc.FormulaEvaluator;
import com.quavivan.calc.RefOperation;
import com.seldelor.util.NumericValue;

public class MulRefPairOp extends MulPairOp
{
	public MulRefPairOp(int index)
	{
		super(index);
	}

	@Override
	public Expr copy(Sheet2 sheet2)
	{
		RefOperation copy = new MulRefPairOp(super.argInfo);
		copy.setPosition(super.row, super.col, super.rowRelative, super.colRelative);
		return copy;
	}

	public void evaluate(FormulaEvaluator fe)
		throws InterruptedException
	{
		NumericValue nv = fe.getCellAt(super.row, super.col);
		// A null cell leaves the top unchanged.
		if (nv != null)
		{
			((NumericValue)fe.top).value *= nv.value;
			// An overflowing product, such as 1e200 times 1e200, becomes error 6 instead of
			// infinity.
			if (Double.isInfinite(((NumericValue)fe.top).value))
				fe.top.setError((short) 6);
		}
	}
}
