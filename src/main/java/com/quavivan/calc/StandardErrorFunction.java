/*
 * Standard error of the predicted y: the regression sum of squares is removed from the n-scaled
 * spread of y, and the rest is divided by n(n − 2).
 */
package com.quavivan.calc;

import com.seldelor.util.NumericValue;

class StandardErrorFunction extends CorrelationFunction {

	@Override
	void emitResult(Operand to) {
		if (((NumericValue)to).type != 4)
		{
		  // More than two pairs are needed because of the n − 2 divisor.
		  if (pairCount <= 2)
		  {
		    to.setError((short)2);
			return;
		  }
		  if (pairCount * sumXX - sumX * sumX == 0)
		  {
		    to.setError((short)2);
			return;
		  }
		  double ssr, varianceSSE, result;
		  varianceSSE = pairCount * sumXY - sumX * sumY;
		  ssr = (varianceSSE * varianceSSE) / (pairCount * sumXX - sumX * sumX);
	      varianceSSE = pairCount * sumYY - sumY * sumY;
	      varianceSSE -= ssr;
	      // Points on a line, (3,1),(5,2),(7,3), give 24 − 144/6 = 0, so the result is 0.
	      result = Math.sqrt((1.0 / (pairCount * (pairCount - 2))) * varianceSSE);
		  ((NumericValue)to).type = 1;
		  ((NumericValue)to).value = result;
	    }		
	}

	}
