/*
 * Evaluates built-in worksheet functions on the formula evaluator's operand stack, and holds the
 * numeric helpers for the financial, date, depreciation and lookup work those functions need.
 * evaluate finds the arguments in the stack slots from base up to evaluator.top, dispatches on
 * opcode, leaves the answer in the base slot and, unless a case returns early, makes that slot the
 * new top. Many cases borrow shared scratch state from the evaluator and engine: formatBuffer for
 * built text, countFlags around collectNumbers, fields3 and fields4 for dates, the token cursor
 * and formula cache for parsing, and the engine's accumulators. The compute helpers report through
 * a result operand, setting a value or an error code, and some build on each other:
 * computeInterestPayment calls computePresentValue and computePayment, and computeCumulativeDelta
 * calls computeInterestPayment and computePresentValue.
 */
package com.quavivan.calc;

import com.f1j.math.MathUtil;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.RangeIterator;
import com.f1j.spreadsheet.NamedRange;
import com.f1j.spreadsheet.Sheet2;
import com.f1j.spreadsheet.SheetRow;
import com.f1j.spreadsheet.SheetNames;
import com.f1j.spreadsheet.ExtRangeRef;
import com.f1j.spreadsheet.RefRange;
import com.f1j.spreadsheet.FormulaCache;
import com.seldelor.util.BasicLocaleInfo;
import com.seldelor.util.Group;
import com.seldelor.util.Obj;
import com.seldelor.util.WeightTable;
import com.seldelor.util.ArrayConstant;
import com.seldelor.util.NumericValue;
import com.seldelor.util.TokenCursor;
import com.seldelor.util.TextBuffer;
import com.seldelor.util.DateFields;

/**
 * A function-call token whose evaluate method does the work for its function's opcode. The
 * arguments and the answer share one run of stack slots, with the answer always placed in the
 * lowest slot.
 */
public class FunctionOperator extends FunctionCallToken {
    /**
     * Copied from the function's id in the constructor and used as the switch key in evaluate. An
     * id with no matching case gives error 8 in the base slot.
     */
    public short opcode;

    public FunctionOperator(Function func, int count, short flags, int pos) {
        super(func, count, flags, pos);
        this.opcode = func.id;
    }

    /**
     * Computes the balance after the given number of periods from the present value and
     * the payments, plus fv when it is given. Payments are due at the end of each period
     * unless type is true, in which case they are due at the beginning.
     */
    public static double futureValue(double rate, double period, double pmt,
                                     double pv, Operand fv, boolean type)
            throws ArithmeticException {
        double rateFactor = 1.0 + rate;
        double balance;
        // With a zero rate there is no growth, so the balance is pv plus period payments. Example:
        // rate 0, period 3, pmt -100 and pv 1000 give 1000 - 300 = 700.
        if (rate == 0.0) {
            pmt *= period;
            balance = pv + pmt;
        } else {
            // Payments due at the start of a period earn one extra period of growth, so each
            // payment is scaled by 1 + rate before the annuity sum.
            if (type) {
                pmt *= rateFactor;
            }
            // rateFactor now holds (1 + rate)^period. Example: rate 0.1, period 2, pmt 100, pv
            // 1000 and type false give 1.21 * 1000 + 100 * 0.21 / 0.1 = 1210 + 210 = 1420.
            rateFactor = Math.pow(rateFactor, period);
            balance = rateFactor * pv + pmt * ((rateFactor - 1) / rate);
        }
        // fv is read as a NumericValue and added to the balance. Case 60 treats this sum as the
        // function whose zero it searches for, so the rate that makes it 0 becomes that case's
        // answer.
        return balance + (fv == null ? 0.0 : ((NumericValue) fv).value);
    }

    /**
     * Builds a new operator from the same function, argument count, code and argInfo. The sheet
     * argument is not used.
     */
    public Expr copy(Sheet2 sheet) {
        return new FunctionOperator(this.function, super.argCount,
                this.code, this.argInfo);
    }

    /**
     * Counts days between two dates on a 360-day calendar of twelve 30-day months. The day fields
     * are adjusted in place and restored before returning. With parity true, any 31st becomes the
     * 30th. With parity false, the last day of date1's month becomes the 30th, and a 31st in date2
     * moves to the 1st of the next month when date1 is before the 30th.
     */
    public static double daysBetween360(DateFields date1, DateFields date2, boolean parity) {
        // The original days are saved so both DateFields can have their day fields put back after
        // the counts are taken.
        short day1, day2;
        day1 = date1.day;
        day2 = date2.day;

        if (parity) {
            if (date2.day == 31) {
                date2.day = 30;
            }
            if (date1.day == 31) {
                date1.day = 30;
            }
        } else {
            int lastDay;
            if (date1.month == 2) {
                int year = date1.year;
                // Leap test on date1's year: divisible by 4 and either not a century or divisible
                // by 400. The year 1900 is also counted as leap, so February 1900 ends on the 29th
                // here.
                if ((year & 3) == 0
                        && ((year % 100 != 0)
                        || (year % 400 == 0)
                        || (year == 1900))) {
                    lastDay = 29;
                } else {
                    lastDay = 28;
                }
            } else {
                lastDay = 31;
            }
            // Example: 28 February 2001 becomes day 30, because 2001 fails the leap test and
            // February's last day is 28.
            if (date1.day == lastDay) {
                date1.day = 30;
            }
            // A date2 on the 31st becomes the 1st of the next month only when the adjusted date1
            // is before the 30th, and a December date rolls into January of the next year.
            // Example: 15 January to 31 March becomes 15 January to 1 April, which is 76 days.
            if (date2.day == 31) {
                if (date1.day < 30) {
                    date2.day = 1;
                    if (++date2.month > 12) {
                        date2.month = 1;
                        ++date2.year;
                    }
                } else {
                    date2.day = 30;
                }
            }
        }
        // Each date becomes a day count from 1900, with 360 days a year and 30 a month. Example:
        // 28 February 2001 (now day 30) and 31 March 2001 (now day 30) give 36419 and 36449, so
        // the answer is 30.
        int days1 = ((date1.year - 1900) * 360)
                + (date1.month - 1) * 30
                + (date1.day - 1);
        int days2 = ((date2.year - 1900) * 360)
                + (date2.month - 1) * 30
                + (date2.day - 1);
        // Only the two day fields are put back before the difference is returned.
        date1.day = day1;
        date2.day = day2;
        return days2 - days1;
    }

