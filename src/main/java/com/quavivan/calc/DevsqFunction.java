/*
 * Computes the sum of squared deviations from the mean by collecting the same arguments twice. The
 * first pass sums and counts, and the emitResult that ends it stores the mean and arms the second
 * pass, which adds squared deviations into total.
 */
package com.quavivan.calc;

import com.seldelor.util.NumericValue;

class DevsqFunction extends Accumulator {
	
	int count;
	double total;
	boolean secondPass;
	double mean;

	@Override
	void accumulate(double value) {
		if (secondPass) {
			double deviation = value - mean;
			total += deviation * deviation;
		} else {
			total += value;
			++count;
		}
	}

	@Override
	public void evaluate(FormulaEvaluator evaluator, Operand[] stack,
			int resultIndex, int argumentCount) {
		secondPass = false;
		evaluator.collectNumbers(this, argumentCount, resultIndex);
		// The second collection runs only when the first left no error in the result operand.
		if (((NumericValue)stack[resultIndex]).type != 4) {
			// this time computing sum of squares
			evaluator.collectNumbers(this, argumentCount, resultIndex);
		}
	}

	@Override
	void emitResult(Operand to) {
		if (secondPass || count == 0) {
			if (count != 0) {
				// the second pass is done; return the sum of squares
				((NumericValue)to).type = 1;
				((NumericValue)to).value = total;
			} else {
				to.setError((short)2);
			}
		} else {
			// finish the first pass
			mean = total / (double)count;
			secondPass = true;
			total = 0;
		}
	}

	@Override
	void reset() {
		// Once the second pass is armed, count and total are left alone so the first pass's count
		// and mean carry over; values 1, 2, 3 give mean 2, then 1 + 0 + 1 = 2.
		if (!secondPass) {
			total = 0;
			count = 0;
	    }
	}

	
}
