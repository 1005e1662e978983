/*
 * Code 8 node pushed by addOperator; evaluation advances fe.expr to the next node and then calls
 * fe.appendString().
 */
package com.f1j.calc.pro;

import com.f1j.spreadsheet.Sheet2;
import com.quavivan.calc.Expr;
import com.quavivan.calc.FormulaEvaluator;

public class PowerOp extends Expr
{
	public PowerOp(int index)
	{
		super((short) 8, index);
	}

	public Expr copy(Sheet2 sheet2)
	{
		return new PowerOp(super.argInfo);
	}

	public void evaluate(FormulaEvaluator fe)
	{
		fe.expr = super.next;
		fe.appendString();
	}
}
