/*
 * Code 5 node pushed by addOperator when multiplication is not fused; evaluation advances fe.expr,
 * then calls fe.multiply().
 */
package com.f1j.calc.pro;

import com.f1j.spreadsheet.Sheet2;
import com.quavivan.calc.Expr;
import com.quavivan.calc.FormulaEvaluator;

public class MulOp extends Expr
{
	public MulOp(int index)
	{
		super((short) 5, index);
	}

	public Expr copy(Sheet2 sheet2)
	{
		return new MulOp(super.argInfo);
	}

	public void evaluate(FormulaEvaluator fe)
	{
		fe.expr = super.next;
		fe.multiply();
	}
}
