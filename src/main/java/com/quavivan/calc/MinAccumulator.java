/*
 * Tracks the smallest accumulated value, always taking the first one; emitResult writes it as a
 * number, which is the 0 from reset when nothing arrived.
 */
package com.quavivan.calc;

import com.seldelor.util.NumericValue;

final class MinAccumulator extends Accumulator {
    boolean hasValue;
    double min;

    void accumulate(double value) {
        if (!hasValue || value < min) {
            min = value;
            hasValue = true;
        }

    }

    void emitResult(Operand result) {
        double d = min;
        ((NumericValue) result).type = 1;
        ((NumericValue) result).value = d;
    }

    void reset() {
        hasValue = false;
        min = 0.0D;
    }
}
