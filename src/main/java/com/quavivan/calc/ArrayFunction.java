/*
 * Evaluates a family of statistical and matrix formula functions on an operand stack. Each
 * instance pairs an opcode with a kind, and both evaluate methods (one with fixed operands, one
 * with an argument count) switch on that kind and leave a number, error or array in stack[top].
 * The work done here covers trimmed mean, percentile, quartile, median, mode, rank, percent rank,
 * probability over a range, transpose, determinant, inverse, matrix product, and least-squares
 * fitting through a singular value decomposition with optional statistics and predictions. Many
 * kinds instead forward to helper objects that are created on first use and cached on the
 * FormulaEvaluator, which also holds the elimination's scratch index arrays, so all calls on one
 * evaluator share them. The prediction kinds get their coefficients by calling evaluate
 * recursively with kind switched for that call.
 */
package com.quavivan.calc;

import com.seldelor.util.ArrayConstant;
import com.seldelor.util.NumericValue;

/*
 * Value types used below: 0 blank, 1 number, 3 boolean, 4 error,
 * 9 and 10 range results.
 */
public class ArrayFunction extends Function
{
    /**
     * Selects the branch in both evaluate methods. The prediction branch of the counted evaluate
     * overwrites it with 0 or 2 for the recursive fitting call and restores it afterwards, so
     * during that call the field is shared state.
     */
    byte kind;

    /**
     * Builds one instance per opcode. Opcodes 49 and 311 both get kind 0, and opcodes 303 to 305
     * get kinds 20, 19 and 18 in reverse order. The instances for opcodes 361 to 367 get flags
     * 4144 plus extraFlags 16; every other instance gets flags 4128.
     */
    ArrayFunction()
    {
        // The same kind number means different things in the two evaluate methods, since
        // each switches on it separately.
        new ArrayFunction((short) 49, (byte) 0).flags = 4128;
        new ArrayFunction((short) 311, (byte) 0).flags = 4128;
        new ArrayFunction((short) 315, (byte) 1).flags = 4128;
        new ArrayFunction((short) 309, (byte) 2).flags = 4128;
        new ArrayFunction((short) 314, (byte) 3).flags = 4128;
        new ArrayFunction((short) 307, (byte) 4).flags = 4128;
        new ArrayFunction((short) 308, (byte) 5).flags = 4128;
        new ArrayFunction((short) 312, (byte) 6).flags = 4128;
        new ArrayFunction((short) 313, (byte) 7).flags = 4128;
        new ArrayFunction((short) 325, (byte) 8).flags = 4128;
        new ArrayFunction((short) 326, (byte) 9).flags = 4128;
        new ArrayFunction((short) 331, (byte) 10).flags = 4128;
        new ArrayFunction((short) 328, (byte) 11).flags = 4128;
        new ArrayFunction((short) 329, (byte) 21).flags = 4128;
        new ArrayFunction((short) 327, (byte) 12).flags = 4128;
        new ArrayFunction((short) 252, (byte) 13).flags = 4128;
        new ArrayFunction((short) 50, (byte) 1).flags = 4128;
        new ArrayFunction((short) 51, (byte) 2).flags = 4128;
        new ArrayFunction((short) 52, (byte) 3).flags = 4128;
        new ArrayFunction((short) 216, (byte) 4).flags = 4128;
        new ArrayFunction((short) 317, (byte) 5).flags = 4128;
        new ArrayFunction((short) 330, (byte) 6).flags = 4128;
        new ArrayFunction((short) 319, (byte) 7).flags = 4128;
        new ArrayFunction((short) 320, (byte) 8).flags = 4128;
        new ArrayFunction((short) 322, (byte) 9).flags = 4128;
        new ArrayFunction((short) 323, (byte) 10).flags = 4128;
        new ArrayFunction((short) 227, (byte) 11).flags = 4128;
        // Kept in a local because two fields are set on these instances.
        Function function = new ArrayFunction((short) 362, (byte) 12);
        function.flags = 4144;
        function.extraFlags = 16;
        function = new ArrayFunction((short) 363, (byte) 13);
        function.flags = 4144;
        function.extraFlags = 16;
        new ArrayFunction((short) 269, (byte) 14).flags = 4128;
        new ArrayFunction((short) 318, (byte) 15).flags = 4128;
        function = new ArrayFunction((short) 361, (byte) 16);
        function.flags = 4144;
        function.extraFlags = 16;
        function = new ArrayFunction((short) 364, (byte) 17);
        function.flags = 4144;
        function.extraFlags = 16;
        function = new ArrayFunction((short) 366, (byte) 18);
        function.flags = 4144;
        function.extraFlags = 16;
        function = new ArrayFunction((short) 365, (byte) 19);
        function.flags = 4144;
        function.extraFlags = 16;
        function = new ArrayFunction((short) 367, (byte) 20);
        function.flags = 4144;
        function.extraFlags = 16;
        new ArrayFunction((short) 83, (byte) 14).flags = 4128;
        new ArrayFunction((short) 163, (byte) 15).flags = 4128;
        new ArrayFunction((short) 164, (byte) 16).flags = 4128;
        new ArrayFunction((short) 165, (byte) 17).flags = 4128;
        new ArrayFunction((short) 303, (byte) 20).flags = 4128;
        new ArrayFunction((short) 304, (byte) 19).flags = 4128;
        new ArrayFunction((short) 305, (byte) 18).flags = 4128;
    }

    /**
     * Stores the kind that both evaluate methods switch on; the opcode is passed on to Function.
     */
    public ArrayFunction(short opcode, byte kind)
    {
        super(opcode);
        this.kind = kind;
    }

