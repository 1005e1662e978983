package com.f1j.calc.pro;

import com.f1j.spreadsheet.Sheet2;
import com.quavivan.calc.Expr;
import com.quavivan.calc.FormulaEvaluator;
import com.quavivan.calc.RefOperation;
import com.seldelor.util.NumericValue;

/**
 * Variant for a reference relative in both row and column; the cell is read through getCellAt with
 * row and col only.
 */
public class DivRefPairOp extends DivPairOp
{
	public DivRefPairOp(int index)
	{
		super(index);
	}

	@Override
	public Expr copy(Sheet2 sheet2)
	{
		RefOperation copy = new DivRefPairOp(super.argInfo);
		copy.setPosition(super.row, super.col, super.rowRelative, super.colRelative);
		return copy;
	}

	@Override
	public void evaluate(FormulaEvaluator fe)
		throws InterruptedException
	{
		NumericValue nv = fe.getCellAt(super.row, super.col);
		if (nv != null)
		{
			// A zero divisor sets error 2 on the stack top instead of dividing; a null cell leaves
			// the top unchanged.
			if (nv.value != 0.0)
			{
				((NumericValue)fe.top).value /= nv.value;
				if (Double.isInfinite(((NumericValue)fe.top).value))
					fe.top.setError((short) 6);
			}
			else
				fe.top.setError((short) 2);
		}
	}
}
