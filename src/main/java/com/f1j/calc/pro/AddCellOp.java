/*
 * Code 7 expression node built by CalcEngine.addOperator; evaluation moves fe.expr to the next
 * node and then calls fe.power().
 */
package com.f1j.calc.pro;

import com.f1j.spreadsheet.Sheet2;
import com.quavivan.calc.Expr;
import com.quavivan.calc.FormulaEvaluator;

public class AddCellOp extends Expr
{
	public AddCellOp(int index)
	{
		super((short) 7, index);
	}

	public Expr copy(Sheet2 sheet2)
	{
		return new AddCellOp(super.argInfo);
	}

	public void evaluate(FormulaEvaluator fe)
	{
		fe.expr = super.next;
		fe.power();
	}
}
