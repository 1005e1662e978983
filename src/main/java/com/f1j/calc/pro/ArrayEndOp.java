/*
 * Code 17 node created by addOperator; evaluation advances fe.expr to the next node, then calls
 * fe.compareRangeValues(), which may throw InterruptedException.
 */
package com.f1j.calc.pro;

import com.f1j.spreadsheet.Sheet2;
import com.quavivan.calc.Expr;
import com.quavivan.calc.FormulaEvaluator;

public class ArrayEndOp extends Expr
{
	public ArrayEndOp(int index)
	{
		super((short) 17, index);
	}

	public Expr copy(Sheet2 sheet2)
	{
		return new ArrayEndOp(super.argInfo);
	}

	public void evaluate(FormulaEvaluator fe)
		throws InterruptedException
	{
		fe.expr = super.next;
		fe.compareRangeValues();
	}
}
