/*
 * Code 14 node built by addOperator without fusing; evaluation moves fe.expr to the next node and
 * then calls fe.compareNotEqual().
 */
package com.f1j.calc.pro;

import com.f1j.spreadsheet.Sheet2;
import com.quavivan.calc.Expr;
import com.quavivan.calc.FormulaEvaluator;

public class ConcatOp extends Expr
{
	public ConcatOp(int index)
	{
		super((short) 14, index);
	}

	public Expr copy(Sheet2 sheet2)
	{
		return new ConcatOp(super.argInfo);
	}

	public void evaluate(FormulaEvaluator fe)
	{
		fe.expr = super.next;
		fe.compareNotEqual();
	}
}
