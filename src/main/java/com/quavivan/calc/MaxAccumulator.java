/*
 * Tracks the largest accumulated value, always taking the first one; emitResult writes it as a
 * number, which is the 0 from reset when nothing arrived.
 */
package com.quavivan.calc;

import com.seldelor.util.NumericValue;

final class MaxAccumulator extends Accumulator {
    boolean hasValue;
    double max;

    void accumulate(double value) {
        if (!hasValue || value > max) {
            max = value;
            hasValue = true;
        }

    }

    void emitResult(Operand result) {
        double d = max;
        ((NumericValue) result).type = 1;
        ((NumericValue) result).value = d;
    }

    void reset() {
        hasValue = false;
        max = 0.0D;
    }
}
