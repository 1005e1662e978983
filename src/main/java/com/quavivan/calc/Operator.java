package com.quavivan.calc;

import com.seldelor.util.TextBuffer;

/**
 * The operators of formula text, one descriptor per binary token code 3 to 20. The parser walks
 * the list from first and takes the first whole match, so a text that begins with another's text
 * comes first ("<=" and "<>" before "<"). Precedence is the parser level that reads the operator:
 * 1 binds tightest and 9 loosest, which gives the usual spreadsheet order
 * range, intersection, union, sign and percent, power, product, sum, join, comparison.
 */
public class Operator
{
    public static Operator first;

    public Operator next;
    public char[] text;
    public short code;
    public int precedence;
    public boolean isPrefix;
    public boolean isPostfix;
    /**
     * The range, intersection and union operators take and give references.
     */
    public boolean returnsReference;

    static
    {
        // Added last to first, so the list runs in the order written here.
        add(20, "%", 4, false, true, false);
        add(19, "-", 4, true, false, false);
        add(18, "+", 4, true, false, false);
        add(17, ":", 1, false, false, true);
        add(16, ",", 3, false, false, true);
        add(15, " ", 2, false, false, true);
        add(13, ">", 9, false, false, false);
        add(9, "<", 9, false, false, false);
        add(14, "<>", 9, false, false, false);
        add(12, ">=", 9, false, false, false);
        add(11, "=", 9, false, false, false);
        add(10, "<=", 9, false, false, false);
        add(8, "&", 8, false, false, false);
        add(7, "^", 5, false, false, false);
        add(6, "/", 6, false, false, false);
        add(5, "*", 6, false, false, false);
        add(4, "-", 7, false, false, false);
        add(3, "+", 7, false, false, false);
    }

    private static void add(int code, String text, int precedence, boolean isPrefix, boolean isPostfix, boolean returnsReference)
    {
        Operator op = new Operator();
        op.code = (short) code;
        op.text = text.toCharArray();
        op.precedence = precedence;
        op.isPrefix = isPrefix;
        op.isPostfix = isPostfix;
        op.returnsReference = returnsReference;
        op.next = first;
        first = op;
    }

    /**
     * The binary operator with this code; prefix codes 18 and 19 find the sign operators.
     */
    public static Operator forCode(short code)
    {
        for (Operator op = first; op != null; op = op.next)
            if (op.code == code)
                return op;
        return null;
    }

    /**
     * Prefix and postfix operators take one operand, the others two.
     */
    public int getArgCount()
    {
        return (isPrefix || isPostfix) ? 1 : 2;
    }

    /**
     * Writes the operator into the builder's buffers: a binary operator joins the top buffer onto
     * the one below it and leaves the index there, a prefix or postfix operator adds its text to
     * the top buffer. The union operator is written with the builder's list separator.
     */
    public static void appendOperator(short code, FormulaTextBuilder out)
    {
        Operator op = forCode(code);
        TextBuffer right = out.buffers[out.index];
        if (op.isPrefix)
        {
            right.insertChar(op.text[0], 0);
            return;
        }
        if (op.isPostfix)
        {
            right.appendString(new String(op.text));
            return;
        }
        TextBuffer left = out.buffers[--out.index];
        if (code == 16)
            left.appendString(String.valueOf(out.listSeparator));
        else
            left.appendString(new String(op.text));
        left.appendString(right.toString());
    }
}
