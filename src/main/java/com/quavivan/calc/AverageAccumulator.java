/*
 * Keeps a running sum and count of the accumulated values and emits their mean, or error 2 when
 * nothing was accumulated; reset clears both between uses.
 */
package com.quavivan.calc;

import com.seldelor.util.NumericValue;

class AverageAccumulator extends Accumulator {
    int count;
    double sum;

    void accumulate(double value) {
        sum += value;
        ++count;
    }

    void emitResult(Operand result) {
        if (count != 0) {
            double d = sum / count;
            ((NumericValue) result).type = 1;
            ((NumericValue) result).value = d;
        } else {
            result.setError((short) 2);
        }

    }

    void reset() {
        count = 0;
        sum = 0.0D;
    }
}
