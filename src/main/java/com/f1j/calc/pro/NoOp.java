/*
 * CalcEngine.addOperator builds this node for operator code 18 and pushes it with a stack change
 * of 1 minus the operator's argument count; copy keeps only argInfo.
 */
package com.f1j.calc.pro;

import com.f1j.spreadsheet.Sheet2;
import com.quavivan.calc.Expr;
import com.quavivan.calc.FormulaEvaluator;

/**
 * Code 18 node; evaluation only sets the evaluator's expr.
 */
public class NoOp extends Expr
{
	public NoOp(int index)
	{
		super((short) 18, index);
	}

	public Expr copy(Sheet2 sheet2)
	{
		return new NoOp(super.argInfo);
	}

	public void evaluate(FormulaEvaluator fe)
	{
		fe.expr = super.next;
	}
}
