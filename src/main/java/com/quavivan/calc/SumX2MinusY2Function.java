package com.quavivan.calc;

import com.seldelor.util.NumericValue;

/**
 * Sums the square of the first value minus the square of the second over the pairs: SUMX2MY2.
 */
class SumX2MinusY2Function extends PairedArrayFunction {

	double sum;

	@Override
	void accumulatePair(double y, double x) {
		sum += y * y - x * x;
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
