/*
 * Holds a scope plus a start and end index, and compares and copies them field by field. On
 * markUsed it marks the referenced sheets, the scope itself, or the owner as modified, depending
 * on startRow.
 */
package com.quavivan.calc;

import com.seldelor.util.CopyInfo;
import com.seldelor.util.F1Exception;
import com.seldelor.util.Obj;
import com.seldelor.util.ObjBase;

class CellRangeRef extends ObjBase {
    NameScope sheetRef;
    short startRow;
    short endRow;

    CellRangeRef() {
    }

    CellRangeRef(NameScope ns, int start, int end) {
        sheetRef = ns;
        startRow = (short) start;
        endRow = (short) end;
    }

    public Obj clone(CopyInfo copyInfo) throws F1Exception {
        CellRangeRef cr = new CellRangeRef();
        cr.copy(this, copyInfo);
        return cr;
    }

    public int compare(Obj obj) {
        CellRangeRef cr = (CellRangeRef) obj;
        // Only an equality test: 0 when the scope is the same object and both indexes match,
        // otherwise 1, so no ordering is implied.
        return sheetRef == cr.sheetRef && startRow == cr.startRow && endRow == cr.endRow ? 0 : 1;
    }

    public void copy(Obj data, CopyInfo copyInfo) throws F1Exception {
        CellRangeRef cr = (CellRangeRef) data;
        sheetRef = cr.sheetRef;
        startRow = cr.startRow;
        endRow = cr.endRow;
    }

    public void markUsed() {
        super.markUsed();
        if (startRow >= 0) {
            sheetRef.getSheet(startRow).markUsed();
            // When endRow equals startRow only one sheet is marked.
            if (endRow > startRow) {
                sheetRef.getSheet(endRow).markUsed();
            }
        } else if (startRow == -2) {
            // A startRow of -2 marks the scope; other negative values only set owner.modified.
            sheetRef.markUsed();
        } else {
            sheetRef.owner.modified = true;
        }

    }
}
