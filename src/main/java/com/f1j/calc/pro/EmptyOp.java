package com.f1j.calc.pro;

import com.f1j.spreadsheet.Sheet2;
import com.quavivan.calc.Expr;
import com.quavivan.calc.FormulaEvaluator;
import com.quavivan.calc.FormulaTextBuilder;
import com.seldelor.util.NumericValue;

/**
 * Code 22 node, pushed by addToken for token 22 and by addNumber for any unknown value type.
 */
public class EmptyOp extends Expr
{
	public EmptyOp(int index)
	{
		super((short) 22, index);
	}

	public Expr copy(Sheet2 sheet2)
	{
		return new EmptyOp(argInfo);
	}

	public void evaluate(FormulaEvaluator fe)
	{
		fe.expr = next;
		// Requires a next entry that is a NumericValue; it becomes the top, with type and value
		// set to 0.
		fe.top = fe.top.next;
		NumericValue nv = (NumericValue)fe.top;
		nv.type = 0;
		nv.value = 0.0;
	}

	public void appendTo(FormulaTextBuilder ft)
	{
		// Writes no text and only advances the count, so the empty slot still takes a position.
		ft.index++;
	}
}
