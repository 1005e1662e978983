package com.f1j.paint;

import com.seldelor.util.Obj;

/**
    Represents the coordinates for one point.
 */
public class Point extends Obj {
    /**
     * The fields are public and written directly. ArrowHead reuses Point instances rather than
     * creating new ones.
     */
    public int x, y;

    /**
        Creates an empty point.
    */
    public Point() {
    }

    /**
        Creates a point from known coordinates.
     */
    public Point(int newX, int newY) {
        set(newX, newY);
    }

    /**
        Constructs a new instance of this object from
        the state of another.
     */
    public Object clone() {
        // This builds a new Point instead of calling super.clone().
        return new Point(x, y);
    }

    /**
        Copies values from another point.
     */
    public void copyFrom(Point newPoint) {
        x = newPoint.x;
        y = newPoint.y;
    }

    /**
        Checks to see if this point is at a certain
        x,y position.
    */
    public boolean isAt(int newX, int newY) {
        return (newX == x && newY == y);
    }

    /**
        Sets the point to a known value.
     */
    public void set(int newX, int newY) {
        x = newX;
        y = newY;
    }

    public String toString() {
        return super.toString();
    }
}
