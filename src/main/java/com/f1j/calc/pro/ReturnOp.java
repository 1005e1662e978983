package com.f1j.calc.pro;

import com.f1j.spreadsheet.Sheet2;
import com.quavivan.calc.Expr;
import com.quavivan.calc.FormulaEvaluator;

/**
 * Code 10 node built for token type 10; evaluation is fe.compareLessEq().
 */
public class ReturnOp extends Expr
{
	public ReturnOp(int index)
	{
		super((short) 10, index);
	}

	public Expr copy(Sheet2 sheet2)
	{
		return new ReturnOp(super.argInfo);
	}

	public void evaluate(FormulaEvaluator fe)
	{
		fe.expr = super.next;
		fe.compareLessEq();
	}
}