    /**
     * Handles the kinds whose operands sit at stack[top] and stack[top + 1], and writes the result
     * into stack[top]. A kind backed by a helper creates it once on the evaluator and passes the
     * same arguments on, so later calls on that evaluator reuse the helper. A kind with no case
     * does nothing.
     */
    public void evaluate(FormulaEvaluator eval, Operand[] stack, int top)
    {
        switch (kind)
        {
        case 0:
            // The evaluator field stays null until a formula first needs this helper, and the same
            // object then serves every later call on that evaluator.
            if (eval.pairedFunction6 == null)
                eval.pairedFunction6 = new InterceptFunction();
            ((InterceptFunction) eval.pairedFunction6).evaluate(eval, stack, top);
            return;
        case 1:
            if (eval.pairedFunction5 == null)
                eval.pairedFunction5 = new LinearFitFunction();
            ((LinearFitFunction) eval.pairedFunction5).evaluate(eval, stack, top);
            return;
        case 2:
            if (eval.pairedFunction7 == null)
                eval.pairedFunction7 = new ForecastFunction();
            ((ForecastFunction) eval.pairedFunction7).evaluate(eval, stack, top);
            return;
        case 3:
            if (eval.pairedFunction10 == null)
                eval.pairedFunction10 = new StandardErrorFunction();
            ((StandardErrorFunction) eval.pairedFunction10).evaluate(eval, stack, top);
            return;
        // Kinds 4 and 6 run identical code through one shared CorrelationFunction instance.
        case 4:
        case 6:
            if (eval.pairedFunction8 == null)
                eval.pairedFunction8 = new CorrelationFunction();
            ((CorrelationFunction) eval.pairedFunction8).evaluate(eval, stack, top);
            return;
        case 5:
            if (eval.pairedFunction4 == null)
                eval.pairedFunction4 = new CovarianceFunction();
            ((CovarianceFunction) eval.pairedFunction4).evaluate(eval, stack, top);
            return;
        case 7:
            if (eval.pairedFunction9 == null)
                eval.pairedFunction9 = new RSquaredFunction();
            ((RSquaredFunction) eval.pairedFunction9).evaluate(eval, stack, top);
            return;
        case 8:
            if (eval.accumulator9 == null)
                eval.accumulator9 = new KthValueFunction();
            ((KthValueFunction) eval.accumulator9).evaluate(eval, stack, top);
            return;
        case 9:
            if (eval.accumulator10 == null)
                eval.accumulator10 = new SmallestKFunction();
            ((SmallestKFunction) eval.accumulator10).evaluate(eval, stack, top);
            return;
        // Mean of the values after a fraction k of them is dropped, half from each end of the
        // sorted list. After the collector runs, op1 holds either an error (type 4) or the
        // gathered values in row 0 of its array, with their number given by the column count.
        case 10:
        {
            if (eval.accumulator1 == null)
                eval.accumulator1 = new RangeCollector();
            Operand op1 = stack[top];
            Operand op2 = stack[top + 1];
            ((RangeCollector) eval.accumulator1).evaluate(eval, stack, top, 1);
            if (op1.type != 4)
            {
                if (op2.toNumber(eval))
                {
                    double k = op2.value;
                    int count = op1.array.cols();
                    // k must lie in [0, 1]. For example, k = 1.5 gives error 6 before any sorting
                    // is done.
                    if (k < 0 || k > 1)
                    {
                        op1.setError((short) 6);
                        return;
                    }
                    if (count > 0)
                    {
                        sortCells(op1.array.row(0), count, false);
                        // l values are dropped from each end, rounding down. For 10 values and k =
                        // 0.2, l = 1 and h = 9, so cells 1 to 8 are averaged over 8. Because the
                        // trim is symmetric, the sort direction does not change the result.
                        int l = (int) (k / 2 * count);
                        int h = count - l;
                        double result = 0;
                        NumericValue[] cells = op1.array.row(0);
                        for (int j = l; j < h; j++)
                        {
                            result += cells[j].value;
                        }
                        count = h - l;
                        // This count reaches zero when k is near 1. For 2 values and k = 1, l = 1
                        // and h = 1, which gives error 2 instead of a division by zero.
                        if (count <= 0)
                        {
                            op1.setError((short) 2);
                            return;
                        }
                        result /= count;
                        op1.type = 1;
                        op1.value = result;
                        return;
                    }
                    // No values were gathered, so the result is error 2.
                    op1.setError((short) 2);
                    return;
                }
                // The fraction could not be made a number; clearErrors is given both operands
                // starting at top.
                eval.clearErrors(2, top);
                return;
            }
            if (op1.type != 4)
            {
                op1.setError((short) 6);
                return;
            }
            break;
        }
        // Percentile, with the fraction taken from stack[top + 1]. percentile() uses accumulator1
        // without creating it, so it is created here first.
        case 11:
            if (eval.accumulator1 == null)
                eval.accumulator1 = new RangeCollector();
            percentile(eval, stack, top);
            return;
        // Quartile. The quart number is floored and scaled by 0.25, so 3 becomes 0.75 and 2.7
        // becomes 0.5; the percentile path does the rest. A quart below 0 or above 4 yields a
        // fraction outside [0, 1], which percentile() rejects with error 6.
        case 12:
        {
            if (eval.accumulator1 == null)
                eval.accumulator1 = new RangeCollector();
            Operand op1 = stack[top + 1];
            if (op1.toNumber(eval))
            {
                // Overwrites the operand in place so that percentile() reads the fraction from the
                // same stack slot.
                op1.value = Math.floor(op1.value) * 0.25;
                percentile(eval, stack, top);
                return;
            }
            eval.clearErrors(2, top);
            return;
        }
        case 13:
            if (eval.accumulator8 == null)
                eval.accumulator8 = new FrequencyFunction();
            ((FrequencyFunction) eval.accumulator8).evaluate(eval, stack, top);
            return;
        // Transposes the array in place instead of building a new one.
        case 14:
        {
            Operand op1 = stack[top];
            if (op1.resolveArray())
            {
                ArrayConstant data = op1.array;
                int nr = data.rows();
                int nc = data.cols();

                // The shape is swapped first; the cells are then moved by pairwise swaps.
                data.resize(nc, nr);

                int maxi = (nc > nr) ? nc : nr;
                int maxj = (nc > nr) ? nr : nc;

                // Swaps cell (i, j) with cell (j, i) for each j above i, up to the larger
                // dimension, over the first min(nr, nc) rows, so each off-diagonal pair is swapped
                // once. For 2 rows by 3 columns the shape becomes 3 by 2 and, for example, (0, 2)
                // trades places with (2, 0). This reaches index 2 in rows that now have 2 columns,
                // so it relies on row() exposing cells past the new column count.
                for (int i = 0; i < maxj; i++)
                {
                    NumericValue[] row = data.row(i);
                    for (int j = i + 1; j < maxi; j++)
                    {
                        NumericValue tmp = row[j];
                        NumericValue[] other = data.row(j);
                        row[j] = other[i];
                        other[i] = tmp;
                    }
                }
                return;
            }
            break;
        }
        // Determinant of a square array of numbers.
        case 15:
        {
            Operand op1 = stack[top];
            if (op1.resolveArray())
            {
                int nc = op1.array.cols();
                int nr = op1.array.rows();

                // A non-square array gives error 3.
                if (nr != nc)
                {
                    op1.setError((short) 3);
                    return;
                }

                for (int i = 0; i < nr; i++)
                {
                    NumericValue[] row = op1.array.row(i);
                    for (int j = 0; j < nc; j++)
                    {
                        // The first cell that is not a number ends the scan. An error cell passes
                        // on its own code, which is held in its value; any other type gives error
                        // 3.
                        if (row[j].type != 1)
                        {
                            if (row[j].type != 4)
                            {
                                op1.setError((short) 3);
                                return;
                            }
                            op1.setError((short) (int) row[j].value);
                            return;
                        }
                    }
                }

                // Flag -2 asks for the determinant only. determinantOf works in place, so the
                // array is left holding elimination results, and any pivot below 1e-12 makes the
                // result 0.
                double result = determinantOf(eval, op1.array, null, 1e-12, -2);
                op1.type = 1;
                op1.value = result;
                return;
            }
            break;
        }
        // Matrix inverse, left in op1's array by determinantOf. Each failure replaces the operand
        // with a 1 by 1 array holding the error, so the result keeps an array shape.
        case 16:
        {
            Operand op1 = stack[top];
            if (op1.resolveArray())
            {
                int nc = op1.array.cols();
                int nr = op1.array.rows();

                if (nr != nc)
                {
                    op1.setError((short) 3);
                    return;
                }

                for (int i = 0; i < nr; i++)
                {
                    NumericValue[] row = op1.array.row(i);
                    for (int j = 0; j < nc; j++)
                    {
                        if (row[j].type != 1)
                        {
                            if (row[j].type != 4)
                            {
                                op1.ensureArray(1, 1).cell(0, 0).setError((short) 3);
                                return;
                            }
                            short error = (short) (int) row[j].value;
                            op1.ensureArray(1, 1).cell(0, 0).setError(error);
                            return;
                        }
                    }
                }

                // Flag -1 makes determinantOf undo its pivot permutation, so the inverse ends up
                // in place. A zero determinant, which includes any pivot under 1e-12, gives error
                // 6 in a 1 by 1 array.
                if (determinantOf(eval, op1.array, null, 1e-12, -1) == 0.0)
                {
                    op1.ensureArray(1, 1).cell(0, 0).setError((short) 6);
                    return;
                }
            }
            // Also reached after success: the inverse already sits in op1's array, so nothing
            // remains to do.
            break;
        }
        // Matrix product op1 × op2, written back into op1's array one row at a time.
        case 17:
        {
            Operand op1 = stack[top];
            Operand op2 = stack[top + 1];

            if (op1.resolveArray() && op2.resolveArray())
            {
                ArrayConstant data1 = op1.array;

                int nr1 = data1.rows();
                int nc1 = data1.cols();
                ArrayConstant data2 = op2.array;

                // The column count of the left array must equal the row count of the right one.
                // For example, 2 by 3 times 3 by 4 passes and yields 2 by 4.
                if (nc1 != data2.rows())
                {
                    op1.ensureArray(1, 1).cell(0, 0).setError((short) 3);
                    return;
                }
                int nc2 = data2.cols();

                // an extra row is allocated as scratch space for one result row
                data1.resize(nr1 + 1, nc2);
                // After shrinking back, row(nr1) still returns the scratch cells. This sets the
                // result shape before any product is stored.
                data1.resize(nr1, nc2);

                // Products for row i are collected here and copied back only once the whole row is
                // done, because every product in row i reads all nc1 cells of that same row.
                NumericValue[] products = data1.row(nr1);
                for (int k = 0; k < nc2; k++)
                {
                    NumericValue cell = products[k];
                    cell.type = 1;
                    cell.value = 0;
                }
                // Every cell of the right array is checked before anything is written.
                for (int k = 0; k < nc1; k++)
                {
                    NumericValue[] existing = data2.row(k);
                    for (int j = 0; j < nc2; j++)
                    {
                        if (existing[j].type != 1)
                        {
                            if (existing[j].type != 4)
                            {
                                op1.ensureArray(1, 1).cell(0, 0).setError((short) 3);
                                return;
                            }
                            short error = (short) (int) existing[j].value;
                            op1.ensureArray(1, 1).cell(0, 0).setError(error);
                            return;
                        }
                    }
                }

                // Each left row is checked just before it is used. An error here still replaces
                // op1 with a 1 by 1 error, even when earlier rows were already overwritten.
                for (int i = 0; i < nr1; i++)
                {
                    NumericValue[] existing = data1.row(i);

                    for (int j = 0; j < nc1; j++)
                    {
                        if (existing[j].type != 1)
                        {
                            if (existing[j].type != 4)
                            {
                                op1.ensureArray(1, 1).cell(0, 0).setError((short) 3);
                                return;
                            }
                            short error = (short) (int) existing[j].value;
                            op1.ensureArray(1, 1).cell(0, 0).setError(error);
                            return;
                        }
                    }

                    for (int j = 0; j < nc2; j++)
                    {
                        double result = 0;
                        for (int k = 0; k < nc1; k++)
                        {
                            // Dot product of left row i with right column j. For example, [1 2]
                            // times the column [3 4] gives 11.
                            result += existing[k].value * data2.cell(k, j).value;
                        }
                        products[j].value = result;
                    }

                    for (int j = 0; j < nc2; j++)
                    {
                        NumericValue cell = existing[j];
                        double value = products[j].value;
                        cell.type = 1;
                        cell.value = value;
                    }
                }
                return;
            }
            // Either operand did not resolve to an array.
            eval.clearErrors(2, top);
            return;
        }
        case 18:
            if (eval.pairedFunction1 == null)
                eval.pairedFunction1 = new SumX2PlusY2Function();
            ((SumX2PlusY2Function) eval.pairedFunction1).evaluate(eval, stack, top);
            return;
        case 19:
            if (eval.pairedFunction2 == null)
                eval.pairedFunction2 = new SumX2MinusY2Function();
            ((SumX2MinusY2Function) eval.pairedFunction2).evaluate(eval, stack, top);
            return;
        case 20:
            if (eval.pairedFunction3 == null)
                eval.pairedFunction3 = new DevsqFunction2();
            ((DevsqFunction2) eval.pairedFunction3).evaluate(eval, stack, top);
            return;
        default:
            break;
        }
    }

