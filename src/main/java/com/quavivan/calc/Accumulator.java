package com.quavivan.calc;

import com.seldelor.util.Obj;

/**
 * Base for functions that receive numbers one at a time through accumulate.
 */
abstract class Accumulator extends Obj {

	abstract void accumulate(double d);

	abstract void emitResult(Operand operand);

	abstract void reset();
}
