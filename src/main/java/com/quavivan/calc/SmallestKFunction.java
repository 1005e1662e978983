package com.quavivan.calc;

import com.seldelor.util.ArrayConstant;
import com.seldelor.util.NumericValue;

/**
 * Finds the k-th smallest of the first argument, the mirror of KthValueFunction. For 3, 7, 5
 * with k 2, the result is 5.
 */
class SmallestKFunction extends Accumulator {

	int count;
	Operand cell;
	ArrayConstant store;

	@Override
	void accumulate(double value) {
		// every value is stored in row 0 of the result operand's array, sorted later
		count++;
		if (count > store.getCapacity(0))
			store.ensureSize(1, count + 9 * ((count + 7) / 8));
		store.setSize(1, count);
		NumericValue number = store.cell(0, count - 1);
		number.type = 1;
		number.value = value;
	}

	public void evaluate(FormulaEvaluator evaluator, Operand[] stack,
			int resultIndex) {
		// the operand after the values holds k
		cell = stack[resultIndex];
		Operand kCell = stack[resultIndex + 1];

		if (kCell.toNumber(evaluator)) {
			// k is truncated, so 2.9 becomes 2.
			int k = (int)((NumericValue)kCell).value;
			if (k <= 0) {
				cell.setError((short)6);
				return;
			}
			store = cell.prepareArray();
			// Only the first argument is collected.
			evaluator.collectNumbers(this, 1, resultIndex);
			if (((NumericValue)cell).type != 4) {
				// Fewer values than k gives error 6.
				if (count < k) {
					cell.setError((short)6);
					return;
				}
				Function.sortCells(store.row(0), count, false);
				double result = store.cell(0, k - 1).value;
				((NumericValue)cell).type = 1;
				((NumericValue)cell).value = result;
			}
		}
		else
			evaluator.clearErrors(2, resultIndex);
	}

	@Override
	void emitResult(Operand to) {
		// no output
	}

	@Override
	void reset() {
		count = 0;
	}
}
