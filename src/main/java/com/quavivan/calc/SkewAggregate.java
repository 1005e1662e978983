/*
 * Computes sample skewness in two passes. The first derives the mean and sample standard deviation
 * from count, sum and sum of squares. The second sums cubed standardized values, which are then
 * scaled by n/((n-1)(n-2)).
 */
package com.quavivan.calc;

import com.seldelor.util.NumericValue;

class SkewAggregate extends Accumulator {

	int count;
	double sum;
	double sumSquares;
	double stdDev;
	double thirdMoment;
	boolean computed;
	double mean;

	void accumulate(double d) {
		if (computed && stdDev != 0.0D) {
			double d1 = (d - mean) / stdDev;
			thirdMoment += d1 * d1 * d1;
		} else {
			sum += d;
			sumSquares += d * d;
			count++;
		}
	}

	// First pass gathers mean and standard deviation, second pass the third moment.
	@Override
	public void evaluate(FormulaEvaluator formulaevaluator, Operand aoperand[], int i, int j) {
		computed = false;
		formulaevaluator.collectNumbers(this, j, i);
		if (((NumericValue) aoperand[i]).type != 4) {
			formulaevaluator.collectNumbers(this, j, i);
		}
	}

	void emitResult(Operand operand) {
		// Needs at least three numbers; fewer, or a zero deviation, gives error 2.
		if (!computed && count > 2) {
			mean = sum / count;
			stdDev = Math.sqrt((count * sumSquares - sum * sum)
					/ (count * (count - 1.0D)));
			computed = true;
		} else if (count > 2 && stdDev != 0.0D) {
			// Example: 1, 2, 3 give mean 2 and deviation sqrt((3*14-36)/6) = 1; cubes -1+0+1 = 0,
			// so the skewness is 0.
			double d = (count * thirdMoment)
					/ ((count - 1) * (count - 2.0D));
			((NumericValue) operand).type = 1;
			((NumericValue) operand).value = d;
		} else {
			operand.setError((short) 2);
		}
	}

	void reset() {
		// Clears only before the first pass, so the second keeps the mean and deviation.
		if (!computed) {
			count = 0;
			sum = sumSquares = thirdMoment = 0.0D;
		}
	}
}
