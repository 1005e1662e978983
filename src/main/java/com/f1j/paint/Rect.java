package com.f1j.paint;

import com.seldelor.util.Obj;

/**
    A rectangle or a line held by its two corners (left, top) and (right,
    bottom); a gridline or tick has top equal to bottom or left equal to
    right.
*/
public class Rect extends Obj {
    public int left, top, right, bottom;

    /**
        Sets the two corners.
    */
    public void set(int l, int t, int r, int b) {
        left = l;
        top = t;
        right = r;
        bottom = b;
    }

    /**
        Returns true when the point lies within two pixels of the box the
        corners span, so that a line of no width can be hit.
    */
    public boolean contains(int x, int y) {
        return x >= Math.min(left, right) - 2 && x <= Math.max(left, right) + 2
            && y >= Math.min(top, bottom) - 2 && y <= Math.max(top, bottom) + 2;
    }
}
