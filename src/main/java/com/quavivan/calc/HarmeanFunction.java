/*
 * Harmonic mean: the reciprocals of positive values are summed, and the result is the count
 * divided by that sum.
 */
package com.quavivan.calc;

import com.seldelor.util.NumericValue;

class HarmeanFunction extends Accumulator {
	
	int count;
	double reciprocalSum;
	short errorCode;

	@Override
	void accumulate(double value) {
	  // A non-positive value records error 6 once, and the error check then stops all further
	  // accumulation.
	  if (errorCode == 0)
	  {
	    if (value <= 0)
	      errorCode = 6;
	    else
	    {
	      // Values 1 and 3 give 1 + 1/3 = 4/3; the mean reciprocal 2/3 inverts to 1.5.
	      reciprocalSum += 1.0 / value;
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
		((NumericValue)to).value = 1.0 / (reciprocalSum / (double)count);
	}

	@Override
	void reset() {
		reciprocalSum = 0;
		count = 0;
		errorCode = 0;
	}
	
}
