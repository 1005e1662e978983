/*
 * Accumulates the count, sum and sum of squares, then emits (n·Σx² − (Σx)²) / (n·(n − ddof)). The
 * result is square-rooted when sample is false, and error 2 is emitted when n ≤ ddof.
 */
package com.quavivan.calc;

import com.seldelor.util.NumericValue;

final class VarianceAccumulator extends Accumulator {
    int ddof;
    boolean sample;
    int n;
    double sum;
    double sumSquares;

    VarianceAccumulator(boolean corrected, boolean sampleFlag) {
        ddof = corrected ? 1 : 0;
        sample = sampleFlag;
    }

    void accumulate(double value) {
        sum += value;
        sumSquares += value * value;
        ++n;
    }

    void emitResult(Operand result) {
        if (n > ddof) {
            // For values 1, 2 and 3: n = 3, the sum is 6, the squares total 14, and the numerator
            // is 42 − 36 = 6; ddof 1 gives 6 / 6 = 1, and ddof 0 gives 6 / 9.
            double d = (n * sumSquares - sum * sum) / ((double) n * (n - ddof));
            ((NumericValue) result).type = 1;
            ((NumericValue) result).value = d;
            if (!sample) {
                ((NumericValue) result).value = Math.sqrt(((NumericValue) result).value);
            }
        } else {
            result.setError((short) 2);
        }

    }

    void reset() {
        n = 0;
        sum = 0.0D;
        sumSquares = 0.0D;
    }
}
