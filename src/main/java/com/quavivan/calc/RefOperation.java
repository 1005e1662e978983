package com.quavivan.calc;

import com.f1j.spreadsheet.Sheet2;
import com.f1j.spreadsheet.SheetNames;

/**
 * A single cell on the formula's own sheet. A relative row or column is kept as an offset from
 * the base cell. marked is true for the value class (class bits 0x40), where the cell's value is
 * pushed instead of a reference to it.
 */
public class RefOperation extends Expr {
    public int row;
    public int col;
    public boolean rowRelative;
    public boolean colRelative;
    public boolean marked;

    public RefOperation (int row, int col, boolean rowRelative, boolean colRelative, short code, int argInfo) {
        this(code, argInfo);
        setPosition(row, col, rowRelative, colRelative);
    }

    public RefOperation (short code, int argInfo) {
        super(code, argInfo);
        marked= (code & 0x60) == 64;
    }

    public void setPosition (int row, int col, boolean rowRelative, boolean colRelative) {
        this.row= row;
        this.col= col;
        this.rowRelative= rowRelative;
        this.colRelative= colRelative;
    }

    public Expr copy (Sheet2 targetSheet) {
        return  new RefOperation(row, col, rowRelative, colRelative, code, argInfo);
    }

    public boolean sameAs (Expr t) {
        if (!super.sameAs(t))
          return  false;
        RefOperation r=  (RefOperation) t;
        return  (row == r.row) && (col == r.col) && (rowRelative == r.rowRelative) && (colRelative == r.colRelative);
    }

    public void hashInto (FormulaRef state) {
        super.hashInto(state);
        state.hash= state.hash * 43 + col;
        state.hash= state.hash * 43 + row;
    }

    public void evaluate (FormulaEvaluator val) throws InterruptedException {
        val.expr= next;
        if (marked)
          val.pushRelativeCell(row, rowRelative, col, colRelative);
        else
          val.recalcRelative(row, rowRelative, col, colRelative);
    }

    public void checkDependencies (FormulaEvaluator val) throws InterruptedException {
        val.subExpr= next;
        val.recalcCell(row, rowRelative, col, colRelative);
    }

    public void appendTo (FormulaTextBuilder out) {
        int r=  rowRelative ? (row + out.rowOffset & 0x3fffffff) : row;
        int c=  colRelative ? (col + out.colOffset & 0x7fff) : col;
        SheetNames.appendPart(r, c, !rowRelative, !colRelative, true, true, out.buffers[++out.index]);
    }

    /**
     * A cell outside the file's grid is written as a reference error of the token's class (0x2A,
     * 0x4A or 0x6A).
     */
    public void writeBiff (FormulaBuffer with) {
        super.writeBiff(with);
        with.setAreaFlags(row, col, rowRelative, colRelative, -1, (short) (0x0A | code & 0x60));
    }

    /**
     * Both parts relative gives 128, one of them 192, and none 64.
     */
    public short getReturnType () {
        if (rowRelative & colRelative)
          return  128;
        if (rowRelative | colRelative)
          return  192;
        return  64;
    }

    public void setTokenClass (short tokenClass) {
        super.setTokenClass(tokenClass);
        marked= (code & 0x60) == 64;
    }

    public void fixupRefs (CalcEngine engine) {
        engine.fixupRef(this);
    }

    int getFirstRow () {
        return  row;
    }

    int getFirstCol () {
        return  col;
    }

    int getLastRow () {
        return  row;
    }

    int getLastCol () {
        return  col;
    }

    boolean isFirstRowRelative () {
        return  rowRelative;
    }

    boolean isFirstColRelative () {
        return  colRelative;
    }

    boolean isLastRowRelative () {
        return  rowRelative;
    }

    boolean isLastColRelative () {
        return  colRelative;
    }

    void setFirstRow (int value) {
        row= value;
    }

    void setFirstCol (int value) {
        col= value;
    }

    void setLastRow (int value) {
        row= value;
    }

    void setLastCol (int value) {
        col= value;
    }
}
