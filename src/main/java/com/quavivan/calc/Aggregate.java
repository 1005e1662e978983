package com.quavivan.calc;

import com.seldelor.util.Group;
import com.seldelor.util.NumericValue;
import com.seldelor.util.Obj;

/**
 * Reducer fed from references and direct values; reset clears its state between uses.
 */
abstract class Aggregate extends Obj {

	abstract void accumulateRef(FormulaEvaluator formulaevaluator,
			Operand operand);

	abstract void accumulateValue(Group group, NumericValue numericvalue);

	abstract void emitResult(Operand operand);

	abstract void reset();

	/**
	 * Feeds the values of the count arguments from stack[base], errors included, and leaves the
	 * result there.
	 */
	public void evaluate(FormulaEvaluator evaluator, Operand[] stack, int base, int count) {
		evaluator.collectValues(this, count, base, true);
	}
}
