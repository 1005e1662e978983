/*
 * Holds the count shared by counting aggregates and emits it as a number.
 */
package com.quavivan.calc;

abstract class CountBase extends Aggregate {

	int count;

	void emitResult(Operand operand) {
		operand.setNumber(count);
	}

	void reset() {
		count = 0;
	}
}
