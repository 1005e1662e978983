/*
 * Represents a rectangular range on the formula's own sheet and turns its stored corners into grid
 * positions at each use. Evaluation, dependency checks and text output resolve each relative
 * corner part against a base cell: the evaluator's base row and column, or the text builder's
 * offsets. Absolute parts are used as stored. The binary writer stores the corners unresolved, and
 * the getters and setters let the engine's reference fixup read and move them.
 */
package com.quavivan.calc;

import com.f1j.spreadsheet.Sheet2;
import com.f1j.spreadsheet.SheetNames;
import com.seldelor.util.TextBuffer;

/**
 * A rectangular range on the formula's own sheet (code 37 with its class bits). Relative corner
 * parts are kept as offsets from the base cell.
 */
public class LocalAreaToken extends Expr {
    public int firstRow;
    public int lastRow;
    public short firstCol;
    public short lastCol;
    public boolean firstRowRelative;
    public boolean firstColRelative;
    public boolean lastRowRelative;
    public boolean lastColRelative;

    public LocalAreaToken (int firstRow, int firstCol, int lastRow, int lastCol, boolean firstRowRelative, boolean firstColRelative,
      boolean lastRowRelative, boolean lastColRelative, short code, int argInfo) {
        super(code, argInfo);
        this.firstRow= firstRow;
        this.firstCol= (short) firstCol;
        this.lastRow= lastRow;
        this.lastCol= (short) lastCol;
        this.firstRowRelative= firstRowRelative;
        this.firstColRelative= firstColRelative;
        this.lastRowRelative= lastRowRelative;
        this.lastColRelative= lastColRelative;
    }

    /**
     * The range names no sheet, so targetSheet is not used and every field is carried over.
     */
    public Expr copy (Sheet2 targetSheet) {
        return  new LocalAreaToken(firstRow, firstCol, lastRow, lastCol,
          firstRowRelative, firstColRelative, lastRowRelative, lastColRelative, code, argInfo);
    }

    public boolean sameAs (Expr t) {
        if (!super.sameAs(t))
          return  false;
        LocalAreaToken at=  (LocalAreaToken) t;
        // The relative flags are compared too, since the same numbers name different cells when
        // read as offsets rather than positions.
        return  (firstRow == at.firstRow) && (firstCol == at.firstCol) && (lastRow == at.lastRow) && (lastCol == at.lastCol)
          && (firstRowRelative == at.firstRowRelative) && (firstColRelative == at.firstColRelative)
          && (lastRowRelative == at.lastRowRelative) && (lastColRelative == at.lastColRelative);
    }

    public void hashInto (FormulaRef state) {
        super.hashInto(state);
        // The flags are left out, so areas that differ only in relativity add the same amount to
        // the hash here.
        state.hash= state.hash * 43 + firstCol;
        state.hash= state.hash * 43 + lastCol;
        state.hash= state.hash * 43 + firstRow;
        state.hash= state.hash * 43 + lastRow;
    }

    /**
     * The value class (class bits 0x40) pushes the one cell of the range that lines up with the
     * formula's cell; the other classes push the range.
     */
    public void evaluate (FormulaEvaluator val) throws InterruptedException {
        // The evaluator's current token is moved on to the following one before this token's
        // operand is pushed.
        val.expr= next;
        // Addition binds before the mask, so a row offset wraps inside 30 bits: offset 3 at base
        // row 10 gives 13, and offset -1 at base row 0 gives 0x3fffffff.
        int fr=  firstRowRelative ? (firstRow + val.baseRow & 0x3fffffff) : firstRow;
        // Columns wrap in 15 bits the same way: offset -2 at base column 0 gives 32766.
        int fc=  firstColRelative ? (firstCol + val.baseCol & 0x7fff) : firstCol;
        int lr=  lastRowRelative ? (lastRow + val.baseRow & 0x3fffffff) : lastRow;
        int lc=  lastColRelative ? (lastCol + val.baseCol & 0x7fff) : lastCol;
        if ((code & 0x60) == 64)
          val.evalLocalReference(fr, fc, lr, lc);
        else
          val.pushRange(fr, fc, lr, lc);
    }

