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
 * Subtraction of a referenced cell from the stack top, fused from a marked reference followed by
 * operator 4.
 */
public class SubPairOp extends RangeOp
{
	public SubPairOp(int index)
	{
		super(index);
	}

	@Override
	public Expr copy(Sheet2 sheet2)
	{
		RefOperation copy = new SubPairOp(super.argInfo);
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
			((NumericValue)fe.top).value -= nv.value;
			if (Double.isInfinite(((NumericValue)fe.top).value))
				fe.top.setError((short) 6);
		}
	}

	@Override
	public void hashInto(FormulaRef fh)
	{
		super.hashInto(fh);
		// Operator code 4 is mixed in after the reference's hash.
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
		// The reference is written first, then raw byte 4, matching the two tokens it replaced.
		formulabuffer.writeRawByte(4);
	}
}
