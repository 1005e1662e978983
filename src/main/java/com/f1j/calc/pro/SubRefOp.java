package com.f1j.calc.pro;

import com.f1j.spreadsheet.Sheet2;
import com.quavivan.calc.Expr;
import com.quavivan.calc.FormulaBuffer;
import com.quavivan.calc.FormulaEvaluator;
import com.quavivan.calc.Operator;
import com.quavivan.calc.FormulaRef;
import com.quavivan.calc.FormulaTextBuilder;
import com.seldelor.util.NumericValue;

/**
 * Subtraction of a constant taken from the preceding number; the constant is kept in value.
 */
public class SubRefOp extends RefValueOp
{
	public SubRefOp(int index)
	{
		super(index);
	}

	@Override
	public Expr copy(Sheet2 sheet2)
	{
		RefValueOp copy = new SubRefOp(super.argInfo);
		copy.value = super.value;
		return copy;
	}

	public void evaluate(FormulaEvaluator fe) {
		fe.expr = super.next;
		// When peekNumber gives null the stack is left unchanged.
		NumericValue nv = fe.peekNumber();
		if (nv != null)
		{
			nv.value -= super.value;
			if (Double.isInfinite(nv.value))
				nv.setError((short) 6);
		}
	}

	@Override
	public void hashInto(FormulaRef fh)
	{
		super.hashInto(fh);
		// Operator code 4 is mixed in after the constant's hash, so the fused node differs from
		// the bare constant.
		fh.hash = fh.hash*43 + 4;
	}

	@Override
	public void appendTo(FormulaTextBuilder ft)
	{
		super.appendTo(ft);
		Operator.appendOperator((short) 4, ft);
	}

	@Override
	public void writeBiff(FormulaBuffer formulabuffer)
	{
		super.writeBiff(formulabuffer);
		// The constant is written first, then raw operator byte 4, keeping the two-token form.
		formulabuffer.writeRawByte(4);
	}
}
