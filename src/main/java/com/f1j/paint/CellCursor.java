package com.f1j.paint;

import com.seldelor.util.Obj;

/**
    Holds a mode, a row, a column and a flag.
*/
public class CellCursor extends Obj {
    /**
     * The mode uses 1 for single and 255 for none. ArrowHead reads the column of a context's
     * cursor as a zoom.
     */
    private int row, col, mode;
    private boolean flagged;

    /**
        Create a flagged cell cursor with the default settings.
    */
    public CellCursor() {
        // The default is mode 1, row 0, column 0, flagged. Note the row is 0 here but 1 in a
        // default CellValue.
        setFlagged(true);
    }

    /**
        Create a cell cursor with specified parameters.
    */
    public CellCursor(int newMode, int newRow, int newCol, boolean newFlagged) {
        // update() compares against the zeroed fields, and its result is ignored.
        update(newMode, newRow, newCol, newFlagged);
    }

    /**
        Copy the values of an existing cursor.
    */
    public void copyFrom(CellCursor src) {
        row = src.row;
        mode = src.mode;
        col = src.col;
        flagged = src.flagged;
    }

    /**
        Return true if all values of this cursor, the flag included,
        equal those of the one in question.
    */
    public boolean sameAs(CellCursor other) {
        return (this.row == other.row &&
            this.mode == other.mode &&
            this.col == other.col &&
            this.flagged == other.flagged);
    }

    /**
        Returns the row of the cursor.
    */
    public int getRow() {
        return row;
    }

    /**
        Returns the mode of the cursor.
    */
    public int getMode() {
        return mode;
    }

    /**
        Returns the column of the cursor.
    */
    public int getCol() {
        return col;
    }

    /**
        Returns the flagged flag.
    */
    public boolean isFlagged() {
        return flagged;
    }


    /**
        Returns true if the cursor is in the none mode (255).
    */
    public boolean isModeNone() {
        return (mode == 255);
    }


    /**
        Returns true if the cursor is in the single mode (1).
    */
    public boolean isModeSingle() {
        return (mode == 1);
    }


    /**
        Replace the current values with values supplied, and
        return true if a value has changed.
    */
    public boolean update(int newMode, int newRow, int newCol, boolean newFlag) {
        boolean same = (this.mode == newMode &&
            this.row == newRow &&
            this.col == newCol &&
            this.flagged == newFlag);
        if (!same) {
            mode = newMode;
            row = newRow;
            col = newCol;
            flagged = newFlag;
        }
        return (!same);
    }

    /**
        Set the flagged value, and change the other values
        to known default values, if set.
    */
    public void setFlagged(boolean newV) {
        flagged = newV;
        if (flagged) {
            // Flagging resets the cursor to single mode at row 0, column 0. Unflagging leaves the
            // values unchanged.
            update(1, 0, 0, newV);
        }
    }

    /**
        Change the row of the cursor, and unflag.
    */
    public void setRow(int newVal) {
        // Unlike the CellValue setters, these report nothing and always clear the flag.
        row = newVal;
        flagged = false;
    }

    /**
        Change the mode of the cursor, and unflag.
    */
    public void setMode(int newVal) {
        mode = newVal;
        flagged = false;
    }

    /**
        Change the col of the cursor, and unflag.
    */
    public void setCol(int newVal) {
        col = newVal;
        flagged = false;
    }

    public String toString() {
        return super.toString();
    }
}
