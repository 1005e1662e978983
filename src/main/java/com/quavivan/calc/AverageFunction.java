package com.quavivan.calc;

import com.seldelor.util.Group;
import com.seldelor.util.NumericValue;

/**
 * Averages the numbers found. Only the first error seen is kept, and it wins over an empty count.
 */
class AverageFunction extends Aggregate {
	
	double sum;
	int count;
	short errorCode;

	@Override
	void accumulateRef(FormulaEvaluator evaluator, Operand value) {
		switch(((NumericValue)value).type) {
		case 1: // value already is a number
			break;
		case 2:
		// Referenced text and booleans are converted. A failed conversion records its error and is
		// not counted.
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
		// This falls through to the default return, so an error is recorded but never summed.
		case 4: // errors are noted in the buffer
			if (errorCode == 0) {
				errorCode = (short)((NumericValue)value).value;
			}
		default: // other types are skipped
			return;
		}
		sum += ((NumericValue)value).value;
		++count;
	}

	@Override
	void accumulateValue(Group group, NumericValue value) {
		// In ranges, type 2 counts as zero and type 3 counts as one or zero.
		if (value.type == 1) {
			// we have a number in a range
			sum += value.value;
			++count;
		} else if (value.type == 2) {
			// counts without adding to the sum
			++count;
		} else if (value.type == 3) {
			// adds one when true
			if (value.isTrue(group, true)) {
				sum += 1;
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
		// An error already in the result is left unchanged.
		if (((NumericValue)to).type != 4)
	    {
		  double result;
		  if (errorCode != 0)
		  {
		    to.setError(errorCode);
		    return;
		  }
		  if (count <= 0)
		  {
		    to.setError((short)2);
			return;
		  }
		  // For a sum of 6 over 3 values, the result is 2.
		  result = sum/count;
		  ((NumericValue)to).type = 1;
		  ((NumericValue)to).value = result;
	    }
	}

	@Override
	void reset() {
		sum = 0;
		count = 0;
		errorCode = 0;
	}
	
}
