/*
 * Counts numeric arguments: referenced operands that toNumber converts, and literal values of type
 * 1 only.
 */
package com.quavivan.calc;

import com.seldelor.util.Group;
import com.seldelor.util.NumericValue;

class CountAggregate extends CountBase {

	void accumulateRef(FormulaEvaluator formulaevaluator, Operand operand) {
		if (operand.toNumber(formulaevaluator))
			count++;
	}

	void accumulateValue(Group group, NumericValue numericvalue) {
		if (numericvalue.type == 1)
			count++;
	}
}