    /**
     * Handles the kinds that take a variable number of arguments; count is how many operands start
     * at stack[top]. Kinds 0 and 2 leave the switch and run the least-squares code at the end,
     * with useLog false or true. Kinds 1 and 3 predict values from such a fit. The other kinds
     * either forward to cached helpers or compute one value into stack[top].
     */
    public void evaluate(FormulaEvaluator eval, Operand[] stack,
                                  int top, int count)
    {
        boolean useLog = false;

        switch (kind)
        {
        case 0:
            break;
        // Kind 3 is kind 1 with useLog set. The fit runs on logarithms, and each prediction
        // multiplies powers of the coefficients instead of summing products.
        case 3:
            useLog = true;
        // Operands: the known y values, optional known x values, optional new x values, and an
        // optional flag for the constant term.
        case 1:
        {
            Operand op1 = stack[top];
            Operand op2 = stack[top + 1];
            Operand op3 = stack[top + 2];
            Operand op4 = stack[top + 3];

            if (!op1.resolveArray())
                return;
            // The flag must be readable by one of the two evalFlag calls; when both fail, the
            // method returns without writing a result.
            if (count >= 4)
                if (!(op4.evalFlag(eval, true, true)) &&
                    !(op4.evalFlag(eval, false, false))) return;

            ArrayConstant data = op1.array;
            int rows = data.rows();
            int columns = data.cols();

            int y_rows = 0;
            int y_columns = 0;

            // A blank second operand counts as absent.
            if (count >= 2)
                if (op2.type != 0)
                {
                    if (!op2.resolveArray())
                    {
                        return;
                    }
                    y_rows = op2.array.rows();
                    y_columns = op2.array.cols();
                }

            ArrayConstant y_vars = op2.array;
            // Without known x values, 1, 2, 3 and so on are filled in row-major order over the
            // shape of y. For 2 rows by 3 columns, row 0 gets 1 2 3 and row 1 gets 4 5 6.
            if (y_rows == 0)
            {
                y_vars = op2.ensureArray(rows, columns);
                for (int i = 0; i < rows; i++)
                {
                    NumericValue[] row = y_vars.row(i);
                    for (int j = 0; j < columns; j++)
                    {
                        NumericValue cell = row[j];
                        double value = i * columns + j + 1;
                        cell.type = 1;
                        cell.value = value;
                    }
                }
                y_rows = rows;
                y_columns = columns;
            }

            int xrows = 0;
            int xcols = 0;

            if (count >= 3)
                if (op3.type != 0)
                {
                    if (!op3.resolveArray())
                    {
                        return;
                    }
                    xrows = op3.array.rows();
                    xcols = op3.array.cols();
                }

            // Without new x values, the known x values are copied in, so the predictions are made
            // at the known points.
            if (xrows == 0)
            {
                ArrayConstant temp3 = op3.ensureArray(y_rows, y_columns);
                for (int i = 0; i < y_rows; i++)
                {
                    NumericValue[] new_row = temp3.row(i);
                    NumericValue[] row1 = y_vars.row(i);
                    for (int j = 0; j < y_columns; j++)
                    {
                        new_row[j].assignFrom(row1[j]);
                    }
                }
                xrows = y_rows;
                xcols = y_columns;
            }

            // x_vars keeps a reference to the new x values, because op3 is cleared below and
            // reused as the flag slot for the fit.
            ArrayConstant x_vars = op3.array;

            // The rules depend on the shape of y. A single-row y needs new x with as many rows as
            // the known x, and known x with as many columns as y. A single-column y needs new x
            // with as many columns as the known x, and known x with as many rows as y. A 2D y
            // needs as many known x cells as y cells. A mismatch gives error 4 in a 1 by 1 array.
            if ((rows == 1 && (xrows != y_rows || y_columns != columns)) ||
                (columns == 1 && (xcols != y_columns || y_rows != rows)) ||
                (rows > 1 && columns > 1 &&
                 columns * rows != y_columns * y_rows))
            {
                op1.ensureArray(1, 1).cell(0, 0).setError((short) 4);
                return;
            }

            // Only the new x values are checked here; the fit checks y and the known x itself.
            for (int i = 0; i < xrows; i++)
            {
                NumericValue[] row = x_vars.row(i);
                for (int j = 0; j < xcols; j++)
                {
                    if (row[j].type != 1)
                    {
                        op1.ensureArray(1, 1).cell(0, 0).setError((short) 6);
                        return;
                    }
                }
            }
            // op3 is emptied and reused at stack[top + 2] as the constant flag the fit reads: a
            // boolean 1 or 0 taken from op4. count drops by one, so the fit sees y, x and at most
            // the flag, and never a statistics operand.
            op3.array = null;
            op3.clear();
            if (count == 4)
            {
                boolean include = (op4.value != 0) ? true : false;
                op3.type = 3;
                op3.value = include ? 1 : 0;
                count = 3;
            }
            else
                if (count == 3)
                    count = 2;

            // compute the regression coefficients first
            byte saveKind = kind;
            // Kind 0 runs the linear fit and kind 2 the logarithmic one; both reach the code after
            // the switch. The call leaves the coefficients in op1's array, last variable first and
            // the constant last.
            kind = (byte) (useLog ? 2 : 0);
            evaluate(eval, stack, top, count);
            kind = saveKind;
            if (op1.type == 4)
                return;

            // Types 9 and 10 are range results. For type 9 the first cell is in arrayConstant,
            // otherwise in array. An error there ends the prediction.
            if (op1.type >= 9 &&
                op1.type <= 10)
            {
                if (((op1.type == 9) ?
                     op1.arrayConstant :
                     op1.array).cell(0, 0).type == 4)
                    return;
            }

            // The coefficient array moves to temp and ends up in op2. op1 takes op2's former array
            // and is then reshaped to hold the predictions.
            ArrayConstant temp = op1.array;
            op1.array = op2.array;
            op2.array = temp;

            // Output shape: a single-row y gives one row with a prediction per column of new x,
            // and a single-column y gives one column with a prediction per row. A 2D y gives one
            // prediction per new x cell.
            int n_y_vars = rows == 1 ? 1 : xrows;
            int n_x_vars = columns == 1 ? 1 : xcols;

            data = op1.ensureArray(n_y_vars, n_x_vars);

            // With a 2D y the fit has one slope and a constant, so each new x cell is predicted on
            // its own.
            boolean bulk = ((rows > 1 && columns > 1)) ? true : false;

            NumericValue[] x_coefs = temp.row(0);

            double xcont, y_val, temp_val;
            // Number of slopes; the constant is the last coefficient.
            int nrows_m1 = temp.cols() - 1;

            for (int i = 0; i < n_y_vars; i++)
            {
                for (int j = 0; j < n_x_vars; j++)
                {
                    xcont = 0;
                    y_val = 0;

                    if (!useLog)
                    {
                        if (bulk)
                        {
                            y_val = x_coefs[0].value * (x_vars.cell(i, j).value) +
                                x_coefs[1].value;
                        }
                        else
                            if (columns == 1)
                            {
                                // Coefficients are stored last variable first, so x column k pairs
                                // with index nrows_m1 - (k + 1). For two slopes stored as [b2, b1,
                                // a], y = b1·x0 + b2·x1 + a.
                                for (int k = 0; k < nrows_m1; k++)
                                {
                                    temp_val = x_coefs[nrows_m1 - (k + 1)].value;
                                    xcont += temp_val * (x_vars.cell(i, k).value);
                                }
                                y_val = xcont + x_coefs[nrows_m1].value;
                            }
                            else
                            {
                                // Same as above, with the variables running along the rows of new
                                // x column j.
                                for (int k = 0; k < nrows_m1; k++)
                                {
                                    temp_val = x_coefs[nrows_m1 - (k + 1)].value;
                                    xcont += temp_val * (x_vars.cell(k, j).value);
                                }

                                y_val = xcont + x_coefs[nrows_m1].value;
                            }
                    }
                    else
                    {
                        if (bulk)
                        {
                            // The logarithmic fit returns exponentiated coefficients, so the
                            // prediction is m^x times b instead of m·x + b. For example, m = 2, b
                            // = 3 and x = 4 give 48.
                            y_val = Math.pow(x_coefs[0].value, (x_vars.cell(i, j).value)) * x_coefs[1].value;
                        }
                        else
                            if (columns == 1)
                            {
                                // Multiplies m_k raised to x_k over all slopes, then multiplies by
                                // the constant.
                                y_val = 1;
                                for (int k = 0; k < nrows_m1; k++)
                                {
                                    temp_val = x_coefs[nrows_m1 - (k + 1)].value;
                                    y_val *= Math.pow(temp_val, (x_vars.cell(i, k).value));
                                }
                                y_val *= x_coefs[nrows_m1].value;
                            }
                            else
                            {
                                y_val = 1;
                                for (int k = 0; k < nrows_m1; k++)
                                {
                                    temp_val = x_coefs[nrows_m1 - (k + 1)].value;
                                    y_val *= Math.pow(temp_val, (x_vars.cell(k, j).value));
                                }
                                y_val *= x_coefs[nrows_m1].value;
                            }
                    }
                    NumericValue aCell = data.cell(i, j);
                    aCell.type = 1;
                    aCell.value = y_val;
                }
            }

            return;
        }
        case 2:
            useLog = true;
            break;
        // Rank of a number within a range: op1 holds the number, op2 the range, and an optional
        // op3 the order.
        case 4:
        {
            if (eval.accumulator1 == null)
                eval.accumulator1 = new RangeCollector();
            Operand op1 = stack[top];
            Operand op2 = stack[top + 1];
            Operand op3 = stack[top + 2];
            boolean ascending = false;
            if (count == 3)
            {
                if (!op3.toNumber(eval))
                {
                    eval.propagateError(count);
                    return;
                }
                // Any nonzero order sets ascending, and the sort below is passed the opposite
                // flag.
                ascending = (op3.value != 0);
            }
            op2.reset();
            if (!(op1.toNumber(eval)))
            {
                eval.propagateError(count);
                return;
            }
            ((RangeCollector) eval.accumulator1).evaluate(eval, stack, top + 1, 1);
            if (op2.type == 4)
            {
                op1.setError((short) (int) op2.value);
                return;
            }
            // RangeCollector ran at top + 1, so its output is in op2, and its count field gives
            // how many values it gathered.
            int n = ((RangeCollector) eval.accumulator1).count;
            if (n > 0)
            {
                NumericValue[] distribution = op2.array.row(0);
                if (op1.type != 1)
                {
                    op1.setError((short) 7);
                    return;
                }
                sortCells(distribution, n, !ascending);
                double target = op1.value;

                // Linear search for an exact match after sorting. Equal values share the rank of
                // the first of them, the rank is the 1-based position, and a number missing from
                // the range gives error 7.
                int ii;
                for (ii = 0; ii < n &&
                         distribution[ii].value != target; ii++);

                if (ii >= n)
                {
                    op1.setError((short) 7);
                    return;
                }
                double res = ii + 1;
                op1.type = 1;
                op1.value = res;
                return;
            }

            // Nothing was gathered: an error in the range is passed on, and otherwise the result
            // is error 3.
            if (op2.type == 4)
            {
                op1.setError((short) (int) op2.value);
                return;
            }
            op1.setError((short) 3);
            return;
        }
        // Sum of the probabilities whose x value lies between a lower and an upper limit. With no
        // upper limit, only x values equal to the lower limit count.
        case 5:
        {
            Operand op1 = stack[top];
            Operand op2 = stack[top + 1];
            Operand op3 = stack[top + 2];
            Operand op4 = stack[top + 3];
            if (!op1.resolveArray() ||
                !op2.resolveArray() ||
                !(op3.toNumber(eval)) ||
                (count >= 4 &&
                 !(op4.toNumber(eval))))
            {
                eval.clearErrors(count, top);
                return;
            }

            ArrayConstant xRange = op1.array;
            ArrayConstant probRange = op2.array;
            int probs = xRange.rows();
            int probRows = probRange.rows();
            int vars = xRange.cols();
            int probv = probRange.cols();

            // Only the total cell counts must agree, not the shapes. The two arrays are walked
            // separately in row-major order, so a 1 by 4 array and a 2 by 2 array pair up cell by
            // cell.
            if (probs * vars != probRows * probv)
            {
                op1.setError((short) 7);
                return;
            }
            double low = op3.value;
            double high = count == 4 ? op4.value : op3.value;

            int row = 0;
            int col = 0;
            int pRow = 0;
            int pCol = 0;

            double p = 0;
            double cont = 0;

            while (true)
            {
                NumericValue xCell = xRange.cell(row, col);
                NumericValue pCell = probRange.cell(pRow, pCol);
                // Every x must be a number and every probability must lie in (0, 1]. The first
                // cell that breaks this leaves the loop and gives error 6; a probability of
                // exactly 0 is rejected.
                if (xCell.type != 1 || pCell.type != 1 ||
                    pCell.value <= 0 || pCell.value > 1)
                    break;
                double cP = probRange.cell(pRow, pCol).value;
                p += cP;
                double xVal = xCell.value;
                // For example, x values 1, 2, 3 with probabilities 0.2, 0.5, 0.3 and limits 2 to 3
                // give 0.8.
                if (xVal >= low && xVal <= high)
                    cont += cP;
                if (++col >= vars)
                {
                    col = 0;
                    // At the end of the x array the probabilities must sum to 1 within about 1e-14
                    // either way; otherwise the result is error 6.
                    if (++row >= probs)
                    {
                        if (p < 0.9999999999999901d || p > 1.0000000000000102d)
                        {
                            op1.setError((short) 6);
                            return;
                        }
                        op1.type = 1;
                        op1.value = cont;
                        return;
                    }
                }
                // The probability position advances separately, because its rows may be a
                // different length from the x array's.
                if (++pCol >= probv)
                {
                    pCol = 0;
                    pRow++;
                }
            }
            op1.setError((short) 6);
            return;
        }
        // Mode: the most frequent value, with ties going to the value that appears first in the
        // original order.
        case 6:
        {
            if (eval.aggregate10 == null)
                eval.aggregate10 = new ListCollector();
            Operand op1 = stack[top];
            Operand op2 = stack[top + 1];
            ((ListCollector) eval.aggregate10).evaluate(eval, stack, top, count);
            // The collector leaves either an error in op1 or the values in row 0 of its array, in
            // their original order, which the tie-break below relies on.
            if (op1.type == 4)
                return;
            int n = op1.array.cols();
            if (n > 0)
            {
                // A sorted copy goes to op2, so op1's array keeps the original order for the
                // tie-break.
                op2.prepareArray().copyFrom(op1.array);
                NumericValue[] cells = op2.array.row(0);
                sortCells(cells, n, false);

                int modeCount = 0;
                int run = 0;
                int maxCount = 1;
                double candidate = 0;

                // Counts runs of equal neighbours in the sorted copy. modeCount is how many values
                // have a run equal to maxCount, and maxCount starts at 1 so values seen once never
                // count. Sorted 2 2 3 3 5 ends with maxCount 2 and modeCount 2; 1 4 4 4 9 ends
                // with candidate 4.
                for (int i = 0; i < n; i++)
                {
                    if (i != 0 && cells[i].value == cells[i - 1].value)
                    {
                        if (++run == maxCount)
                            modeCount++;
                        else if (run > maxCount)
                        {
                            maxCount = run;
                            modeCount = 1;
                            candidate = cells[i].value;
                        }
                    }
                    else
                        run = 1;
                }

                // If no value repeats, maxCount stays 1 and the result is error 7.
                if (maxCount > 1)
                {
                    if (modeCount == 1)
                    {
                        op1.type = 1;
                        op1.value = candidate;
                        return;
                    }
                    // several values share the highest count: take the one seen first
                    final NumericValue[] refCells = op1.array.row(0);
                    // Rescans the runs and looks up each value that reaches maxCount in the
                    // original order; the smallest index wins. For the original 3 2 3 2 5, value 2
                    // first appears at index 1 and 3 at index 0, so the result is 3. run needs no
                    // reset here because i = 0 always takes the else branch.
                    int first = n - 1;
                    for (int i = 0; i < n; i++)
                    {
                        if (i != 0 && cells[i].value == candidate)
                        {
                            if (++run == maxCount)
                            {
                                for (int j = 0; j < n; j++)
                                {
                                    if (refCells[j].value == candidate)
                                    {
                                        if (j < first)
                                            first = j;
                                        break;
                                    }
                                }
                            }
                        }
                        else
                        {
                            candidate = cells[i].value;
                            run = 1;
                        }
                    }
                    double result3 = op1.array.cell(0, first).value;
                    op1.type = 1;
                    op1.value = result3;
                    return;
                }
            }
            op1.setError((short) 7);
            return;
        }
        case 7:
            if (eval.accumulator6 == null)
                eval.accumulator6 = new GeomeanFunction();
            ((GeomeanFunction) eval.accumulator6).evaluate(eval, stack, top, count);
            return;
        case 8:
            if (eval.accumulator7 == null)
                eval.accumulator7 = new HarmeanFunction();
            ((HarmeanFunction) eval.accumulator7).evaluate(eval, stack, top, count);
            return;
        case 9:
            if (eval.accumulator5 == null)
                eval.accumulator5 = new KurtosisAggregate();
            ((KurtosisAggregate) eval.accumulator5).evaluate(eval, stack, top, count);
            return;
        case 10:
            if (eval.accumulator4 == null)
                eval.accumulator4 = new SkewAggregate();
            ((SkewAggregate) eval.accumulator4).evaluate(eval, stack, top, count);
            return;
        // Median. The gathered values are sorted; an odd count takes the middle cell and an even
        // count averages the two middle ones, so 1 3 5 9 gives (3 + 5) / 2 = 4. An empty range
        // gives error 6.
        case 11:
        {
            if (eval.accumulator1 == null)
                eval.accumulator1 = new RangeCollector();
            Operand op1 = stack[top];
            ((RangeCollector) eval.accumulator1).evaluate(eval, stack, top, count);
            if (op1.type != 4)
            {
                int n = op1.array.cols();
                if (n > 0)
                {
                    sortCells(op1.array.row(0), n, false);
                    if ((n & 1) == 1)
                    {
                        double median = op1.array.cell(0, n / 2).value;
                        op1.type = 1;
                        op1.value = median;
                        return;
                    }
                    int half = n / 2;
                    double median = (op1.array.cell(0, half).value + op1.array.cell(0, half - 1).value) / 2.0;
                    op1.type = 1;
                    op1.value = median;
                    return;
                }
                if (op1.type != 4)
                {
                    op1.setError((short) 6);
                    return;
                }
            }
            return;
        }
        case 12:
            if (eval.aggregate8 == null)
                eval.aggregate8 = new MaxAggregate();
            ((MaxAggregate) eval.aggregate8).evaluate(eval, stack, top, count);
            return;
        case 13:
            if (eval.aggregate9 == null)
                eval.aggregate9 = new MinAggregate();
            ((MinAggregate) eval.aggregate9).evaluate(eval, stack, top, count);
            return;
        case 14:
            if (eval.accumulator2 == null)
                eval.accumulator2 = new AveDevAggregate();
            ((AveDevAggregate) eval.accumulator2).evaluate(eval, stack, top, count);
            return;
        case 15:
            if (eval.accumulator3 == null)
                eval.accumulator3 = new DevsqFunction();
            ((DevsqFunction) eval.accumulator3).evaluate(eval, stack, top, count);
            return;
        case 16:
            if (eval.aggregate3 == null)
                eval.aggregate3 = new AverageFunction();
            ((AverageFunction) eval.aggregate3).evaluate(eval, stack, top, count);
            return;
        case 17:
            if (eval.aggregate4 == null)
                eval.aggregate4 = new StdevpFunction();
            ((StdevpFunction) eval.aggregate4).evaluate(eval, stack, top, count);
            return;
        case 18:
            if (eval.aggregate5 == null)
                eval.aggregate5 = new StdevFunction();
            ((StdevFunction) eval.aggregate5).evaluate(eval, stack, top, count);
            return;
        case 19:
            if (eval.aggregate6 == null)
                eval.aggregate6 = new VarpFunction();
            ((VarpFunction) eval.aggregate6).evaluate(eval, stack, top, count);
            return;
        case 20:
            if (eval.aggregate7 == null)
                eval.aggregate7 = new VarFunction();
            ((VarFunction) eval.aggregate7).evaluate(eval, stack, top, count);
            return;
        // Percent rank of op2's value within the range at op1, rounded to a number of decimal
        // places given by op3, with 3 as the default.
        case 21:
        {
            if (eval.accumulator1 == null)
                eval.accumulator1 = new RangeCollector();
            Operand op1 = stack[top];
            Operand op2 = stack[top + 1];
            Operand op3 = stack[top + 2];
            int digits = 3;
            if (count == 3)
            {
                op3.resolve(eval);
                // A blank third operand keeps the default of 3; one that cannot be made a number
                // gives error 3.
                if (op3.type != 0)
                {
                    if (!op3.toNumber(eval))
                    {
                        op1.setError((short) 3);
                        return;
                    }
                    digits = (int) op3.value;
                }
            }
            // op1 is reset before the range is gathered into it.
            op1.reset();
            if (!op2.toNumber(eval))
            {
                op1.setError((short) 3);
                return;
            }
            ((RangeCollector) eval.accumulator1).evaluate(eval, stack, top, 1);
            if (op1.type != 4)
            {
                int n = op1.array.cols();
                if (n > 0)
                {
                    NumericValue[] data = op1.array.row(0);
                    sortCells(data, n, false);
                    double target = op2.value;

                    int ii;
                    // With the cells in ascending order, as this search expects, ii ends at the
                    // first value that is not below the target.
                    for (ii = 0; ii < n && !(data[ii].value >= target); ii++);

                    // The target must lie between the smallest and the largest value; otherwise
                    // the result is error 7.
                    if (ii < n && (ii != 0 || !(data[ii].value > target)))
                    {
                        double index = ii;
                        // Between two values the position is interpolated. For 1 2 4 5 and target
                        // 3, ii = 2 and index = 2 − (3 − 4)/(2 − 4) = 1.5, so the rank is 1.5 / 3
                        // = 0.5. ii is above 0 here because an inexact match at 0 was already
                        // rejected.
                        if (data[ii].value != target)
                            index = ii - (target - data[ii].value) / (data[ii - 1].value -
                                                                      data[ii].value);

                        double l;
                        // A single value can only match exactly, and it gives 1.
                        if (n == 1)
                            l = 1.0;
                        else
                            l = index / (n - 1);

                        // digits below 1 give error 6 and 309 or more give error 2; values above
                        // 15 are cut to 15.
                        if (digits <= 0)
                        {
                            op1.setError((short) 6);
                            return;
                        }

                        if (digits >= 309)
                        {
                            op1.setError((short) 2);
                            return;
                        }

                        if (digits > 15) digits = 15;

                        double multiplier = Math.pow(10.0, digits);
                        // Math.rint rounds halves to even. For example, 1/3 with 3 digits gives
                        // 333.33…, then 333, then 0.333.
                        l = Math.rint(l * multiplier) / multiplier;

                        op1.type = 1;
                        op1.value = l;
                        return;
                    }
                    op1.setError((short) 7);
                    return;
                }
                if (op1.type != 4)
                {
                    op1.setError((short) 3);
                    return;
                }
            }
            return;
        }
        default:
            return;
        }

        // least-squares fit through a singular value decomposition
        Operand op1 = stack[top];
        // Operands: the y values, optional x values, an optional constant flag and an optional
        // statistics flag.
        Operand op2 = stack[top + 1];
        Operand op3 = stack[top + 2];
        Operand op4 = stack[top + 3];

        op1.resolveArray();

        // A flag that neither evalFlag call can read ends the call without a result.
        if (count >= 3)
            if (!(op3.evalFlag(eval, true, true)) &&
                !(op3.evalFlag(eval, false, false))) return;
        if (count >= 4)
            if (!(op4.evalFlag(eval, true, true)) &&
                !(op4.evalFlag(eval, false, false))) return;

        ArrayConstant data = op1.array;
        int rows = data.rows();
        int columns = data.cols();
        // Three rows with one cell per data point. Row 0 takes the flattened y values, row 2 the
        // dependent values used by the fit, and row 1 becomes scratch for transposeMultiply.
        data.resize(3, columns * rows);
        int points;
        // A y with several rows is flattened into row 0 in row-major order: cell (i, j) goes to
        // position j + i·columns. For 3 rows by 2 columns, row 1 lands at positions 2 and 3.
        if (rows > 1)
        {
            points = rows;
            data.resize(3, columns * points);
            NumericValue[] flat = data.row(0);
            for (int j = 0; j < columns; j++)
            {
                for (int i = 0; i < points; i++)
                {
                    flat[j + i * columns].assignFrom(data.cell(i, j));
                }
            }
        }
        else
        {
            points = columns;
        }

        // row 2 keeps the dependent values
        NumericValue[] firstRow = data.cells[0];
        NumericValue[] yValues = data.cells[2];
        int total = columns * rows;
        while (total-- > 0)
        {
            yValues[total].assignFrom(firstRow[total]);
        }

        ArrayConstant xData;
        int nvars;
        // Without x values, a single variable 1, 2, 3 and so on is generated as a column.
        if (count < 2 || op2.type == 0)
        {
            nvars = 1;
            xData = op2.ensureArray(points * columns, 1);
            NumericValue[][] xCells = xData.cells;
            for (int i = points * columns; i > 0; i--)
            {
                NumericValue cell = xCells[i - 1][0];
                double value = i;
                cell.type = 1;
                cell.value = value;
            }
        }
        else
        {
            if (!op2.resolveArray())
            {
                op1.ensureArray(1, 1).cell(0, 0).setError((short) 3);
                return;
            }
            xData = op2.array;
            int xRows = xData.rows();
            nvars = xData.cols();
            // A 2D y needs as many x cells as y cells, a column y as many x rows as y rows, and a
            // row y as many x columns as y columns. Any mismatch gives error 4.
            if (columns > 1 && rows > 1 && nvars * xRows != columns * rows ||
                columns == 1 && rows != xRows ||
                rows == 1 && columns != nvars)
            {
                op1.ensureArray(1, 1).cell(0, 0).setError((short) 4);
                return;
            }
            // A 2D y with several x columns, or a row y with a single x row, has its x flattened
            // into one column so that the fit has one variable.
            if (columns > 1 && rows > 1 && nvars > 1 || columns > 1 && rows == 1 && xRows == 1)
            {
                xData.resize(xRows * nvars, 1);
                // Walking backwards, each cell (i, j) is written to column 0 of row j + i·nvars,
                // which is never earlier than row i. The only write into the current row is a cell
                // onto itself, so cells still to be read stay intact. For a 2 by 2 x, (1, 0) goes
                // to row 2 and (1, 1) to row 3.
                for (int i = xRows - 1; i >= 0; i--)
                {
                    for (int j = nvars - 1; j >= 0; j--)
                    {
                        xData.cell(j + i * nvars, 0).assignFrom(xData.cell(i, j));
                    }
                }
                nvars = 1;
            }
        }
        // points becomes the total number of y values; for a row or column y it already was that
        // number.
        if (rows > 1)
        {
            points *= columns;
        }

        // The constant is fitted unless a third operand is present and not exactly 1. Statistics
        // are produced only when a fourth operand equals 1.
        boolean includeIntercept = count < 3 || op3.value == 1.0;
        boolean statsRequested = count >= 4 && op4.value == 1.0;

        // The constant is modelled as an extra x column of 1.0 placed after the variables.
        if (includeIntercept)
        {
            xData.resize(points, nvars + 1);
            for (int i = 0; i < points; i++)
            {
                NumericValue cell = xData.cell(i, nvars);
                cell.type = 1;
                cell.value = 1.0;
            }
            nvars++;
        }

        // a copy of the independent values is kept below the decomposition rows
        int copyOffset = points + nvars + 2;
        // svdDecompose grows the matrix to points + nvars + 2 rows for U, the singular values, V
        // and its scratch row, so the copies start right after those. For example, 5 points and 2
        // variables use rows 0 to 8 and keep the copies in rows 9 to 13. Shrinking back to points
        // rows hands svdDecompose only the data.
        xData.resize(copyOffset + points, nvars);
        xData.resize(points, nvars);
        for (int i = 0; i < points; i++)
        {
            NumericValue y = data.cell(2, i);
            if (y.type != 1)
            {
                op1.ensureArray(1, 1).cell(0, 0).setError((short) 3);
                return;
            }
            // The logarithmic fit works on ln y, overwriting row 2 in place; a y at or below 0
            // gives error 6.
            if (useLog)
            {
                if (y.value <= 0.0)
                {
                    op1.ensureArray(1, 1).cell(0, 0).setError((short) 6);
                    return;
                }
                y.value = Math.log(y.value);
            }
            NumericValue[] xRow = xData.row(i);
            NumericValue[] xCopy = xData.row(i + copyOffset);
            // The copy keeps the original x values, including the column of 1.0, because
            // svdDecompose overwrites these rows with U.
            for (int j = 0; j < nvars; j++)
            {
                if (xRow[j].type != 1)
                {
                    op1.ensureArray(1, 1).cell(0, 0).setError((short) 3);
                    return;
                }
                xCopy[j].assignFrom(xRow[j]);
            }
        }

        // A nonzero return means a singular value did not converge, and the result is error 6.
        if (svdDecompose(xData) != 0)
        {
            op1.ensureArray(1, 1).cell(0, 0).setError((short) 6);
            return;
        }

        // drop singular values that are negligible next to the largest
        double wmax = 0.0;
        NumericValue[] w = xData.row(points);
        for (int j = 0; j < nvars; j++)
        {
            double abs = Math.abs(w[j].value);
            if (abs > wmax)
            {
                wmax = abs;
            }
        }
        // For example, singular values 5 and 3e-13 give a threshold of 5e-12, so the second is set
        // to 0 and transposeMultiply then skips it.
        double threshold = wmax * 1e-12;
        for (int j = 0; j < nvars; j++)
        {
            if (Math.abs(w[j].value) < threshold)
            {
                w[j].value = 0.0;
            }
        }

        // Row 0 of data now holds one coefficient per x column, in column order, with the constant
        // last.
        transposeMultiply(xData, data);

        if (!statsRequested)
        {
            // Without a constant, a 0 is appended as the last coefficient, so the output always
            // has the constant in the last place.
            if (!includeIntercept)
            {
                nvars++;
            }
            data.resize(1, nvars);
            if (!includeIntercept)
            {
                NumericValue cell = data.cell(0, nvars - 1);
                cell.type = 1;
                cell.value = 0.0;
            }
            NumericValue[] coefs = data.row(0);
            int i = 0;
            // Reverses all but the last coefficient: [b1, b2, b3, a] becomes [b3, b2, b1, a].
            for (int j = nvars - 2; i < j; j--, i++)
            {
                NumericValue tmp = coefs[j];
                coefs[j] = coefs[i];
                coefs[i] = tmp;
            }
            // exp turns the log-scale coefficients back, so an appended 0 constant becomes 1.
            if (useLog)
            {
                for (int j = 0; j < nvars; j++)
                {
                    NumericValue cell = data.cell(0, j);
                    cell.value = Math.exp(cell.value);
                }
                return;
            }
            return;
        }

        double sumYFit = 0.0;
        double sumFit = 0.0;
        double sumY = 0.0;
        double sumY2 = 0.0;
        double sumFit2 = 0.0;
        double ssResid = 0.0;
        NumericValue[] yRow = data.row(2);
        NumericValue[] coefs = data.row(0);
        // The fitted values come from the saved x copies and the unreversed coefficients; ssResid
        // is the sum of the squared residuals.
        for (int i = 0; i < points; i++)
        {
            double fit = 0.0;
            double y = yRow[i].value;
            NumericValue[] xCopy = xData.row(copyOffset + i);
            for (int j = 0; j < nvars; j++)
            {
                fit += xCopy[j].value * coefs[j].value;
            }
            sumYFit += y * fit;
            sumY += y;
            sumY2 += y * y;
            sumFit += fit;
            sumFit2 += fit * fit;
            double resid = y - fit;
            ssResid += resid * resid;
        }

        // The statistics use five rows, and row 0 still holds the coefficients.
        data.resize(5, nvars);

        // covariance of the coefficients from V and the singular values
        int vBase = points + 1;
        // Computes the covariance factor (V · diag(1/w²) · Vᵀ)(i, j), skipping zeroed singular
        // values. It is stored symmetrically into the first rows of xData, which the U values no
        // longer need after transposeMultiply.
        for (int i = 0; i < nvars; i++)
        {
            for (int j = 0; j <= i; j++)
            {
                double cov = 0.0;
                for (int m = 0; m < nvars; m++)
                {
                    if (w[m].value != 0.0)
                    {
                        cov += xData.cell(vBase + i, m).value * xData.cell(vBase + j, m).value
                            / (w[m].value * w[m].value);
                    }
                }
                NumericValue cell = xData.cell(i, j);
                xData.cell(j, i).value = cov;
                cell.value = cov;
            }
        }
        // Makes sure column 1 exists for the statistics below when only one coefficient was
        // fitted.
        if (nvars < 2)
        {
            data.resize(5, 2);
        }
        // Standard error of y, with points − nvars degrees of freedom. Each coefficient's error
        // scales this by the square root of its diagonal factor.
        double stdErrY = Math.sqrt(ssResid / (points - nvars));
        NumericValue stdErrCell = data.cell(2, 1);
        stdErrCell.type = 1;
        stdErrCell.value = stdErrY;
        for (int i = 0; i < nvars; i++)
        {
            NumericValue cell = data.cell(1, i);
            double se = Math.sqrt(xData.cell(i, i).value) * stdErrY;
            cell.type = 1;
            cell.value = se;
        }
        data.cell(3, 1).setNumber(points - nvars);
        // Total sum of squares about the mean, used whether or not a constant was fitted. The
        // regression sum is what remains of it after the residuals.
        double ssTotal = sumY2 - sumY * sumY / points;
        NumericValue ssRegCell = data.cell(4, 0);
        double ssReg = ssTotal - ssResid;
        ssRegCell.type = 1;
        ssRegCell.value = ssReg;
        NumericValue ssResidCell = data.cell(4, 1);
        ssResidCell.type = 1;
        ssResidCell.value = ssResid;
        double r2 = 1.0 - ssResid / ssTotal;
        NumericValue r2Cell = data.cell(2, 0);
        r2Cell.type = 1;
        r2Cell.value = r2;
        // F statistic. For example, 10 points, one slope plus the constant and r² = 0.8 give 0.8 /
        // 1 / (0.2 / 8) = 32. An r² within 1e-12 of 1 puts error 6 in that cell instead.
        if (Math.abs(1.0 - r2) > 1e-12)
        {
            NumericValue fCell = data.cell(3, 0);
            double f = r2 / (nvars - (includeIntercept ? 1 : 0)) / ((1.0 - r2) / (points - nvars));
            fCell.type = 1;
            fCell.value = f;
        }
        else
        {
            data.cell(3, 0).setError((short) 6);
        }
        // Without a constant, a 0 coefficient is added last, and its standard error cell gets
        // error 7.
        if (!includeIntercept)
        {
            nvars++;
            data.resize(5, nvars);
            NumericValue cell = data.cell(0, nvars - 1);
            cell.type = 1;
            cell.value = 0.0;
            data.cell(1, nvars - 1).setError((short) 7);
        }
        NumericValue[] coefRow = data.row(0);
        NumericValue[] seRow = data.row(1);
        int i = 0;
        // Coefficients and their standard errors are reversed together, leaving the last column in
        // place, so each error stays below its own coefficient.
        for (int j = nvars - 2; i < j; j--, i++)
        {
            NumericValue tmp = coefRow[j];
            coefRow[j] = coefRow[i];
            coefRow[i] = tmp;
            NumericValue tmp2 = seRow[j];
            seRow[j] = seRow[i];
            seRow[i] = tmp2;
        }
        if (useLog)
        {
            for (int j = 0; j < nvars; j++)
            {
                NumericValue cell = data.cell(0, j);
                cell.value = Math.exp(cell.value);
            }
        }
        // Rows 2 to 4 carry only two values each, so their columns from 2 onward are filled with
        // error 7.
        for (int j = 2; j < nvars; j++)
        {
            data.cell(2, j).setError((short) 7);
            data.cell(3, j).setError((short) 7);
            data.cell(4, j).setError((short) 7);
        }
        return;
    }

