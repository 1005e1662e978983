package com.quavivan.calc;

import com.f1j.spreadsheet.Sheet2;

/**
 * The first node of a shared or array formula (code 1): the block of cells the formula covers.
 */
public class ArrayHeaderToken extends Expr {
    public int firstRow;
    public int lastRow;
    public short firstCol;
    public short lastCol;

    public ArrayHeaderToken () {
        super((short) 1, 0);
    }

    public Expr copy (Sheet2 targetSheet) {
        ArrayHeaderToken t=  new ArrayHeaderToken();
        t.firstRow= firstRow;
        t.firstCol= firstCol;
        t.lastRow= lastRow;
        t.lastCol= lastCol;
        return  t;
    }

    public boolean sameAs (Expr t) {
        if (!super.sameAs(t))
          return  false;
        ArrayHeaderToken h=  (ArrayHeaderToken) t;
        return  (firstRow == h.firstRow) && (firstCol == h.firstCol) && (lastRow == h.lastRow) && (lastCol == h.lastCol);
    }

    public void evaluate (FormulaEvaluator val) {
        val.expr= next;
    }

    public void appendTo (FormulaTextBuilder out) {
    }

    /**
     * Written as code 1 followed by the block in the layout of an area.
     */
    public void writeBiff (FormulaBuffer with) {
        super.writeBiff(with);
        with.setRefArea(firstRow, firstCol, lastRow, lastCol, false, false, false, false, -1, (short) 1);
    }

    /**
     * The block moves with the cells it covers.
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

    void setFirstRow (int value) {
        firstRow= value;
    }

    void setFirstCol (int value) {
        firstCol= (short) value;
    }

    void setLastRow (int value) {
        lastRow= value;
    }

    void setLastCol (int value) {
        lastCol= (short) value;
    }
}
