/*
 * Sums x, y, their squares and their product for each pair that the paired-array walk finds, then
 * turns those sums into the correlation coefficient of the two arrays.
 */
package com.quavivan.calc;

import com.seldelor.util.NumericValue;

class CorrelationFunction extends PairedArrayFunction {
	
	double sumX;
	double sumY;
	double sumXX;
	double sumYY;
	double sumXY;

	@Override
	void accumulatePair(double y, double x) {
		sumX += x;
		sumY += y;
		sumXX += x * x;
		sumYY += y * y;
		sumXY += y * x;
	}

	@Override
	void emitResult(Operand to) {
		if (((NumericValue)to).type != 4) {
			double value, result;
			// A non-positive product also keeps the square root below from ever seeing zero or a
			// negative number.
			if ( pairCount <= 0
				// all x or all y values equal
				|| (pairCount * sumXX - sumX * sumX)*(pairCount * sumYY - sumY * sumY) <= 0
			) {
				// not enough data.
				to.setError((short)2);
				return;
			}
			// For pairs (2,1),(4,2): 2·10 − 3·6 = 2 and (2·5 − 9)(2·20 − 36) = 4, so r = 2/√4 = 1.
			value = pairCount * sumXY - sumX * sumY;
			result = pairCount * sumXX - sumX * sumX;
			result *= pairCount * sumYY - sumY * sumY;
			result = value / Math.sqrt(result);
			((NumericValue)to).type = 1;
			((NumericValue)to).value = result;
		}
	}

	@Override
	void reset() {
		sumX = sumY = sumXX = sumYY = sumXY = 0;
	}
	
}
