package com.f1j.calc.pro;

import com.f1j.spreadsheet.Sheet2;
import com.quavivan.calc.Expr;
import com.quavivan.calc.ValueToken;
import com.seldelor.util.TextBuffer;

/**
 * Text constant (code 23) holding a copy of length characters of chars from start.
 */
public class TextOp extends ValueToken
{
	public TextOp(char[] chars, int start, int length, int index)
	{
		super((short) 23, index);
		super.valueType = 2;
		super.text = new TextBuffer(new String(chars, start, length));
	}

	@Override
	public Expr copy(Sheet2 sheet2)
	{
		return new TextOp(super.text.chars, 0, super.text.length, super.argInfo);
	}
}
