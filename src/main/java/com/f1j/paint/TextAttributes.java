package com.f1j.paint;

/**
    How a text is laid out in a box: orientation (0 horizontal, 1 stacked,
    2 and 3 rotated up and down), rotation in degrees, alignment, word wrap,
    auto size and clipping.
*/
public class TextAttributes {
    public int orientation;
    public int rotation;
    /**
        Horizontal alignment: 1 left, 2 centre, 3 right.
    */
    public int horizontalAlignment = 1;
    /**
        Vertical alignment: 0 top, 1 centre, 2 bottom.
    */
    public int verticalAlignment;
    public boolean wordWrap;
    public boolean autoSize;
    public boolean clipped;

    public int getOrientation() {
        return orientation;
    }

    public boolean hasRotation() {
        return rotation != 0;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int degrees) {
        rotation = degrees;
    }

    public void setWordWrap(boolean wrap) {
        wordWrap = wrap;
    }

    public void setHorizontalCenter(boolean center) {
        horizontalAlignment = center ? 2 : 1;
    }

    public void setVerticalCenter(boolean center) {
        verticalAlignment = center ? 1 : 0;
    }

    public void setHorizontalAlignment(int alignment) {
        horizontalAlignment = alignment;
    }

    public void setVerticalAlignment(int alignment) {
        verticalAlignment = alignment;
    }

    public void setAutoSize(boolean autoSize) {
        this.autoSize = autoSize;
    }

    public void setClipped(boolean clipped) {
        this.clipped = clipped;
    }
}
