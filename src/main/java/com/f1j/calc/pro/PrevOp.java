/*
 * Code 15 node with a package-private constructor, built by addOperator; evaluation advances
 * fe.expr and calls fe.compareRanges().
 */
package com.f1j.calc.pro;

import com.f1j.spreadsheet.Sheet2;
import com.quavivan.calc.Expr;
import com.quavivan.calc.FormulaEvaluator;

public class PrevOp extends Expr
{
	PrevOp(int index)
	{
		super((short) 15, index);
	}

	public Expr copy(Sheet2 sheet2)
	{
		return new PrevOp(super.argInfo);
	}

	public void evaluate(FormulaEvaluator fe)
	{
		fe.expr = super.next;
		fe.compareRanges();
	}
}
