package com.quavivan.calc;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.Sheet2;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.SheetNames;

/**
 * A single cell on one sheet or across a span of sheets (code 58 with its class bits). A
 * relative row or column is kept as an offset from the base cell.
 */
public class RefOperation3d extends ReferenceToken {
    public int row;
    public int col;
    public boolean rowRelative;
    public boolean colRelative;

    public RefOperation3d (CellRangeRef location, int row, int col, boolean rowRelative, boolean colRelative, short code, int argInfo) {
        super(location, code, argInfo);
        this.row= row;
        this.col= col;
        this.rowRelative= rowRelative;
        this.colRelative= colRelative;
    }

    public Expr copy (Sheet2 targetSheet) {
        return  new RefOperation3d(copyChild(targetSheet), row, col, rowRelative, colRelative, code, argInfo);
    }

    public boolean sameAs (Expr t) {
        if (!super.sameAs(t))
          return  false;
        RefOperation3d r=  (RefOperation3d) t;
        return  (row == r.row) && (col == r.col) && (rowRelative == r.rowRelative) && (colRelative == r.colRelative);
    }

    public void hashInto (FormulaRef state) {
        super.hashInto(state);
        state.hash= state.hash * 43 + col;
        state.hash= state.hash * 43 + row;
    }

    /**
     * A missing book or sheet pushes a reference error. On one sheet the value class pushes the
     * cell's value and the other classes a reference; a span of sheets pushes a book range.
     */
    public void evaluate (FormulaEvaluator val) throws InterruptedException {
        val.expr= next;
        int r=  rowRelative ? (row + val.baseRow & 0x3fffffff) : row;
        int c=  colRelative ? (col + val.baseCol & 0x7fff) : col;
        short startSheet=  location.startRow;
        short endSheet=  location.endRow;
        BookImpl docRef=  location.sheetRef.book;
        if ((docRef == null) || (startSheet < 0) || (endSheet < 0)) {
            val.top= val.top.next;
            val.top.setError((short) 4);
            return;
        }
        if (startSheet == endSheet) {
            SheetImpl srcWorksheet=  docRef.sheets[startSheet];
            if ((code & 0x60) == 64)
              val.pushValueAt(srcWorksheet, r, c);
            else
              val.pushCellRef(srcWorksheet, r, c);
        } else
          val.pushBookRange(docRef, startSheet, r, c, endSheet, r, c);
    }

    public void checkDependencies (FormulaEvaluator val) throws InterruptedException {
        val.subExpr= next;
        short startSheet=  location.startRow;
        short endSheet=  location.endRow;
        BookImpl docRef=  location.sheetRef.book;
        if ((docRef == null) || (startSheet < 0) || (endSheet < 0))
          return;
        int r=  rowRelative ? (row + val.baseRow & 0x3fffffff) : row;
        int c=  colRelative ? (col + val.baseCol & 0x7fff) : col;
        if (startSheet == endSheet)
          val.recalcAt(docRef.sheets[startSheet], r, c);
        else
          val.recalcBook(docRef, startSheet, r, c, endSheet, r, c);
    }

    public void appendTo (FormulaTextBuilder out) {
        super.appendTo(out);
        int r=  rowRelative ? (row + out.rowOffset & 0x3fffffff) : row;
        int c=  colRelative ? (col + out.colOffset & 0x7fff) : col;
        SheetNames.appendPart(r, c, !rowRelative, !colRelative, true, true, out.buffers[out.index]);
    }

    /**
     * A cell outside the file's grid turns the code into a reference error of the token's class
     * (0x3C, 0x5C or 0x7C).
     */
    public void writeBiff (FormulaBuffer with) {
        super.writeBiff(with);
        with.setAreaFlags(row, col, rowRelative, colRelative, with.wideStrings ? -3 : -15, (short) (0x1C | code & 0x60));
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

    boolean isExpandable () {
        return  false;
    }
}
