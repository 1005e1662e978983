/*
 * Represents a rectangular cell area in a formula, with its own relative or absolute flag for each
 * row and column edge. evaluate, checkDependencies and appendTo resolve relative edges the same
 * way: they add the base offset and mask the result. They then pass the rectangle to the
 * evaluator, to recalcBook or to SheetNames. The book and the sheet span come from location, whose
 * startRow and endRow are used as sheet indexes. isValueClass caches a test on code and must be
 * refreshed whenever the token class changes.
 */
package com.quavivan.calc;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.Sheet2;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.SheetNames;
import com.seldelor.util.TextBuffer;

public class AreaToken extends ReferenceToken {
    public int firstRow;
    public int lastRow;
    /**
     * Columns are kept as short, and the constructor and setFirstCol/setLastCol narrow the int
     * they get, so 32768 would wrap to -32768.
     */
    public short  firstCol;
    public short  lastCol;
    public boolean firstRowRelative;
    public boolean firstColRelative;
    public boolean lastRowRelative;
    public boolean lastColRelative;
    /**
     * evaluate uses this flag to choose between collectSheetRangeRef and pushSheetRange on a
     * single sheet.
     */
    public boolean isValueClass;

    public AreaToken (CellRangeRef loc, int frw, int fcl, int lrw, int lcl,boolean frel, boolean fcrel,
      boolean lrel, boolean lcrel, short typ, int pos) {
        super(loc, typ,  pos);
        firstRow=  frw;
        firstCol=  (short) fcl;
        lastRow=  lrw;
        lastCol=  (short) lcl;
        firstRowRelative=  frel;
        firstColRelative=  fcrel;
        lastRowRelative=  lrel;
        lastColRelative=  lcrel;
        // This must match the same test in setTokenClass. It is true only when the 0x60 bits of type
        // equal 0x40: type 0x45 gives true, and 0x25 or 0x65 give false.
        isValueClass= (code & 0x60) == 64;
    }

    public Expr copy (Sheet2 targetSheet) {
        return new AreaToken
          (copyChild(targetSheet), firstRow, firstCol, lastRow, lastCol,
          firstRowRelative, firstColRelative, lastRowRelative, lastColRelative, code, argInfo);
    }

    /**
     * The cast assumes t is an AreaToken once super.sameAs accepts it; every edge and every
     * relative flag must match.
     */
    public boolean sameAs (Expr t) {
        if (!super.sameAs(t))
          return  false;
        AreaToken at =(AreaToken) t;
        if ((firstRow != at.firstRow) || (firstCol != at.firstCol))
          return  false;
        if ((lastRow != at.lastRow) || (lastCol != at.lastCol))
          return  false;
        if ((firstRowRelative != at.firstRowRelative) || (firstColRelative != at.firstColRelative))
          return  false;
        if ((lastRowRelative != at.lastRowRelative) || (lastColRelative != at.lastColRelative))
          return  false;
        return  true;
    }

    public void evaluate (FormulaEvaluator val) throws InterruptedException {
        val.expr= next;
        // Addition binds tighter than &, so the offset is added first and then the sum is masked
        // to 30 bits. firstRow 2 with baseRow 10 gives 12, and -1 with baseRow 0 gives 0x3fffffff
        // rather than a negative row. Columns are masked to 15 bits the same way.
        int fr=  firstRowRelative ? (firstRow + val.baseRow & 0x3fffffff) : firstRow;
        int fc=  firstColRelative ? (firstCol + val.baseCol & 0x7fff) : firstCol;
        int lr=  lastRowRelative ? (lastRow + val.baseRow & 0x3fffffff) : lastRow;
        int lc=  lastColRelative ? (lastCol + val.baseCol & 0x7fff) : lastCol;
        // location's startRow and endRow index docRef.sheets, and a negative value means there is
        // no sheet.
        short startSheet=  location.startRow;
        short endSheet=  location.endRow;
        BookImpl docRef=  location.sheetRef.book;
        if ((docRef == null) || (startSheet < 0) || (endSheet < 0)) {
            // no book or sheet to refer to: push a reference error
            val.top= val.top.next;
            val.top.setError((short) 4);
            return;
        }
        // A span of several sheets is pushed as one book range from startSheet to endSheet.
        if (startSheet == endSheet) {
            SheetImpl srcWorksheet=  docRef.sheets[startSheet];
            if (isValueClass)
              val.collectSheetRangeRef(srcWorksheet, fr, fc, lr, lc);
            else
              val.pushSheetRange(srcWorksheet, fr, fc, lr, lc);
        } else
          val.pushBookRange(docRef, startSheet, fr, fc, endSheet, lr, lc);
    }

