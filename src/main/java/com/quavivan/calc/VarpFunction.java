package com.quavivan.calc;

import com.seldelor.util.Group;
import com.seldelor.util.NumericValue;

/**
 * Population variance from running sums. Inputs are handled as in the average.
 */
class VarpFunction extends Aggregate {
	
	double sum;
	double sumOfSquares;
	int count;
	short errorCode;

	@Override
	void accumulateRef(FormulaEvaluator evaluator, Operand value) {
		switch(((NumericValue)value).type) {
		case 1: // value already is a number
			break;
		case 2:
		case 3: // converted to a number; on failure the value holds the error
			if (value.toNumber(evaluator))
				break;
			if (errorCode == 0) {
				errorCode = (short)((NumericValue)value).value;
			}
			return;
		case 0: // empty counts as zero
			((NumericValue)value).value = 0;
			break;
		// This falls through to the default return, so the error is not summed.
		case 4: // errors are noted in the buffer
			if (errorCode == 0) {
				errorCode = (short)((NumericValue)value).value;
			}
		default: // other types are skipped
			return;
		}
		sum += ((NumericValue)value).value;
		sumOfSquares += ((NumericValue)value).value * ((NumericValue)value).value;
		++count;
	}

	@Override
	void accumulateValue(Group group, NumericValue value) {
		if (value.type == 1) {
			// we have a number in a range
			sum += value.value;
			sumOfSquares += value.value * value.value;
			++count;
		} else if (value.type == 2) {
			// counts without adding to the sums
			++count;
		} else if (value.type == 3) {
			// adds one when true
			if (value.isTrue(group, true)) {
				// True adds 1 to both sums, because 1 squared is 1.
				sum += 1;
				sumOfSquares += 1;
			}
			// but always affects the count
			++count;
		} else if (errorCode == 0 && value.type == 4) {
			// record the first error
			errorCode = (short)value.value;
		}
	}

	@Override
	public void evaluate(FormulaEvaluator evaluator, Operand[] stack,
			int resultIndex, int argumentCount) {
		evaluator.collectValues(this, argumentCount, resultIndex, true);
	}

	@Override
	void emitResult(Operand to) {
		if (((NumericValue)to).type != 4)
	    {
		  double result;
		  if (errorCode != 0)
		  {
		    to.setError(errorCode);
		    return;
		  }
		  // One value is enough here, giving 0, because the divisor is n squared.
		  if (count <= 0)
		  {
		    to.setError((short)2);
			return;
		  }
		  // The result is (n*sum of squares - sum*sum) / n^2. For 2 and 4: (2*20 - 36) / 4 = 1.
		  result = (count * sumOfSquares - sum * sum) / ((double)count * count);
		  ((NumericValue)to).type = 1;
		  ((NumericValue)to).value = result;
	    }
	}

	@Override
	void reset() {
		sum = 0;
		sumOfSquares = 0;
		count = 0;
		errorCode = 0;
	}

}
