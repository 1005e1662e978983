package com.f1j.calc.pro;

import com.f1j.spreadsheet.Sheet2;
import com.quavivan.calc.Expr;
import com.quavivan.calc.ValueToken;

/**
 * Logical constant (code 29); value is 1 for true and 0 for false.
 */
public class BoolOp extends ValueToken
{
	public BoolOp(boolean b, int index)
	{
		super((short) 29, index);
		super.valueType = 3;
		super.value = b ? 1.0 : 0.0;
	}

	@Override
	public Expr copy(Sheet2 sheet2)
	{
		return new BoolOp(super.value != 0, super.argInfo);
	}
}
