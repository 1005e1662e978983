/*
 * Runs the least-squares fit, whose evaluate writes the slope into the first operand, then
 * replaces it with the fitted intercept unless an error is there.
 */
package com.quavivan.calc;

import com.seldelor.util.NumericValue;

class InterceptFunction extends LinearFitFunction {

	@Override
	public void evaluate(FormulaEvaluator evaluator, Operand[] stack,
			int resultIndex) {
		super.evaluate(evaluator, stack, resultIndex);
		if (((NumericValue)yCell).type != 4 && !false)
		{
		  ((NumericValue)yCell).type = 1;
		  ((NumericValue)yCell).value = intercept;
		}
	}

	};
