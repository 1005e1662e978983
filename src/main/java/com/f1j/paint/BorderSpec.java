package com.f1j.paint;

/**
    The line style and colour index of each border of a cell.
*/
public class BorderSpec {
    public short leftStyle, rightStyle, topStyle, bottomStyle;
    public int leftColor, rightColor, topColor, bottomColor;
    /** The diagonal lines: their style and colour, and which of the two are drawn. */
    public short diagonalStyle;
    public int diagonalColor;
    public boolean diagonalUp, diagonalDown;
}
