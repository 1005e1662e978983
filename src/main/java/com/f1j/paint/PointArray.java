package com.f1j.paint;

import com.seldelor.util.Obj;

/**
    A polygon held as parallel arrays of x and y coordinates; the first count
    entries are used.
*/
public class PointArray extends Obj {
    public int[] x = new int[8];
    public int[] y = new int[8];
    public int count;

    /**
        Adds a point after the last one.
    */
    public void addPoint(int px, int py) {
        if (count == x.length) {
            x = java.util.Arrays.copyOf(x, 2 * count);
            y = java.util.Arrays.copyOf(y, 2 * count);
        }
        x[count] = px;
        y[count++] = py;
    }

    /**
        Appends the points of another array.
    */
    public void addAll(PointArray p) {
        for (int i = 0; i < p.count; i++) {
            addPoint(p.x[i], p.y[i]);
        }
    }

    /**
        Makes this array a copy of another.
    */
    public void copyFrom(PointArray p) {
        count = 0;
        addAll(p);
    }

    /**
        Returns true when both arrays hold the same points in the same order.
    */
    public boolean sameAs(PointArray p) {
        if (p.count != count) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            if (p.x[i] != x[i] || p.y[i] != y[i]) {
                return false;
            }
        }
        return true;
    }

    /**
        Moves every point by dx, dy.
    */
    public void translate(int dx, int dy) {
        for (int i = 0; i < count; i++) {
            x[i] += dx;
            y[i] += dy;
        }
    }

    /**
        Returns the smallest box holding every point (a new box, empty when
        there are no points).
    */
    public BoundsSink getBounds() {
        BoundsSink b = new BoundsSink();
        if (count == 0) {
            return b;
        }
        int left = x[0], top = y[0], right = x[0], bottom = y[0];
        for (int i = 1; i < count; i++) {
            left = Math.min(left, x[i]);
            top = Math.min(top, y[i]);
            right = Math.max(right, x[i]);
            bottom = Math.max(bottom, y[i]);
        }
        b.setBounds(left, top, right - left, bottom - top);
        return b;
    }

    /**
        Returns true when the point lies inside the polygon (even-odd rule).
    */
    public boolean contains(int px, int py) {
        boolean inside = false;
        for (int i = 0, j = count - 1; i < count; j = i++) {
            if ((y[i] > py) != (y[j] > py)
                    && px < (double) (x[j] - x[i]) * (py - y[i]) / (y[j] - y[i]) + x[i]) {
                inside = !inside;
            }
        }
        return inside;
    }
}
