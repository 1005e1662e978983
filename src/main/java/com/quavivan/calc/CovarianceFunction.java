/*
 * Reuses the correlation sums to give the population covariance, dividing by the pair count n
 * rather than by n − 1.
 */
package com.quavivan.calc;

import com.seldelor.util.NumericValue;

class CovarianceFunction extends CorrelationFunction {


	@Override
	void emitResult(Operand to) {
		if (((NumericValue)to).type != 4) {
			double value, result;
			if ( pairCount <= 0
			) {
				// not enough data.
				to.setError((short)2);
				return;
			}
			// Pairs (2,1),(4,2): 10 − 18/2 = 1, then 1/2 = 0.5.
			value = sumXY - (sumX  * sumY) / pairCount;
			value /= pairCount;
			result = value;
			((NumericValue)to).type = 1;
			((NumericValue)to).value = result;
		}
	}

	};
