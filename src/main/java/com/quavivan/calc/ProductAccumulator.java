package com.quavivan.calc;

import com.seldelor.util.NumericValue;

final class ProductAccumulator extends Accumulator {
    boolean hasValue;
    double product;

    void accumulate(double value) {
        product *= value;
        hasValue = true;
    }

    void emitResult(Operand result) {
        // With no values, 0 is emitted instead of the empty product 1.
        double d = hasValue ? product : 0.0D;
        ((NumericValue) result).type = 1;
        ((NumericValue) result).value = d;
    }

    void reset() {
        hasValue = false;
        product = 1.0D;
    }
}
