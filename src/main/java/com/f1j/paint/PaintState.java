package com.f1j.paint;

/**
    The selection marks of a selected element: handle points and the
    outlines of its shapes, collected to be drawn over the view.
*/
public class PaintState {
    /**
        The handles, one point each.
    */
    public PointArray handles = new PointArray();

    /**
        The outlines, one PointArray each.
    */
    public java.util.Vector outlines = new java.util.Vector();
}
