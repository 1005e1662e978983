package com.f1j.paint;

/**
    A box given by its origin and size.
*/
public class BoundsSink {
    public int x, y, width, height;

    /**
        Sets the origin and size.
    */
    public void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        width = w;
        height = h;
    }
}
