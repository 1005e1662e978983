package com.f1j.calc.pro;

import com.f1j.spreadsheet.Sheet2;
import com.quavivan.calc.Expr;
import com.quavivan.calc.FormulaBuffer;
import com.quavivan.calc.FormulaEvaluator;
import com.quavivan.calc.FormulaRef;
import com.quavivan.calc.FormulaTextBuilder;
import com.quavivan.calc.Function;
import com.quavivan.calc.RefOperation;
import com.seldelor.util.NumericValue;

/**
 * Square root (function 20) of a referenced cell, fused from a marked reference that is the
 * function's only argument. Its code is that of the call (65, a value-class function token), so
 * a later class change applies to the call as it does to the generic function token, and the
 * engine never rebuilds the node as a plain reference.
 */
public class RangeOpFn extends RefOperation
{
	public RangeOpFn(int index)
	{
		super((short) 65, index);
	}

	@Override
	public Expr copy(Sheet2 sheet2)
	{
		RefOperation copy = new RangeOpFn(super.argInfo);
		copy.setPosition(super.row, super.col, super.rowRelative, super.colRelative);
		return copy;
	}

	@Override
	public void evaluate(FormulaEvaluator fe)
		throws InterruptedException
	{
		// resolveCell pushes the slot that takes the result; a null result leaves it unchanged.
		NumericValue nv = fe.resolveCell(super.row, super.rowRelative,
			super.col, super.colRelative);
		// As the base engine's SQRT, a negative gives error 6.
		if (nv != null && nv.value < 0.0)
			fe.top.setError((short) 6);
		else if (nv != null)
			((NumericValue)fe.top).value = Math.sqrt(nv.value);
	}

	@Override
	public void hashInto(FormulaRef fh)
	{
		super.hashInto(fh);
		// Function id 20 is mixed in after the reference's hash.
		fh.hash = fh.hash*43 + 20;
	}

	@Override
	public void appendTo(FormulaTextBuilder ft)
	{
		super.appendTo(ft);
		ft.index = Function.get(20).appendTo(ft, 1, ft.index);
	}

	@Override
	public void writeBiff(FormulaBuffer formulabuffer)
	{
		// The reference is written first, as the value-class reference (code 68) it was, then the
		// function token with id 20 and this node's code, matching the two tokens it replaced.
		short callCode = super.code;
		super.code = 68;
		super.writeBiff(formulabuffer);
		super.code = callCode;
		formulabuffer.writeRawByte(callCode);
		formulabuffer.writeUShort(20);
	}
}
