package com.f1j.paint;

/**
    A polygon held as parallel arrays of x and y coordinates; the first count
    entries are used.
*/
public class PointArray {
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
}
