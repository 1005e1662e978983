package com.f1j.calc.pro;

import com.f1j.spreadsheet.Sheet2;
import com.quavivan.calc.Expr;
import com.quavivan.calc.FormulaEvaluator;

/**
 * Generic add node with code 3, built when no fused form applies.
 */
public class AddOp extends Expr
{
	public AddOp(int index)
	{
		super((short) 3, index);
	}

	public Expr copy(Sheet2 sheet2)
	{
		return new AddOp(super.argInfo);
	}

	public void evaluate(FormulaEvaluator fe)
	{
		fe.expr = super.next;
		fe.addTop();
	}
}
