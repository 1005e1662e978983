/*
 * Code 20 node created by addOperator; evaluation moves fe.expr to the next node and calls
 * fe.toPercent().
 */
package com.f1j.calc.pro;

import com.f1j.spreadsheet.Sheet2;
import com.quavivan.calc.Expr;
import com.quavivan.calc.FormulaEvaluator;

public class ArrayOp extends Expr
{
	public ArrayOp(int index)
	{
		super((short) 20, index);
	}

	public Expr copy(Sheet2 sheet2)
	{
		return new ArrayOp(super.argInfo);
	}

	public void evaluate(FormulaEvaluator fe)
	{
		fe.expr = super.next;
		fe.toPercent();
	}
}
