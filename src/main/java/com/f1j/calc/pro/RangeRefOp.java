package com.f1j.calc.pro;

import com.f1j.spreadsheet.Sheet2;
import com.quavivan.calc.Expr;
import com.quavivan.calc.FormulaEvaluator;
import com.quavivan.calc.RefOperation;

/**
 * Reference relative in both row and column; it pushes through pushAbsolute with row and col
 * only, without the flags.
 */
public class RangeRefOp extends RangeOp
{
	public RangeRefOp(int index)
	{
		super(index);
	}

	@Override
	public Expr copy(Sheet2 sheet2)
	{
		RefOperation copy = new RangeRefOp(super.argInfo);
		copy.setPosition(super.row, super.col, super.rowRelative, super.colRelative);
		return copy;
	}

	@Override
	public void evaluate(FormulaEvaluator fe)
		throws InterruptedException
	{
		fe.expr = super.next;
		fe.pushAbsolute(super.row, super.col);
	}
}
