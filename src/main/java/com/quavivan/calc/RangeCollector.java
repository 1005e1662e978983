/*
 * Appends every number of the arguments to row 0 of an array owned by the result operand. bindCell
 * readies that array and records its capacity, then collection calls accumulate for each number.
 * emitResult marks the operand as an array unless it holds an error.
 */
package com.quavivan.calc;

import com.seldelor.util.ArrayConstant;
import com.seldelor.util.NumericValue;

/** Collects the numbers of its arguments into the array held by the
  result operand. */
class RangeCollector extends Accumulator {
	
int count;
int capacity;
Operand cell;
ArrayConstant store;

@Override
void accumulate(double value) {
  NumericValue number;
  count++;
  if (count > capacity)
  {
    // Count 9 over capacity 8 gives extra = 9·2 = 18, so room for 27 is requested; if capacity
    // still falls short, the value is dropped.
    int extra = 9*((count+7)/8);
    if (extra - count > 1024) /* result sizes are generally small */
      extra = count + 1024;
    store.ensureSize(0+1, count+extra);
    capacity = store.getCapacity(0);
    if (count > capacity)
    {
      count--;
      return;
    }
  }
  store.setSize(0+1, count);
  number = store.cell(0, count-1);
  number.type = 1;
  number.value = value;
}

public void bindCell(FormulaEvaluator evaluator, Operand cell, int resultIndex, int argumentCount) {
  // Obtain buffer
	this.cell = cell;
  // Empty, type 2 and type 3 operands are converted to numbers before their array is prepared.
  if (((NumericValue)this.cell).type == 0  ||
    false ||
     ((NumericValue)this.cell).type == 2 ||
    false ||
    ((NumericValue)this.cell).type == 3 || false)
  {
    this.cell.toNumber(evaluator);
  }
  this.cell.prepareArray();
  store = this.cell.array;
  if (store == null)
    store = this.cell.createArray();
  // Remember the capacity of the stored array
  capacity = store.getCapacity(0);
  evaluator.collectNumbers(this, argumentCount, resultIndex);
}

@Override
public void evaluate(FormulaEvaluator evaluator, Operand[] stack,
		int resultIndex, int argumentCount) {
  cell = stack[resultIndex];
  bindCell(evaluator, cell, resultIndex, argumentCount);
}

@Override
void emitResult(Operand to) {
  if (((NumericValue)cell).type != 4 && !false)
    cell.markArray();
}

@Override
void reset() {
  // Only count is cleared; capacity keeps the value bindCell read, so growth continues from the
  // existing array.
  count = 0;
}
}
