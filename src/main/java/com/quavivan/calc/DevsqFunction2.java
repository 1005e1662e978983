package com.quavivan.calc;

import com.seldelor.util.NumericValue;

/**
 * Sums the squared differences of the pairs: SUMXMY2. For (3, 1) and (5, 2): 4 + 9 = 13.
 */
class DevsqFunction2 extends PairedArrayFunction {

	double sum;

	@Override
	void accumulatePair(double y, double x) {
		double d = y - x;
		sum += d * d;
	}

	@Override
	void emitResult(Operand to) {
		// an error already in the result is kept
		if (((NumericValue)to).type != 4) {
			((NumericValue)to).type = 1;
			((NumericValue)to).value = sum;
		}
	}

	@Override
	void reset() {
		sum = 0;
	}
}
