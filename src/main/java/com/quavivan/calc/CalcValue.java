package com.quavivan.calc;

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
}