    /**
     * Arguments occupy stack slots base through evaluator.top. Each case reads them and leaves its
     * answer in stack[base], and the last statement makes that slot the top. Example: a top index
     * of 7 with three arguments gives base 5, so the arguments sit in slots 5, 6 and 7.
     */
    public void evaluate(FormulaEvaluator evaluator) throws InterruptedException {
        // The expression pointer moves past this token before any case runs. It therefore already
        // points onward when a case returns early, as case 148 does after pushTask.
        evaluator.expr = this.next;
        final Operand[] stack = evaluator.stack;
        final int argCount = super.argCount;
        int base = evaluator.top.index - (argCount - 1);
        // The label lets the loop in case 336 leave the whole switch as soon as one argument fails
        // to become text.
        evaluation:
        switch (this.opcode) {
            // Cases 0 and 169 pass true as the last collectValues argument, and cases 36 and 37
            // pass false. Each hands all arguments from base onward to one of the engine's
            // accumulators.
            case 0:
                evaluator.collectValues(evaluator.engine.countAccumulator, argCount, base, true);
                break;
            case 1:
                // With three arguments, the first is evaluated as a flag and one of the other two
                // is copied into the base slot. A nonzero value picks base + 1 and zero picks base
                // + 2. A failed flag clears all three slots.
                if (argCount == 3) {
                    if (stack[base].evalFlag(evaluator, false, false)) {
                        int index = (((NumericValue) stack[base]).value != 0.0 ? 1 : 2);
                        stack[base].assign(stack[base + index]);
                    } else {
                        evaluator.clearErrors(3, base);
                    }
                } else {
                    // With fewer arguments, base moves up two slots. The slot set here to type 3
                    // with value 0 is therefore the one the final statement makes the top.
                    base += 2;
                    NumericValue aboolean = stack[base];
                    aboolean.type = 3;
                    aboolean.value = 0.0;
                }
                break;
            case 5:
                // countFlags is shared evaluator state. It is 1 only around collectNumbers and is
                // reset right after; the same pattern repeats in the similar cases below.
                evaluator.countFlags = 1;
                evaluator.collectNumbers(evaluator.engine.averageAccumulator, argCount, base);
                evaluator.countFlags = 0;
                break;
            case 6:
                evaluator.countFlags = 1;
                evaluator.collectNumbers(evaluator.engine.minAccumulator, argCount, base);
                evaluator.countFlags = 0;
                break;
            case 7:
                evaluator.countFlags = 1;
                evaluator.collectNumbers(evaluator.engine.maxAccumulator, argCount, base);
                evaluator.countFlags = 0;
                break;
            // Reports 1-based row numbers, either of the cell being evaluated or of the reference
            // argument.
            case 8: {
                final Operand operand1 = stack[base];

                // Without arguments, the answer is the current cell's row + 1, or baseRow + 1 when
                // there is no current cell. Inside a formula whose flags have bit 8 set, it is
                // instead a one-column array of the rows of arrayRange. Example: rows 4 to 6 give
                // 5, 6 and 7.
                if (argCount == 0) {
                    if (evaluator.currentCell == null
                            || (evaluator.currentCell.formula.flags & 8) == 0) {
                        operand1.setNumber((evaluator.currentCell != null ?
                                evaluator.currentCell.row : evaluator.baseRow) + 1);
                    } else {
                        ArrayHeaderToken ref = (ArrayHeaderToken) evaluator.currentCell.formula.arrayRange;
                        final int firstRow = ref.firstRow;
                        int len = ref.lastRow - firstRow + 1;

                        ArrayConstant area = operand1.ensureArray(len, 1);
                        for (int i = 0; i < len; ++i) {
                            area.cell(i, 0).setNumber(firstRow + i + 1);
                        }
                    }
                    break;
                }
                // A type 7 operand keeps a list of ranges in ranges. A list of exactly one range
                // is unpacked into a plain reference, and a longer list gives error 4.
                if (((NumericValue) operand1).type == 7) {
                    final ExtRangeRef range = operand1.ranges;
                    if (range.size() == 1) {
                        operand1.setRangeRef(range.sheet, range.get(0));
                    } else {
                        operand1.setError((short) 4);
                        break;
                    }
                }
                // Type 5 gives a single row number, type 6 gives a column of row numbers from
                // firstRow downward, and any other type gives error 4.
                if (((NumericValue) operand1).type == 5) {
                    operand1.setNumber(operand1.firstRow + 1);
                } else if (((NumericValue) operand1).type == 6) {
                    int len;
                    final int firstRow = operand1.firstRow;
                    len = operand1.lastRow - firstRow + 1;
                    operand1.ensureArray(len, 1);
                    // The extent is read again after ensureArray. If it no longer equals len,
                    // error 4 is set and the array is left unfilled.
                    if (len != operand1.lastRow - operand1.firstRow + 1) {
                        operand1.setError((short) 4);
                        break;
                    }
                    for (int i = 0; i < len; ++i) {
                        operand1.array.cell(i, 0).setNumber(firstRow + i + 1);
                    }
                } else {
                    operand1.setError((short) 4);
                }
            }
            break;
            // Mirrors case 8 for columns, so array answers run across one row. Example: a type 6
            // reference over columns 2 to 4 gives 3, 4 and 5.
            case 9: {
                final Operand operand1 = stack[base];
                int len;
                if (argCount == 0) {
                    if (evaluator.currentCell == null
                            || (evaluator.currentCell.formula.flags & 8) == 0) {
                        operand1.setNumber((evaluator.currentCell != null ?
                                (int) evaluator.currentCell.col : evaluator.baseCol) + 1);
                    } else {
                        ArrayHeaderToken ref = (ArrayHeaderToken) evaluator.currentCell.formula.arrayRange;
                        final short firstCol = ref.firstCol;
                        len = ref.lastCol - firstCol + 1;

                        ArrayConstant area = operand1.ensureArray(1, len);
                        for (int i = 0; i < len; ++i) {
                            area.cell(0, i).setNumber(firstCol + i + 1);
                        }
                    }
                    break;
                }
                if (((NumericValue) operand1).type == 7) {
                    final ExtRangeRef range = operand1.ranges;
                    if (range.size() == 1) {
                        operand1.setRangeRef(range.sheet, range.get(0));
                    } else {
                        operand1.setError((short) 4);
                        break;
                    }
                }
                if (((NumericValue) operand1).type == 5) {
                    operand1.setNumber(operand1.firstCol + 1);
                } else if (((NumericValue) operand1).type == 6) {
                    final int firstCol = operand1.firstCol;
                    len = operand1.lastCol - firstCol + 1;
                    operand1.ensureArray(1, len);
                    if (len != operand1.lastCol - operand1.firstCol + 1) {
                        operand1.setError((short) 4);
                        break;
                    }
                    // Row 0 of the new array receives the column numbers, one per cell.
                    NumericValue[] data = operand1.array.row(0);
                    for (int i = 0; i < len; ++i) {
                        data[i].setNumber(firstCol + i + 1);
                    }
                } else {
                    operand1.setError((short) 4);
                }
            }
            break;
            case 11:
                evaluateDiscount(evaluator, stack, base, argCount);
                break;
            case 12:
                evaluator.countFlags = 1;
                evaluator.collectNumbers(evaluator.engine.sampleVarianceAccumulator, argCount, base);
                evaluator.countFlags = 0;
                break;
            // Formats the first argument as currency text. Decimal places default to 2 when no
            // second argument is given, and more than 127 places gives error 3.
            case 13: {
                NumericValue product = stack[base];
                if (evaluator.evalOperands(argCount, base) &&
                        (argCount < 2 || (stack[base + 1]).evalIntegerOr(evaluator, evaluator.localeInfo.m_nCurrencyDecimalPlaces))) {
                    // evalIntegerOr is handed the locale's currency decimal places, while the
                    // absence of a second argument gives 2 on this line.
                    int decimalPlaces = (argCount < 2 ? 2 : (int) ((NumericValue) (stack[base + 1])).value);
                    if (decimalPlaces > 127) {
                        product.setError((short) 3);
                    } else {
                        // Negative places round the value itself through MathUtil.round with that
                        // count. The number is then printed with zero decimals.
                        if (decimalPlaces < 0) {
                            product.value = MathUtil.round(product.value, decimalPlaces);
                            decimalPlaces = 0;
                        }
                        evaluator.formatBuffer.clear();
                        // A negative amount is written as its absolute value between the locale's
                        // negative prefix and suffix. A positive amount gets the currency symbol
                        // on the side chosen by the locale's first on-right flag, with a space
                        // between them when the first separated flag is set.
                        if (product.value < 0.0) {
                            evaluator.localeInfo.appendNegPrefix(evaluator.formatBuffer, true);
                            evaluator.formatBuffer.appendNumber(-product.value, true, decimalPlaces,
                                    ((CalcEngine) evaluator.engine).group);
                            evaluator.localeInfo.appendNegSuffix(evaluator.formatBuffer, true);
                        } else {
                            BasicLocaleInfo bli = evaluator.localeInfo;
                            TextBuffer fmt = evaluator.formatBuffer;
                            if (!bli.m_currencySymbolOnRight[0]) {
                                fmt.appendString(bli.m_stCurrencySymbol);
                                if (bli.m_currencySymbolSeparated[0]) {
                                    fmt.ensureCapacity(1);
                                    fmt.chars[fmt.length++] = ' ';
                                }
                            }
                            evaluator.formatBuffer.appendNumber(product.value, true, decimalPlaces,
                                    ((CalcEngine) evaluator.engine).group);
                            bli = evaluator.localeInfo;
                            fmt = evaluator.formatBuffer;
                            if (bli.m_currencySymbolOnRight[0]) {
                                if (bli.m_currencySymbolSeparated[0]) {
                                    fmt.ensureCapacity(1);
                                    fmt.chars[fmt.length++] = ' ';
                                }
                                fmt.appendString(bli.m_stCurrencySymbol);
                            }
                        }
                        // The text is cut to 32767 characters before it is copied into the result.
                        // Cases 14, 120, 204 and 336 apply the same limit.
                        TextBuffer ptr = evaluator.formatBuffer;
                        if (ptr.length > 32767) {
                            ptr.length = 32767;
                        }
                        product.setText(evaluator.formatBuffer);
                    }
                } else {
                    evaluator.clearErrors(argCount, base);
                }
                break;
            }
            // Formats a number as plain text. Decimal places default to 2, more than 127 gives
            // error 3, and negative places round first as in case 13.
            case 14: {
                NumericValue product = stack[base];
                if (evaluator.evalOperands(argCount, base) &&
                        (argCount < 2 || (stack[base + 1]).evalIntegerOr(evaluator, 2)) &&
                        (argCount < 3 || (stack[base + 2]).evalFlag(evaluator, false, false))) {
                    boolean comma = false;
                    int decimalPlaces = 2;
                    if (argCount >= 2) {
                        decimalPlaces = (int) ((NumericValue) (stack[base + 1])).value;
                    }
                    if (argCount >= 3) {
                        // A nonzero third argument makes the call below pass false for the
                        // appendNumber flag that case 13 always passes as true.
                        comma = (((NumericValue) (stack[base + 2])).value != 0.0);
                    }
                    if (decimalPlaces > 127) {
                        product.setError((short) 3);
                    } else {
                        if (decimalPlaces < 0) {
                            product.value = MathUtil.round(product.value, decimalPlaces);
                            decimalPlaces = 0;
                        }
                        evaluator.formatBuffer.clear();
                        evaluator.formatBuffer.appendNumber(product.value, !comma, decimalPlaces,
                                ((CalcEngine) evaluator.engine).group);
                        TextBuffer ptr = evaluator.formatBuffer;
                        if (ptr.length > 32767) {
                            ptr.length = 32767;
                        }
                        product.setText(evaluator.formatBuffer);
                    }
                } else {
                    evaluator.clearErrors(argCount, base);
                }
                break;
            }
            // Looks a value up in a row or column and returns the cell at the matching position of
            // a result range. With only two arguments, the result range is the lookup range
            // itself.
            case 28: {
                final Operand operand1 = stack[base];
                final Operand operand2 = stack[base + 1];
                // With two arguments operand3 is the same operand as operand2, so both bound sets
                // below describe one range.
                final Operand operand3 = (argCount < 3 ? operand2 : stack[base + 2]);
                operand1.resolve(evaluator);
                // An error lookup value (type 4, which carries an error code), or a second or
                // third argument that is neither an array (type 9 or 10) nor a range, sends all
                // slots to clearErrors.
                if (((NumericValue) operand1).type == 4 ||
                        !(((NumericValue) operand2).type >= 9 &&
                                ((NumericValue) operand2).type <= 10 ||
                                operand2.isRange()) ||
                        !(((NumericValue) operand3).type >= 9 &&
                                ((NumericValue) operand3).type <= 10 ||
                                operand3.isRange())) {
                    evaluator.clearErrors(argCount, base);
                    break;
                }
                int firstRow2 = operand2.firstRow;
                int lastRow2 = operand2.lastRow;
                int firstCol2 = operand2.firstCol;
                int lastCol2 = operand2.lastCol;
                int firstRow3 = operand3.firstRow;
                int lastRow3 = operand3.lastRow;
                int firstCol3 = operand3.firstCol;
                int lastCol3 = operand3.lastCol;
                // Array arguments are indexed from 0. Their bounds become 0 to rows - 1 and 0 to
                // cols - 1 in place of sheet coordinates.
                if (((NumericValue) operand2).type >= 9 &&
                        ((NumericValue) operand2).type <= 10) {
                    final ArrayConstant arr =
                            (((NumericValue) operand2).type == 9 ?
                                    operand2.arrayConstant : operand2.array);
                    firstRow2 = 0;
                    firstCol2 = 0;
                    lastRow2 = arr.rows() - 1;
                    lastCol2 = arr.cols() - 1;
                }
                if (((NumericValue) operand3).type >= 9 &&
                        ((NumericValue) operand3).type <= 10) {
                    final ArrayConstant arr =
                            (((NumericValue) operand3).type == 9 ?
                                    operand3.arrayConstant : operand3.array);
                    firstRow3 = 0;
                    firstCol3 = 0;
                    lastRow3 = arr.rows() - 1;
                    lastCol3 = arr.cols() - 1;
                }
                // With three arguments, a lookup range of more than one cell needs a result range
                // that is a single row or a single column, or error 7 is set.
                if ((lastRow2 + 1 - firstRow2) * (lastCol2 + 1 - firstCol2) > 1 &&
                        argCount == 3 && firstRow3 != lastRow3 && firstCol3 != lastCol3) {
                    operand1.setError((short) 7);
                    break;
                }
                // Orientation 2 walks along the longer side, and offset -1 makes matchLookup take
                // the last column (or row) of the result range. Example: lookup rows 0 to 4 of
                // column 0 with result column 2 over the same rows; a match in row 3 returns the
                // cell at row 3, column 2.
                matchLookup(evaluator, operand2.sheet, operand1, operand1,
                        operand2, firstRow2, firstCol2, lastRow2, lastCol2,
                        operand3.sheet,
                        operand3, firstRow3, firstCol3, lastRow3, lastCol3,
                        (short) 1, (short) 2, -1, false);
                break;
            }
            case 29:
                applyRangeOp(evaluator, stack, base, argCount);
                break;
            case 36:
                evaluator.collectValues(evaluator.engine.andAccumulator, argCount, base, false);
                break;
            case 37:
                evaluator.collectValues(evaluator.engine.orAccumulator, argCount, base, false);
                break;
            case 46:
                evaluator.countFlags = 1;
                evaluator.collectNumbers(evaluator.engine.sampleVarianceAAccumulator, argCount, base);
                evaluator.countFlags = 0;
                break;
            // Cases 56 to 59 share one shape. When five arguments are given, the first four are
            // evaluated as numbers and the fifth as the flag for payments at the start of each
            // period. Any failure clears all slots. A fourth argument, when present, is passed on
            // as an operand rather than a value.
            case 56:
                if (!evaluator.evalOperands(argCount == 5 ? 4 : argCount, base) ||
                        (argCount >= 5 && !(stack[base + 4]).evalFlag(evaluator, false, false))) {
                    evaluator.clearErrors(argCount, base);
                    break;
                } else {
                    final boolean paymentsAtBeginning =
                            (argCount < 5 ? false :
                                    (((NumericValue) (stack[base + 4])).value != 0.0));
                    // Arguments pass in order as rate, periods, payment and the optional future
                    // operand, and the answer is written over the first slot.
                    computeLoanPrincipal(stack[base], ((NumericValue) (stack[base])).value,
                            ((NumericValue) (stack[base + 1])).value,
                            ((NumericValue) (stack[base + 2])).value,
                            (argCount < 4 ? null : stack[base + 3]),
                            paymentsAtBeginning);
                    break;
                }
            case 57: {
                final Operand operand1 = stack[base];
                if (!evaluator.evalOperands(argCount == 5 ? 4 : argCount, base) ||
                        (argCount >= 5 && !(stack[base + 4]).evalFlag(evaluator, false, false))) {
                    evaluator.clearErrors(argCount, base);
                    break;
                } else {
                    final boolean paymentsAtBeginning =
                            (argCount < 5 ? false :
                                    (((NumericValue) (stack[base + 4])).value != 0.0));
                    // computePayment takes the same positions, but receives the fourth operand as
                    // presentValue.
                    computePayment(operand1, ((NumericValue) (operand1)).value,
                            ((NumericValue) (stack[base + 1])).value,
                            ((NumericValue) (stack[base + 2])).value,
                            (argCount < 4 ? null : stack[base + 3]),
                            paymentsAtBeginning);
                    break;
                }
            }
            case 58:
                if (!evaluator.evalOperands(argCount == 5 ? 4 : argCount, base) ||
                        (argCount >= 5 && !(stack[base + 4]).evalFlag(evaluator, false, false))) {
                    evaluator.clearErrors(argCount, base);
                    break;
                } else {
                    final boolean paymentsAtBeginning =
                            (argCount < 5 ? false :
                                    (((NumericValue) (stack[base + 4])).value != 0.0));
                    // computeNper receives the second and third arguments as payment and
                    // presentValue, and the fourth operand as future.
                    computeNper(stack[base], ((NumericValue) (stack[base])).value,
                            ((NumericValue) (stack[base + 1])).value,
                            ((NumericValue) (stack[base + 2])).value,
                            (argCount < 4 ? null : stack[base + 3]),
                            paymentsAtBeginning);
                    break;
                }
            case 59:
                if (!evaluator.evalOperands(argCount == 5 ? 4 : argCount, base) ||
                        (argCount >= 5 && !(stack[base + 4]).evalFlag(evaluator, false, false))) {
                    evaluator.clearErrors(argCount, base);
                    break;
                } else {
                    final boolean paymentsAtBeginning =
                            (argCount < 5 ? false :
                                    (((NumericValue) (stack[base + 4])).value != 0.0));
                    // computePresentValue receives the second and third arguments as periods and
                    // presentValue, and the fourth operand as future.
                    computePresentValue(stack[base], ((NumericValue) (stack[base])).value,
                            ((NumericValue) (stack[base + 1])).value,
                            ((NumericValue) (stack[base + 2])).value,
                            (argCount < 4 ? null : stack[base + 3]),
                            paymentsAtBeginning);
                    break;
                }
            // Solves for the rate at which futureValue is zero. The first three arguments serve as
            // period, payment and present value, the fourth as fv, the fifth as the
            // start-of-period flag and the sixth as a starting guess. The answer overwrites the
            // first argument's value.
            case 60: {
                final NumericValue number = stack[base];
                final NumericValue number2 = stack[base + 1];
                final NumericValue number3 = stack[base + 2];
                // At most four arguments are evaluated together as numbers. The fifth must be a
                // flag and the sixth must convert to a number, or all slots are cleared.
                if (!evaluator.evalOperands(argCount > 4 ? 4 : argCount, base) ||
                        (argCount >= 5 && !(stack[base + 4]).evalFlag(evaluator, false, false)) ||
                        (argCount >= 6 && !(stack[base + 5]).toNumber(evaluator))) {
                    evaluator.clearErrors(argCount, base);
                    break;
                } else {
                    try {
                        final boolean paymentsAtBeginning =
                                (argCount < 5 ? false :
                                        (((NumericValue) (stack[base + 4])).value != 0.0));
                        final Operand aval = (argCount < 4 ? null : stack[base + 3]);
                        // The guess defaults to 0.1. An explicit 0 becomes 0.001, so that the
                        // second point at 99 percent of the guess differs from the first.
                        double guess = (argCount >= 6 ? (((NumericValue) (stack[base + 5])).value == 0.0 ? .001 : ((NumericValue) (stack[base + 5])).value) : 0.1);
                        double guess2 = guess * 0.99;
                        double val = futureValue(guess, number.value, number2.value,
                                                        number3.value, aval, paymentsAtBeginning),
                                val2 = futureValue(guess2, number.value, number2.value,
                                        number3.value, aval, paymentsAtBeginning);
                        boolean collisionDetected = true;
                        double lastIncrement = 0.0;
                        final double precision = 9.999999999999999e-14;
                        final double maxIncrement = 0.1;
                        // After the swap, guess2 holds the point with the smaller absolute
                        // residual, and every secant step starts from it.
                        if ((val < 0.0 ? -val : val) <
                                (val2 < 0.0 ? -val2 : val2)) {
                            double tmp = guess;
                            guess = guess2;
                            guess2 = tmp;
                            tmp = val;
                            val = val2;
                            val2 = tmp;
                        }
                        // secant iteration with the step limited to maxIncrement
                        int count;
                        for (count = 0; count < 200; count++) {
                            // Secant step: the line through (guess, val) and (guess2, val2) meets
                            // zero at guess2 + increment. Example: val 10 at 0.100 and val2 4 at
                            // 0.099 give 0.001 * 4 / (4 - 10) = -0.000667.
                            double increment = (guess - guess2) * val2 / (val2 - val);
                            // lastIncrement records the first nonzero step. Any later step of
                            // opposite sign clears collisionDetected.
                            if (lastIncrement != 0.0) {
                                if (increment * lastIncrement < 0.0) {
                                    collisionDetected = false;
                                }
                            } else {
                                lastIncrement = increment;
                            }
                            // Steps are clamped to 0.1 in either direction, so one iteration moves
                            // the rate by at most 0.1.
                            if (increment > maxIncrement) {
                                increment = maxIncrement;
                            } else if (increment < -maxIncrement) {
                                increment = -maxIncrement;
                            }
                            guess = guess2;
                            val = val2;
                            guess2 += increment;
                            val2 = futureValue(guess2, number.value, number2.value,
                                    number3.value, aval, paymentsAtBeginning);
                            // The search stops on a step below about 1e-13, an exact zero, or a
                            // residual that did not change. The clamped step is the one tested.
                            if ((increment < 0.0 ? -increment : increment) < precision ||
                                    val2 == 0.0 || val2 == val) {
                                number.value = guess2;
                                break;
                            }
                        }
                        // After 200 steps without stopping, the last estimate is kept only when no
                        // step changed sign from the first. Otherwise the answer is error 6.
                        if (count == 200) {
                            if (collisionDetected) {
                                number.value = guess2;
                            } else {
                                number.setError((short) 6);
                            }
                        }
                    } catch (ArithmeticException ex) {
                        // An ArithmeticException raised during the search also gives error 6.
                        number.setError((short) 6);
                    }
                    break;
                }
            }
            case 62:
                evaluateRate(evaluator, stack, base, argCount);
                break;
            // Returns the 1-based position of a value within a one-row or one-column range or
            // array.
            case 64: {
                final Operand operand1 = stack[base];
                final Operand operand2 = stack[base + 1];
                final Operand operand3 = stack[base + 2];
                operand1.resolve(evaluator);
                if (((NumericValue) operand1).type == 4 ||
                        !(((NumericValue) operand2).type >= 9 &&
                                ((NumericValue) operand2).type <= 10 ||
                                operand2.isRange()) ||
                        (argCount >= 3 && !operand3.evalIntegerOr(evaluator, 1))) {
                    evaluator.clearErrors(argCount, base);
                    break;
                } else {
                    // The third argument's sign picks the match type: positive becomes 1 and
                    // negative becomes -1. Zero becomes 2 for a text lookup value (type 2) and
                    // otherwise stays 0. Example: a match type of 5 is treated as 1.
                    short matchType = (argCount >= 3 ? (short) (int) ((NumericValue) operand3).value : (short) 1);
                    if (matchType > 0) {
                        matchType = 1;
                    } else if (matchType < 0) {
                        matchType = -1;
                    } else if (((NumericValue) operand1).type == 2) {
                        matchType = 2;
                    }
                    int firstRow = operand2.firstRow;
                    int lastRow = operand2.lastRow;
                    int firstCol = operand2.firstCol;
                    int lastCol = operand2.lastCol;
                    if (((NumericValue) operand2).type >= 9 &&
                            ((NumericValue) operand2).type <= 10) {
                        final ArrayConstant arr =
                                ((NumericValue) operand2).type == 9 ?
                                        operand2.arrayConstant : operand2.array;
                        firstRow = 0;
                        firstCol = 0;
                        lastRow = arr.rows() - 1;
                        lastCol = arr.cols() - 1;
                    }
                    // A range spanning more than one row and more than one column gives error 7.
                    if (firstRow != lastRow && firstCol != lastCol) {
                        operand1.setError((short) 7);
                    } else {
                        // The lookup range also serves as the result range. returnPosition true
                        // with offset 0 makes matchLookup report the 1-based index instead of a
                        // cell.
                        matchLookup(evaluator, operand2.sheet, operand1, operand1,
                                operand2, firstRow, firstCol, lastRow, lastCol,
                                operand2.sheet, operand2,
                                firstRow, firstCol, lastRow, lastCol,
                                matchType, (short) 2, 0, true);
                    }
                }
                break;
            }
            // Returns the day of the week for a serial date in [0, 2958466). Type 1 gives 1 to 7
            // from (day + 6) mod 7, type 2 gives 1 to 7 from (day + 5) mod 7, and type 3 gives 0
            // to 6 from (day + 5) mod 7. Example: serial 1 gives 1, 7 and 6 for types 1, 2 and 3.
            case 70: {
                Operand usedoper2;
                // With one argument the number is read in place with peekNumber. With two,
                // popNumber is used and the return type is read from the operand after it.
                if (argCount == 1) {
                    usedoper2 = evaluator.peekNumber();
                } else {
                    usedoper2 = evaluator.popNumber();
                }
                // A null operand ends the case without writing anything further.
                if (usedoper2 == null) {
                    break;
                }
                final double value = ((NumericValue) usedoper2).value;
                // Negative values, values of 2958466 or more, and NaN all fail this test and give
                // error 6.
                if (!(value >= 0.0 && value < 2958466.0)) {
                    usedoper2.setError((short) 6);
                    break;
                }
                int returnType = 1;
                if (argCount != 1) {
                    returnType = (int) ((NumericValue) (usedoper2.next)).value;
                }

                double result;
                switch (returnType) {
                    case 1:
                        result = (Math.floor(((NumericValue) (usedoper2)).value) + 6.0) % 7.0 + 1.0;
                        ((NumericValue) (usedoper2)).type = 1;
                        ((NumericValue) (usedoper2)).value = result;
                        break;
                    case 2:
                        result = (Math.floor(((NumericValue) (usedoper2)).value) + 5.0) % 7.0 + 1.0;
                        ((NumericValue) (usedoper2)).type = 1;
                        ((NumericValue) (usedoper2)).value = result;
                        break;
                    case 3:
                        result = (Math.floor(((NumericValue) (usedoper2)).value) + 5.0) % 7.0;
                        ((NumericValue) (usedoper2)).type = 1;
                        ((NumericValue) (usedoper2)).value = result;
                        break;
                    // Any return type other than 1, 2 or 3 gives error 6.
                    default:
                        usedoper2.setError((short) 6);
                }
                break;
            }
            // Builds a reference shifted by row and column offsets from the first argument, with
            // optional height and width. The first argument must be a single cell (type 5) or an
            // area (type 6), or error 3 is set. The new size defaults to the old one.
            case 78: {
                final Operand usedcondition = stack[base];
                final int height;
                final int width;
                if (((NumericValue) usedcondition).type == 6) {
                    height = usedcondition.lastRow - usedcondition.firstRow + 1;
                    width = usedcondition.lastCol - usedcondition.firstCol + 1;
                } else if (((NumericValue) usedcondition).type == 5) {
                    height = width = 1;
                } else {
                    usedcondition.setError((short) 3);
                    break;
                }
                SheetImpl sheet = usedcondition.sheet;
                int row = usedcondition.firstRow;
                int col = usedcondition.firstCol;
                // Both offsets must be integers. Height and width go through evalCount with the
                // old size as the default, and any failure clears all slots.
                if (!(stack[base + 1]).evalInteger(evaluator) ||
                        !(stack[base + 2]).evalInteger(evaluator) ||
                        (argCount >= 4 && !(stack[base + 3]).evalCount(evaluator, height)) ||
                        (argCount >= 5 && !(stack[base + 4]).evalCount(evaluator, width))) {
                    evaluator.clearErrors(argCount, base);
                    break;
                } else {
                    int rowoffset =
                            (int) ((NumericValue) (stack[base + 1])).value;
                    int coloffset =
                            (int) ((NumericValue) (stack[base + 2])).value;
                    int resultheight = height;
                    int resultwidth = width;
                    if (argCount >= 4) {
                        resultheight = (int) ((NumericValue) (stack[base + 3])).value;
                        if (argCount >= 5) {
                            resultwidth = (int) ((NumericValue) (stack[base + 4])).value;
                        }
                    }
                    // Inside this test, coloffset and rowoffset become absolute positions. A width
                    // or height under 1, a negative position, a last column past 32767 or a last
                    // row past 1073741823 gives error 4. Example: rows 2 to 3 of column 1, shifted
                    // by 1 row and 2 columns, give rows 3 to 4 of column 3.
                    if (resultwidth < 1 || resultheight < 1 ||
                            (coloffset = col + coloffset) < 0 ||
                            coloffset + (resultwidth - 1) > 32767 ||
                            (rowoffset = row + rowoffset) < 0 ||
                            rowoffset + (resultheight - 1) > 1073741823) {
                        usedcondition.setError((short) 4);
                        break;
                    } else {
                        // top is rewound to the slot before the reference, so the pushed single
                        // cell or area is placed starting from there.
                        evaluator.top = usedcondition.prev;
                        if (resultwidth == 1 && resultheight == 1) {
                            evaluator.pushCellRef(sheet, rowoffset, coloffset);
                        } else {
                            evaluator.pushSheetRange(sheet,
                                    rowoffset, coloffset,
                                    rowoffset + resultheight - 1, coloffset + resultwidth - 1);
                        }
                        break;
                    }
                }
            }
            // Finds the first argument's text in the second, starting at the optional 1-based
            // third argument (default 1), using a weight table for the search. The answer is
            // 1-based. A start outside the text, or no match, gives error 3.
            case 82: {
                final NumericValue aval = stack[base];
                final NumericValue bval = stack[base + 1];
                final Operand oper3 = stack[base + 2];
                int instance = 1;
                if (argCount == 3) {
                    if (!oper3.evalIntegerOr(evaluator, 1)) {
                        evaluator.clearErrors(3, base);
                        break;
                    } else {
                        instance = (int) ((NumericValue) (oper3)).value;
                    }
                }
                // If evalOperandsLazy fails, the case ends here without calling clearErrors.
                if (!evaluator.evalOperandsLazy(2, base)) {
                    break;
                }
                int result = -1;
                // The start becomes 0-based for the search, and the result is made 1-based again
                // below. A start of 1 searches from offset 0.
                --instance;
                if (instance >= 0 && instance < bval.text.length) {
                    Group group = ((CalcEngine) evaluator.engine).group;
                    // The weight table is built from the engine's group and its UI locale id, or
                    // from locale 0 when the group is null.
                    result = bval.text.search(WeightTable.getInstance(group, group == null ? 0 : group.getUILocaleId()),
                            instance, aval.text,
                            0, true, true, null);
                }
                if (result < 0) {
                    aval.setError((short) 3);
                } else {
                    aval.setNumber(result + 1);
                }
            }
            break;
            // Leaves the last argument as the answer. base moves onto that slot, so the final
            // statement makes it the top.
            case 100: {
                base += (argCount - 1);
                break;
            }
            // Table lookups. Case 101 walks across the table's first row and returns a cell from
            // the row at index. Case 102 walks down the first column and returns a cell from the
            // column at index. The third argument is the 1-based index, and an optional fourth
            // flag of zero asks for an equality scan.
            case 101:
            case 102: {
                final Operand lookupval = stack[base];
                final Operand tablearr = stack[base + 1];
                lookupval.resolve(evaluator);
                if (((NumericValue) lookupval).type == 4 ||
                        !(((NumericValue) tablearr).type >= 9 &&
                                ((NumericValue) tablearr).type <= 10 ||
                                tablearr.isRange()) ||
                        !(stack[base + 2]).evalInteger(evaluator) ||
                        (argCount >= 4 && !(stack[base + 3]).evalFlag(evaluator, true, false))) {
                    evaluator.clearErrors(argCount, base);
                    break;
                } else {
                    int index = (int) ((NumericValue) (stack[base + 2])).value;
                    int firstRow = tablearr.firstRow;
                    int lastRow = tablearr.lastRow;
                    int firstCol = tablearr.firstCol;
                    int lastCol = tablearr.lastCol;
                    if (((NumericValue) tablearr).type >= 9 &&
                            ((NumericValue) tablearr).type <= 10) {
                        final ArrayConstant arr =
                                ((NumericValue) tablearr).type == 9 ?
                                        tablearr.arrayConstant : tablearr.array;
                        firstRow = 0;
                        firstCol = 0;
                        lastRow = arr.rows() - 1;
                        lastCol = arr.cols() - 1;
                    }
                    // An index below 1 gives error 3. An index past the table's row count (case
                    // 101) or column count (case 102) gives error 4. Example: in case 101, a table
                    // over rows 3 to 7 accepts indexes 1 to 5.
                    boolean rangeLookup =
                            !(argCount >= 4 && ((NumericValue) (stack[base + 3])).value == 0.0),
                            limit = ((this.opcode == 101) ?
                                    (index < 1 || index > lastRow + 1 - firstRow) :
                                    (index < 1 || index > lastCol + 1 - firstCol));
                    if (limit) {
                        if (index < 1) {
                            lookupval.setError((short) 3);
                        } else {
                            lookupval.setError((short) 4);
                        }
                    } else {
                        // Match type 1 searches sorted data by bisection, while 0 scans linearly.
                        // Offset index - 1 selects the row or column of the answer within the
                        // table.
                        matchLookup(evaluator, tablearr.sheet, lookupval, lookupval,
                                tablearr, firstRow, firstCol, lastRow, lastCol,
                                tablearr.sheet, tablearr,
                                firstRow, firstCol, lastRow, lastCol,
                                (short) (rangeLookup ? 1 : 0),
                                (short) (this.opcode == 101 ? 1 : 0),
                                index - 1, index == 1 &&
                                        ((NumericValue) lookupval).type == 2 &&
                                        evaluator.sheet.compatibilityMode);
                    }
                }
                break;
            }
            // Logarithm. One argument gives base 10 through LN10, and two give the log of the
            // first in the base of the second. Example: 8 and 2 give 3. A first argument not above
            // 0, or a base not above 0, gives error 6. A base of exactly 1 gives error 2.
            case 109: {
                if (!evaluator.evalOperands(argCount, base)) {
                    break;
                }
                final NumericValue aval = stack[base];
                final NumericValue base2 = stack[base + 1];
                if (aval.value > 0.0 &&
                        (argCount == 1 ||
                                base2.value > 0.0 && base2.value != 1.0)) {
                    aval.value = argCount == 1 ? Math.log(aval.value) / MathUtil.LN10 :
                            Math.log(aval.value) / Math.log(base2.value);
                } else {
                    aval.setError((short) (argCount == 2 && base2.value == 1.0 ? 2 : 6));
                }
                break;
            }
            // Keeps the first n characters of the text, where n comes from the optional second
            // argument and defaults to 1. A count at or past the text's length leaves the text
            // whole.
            case 115: {
                final Operand aval = stack[base];
                if (!aval.toText(evaluator) ||
                        (argCount == 2 && !(stack[base + 1]).evalCount(evaluator, 1))) {
                    evaluator.clearErrors(argCount, base);
                } else {
                    final TextBuffer str = ((NumericValue) (aval)).text;
                    int len = (argCount >= 2 ? (int) ((NumericValue) (stack[base + 1])).value : 1);
                    if (len < str.length) {
                        str.length = len;
                    }
                }
                break;
            }
            // Keeps the last n characters through keepRight, with the same default of 1 and the
            // same evalCount check on the count.
            case 116: {
                final Operand aval = stack[base];
                if (!aval.toText(evaluator) ||
                        (argCount == 2 && !(stack[base + 1]).evalCount(evaluator, 1))) {
                    evaluator.clearErrors(argCount, base);
                } else {
                    final TextBuffer str = ((NumericValue) (aval)).text;
                    int len = (argCount >= 2 ? (int) ((NumericValue) (stack[base + 1])).value : 1);
                    str.keepRight(len);
                }
                break;
            }
            // Replaces the second argument's text with the third's inside the first. The optional
            // fourth argument picks an occurrence. If it is given as 0, the answer is error 3. If
            // it is absent, 0 is passed to substitute.
            case 120: {
                final NumericValue aval = stack[base];
                if (!evaluator.evalOperandsLazy(3, base) ||
                        (argCount != 3 && !(stack[base + 3]).evalCount(evaluator, 0))) {
                    break;
                } else {
                    int instance = (argCount == 4 ? (int) ((NumericValue) (stack[base + 3])).value : 0);
                    if (argCount == 4 && instance == 0) {
                        evaluator.clearErrors(4, base);
                        aval.setError((short) 3);
                        break;
                    } else {
                        // An empty search text skips the substitution, so the first argument's
                        // text is not substituted.
                        if (((NumericValue) (stack[base + 1])).text.length ==
                                0) {
                            evaluator.clearErrors(4, base);
                        } else {
                            aval.text.substitute(((NumericValue) (stack[base + 1])).text,
                                    ((NumericValue) (stack[base + 2])).text,
                                    instance);
                            TextBuffer ptr = aval.text;
                            if (ptr.length > 32767) {
                                ptr.length = 32767;
                            }
                        }
                        break;
                    }
                }
            }
            // Works like case 82 but uses indexOf. The first argument's text is looked for inside
            // the second from the 1-based start, and the answer is 1-based, or error 3.
            case 124: {
                final NumericValue aval = stack[base];
                int instance = 1;
                if (argCount == 3) {
                    if (!(stack[base + 2]).evalIntegerOr(evaluator, 1)) {
                        evaluator.clearErrors(3, base);
                        break;
                    } else {
                        instance = (int) ((NumericValue) (stack[base + 2])).value;
                    }
                }
                if (!evaluator.evalOperandsLazy(2, base)) {
                    break;
                } else {
                    final TextBuffer str1 = aval.text,
                            str2 = ((NumericValue) (stack[base + 1])).text;
                    int result = -1;
                    --instance;
                    if (instance >= 0 && instance < str2.length) {
                        result = str2.indexOf(instance, str1);
                    }
                    if (result < 0) {
                        aval.setError((short) 3);
                    } else {
                        aval.setNumber(result + 1);
                    }
                }
            }
            break;
            // Depreciation for a single period. The fourth argument is passed as endPeriod and
            // that value minus 1 as startPeriod. The fifth argument is the factor (default 2), and
            // noSwitch is true, so there is no straight-line part.
            case 144: {
                final Operand result = stack[base];
                if (!evaluator.evalOperands(argCount, base)) {
                    break;
                }
                double calctype = 2.0;
                if (argCount == 5) {
                    calctype = ((NumericValue) (stack[base + 4])).value;
                }
                computeDepreciation(result,
                        ((NumericValue) (result)).value,
                        ((NumericValue) (stack[base + 1])).value,
                        ((NumericValue) (stack[base + 2])).value,
                        ((NumericValue) (stack[base + 3])).value - 1.0,
                        ((NumericValue) (stack[base + 3])).value,
                        calctype, true);
                break;
            }
            // Turns text into a reference. The text is parsed against the current sheet. A parse
            // failure, a reference spanning two sheets, or anything but whitespace after it gives
            // error 4.
            case 148: {
                final Operand reftxt = stack[base], optmode = stack[base + 1];
                if ((argCount == 1 || optmode.evalFlag(evaluator, true, false)) &&
                        reftxt.toText(evaluator)) {
                    if (argCount != 1 && ((NumericValue) optmode).value == 0.0) {

                    }
                    // Without a current sheet nothing is parsed, and the text argument gets error
                    // 4.
                    SheetImpl sheet = evaluator.sheet;
                    if (sheet == null) {
                        reftxt.setError((short) 4);
                        break;
                    }
                    TokenCursor cursor = evaluator.tokenStream;
                    // The shared tokenStream cursor is reset onto the text, and the shared
                    // formulaCache parses from it. cursor.pos is then read below to find whatever
                    // follows the reference.
                    cursor.reset(((NumericValue) reftxt).text);
                    FormulaCache cache = evaluator.formulaCache;
                    if (!cache.parse(cursor, sheet, false) ||
                            cache.firstSheet != cache.lastSheet) {
                        reftxt.setError((short) 4);
                        break;
                    }
                    // Trailing spaces, tabs, carriage returns, line feeds and the ideographic
                    // space U+3000 are skipped. Any other character that remains gives error 4.
                    while (cursor.pos < cursor.limit) {
                        char ch = cursor.chars[cursor.pos];
                        if (ch != ' ' && ch != '\t' && ch != '\r' && ch != '\n' &&
                                ch != '\u3000') {
                            break;
                        }
                        cursor.pos++;
                    }
                    // The target sheet is the parsed first sheet. If that is null, it is sheet 0
                    // of the parsed workbook. If both are null, it is the current sheet.
                    if (cache.firstSheet != null) {
                        sheet = cache.firstSheet;
                    } else if (cache.workbook != null) {
                        sheet = cache.workbook.sheets[0];
                    }
                    if (cursor.pos < cursor.limit) {
                        reftxt.setError((short) 4);
                        break;
                    }
                    NamedRange nrange = cache.namedRange;
                    // top is rewound to before the text operand, so what is pushed next is placed
                    // starting from there.
                    evaluator.top = reftxt.prev;
                    if (nrange != null) {
                        // A named range with a formula that is not invalid is handed to pushTask,
                        // and the method returns at once without the final top assignment. Any
                        // other named range gives error 5 at the top.
                        if (nrange.formula != null && !nrange.isInvalid()) {
                            evaluator.pushTask(nrange, sheet, false);
                            return;
                        } else {
                            evaluator.setTopError((short) 5);
                        }
                        break;
                    }
                    RefRange rrange = cache.range;
                    int startRow = rrange.firstRow, startCol = rrange.firstCol;
                    int endRow = rrange.lastRow, endCol = rrange.lastCol;
                    // An area reference pushes the whole range. Otherwise only rrange's first row
                    // and column are pushed, as a single cell.
                    if (cache.reference.isArea()) {
                        evaluator.pushSheetRange(sheet, startRow, startCol, endRow, endCol);
                    } else {
                        evaluator.pushCellRef(sheet, startRow, startCol);
                    }
                    break;
                }
                evaluator.clearErrors(argCount, base);
                break;
            }
            // Clears the arguments and always answers error 7.
            case 150: {
                evaluator.clearErrors(argCount, base);
                stack[base].setError((short) 7);
                break;
            }
            // Interest part of one payment. The first argument is the rate. The second through
            // fourth are passed in order as period, periods and presentValue, a fifth operand as
            // future, and a sixth flag selects payments at the start of each period.
            case 167: {
                Operand result = stack[base];
                if (!evaluator.evalOperands(argCount == 6 ? 5 : argCount, base) ||
                        (argCount >= 6 && !(stack[base + 5]).evalFlag(evaluator, false, false))) {
                    evaluator.clearErrors(argCount, base);
                    break;
                }
                final boolean beginningOfInterval =
                        (argCount < 6 ? false : (((NumericValue) (stack[base + 5])).value != 0.0));
                final double pv = ((NumericValue) (stack[base + 1])).value,
                        future = ((NumericValue) (stack[base + 2])).value,
                        period = ((NumericValue) (stack[base + 3])).value;
                final Operand calctype = (argCount >= 5 ? stack[base + 4] : null);
                computeInterestPayment(result,
                        ((NumericValue) (result)).value, pv, future, period,
                        calctype, beginningOfInterval);
                break;
            }
            // Principal part of one payment. It uses the same argument layout as case 167 and
            // passes the arguments in the same order to computeCumulativeDelta.
            case 168: {
                if (!evaluator.evalOperands(argCount == 6 ? 5 : argCount, base) ||
                        (argCount >= 6 && !(stack[base + 5]).evalFlag(evaluator, false, false))) {
                    evaluator.clearErrors(argCount, base);
                    break;
                }
                final boolean beginningOfPeriod =
                        (argCount < 6 ? false : (((NumericValue) (stack[base + 5])).value != 0.0));
                final double rate = ((NumericValue) (stack[base + 1])).value,
                        period = ((NumericValue) (stack[base + 2])).value,
                        pv = ((NumericValue) (stack[base + 3])).value;
                final Operand calctype = (argCount >= 5 ? stack[base + 4] : null);
                computeCumulativeDelta(stack[base],
                        ((NumericValue) (stack[base])).value, rate, period, pv,
                        calctype, beginningOfPeriod);
                break;
            }
            case 169:
                evaluator.collectValues(evaluator.engine.countAllAccumulator, argCount, base, true);
                break;
            case 183:
                evaluator.countFlags = 1;
                evaluator.collectNumbers(evaluator.engine.productAccumulator, argCount, base);
                evaluator.countFlags = 0;
                break;
            case 193:
                evaluator.countFlags = 1;
                evaluator.collectNumbers(evaluator.engine.populationVarianceAccumulator, argCount, base);
                evaluator.countFlags = 0;
                break;
            case 194:
                evaluator.countFlags = 1;
                evaluator.collectNumbers(evaluator.engine.populationVarianceAAccumulator, argCount, base);
                evaluator.countFlags = 0;
                break;
            // Rounds through MathUtil.roundUpDown at the optional places argument, which defaults
            // to 0, and passes false as its flag.
            case 197: {
                final Operand aval = stack[base], places = stack[base + 1];
                if (!aval.toNumber(evaluator) ||
                        (argCount == 2 && !places.evalIntegerOr(evaluator, 0))) {
                    evaluator.clearErrors(argCount, base);
                    break;
                } else {
                    ((NumericValue) (aval)).value = MathUtil.roundUpDown(((NumericValue) (aval)).value,
                            (argCount >= 2 ? (int) ((NumericValue) (places)).value : 0),
                            false);
                }
            }
            break;
            // Dollar text with a fixed sign. A negative amount is written as "($", its absolute
            // value, then ")". Any other amount gets "$" in front. Decimal places default to 2, at
            // most 127 are allowed, and negative places round first as in case 13.
            case 204: {
                final NumericValue product = stack[base];
                if (evaluator.evalOperands(argCount, base) &&
                        (argCount < 2 || (stack[base + 1]).evalIntegerOr(evaluator, 2))) {
                    int decimalPlaces = (argCount < 2 ? 2 : (int) ((NumericValue) (stack[base + 1])).value);
                    if (decimalPlaces > 127) {
                        product.setError((short) 3);
                    } else {
                        if (decimalPlaces < 0) {
                            product.value = MathUtil.round(product.value, decimalPlaces);
                            decimalPlaces = 0;
                        }
                        evaluator.formatBuffer.clear();
                        if (product.value < 0.0) {
                            evaluator.formatBuffer.appendString("($");
                            evaluator.formatBuffer.appendNumber(-product.value, true,
                                    decimalPlaces, ((CalcEngine) evaluator.engine).group);
                            TextBuffer fmt = evaluator.formatBuffer;
                            fmt.ensureCapacity(1);
                            fmt.chars[fmt.length++] = ')';
                        } else {
                            TextBuffer fmt = evaluator.formatBuffer;
                            fmt.ensureCapacity(1);
                            fmt.chars[fmt.length++] = '$';
                            evaluator.formatBuffer.appendNumber(product.value, true, decimalPlaces,
                                    ((CalcEngine) evaluator.engine).group);
                        }
                        TextBuffer ptr = evaluator.formatBuffer;
                        if (ptr.length > 32767) {
                            ptr.length = 32767;
                        }
                        product.setText(evaluator.formatBuffer);
                    }
                } else {
                    evaluator.clearErrors(argCount, base);
                }
            }
            break;
            // Builds A1-style address text from a 1-based row and column. The optional third
            // argument minus 1 gives a reference type from 0 to 7. Bit 0 clear puts $ before the
            // column letters, and bit 1 clear puts $ before the row. Example: a third argument of
            // 2 gives type 1, so only the row gets $.
            case 219: {
                if (stack[base].evalInteger(evaluator) &&
                        stack[base + 1].evalInteger(evaluator) &&
                        (argCount < 3 || (stack[base + 2]).evalCount(evaluator, 1)) &&
                        (argCount < 4 || (stack[base + 3]).evalFlag(evaluator, true, false)) &&
                        (argCount < 5 || (stack[base + 4]).evalTextOr(evaluator, ""))) {
                    int row = (int) ((NumericValue) (stack[base])).value;
                    int col = (int) ((NumericValue) (stack[base + 1])).value;
                    // The type argument is 1-based. Without it reftype is 0, which puts $ before
                    // both parts.
                    int reftype = (argCount >= 3 ? (int) ((NumericValue) (stack[base + 2])).value - 1 : 0);
                    boolean a1Style = (argCount < 4 ? true : (((NumericValue) (stack[base + 3])).value != 0.0));
                    TextBuffer addr = evaluator.formatBuffer;
                    addr.clear();
                    // A given sheet name is written first, followed by !. If the check below
                    // fails, the error replaces this text.
                    if (argCount >= 5) {
                        final TextBuffer sheetname =
                                ((NumericValue) (stack[base + 4])).text;
                        final char[] chrs = sheetname.chars;
                        int len = sheetname.length;
                        addr.ensureCapacity(len);
                        Obj.arraycopy(chrs, 0, addr.chars, addr.length, len);
                        addr.length += len;
                        addr.ensureCapacity(1);
                        addr.chars[addr.length++] = '!';
                    }
                    // Columns 1 to 32768, rows 1 to 1073741824 and types 0 to 7 are accepted. A
                    // false A1-style flag also gives error 3.
                    if (col < 1 || col > 32768 ||
                            row < 1 || row > 1073741824 ||
                            reftype < 0 || reftype > 7 ||
                            !a1Style) {
                        stack[base].setError((short) 3);
                    } else {
                        final boolean rel_col = (reftype & 1) == 0;
                        final boolean rel_row = (reftype & 2) == 0;
                        // Row and column become 0-based for appendLetters. The row is printed
                        // 1-based again by appendInt.
                        col--;
                        row--;
                        if (rel_col) {
                            addr.ensureCapacity(1);
                            addr.chars[addr.length++] = '$';
                        }
                        SheetNames.appendLetters(col, addr);
                        if (rel_row) {
                            addr.ensureCapacity(1);
                            addr.chars[addr.length++] = '$';
                        }
                        addr.appendInt(row + 1);
                        stack[base].setText(addr);
                    }
                } else {
                    evaluator.clearErrors(argCount, base);
                }
                break;
            }
            // Days between two serial dates on the 360-day calendar. The optional third flag is
            // passed to daysBetween360 as parity.
            case 220: {
                final NumericValue result = stack[base];
                if (!evaluator.evalOperands(argCount, base) ||
                        (argCount >= 3 && !(stack[base + 2]).evalFlag(evaluator, false, false))) {
                    break;
                }
                boolean uspracticefix = (argCount < 3 ? false :
                        (((NumericValue) (stack[base + 2])).value != 0.0));
                final DateFields settle = evaluator.fields3, maturity = evaluator.fields4;
                double d = result.value;
                // Both serials must convert to dates, and a failure is error 6. fields3 and fields4
                // are scratch dates on the evaluator.
                if (!settle.setSerialDate(d, 0)) {
                    result.setError((short) 6);
                    break;
                }
                d = ((NumericValue) (stack[base + 1])).value;
                if (!maturity.setSerialDate(d, 0)) {
                    result.setError((short) 6);
                    break;
                }
                double pv = daysBetween360(settle, maturity, uspracticefix);
                result.type = 1;
                result.value = pv;
                break;
            }
            // Depreciation over a span. The arguments are cost, salvage, life, start period and
            // end period, then an optional factor (default 2) and an optional seventh flag passed
            // on as noSwitch.
            case 222:
                if (!evaluator.evalOperands(argCount == 7 ? 6 : argCount, base) ||
                        (argCount >= 7 && !(stack[base + 6]).evalFlag(evaluator, false, false))) {
                    evaluator.clearErrors(argCount, base);
                } else {
                    final boolean useEuropeanMethod =
                            (argCount < 7 ? false : (((NumericValue) (stack[base + 6])).value != 0.0));
                    double cost = 2.0;
                    if (argCount >= 6) {
                        cost = ((NumericValue) (stack[base + 5])).value;
                    }
                    computeDepreciation(stack[base],
                            ((NumericValue) (stack[base])).value,
                            ((NumericValue) (stack[base + 1])).value,
                            ((NumericValue) (stack[base + 2])).value,
                            ((NumericValue) (stack[base + 3])).value,
                            ((NumericValue) (stack[base + 4])).value,
                            cost, useEuropeanMethod);
                    break;
                }
                break;
            // Fixed-declining depreciation for one period, with an optional count of months in the
            // first year. The rate is 1 - (salvage / cost)^(1 / life), rounded to 3 places. The
            // first period takes month / 12 of a full year, and a period past life takes the
            // remaining (12 - month) / 12.
            case 247: {
                final NumericValue cost = stack[base];
                final NumericValue salvage = stack[base + 1];
                final NumericValue life = stack[base + 2];
                final Operand oper4 = stack[base + 3], oper5 = stack[base + 4];
                // The first three arguments must be numbers and the fourth a whole number. The
                // fifth goes through evalCount with 12 as its default.
                if (!evaluator.evalOperands(3, base) || !oper4.evalWhole(evaluator) ||
                        (argCount != 4 && !oper5.evalCount(evaluator, 12))) {
                    evaluator.clearErrors(argCount, base);
                    break;
                }
                // month defaults to 12, meaning a full first year.
                int period = (int) ((NumericValue) (oper4)).value,
                        month = (argCount > 4 ? (int) ((NumericValue) (oper5)).value : 12);
                // Error 6 is given for negative cost or salvage, a life not above 0, a month
                // outside 1 to 12, or a period outside 1 to life. When the first year is partial,
                // the period may reach life + 1.
                if (cost.value < 0.0 || salvage.value < 0.0 || life.value <= 0.0 ||
                        period < 1 ||
                        period > life.value + (month < 12 ? 1 : 0) ||
                        month < 1 || month > 12) {
                    cost.setError((short) 6);
                } else if (cost.value == 0.0 || cost.value == salvage.value) {
                    // A zero cost, or a cost equal to salvage, leaves nothing to depreciate and
                    // answers 0.
                    cost.setNumber(0);
                } else {
                    // Example: cost 1000, salvage 100, life 5 and month 12 give a rate of round(1
                    // - 0.630957, 3) = 0.369. Period 1 is then 1000 * 0.369 = 369.
                    double rate = MathUtil.round(1.0 - Math.pow(salvage.value / cost.value, 1.0 / life.value), 3),
                            accum = cost.value * rate * month / 12, delta = accum;
                    // Each later period depreciates what is left at the same rate. accum holds the
                    // running total and delta the latest period's amount. Example: period 2 of the
                    // case above gives (1000 - 369) * 0.369 = 232.839.
                    for (int i = 2; i <= period; i++) {
                        if (i > life.value) {
                            delta = (cost.value - accum) * rate * (12 - month) / 12;
                        } else {
                            delta = (cost.value - accum) * rate;
                        }
                        accum += delta;
                    }
                    // delta, the amount for the last period visited, becomes the answer. For
                    // period 1 it is the first-year amount, because the loop does not run.
                    cost.value = delta;
                }
                break;
            }
            // Calls a function value held in the first argument (type 11) with the remaining
            // arguments. Fewer than minArgs gives error 7, and more than maxArgs gives error 3.
            case 255: {
                final Operand results = stack[base];
                int indexCount = argCount - 1;
                // A first argument of any other type is left unchanged as the answer.
                if (((NumericValue) results).type == 11) {
                    final Function func = results.function;
                    if (indexCount < func.minArgs || indexCount > func.maxArgs) {
                        byte badtype = (indexCount < func.minArgs ? (byte) 7 : (byte) 3);
                        results.setError((short) badtype);
                    } else {
                        // top moves to the slot after the function operand before invoke. The
                        // answer read back from that slot replaces the function in the first slot.
                        evaluator.top = results.next;
                        func.invoke(evaluator, indexCount);
                        results.assign(results.next);
                    }
                }
            }
            break;
            // Unlike the collectNumbers cases above, this one does not set countFlags.
            case 321:
                evaluator.collectNumbers(evaluator.engine.sumSquaresAccumulator, argCount, base);
                break;
            // Concatenates every argument, as text, into formatBuffer. The first argument that
            // cannot become text clears all slots and leaves the switch.
            case 336: {
                final TextBuffer formatbuffer = evaluator.formatBuffer;
                formatbuffer.clear();

                for (int i = 0; i != argCount; ++i) {
                    if (!stack[base + i].toText(evaluator)) {
                        evaluator.clearErrors(argCount, base);
                        break evaluation;
                    }
                    final TextBuffer str = ((NumericValue) (stack[base + i])).text;
                    final char[] chrs = str.chars;
                    int len = str.length;
                    formatbuffer.ensureCapacity(len);
                    Obj.arraycopy(chrs, 0, formatbuffer.chars,
                            formatbuffer.length, len);
                    formatbuffer.length += len;
                }
                if (formatbuffer.length > 32767) {
                    formatbuffer.length = 32767;
                }
                stack[base].setText(formatbuffer);
            }
            break;
            // Sums over a range with criteria. The first argument is the range tested, the second
            // the criteria value, and the optional third the range summed, which defaults to the
            // first.
            case 345: {
                final Operand acondition = stack[base],
                        table = stack[base + 1],
                        udfcol = stack[base + 2];
                table.resolve(evaluator);
                // The criteria must resolve to type 1 or 2, and both ranges must be references. A
                // third range reaching past row 1073741824 or column 32768 also fails. On failure,
                // a first argument that is not already an error gets error 3.
                if ((((NumericValue) table).type != 1 &&
                        ((NumericValue) table).type != 2) ||
                        !acondition.isRange() ||
                        (argCount >= 3 &&
                                (!udfcol.isRange() ||
                                        udfcol.firstRow + (udfcol.lastRow - udfcol.firstRow + 1)
                                                > 1073741824 ||
                                        udfcol.firstCol + (udfcol.lastCol - udfcol.firstCol + 1)
                                                > 32768))) {
                    evaluator.clearErrors(argCount, base);
                    if (((NumericValue) acondition).type != 4) {
                        acondition.setError((short) 3);
                    }
                } else {
                    // Without a third argument, the sum range is a copy of the condition range, so
                    // matching cells are summed themselves.
                    if (argCount < 3) {
                        udfcol.assign(acondition);
                    }
                    // rangeIterator reads the range before the condition operand is turned into the
                    // running total, which starts at 0.
                    evaluator.rangeIterator.setRange(acondition.sheet,
                            acondition.firstRow, acondition.firstCol,
                            acondition.lastRow, acondition.lastCol);
                    evaluator.rangeIterator.empties = true;
                    ((NumericValue) acondition).type = 1;
                    ((NumericValue) acondition).value = 0.0;
                    if (evaluator.rangeIterator.first()) {
                        // The criteria are set once on the shared workspace before the loop.
                        // matches then tests each current cell against them.
                        evaluator.workspace.setCriteria(table);
                        do {
                            if (!evaluator.workspace.matches
                                    (((RangeIterator) evaluator.rangeIterator).current,
                                            evaluator.sheet.compatibilityMode)) {
                                continue;
                            }
                            // The summed cell sits at the same offset from the sum range's corner
                            // as the tested cell does from the condition range's corner. Example:
                            // a condition range from row 5 and a sum range from row 10 make tested
                            // row 6 read row 11.
                            NumericValue val2 =
                                    udfcol.sheet.getCell(udfcol.firstRow +
                                            (evaluator.rangeIterator.row - acondition.firstRow),
                                            udfcol.firstCol +
                                                    (((RangeIterator) evaluator.rangeIterator).col - acondition.firstCol));
                            // Null cells are skipped and numbers (type 1) are added. An error cell
                            // (type 4) ends the loop, and its code becomes the answer. Cells of
                            // other types are passed over.
                            if (val2 == null) {
                                continue;
                            }
                            if (val2.type == 1) {
                                ((NumericValue) acondition).value += val2.value;
                            } else
                            if (val2.type == 4) {
                                acondition.setError(val2.errorCode());
                                break;
                            }
                        } while (evaluator.rangeIterator.next());
                    }
                }
            }
            break;
            // An opcode with no case of its own gives error 8.
            default:
                stack[base].setError((short) 8);
                break;
        }
        // Each case that breaks out leaves its answer in stack[base], at whatever slot base now
        // indexes. Making that slot the top drops the argument slots above it.
        evaluator.top = evaluator.stack[base];

    }

