package com.quavivan.calc;

import com.seldelor.util.ArrayConstant;
import com.seldelor.util.NumericValue;

/**
 * Counts the numbers of the first argument that fall in each interval of the bins of the
 * second: a bin counts the values above the next smaller bin and up to itself, and one more
 * count takes the values above the largest bin. The counts form a column, in the order of the
 * bins. For data 1, 2, 3, 5 and bins 2, 4: 2, 1, 1.
 */
class FrequencyFunction extends Accumulator {

	double[] data = new double[16];
	int dataCount;
	double[] bins = new double[16];
	int binCount;
	boolean collectingBins;

	@Override
	void accumulate(double value) {
		if (collectingBins) {
			if (binCount == bins.length)
				bins = java.util.Arrays.copyOf(bins, 2 * binCount);
			bins[binCount++] = value;
		} else {
			if (dataCount == data.length)
				data = java.util.Arrays.copyOf(data, 2 * dataCount);
			data[dataCount++] = value;
		}
	}

	public void evaluate(FormulaEvaluator evaluator, Operand[] stack,
			int resultIndex) {
		Operand result = stack[resultIndex];
		Operand binCell = stack[resultIndex + 1];

		collectingBins = false;
		evaluator.collectNumbers(this, 1, resultIndex);
		if (((NumericValue)result).type == 4)
			return;
		collectingBins = true;
		evaluator.collectNumbers(this, 1, resultIndex + 1);
		collectingBins = false;
		if (((NumericValue)binCell).type == 4) {
			result.setError(binCell.errorCode());
			return;
		}
		// the bins in ascending order, as positions into bins
		Integer[] order = new Integer[binCount];
		for (int i = 0; i < binCount; i++)
			order[i] = i;
		java.util.Arrays.sort(order, (a, b) -> Double.compare(bins[a], bins[b]));
		int[] counts = new int[binCount + 1];
		for (int i = 0; i < dataCount; i++) {
			double v = data[i];
			int lo = 0, hi = binCount;
			// the first bin in ascending order that is not below v
			while (lo < hi) {
				int mid = (lo + hi) >>> 1;
				if (bins[order[mid]] < v)
					lo = mid + 1;
				else
					hi = mid;
			}
			counts[lo < binCount ? order[lo] : binCount]++;
		}
		ArrayConstant column = result.ensureArray(binCount + 1, 1);
		for (int i = 0; i <= binCount; i++)
			column.cell(i, 0).setNumber(counts[i]);
	}

	@Override
	void emitResult(Operand to) {
		// no output
	}

	@Override
	void reset() {
		if (collectingBins)
			binCount = 0;
		else
			dataCount = 0;
	}
}
