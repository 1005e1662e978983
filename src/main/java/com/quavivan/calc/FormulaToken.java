/*
 * Applies one built-in worksheet function, chosen by opcode, to the operands on a
 * FormulaEvaluator's linked operand stack, and writes the result into an existing operand node
 * instead of allocating a new one. Operands are nodes joined by prev and next. A function with no
 * arguments pushes by moving s.top to s.top.next. A function with several arguments walks s.top
 * back through prev, so the node of its first argument becomes the new top and receives the
 * result. Each operand carries a small integer type: type 4 holds an error code and type 3 holds a
 * logical 0 or 1. RATE is handled in evaluateRate, which keeps its running totals in
 * s.engine.rateParams.
 */
package com.quavivan.calc;

import com.f1j.math.MathUtil;
import com.f1j.spreadsheet.RangeIterator;
import com.f1j.spreadsheet.Sheet2;
import com.seldelor.util.NumericValue;
import com.seldelor.util.TextBuffer;
import com.seldelor.util.TokenCursor;

/**
 * An expression node that runs one function over the evaluator's stack when it is reached;
 * evaluation then goes on through its next field.
 */
public class FormulaToken extends ValueRefToken {

    /**
     * Function id taken from the Function passed in; evaluate switches on it, and an id with no
     * case reaches the default branch, which leaves the stack unchanged.
     */
    public short opcode;

    /** Creates and initializes a new FormulaToken. */
    public FormulaToken(Function func, short opRef, int index) {
        // The superclass keeps func, opRef and index; the constructor itself reads only func.id
        // from them.
        super(func, opRef, index);
        this.opcode = func.id;
    }

    /**
     * Builds a new token from the target, code and argInfo fields, so the copy reads its opcode
     * again from the id of that target function.
     */
    public Expr copy(Sheet2 adjRef) {
        return new FormulaToken(super.target, this.code, this.argInfo);
    }

