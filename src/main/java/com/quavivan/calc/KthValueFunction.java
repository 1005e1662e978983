/*
 * Finds the k-th largest number of one argument, with k read from the operand after it. For k up
 * to 5 only the k largest values are kept, in a descending row. For larger k every number is
 * appended to a growing array that is sorted after collection. evaluate then reads position k − 1
 * as the result, so emitResult writes nothing.
 */
package com.quavivan.calc;

import com.seldelor.util.NumericValue;

class KthValueFunction extends Accumulator {
	
	int count;
	int capacity;
	Operand cell;
	Operand kCell;
	NumericValue[] values;
	int k;

	@Override
	void accumulate(double value) {
	  if (k <= 5)
	  {
	    // keep only the k largest values, sorted in descending order
	    count++;
	    if (count == 1)
	    {
	      cell.ensureArray(0+1, k);
	      values = cell.array.row( 0);
	      NumericValue number = values[count-1];
	      number.type = 1;
	      number.value = value;
	      return;
	    }
	    // Once k values are held, a value no larger than the smallest kept one is dropped.
	    if (count > k && !(value > values[k-1].value))
	      return;
	    {
	      // The new value goes into the last used slot, overwriting the smallest when the row is
	      // full, and bubbles toward the front; with k = 3, input 5, 9, 7, 8 yields [9,5], then
	      // [9,7,5], then [9,8,7].
	      int limit = (count > k)?k:count;
	      int nextIndex = limit-2;
	      {
	        NumericValue number = values[nextIndex+1];
	        number.type = 1;
	        number.value = value;
	      }
	      while (nextIndex >= 0 && value > values[nextIndex].value)
	      {
	        NumericValue tmp = values[nextIndex];
	        values[nextIndex] = values[nextIndex+1];
	        values[nextIndex+1] = tmp;
	        nextIndex--;
	      }    
	    }
	    return;
	  }
	  count++;
	  if (count > capacity)
	  {
	    if (capacity == 0)
	      cell.markArray();
	    // Grows to about nine eighths of the count, capped at 1024 beyond it, so count 1 asks for
	    // 9 slots; if the array still cannot hold the value, it is dropped.
	    int extra = 9*((count+7)/8);
	    if (extra - count > 1024) /* result sizes are generally small */
	      extra = count + 1024;
	    cell.array.ensureSize(0+1, extra);
		capacity = cell.array.getCapacity(0);
	    if (count > capacity)
	    {
	      count--;
	      return;
	    }
	  }
	  if (count > 0)
	  {
	    cell.array.setSize(0+1, count);
	    NumericValue number = cell.array.cell( 0, count-1);
	    number.type = 1;
	    number.value = value;
       }
	}

	public void evaluate(FormulaEvaluator evaluator, Operand[] stack,
			int resultIndex) {
		// the operand after the values holds k
		cell = stack[resultIndex];
		kCell = stack[resultIndex + 1];

		if (kCell.toNumber(evaluator)) {
		  k = (int)((NumericValue)kCell).value;
		  if (k <= 0) {
			cell.setError((short)6);
		    return;
		  }
		  capacity = 0;
		  if (((NumericValue)cell).type == 10)
		    capacity = cell.array.getCapacity(0);
		  evaluator.collectNumbers(this, 1, resultIndex);
		  if (((NumericValue)cell).type != 4 && !false)
		  {
		    // count counts every number, including ones the small-k path dropped, so this tests
		    // whether at least k numbers existed.
		    if (count < k)
		    {
		      cell.setError((short)6);
		      return;
		    }
		    if (k > 5)
		      Function.sortCells(cell.array.row( 0), count, true);
		    double result = cell.array.cell( 0, k-1).value;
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