    public void fixupRefs (CalcEngine trav) {
        trav.fixupRef(this);
    }

    int getFirstCol () {
        return  firstCol;
    }

    int getLastCol () {
        return  lastCol;
    }

    CellRangeRef getRange () {
        return  location;
    }

    /**
     * Gives 128 only when all four edges are relative, 192 when some but not all are, and 64 when
     * none are.
     */
    public short getReturnType () {
        if ((firstRowRelative & firstColRelative & lastRowRelative) & lastColRelative)
          return  128;
        if ((firstRowRelative | firstColRelative | lastRowRelative) | lastColRelative)
          return  192;
        return  64;
    }

    int getFirstRow () {
        return  firstRow;
    }

    int getLastRow () {
        return  lastRow;
    }

    /**
     * The relative flags are not hashed, so tokens that differ only in those flags get the same
     * contribution here and only sameAs tells them apart.
     */
    public void hashInto (FormulaRef state) {
        super.hashInto(state);
        state.hash= state.hash * 43 + firstCol;
        state.hash= state.hash * 43 + lastCol;
        state.hash= state.hash * 43 + firstRow;
        state.hash= state.hash * 43 + lastRow;
    }

    boolean isReference () {
        return  true;
    }

    boolean isFirstColRelative () {
        return  firstColRelative;
    }

    boolean isLastColRelative () {
        return  lastColRelative;
    }

    boolean isFirstRowRelative () {
        return  firstRowRelative;
    }

    boolean isLastRowRelative () {
        return  lastRowRelative;
    }

    /**
     * With no book or a negative sheet index this returns without pushing anything, unlike
     * evaluate. It advances subExpr rather than expr.
     */
    public void checkDependencies (FormulaEvaluator eval) throws InterruptedException {
        eval.subExpr= next;
        short startSheet=  location.startRow;
        short endSheet=  location.endRow;
        BookImpl docRef=  location.sheetRef.book;
        if ((docRef == null) || (startSheet < 0) || (endSheet < 0))
          return;
        int fr=  firstRowRelative ? (firstRow + eval.baseRow & 0x3fffffff) : firstRow;
        int fc=  firstColRelative ? (firstCol + eval.baseCol & 0x7fff) : firstCol;
        int lr=  lastRowRelative ? (lastRow + eval.baseRow & 0x3fffffff) : lastRow;
        int lc=  lastColRelative ? (lastCol + eval.baseCol & 0x7fff) : lastCol;
        eval.recalcBook(docRef, startSheet, fr, fc, endSheet, lr, lc);
    }

    void setFirstCol (int value) {
        firstCol= (short) value;
    }

    void setLastCol (int value) {
        lastCol= (short) value;
    }

    void setRange (CellRangeRef loc) {
        location= loc;
    }

    public void setTokenClass (short flags) {
        super.setTokenClass(flags);
        isValueClass= (code & 0x60) == 64;
    }

    void setFirstRow (int value) {
        firstRow= value;
    }

    void setLastRow (int value) {
        lastRow= value;
    }

    /**
     * formatArea takes absolute flags, so each relative flag is negated.
     */
    public void appendTo (FormulaTextBuilder out) {
        super.appendTo(out);
        int row0 =firstRowRelative ? (firstRow + out.rowOffset & 0x3fffffff) : firstRow;
        int col0= firstColRelative ? (firstCol + out.colOffset & 0x7fff) : firstCol;
        int row1= lastRowRelative ? (lastRow + out.rowOffset & 0x3fffffff) : lastRow;
        int col1= lastColRelative ? (lastCol + out.colOffset & 0x7fff) : lastCol;
        TextBuffer buf = out.buffers[out.index];
        SheetNames.formatArea(row0, col0, row1, col1,
          !firstRowRelative, !firstColRelative, !lastRowRelative, !lastColRelative, true, buf);
    }

    /**
     * The local code shadows the field, which is read as this.code. The last argument keeps the
     * class bits of this.code, so 0x45 gives 0x1D | 0x40 = 0x5D.
     */
    public void writeBiff(FormulaBuffer with) {
        super.writeBiff(with);
        int code=  with.wideStrings ? -3 : -15;
        with.setRefArea(firstRow, firstCol, lastRow, lastCol,
          firstRowRelative, firstColRelative, lastRowRelative, lastColRelative, code, (short) (0x1D | this.code & 0x60));
    }
}
