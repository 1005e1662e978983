/*
 * Tracks the largest argument along with a count and the first error code met. An empty set gives
 * 0, and a recorded error replaces the result.
 */
package com.quavivan.calc;

import com.seldelor.util.Group;
import com.seldelor.util.NumericValue;

class MaxAggregate extends Aggregate {

	double max;
	int count;
	short errorCode;

	void accumulateRef(FormulaEvaluator formulaevaluator, Operand operand) {
		NumericValue numericvalue = (NumericValue) operand;
		// Type 1 is used as is and types 2 and 3 go through toNumber. Type 0 counts as 0 by
		// overwriting the operand's value, and any other type is skipped.
		if (numericvalue.type != 1) {
			if (numericvalue.type != 2 && numericvalue.type != 3) {
				if (numericvalue.type == 4) {
					// Only the first error is kept; zero means none has been recorded.
					if (errorCode == 0)
						errorCode = (short) (int) numericvalue.value;
					return;
				}
				if (numericvalue.type != 0)
					return;
				numericvalue.value = 0.0D;
			} else if (!operand.toNumber(formulaevaluator)) {
				if (errorCode == 0)
					errorCode = (short) (int) numericvalue.value;
				return;
			}
		}
		if (numericvalue.value > max)
			max = numericvalue.value;
		count++;
	}

	void accumulateValue(Group group, NumericValue numericvalue) {
		if (numericvalue.type == 1) {
			if (numericvalue.value > max)
				max = numericvalue.value;
			count++;
		} else if (numericvalue.type == 2) {
			// A type 2 literal counts as zero; e.g. -5 followed by a type 2 value leaves max 0.
			if (max < 0.0D)
				max = 0.0D;
			count++;
		} else if (numericvalue.type == 3) {
			if (numericvalue.value > max)
				max = numericvalue.value;
			count++;
		} else if (numericvalue.type == 4 && errorCode == 0)
			errorCode = (short) (int) numericvalue.value;
	}

	@Override
	public void evaluate(FormulaEvaluator formulaevaluator, Operand aoperand[], int i, int j) {
		formulaevaluator.collectValues(this, j, i, true);
	}

	void emitResult(Operand operand) {
		// A result slot that already holds type 4 is left unchanged.
		if (((NumericValue) operand).type != 4) {
			if (errorCode != 0)
				operand.setError(errorCode);
			else if (count == 0) {
				((NumericValue) operand).type = 1;
				((NumericValue) operand).value = 0.0D;
			} else {
				double d = max;
				((NumericValue) operand).type = 1;
				((NumericValue) operand).value = d;
			}
		}
	}

	void reset() {
		// Starts at the most negative double, so any larger number replaces it.
		max = -1.7976931348623157E+308D;
		count = 0;
		errorCode = 0;
	}
}
