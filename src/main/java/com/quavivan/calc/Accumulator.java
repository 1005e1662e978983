package com.quavivan.calc;

import com.seldelor.util.Obj;

/**
 * Base for functions that receive numbers one at a time through accumulate.
 */
abstract class Accumulator extends Obj {

	abstract void accumulate(double d);

	abstract void emitResult(Operand operand);

	abstract void reset();

	/**
	 * Feeds the numbers of the count arguments from stack[base] and leaves the result there.
	 */
	public void evaluate(FormulaEvaluator evaluator, Operand[] stack, int base, int count) {
		evaluator.collectNumbers(this, count, base);
	}
}
