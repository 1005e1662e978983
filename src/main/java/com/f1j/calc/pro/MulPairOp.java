package com.f1j.calc.pro;

import com.f1j.spreadsheet.Sheet2;
import com.quavivan.calc.Expr;
import com.quavivan.calc.FormulaBuffer;
import com.quavivan.calc.FormulaEvaluator;
import com.quavivan.calc.FormulaRef;
import com.quavivan.calc.FormulaTextBuilder;
import com.quavivan.calc.Operator;
import com.quavivan.calc.RefOperation;
import com.seldelor.util.NumericValue;

/**
 * Multiplication of the stack top by a referenced cell, fused from a marked reference followed by
 * operator 5.
 */
public class MulPairOp extends RangeOp
{
	public MulPairOp(int index)
	{
		super(index);
	}

	@Override
	public Expr copy(Sheet2 sheet2)
	{
		RefOperation copy = new MulPairOp(super.argInfo);
		copy.setPosition(super.row, super.col, super.rowRelative, super.colRelative);
		return copy;
	}

	public void evaluate(FormulaEvaluator fe)
		throws InterruptedException
	{
		NumericValue nv = fe.getCell(super.row, super.rowRelative,
			super.col, super.colRelative);
		// A null cell leaves the stack top unchanged.
		if (nv != null)
		{
			((NumericValue)fe.top).value *= nv.value;
			if (Double.isInfinite(((NumericValue)fe.top).value))
				fe.top.setError((short) 6);
		}
	}

	@Override
	public void hashInto(FormulaRef fh)
	{
		super.hashInto(fh);
		// Operator code 5 is mixed in after the reference's hash.
		fh.hash = fh.hash*43 + 5;
	}

	@Override
	public void appendTo(FormulaTextBuilder ft)
	{
		super.appendTo(ft);
		Operator.appendOperator((short) 5, ft);
	}

	@Override
	public void writeBiff(FormulaBuffer formulabuffer)
	{
		super.writeBiff(formulabuffer);
		// The reference is written first, then raw byte 5, matching the two tokens it replaced.
		formulabuffer.writeRawByte(5);
	}
}
