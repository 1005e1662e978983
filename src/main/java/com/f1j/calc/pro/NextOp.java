/*
 * Code 16 node built by addOperator; evaluation moves fe.expr to the following node and calls
 * fe.matchIndexed().
 */
package com.f1j.calc.pro;

import com.f1j.spreadsheet.Sheet2;
import com.quavivan.calc.Expr;
import com.quavivan.calc.FormulaEvaluator;

public class NextOp extends Expr
{
	public NextOp(int index)
	{
		super((short) 16, index);
	}

	public Expr copy(Sheet2 sheet2)
	{
		return new NextOp(super.argInfo);
	}

	public void evaluate(FormulaEvaluator fe)
	{
		fe.expr = super.next;
		fe.matchIndexed();
	}
}
