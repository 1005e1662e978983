package com.f1j.calc.pro;

import com.f1j.spreadsheet.Sheet2;
import com.quavivan.calc.Expr;
import com.quavivan.calc.FormulaEvaluator;
import com.quavivan.calc.FormulaTextBuilder;
import com.seldelor.util.NumericValue;

/**
 * Code 22 node, pushed by parseToken for token 22 and by pushValue for any unknown value type.
 */
public class EmptyOp extends Expr
{
	public EmptyOp(int index)
	{
		super((short) 22, index);
	}

	public Expr copy(Sheet2 sheet2)
	{
		return new EmptyOp(index);
	}

	public void evaluate(FormulaEvaluator fe)
	{
		fe.task = task;
		// Requires a next entry that is a NumericValue; it becomes the top, with type and value
		// set to 0.
		fe.stackTop = fe.stackTop.next;
		NumericValue nv = (NumericValue)fe.stackTop;
		nv.type = 0;
		nv.value = 0.0;
	}

	public void appendTo(FormulaTextBuilder ft)
	{
		// Writes no text and only advances the count, so the empty slot still takes a position.
		ft.count++;
	}
}