    /** Evaluates the formula token and updates the top of the stack. */
    public void evaluate(FormulaEvaluator s) {
        NumericValue x;
        Operand s1;
        Operand t;
        Operand a;

        // Every case runs with this token's next node in s.expr.
        s.expr = this.next;
    evaluate_op_tokens:
        switch (opcode) {
            case 2: // FE_ISNA
            {
                // Resolves the top operand in place; the result is true only for an error whose
                // code is 7. Any other error, and every non-error value, gives false, written back
                // as logical type 3.
                a = s.top;
                a.resolve(s);
                int result = a.type == 4 && (short) (int) a.value == 7 ? 1 : 0;
                a.type = 3;
                a.value = result != 0 ? 1.0 : 0.0;
                break evaluate_op_tokens;
            }
            case 3: // FE_ISERROR
            {
                a = s.top;
                a.resolve(s);
                // Any error code counts, so an operand holding error 7 gives true here, while ISNA
                // and ISERR each test for only part of the errors.
                int result = a.type != 4 ? 0 : 1;
                a.type = 3;
                a.value = result != 0 ? 1.0 : 0.0;
                break evaluate_op_tokens;
            }
            case 10: // FE_NA
                (s.top = s.top.next).setError((short) 7); // E07: Errnum = NA
                break;

            case 15: // FE_SIN
            {
                // peekNumber hands back the top operand when it is a number; when it returns null,
                // the case leaves the stack as it stands. The four trig cases work in radians, as
                // java.lang.Math does.
                if ((x = s.peekNumber()) != null)
                    x.value = Math.sin(x.value);
                break evaluate_op_tokens;
            }
            case 16: // FE_COS
            {
                if ((x = s.peekNumber()) != null)
                    x.value = Math.cos(x.value);
                break evaluate_op_tokens;
            }
            case 17: // FE_TAN
            {
                if ((x = s.peekNumber()) != null)
                    x.value = Math.tan(x.value);
                break evaluate_op_tokens;
            }
            case 18: // FE_ARCTAN
            {
                if ((x = s.peekNumber()) != null)
                    x.value = Math.atan(x.value);
                break evaluate_op_tokens;
            }
            case 19: // FE_PI
            {
                // Pushes rather than replaces, because PI reads no operand; type 1 marks the node
                // as a number.
                x = s.top = s.top.next;
                x.type = 1;
                x.value = Math.PI;
                break evaluate_op_tokens;
            }

            case 20: // FE_SQRT
                // SQRT, EXP, LN and SGN are carried out entirely by evaluator methods that work on
                // the current top.
                s.sqrtValue();
                break;

            case 21: // FE_EXP
                s.expValue();
                break;

            case 22: // FE_LN
                s.logValue();
                break;

            case 23: // FE_LOG10
            {
                if ((x = s.peekNumber()) != null) {
                    // Zero and negative inputs get error 6. Positive ones use the natural log
                    // divided by MathUtil.LN10, so 1000 gives about 3.
                    if (x.value > 0.0)
                        x.value = Math.log(x.value) / MathUtil.LN10;
                    else
                        x.setError((short) 6);
                }
                break evaluate_op_tokens;
            }
            case 24: // FE_ABS
            {
                if ((x = s.peekNumber()) != null) {
                    // Only strict negatives are flipped; zero and positive values keep the node
                    // untouched.
                    if (x.value < 0.0)
                        x.value = -x.value;
                }
                break evaluate_op_tokens;
            }
            case 25: // FE_INT
            {
                // Rounds toward negative infinity, so 2.5 gives 2 and -2.5 gives -3.
                if ((x = s.peekNumber()) != null)
                    x.value = MathUtil.floor(x.value);
                break evaluate_op_tokens;
            }
            case 26: // FE_SGN
                s.signValue();
                break;

            case 27: // FE_ROUND
            {
                // a holds the digit count and t holds the number. Moving top to t makes t hold the
                // result. Because of the short circuit, a is not converted at all when t fails to
                // convert, and propagateError receives 2, the number of operands taken.
                a = s.top;
                t = s.top = s.top.prev;
                if (t.toNumber(s) && a.evalInteger(s))
                    ((NumericValue) t).value = MathUtil.round(((NumericValue) t).value, (int) ((NumericValue) a).value);
                else
                    s.propagateError(2);
                break evaluate_op_tokens;
            }
            case 30: // FE_REPT
            {
                int j = 0;

                a = s.top;
                t = s.top = s.top.prev;
                // The text comes first and the repeat count second; either one failing to convert
                // leaves the two-operand error handling to propagateError.
                if (!t.toText(s) || !a.toCount(s)) {
                    s.propagateError(2);
                    break evaluate_op_tokens;
                }

                j = (int) ((NumericValue) a).value;
                TextBuffer textBuffer = ((NumericValue) t).text;
                // A count of zero gives empty text rather than an error.
                if (j == 0)
                    textBuffer.clear();
                else {
                    // Final length is the text length times the count; a result above 0x7fff
                    // characters gives error 3 instead of building the text.
                    int m = textBuffer.length * j;
                    if (m > 0x7fff)
                        t.setError((short) 3);
                    else {
                        int w = textBuffer.length;
                        // A single character is copied with one fill into indexes 1 to m - 1, with
                        // no doubling needed.
                        if (w == 1)
                            textBuffer.fill(textBuffer.chars[0], 1, m - 1);
                        else {
                            textBuffer.ensureCapacity(m - w);
                            // Doubles the text until the requested length is reached
                            while ((m - w) > 0) {
                                // Copies the whole current text, or only what is still missing
                                // when that is smaller. Tracing "ab" repeated 3 times, m is 6: the
                                // first pass appends 2 characters (length 4), the second appends
                                // the last 2 (length 6), and the loop stops.
                                w = ((m - w) < w) ? (m - w) : w;

                                if (w != 0)
                                    textBuffer.appendRange(0, w);

                                w = textBuffer.length;
                            }
                        }
                    }
                }
                break evaluate_op_tokens;
            }
            case 31: // FE_MID
            {
                a = s.top;
                t = s.top = s.top.prev;
                // Three operands are taken: lc is the text, t is the 1-based start and a is the
                // character count. Top ends on lc, which receives the result.
                Operand lc = s.top = s.top.prev;
                if (!lc.toText(s) || !t.toCount(s) || !a.toCount(s)) {
                    s.propagateError(3);
                    break evaluate_op_tokens;
                }

                // The start is made 0-based, so MID("hello", 2, 3) passes 1 and 3 to keepMid. A
                // start of 0 becomes -1 and gives error 3.
                int c = (int) ((NumericValue) t).value - 1;
                int r = (int) ((NumericValue) a).value;

                if (c < 0)
                    lc.setError((short) 3);
                else
                    ((NumericValue) lc).text.keepMid(c, r);
                break evaluate_op_tokens;
            }
            case 32: // FE_LENGTH
            {
                // The text node is overwritten with its own character count as a number.
                if ((x = s.peekString()) != null)
                    x.setNumber(((TextBuffer) x.text).length);
                break evaluate_op_tokens;
            }
            case 33: // FE_VALUE
            {
                Operand l = s.top;
                // A logical argument is refused with error 3 instead of being turned into 0 or 1.
                if (l.type != 3) {
                    // In compatibility mode, text is read by the token cursor using the locale's
                    // decimal separator. Outside that mode, and for any type other than text or
                    // logical, the conversion is left to toNumber.
                    if (l.type == 2 && s.sheet.compatibilityMode) {
                        s.tokenStream.reset(l.text);
                        if (s.tokenStream.matchNumber((short) 0x30, ((CalcEngine) s.engine).group.getBasicLocaleInfo().m_ctDecimalSeparator.weight)) {
                            TokenCursor cursor = s.tokenStream;
                            // The whole text must have been consumed
                            if (cursor.pos >= cursor.limit) {
                                double val = ((TokenCursor) s.tokenStream).number;
                                l.type = 1;
                                l.value = val;
                                break evaluate_op_tokens;
                            }
                        }
                        // Reached both when no number matches and when characters remain after the
                        // number, so "12abc" gives error 3.
                        l.setError((short) 3);
                    } else
                        l.toNumber(s);
                } else
                    l.setError((short) 3);
                break evaluate_op_tokens;
            }
            case 34: // FE_TRUE
            {
                // TRUE and FALSE push a new logical node, exactly as PI pushes a number.
                x = s.top = s.top.next;
                x.type = 3;
                x.value = 1;
                break evaluate_op_tokens;
            }

            case 35: // FE_FALSE
            {
                x = s.top = s.top.next;
                x.type = 3;
                x.value = 0;
                break evaluate_op_tokens;
            }

            case 38: // FE_NOT
            {
                a = s.top;
                // An operand that does not convert is left as evalFlag left it.
                if (a.evalFlag(s, false, false)) {
                    // A zero flag becomes 1 and any other value becomes 0, so NOT(5) gives 0. The
                    // result is stored as logical type 3.
                    int a1 = ((NumericValue) a).value == 0 ? 1 : 0;
                    ((NumericValue) a).type = 3;
                    ((NumericValue) a).value = a1 != 0 ? 1 : 0;
                }
                break evaluate_op_tokens;
            }
            case 39: // FE_MOD
            {
                if ((s1 = s.popNumber()) != null) {
                    // s1 holds the dividend and its next node the divisor. A zero divisor gives
                    // error 2.
                    NumericValue a1 = s1.next;
                    if (a1.value == 0.0)
                        s1.setError((short) 2);
                    else {
                        // Java's % gives the result the sign of the dividend (-7 mod 3 is -1). The
                        // floor form used outside compatibility mode gives it the sign of the
                        // divisor: -7 - 3 * floor(-7/3) = -7 + 9 = 2.
                        if (s.sheet.compatibilityMode)
                            ((NumericValue) s1).value %= a1.value;
                        else
                            ((NumericValue) s1).value = ((NumericValue) s1).value - a1.value * MathUtil.floor(((NumericValue) s1).value / a1.value);
                    }
                }
                break evaluate_op_tokens;
            }
            case 48: // FE_TEXT
            {
                a = s.top;
                t = s.top = s.top.prev;
                // Text that reads as a number is formatted as that number. When it does not, the
                // type is set back to 2 before resolve, so the text is not kept as a conversion
                // error.
                if (t.type == 2) {
                    if (!t.toNumber(s)) {
                        t.type = 2;
                        t.resolve(s);
                    }
                } else
                    t.resolve(s);

                // The format string is converted only when the value is not an error, and the
                // three steps run in order: parse the format, format the value into
                // s.formatBuffer, then check the result is at most 0x7fff characters. A failure in
                // any step gives error 3.
                if (t.type != 4 && a.toText(s)) {
                    if (s.workBuffer.parseFormat(((CalcEngine) s.engine).group, ((NumericValue) a).text,
                            null, ((CalcEngine) s.engine).group.getBasicLocaleInfo())
                            && s.workBuffer.formatValue(((CalcEngine) s.engine).group, t, s.formatBuffer)
                            && ((TextBuffer) s.formatBuffer).length <= 0x7fff)
                        t.setText(s.formatBuffer);
                    else
                        t.setError((short) 3);
                } else
                    s.propagateError(2);
                break evaluate_op_tokens;
            }
            case 61: // FE_RATE
                evaluateRate(s);
                break;

            case 63: // FE_RAND
                s.nextRandom();
                break;

            case 65: // FE_DATE
            {
                // Operands are year (s2), month (t) and day (a); each must pass evalWhole,
                // otherwise propagateError handles all three.
                a = s.top;
                t = s.top = s.top.prev;
                Operand s2 = s.top = s.top.prev;
                if (!s2.evalWhole(s) || !t.evalWhole(s) || !a.evalWhole(s)) {
                    s.propagateError(3);
                } else {
                    // Years from 0 up to 1899 are offset by 1900, so 99 becomes 1999; negative
                    // years and years from 1900 up pass through unchanged.
                    if (((NumericValue) s2).value >= 0.0 && ((NumericValue) s2).value < 1900)
                        ((NumericValue) s2).value += 1900;
                    // setDate takes month, day, year in that order; a serial that computeSerial
                    // cannot produce gives error 6.
                    s.scratchFields.setDate((int) ((NumericValue) t).value, (int) ((NumericValue) a).value, (int) ((NumericValue) s2).value);
                    if (s.scratchFields.computeSerial()) {
                        double result = s.scratchFields.serial;
                        ((NumericValue) s2).type = 1;
                        ((NumericValue) s2).value = (double) result;
                    } else {
                        s2.setError((short) 6); // E06: Errnum = NUM
                    }
                }
                break evaluate_op_tokens;
            }
            case 66: // FE_TIME
            {
                // Operands are hour (s2x), minute (s1x) and second (s0); the hour node receives
                // the result. When evalArgs fails, the case stops without writing anything.
                NumericValue s0 = s.top;
                NumericValue s1x = s.top = s.top.prev;
                NumericValue s2x = s.top = s.top.prev;
                if (!s.evalArgs(3))
                    break evaluate_op_tokens;
                if (s2x.value >= 0.0 && s1x.value >= 0.0 && s0.value >= 0.0) {
                    // Total seconds as a fraction of a day: 12, 30, 0 gives 45000 / 86400, about
                    // 0.5208.
                    s2x.value = (((s2x.value * 60) + s1x.value) * 60 + s0.value) / 86400.0;
                    if (s2x.value >= 0.0 && s2x.value < 2.958466E6) {
                        // If the time is greater than a day we discard the date
                        if (s2x.value >= 1.0)
                            s2x.value -= Math.floor(s2x.value);
                        break evaluate_op_tokens;
                    }
                }
                s2x.setError((short) 6); // E06: Errnum = NUM
                break evaluate_op_tokens;
            }
            case 67: // FE_DAY
            {
                NumericValue me;
                if ((me = s.peekNumber()) != null) {
                    // setSerialDate splits the serial into scratchFields. When it cannot, the node
                    // gets error 6; otherwise DAY, MONTH and YEAR each read one field of the same
                    // split.
                    if (s.scratchFields.setSerialDate((double) me.value, 0)) {
                        me.setNumber(s.scratchFields.day);
                    } else {
                        me.setError((short) 6); // E06: Errnum = NUM
                    }
                }
                break evaluate_op_tokens;
            }
            case 68: // FE_MONTH
            {
                NumericValue me;
                if ((me = s.peekNumber()) != null) {
                    if (s.scratchFields.setSerialDate((double) me.value, 0)) {
                        me.setNumber(s.scratchFields.month);
                    } else {
                        me.setError((short) 6); // E06: Errnum = NUM
                    }
                }
                break evaluate_op_tokens;
            }
            case 69: // FE_YEAR
            {
                NumericValue me;
                if ((me = s.peekNumber()) != null) {
                    if (s.scratchFields.setSerialDate((double) me.value, 0)) {
                        me.setNumber(s.scratchFields.year);
                    } else {
                        me.setError((short) 6); // E06: Errnum = NUM
                    }
                }
                break evaluate_op_tokens;
            }
            case 71: // FE_HOUR
            {
                NumericValue me;
                if ((me = s.peekNumber()) != null) {
                    // HOUR, MINUTE and SECOND follow the date pattern but split with
                    // setSerialTime.
                    if (s.scratchFields.setSerialTime((double) me.value, 0)) {
                        me.setNumber(s.scratchFields.hour);
                    } else {
                        me.setError((short) 6); // E06: Errnum = NUM
                    }
                }
                break evaluate_op_tokens;
            }
            case 72: // FE_MINUTE
            {
                NumericValue me;
                if ((me = s.peekNumber()) != null) {
                    if (s.scratchFields.setSerialTime((double) me.value, 0)) {
                        me.setNumber(s.scratchFields.minute);
                    } else {
                        me.setError((short) 6); // E06: Errnum = NUM
                    }
                }
                break evaluate_op_tokens;
            }
            case 73: // FE_SECOND
            {
                NumericValue me;
                if ((me = s.peekNumber()) != null) {
                    if (s.scratchFields.setSerialTime((double) me.value, 0)) {
                        me.setNumber(s.scratchFields.second);
                    } else {
                        me.setError((short) 6); // E06: Errnum = NUM
                    }
                }
                break evaluate_op_tokens;
            }
            case 74: // FE_NOW
            {
                double w = 0.0;
                // NOW pushes the value returned by getCalcValue; TODAY, further on, pushes
                // getCachedValue instead.
                x = s.top = s.top.next;
                w = s.getCalcValue();
                x.type = 1;
                x.value = w;
                break evaluate_op_tokens;
            }
            case 76: // FE_ROWS
            {
                a = s.top;

                // Type 5 counts as one row. A range (type 6) counts lastRow - firstRow + 1, so
                // rows 3 to 7 give 5. Text is an error 3.
                if (a.type == 5)
                    a.setNumber(1);
                else if (a.type == 6) { // RANGE
                    int width = a.lastRow - a.firstRow + 1;
                    a.setNumber(width);
                } else if (a.type >= 9 && a.type <= 10) {
                    // Type 9 holds its rows in arrayConstant and type 10 in array.
                    a.setNumber((a.type == 9 ? a.arrayConstant : a.array).rows());
                } else if (a.type == 2)
                    a.setError((short) 3);
                else {
                    // Any other value is resolved: a non-error counts as one row, and an error is
                    // left in place as the result.
                    a.resolve(s);
                    if (a.type != 4)
                        a.setNumber(1);
                }
                break evaluate_op_tokens;
            }
            case 77: // FE_COLS
            {
                a = s.top;

                // Same branch order as ROWS, measured by columns: columns 2 to 4 give 3.
                if (a.type == 5)
                    a.setNumber(1);
                else if (a.type == 6) { // RANGE
                    int width = a.lastCol - a.firstCol + 1;
                    a.setNumber(width);
                } else if (a.type >= 9 && a.type <= 10) {
                    a.setNumber((a.type == 9 ? a.arrayConstant : a.array).cols());
                } else if (a.type == 2)
                    a.setError((short) 3);
                else {
                    a.resolve(s);
                    if (a.type != 4)
                        a.setNumber(1);
                }
                break evaluate_op_tokens;
            }
            case 86: // FE_TYPE
            {
                a = s.top;
                // Starts at 16, the code kept for types 7 and 8 and for any resolved type not
                // matched below, including errors. Arrays and ranges give 64 and type 11 gives 8;
                // neither is resolved first.
                int type = 16;
                if ((a.type >= 9 && a.type <= 10) || a.type == 6) {
                    type = 64; // 0x0040
                } else if (a.type == 7 || a.type == 8) {
                    type = 16;
                } else if (a.type == 11) {
                    type = 8; // 0x0008
                } else {
                    a.resolve(s);
                    // Blank (type 0) reports the same code as a number.
                    if (a.type == 1 || a.type == 0)
                        type = 1; // NUMERIC
                    else if (a.type == 2)
                        type = 2; // TEXT
                    else if (a.type == 3)
                        type = 4; // LOGICAL
                }
                a.setNumber(type);
                break evaluate_op_tokens;
            }
            case 97: // FE_ATAN2
            {
                // popNumber leaves s1 as the first argument and its next node as the second.
                // Math.atan2 receives the second argument as y and the first as x, so (1, 1) gives
                // pi/4.
                s1 = s.popNumber();
                if (s1 != null) {
                    NumericValue a1 = s1.next;
                    // Both coordinates zero has no angle and gives error 2.
                    if (((NumericValue) s1).value == 0.0 && a1.value == 0.0)
                        s1.setError((short) 2);
                    else {
                        ((NumericValue) s1).value = Math.atan2(a1.value, ((NumericValue) s1).value);
                    }
                }
                break evaluate_op_tokens;
            }
            case 98: // FE_ASIN
            {
                if ((x = s.peekNumber()) != null) {
                    // Inputs outside -1 to 1 have no real arcsine or arccosine and give error 6.
                    if (x.value < -1 || x.value > 1)
                        x.setError((short) 6); // E06: Err = NUM
                    else
                        x.value = Math.asin(x.value);
                }
                break evaluate_op_tokens;
            }
            case 99: // FE_ACOS
            {
                if ((x = s.peekNumber()) != null) {
                    if (x.value < -1 || x.value > 1)
                        x.setError((short) 6); // E06: Err = NUM
                    else
                        x.value = Math.acos(x.value);
                }
                break evaluate_op_tokens;
            }
            case 105: // FE_ISREF
            {
                x = s.top;
                // Checked before any resolve, so the reference itself is tested and not the value
                // it points at.
                int result = (x.type == 5 || x.type == 6) ? 1 : 0;
                x.type = 3;
                x.value = result != 0 ? 1 : 0;
                break evaluate_op_tokens;
            }
            case 111: // FE_CHAR
            {
                if ((x = s.peekNumber()) != null) {
                    // The cast truncates, so 65.9 becomes 65. Codes below 1 or above 0xffff give
                    // error 3.
                    int c = (int) x.value;
                    if (c < 1 || c > 0xffff) {
                        x.setError((short) 3);
                    } else
                        x.setChar((char) c);
                }
                break evaluate_op_tokens;
            }
            case 112: // FE_LOWER
            {
                // LOWER, UPPER, PROPER, TRIM and CLEAN change the top's text in place; a null from
                // peekString leaves the stack alone.
                if ((x = s.peekString()) != null)
                    x.text.toLowerCase();
                break evaluate_op_tokens;
            }
            case 113: // FE_UPPER
            {
                if ((x = s.peekString()) != null)
                    x.text.toUpperCase();
                break evaluate_op_tokens;
            }
            case 114: // FE_PROPER
            {
                if ((x = s.peekString()) != null)
                    x.text.toProperCase();
                break evaluate_op_tokens;
            }
            case 117: // FE_EXACT
            {
                // Compares the text of the first argument with that of its next node and
                // overwrites the first with a logical 0 or 1.
                if ((s1 = s.popString()) != null) {
                    boolean result = ((NumericValue) s1).text.isEqualTo(((NumericValue) s1.next).text);
                    ((NumericValue) s1).type = 3;
                    ((NumericValue) s1).value = result ? 1 : 0;
                }
                break evaluate_op_tokens;
            }
            case 118: // FE_TRIM
            {
                if ((x = s.peekString()) != null)
                    x.text.trim();
                break evaluate_op_tokens;
            }
            case 119: // FE_REPLACE
            {
                // Four operands are taken: s3 is the old text, s2 the 1-based start, t the count
                // and a the new text. The result lands in s3, the new top.
                a = s.top;
                t = s.top = s.top.prev;
                Operand s2 = s.top = s.top.prev;
                Operand s3 = s.top = s.top.prev;
                if (!s3.toText(s) || !s2.toCount(s) || !t.toCount(s) || !a.toText(s)) {
                    s.propagateError(4);
                    break evaluate_op_tokens;
                }

                int v = (int) ((NumericValue) s2).value;
                int m = (int) ((NumericValue) t).value;
                // A start of 0 gives error 3. Otherwise the whole of a's characters go in at
                // 0-based start v - 1 over m characters, so start 2 and count 3 pass 1 and 3.
                if (v == 0)
                    s3.setError((short) 3);
                else
                    ((NumericValue) s3).text.replace(((NumericValue) a).text.chars, 0, ((NumericValue) a).text.length, v - 1, m);
                break evaluate_op_tokens;
            }
            case 121: // FE_CODE
            {
                if ((x = s.peekString()) != null) {
                    char c = 0;

                    TextBuffer a1 = x.text;
                    // Empty text leaves c at '\0', so it gives error 3, as does text whose first
                    // character is '\0'. "A" gives 65.
                    if (a1.length > 0)
                        c = a1.chars[0];
                    if (c == '\0')
                        x.setError((short) 3); // E03: Err = VALUE
                    else
                        x.setNumber(c);
                }
                break evaluate_op_tokens;
            }
            case 126: // FE_ISERR
            {
                Operand a1 = s.top;
                a1.resolve(s);
                // True for every error except code 7, the reverse of the ISNA test on the error
                // cases.
                int result = !(a1.type == 4 && a1.errorCode() != 7) ? 0 : 1;
                a1.type = 3;
                a1.value = result != 0 ? 1 : 0;
                break evaluate_op_tokens;
            }
            case 127: // FE_ISTEXT
            {
                Operand a1 = s.top;
                a1.resolve(s);
                int result = a1.type == 2 ? 1 : 0;
                a1.type = 3;
                a1.value = result != 0 ? 1 : 0;
                break evaluate_op_tokens;
            }
            case 128: // ISNUMBER
            {
                Operand a1 = s.top;
                a1.resolve(s);
                // Only type 1 counts, so a logical or blank value gives false.
                int result = a1.type == 1 ? 1 : 0;
                a1.type = 3;
                a1.value = result != 0 ? 1 : 0;
                break evaluate_op_tokens;
            }
            case 129: // FE_ISBLANK
            {
                Operand a1 = s.top;
                a1.resolve(s);
                // True only when the resolved type is 0.
                int result = a1.type == 0 ? 1 : 0;
                a1.type = 3;
                a1.value = result != 0 ? 1 : 0;
                break evaluate_op_tokens;
            }
            case 130: // FE_T
            {
                Operand a1 = s.top;
                // A range is reduced to the value of its first cell
                if (a1.type == 6 && a1.sheet != null) {
                    a1.sheet.getCellValue(a1.firstRow, a1.firstCol, a1);
                }
                a1.resolve(s);
                // Text and errors pass through unchanged; every other type becomes empty text.
                if (a1.type != 2 && a1.type != 4) {
                    a1.setText("");
                }
                break evaluate_op_tokens;
            }
            case 131: // FE_N
            {
                Operand a1 = s.top;
                // A range is reduced to the value of its first cell
                if (a1.type == 6 && a1.sheet != null) {
                    a1.sheet.getCellValue(a1.firstRow, a1.firstCol, a1);
                }
                a1.resolve(s);
                // Numbers and errors stay as they are, logicals are converted by toNumber, and
                // anything else, text included, becomes 0.
                if (a1.type == 1) {
                } else if (a1.type == 3) {
                    a1.toNumber(s);
                } else if (a1.type == 4) {
                } else {
                    a1.setNumber(0);
                }
                break evaluate_op_tokens;
            }
            case 140: // FE_DATEVALUE
            {
                a = s.top;
                a.resolve(s);
                // In compatibility mode a number passes unchanged and a logical keeps its 0 or 1
                // but is retyped as a number. Every other case must be text, parsed through the
                // shared tokenStream.
                if (s.sheet.compatibilityMode && (a.type == 1 || a.type == 3)) {
                    if (a.type == 3) {
                        double tmp;
                        tmp = a.value;
                        a.type = 1;
                        a.value = tmp;
                    }
                } else {
                    if ((x = s.peekString()) == null)
                        break evaluate_op_tokens;

                    s.tokenStream.reset(x.text);
                    // A parse failure gives error 3. On success, the serial computed from the
                    // parsed fields becomes the number.
                    if (s.scratchFields.parseFrom(((CalcEngine) s.engine).group, s.tokenStream, null)) {
                        s.scratchFields.computeSerial();
                        double result = s.scratchFields.serial;
                        x.type = 1;
                        x.value = (double) result;
                    } else {
                        x.setError((short) 3);
                    }
                }
                break evaluate_op_tokens;
            }
            case 141: // FE_TIMEVALUE
            {
                a = s.top;
                a.resolve(s);
                // Same branches as DATEVALUE, except that the parsed fields are turned into a time
                // serial through setSerialFromTime.
                if (s.sheet.compatibilityMode && (a.type == 1 || a.type == 3)) {
                    if (a.type == 3) {
                        double tmp;
                        tmp = a.value;
                        a.type = 1;
                        a.value = tmp;
                    }
                } else {
                    if ((x = s.peekString()) == null)
                        break evaluate_op_tokens;

                    s.tokenStream.reset(x.text);
                    if (s.scratchFields.parseFrom(((CalcEngine) s.engine).group, s.tokenStream, null)) {
                        s.scratchFields.setSerialFromTime(true);
                        double result = s.scratchFields.serial;
                        x.type = 1;
                        x.value = (double) result;
                    } else {
                        x.setError((short) 3);
                    }
                }
                break evaluate_op_tokens;
            }
            case 142: // FE_SLN
            {
                // Operands are cost (n2), salvage (n1) and life (n0). A life of zero gives error
                // 2; otherwise 1000, 100 and 9 give (1000 - 100) / 9 = 100 for each period.
                NumericValue n0 = s.top;
                NumericValue n1 = s.top = s.top.prev;
                NumericValue n2 = s.top = s.top.prev;
                if (s.evalArgs(3)) {
                    if (n0.value == 0.0)
                        n2.setError((short) 2);
                    else
                        n2.value = (n2.value - n1.value) / n0.value;
                }
                break evaluate_op_tokens;
            }
            case 143: // FE_SYD
            {
                // Operands are cost (n3), salvage (n2), life (n1) and period (n0).
                NumericValue n0 = s.top;
                NumericValue n1 = s.top = s.top.prev;
                NumericValue n2 = s.top = s.top.prev;
                NumericValue n3 = s.top = s.top.prev;
                if (s.evalArgs(4)) {
                    // Period and life must both be positive, the period may not exceed the life,
                    // and salvage may not be negative; any breach gives error 6.
                    if (n0.value <= 0 || n1.value <= 0 || n0.value > n1.value || (n2.value < 0)) {
                        n3.setError((short) 6); // Err = NUM
                    } else {
                        // Cost 1000, salvage 100, life 5 and period 1 give 900 * 5 / 15 = 300.
                        n3.value = ((n3.value - n2.value) * (n1.value - n0.value + 1)) / ((n1.value * (n1.value + 1)) / 2);
                    }
                } else
                    s.propagateError(4);
                break evaluate_op_tokens;
            }
            case 162: // FE_CLEAN
            {
                if ((x = s.peekString()) != null)
                    x.text.clean();
                break evaluate_op_tokens;
            }
            case 184: // FE_FACT
            {
                if ((x = s.peekNumber()) != null) {
                    // The value is truncated to an int, and only 0 to 170 is accepted, since 171!
                    // is beyond the range of a double.
                    int v = (int) x.value;
                    if (v < 0 || v > 170) {
                        x.setError((short) 6); // E06: Err = NUM
                    } else {
                        // Up to 100 the table gives the value directly. Above that, the loop
                        // multiplies v down to 101 and ends with j at 100, so 103 gives 103 * 102
                        // * 101 * factorials[100].
                        if (v < 101)
                            x.value = DistributionFuncs.factorials[v];
                        else {
                            int j;
                            double d = 1;
                            for (j = v; j >= 101; j--)
                                d *= j;
                            x.value = d * DistributionFuncs.factorials[j];
                        }
                    }
                }
                break evaluate_op_tokens;
            }
            case 190: // FE_ISNONTEXT
            {
                a = s.top;
                a.resolve(s);
                // Any type other than text gives true, errors and blanks included.
                int result = a.type == 2 ? 0 : 1;
                a.type = 3;
                a.value = result != 0 ? 1 : 0;
                break evaluate_op_tokens;
            }
            case 198: // FE_ISLOGICAL
            {
                a = s.top;
                a.resolve(s);
                int result = a.type == 3 ? 1 : 0;
                a.type = 3;
                a.value = result != 0 ? 1 : 0;
                break evaluate_op_tokens;
            }
            case 212: // FE_ROUNDUP
            case 213: // FE_ROUNDDOWN
            {
                a = s.top;
                t = s.top = s.top.prev;
                // ROUNDUP and ROUNDDOWN share one path and differ only in the flag opcode == 212
                // passed to roundUpDown.
                if (!t.toNumber(s) || !a.evalInteger(s))
                    s.propagateError(2);
                else
                    ((NumericValue) t).value = MathUtil.roundUpDown(((NumericValue) t).value,
                            (int) ((NumericValue) a).value, opcode == 212);
                break evaluate_op_tokens;
            }
            case 221: // FE_TODAY
            {
                x = s.top = s.top.next;
                double w = 0.0;
                w = s.getCachedValue();
                x.type = 1;
                x.value = (double) w;
                break evaluate_op_tokens;
            }
            case 229: // FE_SINH
            {
                if ((x = s.peekNumber()) == null)
                    break evaluate_op_tokens;

                try {
                    // sinh(x) = (e^x - e^-x) / 2; cosh below uses the sum of the same two
                    // exponentials.
                    x.value = (0.5 * (Math.exp(x.value) - Math.exp(-x.value)));
                } catch (java.lang.ArithmeticException e2) {
                    x.setError((short) 6); // E06: Err = NUM
                }
                break evaluate_op_tokens;
            }
            case 230: // FE_COSH
            {
                if ((x = s.peekNumber()) == null)
                    break evaluate_op_tokens;

                try {
                    x.value = (0.5 * (Math.exp(x.value) + Math.exp(-x.value)));
                } catch (java.lang.ArithmeticException e2) {
                    x.setError((short) 6); // E06: Err = NUM
                }
                break evaluate_op_tokens;
            }
            case 231: // FE_TANH
            {
                if ((x = s.peekNumber()) == null)
                    break evaluate_op_tokens;
                // Zero keeps its value, since tanh(0) is 0.
                if (x.value == 0.0)
                    break evaluate_op_tokens;

                // Past 100 in either direction, tanh is already 1 or -1 in double precision.
                // Clamping also avoids exp overflowing to infinity, which from about 710 up would
                // make the quotient infinity / infinity, that is NaN.
                if (x.value < -100.0)
                    x.value = -1.0;
                else if (x.value > 100.0)
                    x.value = 1.0;
                else {
                    try {
                        double expVal = Math.exp(x.value);
                        double expMinusVal = Math.exp(-x.value);

                        x.value = (expVal - expMinusVal) * 0.5 / ((expVal + expMinusVal) * 0.5);
                    } catch (java.lang.ArithmeticException e2) {
                        x.setError((short) 6); // E06: Err = NUM
                    }
                }
                break evaluate_op_tokens;
            }
            case 232: // FE_ASINH
            {
                if ((x = s.peekNumber()) == null)
                    break evaluate_op_tokens;

                try {
                    // asinh(x) = ln(x + sqrt(x * x + 1)); the square root is defined for every
                    // finite x.
                    x.value = Math.log(x.value + Math.sqrt(x.value * x.value + 1.0));
                } catch (java.lang.ArithmeticException e2) {
                    x.setError((short) 6); // E06: Err = NUM
                }
                break evaluate_op_tokens;
            }
            case 233: // FE_ACOSH
            {
                if ((x = s.peekNumber()) == null)
                    break evaluate_op_tokens;

                // acosh is undefined below 1, so those values give error 6 before the log is
                // taken.
                if (x.value < 1.0)
                    x.setError((short) 6);
                else try {
                    x.value = (Math.log(x.value + Math.sqrt(x.value * x.value - 1.0)));
                } catch (java.lang.ArithmeticException e2) {
                    x.setError((short) 6); // E06: Err = NUM
                }
                break evaluate_op_tokens;
            }
            case 234: // FE_ATANH
            {
                if ((x = s.peekNumber()) == null)
                    break evaluate_op_tokens;

                // Values of 1 or more, -1 or less, and NaN, give error 6 (NUM).
                if (!(x.value < 1.0 && x.value > -1.0))
                    x.setError((short) 6); // E06: Err = NUM
                else {
                    try {
                        // atanh(0.5) = 0.5 * ln(1.5 / 0.5) = 0.5 * ln 3, about 0.549.
                        x.value = (0.5 * Math.log((1.0 + x.value) / (1.0 - x.value)));
                    } catch (java.lang.ArithmeticException e2) {
                        x.setError((short) 6); // E06: Err = NUM
                    }
                }
                break evaluate_op_tokens;
            }
            case 261: // FE_ERRORTYPE
            {
                a = s.top;
                a.resolve(s);
                // An error becomes its own code as a number; any non-error value becomes error 7.
                if (a.type == 4)
                    a.setNumber(a.errorCode());
                else
                    a.setError((short) 0x0007);
                break evaluate_op_tokens;
            }
            case 279: // FE_EVEN
            {
                if ((x = s.peekNumber()) == null)
                    break evaluate_op_tokens;
                // Rounds away from zero to an even number by halving, rounding outward and
                // doubling: 3 gives ceil(1.5) * 2 = 4, -3 gives floor(-1.5) * 2 = -4, and 4 stays
                // 4.
                double tmp = x.value * 0.5;
                double tmpTmp = tmp < 0.0 ? MathUtil.floor(tmp) : MathUtil.ceil(tmp);

                x.value = tmpTmp * 2.0;
                break evaluate_op_tokens;
            }
            case 285: // FE_FLOOR
            {
                Operand s1x = s.popNumber();
                if (s1x != null) {
                    NumericValue s2x = s1x.next;
                    // The number (s1x) and significance (s2x) must not differ in sign, or the
                    // result is error 6.
                    if ((s1x.value * s2x.value) < 0.0)
                        s1x.setError((short) 0x0006); // E06: Err = NUM
                    else {
                        // A zero significance keeps a zero number as 0 and gives error 2 for any
                        // other number. Otherwise 7 and 2 give 2 * floor(3.5) = 6, and -7 and -2
                        // give -2 * 3 = -6.
                        if (s2x.value == 0.0) {
                            if (s1x.value == 0.0)
                            {
                            } else
                                s1x.setError((short) 2);
                        } else
                            s1x.value = (double) ((double) s2x.value * MathUtil.floor(s1x.value / s2x.value));
                    }
                }
                break evaluate_op_tokens;
            }
            case 288: // FE_CEILING
            {
                s1 = s.popNumber();
                if (s1 != null) {
                    double ss1 = s1.value;
                    double ss2 = ((NumericValue) s1.next).value;

                    if ((ss1 * ss2) < 0.0)
                        s1.setError((short) 0x0006); // E06: Err = NUM
                    else {
                        // Unlike FLOOR, a zero significance returns 0 whatever the number.
                        // Otherwise 7 and 2 give 2 * ceil(3.5) = 8.
                        if (ss2 == 0.0) {
                            s1.setNumber(0);
                            break evaluate_op_tokens;
                        }
                        ss1 = (double) (ss2 * (double) MathUtil.ceil(ss1 /
                                ss2));
                        s1.value = ss1;
                    }
                }
                break evaluate_op_tokens;
            }
            case 298: // FE_ODD
            {
                if ((x = s.peekNumber()) == null)
                    break evaluate_op_tokens;

                // Works on the magnitude through signedHalf: 2 gives ceil(1 - 0.5) = 1, and (1 +
                // 0.5) / 0.5 = 3. 3 also gives 3, -2 gives -3, and 0 gives ceil(-0.5) = 0, which
                // becomes 1.
                double signedHalf = x.value < 0 ? -0.5 : 0.5;
                double tmp = MathUtil.ceil((x.value * signedHalf) - 0.5);

                x.value = (tmp + 0.5) / signedHalf;
                break evaluate_op_tokens;
            }
            case 346: // FE_COUNTIF
            {
                // The criterion is at the top and the range just below it. Top moves to the range
                // node, which receives the count.
                s1 = s.top;
                Operand a1 = s.top = s.top.prev;
                s1.resolve(s);
                // The criterion must resolve to a number or text, and the second operand must be a
                // range; otherwise setErrorAt is called with 2 and error code 3.
                if ((s1.type == 1 || s1.type == 2) && a1.isRange()) {
                    s.rangeIterator.setRange(a1.sheet, a1.firstRow, a1.firstCol, a1.lastRow, a1.lastCol);
                    // Empty cells are visited as well, so a criterion can match blanks.
                    s.rangeIterator.empties = true;
                    int st = 0;
                    if (s.rangeIterator.first()) {
                        // The criterion is set once, only when the range yields at least one cell;
                        // with no cells the count stays 0.
                        s.workspace.setCriteria(s1);
                        do {
                            if (s.workspace.matches(((RangeIterator) s.rangeIterator).current, s.sheet.compatibilityMode))
                                st++;
                        } while (s.rangeIterator.next());
                    }

                    a1.setNumber(st);
                } else {
                    s.setErrorAt(2, (short) 0x03);
                }
                break;
            }
            default:
                break;
        }
    }

