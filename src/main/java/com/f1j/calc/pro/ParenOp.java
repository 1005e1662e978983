package com.f1j.calc.pro;

import com.f1j.spreadsheet.Sheet2;
import com.quavivan.calc.Expr;
import com.quavivan.calc.FormulaEvaluator;

/**
 * Code 13 node built for token type 13; evaluation is fe.compareGreater().
 */
public class ParenOp extends Expr
{
	public ParenOp(int index)
	{
		super((short) 13, index);
	}

	public Expr copy(Sheet2 sheet2)
	{
		return new ParenOp(super.argInfo);
	}

	public void evaluate(FormulaEvaluator fe)
	{
		fe.expr = super.next;
		fe.compareGreater();
	}
}