    public void checkDependencies (FormulaEvaluator val) throws InterruptedException {
        val.subExpr= next;
        int fr=  firstRowRelative ? (firstRow + val.baseRow & 0x3fffffff) : firstRow;
        int fc=  firstColRelative ? (firstCol + val.baseCol & 0x7fff) : firstCol;
        int lr=  lastRowRelative ? (lastRow + val.baseRow & 0x3fffffff) : lastRow;
        int lc=  lastColRelative ? (lastCol + val.baseCol & 0x7fff) : lastCol;
        // The corners are resolved exactly as in evaluate, so the range marked for recalculation
        // is the one that evaluation reads.
        val.recalcRange(fr, fc, lr, lc);
    }

    public void appendTo (FormulaTextBuilder out) {
        // Text output resolves against the builder's row and column offsets rather than the
        // evaluator's base cell.
        int row0=  firstRowRelative ? (firstRow + out.rowOffset & 0x3fffffff) : firstRow;
        int col0=  firstColRelative ? (firstCol + out.colOffset & 0x7fff) : firstCol;
        int row1=  lastRowRelative ? (lastRow + out.rowOffset & 0x3fffffff) : lastRow;
        int col1=  lastColRelative ? (lastCol + out.colOffset & 0x7fff) : lastCol;
        // Each operand fills the next buffer slot, and Function.appendTo later joins the slots of
        // a call's arguments.
        TextBuffer buf=  out.buffers[++out.index];
        // The negated flags mark the absolute corner parts.
        SheetNames.formatArea(row0, col0, row1, col1,
          !firstRowRelative, !firstColRelative, !lastRowRelative, !lastColRelative, true, buf);
    }

    /**
     * A range outside the file's grid is written as a reference error of the token's class (0x2B,
     * 0x4B or 0x6B).
     */
    public void writeBiff (FormulaBuffer with) {
        super.writeBiff(with);
        // The corners go out unresolved with their relative flags; code is masked with 0x60 before
        // the or.
        with.setRefArea(firstRow, firstCol, lastRow, lastCol,
          firstRowRelative, firstColRelative, lastRowRelative, lastColRelative, -1, (short) (0x0B | code & 0x60));
    }

    /**
     * All four corners relative gives 128, some of them relative gives 192, and none gives 64.
     */
    public short getReturnType () {
        if (firstRowRelative & firstColRelative & lastRowRelative & lastColRelative)
          return  128;
        if (firstRowRelative | firstColRelative | lastRowRelative | lastColRelative)
          return  192;
        return  64;
    }

    /**
     * The engine moves the corners through the setters below.
     */
    public void fixupRefs (CalcEngine engine) {
        engine.fixupRef(this);
    }

    int getFirstRow () {
        return  firstRow;
    }

    int getFirstCol () {
        return  firstCol;
    }

    int getLastRow () {
        return  lastRow;
    }

    int getLastCol () {
        return  lastCol;
    }

    boolean isFirstRowRelative () {
        return  firstRowRelative;
    }

    boolean isFirstColRelative () {
        return  firstColRelative;
    }

    boolean isLastRowRelative () {
        return  lastRowRelative;
    }

    boolean isLastColRelative () {
        return  lastColRelative;
    }

    void setFirstRow (int value) {
        firstRow= value;
    }

    /**
     * Columns are stored as short, so only the low 16 bits of value are kept.
     */
    void setFirstCol (int value) {
        firstCol= (short) value;
    }

    void setLastRow (int value) {
        lastRow= value;
    }

    void setLastCol (int value) {
        lastCol= (short) value;
    }

    boolean isExpandable () {
        return  true;
    }
}
