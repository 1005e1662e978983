/*
 * Least-squares line of y against x from paired arrays: the walk feeds the sums, emitResult
 * derives slope and intercept into fields, and evaluate writes the slope; subclasses read the
 * fields instead.
 */
package com.quavivan.calc;

import com.seldelor.util.NumericValue;

class LinearFitFunction extends PairedArrayFunction {
	
	double sumX;
	double sumY;
	double sumXX;
	double sumXY;
	double meanX;
	double meanY;

	double slope;
	double intercept;

	// least squares fit of y against x

	@Override
	void accumulatePair(double y, double x) {
		sumX += x;
		sumY += y;
		sumXX += x * x;
		sumXY += y * x;
	}

	@Override
	public void evaluate(FormulaEvaluator evaluator, Operand[] stack,
			int resultIndex) {
		super.evaluate(evaluator, stack, resultIndex);
		if (((NumericValue)yCell).type != 4 && !false)
		{
		  ((NumericValue)yCell).type = 1;
		  ((NumericValue)yCell).value = slope;
		}		
	}

	@Override
	void emitResult(Operand to) {
		double var1, var2;
		
	
		if (((NumericValue)to).type == 4) {
			// do not reduce an error
		} else {
			
			// Fewer than two pairs, or all x equal, would leave a zero denominator for the slope.
			if ( pairCount <= 1
				// all x values equal
				|| pairCount * sumXX == sumX * sumX
			)
			{
				// not enough data.
				to.setError((short)2);
				return;
			}
			
			meanX = sumX / pairCount;
			meanY = sumY / pairCount;

			var1 = pairCount * sumXY;
			var1 -= sumX  * sumY;
		
			// var2 = n*s_xx - s_x*s_x
			var2 = pairCount * sumXX;
			var2 -= sumX * sumX;
			// Pairs (3,1),(5,2),(7,3): var1 = 102 − 90 = 12 and var2 = 42 − 36 = 6, so slope = 2
			// and intercept = 5 − 2·2 = 1.
			slope = var1/var2;
	    
			intercept = meanY - slope * meanX;
		}
	}

	@Override
	void reset() {
		sumX = sumY = sumXX = sumXY = 0;
	}
	
}