    /**
     * Sets result to -(pv * g + payment * (g - 1) / rate), where g is (1 + rate)^periods. The
     * payment is first scaled by 1 + rate when atBeginning. Example: rate 0.1, periods 2, payment
     * -100 and pv -1000 give -(-1210 - 210) = 1420.
     */
    public static void computePayment(Operand result, double rate, double periods, double payment,
                                      Operand presentValue, boolean atBeginning) {
        try {
            // Zero rate: the answer is -(periods * payment + pv). Example: periods 3, payment -100
            // and pv -1000 give 1300.
            if (rate == 0.0) {
                double total = periods * payment;
                if (presentValue != null) {
                    total += ((NumericValue) presentValue).value;
                }
                double negated = -total;
                ((NumericValue) result).type = 1;
                ((NumericValue) result).value = negated;
                return;
            }
            double rateFactor = rate + 1.0;
            double growth = Math.pow(rateFactor, periods);
            // A null presentValue counts as 0 in the sum.
            double grownValue = presentValue != null ? ((NumericValue) presentValue).value * growth : 0.0;
            double adjustedPayment = payment;
            if (atBeginning) {
                adjustedPayment *= rateFactor;
            }
            double balance = -(grownValue + adjustedPayment * ((growth - 1.0) / rate));
            ((NumericValue) result).type = 1;
            ((NumericValue) result).value = balance;
            return;
        } catch (ArithmeticException e) {
            // An ArithmeticException from the calculation gives error 6.
            result.setError((short) 6);
            return;
        }
    }

