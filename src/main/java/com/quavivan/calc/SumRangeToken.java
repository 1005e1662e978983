/*
 * Adds up argCount stack operands in one pass: plain numbers, single cells, sheet ranges, ranges
 * across sheets, lists of ranges, arrays and anything toNumber can convert. The loop follows next
 * links from the first argument and stops at the first error recorded in scratchShort. sumRange
 * always finishes a whole rectangle and only records errors, so the loop checks after each range.
 * On success the sum replaces the first argument's operand, which becomes top. On failure that
 * operand takes the error and the remaining count goes to propagateError.
 */
package com.quavivan.calc;

import com.f1j.spreadsheet.ExtRangeRef;
import com.f1j.spreadsheet.RefRange;
import com.f1j.spreadsheet.Sheet2;
import com.f1j.spreadsheet.SheetCell;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.SheetRow;
import com.seldelor.util.ArrayConstant;
import com.seldelor.util.NumericValue;

public class SumRangeToken extends FunctionCallToken {

    public SumRangeToken (int argCt, int argPos) {
        // This is always built on Function.get(4) with type 66; writeBiff writes the same id 4.
        super(Function.get(4), argCt, (short) 66, argPos);
    }

    public Expr copy (Sheet2 targetSheet) {
        return  new SumRangeToken(argCount, argInfo);
    }

    public void evaluate (FormulaEvaluator val) {
        val.expr= next;
        // It is cleared so that any non-zero value after a case means this call hit an error.
        val.scratchShort= 0;
        double sum=  0.0;
        int argCount=  this.argCount;
        // This is the first argument's operand: with top.index 7 and 3 args it is stack[5]. The
        // result overwrites it.
        Operand arg= val.stack[val.top.index - argCount + 1];
        val.top= arg;

search: 
        for (;;) {
            switch (arg.type) {
            // Each case adds to sum. On an error it records scratchShort and leaves the loop with
            // argCount still positive.
            case 1:
                sum+= arg.value;
                break;

            case 5:
                SheetImpl srcSheet=  arg.sheet;
                if (srcSheet == null) {
                    val.scratchShort= 4;
                    break  search;
                }
                NumericValue cellValue=  srcSheet.getCell(arg.firstRow, arg.firstCol);
                // An empty cell adds nothing. Logical values count only when textAsZero is set.
                if (((cellValue) != null)) {

                    if (cellValue.type == 1)
                      sum+= cellValue.value;
                    else if (cellValue.type == 4) {
                        val.scratchShort= cellValue.errorCode();
                        break  search;
                    } else if (val.sheet.textAsZero && cellValue.type == 3)
                           sum+= cellValue.value;
                }
                break;

            case 6:
                srcSheet= arg.sheet;
                if (srcSheet == null) {
                    val.scratchShort= 4;
                    break  search;
                }
                sum+= sumRange
                  (
                  val, srcSheet, arg.firstRow, arg.firstCol, arg.lastRow, arg.lastCol);
                if (val.scratchShort != 0)
                  break  search;
                break;

            // Every sheet from firstSheet to lastSheet inclusive is summed over the same
            // rectangle, and errors are checked only after all of them.
            case 8:
                for (int i= arg.firstSheet; i <= arg.lastSheet; ++i)
                  sum+= sumRange
                    (
                    val, arg.book.sheets[i], arg.firstRow, arg.firstCol, arg.lastRow, arg.lastCol);
                if (val.scratchShort != 0)
                  break  search;
                break;

            // Every range in the list is summed on the list's one sheet, ext.sheet.
            case 7:
                ExtRangeRef ext=  arg.ranges;
                for (int j= 0; j < ext.size(); ++j) {
                    RefRange ref=  ext.get(j);
                    sum+= sumRange
                      (
                      val, ext.sheet, ref.firstRow, ref.firstCol, ref.lastRow, ref.lastCol);
                }
                if (val.scratchShort != 0)
                  break  search;
                break;

            case 9:
            case 10:
                ArrayConstant array=  (arg.type == 9) ? arg.arrayConstant : arg.array;

                int rows=  array.rows();
                int cols=  array.cols();
                for (int r= 0; r < rows; ++r) {
                    NumericValue[ ] aRow=  array.row(r);
                    for (int c= 0; c < cols; ++c) {
                        NumericValue cell=  aRow[c];
                        // In arrays only kind 1 is added. Logical values never count here,
                        // whatever textAsZero says.
                        if (cell.type == 1)
                          sum+= cell.value;
                        else if (cell.type == 4) {
                            val.scratchShort= cell.errorCode();
                            break  search;
                        }
                    }
                }
                break;

            default:
                // toNumber may coerce; a kind 4 operand gives its own error code, and anything
                // else gives error 3.
                if (arg.toNumber(val))
                  sum+= arg.value;
                else {
                    val.scratchShort= (arg.type == 4) ? arg.errorCode() : (short) 3;
                    break  search;
                }
            }
            // argCount counts down the arguments still to handle, and reaching 0 means all were
            // added without error.
            if (--argCount == 0)
              break;
            arg= arg.next;
        }
        // A non-zero count means the loop broke out early. With 3 arguments and an error in the
        // second, 2 remains and is passed to propagateError.
        if (argCount > 0) {
            val.top.setError(val.scratchShort);
            val.propagateError(argCount);
        } else {
            NumericValue result=  val.top;
            result.type= 1;
            result.value= sum;
        }
    }

