/*
 * Fused node for a numeric constant followed by operator 3, built by CalcEngine.addOperator when
 * the last token has the exact refValueClass. The inherited value field holds the constant, which
 * is added in place to the operand on the top of the stack. Hash, text and binary output append
 * operator 3 after the constant's own output.
 */
package com.f1j.calc.pro;

import com.f1j.spreadsheet.Sheet2;
import com.quavivan.calc.Expr;
import com.quavivan.calc.FormulaBuffer;
import com.quavivan.calc.FormulaEvaluator;
import com.quavivan.calc.Operator;
import com.quavivan.calc.FormulaRef;
import com.quavivan.calc.FormulaTextBuilder;
import com.quavivan.calc.Operand;
import com.seldelor.util.NumericValue;

public class AddRefOp extends RefValueOp
{
	public AddRefOp(int index)
	{
		super(index);
	}

	@Override
	public Expr copy(Sheet2 sheet2)
	{
		RefValueOp copy = new AddRefOp(super.argInfo);
		// The constructor takes only the index, so without this line the copy would lose the
		// constant.
		copy.value = super.value;
		return copy;
	}

	public void evaluate(FormulaEvaluator fe)
	{
		fe.expr = super.next;
		Operand op = fe.top;
		// The constant is added only when the top has type 1 or toNumber accepts it; otherwise
		// the top is left as is.
		if ((((NumericValue)op).type == 1) ||
			 op.toNumber(fe))
		{
			((NumericValue)op).value += super.value;
			// Example: a top of 1e308 plus a constant of 1e308 overflows to infinity, so the top
			// becomes error 6.
			if (Double.isInfinite(((NumericValue)op).value))
				op.setError((short) 6);
		}
	}

	@Override
	public void hashInto(FormulaRef fh)
	{
		super.hashInto(fh);
		fh.hash = fh.hash*43 + 3;
	}

	@Override
	public void appendTo(FormulaTextBuilder ft)
	{
		super.appendTo(ft);
		Operator.appendOperator((short) 3, ft);
	}

	@Override
	public void writeBiff(FormulaBuffer formulabuffer)
	{
		super.writeBiff(formulabuffer);
		formulabuffer.writeRawByte(3);
	}
}