    /**
     * Interest part of payment number period. It first gets the level payment from
     * computePresentValue. Then computePayment gives the negated balance after period - 1
     * payments, and that balance times rate is the answer. Example: rate 0.1, periods 2 and
     * presentValue 1000 give payment -576.19, so period 1 yields -100 and period 2 yields -52.38.
     */
    public static void computeInterestPayment(Operand result, double rate, double period, double periods,
                                              double presentValue, Operand future, boolean atBeginning) {
        double priorPeriods = period - 1.0;
        // period must lie between 1 and periods, and periods must be above 0. Otherwise error 6 is
        // set.
        if (!(period < 1.0) && !(periods <= 0.0) && !(period > periods)) {
            // With payments at the start of each period, the first period carries no interest, so
            // the answer is 0.
            if (atBeginning && period < 2.0) {
                ((NumericValue) result).type = 1;
                ((NumericValue) result).value = 0.0;
                return;
            }
            computePresentValue(result, rate, periods, presentValue, future, atBeginning);
            if (((NumericValue) result).type == 1) {
                // result is passed to computePayment both as output and as presentValue.
                // presentValue is therefore stored into it first, while the payment found above
                // stays in a local.
                double payment = ((NumericValue) result).value;
                ((NumericValue) result).value = presentValue;
                computePayment(result, rate, priorPeriods, payment, result, atBeginning);
                if (((NumericValue) result).type == 1) {
                    // A start-of-period balance has one less period of growth, which is why it is
                    // divided by 1 + rate before the rate is applied.
                    if (atBeginning) {
                        ((NumericValue) result).value /= rate + 1.0;
                    }
                    ((NumericValue) result).value *= rate;
                }
            }
            return;
        }
        result.setError((short) 6);
    }

