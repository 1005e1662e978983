package com.f1j.calc.pro;

import com.f1j.spreadsheet.Sheet2;
import com.quavivan.calc.Expr;
import com.quavivan.calc.ValueToken;

/**
 * Numeric constant (code 31) that a following operator can fuse with; the fused nodes extend it
 * and keep the constant in value.
 */
public class RefValueOp extends ValueToken
{
	public RefValueOp(int index)
	{
		super((short) 31, index);
		super.valueType = 1;
	}

	public RefValueOp(double value, int index)
	{
		this(index);
		super.value = value;
	}

	@Override
	public Expr copy(Sheet2 sheet2)
	{
		return new RefValueOp(super.value, super.argInfo);
	}
}
