package com.f1j.paint;

import com.seldelor.util.LockableBase;

/**
    A list of rectangles, such as the cell areas a conditional format covers.
*/
public class InsetsList extends LockableBase {
    private java.util.ArrayList<Insets2> list = new java.util.ArrayList<Insets2>();

    public int size() {
        return list.size();
    }

    public Insets2 get(int i) {
        return list.get(i);
    }

    public void remove(Insets2 area) {
        list.remove(area);
    }

    /**
        Adds the rectangle with the given edges.
    */
    public void add(int left, int top, int right, int bottom) {
        Insets2 area = new Insets2();
        area.left = left;
        area.top = top;
        area.right = right;
        area.bottom = bottom;
        list.add(area);
    }
}