    /**
     * Narrows a reference or array to one cell, one row or one column using 1-based row and column
     * indexes. An optional area number chooses among several ranges. An index of 0, or an empty
     * one on a taller or wider reference, keeps the whole extent in that direction. Example: rows
     * 10 to 14, columns 2 to 4, with row 2 and column 3 give the cell at row 11, column 4.
     */
    void applyRangeOp(FormulaEvaluator evaluator, Operand[] operands, int base, int count) {
        Operand reference = operands[base];
        int rowIndex = -1;
        int colIndex = -1;
        int area = 1;
        boolean areaGiven = false;
        // A fourth argument picks a 1-based area, and a value below 1 gives error 3. Here and
        // below, a reference that already holds an error (type 4) keeps it rather than being
        // overwritten.
        if (count == 4) {
            if (!operands[base + 3].evalIntegerOr(evaluator, 1)) {
                evaluator.clearErrors(count, base);
                return;
            }
            area = (int) ((NumericValue) operands[base + 3]).value;
            if (area < 1) {
                if (((NumericValue) reference).type != 4) {
                    reference.setError((short) 3);
                }
                evaluator.clearErrors(count, base);
                return;
            }
            areaGiven = true;
        }
        // Type 7 holds a list of ranges. The chosen one becomes a single reference, and an area
        // past the end of the list gives error 4. Every other type accepts only area 1.
        if (((NumericValue) reference).type == 7) {
            ExtRangeRef ranges = reference.ranges;
            SheetImpl sheet = ranges.sheet;
            if (area > ranges.size()) {
                if (((NumericValue) reference).type != 4) {
                    reference.setError((short) 4);
                }
                evaluator.clearErrors(count, base);
                return;
            }
            reference.setRangeRef(sheet, ranges.get(area - 1));
        } else if (area > 1) {
            if (((NumericValue) reference).type != 4) {
                reference.setError((short) 4);
            }
            evaluator.clearErrors(count, base);
            return;
        }
        boolean isArea = ((NumericValue) reference).type == 6;
        // Only a cell (type 5), an area (type 6), or an array (type 9 or 10) without an area
        // number goes on. Anything else gives error 3.
        if (((NumericValue) reference).type != 5 && ((NumericValue) reference).type != 6
                && (areaGiven || ((NumericValue) reference).type < 9 || ((NumericValue) reference).type > 10)) {
            if (((NumericValue) reference).type != 4) {
                reference.setError((short) 3);
            }
            evaluator.clearErrors(count, base);
            return;
        }
        int firstRow = 0;
        int firstCol = 0;
        ArrayConstant array = null;
        if (((NumericValue) reference).type >= 9 && ((NumericValue) reference).type <= 10) {
            reference.resolveArray();
            array = reference.array;
        }
        int lastRow;
        int lastCol;
        // Arrays use 0-based bounds taken from their size. A single cell is treated as one row by
        // one column.
        if (((NumericValue) reference).type != 5 && ((NumericValue) reference).type != 6) {
            lastRow = array.rows() - 1;
            lastCol = array.cols() - 1;
        } else {
            firstRow = reference.firstRow;
            firstCol = reference.firstCol;
            if (isArea) {
                lastRow = reference.lastRow;
                lastCol = reference.lastCol;
            } else {
                lastRow = firstRow;
                lastCol = firstCol;
            }
        }
        if (count >= 2) {
            Operand rowArg = operands[base + 1];
            // a single-row reference takes its only index argument as the column
            if (count == 2 && lastRow == firstRow) {
                // The row argument is copied into the next slot, where the column argument is
                // read, and is then marked empty (type 0) so the row defaults below. Example: a
                // reference over row 0, columns 0 to 4, with the single index 3 ends at the cell
                // in row 0, column 2.
                rowArg.next.assign(rowArg);
                ((NumericValue) rowArg).type = 0;
                ((NumericValue) rowArg).value = 0.0;
                count = 3;
            }
            if (((NumericValue) rowArg).type != 0) {
                if (!rowArg.evalInteger(evaluator)) {
                    evaluator.clearErrors(count, base);
                    return;
                }
                rowIndex = (int) ((NumericValue) rowArg).value;
                if (rowIndex < 0) {
                    reference.setError((short) 3);
                    evaluator.clearErrors(count, base);
                    return;
                }
            } else if (lastRow == firstRow) {
                // An empty row index on a single-row reference becomes 1. On a taller reference it
                // stays -1, and no row is selected.
                rowIndex = 1;
            }
            if (count >= 3) {
                Operand colArg = operands[base + 2];
                if (((NumericValue) colArg).type != 0) {
                    if (!colArg.evalInteger(evaluator)) {
                        evaluator.clearErrors(count, base);
                        return;
                    }
                    colIndex = (int) ((NumericValue) colArg).value;
                    if (colIndex < 0) {
                        reference.setError((short) 3);
                        evaluator.clearErrors(count, base);
                        return;
                    }
                    // A column index past the width gives error 4. The row index is checked
                    // against the height once both indexes are known.
                    if (colIndex > lastCol + 1 - firstCol) {
                        reference.setError((short) 4);
                        evaluator.clearErrors(count, base);
                        return;
                    }
                } else if (lastCol == firstCol) {
                    colIndex = 1;
                }
            }
            if (rowIndex > lastRow + 1 - firstRow) {
                reference.setError((short) 4);
                evaluator.clearErrors(count, base);
                return;
            }
            // Inside an array formula (flag bit 8), when code bits 0x60 equal 64, indexes of 0
            // become 1 so that a single cell is chosen.
            if (evaluator.currentCell != null && (evaluator.currentCell.formula.flags & 8) != 0
                    && ((short) this.code & 0x60) == 64) {
                if (rowIndex == 0) {
                    rowIndex = 1;
                }
                if (colIndex == 0) {
                    colIndex = 1;
                }
            }
            // For arrays, the chosen row or column is swapped into position 0 and the array is
            // truncated, so the reference's own array becomes the answer. With both indexes set,
            // the single cell is copied instead.
            if (((NumericValue) reference).type >= 9 && ((NumericValue) reference).type <= 10) {
                if (rowIndex > 0) {
                    if (colIndex > 0) {
                        reference.assignFrom(array.cell(rowIndex - 1, colIndex - 1));
                        return;
                    }
                    NumericValue[] firstCells = array.cells[0];
                    NumericValue[] selectedCells = array.cells[rowIndex - 1];
                    int col = array.cols();
                    while (col-- > 0) {
                        NumericValue swap = firstCells[col];
                        firstCells[col] = selectedCells[col];
                        selectedCells[col] = swap;
                    }
                    array.truncate(1, array.cols());
                    return;
                }
                if (colIndex > 0) {
                    int row = array.rows();
                    while (row-- > 0) {
                        NumericValue swap = array.cells[row][0];
                        array.cells[row][0] = array.cells[row][colIndex - 1];
                        array.cells[row][colIndex - 1] = swap;
                        array.truncate(array.rows(), 1);
                    }
                    return;
                }
            } else {
                // For references, sheet coordinates are offset from firstRow and firstCol. A row
                // index alone keeps that whole row of the area, and a column index alone keeps
                // that whole column.
                if (rowIndex > 0) {
                    if (colIndex > 0) {
                        reference.setCellRef(reference.sheet, firstRow + rowIndex - 1, firstCol + colIndex - 1);
                        return;
                    }
                    reference.setArea(reference.sheet, firstRow + rowIndex - 1, firstCol,
                            firstRow + rowIndex - 1, lastCol);
                    return;
                }
                if (colIndex > 0) {
                    reference.setArea(reference.sheet, firstRow, firstCol + colIndex - 1,
                            lastRow, firstCol + colIndex - 1);
                    return;
                }
            }
        }
    }

