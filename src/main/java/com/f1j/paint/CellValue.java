package com.f1j.paint;

import com.seldelor.util.Guid;
import com.seldelor.util.Obj;

/**
    Holds a kind, a row, a column, a flag and, for the text kind,
    a text.
 */
public class CellValue extends Obj {
    /**
     * Kind groups by range: 0 empty, 1 error, 2 to 49 reference, 51 to 64 numeric, 65 to 88
     * special, 89 text. Kind 50 and kinds above 89 belong to no group, so matches() returns false
     * for them even against an identical value.
     */
    private int row, col, kind;
    private String text;
    private boolean flagged;

    /**
        Creates a flagged value with the default settings.
     */
    public CellValue() {
        // setFlagged(true) goes through update(1, 1, 0, true), so a default value has the error
        // kind, row 1 and column 0, with text left null.
        setFlagged(true);
    }

    /**
        Create a cell value with particular values.
     */
    public CellValue(int kind, int row, int col, boolean flagged) {
        // update() compares against the zeroed fields here. Its result is ignored, and the text
        // stays null.
        update(kind, row, col, flagged);
    }

    /**
        Duplicate the state of another value.
     */
    public void copyFrom(CellValue src) {
        row = src.row;
        col = src.col;
        kind = src.kind;
        flagged = src.flagged;
        // Strings are immutable, so sharing the reference is enough.
        text = src.text;
    }

    /**
        Returns true if all fields of this value, the flag
        included, equal those of another value.
     */
    public boolean sameAs(CellValue other) {
        // This text test treats two nulls as equal. If only this text is null, the result is
        // false.
        return (this.row == other.row &&
            this.col == other.col &&
            this.kind == other.kind &&
            this.flagged == other.flagged &&
            (this.text == other.text || (this.text != null && this.text.equals(other.text))));
    }