    /** Evaluates the RATE function. */
    public void evaluateRate(FormulaEvaluator s) {
        // t0 and t1 are the last two operands and t2 the first, whose node ends as top and
        // receives the rate. t2 must not already be an error, and t1 and t0 must convert to
        // numbers; a failure hands all three to propagateError.
        Operand t0 = s.top;
        Operand t1 = s.top = s.top.prev;
        Operand t2 = s.top = s.top.prev;

        if (t2.type != 4 && t1.toNumber(s)
                && t0.toNumber(s)) {
            // Each input is stored plus 1, so an input of 0 gives a factor of 1.0.
            s.engine.rateParams.initialScale = 1.0 + t1.value;
            s.engine.rateParams.decayRate = 1.0 + t0.value;
            // collectNumbers fills count and the positive and negative sums in rateParams from the
            // operands that t2.index refers to.
            s.collectNumbers(s.engine.rateParams, 1, t2.index);

            // t2 is tested for an error again because collectNumbers has read its args in between.
            if (t2.type != 4) {
                // A zero negativeSum or positiveSum gives error 2 and skips the power.
                if (s.engine.rateParams.negativeSum == 0.0 || s.engine.rateParams.positiveSum == 0.0) {
                    t2.setError((short) 2);
                } else {
                    try {
                        // rate = (positiveSum * decayRate^count / (negativeSum * initialScale))^(1
                        // / (count - 1)) - 1. With positiveSum 121, negativeSum 100, both inputs 0
                        // and count 3, that is 1.21^0.5 - 1 = 0.1.
                        double d = Math.pow(s.engine.rateParams.positiveSum * Math.pow(s.engine.rateParams.decayRate, s.engine.rateParams.count)
                                / (s.engine.rateParams.negativeSum * s.engine.rateParams.initialScale), 1.0 / (s.engine.rateParams.count - 1L)) - 1.0;

                        t2.type = 1;
                        t2.value = d;
                    } catch (java.lang.ArithmeticException e) {
                        t2.setError((short) 3);
                    }
                }
            }
        } else
            s.propagateError(3);
    }
}
