/*
 * Adds the square of each value and emits the total as a number; values 3 and -4 give 9 + 16 = 25.
 */
package com.quavivan.calc;

import com.seldelor.util.NumericValue;

final class SumSquaresAccumulator extends Accumulator {
    double sumSquares;

    void accumulate(double value) {
        sumSquares += value * value;
    }

    void emitResult(Operand result) {
        double d = sumSquares;
        ((NumericValue) result).type = 1;
        ((NumericValue) result).value = d;
    }

    void reset() {
        sumSquares = 0.0D;
    }
}
