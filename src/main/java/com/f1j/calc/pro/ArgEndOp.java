/*
 * CalcEngine.addOperator builds this node for operator code 12 and never fuses it; copy keeps only
 * argInfo, and fe.expr is advanced before the comparison runs.
 */
package com.f1j.calc.pro;

import com.f1j.spreadsheet.Sheet2;
import com.quavivan.calc.Expr;
import com.quavivan.calc.FormulaEvaluator;

/**
 * Code 12 node built for token type 12; evaluation is fe.compareGreaterEqual().
 */
public class ArgEndOp extends Expr
{
	public ArgEndOp(int index)
	{
		super((short) 12, index);
	}

	public Expr copy(Sheet2 sheet2)
	{
		return new ArgEndOp(super.argInfo);
	}

	public void evaluate(FormulaEvaluator fe)
	{
		fe.expr = super.next;
		fe.compareGreaterEqual();
	}
}
