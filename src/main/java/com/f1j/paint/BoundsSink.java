package com.f1j.paint;

import com.seldelor.util.Obj;

/**
    A box given by its origin and size.
*/
public class BoundsSink extends Obj {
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

    public int halfWidth() {
        return width / 2;
    }

    public int halfHeight() {
        return height / 2;
    }

    /**
        Copies the origin and size of another box.
    */
    public void copyFrom(BoundsSink b) {
        setBounds(b.x, b.y, b.width, b.height);
    }

    /**
        Sets the origin; the size stays.
    */
    public void setLocation(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
        Moves the box by dx, dy.
    */
    public void translate(int dx, int dy) {
        x += dx;
        y += dy;
    }

    /**
        Grows the box by dx on the left and right and dy on the top and
        bottom; negative values shrink it.
    */
    public void inflate(int dx, int dy) {
        x -= dx;
        y -= dy;
        width += 2 * dx;
        height += 2 * dy;
    }

    /**
        Cuts n from the left edge; the right edge stays.
    */
    public void moveLeft(int n) {
        x += n;
        width -= n;
    }

    /**
        Cuts n from the top edge; the bottom edge stays.
    */
    public void moveTop(int n) {
        y += n;
        height -= n;
    }

    /**
        Grows the box to hold another one as well. An empty box takes the
        other's bounds.
    */
    public void union(BoundsSink b) {
        if (width <= 0 || height <= 0) {
            copyFrom(b);
            return;
        }
        int right = Math.max(x + width, b.x + b.width);
        int bottom = Math.max(y + height, b.y + b.height);
        x = Math.min(x, b.x);
        y = Math.min(y, b.y);
        width = right - x;
        height = bottom - y;
    }

    public boolean contains(int px, int py) {
        return px >= x && py >= y && px < x + width && py < y + height;
    }

    public boolean intersects(BoundsSink b) {
        return b.x < x + width && x < b.x + b.width && b.y < y + height && y < b.y + b.height;
    }

    /**
        Returns the space across between this box and another on either side
        of it; negative when they overlap.
    */
    public int gapHorizontal(BoundsSink other) {
        return Math.max(other.x - (x + width), x - (other.x + other.width));
    }

    /**
        Returns the space down between this box and another above or below
        it; negative when they overlap.
    */
    public int gapVertical(BoundsSink other) {
        return Math.max(other.y - (y + height), y - (other.y + other.height));
    }

    /**
        Returns the four corners as a closed polygon, clockwise from the top
        left.
    */
    public PointArray getPoints() {
        PointArray p = new PointArray();
        p.addPoint(x, y);
        p.addPoint(x + width, y);
        p.addPoint(x + width, y + height);
        p.addPoint(x, y + height);
        return p;
    }
}