    /**
     * Interpolated percentile of the range at stack[top], with the fraction at stack[top + 1].
     * Callers must create eval.accumulator1 before calling this.
     */
    private static void percentile(FormulaEvaluator eval, Operand[] stack, int top)
    {
        Operand op1 = stack[top];
        Operand op2 = stack[top + 1];
        double q;
        op1.reset();

        if (op2.toNumber(eval))
        {
            // The fraction must lie in [0, 1], otherwise the result is error 6; this is checked
            // before the range is gathered.
            if (op2.value < 0 || op2.value > 1)
            {
                op1.setError((short) 6);
                return;
            }
            ((RangeCollector) eval.accumulator1).evaluate(eval, stack, top, 1);
            if (op1.type == 4)
                return;
            int count = op1.array.cols();
            if (count <= 0)
            {
                op1.setError((short) 6);
                return;
            }
            NumericValue[] data = op1.array.row(0);
            sortCells(data, count, false);
            // Interpolates linearly between neighbours. For 5 values and fraction 0.3 the index is
            // 1.2, giving data[1] + 0.2·(data[2] − data[1]). At fraction 1 the index is count − 1
            // and fpart is 0, so data[int_index + 1] is not read.
            double double_index = op2.value * (count - 1);
            int int_index = (int) double_index;
            double fpart = double_index - int_index;

            q = data[int_index].value + (fpart > 0 ?
                fpart * (data[int_index + 1].value - data[int_index].value) : 0);

            op1.type = 1;
            op1.value = q;
            return;
        }
        // The fraction could not be made a number.
        eval.clearErrors(2, top);
    }

