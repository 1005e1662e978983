package com.f1j.calc.pro;

import com.f1j.spreadsheet.Sheet2;
import com.quavivan.calc.Expr;
import com.quavivan.calc.ValueToken;
import com.seldelor.util.NumericValue;

/**
 * Error constant (code 28) given by its literal, e.g. #DIV/0!; value holds the error code whose
 * literal it is.
 */
public class ErrorOp extends ValueToken
{
	public ErrorOp(String text, int index)
	{
		super((short) 28, index);
		super.valueType = 4;
		NumericValue nv = new NumericValue();
		for (short code = 1; code <= 7; code++)
		{
			nv.setError(code);
			if (nv.getStringValue().equals(text))
				super.value = code;
		}
	}

	@Override
	public Expr copy(Sheet2 sheet2)
	{
		ErrorOp copy = new ErrorOp("", super.argInfo);
		copy.value = super.value;
		return copy;
	}
}
