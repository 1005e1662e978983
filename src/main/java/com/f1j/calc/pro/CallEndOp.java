/*
 * Code 11 node built by addOperator without fusing; evaluation moves fe.expr to the next node and
 * then calls fe.compareEqual().
 */
package com.f1j.calc.pro;

import com.f1j.spreadsheet.Sheet2;
import com.quavivan.calc.Expr;
import com.quavivan.calc.FormulaEvaluator;

public class CallEndOp extends Expr
{
	public CallEndOp(int index)
	{
		super((short) 11, index);
	}

	public Expr copy(Sheet2 sheet2)
	{
		return new CallEndOp(super.argInfo);
	}

	public void evaluate(FormulaEvaluator fe)
	{
		fe.expr = super.next;
		fe.compareEqual();
	}
}
