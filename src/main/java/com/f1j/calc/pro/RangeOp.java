/*
 * Reference node with the fixed code 68. createRefOperand builds it when a reference is not
 * relative in both row and column, and the fused pair nodes extend it. Evaluation advances fe.expr
 * and pushes the cell through fe.pushRelativeCell with both flags.
 */
package com.f1j.calc.pro;

import com.f1j.spreadsheet.Sheet2;
import com.quavivan.calc.Expr;
import com.quavivan.calc.FormulaEvaluator;
import com.quavivan.calc.RefOperation;

public class RangeOp extends RefOperation
{
	public RangeOp(int index)
	{
		super((short) 68, index);
	}

	@Override
	public Expr copy(Sheet2 sheet2)
	{
		RefOperation copy = new RangeOp(super.argInfo);
		copy.setPosition(super.row, super.col, super.rowRelative, super.colRelative);
		return copy;
	}

	@Override
	public void evaluate(FormulaEvaluator fe)
		throws InterruptedException
	{
		fe.expr = super.next;
		fe.pushRelativeCell(super.row, super.rowRelative, super.col, super.colRelative);
	}
}
