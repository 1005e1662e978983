package com.f1j.calc.pro;

import com.f1j.spreadsheet.Sheet2;
import com.quavivan.calc.Expr;
import com.quavivan.calc.FormulaEvaluator;

/**
 * Generic subtract node with code 4, built when no fused form applies.
 */
public class SubOp extends Expr
{
	public SubOp(int index)
	{
		super((short) 4, index);
	}

	public Expr copy(Sheet2 sheet2)
	{
		return new SubOp(super.argInfo);
	}

	public void evaluate(FormulaEvaluator fe)
	{
		fe.expr = super.next;
		fe.subtract();
	}
}