    /**
     * Uses secant iteration to find a rate at which geometricMeanAccumulator.accumulateWithFactor yields 0, starting from
     * 0.1 or the second argument. A failed evaluation, or 100 steps without acceptance, gives
     * error 6.
     */
    public void evaluateRate(FormulaEvaluator evaluator, Operand[] operands, int base, int count) {
        NumericValue result = operands[base];
        Operand guessArg = operands[base + 1];
        double guess = 0.1;
        // A second argument that converts to a number replaces the default guess of 0.1. A failed
        // conversion clears both slots.
        if (count == 2) {
            if (!guessArg.toNumber(evaluator)) {
                evaluator.clearErrors(2, base);
                return;
            }
            guess = ((NumericValue) guessArg).value;
        }
        if (evaluator.engine.geometricMeanAccumulator.accumulateWithFactor(evaluator, guess, base)) {
            double value = evaluator.engine.geometricMeanAccumulator.sum;
            // The second point is half the guess, or 0.05 when the guess is 0.
            double guess2 = guess != 0.0 ? guess * 0.5 : 0.05;
            if (evaluator.engine.geometricMeanAccumulator.accumulateWithFactor(evaluator, guess2, base)) {
                double value2 = evaluator.engine.geometricMeanAccumulator.sum;
                // After the swap, guess2 holds the point with the smaller absolute sum, and each
                // step starts from it.
                if ((value < 0.0 ? -value : value) < (value2 < 0.0 ? -value2 : value2)) {
                    double tmp = guess;
                    guess = guess2;
                    guess2 = tmp;
                    tmp = value;
                    value = value2;
                    value2 = tmp;
                }
                for (int iteration = 0; iteration < 100; iteration++) {
                    // Secant step from guess2 toward where the line through both points crosses
                    // zero. Unlike case 60, the step here is not clamped.
                    double increment = (guess - guess2) * value2 / (value2 - value);
                    guess = guess2;
                    value = value2;
                    if (!evaluator.engine.geometricMeanAccumulator.accumulateWithFactor(evaluator, guess2 += increment, base)) {
                        break;
                    }
                    value2 = evaluator.engine.geometricMeanAccumulator.sum;
                    double step;
                    // Acceptance needs a step under about 1e-16, an exact zero or an unchanged
                    // sum, and also a step under 1e-7 unless the sum is zero. Example: an
                    // unchanged sum after a step of 1e-5 passes the first test but fails the
                    // second, so iteration continues.
                    if (((step = increment < 0.0 ? -increment : increment) < 1.0000000000000001e-16
                            || value2 == 0.0 || value2 == value)
                            && (step < 1e-07 || value2 == 0.0)) {
                        result.type = 1;
                        result.value = guess2;
                        return;
                    }
                }
            }
        }
        result.setError((short) 6);
    }