    /**
     * Runs Gauss-Jordan elimination in place on data and returns the determinant. It returns 0
     * when the shape does not fit the flags or a pivot falls below tolerance. Flags of 0 or more
     * expect an augmented nrows by nrows + 1 array: flag 0 stores the solution in result, and flag
     * 1 stores it in row 0 of data. Negative flags expect a square array. Only flags 0 and −1 go
     * on to undo the pivot permutation.
     */
    private static double determinantOf(FormulaEvaluator eval, ArrayConstant data,
                                        ArrayConstant result,
                                        double tolerance, int flags)
    {
        final int phase = flags;

        int nrows = data.rows();
        int ncols = data.cols();

        if ((phase >= 0 && (ncols != nrows + 1)) ||
            (phase < 0 && (ncols != nrows)))
            return 0;

        // The pivot index arrays live on the evaluator and are replaced only when too small, so
        // all calls on one evaluator share them.
        if (nrows > eval.scratchCount)
        {
            eval.ints1 = new int[nrows];
            eval.ints2 = new int[nrows];
            eval.ints3 = new int[nrows];
            eval.scratchCount = nrows;
        }

        int[] ik = eval.ints1;
        int[] jk = eval.ints2;
        int[] map = eval.ints3;

        if (phase == 0)
            result.resize(1, nrows);

        NumericValue[][] cells = data.cells;
        double det = 1;

        // Gauss-Jordan elimination with full pivoting
        for (int k = 0; k < nrows; k++)
        {
            double amax = 0;
            // Full pivoting: finds the largest magnitude among the rows and columns not yet used
            // as pivots. On ties the first cell found is kept, because the comparison is strict.
            for (int i = 0; i < nrows; i++)
            {
                next:
                for (int j = 0; j < nrows; j++)
                {
                    if (k != 0)
                    {
                        for (int h = 0; h < k; h++)
                        {
                            for (int u = 0; u < k; u++)
                            {
                                // Skips any cell whose row or column was an earlier pivot.
                                if (i == ik[h] || j == jk[u])
                                    continue next;
                            }
                        }
                    }
                    if (Math.abs(cells[i][j].value) > Math.abs(amax))
                    {
                        amax = cells[i][j].value;
                        ik[k] = i;
                        jk[k] = j;
                    }
                }
            }

            // A pivot near zero treats the matrix as singular, and 0 is returned.
            if (Math.abs(amax) < tolerance)
                return 0;

            final int ikk = ik[k];
            final int jkk = jk[k];

            // The determinant is the product of the pivots, with its sign fixed further down.
            det = det * amax;

            // Scales the pivot row, including any augmented column, and stores 1/pivot in the
            // pivot cell so that the inverse builds up in place.
            for (int j = 0; j < ncols; j++)
            {
                cells[ikk][j].value = cells[ikk][j].value / amax;
            }
            cells[ikk][jkk].value = 1 / amax;

            // Eliminates the pivot column from every other row. amik is read before the pivot row
            // is skipped, and the pivot-column cell becomes −amik/pivot, as the in-place inverse
            // needs.
            for (int i = 0; i < nrows; i++)
            {
                final double amik = cells[i][jkk].value;

                if (i == ikk)
                    continue;

                cells[i][jkk].value = -amik / amax;
                for (int j = 0; j < ncols; j++)
                {
                    if (j != jkk)
                        cells[i][j].value = cells[i][j].value - amik * cells[ikk][j].value;
                }
            }
        }

        // map records the column each row pivoted in. Flags 0 and 1 read the solution from the
        // last column at the pivot rows.
        for (int k = 0; k < nrows; k++)
        {
            map[ik[k]] = jk[k];
            if (phase == 0)
            {
                result.cell(0, jk[k]).value = cells[ik[k]][ncols - 1].value;
            }
            else if (phase == 1)
            {
                cells[0][jk[k]].value = cells[ik[k]][ncols - 1].value;
            }
        }

        // the sign of the determinant follows the parity of the pivot permutation
        int ii = 0;

        // Counts the swaps needed to sort map. For [[0, 1], [1, 0]] the pivots are (0, 1) and then
        // (1, 0), map is [1, 0] and needs one swap, so the determinant becomes 1·1·−1 = −1.
        for (int k = 0; k < nrows - 1; k++)
        {
            for (int ii3 = k + 1; ii3 < nrows; ii3++)
            {
                if (map[ii3] < map[k])
                {
                    int t = map[ii3];
                    map[ii3] = map[k];
                    map[k] = t;
                    ii++;
                }
            }
        }
        if ((ii & 1) == 1) det *= -1;

        // Flags other than 0 and −1 stop here with the determinant only.
        if (phase != 0 && phase != -1)
            return det;

        // undo the pivot permutation to leave the inverse in place
        data.resize(nrows, nrows + 1);

        // The extra column nrows serves as a scratch vector. The first pass reorders the rows of
        // each column by the pivot mapping, and the second reorders the columns within each row.
        for (int i = 0; i < nrows; i++)
        {
            for (int ii2 = 0; ii2 < nrows; ii2++)
                cells[jk[ii2]][nrows].value = cells[ik[ii2]][i].value;
            for (int ii2 = 0; ii2 < nrows; ii2++)
                cells[ii2][i].value = cells[ii2][nrows].value;
        }

        for (int i = 0; i < nrows; i++)
        {
            for (int ii2 = 0; ii2 < nrows; ii2++)
                cells[ik[ii2]][nrows].value = cells[i][jk[ii2]].value;
            for (int ii2 = 0; ii2 < nrows; ii2++)
                cells[i][ii2].value = cells[ii2][nrows].value;
        }
        // Restores the square shape.
        data.resize(nrows, nrows);
        return det;
    }

