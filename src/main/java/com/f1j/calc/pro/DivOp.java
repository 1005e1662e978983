/*
 * Code 6 node pushed by addOperator when division is not fused, including for a zero constant
 * divisor; evaluation advances fe.expr and calls fe.divide().
 */
package com.f1j.calc.pro;

import com.f1j.spreadsheet.Sheet2;
import com.quavivan.calc.Expr;
import com.quavivan.calc.FormulaEvaluator;

public class DivOp extends Expr
{
	public DivOp(int index)
	{
		super((short) 6, index);
	}

	public Expr copy(Sheet2 sheet2)
	{
		return new DivOp(super.argInfo);
	}

	public void evaluate(FormulaEvaluator fe)
	{
		fe.expr = super.next;
		fe.divide();
	}
}
