/*
 * Predicts y at a given x: the x operand is converted to a number, the two arrays after it are
 * fitted, and slope·x + intercept replaces x, or the fit's error code does.
 */
package com.quavivan.calc;

import com.seldelor.util.NumericValue;

class ForecastFunction extends LinearFitFunction {

	@Override
	public void evaluate(FormulaEvaluator evaluator, Operand[] stack,
			int resultIndex) {
		Operand xCell = stack[resultIndex];
		if (xCell.toNumber(evaluator))
		{
			// fit the two arrays that follow the x value
			super.evaluate(evaluator, stack, resultIndex + 1);
			if (((NumericValue)yCell).type != 4 &&
				!false)
			{
				// With slope 2 and intercept 1, x = 4 gives 9.
				double result = slope * ((NumericValue)xCell).value + intercept;
				((NumericValue)xCell).type = 1;
				((NumericValue)xCell).value = result;
			}
			else
			{
				xCell.setError((short)((NumericValue)yCell).value);
			}
		}
	}

};
