package com.quavivan.calc;

import com.f1j.spreadsheet.Sheet2;

/**
 * One node of a formula, kept in a list in postfix order. A plain Expr is an operator (codes 3 to
 * 20) or a missing argument (code 22); the subclasses are the operands, functions and branches.
 * code is the binary token code, with the class bits 0x20 (reference), 0x40 (value) or 0x60
 * (array) for operands. The low 5 bits of argInfo count the parentheses around the node's text,
 * and bits 5 and 6 hold its value class.
 */
public class Expr {
    public short code;
    public int argInfo;
    public Expr next;

    public Expr (short code, int argInfo) {
        this.code= code;
        this.argInfo= argInfo;
    }

    public Expr copy (Sheet2 targetSheet) {
        return  new Expr(code, argInfo);
    }

    /**
     * Equal nodes have the same class, code and argInfo, so formulas that differ only in
     * parentheses are kept apart.
     */
    public boolean sameAs (Expr t) {
        return  (t.getClass() == getClass()) && (t.code == code) && (t.argInfo == argInfo);
    }

    public void hashInto (FormulaRef state) {
        state.hash= state.hash * 43 + code;
    }

    /**
     * Runs the operator on the top operands. Comparisons take the left operand from below the
     * right one: code 9 is left &lt; right.
     */
    public void evaluate (FormulaEvaluator val) throws InterruptedException {
        val.expr= next;
        switch (code) {
        case 3:
            val.addTop();
            break;
        case 4:
            val.subtract();
            break;
        case 5:
            val.multiply();
            break;
        case 6:
            val.divide();
            break;
        case 7:
            val.power();
            break;
        case 8:
            val.appendString();
            break;
        case 9:
            val.compareLess();
            break;
        case 10:
            val.compareLessEq();
            break;
        case 11:
            val.compareEqual();
            break;
        case 12:
            val.compareGreaterEqual();
            break;
        case 13:
            val.compareGreater();
            break;
        case 14:
            val.compareNotEqual();
            break;
        case 15:
            val.compareRanges();
            break;
        case 16:
            val.matchIndexed();
            break;
        case 17:
            val.compareRangeValues();
            break;
        case 19:
            val.negateValue();
            break;
        case 20:
            val.toPercent();
            break;
        case 22:
            // a missing argument is an empty operand
            Operand blank=  val.top= val.top.next;
            blank.type= 0;
            blank.value= 0.0;
            break;
        default:
            // unary plus leaves its operand as it is
            break;
        }
    }

    /**
     * The dependency pass skips nodes that are not references.
     */
    public void checkDependencies (FormulaEvaluator val) throws InterruptedException {
        val.subExpr= next;
    }

    /**
     * Joins the operand texts with the operator's text: a binary operator merges the top buffer
     * into the one below it, and a unary one changes the top buffer alone.
     */
    public void appendTo (FormulaTextBuilder out) {
        if (code == 22) {
            // a missing argument is an empty text
            out.buffers[++out.index].clear();
            return;
        }
        Operator.appendOperator(code, out);
    }

    public void writeBiff (FormulaBuffer with) {
        with.writeOctet(code);
    }

    public int parenCount () {
        return  argInfo & 31;
    }

    public void setArgCount (int count) {
        argInfo= (argInfo & ~31) | (count & 31);
    }

    /**
     * Replaces the class bits (mask 0x60) of code.
     */
    public void setTokenClass (short tokenClass) {
        code= (short) ((code & ~0x60) | (tokenClass & 0x60));
    }

    /**
     * 0 none, 1 evaluated per element, 2 a reference operator, 3 needs array evaluation. It is
     * kept in argInfo, so copies keep it. An operand without one takes it from its class bits:
     * 1 for the array class, 2 for the reference and value classes, which become the array class
     * only in an array formula.
     */
    public short getValueClass () {
        short valueClass=  (short) ((argInfo >> 5) & 3);
        if ((valueClass == 0) && ((code & 0x60) != 0))
          valueClass= (short) (((code & 0x60) == 0x60) ? 1 : 2);
        return  valueClass;
    }

    public void setResultClass (short valueClass) {
        argInfo= (argInfo & ~0x60) | ((valueClass & 3) << 5);
    }

    /**
     * The number of operands the node takes from the stack.
     */
    int getArgCount () {
        if ((code >= 3) && (code <= 17))
          return  2;
        if ((code >= 18) && (code <= 20))
          return  1;
        return  0;
    }

    /**
     * Bits for FormulaRef.flags: 1 volatile, 64 absolute references, 128 relative references,
     * 192 mixed references, 256 names.
     */
    public short getReturnType () {
        return  0;
    }

    /**
     * File versions (bit 1 &lt;&lt; version) this node cannot be written to without loss.
     */
    public int warningMask () {
        return  0;
    }

    /**
     * File versions this node cannot be written to at all.
     */
    public int errorMask () {
        return  0;
    }

    public void replaceRef (Expr oldChild, Expr newChild) {
        if (next == oldChild)
          next= newChild;
    }

    /**
     * References hand themselves to the engine's fixupRef; other nodes do nothing.
     */
    public void fixupRefs (CalcEngine engine) {
    }

    /**
     * Marks the ranges, scopes and names the node refers to, so garbage collection keeps them.
     */
    public void markReferencesUsed () {
    }

    int getFirstRow () {
        return  0;
    }

    int getFirstCol () {
        return  0;
    }

    int getLastRow () {
        return  0;
    }

    int getLastCol () {
        return  0;
    }

    boolean isFirstRowRelative () {
        return  false;
    }

    boolean isFirstColRelative () {
        return  false;
    }

    boolean isLastRowRelative () {
        return  false;
    }

    boolean isLastColRelative () {
        return  false;
    }

    void setFirstRow (int value) {
    }

    void setFirstCol (int value) {
    }

    void setLastRow (int value) {
    }

    void setLastCol (int value) {
    }

    /**
     * The sheet span of a reference, or null for one on the formula's own sheet.
     */
    CellRangeRef getRange () {
        return  null;
    }

    void setRange (CellRangeRef range) {
    }

    /**
     * True when a reference may grow as rows or columns are inserted next to it.
     */
    boolean isExpandable () {
        return  false;
    }
}
