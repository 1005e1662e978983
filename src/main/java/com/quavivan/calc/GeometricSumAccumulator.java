/*
 * Adds each value over factor^(k+1) for its position k; with factor 1.1, values 110 and 121 give
 * 100 + 100 = 200.
 */
package com.quavivan.calc;

import com.seldelor.util.NumericValue;

final class GeometricSumAccumulator extends Accumulator {
    double factor;
    double power;
    double sum;

    void accumulate(double value) {
        sum += value / power;
        power *= factor;
    }

    void emitResult(Operand result) {
        double d = sum;
        ((NumericValue) result).type = 1;
        ((NumericValue) result).value = d;
    }

    void reset() {
        // factor must be set before reset copies it here.
        power = factor;
        sum = 0.0D;
    }
}
