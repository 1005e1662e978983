/*
 * Code 19 node used when negation is not fused; evaluation advances fe.expr and calls
 * fe.negateValue().
 */
package com.f1j.calc.pro;

import com.f1j.spreadsheet.Sheet2;
import com.quavivan.calc.Expr;
import com.quavivan.calc.FormulaEvaluator;

public class NegOp extends Expr
{
	public NegOp(int index)
	{
		super((short) 19, index);
	}

	public Expr copy(Sheet2 sheet2)
	{
		return new NegOp(super.argInfo);
	}

	public void evaluate(FormulaEvaluator fe)
	{
		fe.expr = super.next;
		fe.negateValue();
	}
}