    /**
     * Searches the lookup range for the lookup value and writes the matching cell of the
     * result range, or the position of the match, into result.
     */
    private static void matchLookup(FormulaEvaluator evaluator, SheetImpl lookupSheet, Operand result,
                                    Operand lookupValue, Operand lookupRange, int firstRow, int firstCol,
                                    int lastRow, int lastCol, SheetImpl resultSheet, Operand resultRange,
                                    int resultFirstRow, int resultFirstCol, int resultLastRow,
                                    int resultLastCol, short matchType, short orientation, int offset,
                                    boolean returnPosition) {
        // Types 9 and 10 hold their cells in arrayConstant and array, indexed from 0. Any other
        // lookup range is read from the sheet's row store.
        boolean arraySource = ((NumericValue) lookupRange).type >= 9 && ((NumericValue) lookupRange).type <= 10;
        // orientation 0 walks down the rows, 1 across the columns, 2 follows the longer side
        boolean byRows = orientation == 0 ? true : orientation == 1 ? false
                : !(lastCol - firstCol > lastRow - firstRow);
        // Match type 2 compares text with Obj.strMatch through two TokenCursor objects. Both are
        // taken from the engine group and released after the search.
        boolean wildcard = matchType == 2;
        boolean compatible = evaluator.sheet.compatibilityMode;
        // error stays set unless a match lands inside the sheet bounds. It is 3 in compatibility
        // mode and 7 otherwise.
        short error = (short) (compatible ? 3 : 7);
        int row = firstRow;
        int col = firstCol;
        // Match type -1 reverses each comparison, so the bisection works on data sorted in
        // descending order.
        int direction = matchType == -1 ? -1 : 1;
        TokenCursor pattern = null;
        TokenCursor candidate = null;
        if (matchType == 2) {
            pattern = ((CalcEngine) evaluator.engine).group.allocate();
            candidate = ((CalcEngine) evaluator.engine).group.allocate();
        }
        SheetRow[] rows = null;
        SheetRow sheetRow = null;
        ArrayConstant array = null;
        NumericValue[] cells = null;
        if (arraySource) {
            array = ((NumericValue) lookupRange).type == 9 ? lookupRange.arrayConstant : lookupRange.array;
            if (!byRows) {
                cells = array.row(row);
            }
        } else {
            // Sheet data comes from the row store, and lastRow is clipped to the rows that exist.
            // For a walk across columns, lastCol is clipped to the first row's cells, or set to -1
            // when that row is null so nothing is searched.
            rows = lookupSheet.rows;
            if (lastRow >= lookupSheet.count) {
                lastRow = lookupSheet.count - 1;
            }
            if (!byRows) {
                if ((sheetRow = row < lookupSheet.count ? lookupSheet.rows[row] : null) == null) {
                    lastCol = -1;
                } else if (lastCol >= sheetRow.cellCount) {
                    lastCol = sheetRow.cellCount - 1;
                }
            }
        }
        int foundRow = -1;
        int foundCol = -1;
        short valueType = (short) ((NumericValue) lookupValue).type;
        // A linear scan is used for match type 0, and for a text value in compatibility mode.
        // Bisection is used for types 1 and -1 otherwise. Wildcard search is neither, and moves
        // one cell at a time.
        boolean linearScan = matchType == 0 || valueType == 2 && compatible;
        boolean bisect = !linearScan && (matchType == -1 || matchType == 1);
        // In compatibility mode, a lookup value of type 0 or 3 is changed to type 1 on the operand
        // itself.
        if (compatible && (((NumericValue) lookupValue).type == 0 || ((NumericValue) lookupValue).type == 3)) {
            valueType = 1;
            ((NumericValue) lookupValue).type = (byte) 1;
        }
        if (firstRow <= lastRow && firstCol <= lastCol) {
            // Bisection starts at the midpoint of the span along the walk direction.
            if (bisect) {
                if (byRows) {
                    row = (firstRow + lastRow) / 2;
                } else {
                    col = (firstCol + lastCol) / 2;
                }
            }
            while (true) {
                NumericValue cell;
                if (!arraySource) {
                    if (byRows) {
                        // Rows, columns or cells that do not exist read as evaluator.blankValue.
                        if ((sheetRow = rows[row]) == null || col >= sheetRow.cellCount
                                || (cell = sheetRow.cells[col]) == null) {
                            cell = evaluator.blankValue;
                        }
                    } else if ((cell = sheetRow.cells[col]) == null) {
                        cell = evaluator.blankValue;
                    }
                } else {
                    if (byRows) {
                        cells = array.row(row);
                    }
                    cell = cells[col];
                }
                if (wildcard) {
                    if (cell.type == 2 && Obj.strMatch(pattern.reset(((NumericValue) lookupValue).text),
                            candidate.reset(cell.text))) {
                        foundRow = row;
                        foundCol = col;
                        break;
                    }
                } else {
                    short cellType = (short) cell.type;
                    if (!linearScan) {
                        // In compatibility mode, a number compared with a text cell counts as
                        // greater. A greater result against a blank cell (type 0) becomes less, so
                        // blanks push the search toward lower positions.
                        int comparison = (compatible && valueType == 1 && cellType == 2 ? 1
                                : lookupValue.compare(cell, evaluator)) * direction;
                        if (comparison > 0 && cell.type == 0) {
                            comparison = -1;
                        }
                        // At or past the cell, the cell is kept as the best match when the values
                        // are equal with matching text-ness, or greater with the same type or a
                        // number over text, and the lower bound moves above it. Otherwise the
                        // upper bound drops. Example: 10, 20, 30, 40, 50 searched for 35 visits 30
                        // (kept), then 40, and returns 30's row.
                        if (comparison >= 0) {
                            if (comparison == 0) {
                                if ((valueType == 2) == (cellType == 2)) {
                                    foundRow = row;
                                    foundCol = col;
                                }
                            } else if (valueType == cellType || valueType == 1 && cellType == 2) {
                                foundRow = row;
                                foundCol = col;
                            }
                            if (byRows) {
                                firstRow = row + 1;
                            } else {
                                firstCol = col + 1;
                            }
                        } else if (byRows) {
                            lastRow = row - 1;
                        } else {
                            lastCol = col - 1;
                        }
                        if (byRows) {
                            if (firstRow <= lastRow) {
                                row = (firstRow + lastRow) / 2;
                                continue;
                            }
                            break;
                        }
                        if (firstCol <= lastCol) {
                            col = (firstCol + lastCol) / 2;
                            continue;
                        }
                        break;
                    }
                    // The sequential scan needs the same type on both sides. In compatibility
                    // mode, text is compared with isEqualTo; otherwise compare is used.
                    if (valueType == cellType) {
                        boolean equal;
                        if (compatible && valueType == 2) {
                            equal = ((NumericValue) lookupValue).text.isEqualTo(cell.text);
                        } else {
                            if (lookupValue.compare(cell, evaluator) == 0) {
                                foundRow = row;
                                foundCol = col;
                                break;
                            }
                            equal = false;
                        }
                        if (equal) {
                            foundRow = row;
                            foundCol = col;
                            break;
                        }
                    }
                }
                // Sequential searches step forward here and stop after the last row or column.
                if (byRows ? ++row > lastRow : ++col > lastCol) {
                    break;
                }
            }
        }
        if (pattern != null) {
            ((CalcEngine) evaluator.engine).group.release(candidate);
            ((CalcEngine) evaluator.engine).group.release(pattern);
        }
        // The match gives the row of the answer for walks down rows, or the column for walks
        // across. The other coordinate is the result range's first row or column plus offset,
        // where offset -1 stands for the last one.
        if (foundRow >= 0) {
            int position;
            if (byRows) {
                if (offset < 0) {
                    offset = resultLastCol - resultFirstCol;
                }
                foundCol = resultFirstCol + offset;
                position = foundRow - resultFirstRow;
            } else {
                if (offset < 0) {
                    offset = resultLastRow - resultFirstRow;
                }
                foundRow = resultFirstRow + offset;
                position = foundCol - resultFirstCol;
            }
            // The cell must fall within columns 0 to 32767 and rows 0 to 1073741823. Only then is
            // error cleared.
            if (foundCol >= 0 && foundCol <= 32767 && foundRow >= 0 && foundRow <= 1073741823) {
                // An array result range gives a copy of the cell, and returnPosition gives the
                // 1-based position within the result range. Otherwise the answer is a cell
                // reference on resultSheet.
                if (!returnPosition && ((NumericValue) resultRange).type >= 9 && ((NumericValue) resultRange).type <= 10) {
                    result.assignFrom((((NumericValue) resultRange).type == 9 ? resultRange.arrayConstant
                            : resultRange.array).cell(foundRow, foundCol));
                } else if (returnPosition) {
                    result.setNumber(position + 1);
                } else {
                    result.setCellRef(resultSheet, foundRow, foundCol);
                }
                error = 0;
            }
        }
        if (error != 0) {
            result.setError(error);
        }
    }

