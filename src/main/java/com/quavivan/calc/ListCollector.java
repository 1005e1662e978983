package com.quavivan.calc;

import com.seldelor.util.ArrayConstant;
import com.seldelor.util.Group;
import com.seldelor.util.NumericValue;

/** Collects the numbers of its arguments into the array held by the
   result operand; the first error found becomes the result instead. */
class ListCollector extends Aggregate {
	
	int count;
	int capacity;
	Operand cell;
	ArrayConstant store;
	short errorCode;

	/**
	 * This is called from both accumulate paths to append one number to the result array.
	 */
	void accumulate(double value) {
	  NumericValue number;
	  count++;
	  if (count > capacity)
	  {
	    // For count 9, extra is 9*2 = 18.
	    int extra = 9*((count+7)/8);
	    if (extra - count > 1024) /* result sizes are generally small */
	      extra = count + 1024;
	    store.ensureSize(0+1, extra);
	  }
	  store.setSize(0+1, count);
	  number = store.cell(0, count-1);
	  number.type = 1;
	  number.value = value;
	}

	@Override
	void accumulateRef(FormulaEvaluator evaluator, Operand value) {
		// Only numbers are collected. Other non-error referenced values set error 3 unless an
		// error is already held.
		if (((NumericValue)value).type == 1) // value already is a number
		  accumulate(((NumericValue)value).value);
		else if (((NumericValue)value).type == 4) {
			// errors are noted in the buffer
		  if (errorCode == 0) {
		    errorCode = (short)((NumericValue)value).value;
	    }
		// other constants are invalid 
		} else if (errorCode == 0) {
		  errorCode = 3;
	    }
	  }

	@Override
	void accumulateValue(Group group, NumericValue value) {
		if (value.type == 1) {
			// we have a number in a range
			accumulate(value.value);
		} else if (errorCode == 0 && value.type == 4) {
			// record the first error
			errorCode = (short)value.value;
		}
	}

	@Override
	public void evaluate(FormulaEvaluator evaluator, Operand[] stack,
			int resultIndex, int argumentCount) {
		// Obtain buffer
		cell = stack[resultIndex];
		cell.prepareArray();
		  store = cell.array;
		  if (store == null)
		    store = cell.createArray();
		  // Remember the capacity of the stored array
		  capacity = store.getCapacity(0);
		// The buffer is set up first, because accumulate writes into store during this call.
		evaluator.collectValues(this, argumentCount, resultIndex, true);
	}

	@Override
	void emitResult(Operand to) {
		  // Any recorded error replaces the collected array as the result.
		  if (errorCode != 0) {
		    to.setError(errorCode);
		    return;
		  }
		  cell.markArray();
	}

	@Override
	void reset() {
		// Only count and errorCode are cleared. Store and capacity stay bound to the current cell.
		count = 0;
		errorCode = 0;
	}

	
}
