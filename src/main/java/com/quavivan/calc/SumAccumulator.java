package com.quavivan.calc;

import com.seldelor.util.NumericValue;

/**
 * Sums the values. It emits 0 when nothing was accumulated.
 */
final class SumAccumulator extends Accumulator {
    double sum;

    void accumulate(double value) {
        sum += value;
    }

    void emitResult(Operand result) {
        double d = sum;
        ((NumericValue) result).type = 1;
        ((NumericValue) result).value = d;
    }

    void reset() {
        sum = 0.0D;
    }
}