    /**
     * The table is indexed by kind and has 89 entries, 0 to 88. Entries exist only for the
     * reference kinds 2 to 49 and the special kinds 65 to 88. Indexes 0, 1 and 50 to 64 are null,
     * and the text kind 89 has no slot at all.
     */
    public static Guid[] kindTable = new Guid[]{
                                     null,
                                     null,
                                     new Guid(-1574573966,58699,7504,41,115,112,58,34,28,77,195),
                                     new Guid(-1308444949,59951,26473,138,126,170,104,81,152,183,89),
                                     new Guid(2011608209,34322,48407,113,214,49,14,23,118,208,38),
                                     new Guid(717434189,7156,25532,155,104,231,72,195,72,159,226),
                                     new Guid(-1562560886,40964,54529,240,72,115,212,160,208,23,163),
                                     new Guid(1640852348,58432,63055,43,6,239,56,248,197,107,148),
                                     new Guid(843432996,63492,26291,89,95,44,228,73,150,33,41),
                                     new Guid(-296910625,9255,11513,127,44,241,210,204,71,140,140),
                                     new Guid(266726868,62702,23342,93,45,32,61,170,39,165,62),
                                     new Guid(241894294,54929,14167,132,123,212,121,51,229,84,127),
                                     new Guid(-1643384668,12745,43654,61,60,42,182,73,216,156,85),
                                     new Guid(1873618396,35240,64335,193,121,173,253,121,158,64,180),
                                     new Guid(1598241190,31081,40194,117,235,19,209,21,85,255,238),
                                     new Guid(-1118529412,15895,59552,243,248,253,204,127,140,186,230),
                                     new Guid(-572387619,49119,40415,88,111,241,231,242,14,185,152),
                                     new Guid(352806404,13388,49682,179,64,49,209,242,228,129,0),
                                     new Guid(-59231335,29729,50006,36,206,1,160,142,100,236,187),
                                     new Guid(1575961316,45602,33507,73,60,57,107,2,187,223,95),
                                     new Guid(311473663,41265,38162,27,235,218,1,225,164,117,38),
                                     new Guid(1550306983,20435,31216,10,157,180,173,247,69,107,145),
                                     new Guid(1182814584,28670,59874,215,226,245,74,108,47,238,73),
                                     new Guid(204394039,36713,48850,197,223,63,251,79,107,205,185),
                                     new Guid(-1447824953,59422,41489,186,145,43,221,7,184,46,170),
                                     new Guid(1250642660,21572,9921,43,62,241,160,76,128,66,235),
                                     new Guid(-529304895,30437,53698,252,151,42,150,9,34,219,154),
                                     new Guid(213184937,59328,7038,49,62,117,80,212,193,189,44),
                                     new Guid(-1597820123,21190,38651,72,77,146,59,232,227,34,134),
                                     new Guid(746660491,23066,40539,249,159,3,200,68,113,48,139),
                                     new Guid(-395792884,51999,63806,200,193,34,186,102,91,103,210),
                                     new Guid(1841335791,32830,61279,155,236,224,122,54,59,43,220),
                                     new Guid(312528153,61406,5084,129,14,78,240,12,26,24,183),
                                     new Guid(1707183715,26201,18472,73,33,27,62,173,161,101,64),
                                     new Guid(1568229422,8126,38239,123,96,142,64,164,237,214,85),
                                     new Guid(1666165301,32239,46510,209,131,199,37,144,52,229,1),
                                     new Guid(-45128924,19793,15994,31,146,14,240,58,173,207,140),
                                     new Guid(-308653064,63728,30124,137,30,237,159,163,78,92,214),
                                     new Guid(264072509,26450,56543,57,5,146,253,119,74,117,179),
                                     new Guid(-1257713076,25012,23996,48,135,151,124,165,209,231,114),
                                     new Guid(160212546,59264,41100,184,157,151,75,232,94,92,221),
                                     new Guid(-1116374583,65408,18715,152,211,152,113,148,16,204,1),
                                     new Guid(-1650745,24392,42230,19,146,197,253,8,45,238,110),
                                     new Guid(1860412000,38653,52344,24,214,188,102,8,151,97,235),
                                     new Guid(-1087253015,4074,9888,83,157,159,207,240,201,21,219),
                                     new Guid(329339845,47948,269,177,177,162,238,25,69,193,181),
                                     new Guid(819810523,50469,12472,234,183,162,195,111,149,39,37),
                                     new Guid(-722205251,43921,24054,6,62,194,212,209,93,70,1),
                                     new Guid(-1848109196,1590,56260,74,198,34,43,122,99,97,190),
                                     new Guid(1488479794,12871,4601,46,78,229,230,176,191,169,255),
                                     null,
                                     null,
                                     null,
                                     null,
                                     null,
                                     null,
                                     null,
                                     null,
                                     null,
                                     null,
                                     null,
                                     null,
                                     null,
                                     null,
                                     null,
                                     new Guid(-1545834085,57377,44522,26,104,61,59,22,154,244,173),
                                     new Guid(1584293674,62157,39165,32,108,65,84,76,25,39,2),
                                     new Guid(-1337550403,17798,44845,81,218,155,98,245,62,135,34),
                                     new Guid(-78713192,42767,56754,97,82,173,65,128,32,199,71),
                                     new Guid(-349365159,40978,28245,109,153,43,200,12,217,114,147),
                                     new Guid(-220506563,27225,19692,230,206,35,61,47,156,125,62),
                                     new Guid(1779180445,64258,5965,122,102,13,88,139,25,250,239),
                                     new Guid(1251508164,4428,62137,199,171,120,63,158,159,204,127),
                                     new Guid(-551170859,53464,6930,21,94,139,113,252,97,121,220),
                                     new Guid(1616179486,53208,57532,94,73,190,41,127,81,3,75),
                                     new Guid(-926732011,18485,16290,140,213,72,84,245,226,61,149),
                                     new Guid(402242934,43297,52662,13,41,78,176,192,250,243,246),
                                     new Guid(-986833859,48585,43000,240,94,65,192,54,78,39,217),
                                     new Guid(-777016090,61497,7988,21,33,174,192,1,248,217,102),
                                     new Guid(-34250930,49292,60042,96,156,222,60,241,42,224,56),
                                     new Guid(-1745929755,26191,30753,249,127,139,130,34,233,187,1),
                                     new Guid(1321392410,17786,4411,217,129,58,104,151,169,235,204),
                                     new Guid(387203280,22157,50973,116,61,32,204,134,208,132,176),
                                     new Guid(1877744063,47207,26136,176,77,81,223,29,214,26,60),
                                     new Guid(1348379443,48127,24113,245,21,175,59,127,151,75,95),
                                     new Guid(308381430,34238,18811,151,37,7,110,245,137,16,131),
                                     new Guid(2106785153,3656,56375,57,226,36,150,167,7,134,19),
                                     new Guid(159666045,41418,25411,242,34,117,60,138,110,209,8),
                                     new Guid(2013937533,12709,11096,155,38,92,37,42,144,205,146)
                                 };

    /**
        Returns the index of the table entry matching a kind designation,
        or 0 if there is none.
     */
    public static int indexOfKind(Guid find) {
        // This is a linear scan, so the lowest matching index wins if an entry repeats. A null
        // argument throws NullPointerException when find.data is read.
        for (int k = 0; k < kindTable.length; k++) {
            Guid thisKind = kindTable[k];
            if (thisKind != null && Obj.equals(thisKind.data, find.data)) {
                return k;
            }
        }
        // Index 0 holds null and never matches, so 0 means "not found" and cannot be confused with
        // a real hit.
        return 0;
    }

    /**
        Returns the row of this value.
     */
    public int getRow() {
        return row;
    }

    /**
        Returns the kind of this value.
     */
    public int getKind() {
        return kind;
    }

    /**
        Returns the column of this value.
     */
    public int getCol() {
        return col;
    }

    /**
        Returns the text of this value.
     */
    public String getText() {
        return text;
    }

