/*
 * Tracks the smallest argument along with a count and the first error code met. An empty set gives
 * 0, and a recorded error replaces the result.
 */
package com.quavivan.calc;

import com.seldelor.util.Group;
import com.seldelor.util.NumericValue;

class MinAggregate extends Aggregate {

	double min;
	int count;
	short errorCode;

	void accumulateRef(FormulaEvaluator formulaevaluator, Operand operand) {
		NumericValue numericvalue = (NumericValue) operand;
		// Type 1 is used directly and types 2 and 3 are converted by toNumber. Type 0 becomes 0 by
		// overwriting the operand's value, and other types are ignored.
		if (numericvalue.type != 1) {
			if (numericvalue.type != 2 && numericvalue.type != 3) {
				if (numericvalue.type == 4) {
					// Keeps the earliest error only; zero marks that none has been seen.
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
		if (numericvalue.value < min)
			min = numericvalue.value;
		count++;
	}

	void accumulateValue(Group group, NumericValue numericvalue) {
		if (numericvalue.type == 1) {
			if (numericvalue.value < min)
				min = numericvalue.value;
			count++;
		} else if (numericvalue.type == 2) {
			// A type 2 literal counts as zero; e.g. 7 followed by a type 2 value leaves min 0.
			if (min > 0.0D)
				min = 0.0D;
			count++;
		} else if (numericvalue.type == 3) {
			if (numericvalue.value < min)
				min = numericvalue.value;
			count++;
		} else if (numericvalue.type == 4 && errorCode == 0)
			errorCode = (short) (int) numericvalue.value;
	}

	@Override
	public void evaluate(FormulaEvaluator formulaevaluator, Operand aoperand[], int i, int j) {
		formulaevaluator.collectValues(this, j, i, true);
	}

	void emitResult(Operand operand) {
		// A slot already holding type 4 keeps its value.
		if (((NumericValue) operand).type != 4) {
			if (errorCode != 0)
				operand.setError(errorCode);
			else if (count == 0) {
				((NumericValue) operand).type = 1;
				((NumericValue) operand).value = 0.0D;
			} else {
				double d = min;
				((NumericValue) operand).type = 1;
				((NumericValue) operand).value = d;
			}
		}
	}

	void reset() {
		// Starts at the largest double, so any smaller number replaces it.
		min = Double.MAX_VALUE;
		count = 0;
		errorCode = 0;
	}
}
