/*
 * Computes the mean absolute deviation in two passes over the same arguments. The first pass finds
 * the mean. The second sums each number's distance from that mean and divides by the first pass's
 * count.
 */
package com.quavivan.calc;

import com.seldelor.util.NumericValue;

class AveDevAggregate extends Accumulator {

	int count;
	double sum;
	boolean computed;
	double mean;

	void accumulate(double d) {
		if (computed)
			sum += Math.abs(d - mean);
		else {
			sum += d;
			count++;
		}
	}

	// First pass gathers the mean, second pass the absolute deviations.
	@Override
	public void evaluate(FormulaEvaluator formulaevaluator, Operand aoperand[], int i, int j) {
		// The second pass runs only if the first left a value of a type other than 4 at
		// stack[base].
		computed = false;
		formulaevaluator.collectNumbers(this, j, i);
		if (((NumericValue) aoperand[i]).type != 4) {
			formulaevaluator.collectNumbers(this, j, i);
		}
	}

	void emitResult(Operand operand) {
		if (!computed && count != 0) {
			mean = sum / count;
			computed = true;
			sum = 0.0D;
		} else if (count != 0) {
			// Example: 1, 2 and 6 give mean 3, then deviations 2+1+3 = 6, so the result is 6/3 =
			// 2.
			double d = sum / count;
			((NumericValue) operand).type = 1;
			((NumericValue) operand).value = d;
		} else {
			operand.setError((short) 6);
		}
	}

	void reset() {
		// Clears only before the first pass, so the second keeps count and mean.
		if (!computed) {
			count = 0;
			sum = mean = 0.0D;
		}
	}
}