    /**
        Returns true if this value matches another value of the
        same kind group. The flag value is not compared.
     */
    public boolean matches(CellValue other) {
        // Dispatch is on the other value's group, and each group compares different fields. An
        // error compares the row only. A reference or numeric value compares kind, row and column.
        // A special value compares the kind only. Text compares the text only.
        if (other.isEmpty()) {
            return isEmpty();
        } else if (other.isError()) {
            if (isError() && this.row == other.row) {
                return true;
            } else {
                return false;
            }
        } else if (other.isReference()) {
            if (isReference() &&
                    this.kind == other.kind &&
                    this.row == other.row &&
                    this.col == other.col) {
                return true;
            } else {
                return false;
            }
        } else if (other.isNumeric()) {
            if (isNumeric() &&
                    this.kind == other.kind &&
                    this.row == other.row &&
                    this.col == other.col) {
                return true;
            } else {
                return false;
            }
        } else if (other.isSpecialKind()) {
            if (isSpecialKind() &&
                    this.kind == other.kind) {
                return true;
            } else {
                return false;
            }
        } else if (other.isText()) {
            if (isText() &&
                    (this.text == other.text || this.text.equals(other.text))) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
        Returns the flagged flag.
     */
    public boolean isFlagged() {
        return flagged;
    }

    /**
        Returns true if the kind lies in the range 51 to 64.
     */
    public boolean isNumeric() {
        return (kind >= 51 && kind <= 64);
    }

    /**
        Returns true if this kind is the empty kind.
     */
    public boolean isEmpty() {
        return (kind == 0);
    }

    /**
        Returns true if this is a numeric kind in the range 55 to 64.
     */
    public boolean isFunctionKind() {
        // Every listed kind lies inside 51 to 64, so this is true exactly for kinds 55 to 64. The
        // order of the tests has no effect.
        return (isNumeric() &&
                (kind == 55 ||
                 kind == 56 ||
                 kind == 57 ||
                 kind == 58 ||
                 kind == 59 ||
                 kind == 60 ||
                 kind == 61 ||
                 kind == 62 ||
                 kind == 64 ||
                 kind == 63));
    }

    /**
        Returns true if this is the text kind and a text is set.
     */
    public boolean isText() {
        // The text kind 89 with a null text does not count as text, so matches() treats such a
        // value as belonging to no group.
        return ((kind == 89 || false) &&
                text != null);
    }

    /**
        Returns true if the kind lies in the range 2 to 49.
     */
    public boolean isReference() {
        return (kind >= 2 && kind <= 49);
    }

    /**
        Returns true if this kind is the error kind.
     */
    public boolean isError() {
        return (kind == 1);
    }

    /**
        Returns true if the kind lies in the range 65 to 88.
     */
    public boolean isSpecialKind() {
        return (kind >= 65 && kind <= 88);
    }

    /**
        Returns true if this kind represents text or a special kind.
     */
    public boolean isLabel() {
        return (isSpecialKind() || isText());
    }

    /**
        Replace the current values with values supplied, and return true
        if a value has changed.
     */
    public boolean update(int newK, int newR, int newC, boolean newF) {
        // The text is neither compared nor changed here. Passing newF false clears the flag.
        boolean isDifferent = (this.kind != newK ||
            this.row != newR ||
            this.col != newC ||
            this.flagged != newF);
        if (isDifferent) {
            this.kind = newK;
            this.row = newR;
            this.col = newC;
            this.flagged = newF;
        }
        return isDifferent;
    }

    /**
        Set the flag value, and reset the other values if it is set.
     */
    public void setFlagged(boolean newF) {
        flagged = newF;
        if (flagged) {
            // Setting the flag resets kind, row and column to the defaults 1, 1, 0. Clearing it
            // leaves them as they are.
            update(1, 1, 0, newF);
        }
    }

    /**
        Set the row value, and returns true if the value has just changed.
     */
    public boolean setRow(int newR) {
        // While flagged, a setter always reports a change and clears the flag, even when the value
        // is the same. The first set after flagging therefore returns true.
        if (row == newR && !flagged) {
            return false;
        } else {
            flagged = false;
            row = newR;
            return true;
        }
    }

    /**
        Set the kind value, and returns true if the value has just changed.
     */
    public boolean setKind(int newK) {
        if (kind == newK && !flagged) {
            return false;
        } else {
            flagged = false;
            kind = newK;
            return true;
        }
    }

    /**
        Set the column value, and returns true if the value has just changed.
     */
    public boolean setCol(int newC) {
        if (col == newC && !flagged) {
            return false;
        } else {
            flagged = false;
            col = newC;
            return true;
        }
    }

    /**
        Set the text value, and returns true if the value has just changed.
     */
    public boolean setText(String newT) {
        boolean changed = false;
        if (newT == null) {
            // Kind 0 is stored but the old text is kept. Because isText() needs kind 89, that text
            // is no longer treated as text.
            changed = setKind(0);
        } else if (isText() && newT.equals(text)) {
            changed = false;
        } else {
            // This branch always reports a change, including when the kind was already 89 and only
            // the text differs.
            changed = setKind(89);
            text = newT;
            changed = true;
        }
        return changed;
    }

    /**
        Swaps the column and row designations for reference kinds.
     */
    public void transpose() {
        // Only reference kinds swap. For every other kind, row and column keep their roles.
        if (isReference()) {
            int temp = col;
            col = row;
            row = temp;
        }
    }

    public String toString() {
        return super.toString();
    }
}
