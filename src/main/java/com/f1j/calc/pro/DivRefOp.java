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
 * Division by a constant; addOperator builds it only for a nonzero constant.
 */
public class DivRefOp extends RefValueOp
{
	public DivRefOp(int index)
	{
		super(index);
	}

	@Override
	public Expr copy(Sheet2 sheet2)
	{
		RefValueOp copy = new DivRefOp(super.argInfo);
		copy.value = super.value;
		return copy;
	}

	public void evaluate(FormulaEvaluator fe)
	{
		fe.expr = super.next;
		NumericValue nv = fe.peekNumber();
		// There is no zero check here; the divisor is nonzero only because addOperator never
		// builds this node with 0.0.
		if (nv != null)
		{
			nv.value /= super.value;
			if (Double.isInfinite(nv.value))
				nv.setError((short) 6);
		}
	}

	@Override
	public void hashInto(FormulaRef fh)
	{
		super.hashInto(fh);
		// Operator code 6 is mixed in after the constant's hash.
		fh.hash = fh.hash*43 + 6;
	}

	@Override
	public void appendTo(FormulaTextBuilder ft)
	{
		super.appendTo(ft);
		Operator.appendOperator((short) 6, ft);
	}

	@Override
	public void writeBiff(FormulaBuffer formulabuffer)
	{
		super.writeBiff(formulabuffer);
		// Raw byte 6 follows the constant, keeping the two-token form.
		formulabuffer.writeRawByte(6);
	}
}