    /**
     * Number of periods for a level payment to take presentValue to future: ln((a - fv) / (pv +
     * a)) / ln(1 + rate), where a = payment / rate and payment is first scaled by 1 + rate for
     * start-of-period payments. Example: rate 0.1, payment -100 and presentValue 173.5537 give a =
     * -1000 and ln(1.21) / ln(1.1) = 2.
     */
    public static void computeNper(Operand result, double rate, double payment, double presentValue,
                                   Operand future, boolean atBeginning) {
        // Zero rate: the answer is -(pv + fv) / payment, and a payment of zero as well gives error
        // 2. Example: pv 1000 with payment -250 gives 4.
        if (rate == 0.0) {
            if (payment == 0.0) {
                result.setError((short) 2);
                return;
            }
            double total = presentValue;
            if (future != null) {
                total += ((NumericValue) future).value;
            }
            double periods = -total / payment;
            ((NumericValue) result).type = 1;
            ((NumericValue) result).value = periods;
            return;
        }
        try {
            double adjustedPayment = payment;
            double rateFactor = rate + 1.0;
            if (atBeginning) {
                adjustedPayment *= rateFactor;
            }
            double annuity = adjustedPayment / rate;
            double target = annuity;
            if (future != null) {
                target -= ((NumericValue) future).value;
            }
            double periods = Math.log(target / (presentValue + annuity)) / Math.log(rateFactor);
            ((NumericValue) result).type = 1;
            ((NumericValue) result).value = periods;
            return;
        } catch (ArithmeticException e) {
            result.setError((short) 6);
            return;
        }
    }

    /**
     * The rate goes onto the engine's shared geometricSumAccumulator before the remaining arguments are
     * collected. The value collected into the second slot is then moved into the first.
     */
    public void evaluateDiscount(FormulaEvaluator evaluator, Operand[] operands, int base, int count) {
        Operand rate = operands[base];
        if (rate.toNumber(evaluator)) {
            // Example: a rate of 0.1 gives a factor of 1.1. collectNumbers then applies the
            // accumulator to the remaining count - 1 arguments.
            evaluator.engine.geometricSumAccumulator.factor = 1.0 + ((NumericValue) rate).value;
            evaluator.collectNumbers(evaluator.engine.geometricSumAccumulator, count - 1, base + 1);
            operands[base].assign(operands[base + 1]);
            return;
        }
        // A rate that does not convert to a number clears all count slots.
        evaluator.clearErrors(count, base);
    }

    /**
     * Principal part of payment number period: the level payment from computePresentValue minus
     * the interest from computeInterestPayment. An error from either call stays in result.
     * Example: rate 0.1, periods 2, presentValue 1000 and period 1 give -576.19 - (-100) =
     * -476.19.
     */
    public static void computeCumulativeDelta(Operand result, double rate, double period, double periods,
                                              double presentValue, Operand future, boolean atBeginning) {
        computeInterestPayment(result, rate, period, periods, presentValue, future, atBeginning);
        if (((NumericValue) result).type == 1) {
            double interest = ((NumericValue) result).value;
            computePresentValue(result, rate, periods, presentValue, future, atBeginning);
            if (((NumericValue) result).type == 1) {
                ((NumericValue) result).value -= interest;
            }
        }
    }

    /**
     * Computes the level payment per period that clears presentValue plus future, with future
     * discounted by (1 + rate)^periods: total * -rate / (1 - (1 + rate)^-periods), divided by 1 +
     * rate when atBeginning. Example: rate 0.1, periods 2 and presentValue 1000 give 1000 * -0.1 /
     * 0.173554 = -576.19.
     */
    public static void computePresentValue(Operand result, double rate, double periods, double presentValue,
                                           Operand future, boolean atBeginning) {
        try {
            // Zero periods gives error 2 before any division takes place.
            if (periods == 0.0) {
                result.setError((short) 2);
                return;
            }
            double total = presentValue;
            double payment;
            // A zero rate spreads the total evenly over the periods. Example: pv 1000 over 4
            // periods gives -250.
            if (rate == 0.0) {
                if (future != null) {
                    total += ((NumericValue) future).value;
                }
                payment = total / -periods;
            } else {
                double rateFactor = rate + 1.0;
                if (future != null) {
                    total += ((NumericValue) future).value / Math.pow(rateFactor, periods);
                }
                payment = total * (-rate / (1.0 - Math.pow(rateFactor, -periods)));
                if (atBeginning) {
                    payment /= rateFactor;
                }
            }
            ((NumericValue) result).type = 1;
            ((NumericValue) result).value = payment;
            return;
        } catch (ArithmeticException e) {
            result.setError((short) 6);
            return;
        }
    }

    /**
     * Sets result to -((payment * (g - 1) / rate + fv) / g), where g is (1 + rate)^periods and
     * payment is scaled by 1 + rate when atBeginning. Example: rate 0.1, periods 2 and payment
     * -100 give 210 / 1.21 = 173.55.
     */
    public static void computeLoanPrincipal(Operand result, double rate, double periods, double payment,
                                            Operand future, boolean atBeginning) {
        try {
            // Zero rate: the answer is -(periods * payment + fv), with no discounting.
            if (rate == 0.0) {
                double total = periods * payment;
                if (future != null) {
                    total += ((NumericValue) future).value;
                }
                double negated = -total;
                ((NumericValue) result).type = 1;
                ((NumericValue) result).value = negated;
                return;
            }
            double rateFactor = rate + 1.0;
            double growth = Math.pow(rateFactor, periods);
            // A growth of exactly 0 is used as a divisor below, so it gives error 2 first.
            if (growth == 0.0) {
                result.setError((short) 2);
                return;
            }
            double adjustedPayment = payment;
            if (atBeginning) {
                adjustedPayment *= rateFactor;
            }
            double total = adjustedPayment * (growth - 1.0) / rate;
            if (future != null) {
                total += ((NumericValue) future).value;
            }
            double principal = -(total / growth);
            ((NumericValue) result).type = 1;
            ((NumericValue) result).value = principal;
            return;
        } catch (ArithmeticException e) {
            result.setError((short) 6);
            return;
        }
    }

    /**
     * Declining-balance depreciation between startPeriod and endPeriod at rate factor / life, with
     * totals capped at cost - salvage. When noSwitch is false, periods from a computed switch
     * period onward are instead written off evenly. Only result.value is written, or else error 6.
     */
    public static void computeDepreciation(Operand result, double cost, double salvage, double life,
                                           double startPeriod, double endPeriod, double factor,
                                           boolean noSwitch) {
        // Error 6 is given for negative cost or salvage, a factor or life not above 0, a negative
        // start, a start after the end, or an end past life.
        if (!(cost < 0.0) && !(salvage < 0.0) && !(factor <= 0.0) && !(life <= 0.0) && !(startPeriod < 0.0)
                && !(startPeriod > endPeriod) && !(endPeriod > life)) {
            try {
                double rate = factor / life;
                double switchPeriod = 0.0;
                double lineEnd = 0.0;
                if (!noSwitch) {
                    // The first switch period is intPart(life - life / factor) + 1, or 0 when
                    // factor is at most 1. Example: life 5 and factor 2 give intPart(2.5) + 1 = 3.
                    // A switch period not before endPeriod sets noSwitch.
                    if ((switchPeriod = factor <= 1.0 ? 0.0 : MathUtil.intPart(life - life / factor) + 1.0) < endPeriod) {
                        // With salvage above 0, the switch moves one period later for each pass
                        // while rate exceeds 1 / (life - switchPeriod) * (1 - salvage / cost *
                        // growth^switchPeriod). Reaching endPeriod cancels the switch.
                        if (salvage > 0.0) {
                            double salvageRatio = salvage / cost;
                            double growth = 1.0 + factor / (life - factor);
                            for (double pow = Math.pow(growth, switchPeriod);
                                    rate > 1.0 / (life - switchPeriod) * (1.0 - salvageRatio * pow);
                                    pow *= growth) {
                                if ((switchPeriod += 1.0) >= endPeriod) {
                                    noSwitch = true;
                                    break;
                                }
                            }
                        }
                        // On a switch, the declining part ends at switchPeriod and lineEnd keeps
                        // the requested end. switchPeriod is raised to startPeriod when the span
                        // begins later.
                        if (!noSwitch) {
                            lineEnd = endPeriod;
                            endPeriod = switchPeriod;
                            if (startPeriod > switchPeriod) {
                                switchPeriod = startPeriod;
                            }
                        }
                    } else {
                        noSwitch = true;
                    }
                }
                // Depreciation up to period n is cost * (1 - (1 - rate)^n), and a fractional
                // period interpolates linearly toward the next whole one. Example: cost 1000, life
                // 5 and factor 2 give rate 0.4, so 400 by period 1 and 640 by period 2.
                double wholeEnd = MathUtil.intPart(endPeriod);
                double toEnd = cost * (1.0 - Math.pow(1.0 - rate, wholeEnd));
                if (wholeEnd != endPeriod) {
                    toEnd += (cost * (1.0 - Math.pow(1.0 - rate, wholeEnd + 1.0)) - toEnd) * (endPeriod - wholeEnd);
                }
                if (endPeriod > startPeriod) {
                    double wholeStart = MathUtil.intPart(startPeriod);
                    double toStart = cost * (1.0 - Math.pow(1.0 - rate, wholeStart));
                    if (wholeStart != startPeriod) {
                        toStart += (cost * (1.0 - Math.pow(1.0 - rate, wholeStart + 1.0)) - toStart)
                                * (wholeStart + 1.0 - startPeriod);
                    }
                    // From here cost holds cost - salvage, and both totals are capped at it.
                    // Example: cost 1000 and salvage 100 over periods 4 to 5 give 922.24, capped
                    // to 900, minus 870.4, so 29.6.
                    cost -= salvage;
                    if (toStart > cost) {
                        toStart = cost;
                    }
                    if (toEnd > cost) {
                        toEnd = cost;
                    }
                    ((NumericValue) result).value = toEnd - toStart;
                } else {
                    ((NumericValue) result).value = 0.0;
                    // An empty span answers 0, but salvage is still subtracted because the
                    // straight-line part below uses cost.
                    cost -= salvage;
                }
                if (noSwitch) {
                    return;
                }
                // The value left after the declining part, cost - toEnd, is spread evenly over the
                // periods from endPeriod to life, and the share for switchPeriod to lineEnd is
                // added when positive. Example: cost 1000, salvage 0, life 5 and factor 2 over
                // periods 0 to 5 give 784 to period 3 plus 216, so 1000.
                double straightLine = (lineEnd - switchPeriod) / (life - endPeriod) * (cost - toEnd);
                if (!(straightLine > 0.0)) {
                    return;
                }
                ((NumericValue) result).value += straightLine;
                return;
            } catch (ArithmeticException e) {
                result.setError((short) 6);
                return;
            }
        }
        result.setError((short) 6);
    }
}