    /**
     * Length of (a, b), scaled by the larger magnitude so that squaring cannot overflow. 3 and 4
     * give 4·√(1 + 0.5625) = 5, and two zeros give 0.
     */
    private static double hypot(double a, double b)
    {
        double fa = Math.abs(a);
        double fb = Math.abs(b);
        if (fa > fb)
        {
            return fa * Math.sqrt(1.0 + (b / a) * (b / a));
        }
        if (fb > 0)
        {
            return fb * Math.sqrt(1.0 + (a / b) * (a / b));
        }
        return 0;
    }

    /**
     * Computes coefficients as V · diag(1/w) · Uᵀ · x, with x read from row 2 of result. Singular
     * values already set to 0 are skipped, so their directions add nothing. u must hold U in rows
     * 0..np-1, w in row np and V from row np+1. np comes from result.cols(), so result must
     * have one column per data point. Row 0 receives the coefficients and row 1 is scratch. The
     * fit still reads row 2 after the shape is cut to two rows.
     */
    private static void transposeMultiply(ArrayConstant u, ArrayConstant result)
    {
        // np is the number of data points and mp the number of coefficients; U rows 0 to np − 1
        // are read through u.cells directly.
        int np = result.cols();
        int mp = u.cols();
        result.resize(2, mp);

        double s;

        NumericValue[][] v = u.cells;
        NumericValue[] w = u.row(np);
        int vBase = np + 1;
        NumericValue[] x = result.row(2);
        NumericValue[] yp = result.row(0);
        NumericValue[] temp = result.row(1);

        // temp = diag(1/w) · Uᵀ · x, with 0 wherever a singular value was zeroed.
        for (int j = 0; j < mp; j++)
        {
            s = 0.0;
            if (w[j].value != 0)
            {
                for (int i = 0; i < np; i++)
                    s += v[i][j].value * x[i].value;
                s /= w[j].value;
            }
            temp[j].type = 1;
            temp[j].value = s;
        }

        // Multiplies by V, whose row j is stored at row vBase + j.
        for (int j = 0; j < mp; j++)
        {
            s = 0;
            for (int jos = 0; jos < mp; jos++)
                s += v[vBase + j][jos].value * temp[jos].value;
            yp[j].type = 1;
            yp[j].value = s;
        }
    }

