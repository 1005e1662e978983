/*
 * Squares the correlation coefficient in place, leaving an error result untouched; r = −0.5 gives
 * 0.25.
 */
package com.quavivan.calc;

import com.seldelor.util.NumericValue;

class RSquaredFunction extends CorrelationFunction {

	@Override
	public void evaluate(FormulaEvaluator evaluator, Operand[] stack,
			int resultIndex) {
		// square the correlation coefficient
		super.evaluate(evaluator, stack, resultIndex);
		NumericValue to = stack[resultIndex];
		if (to.type == 1)
		{
			to.value *= to.value;
		}
	}

	}
