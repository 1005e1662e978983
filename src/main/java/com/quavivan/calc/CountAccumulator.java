/*
 * Counts operands: every reference passed to accumulateRef, and only those values whose type is
 * nonzero.
 */
package com.quavivan.calc;

import com.seldelor.util.Group;
import com.seldelor.util.NumericValue;

class CountAccumulator extends CountBase {
    void accumulateRef(FormulaEvaluator evaluator, Operand operand) {
        ++count;
    }

    void accumulateValue(Group group, NumericValue value) {
        if (value.type != 0) {
            ++count;
        }

    }
}