    /**
     * Sums one sheet range. It sets scratchShort only if it is still 0, so the first error wins while
     * the sum continues.
     */
    private final double sumRange (FormulaEvaluator val, SheetImpl ws, int startRow, int startCol, int endRow, int endCol) {
        double sum=  0;
        // endRow is clamped to the sheet's last row, so with count 100 an endRow of 5000 becomes
        // 99. A startRow beyond that leaves the loop empty.
        if (endRow > ws.count - 1)
          endRow= ws.count - 1;
        SheetRow[ ] rows=  ws.rows;
        // With more than one column, each existing row is walked from right to left. The walk
        // starts at the lower of its last cell and endCol and goes down to startCol, skipping
        // empty rows and cells.
        if (endCol > startCol) {
            for (int row=startRow; row <= endRow; ++row) {
                SheetRow wsRow= rows[row];
                if (wsRow != null) {
                    int col=  wsRow.cellCount - 1;
                    if (col > endCol)
                      col= endCol;
                    SheetCell[ ] cells=  wsRow.cells;
                    for (;col >= startCol; --col) {
                        NumericValue cell=  cells[col];
                        if (( (cell) == null)) continue;
                        // textAsZero is read from val.sheet, the evaluating sheet, not from ws.
                        if (cell.type == 1)
                          sum+= cell.value;
                        else if (cell.type == 4) {
                            if (val.scratchShort == 0)
                              val.scratchShort= cell.errorCode();
                        } else if (val.sheet.textAsZero && cell.type == 3)
                              sum+= cell.value;
                    }
                }
            }
        } else
          for (int row=startRow; row <= endRow; ++row) {
            // This path is also taken when endCol is below startCol; only startCol is read, and
            // only in rows with enough cells to hold it.
            SheetRow wsRow= rows[row];
            if (wsRow != null)
              if (startCol <= wsRow.cellCount - 1) {
                NumericValue cell=  wsRow.cells[startCol];
                if (((cell) != null)) {

                    if (cell.type == 1)
                      sum+= cell.value;
                    else if (cell.type == 4) {

                        if (val.scratchShort == 0)
                          val.scratchShort= cell.errorCode();
                    } else if (val.sheet.textAsZero && cell.type == 3)
                          sum+= cell.value;
                }
            }
        }
        return  sum;
    }

    /**
     * The code, argument count and id 4 are written in the same layout FunctionCallToken uses.
     */
    public void writeBiff (FormulaBuffer with) {
        with.writeOctet((short) code);
        with.writeByte(argCount);
        with.writeUShort(4);
    }
}
