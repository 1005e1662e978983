package com.quavivan.calc;

import com.f1j.spreadsheet.ExtRangeRef;
import com.f1j.spreadsheet.RefRange;
import com.f1j.spreadsheet.SheetImpl;
import com.seldelor.util.NumericValue;
import com.seldelor.util.TextBuffer;

/**
 * A value the engine hands out from evaluate and getValue; an Operand. A reference stands for
 * the value of the cell it refers to.
 */
public interface CalcValue {
    /**
     * Appends the value as text; an error appends its literal.
     */
    public void appendText(TextBuffer buffer);

    /**
     * Returns the value as a number.
     */
    public double getNumber();

    /**
     * Copies the value into target.
     */
    public void copyValue(NumericValue target);

    /**
     * Returns the first row of a reference.
     */
    public int getRow1();

    /**
     * Returns the first column of a reference.
     */
    public int getCol1();

    /**
     * Takes the value or reference of another value.
     */
    public void assign(CalcValue value);

    public void clear();

    public void setText(String s);

    /**
     * True for a cell reference, a cell or area reference, a list of areas, a text and a blank.
     */
    public boolean isCell();

    public boolean isRange();

    public boolean isUnion();

    public boolean isText();

    public boolean isEmpty();

    /**
     * True for a reference to whole rows or to whole columns.
     */
    public boolean isRowArea();

    public boolean isColumnArea();

    /**
     * Returns the sheet of a reference, null for a value.
     */
    public SheetImpl getSheet();

    /**
     * The size of a cell or area reference.
     */
    public int getRowCount();

    public int getColCount();

    /**
     * Returns the number of cells a reference covers; a blank has none, other values one.
     */
    public int getLength();

    /**
     * Returns the cell at index among the cells of a reference, counted row by row through its
     * areas from area on; null for an empty cell or past the end. A value is its own cell 0.
     */
    public NumericValue getCell(int area, int index);

    public boolean getRange(RefRange range);

    public boolean getRangeList(ExtRangeRef list);
}
