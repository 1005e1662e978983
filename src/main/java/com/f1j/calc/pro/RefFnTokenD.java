package com.f1j.calc.pro;

import com.f1j.spreadsheet.Sheet2;
import com.quavivan.calc.Expr;
import com.quavivan.calc.FormulaEvaluator;
import com.quavivan.calc.Function;
import com.quavivan.calc.ValueRefToken;

/**
 * Value-class call of function 24 (absolute value) on the stack top, built when the argument
 * is not a marked reference.
 */
public class RefFnTokenD extends ValueRefToken
{
	public RefFnTokenD(Function fn, int index)
	{
		super(fn, (short) 65, index);
	}

	public Expr copy(Sheet2 sheet2)
	{
		return new RefFnTokenD(super.target, super.argInfo);
	}

	public void evaluate(FormulaEvaluator fe)
	{
		fe.expr = super.next;
		fe.absValue();
	}
}