    /**
     * Singular value decomposition. The matrix rows are overwritten with U,
     * the singular values are stored in the row after them and V below that.
     */
    private static int svdDecompose(ArrayConstant data)
    {
        int i = 0;
        int its = 0;
        int j = 0;
        int jj = 0;
        int k = 0;
        int l = 0;
        int nm = 0;
        boolean jump;
        int m;
        int n;
        int nm1;
        int mp;
        double c;
        double f;
        double h;
        double s;
        double x;
        double y;
        double z;
        double anorm = 0.0;
        double g = 0.0;
        double scale = 0.0;

        m = data.rows();
        n = data.cols();
        // Rows m + 1 to m + n hold V, and row m + n + 1 holds rv1, the superdiagonal of the
        // bidiagonal form; the column count stays n.
        data.resize(m + n + 2, n);
        nm1 = n - 1;
        mp = m + 1;

        final NumericValue[][] a = data.cells;

        final NumericValue[] w = data.row(m);
        final NumericValue[] rv1 = data.row(m + n + 1);
        /* Householder reduction to bidiagonal form */

        for (i = 0; i < n; i++) {
            /* left-hand reduction */
            l = i + 1;
            rv1[i].type = 1;
            // rv1[i] takes scale·g from the previous column's right-hand step. For i = 0 it is 0,
            // which later makes the splitting scan stop at l = 0.
            rv1[i].value = scale * g;
            g = s = scale = 0.0;
            if (i < m) {
                // Householder reflection for column i from the diagonal down, after scaling by the
                // column's absolute sum to keep the squares in range.
                for (k = i; k < m; k++)
                    scale += Math.abs(a[k][i].value);
                if (scale != 0) {
                    for (k = i; k < m; k++) {
                        a[k][i].value /= scale;
                        s += a[k][i].value * a[k][i].value;
                    }
                    f = a[i][i].value;
                    g = Math.sqrt(s);
                    // g takes the sign opposite to f so that f − g cannot cancel.
                    if (f >= 0.0) g = -g;
                    h = f * g - s;
                    a[i][i].value = f - g;
                    for (j = l; j < n; j++) {
                        for (s = 0, k = i; k < m; k++)
                            s += (a[k][i].value * a[k][j].value);
                        f = s / h;
                        for (k = i; k < m; k++)
                            a[k][j].value += (f * a[k][i].value);
                    }
                    for (k = i; k < m; k++)
                        a[k][i].value *= scale;
                }
            }
            w[i].value = scale * g;
            g = s = scale = 0.0;
            /* right-hand reduction */
            if (i < m && i != nm1) {
                for (k = l; k < n; k++)
                    scale += Math.abs(a[i][k].value);
                if (scale != 0) {
                    for (k = l; k < n; k++) {
                        a[i][k].value /= scale;
                        s += a[i][k].value * a[i][k].value;
                    }
                    f = a[i][l].value;
                    g = Math.sqrt(s);
                    if (f >= 0.0) g = -g;
                    h = f * g - s;
                    a[i][l].value = f - g;
                    for (k = l; k < n; k++) rv1[k].value = a[i][k].value / h;
                    for (j = l; j < m; j++) {
                        for (s = 0, k = l; k < n; k++)
                            s += a[j][k].value * a[i][k].value;
                        for (k = l; k < n; k++)
                            a[j][k].value += s * rv1[k].value;
                    }
                    for (k = l; k < n; k++) a[i][k].value *= scale;
                }
            }
            // anorm is the largest |w| + |rv1|; it sets the scale against which later values count
            // as negligible.
            anorm = Math.max(anorm, Math.abs(w[i].value) + Math.abs(rv1[i].value));
        }

        // V is built from the right-hand reflections stored in the rows of a, back to front,
        // starting from identity entries in the rows from mp on.
        for (i = n - 1; i >= 0; i--) {
            /* accumulate right-hand transformation */
            if (i != n - 1) {
                if (g != 0.0) {
                    for (j = l; j < n; j++)
                        a[j + mp][i].value = ((a[i][j].value / a[i][l].value) / g);

                    for (j = l; j < n; j++) {
                        for (s = 0, k = l; k < n; k++)
                            s += a[i][k].value * a[k + mp][j].value;
                        for (k = l; k < n; k++)
                            a[k + mp][j].value += s * a[k + mp][i].value;
                    }
                }
                for (j = l; j < n; j++) {
                    a[i + mp][j].value = 0.0;
                    a[j + mp][i].value = 0.0;
                }
            }
            a[i + mp][i].value = 1.0;
            g = rv1[i].value;
            l = i;
        }

        // U is built in place over the left-hand reflections, also back to front.
        for (i = Math.min(m, n) - 1; i >= 0; i--) {
            /* accumulate left-hand transformation */
            l = i + 1;
            g = w[i].value;
            for (j = l; j < n; j++)
                a[i][j].value = 0.0;
            if (g != 0.0) {
                for (j = l; j < n; j++) {
                    for (s = 0, k = l; k < m; k++)
                        s += a[k][i].value * a[k][j].value;
                    f = (s / a[i][i].value) / g;
                    for (k = i; k < m; k++)
                        a[k][j].value += f * a[k][i].value;
                }
                for (j = i; j < m; j++)
                    a[j][i].value /= g;
            }
            else
                for (j = i; j < m; j++)
                    a[j][i].value = 0.0;
            a[i][i].value += 1.0;
        }

        double dAnorm = anorm;

        /* diagonalize the bidiagonal form */
        for (k = n - 1; k >= 0; k--) {
            // At most 30 QR sweeps are applied to each singular value. If the pass with its = 30
            // finds no convergence, the method returns k + 1.
            for (its = 0; its <= 30; its++) {
                jump = false;
                // test for splitting
                for (l = k; l >= 0; l--) {
                    nm = l - 1;
                    // A value counts as zero when adding it to anorm changes nothing in floating
                    // point.
                    if (dAnorm + Math.abs(rv1[l].value) == dAnorm) {
                        jump = true;
                        break;
                    }
                    // When w[nm] is negligible, the rotations below cancel rv1[l]. rv1[0] is
                    // always 0, so the scan ends by l = 0 and nm = −1 is never used as an index.
                    if (dAnorm + Math.abs(w[nm].value) == dAnorm) break;
                }

                // Givens rotations zero rv1 from l to k and are applied to the columns of U.
                if (!jump) {
                    c = 0.0;
                    s = 1.0;
                    for (i = l; i <= k; i++) {
                        f = s * rv1[i].value;
                        rv1[i].value *= c;
                        if (dAnorm + Math.abs(f) == dAnorm) break;
                        g = w[i].value;
                        h = hypot(f, g);
                        w[i].value = h;
                        c = g / h;
                        s = -f / h;
                        for (j = 0; j < m; j++) {
                            y = a[j][nm].value;
                            z = a[j][i].value;
                            a[j][nm].value = y * c + z * s;
                            a[j][i].value = -y * s + z * c;
                        }
                    }
                }

                z = w[k].value;
                if (l == k) {
                    /* convergence */
                    if (z < 0.0) {
                        /* singular value is made nonnegative */
                        w[k].value = -z;
                        for (j = 0; j < n; j++) a[j + mp][k].value *= -1.0;
                    }
                    break;
                }
                // Non-convergence ends the decomposition; the caller treats any nonzero return as
                // failure.
                if (its == 30) {
                    return k + 1;
                }

                // shift from bottom 2 x 2 minor
                x = w[l].value;
                nm = k - 1;
                y = w[nm].value;
                g = rv1[nm].value;
                h = rv1[k].value;
                f = 0.5 * (((g + z) / h) * ((g - z) / y) + (y / h) - (h / y));
                g = hypot(f, 1.0);
                f = x - (z / x) * z + (h / x) * (y / (f + (f >= 0 ? Math.abs(g) : -Math.abs(g))) - h);
                // Starts the sweep with an identity rotation. Each step chases the bulge down the
                // bidiagonal, updating V with the first rotation and U with the second.
                c = s = 1.0;

                // next QR transformation
                for (j = l; j <= nm; j++) {
                    i = j + 1;
                    g = rv1[i].value;
                    y = w[i].value;
                    h = s * g;
                    g = c * g;
                    z = hypot(f, h);
                    rv1[j].value = z;
                    c = f / z;
                    s = h / z;
                    f = x * c + g * s;
                    g = -x * s + g * c;
                    h = y * s;
                    y = y * c;
                    for (jj = 0; jj < n; jj++) {
                        x = a[jj + mp][j].value;
                        z = a[jj + mp][i].value;
                        a[jj + mp][j].value = x * c + z * s;
                        a[jj + mp][i].value = -x * s + z * c;
                    }
                    z = hypot(f, h);
                    w[j].value = z;
                    // If z is 0, c and s keep their values from the first rotation of the step.
                    if (z != 0) {
                        c = f / z;
                        s = h / z;
                    }
                    f = c * g + s * y;
                    x = -s * g + c * y;
                    for (jj = 0; jj < m; jj++) {
                        y = a[jj][j].value;
                        z = a[jj][i].value;
                        a[jj][j].value = y * c + z * s;
                        a[jj][i].value = -y * s + z * c;
                    }
                }
                rv1[l].value = 0.0;
                rv1[k].value = f;
                w[k].value = x;
            }
        }
        // Zero means every singular value converged.
        return 0;
    }
}
