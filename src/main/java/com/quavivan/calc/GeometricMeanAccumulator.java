/*
 * Sums each value divided by factor raised to its position, the first value dividing by 1, and
 * counts the values.
 */
package com.quavivan.calc;

class GeometricMeanAccumulator extends Accumulator {
    int count;
    double factor;
    double product;
    double sum;

    void accumulate(double value) {
        sum += value / product;
        product *= factor;
        ++count;
    }

    void emitResult(Operand result) {
    }

    void reset() {
        count = 0;
        product = 1.0D;
        sum = 0.0D;
    }

    boolean accumulateWithFactor(FormulaEvaluator evaluator, double rate, int flags) {
        factor = 1.0D + rate;
        evaluator.collectNumbers(this, 1, flags);
        // True only when at least two values were counted since reset.
        return count > 1L;
    }
}
