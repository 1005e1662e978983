package com.f1j.paint;

/**
    A rectangle held by its four edges; right and bottom are exclusive.
*/
public class Insets2 {
    public int left, top, right, bottom;

    public Insets2() {
    }

    public Insets2(int l, int t, int r, int b) {
        set(l, t, r, b);
    }

    /**
        Moves the box by dx across and dy down.
    */
    public void offset(int dx, int dy) {
        left += dx;
        right += dx;
        top += dy;
        bottom += dy;
    }

    /**
        Sets the four edges.
    */
    public void set(int l, int t, int r, int b) {
        left = l;
        top = t;
        right = r;
        bottom = b;
    }

    /**
        Whether a point lies inside the box.
    */
    public boolean contains(int x, int y) {
        return x >= left && x < right && y >= top && y < bottom;
    }
}
