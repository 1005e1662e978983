package com.f1j.calc.pro;

import com.f1j.spreadsheet.Sheet2;
import com.quavivan.calc.Expr;
import com.quavivan.calc.FormulaEvaluator;

/**
 * Code 9 node built for token type 9; evaluation is fe.compareLess().
 */
public class PercentOp extends Expr
{
	public PercentOp(int index)
	{
		super((short) 9, index);
	}

	public Expr copy(Sheet2 sheet2)
	{
		return new PercentOp(super.argInfo);
	}

	public void evaluate(FormulaEvaluator fe)
	{
		fe.expr = super.next;
		fe.compareLess();
	}
}
