/*
 * Fused negation of a marked reference that is not relative in both row and column. The cell is
 * read through fe.resolveCell with both relative flags, and its negated value overwrites the
 * numeric top of the stack. There is no overflow check, since negating a finite double stays
 * finite. Hashing mixes in 19, and text and binary output append operator 19 after the reference.
 */
package com.f1j.calc.pro;

import com.f1j.spreadsheet.Sheet2;
import com.quavivan.calc.Expr;
import com.quavivan.calc.FormulaBuffer;
import com.quavivan.calc.FormulaEvaluator;
import com.quavivan.calc.Operator;
import com.quavivan.calc.FormulaRef;
import com.quavivan.calc.FormulaTextBuilder;
import com.quavivan.calc.RefOperation;
import com.seldelor.util.NumericValue;

public class NegPairOp extends RangeOp
{
	public NegPairOp(int index)
	{
		super(index);
	}

	@Override
	public Expr copy(Sheet2 sheet2)
	{
		RefOperation copy = new NegPairOp(super.argInfo);
		copy.setPosition(super.row, super.col, super.rowRelative, super.colRelative);
		return copy;
	}

	@Override
	public void evaluate(FormulaEvaluator fe)
		throws InterruptedException
	{
		NumericValue nv = fe.resolveCell(super.row, super.rowRelative,
			super.col, super.colRelative);
		// When the cell is null, the top keeps its previous value.
		if (nv != null)
			((NumericValue)fe.top).value = -nv.value;
	}

	@Override
	public void hashInto(FormulaRef fh)
	{
		super.hashInto(fh);
		fh.hash = fh.hash*43 + 19;
	}

	@Override
	public void appendTo(FormulaTextBuilder ft)
	{
		super.appendTo(ft);
		Operator.appendOperator((short) 19, ft);
	}

	@Override
	public void writeBiff(FormulaBuffer formulabuffer)
	{
		super.writeBiff(formulabuffer);
		formulabuffer.writeRawByte(19);
	}
}
