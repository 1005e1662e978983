package com.f1j.calc.pro;

import com.f1j.spreadsheet.Sheet2;
import com.quavivan.calc.Expr;
import com.quavivan.calc.Function;
import com.quavivan.calc.ValueRefToken;

/**
 * Value-class call of function 294, built when the argument is not a marked reference; the
 * function itself does the computing, as for the generic call.
 */
public class RefFnTokenG extends ValueRefToken
{
	public RefFnTokenG(Function fn, int index)
	{
		super(fn, (short) 65, index);
	}

	public Expr copy(Sheet2 sheet2)
	{
		return new RefFnTokenG(super.target, super.argInfo);
	}
}
