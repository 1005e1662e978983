/*
 * Geometric mean: each positive value multiplies into the product, and the count-th root of the
 * product is the result.
 */
package com.quavivan.calc;

import com.seldelor.util.NumericValue;

class GeomeanFunction extends Accumulator {
	
	int count;
	double product;
	short errorCode;

	@Override
	void accumulate(double value) {
	  if (errorCode == 0)
	  {
	    // The first non-positive value sets error 6, and every later value is ignored because the
	    // outer test fails from then on.
	    if (value <= 0)
	      errorCode = 6;
	    else
	    {
	      product *= value;
	    }
	    count++;
	  }
	}

	@Override
	public void evaluate(FormulaEvaluator evaluator, Operand[] stack,
			int resultIndex, int argumentCount) {
		evaluator.collectNumbers(this, argumentCount, resultIndex);

	}

	@Override
	void emitResult(Operand to) {
		if (count <= 0 || errorCode != 0)
		{
		  if (errorCode == 0)
		    to.setError((short) 6);
		  else
		    to.setError(errorCode);
		  return;
		}
		((NumericValue)to).type = 1;
		((NumericValue)to).value = Math.pow(product, 1.0 / (double)count);
	}

	@Override
	void reset() {
		// Starting at 1 lets the first value multiply in unchanged; values 2 and 8 give 16, whose
		// square root 4 is the result.
		product = 1;
		count = 0;
		errorCode = 0;
	}
	
}
