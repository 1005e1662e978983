/*
 * Runs the rest of the formula once per array element when any of the top count stack operands is
 * an array or a range of more than one cell. The element results are gathered into an array left
 * in the first operand's slot. The operands are saved in spareStack and restored before each
 * element after the first, while depth and counter hold the current row and column. In every other
 * case the rest is evaluated once.
 */
package com.quavivan.calc;

import com.f1j.spreadsheet.Sheet2;
import com.seldelor.util.ArrayConstant;
import com.seldelor.util.NumericValue;

public class ArrayEvalToken extends Expr {
    /**
     * This is the number of stack operands inspected, ending at val.top, and spareStack needs at
     * least this many slots.
     */
    int count;

    public ArrayEvalToken (int ct) {
        super((short) 0, 0);
        count= ct;
    }

    public Expr copy (Sheet2 targetSheet) {
        return  new ArrayEvalToken(count);
    }

    public void evaluate (FormulaEvaluator val) throws InterruptedException {
        Operand[ ] data=  val.stack;
        Operand[ ] argStack=  val.spareStack;
        int argCount=  count;
        short
          stackPos=  val.top.index;
        int
          argIndex=  val.top.index - (argCount - 1);
        Operand arg0=  data[argIndex];
        boolean wantArray=  false;
        int arows=1, acolumns=1;
        for (int i=0; i < argCount; ++i) {
            Operand cell=  argStack[i];
            cell.assign(data[argIndex + i]);
            int nt=  cell.type;
            // The result takes the largest row and column count seen, so a 2x3 array and a 4x1
            // range give 4 rows and 3 columns. A one-cell range does not start array evaluation.
            switch (nt) {
            case 9:
            case 10:
                wantArray= true;
                ArrayConstant ac=  (nt == 9) ? cell.arrayConstant : cell.array;
                int r=  ac.rows();
                int c=  ac.cols();
                if (r > arows)
                  arows= r;
                if (c > acolumns)
                  acolumns= c;
                break;

            case 6:
                r= cell.lastRow - cell.firstRow + 1;
                c= cell.lastCol - cell.firstCol + 1;
                if ((r > 1) || (c > 1)) {
                    wantArray= true;
                    if (r > arows)
                      arows= r;
                    if (c > acolumns)
                      acolumns= c;
                }
                break;
            default:
                break;
            }
        }
        if (wantArray) {
            // evaluate the rest once per element, restoring the saved arguments each time
            boolean savePending=  val.pending;
            val.pending= true;
            boolean saveForce=  val.forceEval;
            val.forceEval= false;
            int saveDepth=  val.depth;
            int saveCounter=  val.counter;
            val.resultArray.resize(arows, acolumns);
            for (int row=0; row < arows; ++row) {
                val.depth= row;
                for (int col=0; col < acolumns; ++col) {
                    val.counter= col;
                    // Element (0,0) runs on the untouched stack; each later element restores the
                    // saved operands and resets top first.
                    if ((row != 0) || (col != 0)) {
                        for (int i=0; i < argCount; ++i)
                          data[argIndex + i].assign(argStack[i]);
                        val.top= data[stackPos];
                    }
                    val.expr= next;
                    next.evaluate(val);
                    // Each element's result comes from arg0 and is stored in resultArray at (row,
                    // col).
                    arg0.resolve(val);
                    NumericValue target=  val.resultArray.cell(row, col);
                    target.assignFrom(arg0);
                }
            }
            // The evaluator fields are restored before the collected results are copied into arg0.
            val.forceEval= saveForce;
            val.pending= savePending;
            val.depth= saveDepth;
            val.counter= saveCounter;
            arg0.markArray().copyFrom(val.resultArray);

        } else {
            val.expr= next;
            next.evaluate(val);
        }
    }

    public void writeBiff (FormulaBuffer with) {
    }
}
