/*
 * Folds its arguments into a logical AND or OR, chosen at construction. Values count as true when
 * nonzero. Any error, or no usable value at all, makes the result error 3.
 */
package com.quavivan.calc;

import com.seldelor.util.Group;
import com.seldelor.util.NumericValue;

class BooleanAggregate extends Aggregate {

	boolean all;
	boolean any;
	boolean seen;
	boolean hasError;
	boolean isAnd;

	BooleanAggregate(boolean isAnd) {
		this.isAnd = isAnd;
	}

	void accumulateRef(FormulaEvaluator formulaevaluator, Operand operand) {
		// An operand that evalFlag cannot turn into a flag is recorded as an error rather than
		// skipped.
		if (operand.evalFlag(formulaevaluator, false, false)) {
			boolean truth = ((NumericValue) operand).value != 0.0D;
			all &= truth;
			any |= truth;
			seen = true;
		} else {
			hasError = true;
		}
	}

	void accumulateValue(Group group, NumericValue numericvalue) {
		// Only type 3 and type 1 values take part; other types besides 4 are skipped without
		// setting seen.
		if (numericvalue.type == 3 || numericvalue.type == 1) {
			boolean truth = numericvalue.value != 0.0D;
			all &= truth;
			any |= truth;
			seen = true;
		} else if (numericvalue.type == 4) {
			hasError = true;
		}
	}

	void emitResult(Operand operand) {
		if (!seen || hasError) {
			operand.setError((short) 3);
		} else {
			// Example: inputs 1 and 0 leave all false and any true, so AND gives 0 and OR gives 1.
			boolean result = isAnd ? all : any;
			((NumericValue) operand).type = 3;
			((NumericValue) operand).value = result ? 1.0D : 0.0D;
		}
	}

	void reset() {
		// all starts true and any false, so each starts as the identity of its operation.
		all = true;
		any = false;
		seen = false;
		hasError = false;
	}
}
