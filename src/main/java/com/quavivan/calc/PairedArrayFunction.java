package com.quavivan.calc;

import com.seldelor.util.ArrayConstant;
import com.seldelor.util.NumericValue;
import com.seldelor.util.Obj;

/** Base of the functions that walk two arrays of equal size in step and
accumulate each pair of numbers found at the same position. */
abstract class PairedArrayFunction extends Obj {

	int pairCount;
	Operand yCell;
	Operand xCell;
	ArrayConstant yArray;
	ArrayConstant xArray;
	int yCount;
	int xCount;
	int yOffset;
	int xOffset;

	/** Called once for every pair of numbers found at the same position. */
	abstract void accumulatePair(double y, double x);

	public void evaluate(FormulaEvaluator evaluator, Operand[] stack,
			int resultIndex) {
		// the result is written into the first operand
		yCell = stack[resultIndex];
		xCell = stack[resultIndex + 1];
		// Only types 1, 5, 6, 9 and 10 pass. Any other type gives error 3.
		if ((((NumericValue)yCell).type != 1 &&
			!false &&
			((NumericValue)yCell).type != 5 &&
			((NumericValue)yCell).type != 6 &&
			!false &&
			((NumericValue)yCell).type < 9 || ((NumericValue)yCell).type > 10 &&
			!false)
			)
		{
			yCell.setError((short)3);
			return;
		}
		if ((((NumericValue)xCell).type != 1 &&
			!false &&
			((NumericValue)xCell).type != 5 &&
			((NumericValue)xCell).type != 6 &&
			!false &&
			((NumericValue)xCell).type < 9 || ((NumericValue)xCell).type > 10 &&
			!false)
			)
		{
			// An x failure is written to yCell, because yCell holds the result.
			yCell.setError((short)3);
			return;
		}
		if (!(yCell.resolveArray() &&
			xCell.resolveArray()))
		{
			yCell.setError((short)3);
			return;
		}
		yArray = yCell.array;
		xArray = xCell.array;
		yCount = yArray.rows();
		xCount = xArray.rows();
		yOffset = yArray.cols();
		xOffset = xArray.cols();
		// Arrays are compared by element count, not shape, so 2x3 pairs with 3x2 or 1x6.
		if (yCount*yOffset !=
			xCount*xOffset)
		{
			yCell.setError((short)7);
			return;
		}
		accumulatePairs();
		// No usable pairs gives error 2, unless emitResult already set an error.
		if (

			((NumericValue)yCell).type != 4 &&
		    !false &&
		
			pairCount <= 0)
		{
			yCell.setError((short)2);
		}
	}
	

	/**
	 * Both arrays are read in row-major order with independent row positions.
	 */
	public void accumulatePairs() {
		// Row -1 and column at the row length make the first step land on row 0, column 0.
		int row = -1,
		column = yOffset,
		xRow = -1,
		xValueColumn = xOffset;
		NumericValue[] yRowValues = null;
		NumericValue[] xRowValues = null;
		pairCount = 0;

		// Running sums are cleared before each walk, so a reused instance starts fresh.
		reset();

		// both arrays are walked row by row; the row lengths may differ
		for (;;) {
			column++;
			if (column >= yOffset)
			{
				column = 0;
				row++;
				if (row >= yCount) break;
				yRowValues = yArray.row(row);
			}
			xValueColumn++;
			if (xValueColumn >= xOffset)
			{
				xValueColumn = 0;
				xRow++;
				if (xRow >= xCount) break;
				xRowValues = xArray.row(xRow);
			}
			NumericValue yValue = yRowValues[column];
			// A position is counted only when both values are numbers. Other positions are
			// skipped.
			if (yValue.type == 1)
			{
				double yValuePrimitive = yValue.value;
				NumericValue xValue = xRowValues[xValueColumn];
				if (xValue.type == 1)
				{
					accumulatePair(yValuePrimitive, xValue.value);
					pairCount++;
				}
			}
		}
		// emitResult needs the final pairCount and sums, so it runs after the walk.
		emitResult(yCell);
	}

	/** Writes the result, or an error, into the given operand. */
	abstract void emitResult(Operand result);
	
	/** Resets state */
	abstract void reset();

	

}
